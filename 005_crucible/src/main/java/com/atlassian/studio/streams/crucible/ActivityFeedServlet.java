/*
 * Serves the activity feed as XML over HTTP GET. doGet resolves the user from a Basic
 * Authorization header or the session, reads the project key from a parameter or the path, and
 * reads the required entry count. It then asks ActivityFeed for the items and marshals them,
 * wrapped in CrucibleActivityItems, with JAXB. Header and parameter problems surface as
 * ServletException, while bad counts or unknown projects raise IllegalArgumentException from
 * ActivityFeed.
 */
package com.atlassian.studio.streams.crucible;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.cenqua.crucible.model.Principal;
import com.cenqua.fisheye.AppConfig;
import com.cenqua.fisheye.LicensePolicyException;
import com.cenqua.fisheye.config.SpringContext;
import com.cenqua.fisheye.rep.DbException;
import com.cenqua.fisheye.user.UserLogin;
import com.cenqua.fisheye.user.UserManager;
import com.cenqua.util.Base64;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

public class ActivityFeedServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(ActivityFeedServlet.class);

    /**
     * Must match the whole header value, case-insensitively: the scheme word, whitespace, then a
     * run of Base64 characters captured as group 1.
     */
    private static final Pattern BASIC_AUTH_PATTERN = Pattern.compile("Basic\\s+([A-Za-z0-9\\+/=]+)", Pattern.CASE_INSENSITIVE);

    private ActivityFeed activityFeed;

    public ActivityFeedServlet() {
        activityFeed = (ActivityFeed) SpringContext.createComponent(ActivityFeed.class);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Arguments are evaluated left to right, so the user is authenticated before the project
        // key and the count are read.
        List<CrucibleActivityItem> activity = activityFeed.getRecentActivity(getAuthenticatedUser(req, resp), getProjectKey(req), getNumEntries(req));

        try {
            // The context is built from this class's package on each request, which JAXB resolves
            // through that package's ObjectFactory or jaxb.index.
            JAXBContext context = JAXBContext.newInstance(getClass().getPackage().getName(), getClass().getClassLoader());
            Marshaller marshaller = context.createMarshaller();

            resp.setContentType("application/xml");
            marshaller.marshal(new CrucibleActivityItems(activity), resp.getOutputStream());
        } catch (JAXBException e) {
            log.error("Could not create the XML response", e);
            throw new ServletException(e);
        }
    }

    private Principal getAuthenticatedUser(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Without an Authorization header the user logged in on the session is used, or anonymous
        // if there is none; getSession() creates a session when the request has none.
        String authorization = req.getHeader("Authorization");
        if (authorization == null) {
            UserLogin attribute = (UserLogin) req.getSession().getAttribute(DefaultAuthenticator.LOGGED_IN_KEY);
            return (attribute != null) ? attribute : Principal.Anonymous.ANON;
        }
        Matcher m = BASIC_AUTH_PATTERN.matcher(authorization);
        if (!m.matches())
            throw new ServletException("Only Basic authentication is supported");
        String base64UserPass = m.group(1);
        assert base64UserPass != null : "error in the Authorization header regex"; //NOSONAR
        // split on the first colon only, so passwords may contain colons
        String[] userPass = new String(Base64.decode(base64UserPass), "US-ASCII").split(":", 2);
        // A decoded value with no colon splits into a single element and is rejected here.
        if (userPass.length != 2)
            throw new ServletException("Malformed Authorization header");
        UserManager um = AppConfig.getsConfig().getUserManager();
        try {
            // A login that returns null yields the anonymous principal rather than an error.
            UserLogin login = um.login(req, resp, userPass[0], userPass[1], false);
            return (login != null) ? login : Principal.Anonymous.ANON;
        } catch (DbException e) {
            throw new ServletException("Could not authenticate user", e);
        } catch (LicensePolicyException e) {
            throw new ServletException("Could not authenticate user", e);
        }
    }

    /**
     * A non-empty projectKey parameter wins; otherwise the first non-empty path segment is taken,
     * skipping one segment equal to the servlet name. With servlet name activity, /activity/ACT/
     * splits into "", activity, ACT and returns ACT, /ACT also returns ACT, and a path of only
     * slashes gives null.
     */
    private String getProjectKey(HttpServletRequest req) throws ServletException {
        String projectKey = req.getParameter("projectKey");
        if (projectKey != null && projectKey.length() > 0)
            return projectKey;

        String pathInfo = req.getPathInfo();
        if (pathInfo == null)
            return null;

        // sigh... sometimes, the path looks like '/activity/ACT/'
        String path[] = pathInfo.split("/");
        boolean alreadySawServletName = false;
        for (String s : path) {
            if (!s.equals("")) {
                // Only the first occurrence of the servlet name is skipped, so /activity/activity
                // returns activity.
                if (!s.equals(getServletName()) || alreadySawServletName) {
                    return s;
                } else {
                    alreadySawServletName = true;
                }
            }
        }
        return null;
    }

    private int getNumEntries(HttpServletRequest req) throws ServletException {
        String numEntries = req.getParameter("numEntries");
        if (numEntries != null && numEntries.length() > 0) {
            // Non-numeric text throws NumberFormatException; the range check happens in
            // ActivityFeed.
            return Integer.parseInt(numEntries);
        }
        throw new ServletException("Missing numEntries");
    }
}
