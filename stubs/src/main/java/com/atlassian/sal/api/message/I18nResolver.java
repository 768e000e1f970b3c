// Stand-in for SAL's I18nResolver: builds messages from a key and arguments.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public class I18nResolver {
    public Message createMessage(String key, Serializable... arguments) {
        return new Message(key, arguments);
    }
}
