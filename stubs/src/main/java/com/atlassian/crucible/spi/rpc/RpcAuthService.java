// Stand-in for the code-review host's RPC login service: a login returns the token later calls pass.
package com.atlassian.crucible.spi.rpc;

public interface RpcAuthService {
    String login(String userName, String password);
}
