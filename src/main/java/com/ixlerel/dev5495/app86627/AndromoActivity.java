/*
 * Gives every screen the same start-up: onCreate applies the application theme, lets the subclass
 * inflate its layout through the abstract setContentView(), and then installs the toolbar. The
 * abstract flags decide the toolbar's shape. When isParentReachable() is true, a non-detail screen
 * gets a drawer with one row per entry of getParentClassNamesArray(), and a detail screen only
 * gets the Up arrow. drawerLayout is set only by setUpDrawer, and onOptionsItemSelected uses its
 * being non-null to tell a drawer screen from a detail screen. supportNavigateUpTo clears the back
 * stack above the parent before finishing this screen.
 */
package com.ixlerel.dev5495.app86627;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of every screen: app theme, layout hook and toolbar. A top-level screen lists the screens of
 * getParentClassNamesArray() by title in a navigation drawer; a detail screen shows Up, which
 * returns to the parent screen its manifest entry names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Answers isParentReachable(): every screen asks it for the "material" style. */
    static class ThemeChecker {
        /**
         * Only the literal "material" counts; any other name, or null, gives false, and the
         * activity argument is not consulted.
         */
        boolean isReachable(Activity activity, String theme) {
            return "material".equals(theme);
        }
    }

    /**
     * Stays null on detail screens and on screens without a toolbar; onOptionsItemSelected relies
     * on that.
     */
    private DrawerLayout drawerLayout;

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any view is inflated, so the window
        // and the layout are built with it.
        setTheme(getApplicationInfo().theme);
        super.onCreate(savedInstanceState);
        // The lookups below expect R.id.toolbar in this layout, and on drawer screens also
        // R.id.drawer_layout and R.id.drawer_list.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable()) {
                // getSupportActionBar() is non-null here only because setSupportActionBar ran just
                // above.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (!isDetailActivity()) {
                    setUpDrawer();
                }
            }
        }
    }

    private void setUpDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer arrow replaces the Up arrow that setDisplayHomeAsUpEnabled drew, so the same
        // home button opens the drawer.
        getSupportActionBar().setHomeAsUpIndicator(new DrawerArrowDrawable(this));
        // Captured as final so the click listener can build the target class name for a row.
        final String[] names = getParentClassNamesArray();
        RecyclerView list = (RecyclerView) findViewById(R.id.drawer_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each row is the inflated drawer_item view itself; onBindViewHolder casts
                // itemView to TextView, so drawer_item's root must be a TextView.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.drawer_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                ((TextView) holder.itemView).setText(ActivityNames.getName(AndromoActivity.this, position));
                // A new listener on every bind replaces the old one on a recycled view, so
                // position always refers to the row shown now.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closed before the next screen starts, so the drawer is not left open
                        // behind it.
                        drawerLayout.closeDrawer(GravityCompat.START);
                        // No flags are added, so the manifest's launch mode decides whether a new
                        // instance of the listed screen is created.
                        startActivity(new Intent().setClassName(AndromoActivity.this,
                                getPackageName() + "." + names[position]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return names.length;
            }
        });
    }

    /** Home opens the drawer; on a detail screen AppCompat takes it as Up to the manifest's parent. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A non-null drawerLayout marks a drawer screen; on every other screen the home press
        // falls through to AppCompat.
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Up returns to the parent screen, the one already in the task if there is one. */
    @Override
    public void supportNavigateUpTo(Intent upIntent) {
        // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing parent instance and
        // delivers the intent to it; finish() still removes this screen when the parent was not in
        // the task and a new one was started on top.
        startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    protected void setToolbarTitle(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    /**
     * Inflates nothing into the menu and returns the flag it is given.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    protected void onToolbarSwatchReady(int dominant, int accent) {
    }

    public void onDelayedAdLoad() {
    }
}
