// Stands in for the host's API: ApplicationLinkRequest
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;

public interface ApplicationLinkRequest {
    void execute(ResponseHandler<? super Response> handler) throws ResponseException;

    <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException;
}
