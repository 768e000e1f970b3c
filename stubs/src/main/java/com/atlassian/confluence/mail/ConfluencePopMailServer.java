// Stand-in for the wiki host's POP mail server: a POP server with the address its mail is sent to.
package com.atlassian.confluence.mail;

import com.atlassian.mail.server.PopMailServer;

public class ConfluencePopMailServer extends PopMailServer {
    private final String toAddress;

    public ConfluencePopMailServer(Long id, String name, String description, String protocol, String hostname,
                                   String port, String username, String password, String toAddress) {
        super(id, name, description, protocol, hostname, port, username, password);
        this.toAddress = toAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    @Override
    public String toString() {
        return super.toString().replace("}", ", to=" + toAddress + "}");
    }
}
