package com.uxcam.internals

/** An observer of the library's lifecycle. */
interface LifecycleListener
