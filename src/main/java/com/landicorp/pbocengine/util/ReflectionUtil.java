/*
 * Writes a field reflectively after lifting access checks, turning IllegalAccessException into an
 * unchecked IllegalStateException so callers need no checked handling.
 */
package com.landicorp.pbocengine.util;

import java.lang.reflect.Field;

public final class ReflectionUtil {

    /**
     * Sets a field, private ones included.
     */
    public static void setFieldValue(Field field, Object target, Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
