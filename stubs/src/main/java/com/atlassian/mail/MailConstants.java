// Stand-in for the mail library's constants.
package com.atlassian.mail;

public class MailConstants {
    public static final String DEFAULT_POP_PROTOCOL = "pop3";
}
