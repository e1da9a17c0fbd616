/*
 * An abstract base screen. onCreate sets the layout through the subclass's setContentView(), then
 * either shows the action bar with an Up arrow when a parent is reachable or hides the bar.
 * onPostCreate reads the theme's colorPrimary and passes it to onToolbarSwatchReady. An Up press
 * goes through findParent(), which asks the package manager for the first declared class in
 * getParentClassNamesArray and restarts that screen with CLEAR_TOP.
 */
package com.mivorio.dev614087.app987769;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. It sets the screen's layout through the setContentView() hook, sets up
 * the action bar with its Up arrow, and hands the bar colour to onToolbarSwatchReady once the
 * screen is built.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /**
     * Tells whether a screen can go up to one of the classes in getParentClassNamesArray. The
     * answer is kept, since the declared screens do not change while the app runs.
     */
    public static class ParentChecker {
        /**
         * This is null until the first check; after that, the cached answer is returned for every
         * call, whatever activity is passed in.
         */
        private Boolean reachable;

        public boolean isReachable(MivorioActivity activity, String style) {
            if (reachable == null) {
                reachable = activity.findParent() != null;
            }
            return reachable;
        }
    }

    /** Sets the screen's layout; called by onCreate right after super.onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step of onCreate, including the action bar lookup, runs after the subclass's
        // layout is in place.
        setContentView();
        ActionBar bar = getActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when the subclass reports a reachable parent; a hidden
                // bar skips this step.
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        // resolveAttribute with resolveRefs set to true follows references, so value.data holds
        // the colour itself; when the theme has no colorPrimary, the hook is not called.
        if (isToolbarEnabled() && getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            // Passing -1 as buttonColor tells the hook to take the button colour from the theme.
            onToolbarSwatchReady(value.data, -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * swatchColor is the bar's background colour and buttonColor the colour of what is drawn on
     * it; -1 means none, to be taken from the theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int buttonColor) {
    }

    /** Called when ads may be loaded again. */
    public void onDelayedAdLoad() {
    }

    /** Adds the items every screen shares, of which there are none, to the screen's menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shared) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up item looks for a parent; every other item goes to the default handling.
        String parent = item.getItemId() == android.R.id.home ? findParent() : null;
        if (parent != null) {
            // CLEAR_TOP brings an existing parent instance forward and closes the screens above
            // it, and finish() removes this screen.
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first of getParentClassNamesArray that this app declares as a screen, or null. */
    String findParent() {
        for (String name : getParentClassNamesArray()) {
            try {
                // getActivityInfo throws NameNotFoundException for a class the manifest doesn't
                // declare, so with names {A, B} and only B declared, B is returned.
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app
            }
        }
        return null;
    }
}
