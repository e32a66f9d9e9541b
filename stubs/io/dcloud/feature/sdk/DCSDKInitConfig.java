// Stand-in for the DCloud uni mini-program SDK (a host program for mini-programs, not rebuilt): the SDK settings.
package io.dcloud.feature.sdk;

import java.util.List;

public class DCSDKInitConfig {
    private DCSDKInitConfig() {
    }

    public static class Builder {
        public Builder setCapsule(boolean capsule) {
            return this;
        }

        public Builder setMenuDefFontSize(String menuDefFontSize) {
            return this;
        }

        public Builder setMenuActionSheetItems(List<MenuActionSheetItem> items) {
            return this;
        }

        public DCSDKInitConfig build() {
            return new DCSDKInitConfig();
        }
    }
}
