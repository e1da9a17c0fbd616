package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev614087.app987769.R;

/**
 * Stand-in for the obfuscated support menu-item helper that the screens name as g. It shows and
 * removes the refresh spinner through the framework's MenuItem.setActionView.
 */
public final class g {
    private g() {
    }

    /** Stops the spinner. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Starts the spinner in place of the item. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.actionbar_indeterminate_progress);
    }
}
