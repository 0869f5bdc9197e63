// Stands in for the host's API: ResponseException
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {
    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(Throwable cause) {
        super(cause);
    }
}
