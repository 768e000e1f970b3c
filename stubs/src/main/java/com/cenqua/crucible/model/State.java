// Stand-in for the code-review host's review state.
package com.cenqua.crucible.model;

public class State {
    private final String name;
    private final boolean reviewState;
    private final boolean closedState;

    public State(String name, boolean reviewState, boolean closedState) {
        this.name = name;
        this.reviewState = reviewState;
        this.closedState = closedState;
    }

    public String getName() {
        return name;
    }

    public boolean isReviewState() {
        return reviewState;
    }

    public boolean isClosedState() {
        return closedState;
    }
}
