// Stands in for the host's API: Request
package com.atlassian.sal.api.net;

public interface Request {
    enum MethodType { GET }
}
