// Stand-in for the mail library's outgoing (SMTP) mail server.
package com.atlassian.mail.server;

public class SMTPMailServer extends MailServer {
    private final String defaultFrom;
    private final String prefix;
    private final boolean sessionServer;
    private final String jndiLocation;

    public SMTPMailServer(Long id, String name, String description, String defaultFrom, String prefix,
                          boolean sessionServer, String jndiLocation, String username, String password) {
        super(id, name, description, null, null, username, password);
        this.defaultFrom = defaultFrom;
        this.prefix = prefix;
        this.sessionServer = sessionServer;
        this.jndiLocation = jndiLocation;
    }

    public String getDefaultFrom() {
        return defaultFrom;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isSessionServer() {
        return sessionServer;
    }

    public String getJndiLocation() {
        return jndiLocation;
    }

    @Override
    public String toString() {
        return super.toString().replace("}", ", from=" + defaultFrom + ", prefix=" + prefix + ", timeout=" + getTimeout() + "}");
    }
}
