/*
 * Wraps each screen's own layout in a shared drawer frame and sends every side-menu tap through a
 * close-then-run step. A tap stores its action in pendingAction and closes the drawer, and the
 * drawer listener runs that action once the drawer reports closed. The lifecycle callbacks keep
 * the screenStarted and screenResumed flags behind isScreenVisible and isActive. They also
 * register the connectivity receiver on resume and drop it through onScreenPaused. Every broadcast
 * calls updateConnectionState, which compares the network with the last known state and calls the
 * subclass's onConnectionLost or onConnectionRestored. Until setMenuContentView runs, the drawer,
 * the offline bar and rootLayout are null, and the drawer helpers quietly do nothing.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import profile.ProfileProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import storage.DataStore;

/**
 * Base of the app's screens with the side menu. The screen's own layout is put into the menu
 * frame (setMenuContentView) next to the drawer; the drawer item of the screen set with
 * setMenuScreen is marked as the current one. It also keeps what every screen shows the same way:
 * the offline bar driven by the connection state, messages, the progress dialog, the keyboard and
 * the status bar.
 */
public abstract class MenuActivity extends AppCompatActivity {

    /**
     * The screens the side menu leads to.
     */
    public enum Screen {
        /**
         * The only value; markMenuScreen highlights the main item only when this is the screen
         * that was set.
         */
        MAIN_ACTIVITY
    }

    /**
     * Root of the screen's own layout, inside the menu frame.
     */
    protected ConstraintLayout rootLayout;
    /**
     * Null until setMenuContentView runs, so every drawer method checks it before use.
     */
    protected DrawerLayout drawerLayout;
    /**
     * Run once the drawer has closed, so a menu item's screen opens after the closing animation.
     * Cleared when the screen is left with back.
     */
    protected Runnable pendingAction;
    /**
     * The status bar look applied last: true for a light bar with dark icons. Re-applied on
     * resume.
     */
    protected boolean statusBarState = true;

    /**
     * Read by markMenuScreen. It may be set before or after the layout, because setMenuContentView
     * marks it again.
     */
    private Screen menuScreen;
    /**
     * Kept apart from the drawer's lock mode, so openSideMenu still refuses when the lock was
     * asked for before the drawer existed.
     */
    private boolean drawerLocked;
    private TextView offlineView;
    private AlertDialog progressDialog;
    private boolean screenStarted;
    private boolean screenResumed;
    /**
     * Starts true, so a first check that finds the network up reports nothing, and one that finds
     * it down reports the loss.
     */
    private boolean connected = true;

    /**
     * Registered only between onResume and onScreenPaused. Each broadcast re-reads the network
     * state instead of reading the intent.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectionState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs as part of every screen's creation, so the singletons are ready once a subclass's
        // call to super.onCreate returns.
        initSingletons(getApplicationContext());
    }

    /**
     * Hands the application context to the singletons that keep settings or reach system
     * services. Each keeps only the application context, so calling it again is harmless.
     */
    private static void initSingletons(Context app) {
        af.Network.init(app);
        cd.PromoSettings.init(app);
        cities.CityProvider.init(app);
        fi.CityChangeTexts.init(app);
        location.LocationProvider.init(app);
        network.ConnectionChecker.init(app);
        news.NewsRouter.init(app);
        preferences.AppPreferences.init(app);
        ru.zenrenix.taxophone.utils.BitmapUtils.init(app);
        settings.SettingsStore.init(app);
        tilecache.TileStorage.init(app);
        tutorial.TutorialSettings.init(app);
        vf.Session.init(app);
        yd.GuidesProvider.init(app);
    }

    @Override
    protected void onStart() {
        super.onStart();
        screenStarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenResumed = true;
        // Paired with the unregister in onScreenPaused. The header is refreshed in case the
        // sign-in state changed while the screen was away.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        updateMenuHeader();
    }

