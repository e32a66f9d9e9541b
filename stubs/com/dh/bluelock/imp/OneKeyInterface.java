// Stand-in for the DH Bluetooth lock SDK (a door-lock device, not rebuilt): the one-key open call.
package com.dh.bluelock.imp;

import com.dh.bluelock.object.LEDevice;

public interface OneKeyInterface {
    void oneKeyOpenDevice(LEDevice device, String pid, String lockId);
}
