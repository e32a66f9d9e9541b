package com.prinodex.app.frame.menu;

/**
 * One row of the title drop-down menu. Native rows are built by MenuListItemFactory, JS rows are
 * parsed from the page's JSON.
 */
public class MenuListItem {
    private String title;
    /**
     * The icon's path under the web root, e.g. "mobile/images/menus/menu_refresh.png".
     */
    private String icon;
    /**
     * The menu's name (a MenuConstant.NAME_* for native rows, the page function for JS rows).
     */
    private String name;
    /**
     * MenuConstant.TYPE_NATIVE or MenuConstant.TYPE_JS.
     */
    private String type;

    public MenuListItem() {
    }

    public MenuListItem(String title, String icon, String name, String type) {
        this.title = title;
        this.icon = icon;
        this.name = name;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
