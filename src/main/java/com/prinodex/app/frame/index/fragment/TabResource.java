package com.prinodex.app.frame.index.fragment;

/**
 * One bottom tab of the main screen, as the server's "tabs" config lists it.
 */
public class TabResource {
    private String type;
    private String url;
    private String title;
    /**
     * The name of the tab's drawable.
     */
    private String image;
    private boolean selected;
    /**
     * Show the app's name instead of the title.
     */
    private boolean useWyhName;

    public String getType() {
        return type;
    }

    public FragmentType getFragmentType() {
        return FragmentType.getType(type);
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isUseWyhName() {
        return useWyhName;
    }
}
