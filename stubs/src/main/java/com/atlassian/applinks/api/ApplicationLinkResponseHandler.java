// Stands in for the host's API: ApplicationLinkResponseHandler
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkResponseHandler<R> {
    R credentialsRequired(Response response) throws ResponseException;

    R handle(Response response) throws ResponseException;
}
