package com.caltanix.sdk.ViewAnnotation;

import android.view.View;

import com.caltanix.sdk.utils.ResourceUtils;

import java.lang.reflect.Field;

/**
 * Fills the target's @ViewBindId fields, its superclasses' too, with the views of those ids under
 * the root; a view that is not there leaves its field null.
 */
public class ViewBindUtils {

    public static void BindAnalyz(Object target, View root) {
        if (root == null) {
            return;
        }
        // Walks up to, not including, Object, so fields that a base class declares are filled as
        // well.
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                ViewBindId bindId = field.getAnnotation(ViewBindId.class);
                if (bindId == null) {
                    continue;
                }
                View view = root.findViewById(ResourceUtils.getId(root.getContext(), bindId.id()));
                // A missing view or one of another type leaves the field as it was; it is not set
                // to null.
                if (view != null && field.getType().isInstance(view)) {
                    try {
                        field.setAccessible(true);
                        field.set(target, view);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
