package com.mivorio.dev603083.app597129;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of the app's screens. onCreate calls the setContentView() hook and sets up the toolbar
 * before the subclass looks its views up. A top-level screen gets a navigation panel listing the
 * screens of getParentClassNamesArray(), the current one checked; a detail screen goes Up to the
 * parent its manifest entry names.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    /**
     * -1 stands for unknown until setUpToolbar reads the toolbar theme.
     */
    private int toolbarTextColor = -1;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True to colour the status bar with the toolbar swatch.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * True when the screen offers the way to the top-level screens (the navigation panel).
     */
    protected abstract boolean isParentReachable();

    /**
     * The top-level screens, as class names without the package.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout through setContentView(int).
     */
    protected abstract void setContentView();

    /**
     * Called once the screen is shown, for a second ad request.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called after onCreate with the toolbar's colour and its text colour (-1 when unknown).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before setUpToolbar looks the toolbar up; for a top-level
        // screen this call also creates drawerLayout, which the drawer toggle needs.
        setContentView();
        if (isToolbarEnabled()) {
            setUpToolbar();
        }
    }

    /**
     * A top-level screen's layout goes into the content frame of the navigation drawer.
     */
    @Override
    public void setContentView(int layoutResID) {
        // These screens get the plain layout and no drawerLayout, so every drawer step elsewhere
        // is skipped.
        if (isDetailActivity() || !isParentReachable()) {
            super.setContentView(layoutResID);
            return;
        }
        super.setContentView(R.layout.mivorio_navigation);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Attached straight into the drawer's content frame.
        getLayoutInflater().inflate(layoutResID, findViewById(R.id.content_frame), true);

        final String[] names = getParentClassNamesArray();
        String[] titles = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Titles are taken by index, so list positions line up with names.
            titles[i] = NavigationIndexProvider.getParentTitle(this, i);
        }
        ListView list = findViewById(R.id.navigation_list);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.navigation_item, titles));
        final int current = NavigationIndexProvider.getNavigationIndex(this);
        // -1 means this screen is not among the top-level screens, so no entry is checked.
        if (current != -1) {
            list.setItemChecked(current, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                // Picking the current screen only closes the panel.
                if (position == current) {
                    return;
                }
                // An instance already in the task is brought back (Back then returns from there);
                // otherwise the screen opens on top of this one.
                Intent intent = new Intent().setClassName(MivorioActivity.this, getPackageName() + "." + names[position]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                AdLoader.runAfterInterstitial(MivorioActivity.this, new ActivityStarter(MivorioActivity.this, intent));
            }
        });
    }

    private void setUpToolbar() {
        toolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar keeps toolbar null, so onPostCreate skips the colour
        // steps.
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);

        // The toolbar's text and icons take the primary text colour of the toolbar theme.
        int theme = ScreenUtils.resolveAttribute(this, R.attr.toolbar_theme);
        // A theme value of 0 is taken as no toolbar theme; the text colour then stays -1 and
        // nothing is tinted.
        if (theme != 0) {
            toolbarTextColor = ScreenUtils.getPrimaryTextColor(ScreenUtils.createThemedContext(this, theme));
            toolbar.setTitleTextColor(toolbarTextColor);
        }

        ActionBar actionBar = getSupportActionBar();
        if (isDetailActivity()) {
            // The action bar is the toolbar set just above.
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else if (drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_open, R.string.navigation_close);
            drawerLayout.addDrawerListener(drawerToggle);
            if (toolbarTextColor != -1) {
                drawerToggle.getDrawerArrowDrawable().setColor(toolbarTextColor);
            }
        }
        Drawable overflow = toolbar.getOverflowIcon();
        if (overflow != null && toolbarTextColor != -1) {
            overflow.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Synced after state restore so the icon matches a panel that was left open.
            drawerToggle.syncState();
        }
        if (toolbar != null) {
            // The subclass has looked its views up by now, so it can colour them.
            int color = toolbar.getBackground() instanceof ColorDrawable ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
            // setStatusBarColor exists from Lollipop (API 21) on.
            if (color != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
            }
            onToolbarSwatchReady(color, toolbarTextColor);
        }
        // Posted so it runs after the current startup work; a screen that is finishing by then
        // makes no request.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The menu form the screens call after inflating their own menu; show false hides the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // super still builds the menu when show is false; only the result hides it.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a parent in the manifest, Up falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            // Up returns to the parent screen already in the task rather than stacking a new one.
            Intent up = getParentActivityIntent();
            if (up != null) {
                // A parent instance already in the task is reused and the screens above it are
                // cleared; finish() removes this screen either way.
                startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel and goes no further.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Tells whether the app's theme is the one named (its theme_name attribute).
     */
    public static class ThemeHelper {
        public boolean isTheme(Context context, String name) {
            TypedValue value = new TypedValue();
            // A theme without theme_name never matches.
            return context.getTheme().resolveAttribute(R.attr.theme_name, value, true)
                    && name.equals(String.valueOf(value.string));
        }
    }
}
