// Stands in for the host's API: Response
package com.atlassian.sal.api.net;

import java.io.InputStream;

/**
 * Only part of SAL's Response: getHeaders, for one, is absent here.
 */
public interface Response {
    boolean isSuccessful();

    int getStatusCode();

    String getStatusText();

    String getHeader(String name);

    String getResponseBodyAsString() throws ResponseException;

    InputStream getResponseBodyAsStream() throws ResponseException;
}
