/*
 * Checks the session filter's decisions with Spring's servlet mocks. One filter, set up once with
 * '/static/' and '/favicon.ico' as excluded paths, is driven by requests built with or without a
 * session user. Each test reads the outcome from the chain, the forwarded URL, the status or a
 * request attribute. The Spring context is started first. The file-authorisation switch is toggled
 * through a system property that is cleared afterwards.
 */
package com.talrarex.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.suncode.pwfl.administration.user.User;
import com.suncode.pwfl.administration.user.UserContext;

import javax.servlet.FilterChain;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class ActiveSessionFilterTest {

    private static ActiveSessionFilter filter;

    @BeforeClass
    public static void startContext() throws Exception {
        new ClassPathXmlApplicationContext("applicationContext.xml");
        filter = new ActiveSessionFilter();
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("excludes", "/static/,/favicon.ico");
        filter.init(config);
    }

    private static MockHttpServletRequest request(String method, String path, String username) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        // The mock's constructor sets only the request URI, so the servlet path is set to the same
        // value here.
        request.setServletPath(path);
        // A null user name leaves the request with no session at all.
        if (username != null) {
            MockHttpSession session = new MockHttpSession();
            session.setAttribute("username", username);
            request.setSession(session);
        }
        return request;
    }

    /** The chain was reached when it holds the request. */
    private static boolean passes(MockHttpServletRequest request) throws Exception {
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, new MockHttpServletResponse(), chain);
        // MockFilterChain records the request only when doFilter reaches it, so null means the
        // filter stopped the request.
        return chain.getRequest() != null;
    }

    @Test
    public void optionsPassesWithoutSession() throws Exception {
        MockHttpServletRequest request = request("OPTIONS", "/Task.do", null);
        assertEquals(true, passes(request));
        // No session is expected to be created for an OPTIONS request.
        assertNull(request.getSession(false));
    }

    @Test
    public void publicUrlsPass() throws Exception {
        assertEquals(true, passes(request("GET", "/api/captcha/image", null)));
        assertEquals(true, passes(request("GET", "/static/app.js", null)));
        assertEquals(true, passes(request("GET", "/public/page", null)));
        assertEquals(true, passes(request("GET", "/ShowFile.do", null)));
        // SystemProperties.getBoolean reads this JVM property, so setting it makes the file page
        // require a login.
        System.setProperty("AUTHORIZE_USER_FOR_FILE", "true");
        try {
            assertEquals(false, passes(request("GET", "/ShowFile.do", null)));
        } finally {
            System.clearProperty("AUTHORIZE_USER_FOR_FILE");
        }
        assertEquals(false, passes(request("GET", "/Task.do", null)));
        // A path that starts with '/public/' but leads out of it through '..' must not count as
        // public.
        assertEquals(false, passes(request("GET", "/public/../Task.do", null)));
    }

    @Test
    public void browserWithoutUserIsForwardedToLogin() throws Exception {
        MockHttpServletRequest request = request("GET", "/Task.do", null);
        request.addParameter("id", "5");
        request.addParameter("mode", "a", "b");
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        assertEquals("/Login.do", response.getForwardedUrl());
        // The saved return URL keeps the path and query, with only the first value of the repeated
        // 'mode' parameter.
        assertEquals("/Task.do?id=5&mode=a", request.getAttribute("redirectUrl"));
    }

    @Test
    public void xhrAndApiWithoutUserGet401() throws Exception {
        MockHttpServletRequest xhr = request("GET", "/Task.do", null);
        xhr.addHeader("X-Requested-With", "XMLHttpRequest");
        // An XMLHttpRequest header or an '/api/' path gets a 401 with a text body instead of a
        // forward to the login page.
        for (MockHttpServletRequest request : new MockHttpServletRequest[] { xhr, request("GET", "/api/tasks", null) }) {
            MockHttpServletResponse response = new MockHttpServletResponse();
            filter.doFilter(request, response, new MockFilterChain());
            assertEquals(401, response.getStatus());
            assertEquals("User is not logged in!", response.getContentAsString());
        }
    }

    @Test
    public void loggedInUserRunsInContextBehindBlockedLicence() throws Exception {
        final User[] seen = new User[1];
        // The chain records the thread's user while it runs; afterwards the user context is
        // expected to be empty again.
        FilterChain chain = (request, response) -> seen[0] = UserContext.current();
        MockHttpServletRequest request = request("GET", "/static/app.js", "jan");
        filter.doFilter(request, new MockHttpServletResponse(), chain);
        assertEquals("jan", seen[0].getUserName());
        assertNull(UserContext.current());
        // The session is expected to carry a heartbeat attribute after the filter has run.
        assertNotNull(request.getSession().getAttribute(ActiveSessionFilter.LAST_HEARTBEAT_ATTR));

        MockHttpServletResponse response = new MockHttpServletResponse();
        // On a page outside the excluded paths, the ordinary user is forwarded to Logout.do and
        // admin to License.do, both without a leading slash. License.do itself still passes for
        // admin.
        filter.doFilter(request("GET", "/Task.do", "jan"), response, new MockFilterChain());
        assertEquals("Logout.do", response.getForwardedUrl());
        response = new MockHttpServletResponse();
        filter.doFilter(request("GET", "/Task.do", "admin"), response, new MockFilterChain());
        assertEquals("License.do", response.getForwardedUrl());
        assertEquals(true, passes(request("GET", "/License.do", "admin")));
    }
}
