// Stand-in for the platform's user info cache: the user from the user service, or a user with
// only its name when the service does not know it.
package com.suncode.pwfl.administration.user;

import com.suncode.pwfl.util.ServiceFactory;

public class UserInfoCache {

    private static final UserInfoCache instance = new UserInfoCache();

    public static UserInfoCache get() {
        return instance;
    }

    public User get(String userName) {
        User user = ServiceFactory.getUserService().getUser(userName);
        return user != null ? user : new User(userName, null);
    }
}
