/*
 * Null-safe check that a collection holds at least one element.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import java.util.Collection;

public class Preconditions {

    public static boolean isNotBlank(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
