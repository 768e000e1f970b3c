// Stand-in for the wiki host's server id manager: makes a random server id once.
package com.atlassian.confluence.core;

import java.security.SecureRandom;

public class ConfluenceSidManager {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private volatile String sid;

    public boolean isSidSet() {
        return sid != null;
    }

    public void initSid() {
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            id.append(i > 0 && i % 4 == 0 ? "-" : "").append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        sid = id.toString();
    }

    public String getSid() {
        return sid;
    }
}
