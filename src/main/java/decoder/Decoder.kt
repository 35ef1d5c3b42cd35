/*
 * Declares small holders: drop and skip counts, and player state nested inside info, then core.
 */
package decoder

import media.PlayerState

class DecoderStats(val droppedCount: Int, val skippedCount: Int)

class PlayerInfo(val state: PlayerState)

class PlayerCore(val info: PlayerInfo)
