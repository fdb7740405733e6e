/*
 * Abstract base activity that steps each section screen through its lifecycle. onCreate sets the
 * subclass layout, then installs the toolbar as the action bar or hides it. onPostCreate colours
 * that toolbar and reports the colours. onResume schedules the ad hook and onPause cancels it. Up
 * navigation loads the first parent class by name and relaunches it before finishing.
 */
package com.mivorio.dev653868.app1073537;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of every section screen: lays out the section's content, sets up its toolbar in the colours
 * of the theme's toolbar_theme style, offers Up to the parent the section names, and calls the
 * delayed ad hook once the screen is shown.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Half a second between resume and the ad hook; a pause within that window cancels the hook
     * entirely.
     */
    private static final long AD_DELAY_MILLIS = 500L;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, and the hook runs there.
     */
    private final Handler adHandler = new Handler();
    /**
     * A single shared instance, so removeCallbacks in onPause finds exactly the runnable posted in
     * onResume.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the section's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Class names of the screens Up may lead to, first one found wins. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Gates the Up arrow together with getParentClass; both must agree for Up to be shown.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called with the toolbar colour and the colour for content drawn on it; -1 where the theme
     * names none.
     */
    protected void onToolbarSwatchReady(int swatch, int contentSwatch) {
    }

    /** Hook for the content ad, run shortly after the screen is resumed. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no view with id toolbar, neither branch runs and the screen keeps
        // whatever action bar the theme provides.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // A null action bar or a missing parent leaves the arrow off, though
            // onOptionsItemSelected still handles home if it arrives.
            if (actionBar != null && getParentClass() != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } else if (toolbar != null) {
            // The toolbar is present but disabled, so GONE removes it from layout space as well as
            // from view.
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * The toolbar colours are worked out once the section's onCreate has built its views, and
     * handed to onToolbarSwatchReady.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Same gate as onCreate, so a hidden or absent toolbar is never coloured and
        // onToolbarSwatchReady is not called at all.
        if (toolbar == null || !isToolbarEnabled()) {
            return;
        }
        int swatch = -1;
        int contentSwatch = -1;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            // Colours are read through the context built from the toolbar style, not from the
            // activity itself.
            Context themed = ThemeUtils.createThemedContext(this, styleId);
            swatch = ThemeUtils.resolveColor(themed, R.attr.colorPrimary);
            contentSwatch = ThemeUtils.getTextColor(themed);
            toolbar.setBackgroundColor(swatch);
            toolbar.setTitleTextColor(contentSwatch);
            // setStatusBarColor exists only from Lollipop, so older devices skip it even when the
            // subclass asks for it.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ThemeUtils.resolveColor(themed, R.attr.colorPrimaryDark));
            }
        }
        // Also reached when styleId is 0, with both values still -1.
        onToolbarSwatchReady(swatch, contentSwatch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because onPause removes this runnable, resume and pause cycles never leave more than one
        // hook pending.
        this.adHandler.postDelayed(this.delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so the hook cannot fire on a screen that is leaving the
        // foreground.
        this.adHandler.removeCallbacks(this.delayedAdLoad);
        super.onPause();
    }

    public void setToolbarTitle(int resId) {
        // The activity title is always set; the action bar title is set only when onCreate
        // installed a support action bar.
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * The sections inflate their own menu first; this adds nothing further (every section passes
     * false for showOverflowItems) and lets the activity show it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showOverflowItems) {
        // Ignores inflater and showOverflowItems; the framework's return value decides whether the
        // menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                Intent up = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance in the task and
                // drops the screens above it, instead of stacking a new copy.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            // Runs even when no parent class loads, so home always closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray that exists in the app, or null. */
    Class<?> getParentClass() {
        // Example: for {"a.Missing", "a.Home"} the first forName throws and is skipped, and the
        // class for a.Home is returned.
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    // Only ClassNotFoundException is caught; any other failure while loading the
                    // class propagates to the caller.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
        }
        // Reached by a null array, an empty array, or one in which no name loads.
        return null;
    }

    /**
     * Shared by all screens of a kind (sections hold one statically).
     */
    public static class ActivityHelper {
        /**
         * Up is offered when one of the activity's parents is a screen declared in this app.
         * themeFamily names the theme family the parent is drawn in; the app has one ("material").
         */
        public boolean isParentReachable(MivorioActivity activity, String themeFamily) {
            // A class that loads but is not declared as an activity still makes resolveActivity
            // return null, so the result is false.
            Class<?> parent = activity.getParentClass();
            return parent != null && activity.getPackageManager().resolveActivity(new Intent(activity, parent), 0) != null;
        }
    }
}
