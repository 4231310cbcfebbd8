/*
 * Device list rows report taps through this; HomeFragment.OnXSurfingItemClicked selects or edits
 * the device.
 */
package com.quarolio.client.xsurfing;

import com.quarolio.client.devicesetting.Device;

/**
 * Click callbacks for XSurfing device list items.
 */
public interface OnXSurfingItemClickListener {

    void onEditClick(Device item);

    void onItemClick(Device item);

}
