/*
 * Abstract node whose subclasses supply their children as a Kotlin Sequence.
 */
package com.uxcam.internals.screenaction;

import kotlin.sequences.Sequence;

public abstract class ScreenNode {
    public abstract Sequence getChildren();
}
