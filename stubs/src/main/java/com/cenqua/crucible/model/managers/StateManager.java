// Stand-in for the code-review host's state manager: the review workflow's states by name.
package com.cenqua.crucible.model.managers;

import com.cenqua.crucible.model.State;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StateManager {
    public static final StateManager INSTANCE = new StateManager();

    private final Map<String, State> states = new ConcurrentHashMap<>();

    private StateManager() {
        for (State s : new State[] {new State("Draft", false, false), new State("Approval", false, false),
                new State("Review", true, false), new State("Summarize", false, false),
                new State("Closed", false, true), new State("Abandoned", false, true)})
            states.put(s.getName(), s);
    }

    public State getStateByName(String name) {
        return name == null ? null : states.get(name);
    }
}
