/*
 * Resolves two Compose runtime nested classes and opens their ref and composers fields through
 * reflection. This is done once per instance, so callers can read the fields repeatedly without
 * new lookups. Construction fails with an exception if any class or field is absent.
 */
package com.uxcam.internals.screenaction;

import java.lang.reflect.Field;

public final class ComposerReflectionCache {

    /**
     * Field initializers run before the constructor body, so a missing class throws
     * ClassNotFoundException from the constructor.
     */
    public final Class compositionContextHolderClass =
            Class.forName("androidx.compose.runtime.ComposerImpl$CompositionContextHolder");
    public final Class compositionContextImplClass =
            Class.forName("androidx.compose.runtime.ComposerImpl$CompositionContextImpl");

    public final Field compositionRefField;
    public final Field composersField;

    public ComposerReflectionCache() throws ClassNotFoundException, NoSuchFieldException {
        // Get field: 'ref' from CompositionContextHolder
        compositionRefField = compositionContextHolderClass.getDeclaredField("ref");
        // getDeclaredField finds fields whatever their access level. setAccessible lets them be
        // read even if they are not public.
        compositionRefField.setAccessible(true);

        // Get field: 'composers' from CompositionContextImpl
        composersField = compositionContextImplClass.getDeclaredField("composers");
        composersField.setAccessible(true);
    }
}
