// Stand-in for the DCloud uni mini-program SDK (a host program for mini-programs, not rebuilt): an opened mini-program.
package io.dcloud.feature.sdk.Interface;

public interface IUniMP {
    void closeUniMP();
}
