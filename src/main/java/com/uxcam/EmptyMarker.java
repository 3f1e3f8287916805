/*
 * Declares an empty final class with no fields or methods.
 */
package com.uxcam;

public final class EmptyMarker {}
