// Stands in for the host's API: DefaultRenderingService
package com.atlassian.confluence.content.service;

public class DefaultRenderingService {
    public enum RenderMode { MARKUP }
}
