/*
 * Drives the activity feed servlet and the RPC service against a host filled once in host(),
 * checking ordering, cutting, visibility and request validation. Each HTTP call goes through
 * get(), which builds the request, session, response and servlet config as dynamic proxies, calls
 * doGet and reads the XML body back with JAXB, so tests see exactly what the servlet wrote.
 * Timestamps come from at() as minutes after a fixed instant, so newest-first order can be read
 * off the minute numbers. Host state is static and shared by all tests, which only read it.
 */
package com.atlassian.studio.streams.crucible;

import static org.junit.Assert.*;

import com.atlassian.crucible.spi.rpc.RpcAuthHelper;
import com.cenqua.crucible.hibernate.HibernateUtil;
import com.cenqua.crucible.model.Comment;
import com.cenqua.crucible.model.Principal;
import com.cenqua.crucible.model.Project;
import com.cenqua.crucible.model.Review;
import com.cenqua.crucible.model.managers.ProjectManager;
import com.cenqua.crucible.model.managers.ReviewManager;
import com.cenqua.crucible.notification.*;
import com.cenqua.fisheye.AppConfig;
import com.cenqua.fisheye.config.SpringContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActivityFeedTest {

    /**
     * Kept static so host() can attach notifications to them: ACT-1 carries most notifications,
     * ACT-2 only a close, SEC-1 one comment.
     */
    private static Review act1, act2, sec1;

    /** The host as the example fills it: ACT open to anonymous and both users, SEC only for bob. */
    @BeforeClass
    public static void host() {
        ProjectManager projects = new ProjectManager();
        SpringContext.addComponent("projectManager", projects);
        SpringContext.addComponent("rpcAuthHelper", new RpcAuthHelper());
        AppConfig.getsConfig().getUserManager().addUser("alice", "pw:a");
        AppConfig.getsConfig().getUserManager().addUser("bob", "pw-b");
        Project act = new Project("ACT"), sec = new Project("SEC");
        act.setAllowAnonymous(true);
        act.addViewer("alice");
        act.addViewer("bob");
        sec.addViewer("bob");
        projects.addProject(act);
        projects.addProject(sec);
        Principal alice = new Principal("alice"), bob = new Principal("bob");
        // Each review's creation is itself an entry: ACT-1 at minute 0, ACT-2 at 30, SEC-1 at 40.
        ReviewManager.addReview(act1 = new Review("ACT-1", "Feed", act, alice, at(0)));
        ReviewManager.addReview(act2 = new Review("ACT-2", "Tidy", act, bob, at(30)));
        ReviewManager.addReview(sec1 = new Review("SEC-1", "Keys", sec, bob, at(40)));
        // A state change to Review at minute 5 is expected to show as approved on ACT-1.
        HibernateUtil.addNotification(new StateNotification(act1, alice, at(5), "Review"));
        HibernateUtil.addNotification(new CommentNotification(act1, bob, at(10), new Comment("c1")));
        HibernateUtil.addNotification(new ReplyNotification(act1, alice, at(12), new Comment("r1")));
        HibernateUtil.addNotification(new CompletedNotification(act1, bob, at(20)));
        // The all-completed and all-no-longer-completed notifications each give their own entry,
        // so ACT-1 shows completed and uncompleted twice.
        HibernateUtil.addNotification(new AllCompletedNotification(act1, bob, at(21)));
        HibernateUtil.addNotification(new UncompletedNotification(act1, bob, at(22)));
        HibernateUtil.addNotification(new AllNoLongerCompletedNotification(act1, bob, at(23)));
        HibernateUtil.addNotification(new StateNotification(act1, alice, at(24), "Draft"));
        HibernateUtil.addNotification(new CommentNotification(sec1, bob, at(45), new Comment("secret")));
        // The latest entry, at minute 50, so it heads every ACT listing.
        HibernateUtil.addNotification(new StateNotification(act2, bob, at(50), "Closed"));
    }

    @Test
    public void httpFeedIsNewestFirstAndCut() throws Exception {
        // Newest first and cut to five: minutes 50, 30, 23, 22 and 21, so the comments and older
        // entries fall away.
        List<CrucibleActivityItem> items = get(basic("alice:pw:a"), "/ACT", null, "numEntries=5");
        assertEquals("closed ACT-2, created ACT-2, uncompleted ACT-1, uncompleted ACT-1, completed ACT-1", describe(items));
        assertEquals(at(50), items.get(0).getTimestamp());
        assertEquals("bob", items.get(0).getPerson());
    }

    @Test
    public void soapFeedWithTokenFromInheritedLogin() {
        ActivityFeedRpcServiceImpl service = (ActivityFeedRpcServiceImpl) SpringContext.createComponent(ActivityFeedRpcServiceImpl.class);
        // login returns a token that getRecentActivity accepts; bob sees SEC-1's comment at 45 and
        // its creation at 40, newest first.
        String token = service.login("bob", "pw-b");
        assertEquals("commented SEC-1, created SEC-1", describe(service.getRecentActivity(token, "SEC", 10)));
        // an unknown or missing token is read as anonymous, who may not view SEC
        assertEquals("", describe(service.getRecentActivity("forged", "SEC", 10)));
        assertEquals("", describe(service.getRecentActivity(null, "SEC", 10)));
        // A null project key covers all projects; with an anonymous caller the result is still cut
        // to three entries.
        assertEquals(3, service.getRecentActivity(null, null, 3).size());
        try {
            // A wrong password makes login throw SecurityException instead of returning a token.
            service.login("bob", "wrong");
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void eachNotificationMapsToItsAction() throws Exception {
        // 100 is above the ten ACT entries, so the whole ACT history is listed.
        List<CrucibleActivityItem> items = get(basic("bob:pw-b"), "/ACT", null, "numEntries=100");
        // the move to Draft is neither a review nor a closed state and is left out
        assertEquals("closed ACT-2, created ACT-2, uncompleted ACT-1, uncompleted ACT-1, completed ACT-1, completed ACT-1, "
                + "commented ACT-1, commented ACT-1, approved ACT-1, created ACT-1", describe(items));
        // A reply is reported as commented, with the reply's text as comment; indices 6 and 7 are
        // minutes 12 and 10.
        assertEquals("r1", items.get(6).getComment());
        assertEquals("c1", items.get(7).getComment());
        // The created entry carries the review's name as its comment.
        assertEquals("Feed", items.get(9).getComment());
        // A plain Notification of no known kind yields no item, as does null; a review with no
        // author yields an item with a null person.
        assertNull(CrucibleActivityItemFactory.createActivityItem(new Notification(act1, null, at(1))));
        assertNull(CrucibleActivityItemFactory.createActivityItem((Notification) null));
        assertNull(CrucibleActivityItemFactory.createActivityItem(new Review("X-1", "x", null, null, at(1))).getPerson());
    }

    @Test
    public void onlyViewableReviewsAreListed() throws Exception {
        // Without credentials only ACT, which allows anonymous viewing, is listed; alice views ACT
        // only, while bob also views SEC.
        assertEquals("ACT-1 ACT-2", keys(get(null, null, null, "numEntries=100")));
        assertEquals("ACT-1 ACT-2", keys(get(basic("alice:pw:a"), null, null, "numEntries=100")));
        assertEquals("ACT-1 ACT-2 SEC-1", keys(get(basic("bob:pw-b"), null, null, "numEntries=100")));
        // a failed login is read as anonymous
        assertEquals("", keys(get(basic("bob:wrong"), "/SEC", null, "numEntries=10")));
        // a Basic login is kept in the session and used when the next request has no header
        Map<String, Object> session = new HashMap<>();
        get(basic("bob:pw-b"), "/ACT", session, "numEntries=1");
        // This request has no Authorization header but shares the session map, so bob's earlier
        // login lets it see SEC.
        assertEquals("SEC-1", keys(get(null, "/SEC", session, "numEntries=10")));
    }

    @Test
    public void projectFromParameterElsePath() throws Exception {
        // A non-empty projectKey parameter wins over the path.
        assertEquals("SEC-1", keys(get(basic("bob:pw-b"), "/ACT", null, "projectKey=SEC", "numEntries=10")));
        // An empty projectKey counts as absent, so the key comes from the path with its trailing
        // slash dropped.
        assertEquals("ACT-1 ACT-2", keys(get(basic("bob:pw-b"), "/ACT/", null, "projectKey=", "numEntries=100")));
        // A leading segment equal to the servlet name, activity, is skipped.
        assertEquals("ACT-1 ACT-2", keys(get(null, "/activity/ACT/", null, "numEntries=100")));
        // Only one such segment is skipped: the second activity is taken as the key and rejected
        // as unknown.
        assertEquals("activity", failure(null, "/activity/activity", "numEntries=1").getMessage().replace("Unknown projectKey: ", ""));
        assertTrue(failure(null, "/NOPE", "numEntries=1") instanceof IllegalArgumentException);
    }

    @Test
    public void requestErrors() throws Exception {
        // numEntries must lie between 1 and 100 inclusive; 0 and 101 are both rejected.
        assertTrue(failure(null, "/ACT", "numEntries=0") instanceof IllegalArgumentException);
        assertTrue(failure(null, "/ACT", "numEntries=101") instanceof IllegalArgumentException);
        // An absent and an empty numEntries give the same message.
        assertEquals("Missing numEntries", failure(null, "/ACT").getMessage());
        assertEquals("Missing numEntries", failure(null, "/ACT", "numEntries=").getMessage());
        // A non-numeric value surfaces as the raw NumberFormatException.
        assertTrue(failure(null, "/ACT", "numEntries=ten") instanceof NumberFormatException);
        // Only the Basic scheme is accepted; a Basic value whose decoded text has no colon is
        // reported as malformed.
        assertEquals("Only Basic authentication is supported", failure("Digest abc", "/ACT", "numEntries=1").getMessage());
        assertEquals("Malformed Authorization header", failure(basic("bob"), "/ACT", "numEntries=1").getMessage());
        // a bad header fails before the project and numEntries are looked at
        assertEquals("Only Basic authentication is supported", failure("Basic a b", "/NOPE").getMessage());
    }

    private static Date at(int minute) {
        // Minute offsets become milliseconds from one fixed instant, e.g. at(50) is 3,000,000 ms
        // after at(0).
        return new Date(1700000000000L + minute * 60000L);
    }

    private static String basic(String userPass) {
        // Encodes user:password as US-ASCII Base64 after the Basic prefix.
        return "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.US_ASCII));
    }

    private static String describe(List<CrucibleActivityItem> items) {
        // Renders each item as action plus review key, in the order the feed returned them.
        List<String> s = new ArrayList<>();
        for (CrucibleActivityItem i : items)
            s.add(i.getAction() + " " + i.getReviewKey());
        return String.join(", ", s);
    }

    private static String keys(List<CrucibleActivityItem> items) {
        // Distinct and sorted, so only the set of visible reviews is compared, not order or count.
        return String.join(" ", items.stream().map(CrucibleActivityItem::getReviewKey).distinct().sorted().toArray(String[]::new));
    }

    /**
     * Runs get() with no session and returns whatever it threw; a call that succeeds fails the
     * test.
     */
    private static Exception failure(String auth, String path, String... params) {
        try {
            get(auth, path, null, params);
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("no failure");
    }

    /** GET through the servlet (named "activity", as the example mounts it at /activity/*), items read back from its XML. */
    private static List<CrucibleActivityItem> get(String auth, String pathInfo, Map<String, Object> session, String... params) throws Exception {
        // A caller-supplied map keeps the session across calls; otherwise each call gets an empty
        // one.
        Map<String, Object> attributes = session != null ? session : new HashMap<>();
        Map<String, String> parameters = new HashMap<>();
        // Each param is split at its first '=', so numEntries= gives an empty value rather than no
        // entry.
        for (String p : params)
            parameters.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        // Answers are chosen by method name only; every other method returns null.
        HttpSession httpSession = proxy(HttpSession.class, (m, a) -> m.equals("getAttribute") ? attributes.get(a[0])
                : m.equals("setAttribute") ? attributes.put((String) a[0], a[1]) : null);
        // Only the Authorization header is answered; other headers read as absent.
        HttpServletRequest req = proxy(HttpServletRequest.class, (m, a) -> m.equals("getHeader") ? ("Authorization".equals(a[0]) ? auth : null)
                : m.equals("getParameter") ? parameters.get(a[0]) : m.equals("getPathInfo") ? pathInfo
                : m.equals("getSession") ? httpSession : null);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Collects the response body in memory; isReady reports true so writes never wait.
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        // getOutputStream is the only response method given an answer.
        HttpServletResponse resp = proxy(HttpServletResponse.class, (m, a) -> m.equals("getOutputStream") ? out : null);
        ActivityFeedServlet servlet = new ActivityFeedServlet();
        // The name matches the first path segment skipped in projectFromParameterElsePath.
        servlet.init(proxy(ServletConfig.class, (m, a) -> m.equals("getServletName") ? "activity" : null));
        servlet.doGet(req, resp);
        // The body is unmarshalled as CrucibleActivityItems, so a response that is not that XML
        // fails the test.
        Object feed = JAXBContext.newInstance(CrucibleActivityItems.class).createUnmarshaller().unmarshal(new ByteArrayInputStream(body.toByteArray()));
        return ((CrucibleActivityItems) feed).getActivityItems();
    }

    /**
     * Receives the invoked method's name and its arguments, which are null for a no-argument call.
     */
    interface Handler {
        Object answer(String method, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Handler h) {
        // Wraps the handler in a java.lang.reflect.Proxy that implements only the given interface,
        // loaded by that interface's class loader.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> h.answer(m.getName(), a)));
    }
}
