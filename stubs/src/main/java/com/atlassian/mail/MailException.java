// Stand-in for the mail library's checked exception.
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }
}
