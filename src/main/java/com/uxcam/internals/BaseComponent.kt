package com.uxcam.internals

/** A component of the library, under an optional parent component. */
abstract class BaseComponent(val parent: BaseComponent?)
