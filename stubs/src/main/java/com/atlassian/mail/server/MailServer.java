// Stand-in for the mail library's configured mail server: the settings common to SMTP and POP servers.
package com.atlassian.mail.server;

import java.util.Properties;

public abstract class MailServer {
    private Long id;
    private final String name;
    private final String description;
    private String hostname;
    private String port;
    private final String username;
    private final String password;
    private long timeout;
    private final Properties properties = new Properties();

    protected MailServer(Long id, String name, String description, String hostname, String port, String username, String password) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /** Extra settings handed to the mail session. */
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + ", host=" + hostname + ":" + port + "}";
    }
}
