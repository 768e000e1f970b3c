// Stand-in for the mail library's incoming (POP) mail server.
package com.atlassian.mail.server;

public class PopMailServer extends MailServer {
    private final String protocol;

    public PopMailServer(Long id, String name, String description, String protocol, String hostname, String port,
                         String username, String password) {
        super(id, name, description, hostname, port, username, password);
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }
}