    @Override
    protected void onPause() {
        // A screen that already reported its pause is not paused twice.
        if (screenResumed) {
            onScreenPaused();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cleared before super, so isScreenVisible already answers false while the stop runs.
        screenStarted = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Goes through showProgress, whose dismiss step always runs, so no progress dialog stays
        // attached to a destroyed activity.
        showProgress(false, null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // shut.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The screen stops watching the connection; isActive answers false from here on.
     */
    protected void onScreenPaused() {
        // Cleared first, so onPause skips this method once it has run and the receiver is not
        // unregistered a second time.
        screenResumed = false;
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Marks the side menu item of this screen as the current one.
     */
    protected void setMenuScreen(Screen screen) {
        menuScreen = screen;
        // Before setMenuContentView the menu views do not exist; setMenuContentView then does the
        // marking.
        if (drawerLayout != null) {
            markMenuScreen();
        }
    }

    /**
     * Shows the layout inside the menu frame: the drawer with the side menu around it. The root of
     * the layout becomes rootLayout.
     */
    protected void setMenuContentView(int layoutResId) {
        setContentView(R.layout.activity_menu);
        drawerLayout = findViewById(R.id.menu_drawer_layout);
        offlineView = findViewById(R.id.menu_offline_view);
        FrameLayout frame = findViewById(R.id.menu_content_frame);
        // The frame is passed only so the layout gets the frame's layout params; attach is false
        // and the view is added by hand on the next line.
        View content = LayoutInflater.from(this).inflate(layoutResId, frame, false);
        frame.addView(content);
        // The cast requires the root of the screen's layout to be a ConstraintLayout; any other
        // root throws ClassCastException here.
        rootLayout = (ConstraintLayout) content;

        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Refreshing on every opening means a sign-in done elsewhere shows up in the
                // header.
                updateMenuHeader();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The action is taken and cleared before it runs, so it runs once even if it opens
                // or closes the drawer again.
                Runnable action = pendingAction;
                pendingAction = null;
                if (action != null) {
                    action.run();
                }
            }
        });
        // Every item defers its action through onMenuItemClicked, so the next screen opens only
        // after the drawer has finished closing.
        findViewById(R.id.menu_header_title).setOnClickListener(v -> onMenuItemClicked(this::openProfile));
        findViewById(R.id.menu_item_main).setOnClickListener(v -> onMenuItemClicked(this::onMainScreenRequested));
        findViewById(R.id.menu_item_orders_history).setOnClickListener(v -> onMenuItemClicked(this::openOrdersHistory));
        findViewById(R.id.menu_item_become_driver).setOnClickListener(v -> onMenuItemClicked(this::showBecomeDriver));
        findViewById(R.id.menu_item_agreement).setOnClickListener(v -> onMenuItemClicked(this::openAgreementOffer));
        findViewById(R.id.menu_item_family).setOnClickListener(v -> onMenuItemClicked(this::openFamily));
        findViewById(R.id.menu_item_rate_app).setOnClickListener(v -> onMenuItemClicked(this::onRateAppClick));
        // Both run after the views exist, which catches up on any setMenuScreen call made earlier.
        markMenuScreen();
        updateMenuHeader();
    }

    private void markMenuScreen() {
        View mainItem = findViewById(R.id.menu_item_main);
        // While menuScreen is unset (null), the main item shows as unselected on a transparent
        // background.
        boolean isMain = menuScreen == Screen.MAIN_ACTIVITY;
        mainItem.setSelected(isMain);
        mainItem.setBackgroundColor(isMain ? ContextCompat.getColor(this, R.color.menu_item_selected_background) : Color.TRANSPARENT);
    }

    /**
     * The drawer closes first; the item's action runs when it has closed.
     */
    private void onMenuItemClicked(Runnable action) {
        // A second tap before the drawer closes replaces the first action, so only the last one
        // runs.
        pendingAction = action;
        closeDrawer();
    }

    /**
     * A signed-in user sees the profile title, anyone else is offered to sign in.
     */
    protected void updateMenuHeader() {
        TextView header = findViewById(R.id.menu_header_title);
        if (header != null) {
            header.setText(ProfileProvider.getInstance().isAuthorized() ? R.string.menu_header_signed_in : R.string.menu_header_sign_in);
        }
    }

    private void openProfile() {
        if (!ProfileProvider.getInstance().isAuthorized()) {
            // For a signed-in user the header tap only closes the drawer.
            AuthActivity.start(this, false);
        }
    }

    protected abstract void showBecomeDriver();

    protected abstract void openOrdersHistory();

    protected abstract void openAgreementOffer();

    public abstract void onMainScreenRequested();

    public abstract void openFamily();

    public abstract void onRateAppClick();

    /**
     * True while the side menu can be opened: there is a drawer and it is not locked.
     */
    protected boolean isMenuAvailable() {
        return drawerLayout != null && !drawerLocked;
    }

    /**
     * Opens the side menu with a fresh header.
     */
    protected void showMenuScreen() {
        updateMenuHeader();
        openSideMenu();
    }

    protected void openSideMenu() {
        // Silently ignored while the menu is locked or before the layout is set.
        if (isMenuAvailable()) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    protected void lockDrawerMenu() {
        drawerLocked = true;
        if (drawerLayout != null) {
            // LOCKED_CLOSED stops user swipes, but a call to openDrawer would still open the
            // drawer, which is why openSideMenu also checks drawerLocked.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected void unlockDrawerMenu() {
        drawerLocked = false;
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Puts a view into the container of the screen's layout, filling it. Used for views made in
     * code, such as the map.
     */
    protected void addFragment(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        // Unlike addViewToContainer, this does not detach the view from an earlier parent; addView
        // throws if the view already has one.
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts a view into the container of the screen's layout at its own height, across the whole
     * width. Used for panels made in code, such as the bottom menu.
     */
    protected void addViewToContainer(int containerId, View view) {
        // A view attached elsewhere is detached first, because addView rejects a child that has a
        // parent; this lets one panel move between containers.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        ViewGroup container = findViewById(containerId);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Between onResume and onPause, and not finishing.
     */
    protected boolean isActive() {
        return screenResumed && !isFinishing();
    }

    /**
     * Between onStart and onStop.
     */
    protected boolean isScreenVisible() {
        return screenStarted && !isFinishing();
    }

    /**
     * True while a dialog of this screen is shown: the progress dialog or a dialog fragment.
     */
    protected boolean hasOpenDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return true;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Bottom sheets are DialogFragments too; they are left to hasOpenSheet, so the two
            // checks never count the same fragment. A dialog that exists but is not showing does
            // not count.
            if (fragment instanceof DialogFragment && !(fragment instanceof BottomSheetDialogFragment)
                    && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while a bottom sheet of this screen is shown.
     */
    protected boolean hasOpenSheet() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BottomSheetDialogFragment && ((BottomSheetDialogFragment) fragment).getDialog() != null
                    && ((BottomSheetDialogFragment) fragment).getDialog().isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the network and reports a change through onConnectionLost / onConnectionRestored.
     */
    protected void updateConnectionState() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing service or no active network counts as disconnected.
        boolean isConnected = info != null && info.isConnected();
        // Example: connected is true and the network drops; connected becomes false and
        // onConnectionLost runs once. A later broadcast that is still offline takes the else
        // branch and reports the loss again only if the offline bar has been hidden in the
        // meantime.
        if (isConnected != connected) {
            connected = isConnected;
            if (isConnected) {
                onConnectionRestored();
            } else {
                onConnectionLost();
            }
        } else if (!isConnected && !isOfflineViewShown()) {
            onConnectionLost();
        }
    }

    /**
     * Called on a change to offline, and also on a still-offline broadcast while the offline bar
     * is not shown.
     */
    protected abstract void onConnectionLost();

    /**
     * Called only when the state flips back to online.
     */
    protected abstract void onConnectionRestored();

    protected boolean isOfflineViewShown() {
        return offlineView != null && offlineView.getVisibility() == View.VISIBLE;
    }

    protected void showOfflineView() {
        if (offlineView != null) {
            offlineView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideOfflineView() {
        if (offlineView != null) {
            offlineView.setVisibility(View.GONE);
        }
    }

    /**
     * Decides whether a failed request is tried again: a network failure is (the offline bar is
     * shown meanwhile), any other error is logged and given up.
     */
    protected boolean handleError(Throwable error) {
        // Network failures are recognised by type alone, so an IOException wrapped inside another
        // exception is handled as any other error.
        if (error instanceof IOException || error instanceof TimeoutException) {
            if (!isOfflineViewShown()) {
                showOfflineView();
            }
            // True tells the caller to retry. The offline bar stays up until hideOfflineView is
            // called.
            return true;
        }
        DataStore.getInstance().logError(error);
        return false;
    }

    /**
     * Shows (with the message) or hides the blocking progress dialog.
     */
    protected void showProgress(boolean show, String message) {
        // Any existing dialog is always dismissed first, so repeated calls replace the dialog
        // instead of stacking them, and show false only hides it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // No new dialog is shown once the activity is finishing; onDestroy uses this path only to
        // dismiss.
        if (show && !isFinishing()) {
            FrameLayout content = new FrameLayout(this);
            // getDimension returns pixels as a float; the cast truncates the value for setPadding.
            int padding = (int) getResources().getDimension(R.dimen.normal_margin);
            content.setPadding(padding, padding, padding, padding);
            content.addView(new ProgressBar(this));
            // Not cancelable, so back and outside taps cannot dismiss it; only another
            // showProgress call or onDestroy removes it.
            progressDialog = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setView(content)
                    .setCancelable(false)
                    .show();
        }
    }

    protected void showMessage(int messageResId) {
        // Falls back to the window's content view when no menu layout has been set.
        showSnackbar(rootLayout != null ? rootLayout : findViewById(android.R.id.content), messageResId, false);
    }

    protected void showMessage(View view, int messageResId, boolean isLong) {
        showSnackbar(view, messageResId, isLong);
    }

    protected void showSnackbar(View view, int messageResId, boolean isLong) {
        Snackbar.make(view, messageResId, isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    protected void hideKeyboard() {
        View focus = getCurrentFocus();
        // The input manager only needs a window token, and any view in the window supplies one, so
        // the content view serves when nothing has focus.
        hideKeyboard(focus != null ? focus : findViewById(android.R.id.content));
    }

    protected void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Light: a white status bar with dark icons; otherwise a dark bar with light icons.
     */
    protected void updateStatusBar(boolean light) {
        statusBarState = light;
        // Below API 23 the light-status-bar flag does not exist, so only statusBarState is
        // recorded and the bar is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Only the light-status-bar bit is toggled; the other system UI flags on the decor
            // view are kept.
            flags = light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(light ? Color.WHITE : Color.BLACK);
        }
    }
}
