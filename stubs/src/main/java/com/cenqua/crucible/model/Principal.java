// Stand-in for the code-review host's principal: a user, or Anonymous.ANON for nobody logged in.
package com.cenqua.crucible.model;

public class Principal {
    private final String userName;

    public Principal(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public static class Anonymous extends Principal {
        public static final Anonymous ANON = new Anonymous();

        private Anonymous() {
            super(null);
        }
    }
}
