// Stand-in for the platform's UnauthorizedUrl module: a plug-in declares one to open a URL
// prefix to callers with no login.
package com.suncode.pwfl.plugin.modules;

public class UnauthorizedUrl {

    private final String unauthorizedUrl;

    public UnauthorizedUrl(String unauthorizedUrl) {
        this.unauthorizedUrl = unauthorizedUrl;
    }

    public String getUnauthorizedUrl() {
        return unauthorizedUrl;
    }
}
