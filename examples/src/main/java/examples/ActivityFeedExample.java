package examples;

import com.atlassian.crucible.spi.rpc.RpcAuthHelper;
import com.atlassian.studio.streams.crucible.ActivityFeedRpcServiceImpl;
import com.atlassian.studio.streams.crucible.ActivityFeedServlet;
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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.Endpoint;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** Part 005: fills the stand-in code-review host from a text file, then serves the activity feed over HTTP and SOAP. */
public class ActivityFeedExample {
    public static void main(String[] args) throws Exception {
        ProjectManager projects = new ProjectManager();
        SpringContext.addComponent("projectManager", projects);
        SpringContext.addComponent("rpcAuthHelper", new RpcAuthHelper());
        Map<String, Review> reviews = new HashMap<>();
        // A first argument, if given, replaces the default data file path.
        for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "examples/data/005/host.txt"))) {
            // Split into at most six fields, so the sixth keeps its spaces, as in a review title
            // or a comment text.
            String[] f = line.trim().split("\\s+", 6);
            // Lines starting with # and blank lines both reach the empty default case and are
            // skipped.
            switch (line.startsWith("#") ? "" : f[0]) {
                // Format: user name password.
                case "user":
                    AppConfig.getsConfig().getUserManager().addUser(f[1], f[2]);
                    break;
                // Format: project key anonymous viewers, where anonymous is yes to allow anonymous
                // viewing and viewers is a comma-separated list.
                case "project":
                    Project p = new Project(f[1]);
                    p.setAllowAnonymous(f[2].equals("yes"));
                    for (String viewer : f[3].split(","))
                        p.addViewer(viewer);
                    projects.addProject(p);
                    break;
                // Format: review key project author time title, with time in ISO local form read
                // as UTC.
                case "review":
                    Review r = new Review(f[1], f[5], projects.getProjectByKey(f[2]), new Principal(f[3]), date(f[4]));
                    reviews.put(f[1], r);
                    ReviewManager.addReview(r);
                    break;
                // Format: note kind review who time [text]; the review key must already have been
                // read.
                case "note":
                    HibernateUtil.addNotification(note(f, reviews.get(f[2]), new Principal(f[3]), date(f[4])));
                    break;
                default:
            }
        }

        Server server = new Server();
        // No port is set on the connector, so the real port is read back with getLocalPort after
        // start.
        ServerConnector http = new ServerConnector(server);
        http.setHost("127.0.0.1");
        server.addConnector(http);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder("activity", new ActivityFeedServlet()), "/activity/*");
        server.setHandler(context);
        server.start();

        int port;
        // A free port is found by binding a socket to port 0 and closing it before the endpoint is
        // published on that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        String soap = "http://127.0.0.1:" + port + "/ActivityFeedRpcService";
        Endpoint.publish(soap, SpringContext.createComponent(ActivityFeedRpcServiceImpl.class));

        System.out.println("Activity feed: http://127.0.0.1:" + http.getLocalPort() + "/activity/<projectKey>?numEntries=<1-100>");
        System.out.println("SOAP service:  " + soap + "?wsdl");
        System.out.println("Running; stop with Ctrl-C.");
        server.join();
    }

    private static Date date(String s) {
        // Parses an ISO local date-time such as yyyy-MM-ddTHH:mm and treats it as UTC.
        return Date.from(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC));
    }

    private static Notification note(String[] f, Review r, Principal who, Date when) {
        // Field 1 selects the notification kind; comment, reply and state take field 5 as their
        // text, and an unknown kind stops the load with an exception.
        switch (f[1]) {
            case "comment": return new CommentNotification(r, who, when, new Comment(f[5]));
            case "reply": return new ReplyNotification(r, who, when, new Comment(f[5]));
            case "completed": return new CompletedNotification(r, who, when);
            case "allcompleted": return new AllCompletedNotification(r, who, when);
            case "uncompleted": return new UncompletedNotification(r, who, when);
            case "allnolongercompleted": return new AllNoLongerCompletedNotification(r, who, when);
            case "state": return new StateNotification(r, who, when, f[5]);
            default: throw new IllegalArgumentException("Unknown notification kind: " + f[1]);
        }
    }
}
