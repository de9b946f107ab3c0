package com.elvenor.advlib.__remote__.core.snack;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Documents what a field is for; nothing reads it.
 */
@Target(ElementType.FIELD)
public @interface BeanField {
    String description();
}
