/*
 * Holds one shared lazy value from LazyHolderInitializer. PUBLICATION mode allows concurrent
 * initializations, but only one result is kept.
 */
package com.uxcam.internals.screenaction;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public abstract class LazyHolder {
   public static final Lazy lazyInstance = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, LazyHolderInitializer.INSTANCE);
}
