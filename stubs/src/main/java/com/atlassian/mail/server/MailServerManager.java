// Stand-in for the mail library's store of configured mail servers, kept in memory.
package com.atlassian.mail.server;

import com.atlassian.mail.MailException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MailServerManager {
    private final Map<Long, MailServer> servers = new TreeMap<>();
    private long nextId = 1;

    /** Stores the server under a new id, set on the server and returned. */
    public synchronized Long create(MailServer mailServer) throws MailException {
        Long id = nextId++;
        mailServer.setId(id);
        servers.put(id, mailServer);
        return id;
    }

    public synchronized void delete(Long id) throws MailException {
        if (servers.remove(id) == null) {
            throw new MailException("No mail server with id " + id);
        }
    }

    public synchronized List<SMTPMailServer> getSmtpMailServers() {
        return serversOf(SMTPMailServer.class);
    }

    public synchronized List<PopMailServer> getPopMailServers() {
        return serversOf(PopMailServer.class);
    }

    private <T extends MailServer> List<T> serversOf(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (MailServer server : servers.values()) {
            if (type.isInstance(server)) {
                found.add(type.cast(server));
            }
        }
        return found;
    }
}
