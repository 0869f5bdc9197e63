// Stands in for the host's API: WebResourceAssembler
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {
    RequiredResources resources();
}
