/*
 * A bare View subclass with only the inflation constructor, adding no drawing or behaviour of its
 * own.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bar at the top of a screen.
 */
public class TopBarView extends View {
    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
