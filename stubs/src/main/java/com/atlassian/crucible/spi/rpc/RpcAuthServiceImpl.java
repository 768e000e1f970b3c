// Stand-in for the code-review host's RPC login: checks the user through the user manager and issues a token.
package com.atlassian.crucible.spi.rpc;

import com.cenqua.fisheye.AppConfig;
import com.cenqua.fisheye.LicensePolicyException;
import com.cenqua.fisheye.rep.DbException;
import com.cenqua.fisheye.user.UserLogin;

import org.springframework.beans.factory.annotation.Autowired;

public class RpcAuthServiceImpl implements RpcAuthService {
    @Autowired
    private RpcAuthHelper authHelper;

    public String login(String userName, String password) {
        UserLogin login;
        try {
            login = AppConfig.getsConfig().getUserManager().login(null, null, userName, password, false);
        } catch (DbException | LicensePolicyException e) {
            throw new IllegalStateException(e);
        }
        if (login == null)
            throw new SecurityException("Invalid user name or password");
        return authHelper.issueToken(login);
    }
}
