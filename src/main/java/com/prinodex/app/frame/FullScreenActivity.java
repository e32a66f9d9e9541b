/*
 * Marker type. BaseActivity.after gives implementing activities a transparent status bar.
 */
package com.prinodex.app.frame;

public interface FullScreenActivity {
}
