/*
 * Holds one friend's id, name and location and three flags: online, new message and internet
 * connection. The adapter combines the online and internet flags to choose a status icon and reads
 * the new-message flag for the notification light, and its update methods change these flags in
 * place.
 */
package com.quarolio.client.xtalk;

public class Friends{
    private String mId;
    private String mName;
    private String mLocation;
    private boolean mIsOnline = false;
    private boolean mHasNewMessage = false;
    private boolean mIsInternetConnected = false;

    /**
     * The five-argument form always starts with no internet connection; use the six-argument form
     * to set that flag.
     */
    public Friends(String id, String name, String location, boolean status, boolean newMessage) {
        this.mName = name;
        this.mLocation = location;
        this.mId = id;
        this.mIsOnline = status;
        this.mHasNewMessage = newMessage;
        this.mIsInternetConnected = false;
    }

    public Friends(String id, String name, String location, boolean status,
                   boolean newMessage, boolean connected) {
        this.mName = name;
        this.mLocation = location;
        this.mId = id;
        this.mIsOnline = status;
        this.mHasNewMessage = newMessage;
        this.mIsInternetConnected = connected;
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

    public void setName(String name) {
        this.mName = name;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public boolean hasNewMessage() {
        return mHasNewMessage;
    }

    public void setNewMessage(boolean newMessage) {
        this.mHasNewMessage = newMessage;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    /**
     * Sets the online flag, the one isOnline reads, not the internet-connection flag.
     */
    public void setStatus(boolean status) {
        this.mIsOnline = status;
    }

    public boolean isInternetConnected() {
        return mIsInternetConnected;
    }

    public void setInternetConnected(boolean status) {
        this.mIsInternetConnected = status;
    }
}
