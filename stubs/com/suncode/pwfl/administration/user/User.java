// Stand-in for the platform's user: a user name and a full name.
package com.suncode.pwfl.administration.user;

public class User {

    private final String userName;
    private final String fullName;

    public User(String userName, String fullName) {
        this.userName = userName;
        this.fullName = fullName;
    }

    public String getUserName() {
        return userName;
    }

    public String getFullName() {
        return fullName;
    }
}
