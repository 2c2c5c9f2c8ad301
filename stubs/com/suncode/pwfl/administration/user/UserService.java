// Stand-in for the platform's user service: the users the host adds, kept in memory.
package com.suncode.pwfl.administration.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserService {

    private final Map<String, User> users = new ConcurrentHashMap<>();

    public void addUser(User user) {
        users.put(user.getUserName(), user);
    }

    /**
     * Null when the user is unknown.
     */
    public User getUser(String userName) {
        return userName == null ? null : users.get(userName);
    }
}
