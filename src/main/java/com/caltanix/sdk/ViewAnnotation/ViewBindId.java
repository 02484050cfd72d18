package com.caltanix.sdk.ViewAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view field with the name of the view id that ViewBindUtils.BindAnalyz fills it from.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewBindId {
    /**
     * A resource name, not a numeric id; runtime retention lets reflection read it.
     */
    String id();
}
