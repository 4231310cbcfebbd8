/*
 * Callbacks a device row fires for its edit, settings and whole-item taps.
 */
package com.quarolio.client.devicesetting;

public interface OnDeviceItemClickListener {
    void onEditClick(Device device);
    void onSettingClick(Device device);
    void onItemClick(Device device);
}
