/*
 * Holds one device's id, name, location and two independent flags, carrier presence and internet
 * connection, which other code combines to pick a status icon. Every field can be changed through
 * a setter, and nothing here validates the values.
 */
package com.quarolio.client.devicesetting;

public class Device {
    private String mName;
    private String mLocation;
    private String mId;
    private boolean mIsOnline = false;  // monitor device carrier online or not
    private boolean mIsInternetConnected = false; // monitor device has set up internet connection or not

    /**
     * Leaves the internet flag false; callers that know its value use the five-argument form.
     */
    public Device(String id, String name, String location, boolean online) {
        this.mName = name;
        this.mLocation = location;
        this.mId = id;
        this.mIsOnline = online;
        this.mIsInternetConnected = false;
    }

    public Device(String id, String name, String location, boolean online, boolean internetConnected) {
        this.mName = name;
        this.mLocation = location;
        this.mId = id;
        this.mIsOnline = online;
        this.mIsInternetConnected = internetConnected;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    /**
     * Changes only the carrier-presence flag read by isOnline, never the internet flag.
     */
    public void setStatus(boolean online) {
        this.mIsOnline = online;
    }

    public boolean isInternetConnected() {
        return mIsInternetConnected;
    }

    public void setInternetConnected(boolean internetConnected) {
        this.mIsInternetConnected = internetConnected;
    }
}
