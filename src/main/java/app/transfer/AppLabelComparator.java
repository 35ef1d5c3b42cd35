/*
 * Orders ApplicationInfo entries first with the wrapped AppListComparator and only on a tie by
 * application label. The label lookup through PackageManager therefore runs only for pairs the
 * delegate rates equal.
 */
package app.transfer;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;
import java.util.Locale;

/** Secondary comparator that sorts by label only when priority is equal. */
public final class AppLabelComparator implements Comparator {

	public final AppListComparator delegate;
	public final PackageManager packageManager;
	
	public AppLabelComparator(AppListComparator delegate, PackageManager packageManager) {
		this.delegate = delegate;
		this.packageManager = packageManager;
	}
	
    @Override
    public int compare(Object a, Object b) {
        int result = delegate.compare(a, b);
        // Labels are fetched only on a tie, such as two non-system apps under mode 0. Lowercasing
        // with Locale.ROOT makes "Maps" and "maps" compare equal whatever the device locale is.
        if (result == 0) {
            String firstLabel = packageManager.getApplicationLabel((ApplicationInfo) a).toString();
            Locale locale = Locale.ROOT;
            firstLabel = firstLabel.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(firstLabel, "toLowerCase(...)");
            String secondLabel = packageManager.getApplicationLabel((ApplicationInfo) b).toString();
            secondLabel = secondLabel.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(secondLabel, "toLowerCase(...)");
            result = firstLabel == secondLabel ? 0 : firstLabel.compareTo(secondLabel);
        }
        return result;
    }
}
