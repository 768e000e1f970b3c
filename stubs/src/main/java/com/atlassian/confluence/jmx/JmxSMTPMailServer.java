// Stand-in for the wiki host's SMTP mail server (the host's kind that it also shows over JMX).
package com.atlassian.confluence.jmx;

import com.atlassian.mail.server.SMTPMailServer;

public class JmxSMTPMailServer extends SMTPMailServer {
    public JmxSMTPMailServer(Long id, String name, String description, String defaultFrom, String prefix,
                             boolean sessionServer, String jndiLocation, String username, String password) {
        super(id, name, description, defaultFrom, prefix, sessionServer, jndiLocation, username, password);
    }
}
