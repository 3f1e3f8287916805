/*
 * Base for components whose BaseComponent parent is built with null.
 */
package com.uxcam.internals;

public abstract class AbstractBaseComponent extends BaseComponent {
    protected AbstractBaseComponent() {
        super(null);
    }
}
