// Stand-in for the DCloud uni mini-program SDK (a host program for mini-programs, not rebuilt): how one is opened.
package io.dcloud.feature.unimp.config;

import org.json.JSONObject;

public class UniMPOpenConfiguration {
    public JSONObject extraData;
    public JSONObject arguments;
}
