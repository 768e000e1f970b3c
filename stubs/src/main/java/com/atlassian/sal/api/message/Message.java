// Stand-in for SAL's Message: an i18n key with its arguments.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.util.Arrays;

public class Message {
    private final String key;
    private final Serializable[] arguments;

    public Message(String key, Serializable... arguments) {
        this.key = key;
        this.arguments = arguments;
    }

    public String getKey() {
        return key;
    }

    public Serializable[] getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return key + Arrays.toString(arguments);
    }
}
