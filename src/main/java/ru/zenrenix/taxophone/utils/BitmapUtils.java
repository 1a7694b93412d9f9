/*
 * Loads drawables, plain or tinted, through one application context stored by init, which must run
 * before the other methods.
 */
package ru.zenrenix.taxophone.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class BitmapUtils {
    private static Context context;

    /**
     * Keeps the application context the drawables are loaded with. Called once at start.
     */
    public static void init(Context context) {
        // The application context lives as long as the process, so the static field holds on to no
        // Activity.
        BitmapUtils.context = context.getApplicationContext();
    }

    /**
     * The drawable of this resource id.
     */
    public static Drawable getDrawable(int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * A copy of the drawable tinted with the colour of this colour resource; the drawable shared by
     * other users of the resource keeps its colours. Null when the drawable does not exist.
     */
    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        // mutate gives the drawable its own state so setTint does not reach other users; wrap lets
        // DrawableCompat tint it on every API level.
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorRes));
        return tinted;
    }
}
