/*
 * Stand-in for the carrier SDK's user profile (org.ioex.carrier), written from the app's call
 * sites: user id, name and phone (the app stores the OS, "android", in phone).
 */
package org.ioex.carrier;

public class UserInfo {
    String userId = "";
    String name = "";
    String phone = "";

    UserInfo() {
    }

    UserInfo(String userId, String name, String phone) {
        this.userId = userId;
        this.name = name == null ? "" : name;
        this.phone = phone == null ? "" : phone;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone == null ? "" : phone;
    }

    @Override
    public String toString() {
        return "UserInfo[userId=" + userId + ", name=" + name + ", phone=" + phone + "]";
    }
}
