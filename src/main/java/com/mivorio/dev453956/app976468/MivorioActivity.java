/*
 * Gives the app's screens a common onCreate, toolbar setup, Up handling and menu helper, leaving
 * layout, toolbar options, parent screens and toolbar colors to subclass hooks. ParentChecker
 * probes whether any listed parent class exists by loading it by name.
 */
package com.mivorio.dev453956.app976468;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the list and episode screens. onCreate installs the subclass's layout through the
 * setContentView() hook, then the layout's toolbar as the support action bar. Up shows when the
 * screen is a detail screen or a parent screen is reachable, and closes the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Calls setContentView(int) with the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** Fully-qualified class names of the screens Up may lead back to. */
    public abstract String[] getParentClassNamesArray();

    /** -1 for either color means no swatch. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Ads are not served, so there is nothing to load late. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById looks up the toolbar, so
        // setContentView() comes first.
        setContentView();
        if (isToolbarEnabled()) {
            // Every screen that enables the toolbar needs a Toolbar with id toolbar in its layout;
            // after setSupportActionBar, getSupportActionBar returns it.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /** Sets the screen title, which the toolbar shows. */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Ends a subclass's onCreateOptionsMenu(Menu) after it inflated its menu; showMenu decides. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when both the framework and showMenu say so; false hides it.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes this screen, returning to whatever lies below in the back stack rather
        // than starting a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether any parent screen of an activity exists in this build. */
    public static class ParentChecker {

        /** True when one of the activity's parent class names loads. The theme name is not used. */
        public boolean isReachable(MivorioActivity activity, String themeName) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // Class.forName loads and initializes the class; the first name found ends the
                    // search, and an empty array gives false.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
            return false;
        }
    }
}
