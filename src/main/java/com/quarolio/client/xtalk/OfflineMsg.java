/*
 * Holds one kept message's sender id, text, time and status, all as strings; the fields have no
 * setters here, so they are only ever read through the getters.
 */
package com.quarolio.client.xtalk;

// A message the server kept for this user while it was offline (api/xtalk/get_message)
public class OfflineMsg {
    private String vUIDSource;
    private String vMessage;
    private String iDateTime;
    private String iStatus;

    public String getUIDSource() {
        return vUIDSource;
    }

    public String getMessage() {
        return vMessage;
    }

    public String getDateTime() {
        return iDateTime;
    }

    public String getStatus() {
        return iStatus;
    }
}
