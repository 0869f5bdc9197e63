// Stands in for the host's API: XhtmlContent
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.util.List;

import javax.xml.stream.XMLStreamException;

public interface XhtmlContent {
    String convertWikiToView(String wiki, ConversionContext context, List<RuntimeException> migrationExceptions)
            throws XMLStreamException, XhtmlException;
}
