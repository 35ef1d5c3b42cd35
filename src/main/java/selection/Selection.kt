/*
 * Declares selection parameters and a candidate that names one track of a renderer's group, with
 * its support value.
 */
package selection

import media.TrackSet

class SelectionParams

class TrackCandidate(
    val rendererIndex: Int,
    val group: TrackSet,
    val trackIndex: Int,
    val params: SelectionParams,
    val support: Int
)
