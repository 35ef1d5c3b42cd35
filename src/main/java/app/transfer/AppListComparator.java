/*
 * Compares either ApplicationInfo entries or PrefetchTask entries, depending on the mode fixed at
 * construction. Mode 0 ties all apps of the same system status and leaves finer ordering to a
 * wrapping comparator.
 */
package app.transfer;

import android.content.pm.ApplicationInfo;

import prefetch.PrefetchTask;

import java.util.Comparator;

/** Mode 0 orders apps with non-system apps first; any other mode orders prefetch tasks. */
public final class AppListComparator implements Comparator {

	public final int mode;
	
	public AppListComparator(int mode) {
		this.mode = mode;
	}
	
    @Override
    public int compare(Object a, Object b) {
		if (this.mode == 0) {
			Boolean aSystem = (((ApplicationInfo) a).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			Boolean bSystem = (((ApplicationInfo) b).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        	// Boolean.compareTo puts false before true, so an app without FLAG_SYSTEM sorts ahead
        	// of a system app.
        	return aSystem != bSystem ? aSystem.compareTo(bSystem) : 0;
		}
        PrefetchTask first = (PrefetchTask) a;
        PrefetchTask second = (PrefetchTask) b;
        // Tasks with a view come first, then immediate ones, then higher velocity, then smaller
        // distance. For example, velocities 5 and 9 give 9-5=4, which places the velocity-9 task
        // first.
        if ((first.view == null) != (second.view == null)) {
            return first.view!=null ? -1 : 1;
        } else if (first.immediate != second.immediate) {
            return first.immediate?-1:1;
        } else {
            int diff = second.velocity - first.velocity;
            if (diff != 0) {
                return diff;
            } else {
                diff = first.distance - second.distance;
                return diff;
            }
        }
    }
}
