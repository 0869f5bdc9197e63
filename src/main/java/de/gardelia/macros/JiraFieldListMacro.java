/*
 * Renders a Confluence block macro that lists Jira fields through a Velocity template, copying
 * macro parameters and the body into the template context. When the license check fails, the
 * context holds only the license flag and message. Otherwise it also holds the row CSS, a capped
 * row limit, the URL-encoded body and, when one is chosen, the Jira source. Both paths render the
 * same template.
 */
package de.gardelia.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.service.DefaultRenderingService;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import de.gardelia.api.Common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JiraFieldListMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(JiraFieldListMacro.class);

    private final Common common;

    @Autowired
    public JiraFieldListMacro(@Nonnull Common common) {
        this.common = common;
    }


    public String execute(Map<String, String> params, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException {

        String html = "";

        Map<String, Object> context = MacroUtils.defaultVelocityContext();

        if (!common.isLicensed()) {
            context.put("isLicensed", common.isLicensed());
            context.put("licenseError", common.getLicenseError());
        } else {
            String source = params.get("JiraSource");
            String css = params.get("CSS-Row");

            // The limit defaults to 10 and is capped at 50: maxLimit=80 gives 50 and maxLimit=5
            // gives 5. Only the upper bound is applied, and a non-numeric value makes parseInt
            // throw NumberFormatException out of execute.
            Integer maxLimit = 10;
            if (params.get("maxLimit") != null) {
                maxLimit = Integer.min(50, Integer.parseInt(params.get("maxLimit")));
            }
            context.put("maxLimit", maxLimit);

            // Spaces become %20 first, and URLEncoder then encodes the percent sign, so "a b"
            // reaches the template as a%2520b.
            context.put("body", encodeValue(bodyContent, true));
            context.put("css", css);
            context.put("isLicensed", common.isLicensed());
            context.put("licenseError", common.getLicenseError());

            // An empty source, or the literal None, leaves source out of the context.
            if (source != null && source.length() > 0 && !"None".equals(source)) {
                context.put("source", source);
            }
        }

        html = VelocityUtils.getRenderedTemplate("/templates/jiraFieldList-view.vm", context);
        log.debug("\n\nJiraFieldList:\n\n" + html + "\n\n\n\n\n");

        return html;
    }

    /**
     * Calls replaceAll on value, so a null value throws NullPointerException before the encoder is
     * reached.
     */
    private static String encodeValue(String value, Boolean treatSpaceAsPercent20) {
        try {
            if (treatSpaceAsPercent20) {
                value = value.replaceAll(" ", "%20");
            }
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }

    /**
     * Together with hasBody, getBodyType and getOutputType, this tells Confluence that the macro
     * takes a rich-text body and produces block output.
     */
    public DefaultRenderingService.RenderMode getBodyRenderMode() {
        return DefaultRenderingService.RenderMode.MARKUP;
    }

    public Boolean hasBody() {
        return true;
    }

    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

}
