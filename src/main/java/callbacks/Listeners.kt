/*
 * Declares a reply callback and a factory that builds immutable lists of track candidates for a
 * renderer's track group.
 */
package callbacks

import com.google.common.collect.ImmutableList
import media.TrackSet
import selection.TrackCandidate

interface ReplyListener {
    fun replyHandled(obj: Any?)
}

interface TrackCandidateFactory {
    fun createCandidates(rendererIndex: Int, group: TrackSet, support: IntArray): ImmutableList<TrackCandidate>
}
