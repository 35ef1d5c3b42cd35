/*
 * Declares an empty load-info type that has no fields or behavior.
 */
package loading

class LoadInfo
