// Stand-in for the code-review host's marker of RPC services that take a login token.
package com.atlassian.crucible.spi.rpc;

public interface SecuredRpcService {
}
