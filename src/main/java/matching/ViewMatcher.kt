/*
 * Declares a check that decides whether a given Android view matches a view type.
 */
package matching

import android.view.View

interface ViewMatcher {
    fun matchesViewType(view: View): Boolean
}
