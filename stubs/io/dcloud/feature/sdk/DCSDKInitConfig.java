// Stand-in for the DCloud uni mini-program SDK (a host program for mini-programs, not rebuilt): the SDK settings.
package io.dcloud.feature.sdk;

import java.util.ArrayList;
import java.util.List;

public class DCSDKInitConfig {
    final boolean capsule;
    final String menuDefFontSize;
    final List<MenuActionSheetItem> menuActionSheetItems;

    private DCSDKInitConfig(Builder builder) {
        capsule = builder.capsule;
        menuDefFontSize = builder.menuDefFontSize;
        menuActionSheetItems = builder.menuActionSheetItems;
    }

    public static class Builder {
        private boolean capsule;
        private String menuDefFontSize;
        private List<MenuActionSheetItem> menuActionSheetItems = new ArrayList<>();

        public Builder setCapsule(boolean capsule) {
            this.capsule = capsule;
            return this;
        }

        public Builder setMenuDefFontSize(String menuDefFontSize) {
            this.menuDefFontSize = menuDefFontSize;
            return this;
        }

        public Builder setMenuActionSheetItems(List<MenuActionSheetItem> items) {
            this.menuActionSheetItems = new ArrayList<>(items);
            return this;
        }

        public DCSDKInitConfig build() {
            return new DCSDKInitConfig(this);
        }
    }
}
