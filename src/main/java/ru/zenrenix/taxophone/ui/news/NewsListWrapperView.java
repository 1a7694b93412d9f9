/*
 * Keeps two filtered lists in tabs and rebuilds the rows below the unread line from the selected
 * one whenever showItems, showLoading or setSelectedTab changes them. Filtering happens once, in
 * showItems, so switching tabs only re-renders. A row's click stores its item in selected before
 * showDetails reads it. Closing that dialog clears the item's flag and unbolds that row in place,
 * without a full render.
 */
package ru.zenrenix.taxophone.ui.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import base.TopBarState;
import callbacks.AuthCallback;
import callbacks.AuthMethod;
import news.NewsCategory;
import news.NewsItemFlagged;
import news.NewsListScreen;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The news list: the unread count, then one row per item of the selected tab (title and text, in
 * bold while unread); a tap on a row shows the item.
 */
public class NewsListWrapperView extends ScrollView implements NewsListScreen {
    /** Which items the list shows: all, or only the unread ones. */
    public enum UnreadType { ALL, UNREAD }

    /**
     * Child 0 is always the unread line; render replaces only the children after it.
     */
    private final LinearLayout rows;
    private final TextView unread;
    /**
     * Starts as two empty lists so isEmpty, hasItems and render work before the first showItems;
     * tab must stay 0 or 1 to index it.
     */
    private List<List<NewsItemFlagged>> tabs = Arrays.asList(Collections.emptyList(), Collections.emptyList());
    private int tab;
    private NewsItemFlagged selected;

    public NewsListWrapperView(Context context) {
        super(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        unread = new TextView(context);
        rows.addView(unread);
        addView(rows);
    }

    @Override
    public boolean isEmpty() {
        // Looks only at the selected tab; hasItems checks both.
        return tabs.get(tab).isEmpty();
    }

    /** Drops the rows shown until the news are loaded. */
    @Override
    public void showLoading() {
        tabs = Arrays.asList(Collections.emptyList(), Collections.emptyList());
        render();
    }

    /** Shows the tapped item; callback runs when it is closed. */
    @Override
    public void showDetails(AuthCallback callback) {
        new AlertDialog.Builder(getContext()).setTitle(selected.title).setMessage(selected.text)
                .setPositiveButton(android.R.string.ok, null).setOnDismissListener(d -> callback.invoke()).show();
    }

    @Override
    public void setSelectedTab(int pos) {
        tab = pos;
        render();
    }

    @Override
    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setUnread(boolean hasUnread, long unreadCount) {
        unread.setText(hasUnread ? getContext().getString(R.string.news_unread, unreadCount) : "");
    }

    /**
     * Needs an Activity as the view's context, since the title is set on it.
     */
    @Override
    public void setTopBar(TopBarView topBar, TopBarState topBarState, String title, boolean showBack) {
        ((Activity) getContext()).setTitle(title);
    }

    /** news fills tab 0 and companyNews tab 1, both of NewsItemFlagged. */
    @Override
    public void showItems(List news, List companyNews, UnreadType unreadType, AuthMethod authMethod, NewsCategory category) {
        // Every element of both lists must be a NewsItemFlagged, or shown throws a
        // ClassCastException.
        tabs = Arrays.asList(shown(news, unreadType), shown(companyNews, unreadType));
        render();
    }

    @Override
    public boolean hasItems() {
        return !tabs.get(0).isEmpty() || !tabs.get(1).isEmpty();
    }

    /** Asks to confirm; yes (or sign in, with showAuth) runs callback. */
    @Override
    public void showConfirm(boolean showAuth, AuthCallback callback) {
        new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_confirmation_title)
                .setPositiveButton(showAuth ? R.string.request_dialog_sign_in : R.string.app_yes, (d, w) -> callback.invoke())
                .setNegativeButton(R.string.app_no, null).show();
    }

    /**
     * Copies the items that pass the filter into a new list, where a true flag marks an unread
     * item. Example: flags true, false, true with UNREAD give the first and third items; with ALL
     * they give all three.
     */
    private static List<NewsItemFlagged> shown(List<?> items, UnreadType unreadType) {
        List<NewsItemFlagged> shown = new ArrayList<>();
        for (Object o : items) {
            NewsItemFlagged item = (NewsItemFlagged) o;
            if (unreadType == UnreadType.ALL || item.getFlag()) {
                shown.add(item);
            }
        }
        return shown;
    }

    private void render() {
        // Removes everything after the unread line. With the line and three rows there are four
        // children, so three are removed from index 1; with the line alone the count is zero.
        rows.removeViews(1, rows.getChildCount() - 1);
        for (NewsItemFlagged item : tabs.get(tab)) {
            TextView row = new TextView(getContext());
            row.setText(item.title + "\n" + item.text);
            row.setTypeface(null, item.getFlag() ? Typeface.BOLD : Typeface.NORMAL);
            // The padding is in pixels, not density-independent units.
            row.setPadding(0, 16, 0, 16);
            row.setOnClickListener(v -> {
                // selected must be set before showDetails, which builds its dialog from it.
                selected = item;
                showDetails(() -> {
                    // Only this row changes; the unread line keeps its text until setUnread is
                    // called again.
                    item.setFlag(false);
                    row.setTypeface(null, Typeface.NORMAL);
                });
            });
            rows.addView(row);
        }
    }
}
