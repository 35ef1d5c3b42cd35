package prefetch;

import android.view.View;

/** A prefetch entry as AppListComparator orders them. */
public final class PrefetchTask {
    public View view;
    public boolean immediate;
    public int velocity;
    public int distance;
}
