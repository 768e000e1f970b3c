// Stand-in for the code-review host's RPC token helper: the tokens issued at login and their users.
package com.atlassian.crucible.spi.rpc;

import com.cenqua.fisheye.user.UserLogin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RpcAuthHelper {
    private final Map<String, UserLogin> tokens = new ConcurrentHashMap<>();

    public String issueToken(UserLogin login) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, login);
        return token;
    }

    /** The user whose login issued the token, else null; the context (the web service context) is not needed here. */
    public UserLogin checkToken(Object context, String token) {
        return token == null ? null : tokens.get(token);
    }
}
