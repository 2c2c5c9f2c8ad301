// Stand-in for the platform's user context: the user of the current thread.
package com.suncode.pwfl.administration.user;

public class UserContext {

    private static final ThreadLocal<User> current = new ThreadLocal<>();

    public static void activate(User user) {
        current.set(user);
    }

    public static void deactivate() {
        current.remove();
    }

    public static User current() {
        return current.get();
    }
}
