// Stands in for the host's API: HtmlUtil
package com.atlassian.confluence.util;

public class HtmlUtil {
    public static String htmlEncode(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
