/*
 * Callback contract that hands the clicked Device to its listener.
 */
package com.quarolio.client.common;

import com.quarolio.client.devicesetting.Device;

public interface OnDeviceItemClickListener {
    void onItemClick(Device device);
}
