// Stands in for the host's API: XhtmlException
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
    public XhtmlException(String message) {
        super(message);
    }
}
