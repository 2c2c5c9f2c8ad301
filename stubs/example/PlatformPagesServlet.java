// Stand-in for the platform's sign-in and its pages, which the filter lets through or forwards to:
// /api/authentication/login logs in the user named in the "username" parameter, with no password;
// /Login.do, /Logout.do and /License.do only name themselves and the redirectUrl they were given.
package example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlatformPagesServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String page = request.getServletPath();
        if (page.equals("/api/authentication/login")) {
            request.getSession().setAttribute("username", request.getParameter("username"));
        }
        response.setContentType("text/plain");
        response.getWriter().println(page + " redirectUrl=" + request.getAttribute("redirectUrl"));
    }
}
