/*
 * Decides for every HTTP request whether it may reach the rest of the filter chain, based on the
 * "username" session attribute, a list of path prefixes that need no login, and the license state.
 * A logged-in user's UserContext is activated for the whole request and deactivated in a finally
 * block, so downstream code runs with that user. Requests without a login are forwarded to the
 * login page, or get a 401 if they are XHR or API calls. With an invalid license, only the "admin"
 * user may continue, and only to license-related paths.
 */
package com.talrarex.filter;

import com.suncode.plugin.framework.Module;
import com.suncode.plugin.framework.ModuleAccessor;
import com.suncode.pwfl.administration.configuration.DefinedSystemParameter;
import com.suncode.pwfl.administration.configuration.SystemProperties;
import com.suncode.pwfl.administration.user.UserContext;
import com.suncode.pwfl.administration.user.UserInfoCache;
import com.suncode.pwfl.license.LicenseAccessor;
import com.suncode.pwfl.license.LicenseData;
import com.suncode.pwfl.license.trial.TrialLicense;
import com.suncode.pwfl.license.trial.service.TrialService;
import com.suncode.pwfl.plugin.modules.UnauthorizedUrl;
import com.suncode.pwfl.util.SpringContext;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.util.UrlPathHelper;

public class ActiveSessionFilter implements Filter {

    private static final Logger log = Logger.getLogger(ActiveSessionFilter.class);
    /**
     * Path prefixes reachable without login, matched with startsWith, so "/api/password/change"
     * also opens "/api/password/change/x". The list is static and init can extend it.
     */
    private static List<String> excludes = new LinkedList<>(Arrays.asList(
            "/com.talrarex.servlet.authorization.GetDomainListServlet.customServlet",
            "/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet",
            "/api/authentication/login",
            "/api/authentication/logout",
            "/api/authentication/domains",
            "/api/authentication/sso/login",
            "/sso/login",
            "/sso/perform",
            "/api/init/database/embedded",
            "/api/init/database/standalone",
            "/api/translation/bundle/cached/plusworkflow",
            "/ChangePassword.do",
            "/api/password/expired",
            "/api/captcha",
            "/api/password/policy/profile",
            "/api/password/available",
            "/api/password/change",
            "/api/password/recovery",
            "/PasswordRecovery.do",
            "/api/unblock",
            "/LdapChangePassword.do",
            "/api/password/ldap/change",
            "/api/mobile/version",
            "/api/authentication/login/redirect"
    ));
    /**
     * Prefixes the "admin" user may still open while the license is invalid; any other path is
     * forwarded to License.do.
     */
    private static List<String> licenseExcludes = new LinkedList<>(Arrays.asList(
            "/License.do",
            "/com.suncode.pwfl.servlet.LicenseLoad.customServlet",
            "/com.suncode.pwfl.servlet.LicensePreview.customServlet",
            "/com.suncode.pwfl.servlet.LicenseRestrictions.customServlet",
            "/Login.do",
            "/LoginManual.do",
            "/Logout.do",
            "/com.talrarex.struts.action.LogoutAction",
            "/api/trial",
            "/api/users/avatar"
    ));
    /**
     * File-viewing prefixes that skip the login check only while the AUTHORIZE_USER_FOR_FILE
     * system property is false.
     */
    private static List<String> fileExcludes = new LinkedList<>(Arrays.asList(
            "/Goto.do",
            "/ShowDocumentFromArchive.do",
            "/com.talrarex.servlet.ShowFileServlet.customServlet",
            "/ShowFile.do",
            "/com.talrarex.servlet.DocumentInformationServlet.customServlet",
            "/api/documents/get"
    ));
    /**
     * Gives the request path within the web application, without the context path, so the prefix
     * lists can be written from the application root.
     */
    private UrlPathHelper pathHelper = new UrlPathHelper();
    /**
     * Looked up once, when the filter is constructed, so the Spring context must already be
     * available then.
     */
    private TrialService trialService = (TrialService) SpringContext.getBean(TrialService.class);

