// Stand-in for the code-review host's logged-in user.
package com.cenqua.fisheye.user;

import com.cenqua.crucible.model.Principal;

public class UserLogin extends Principal {
    public UserLogin(String userName) {
        super(userName);
    }
}
