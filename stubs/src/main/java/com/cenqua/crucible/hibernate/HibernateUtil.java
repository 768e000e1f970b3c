// Stand-in for the code-review host's Hibernate access: a Session over the stored notifications (entity NotificationStore) answering HQL of the form "from E a [where a.path = :param] [order by a.path [asc|desc]]".
package com.cenqua.crucible.hibernate;

import com.cenqua.crucible.notification.Notification;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Query;
import org.hibernate.QueryException;
import org.hibernate.Session;

public class HibernateUtil {
    private static final Pattern HQL = Pattern.compile(
            "\\s*from\\s+(\\w+)\\s+(\\w+)\\s*(?:where\\s+\\2\\.([\\w.]+)\\s*=\\s*:(\\w+)\\s*)?"
            + "(?:order\\s+by\\s+\\2\\.([\\w.]+)(?:\\s+(asc|desc))?)?\\s*", Pattern.CASE_INSENSITIVE);
    private static final List<Notification> notifications = new CopyOnWriteArrayList<>();

    /** Stores a notification under the next id. */
    public static void addNotification(Notification notification) {
        synchronized (notifications) {
            notification.setId(notifications.size() + 1);
            notifications.add(notification);
        }
    }

    public static Session currentSession() {
        return proxy(Session.class, (p, m, args) -> {
            if (m.getName().equals("createQuery") && args.length == 1)
                return createQuery((String) args[0]);
            // Every Session method but createQuery(String) throws, unlike Hibernate's Session,
            // which also loads, saves and deletes entities.
            return unsupported(p, m, args);
        });
    }

    private static Query createQuery(String hql) {
        Matcher m = HQL.matcher(hql);
        // Only the entity NotificationStore and at most one equality test on the alias pass;
        // Hibernate's HQL also takes joins, several conditions and other operators.
        if (!m.matches() || !m.group(1).equals("NotificationStore"))
            throw new QueryException("unsupported query: " + hql);
        String wherePath = m.group(3), param = m.group(4), orderPath = m.group(5);
        boolean desc = "desc".equalsIgnoreCase(m.group(6));
        Map<String, Object> params = new HashMap<>();
        int[] maxResults = {-1};
        return proxy(Query.class, (p, method, args) -> {
            switch (method.getName()) {
                case "setMaxResults":
                    maxResults[0] = (Integer) args[0];
                    return p;
                // setEntity keeps the object and list compares it by equals, where Hibernate binds
                // the entity's identifier.
                case "setEntity":
                case "setParameter":
                    if (args.length != 2 || !args[0].equals(param))
                        throw new IllegalArgumentException("Parameter " + args[0] + " does not exist as a named parameter in [" + hql + "]");
                    params.put((String) args[0], args[1]);
                    return p;
                case "list":
                    if (param != null && !params.containsKey(param))
                        throw new QueryException("Not all named parameters have been set: [" + param + "]", hql);
                    List<Object> result = new ArrayList<>();
                    for (Notification n : notifications)
                        if (wherePath == null || Objects.equals(path(n, wherePath), params.get(param)))
                            result.add(n);
                    if (orderPath != null) {
                        Comparator<Object> c = Comparator.comparing(o -> (Comparable) path(o, orderPath));
                        result.sort(desc ? c.reversed() : c);
                    }
                    return maxResults[0] >= 0 && result.size() > maxResults[0] ? new ArrayList<>(result.subList(0, maxResults[0])) : result;
                default:
                    // Other Query methods throw, unlike Hibernate's Query, which also offers
                    // uniqueResult, iterate and positional parameters.
                    return unsupported(p, method, args);
            }
        });
    }

    private static Object path(Object o, String path) {
        for (String property : path.split("\\.")) {
            if (o == null)
                return null;
            try {
                o = o.getClass().getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1)).invoke(o);
            } catch (ReflectiveOperationException e) {
                throw new QueryException("could not resolve property: " + property + " in " + path);
            }
        }
        return o;
    }

    private static Object unsupported(Object proxy, Method m, Object[] args) {
        if (m.getName().equals("equals"))
            return proxy == args[0];
        if (m.getName().equals("hashCode"))
            return System.identityHashCode(proxy);
        if (m.getName().equals("toString"))
            return proxy.getClass().getInterfaces()[0].getSimpleName() + " stand-in";
        throw new UnsupportedOperationException(m.getName() + " is not supported by the stand-in");
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(HibernateUtil.class.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
