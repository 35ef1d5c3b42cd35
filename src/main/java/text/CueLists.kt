/*
 * Copies cues into a read-only list, or gives an empty list when the duration is zero.
 */
package text

import java.util.Collections

object CueLists {
    @JvmStatic
    fun <T> withDuration(cues: List<T>, durationUs: Long): List<T> =
        if (durationUs == 0L) emptyList() else Collections.unmodifiableList(ArrayList(cues))
}
