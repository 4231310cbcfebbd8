/*
 * Holds one entry of the status list the server returns. TaskMgr fills it with Gson from JSON
 * whose keys match the field names, then reads its type, UID and status to route the entry. Every
 * value is kept as a String, numeric-looking ones included.
 */
package com.quarolio.client.carrier;

public class FriendDeviceIS {
    /**
     * Field names must stay as they are, because Gson fills them by name through reflection;
     * renaming one makes that value silently stay null.
     */
    private String vTransId;
    private String vUID;
    /**
     * TaskMgr treats "1" as online and any other value as offline.
     */
    private String iStatus;
    /**
     * Chooses which manager TaskMgr passes the status to ("1", "2" or "3"); entries with any other
     * value are ignored there.
     */
    private String iType;
    private String vOS;
    private String vVersion;
    private String vModel;
    private String vProvider;
    private String vIP;
    private String iCreateTime;
    private String iUpdateTime;

    /**
     * Takes every field in declaration order. Gson does not call it when parsing, so it only
     * matters for code that builds entries by hand.
     */
    public FriendDeviceIS(String vTransId, String vUID, String iStatus, String iType, String vOS, String vVersion, String vModel, String vProvider, String vIP, String iCreateTime, String iUpdateTime) {
        this.vTransId = vTransId;
        this.vUID = vUID;
        this.iStatus = iStatus;
        this.iType = iType;
        this.vOS = vOS;
        this.vVersion = vVersion;
        this.vModel = vModel;
        this.vProvider = vProvider;
        this.vIP = vIP;
        this.iCreateTime = iCreateTime;
        this.iUpdateTime = iUpdateTime;
    }

    /**
     * The accessors drop the one-letter prefix of the field names; getUID, getType and getStatus
     * are the ones TaskMgr uses when routing.
     */
    public String getTransId() {
        return vTransId;
    }

    public void setTransId(String vTransId) {
        this.vTransId = vTransId;
    }

    public String getUID() {
        return vUID;
    }

    public void setUID(String vUID) {
        this.vUID = vUID;
    }

    public String getStatus() {
        return iStatus;
    }

    public void setStatus(String iStatus) {
        this.iStatus = iStatus;
    }

    public String getType() {
        return iType;
    }

    public void setType(String iType) {
        this.iType = iType;
    }

    public String getOS() {
        return vOS;
    }

    public void setOS(String vOS) {
        this.vOS = vOS;
    }

    public String getVersion() {
        return vVersion;
    }

    public void setVersion(String vVersion) {
        this.vVersion = vVersion;
    }

    public String getProvider() {
        return vProvider;
    }

    public void setProvider(String vProvider) {
        this.vProvider = vProvider;
    }

    public String getIP() {
        return vIP;
    }

    public void setIP(String vIP) {
        this.vIP = vIP;
    }

    public String getCreateTime() {
        return iCreateTime;
    }

    public void setCreateTime(String iCreateTime) {
        this.iCreateTime = iCreateTime;
    }

    public String getUpdateTime() {
        return iUpdateTime;
    }

    public void setUpdateTime(String iUpdateTime) {
        this.iUpdateTime = iUpdateTime;
    }

    public String getModel() {
        return vModel;
    }

    public void setModel(String vModel) {
        this.vModel = vModel;
    }
}
