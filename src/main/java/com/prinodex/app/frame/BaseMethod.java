/*
 * Gives implementers a way to look up a localized string from a resource id.
 */
package com.prinodex.app.frame;

public interface BaseMethod {
    String text(int resId);
}
