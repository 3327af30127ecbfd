/*
 * Subclasses supply the layout and override hooks, and the base runs them in a fixed order:
 * setContentView, toolbar setup, the optional status-bar colour, then a posted ad load;
 * onPostCreate then calls the toolbar colour hook. For Up navigation, the static ParentChecker
 * turns getParentClassNamesArray() into an Intent, used both to decide whether the arrow shows and
 * to handle a tap on it.
 */
package com.mivorio.dev653890.app652487;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the playlist screens. onCreate lays the screen out through setContentView(), puts the
 * layout's toolbar (R.id.toolbar) in place as the action bar and offers Up to the first parent
 * screen named by getParentClassNamesArray(). Once the screen is created it gets the toolbar
 * colour from the theme (onToolbarSwatchReady) and a delayed ad load (onDelayedAdLoad).
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Bound to the thread that creates the activity, normally the main thread, so posted work runs
     * there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come first: findViewById finds no toolbar before the layout is set.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without the toolbar id skips both branches; a layout that has it, with
        // isToolbarEnabled() false, hides the view.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        } else if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeHelper.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // Posted rather than called, so onDelayedAdLoad runs only after onCreate and the rest of
        // the current main-thread message have finished.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own views exist by now. -1: the text colour comes from the toolbar theme.
        onToolbarSwatchReady(ThemeHelper.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending load when the screen is destroyed before it ran.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Lays the screen out; the layout may hold a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    /** The toolbar colour (-1 for none) and its text colour (-1: take it from the theme). */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Runs once after onCreate, when the screen may fill its ad slot. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** True colours the status bar with colorPrimaryDark. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** True shows the Up arrow. */
    protected boolean isParentReachable() {
        // With the default empty parent array this is false, so no Up arrow appears.
        return new ParentChecker().isReachable(this, null);
    }

    /** A detail screen goes Up by returning to whatever opened it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Class names of the parent screens for Up, the first one that exists wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu; true shows the menu. The flag asks for the base's own
     * items, and this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The inflater is not used; the framework's default decides the result.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // A detail screen skips the parent lookup, so only finish() runs and the screen beneath it
        // shows again.
        Intent up = isDetailActivity() ? null : ParentChecker.parentIntent(this);
        if (up != null) {
            // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and closes the
            // screens above it, instead of stacking a new copy.
            startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        // Runs in both cases, so a screen with no resolvable parent simply closes.
        finish();
        return true;
    }

    /** Finds the parent screen a MivorioActivity can go Up to. */
    public static class ParentChecker {
        /**
         * True when the activity names a parent screen this app declares. The style names the
         * look the parent is shown in; the app has a single look, so it narrows nothing.
         */
        public boolean isReachable(Activity activity, String style) {
            return parentIntent(activity) != null;
        }

        /**
         * Tries the names in order and returns the first that PackageManager resolves to a
         * declared activity; a non-MivorioActivity or no match gives null.
         */
        static Intent parentIntent(Activity activity) {
            if (activity instanceof MivorioActivity) {
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    Intent intent = new Intent().setClassName(activity, name);
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        return intent;
                    }
                }
            }
            return null;
        }
    }
}
