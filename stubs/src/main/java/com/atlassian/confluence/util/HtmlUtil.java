// Stand-in for the wiki host's HtmlUtil: encodes text for HTML.
package com.atlassian.confluence.util;

public class HtmlUtil {
    public static String htmlEncode(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
