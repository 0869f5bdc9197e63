// Stands in for the host's API: Macro
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {
    /**
     * Confluence's BodyType also has PLAIN_TEXT, which this stub leaves out.
     */
    enum BodyType { NONE, RICH_TEXT }

    enum OutputType { BLOCK, INLINE }

    String execute(Map<String, String> params, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}
