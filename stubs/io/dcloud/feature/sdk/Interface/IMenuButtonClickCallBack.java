// Stand-in for the DCloud uni mini-program SDK (a host program for mini-programs, not rebuilt): a capsule menu click.
package io.dcloud.feature.sdk.Interface;

public interface IMenuButtonClickCallBack {
    void onClick(String appid, String id);
}
