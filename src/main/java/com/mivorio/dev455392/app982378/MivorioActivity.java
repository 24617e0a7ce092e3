/*
 * Base activity whose onCreate calls the setContentView hook, then sets up the toolbar when a
 * subclass turns it on. Subclasses override the hooks, which all default to off, empty or derived
 * from the class and title. Up shows only when isParentReachable is true; pressing it returns to
 * HomeActivity by clearing the activities above it.
 */
package com.mivorio.dev455392.app982378;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

public class MivorioActivity extends AppCompatActivity {

    /**
     * Decides reachability from the page's class name alone: the activity must be a
     * MivorioActivity, and its full class name must appear in its own parent class names array.
     */
    public static class ParentChecker {
        /**
         * A page whose class is listed among its parent class names has the home screen as its
         * parent, so it shows Up.
         */
        public boolean isReachable(Activity activity, String style) {
            // For example, if the array holds the activity's own fully qualified class name, the
            // result is true; any other activity type is false.
            return activity instanceof MivorioActivity
                    && Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base hook does nothing, so findViewById finds a toolbar only if a subclass inflated
        // a layout here.
        setContentView();
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // Both are needed: a subclass must enable the toolbar and its layout must contain
        // R.id.toolbar, otherwise no action bar is set and no swatch is posted.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because setSupportActionBar was just called.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            final Drawable background = toolbar.getBackground();
            // Only a plain ColorDrawable background yields a color; any other background, or none,
            // passes -1.
            final int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            // The swatch is handed over once the page's own onCreate has built its views.
            toolbar.post(new Runnable() {
                public void run() {
                    onToolbarSwatchReady(color, -1);
                }
            });
        }
    }

    /**
     * Subclasses put their setContentView call here so the toolbar lookup in onCreate can find it.
     */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Read fresh from resources on each call; ParentChecker uses it.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected void onToolbarSwatchReady(int color, int overrideColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareItem) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles Up only when the page opts in; every other item, and Up otherwise, goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing HomeActivity in the task and closes the
            // activities above it instead of stacking a new copy.
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Also finishing this page keeps it out of the back stack when no HomeActivity
            // instance was on it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
