/*
 * Turns resource names into ids by asking the app's Resources to look each name up in the app's
 * own package under a fixed type, so layouts, views, drawables, styles, colours and strings are
 * found by name.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

/**
 * Looks the app's resources up by name.
 */
public class ResourceUtils {

    /**
     * Gives 0 when no resource of that name and type exists; the typed getters pass that 0 on
     * unchecked, so their callers must test for it.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    /** The string of that name, or null when the app has none. */
    public static String getString(Context context, String name) {
        int id = getIdentifier(context, name, "string");
        // The 0 test comes first because getString on id 0 would throw
        // Resources.NotFoundException.
        return id == 0 ? null : context.getString(id);
    }
}
