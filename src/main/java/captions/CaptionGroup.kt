/*
 * Declares an empty caption group, the type that PlayerListener.onCaptions receives.
 */
package captions

class CaptionGroup
