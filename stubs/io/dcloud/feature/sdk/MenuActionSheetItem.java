// Stand-in for the DCloud uni mini-program SDK (a host program for mini-programs, not rebuilt): a capsule menu item.
package io.dcloud.feature.sdk;

public class MenuActionSheetItem {
    public MenuActionSheetItem(String title, String id) {
    }
}
