// Stand-in for the code-review host's review comment (or reply).
package com.cenqua.crucible.model;

public class Comment {
    private final String message;

    public Comment(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