    /**
     * Session attribute that holds the time, in epoch milliseconds, of the latest request made by
     * a logged-in user.
     */
    public static final String LAST_HEARTBEAT_ATTR = "com.suncode.pwfl.web.controller.api.HeartbeatController.LAST";

    /**
     * Because excludes is static, prefixes added here are shared by every instance of the filter.
     */
    public void init(FilterConfig config) throws ServletException {
        String excludesParam = config.getInitParameter("excludes");
        if (excludesParam != null) {
            // Values are split on commas with whitespace removed, so "a, b" gives "a" and "b". Empty
            // entries are dropped, since an empty prefix would match every path.
            String[] urls = StringUtils.split(StringUtils.deleteWhitespace(excludesParam), ",");
            excludes.addAll(Arrays.asList(urls));
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        log.debug("Method: " + httpServletRequest.getMethod());
        // OPTIONS requests go straight down the chain, before any session is created and without
        // any login or license check.
        if (isOptionsMethodCall(httpServletRequest)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        // The no-argument getSession creates a session if the request has none, so the username is
        // simply null for a new visitor.
        HttpSession session = httpServletRequest.getSession();
        log.debug("SessionId: " + session.getId().hashCode());
        final String username = (String) session.getAttribute("username");
        String requestUrl = pathHelper.getPathWithinApplication(httpServletRequest);
        log.debug("Called URL: " + requestUrl);
        boolean isXhr = isXHR(httpServletRequest);
        boolean isApiCall = isApiCall(httpServletRequest);
        boolean isUserLogged = isUserLogged(username);
        try {
            // The user context is activated before the exclusion check, so excluded URLs opened by
            // a logged-in user also run with that user's context. The finally block undoes this on
            // every path, including forwards and exceptions.
            processUserContextActivation(session, username, isUserLogged);
            if (isExcluded(requestUrl)) {
                log.info("URL is excluded");
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
            if (!isUserLogged) {
                // Ordinary page navigation is forwarded to the login page. Ajax and /api requests
                // get a 401 instead, so the caller receives a status code rather than HTML.
                if (!isXhr && !isApiCall) {
                    redirectToLogIn(servletRequest, servletResponse, httpServletRequest, requestUrl);
                    return;
                }
                log.debug("XHR or API call. Returning 401");
                sendUnauthorized(httpServletResponse);
                return;
            }
            if (isLicenseInvalid()) {
                log.debug("License is invalid");
                // A user is treated as the administrator only when the username is exactly
                // "admin".
                boolean isAdmin = username.equals("admin");
                if (!isAdmin) {
                    forwardTo(servletRequest, servletResponse, httpServletRequest, "Logout.do");
                    return;
                } else {
                    if (!isLicenseExcluded(requestUrl)) {
                        forwardTo(servletRequest, servletResponse, httpServletRequest, "License.do");
                        return;
                    }
                }
            }
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            processUserContextDeactivation(isUserLogged);
        }
    }

    private void processUserContextDeactivation(boolean isUserLogged) {
        if (isUserLogged) {
            UserContext.deactivate();
        }
    }

    private void processUserContextActivation(HttpSession session, String username, boolean isUserLogged) {
        if (isUserLogged) {
            log.debug("Logged user: " + username);
            // Every request from a logged-in user also refreshes the heartbeat timestamp in the
            // session.
            UserContext.activate(UserInfoCache.get().get(username));
            session.setAttribute(LAST_HEARTBEAT_ATTR, System.currentTimeMillis());
        } else {
            log.debug("User not logged in");
        }
    }

    private boolean isOptionsMethodCall(HttpServletRequest httpServletRequest) {
        return httpServletRequest.getMethod().equals("OPTIONS");
    }

    private void forwardTo(ServletRequest servletRequest, ServletResponse servletResponse, HttpServletRequest httpServletRequest, String path) throws ServletException, IOException {
        httpServletRequest.getRequestDispatcher(path).forward(servletRequest, servletResponse);
    }

    private boolean isLicenseInvalid() {
        TrialLicense trialLicense = trialService.readLicense();
        LicenseData license = LicenseAccessor.getInstance();
        // The license counts as invalid only when both checks fail: the trial license is not valid
        // and the installed license has everything blocked.
        return !trialLicense.isValid() && license.isAllBlocked();
    }

    private void redirectToLogIn(ServletRequest servletRequest, ServletResponse servletResponse, HttpServletRequest httpServletRequest, String requestUrl) throws ServletException, IOException {
        Map<String, String[]> parameterMap = httpServletRequest.getParameterMap();
        // The query string is rebuilt from the parameters, so "/Task.do" with id=5 becomes
        // "/Task.do?id=5". Login.do reads it from the "redirectUrl" request attribute.
        requestUrl += getUrlFromParameterMap(parameterMap);
        httpServletRequest.setAttribute("redirectUrl", requestUrl);
        forwardTo(servletRequest, servletResponse, httpServletRequest, "/Login.do");
    }

    private void sendUnauthorized(HttpServletResponse httpServletResponse) throws IOException {
        httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // The 401 response has a short plain-text body and no redirect.
        httpServletResponse.getWriter().write("User is not logged in!");
    }

    private boolean isUserLogged(String username) {
        // Both null and "" count as not logged in.
        return StringUtils.isNotEmpty(username);
    }

    private boolean isApiCall(HttpServletRequest httpServletRequest) {
        // Any servlet path that contains "/api", such as "/api/tasks", is handled as an API call.
        return httpServletRequest.getServletPath().contains("/api");
    }

    /**
     * Keeps only the first value of each parameter, in map iteration order. Names and values are
     * URL-encoded. An empty map yields "", because trimming the last character removes the lone
     * "?".
     */
    private String getUrlFromParameterMap(Map<String, String[]> parameterMap) throws IOException {
        StringBuilder builder = new StringBuilder("?");
        for (Map.Entry<String, String[]> parameter : parameterMap.entrySet()) {
            String parameterName = parameter.getKey();
            String[] parameterValue = parameter.getValue();
            builder.append(URLEncoder.encode(parameterName, "UTF-8")).append("=").append(URLEncoder.encode(parameterValue[0], "UTF-8")).append("&");
        }
        // Example: {a=["1","2"], b=["x y"]} builds "?a=1&b=x+y&", and cutting the trailing "&"
        // leaves "?a=1&b=x+y".
        return builder.substring(0, builder.length() - 1);
    }

    private boolean isXHR(HttpServletRequest request) {
        String header = request.getHeader("X-Requested-With");
        // Only the exact value "XMLHttpRequest" marks a request as Ajax.
        return header != null && "XMLHttpRequest".equals(header);
    }

    private boolean isExcluded(String path) {
        // Dot segments are resolved first, so "/api/captcha/../../Task.do" is checked as "/Task.do".
        path = org.springframework.util.StringUtils.cleanPath(path);
        for (String exclude : getExcludedUrls()) {
            if (path.startsWith(exclude)) {
                return true;
            }
        }
        // Plugin modules can add their own unauthenticated prefixes. They are read on every call,
        // so modules loaded or removed at runtime take effect at once.
        ModuleAccessor moduleAccessor = (ModuleAccessor) SpringContext.getBean(ModuleAccessor.class);
        for (Module<UnauthorizedUrl> module : moduleAccessor.getModules(UnauthorizedUrl.class)) {
            if (path.startsWith(module.getObject().getUnauthorizedUrl())) {
                return true;
            }
        }
        return false;
    }

    private List<String> getExcludedUrls() {
        Boolean authorizeUserForFile = SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE);
        // A new list is built so that fileExcludes is never added to the shared static excludes.
        // When the property is true, the shared list itself is returned.
        if (!authorizeUserForFile) {
            List<String> result = new LinkedList<>(excludes);
            result.addAll(fileExcludes);
            return result;
        } else {
            return excludes;
        }
    }

    private boolean isLicenseExcluded(String path) {
        // Prefix match on the path as given, for example "/License.do?x" or "/api/trial/status".
        for (String exclude : licenseExcludes) {
            if (path.startsWith(exclude)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
    }

}
