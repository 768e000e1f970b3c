// Stand-in for the code-review host's database failure.
package com.cenqua.fisheye.rep;

public class DbException extends Exception {
    public DbException(String message) {
        super(message);
    }
}
