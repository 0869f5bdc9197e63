// Stands in for the host's API: VelocityUtils
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class VelocityUtils {
    private static VelocityEngine engine;

    private static synchronized VelocityEngine engine() {
        if (engine == null) {
            engine = new VelocityEngine();
            engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
            engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
            engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
            engine.init();
        }
        return engine;
    }

    public static String getRenderedTemplate(String templatePath, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        // Unlike Confluence, which renders with its own configured engine, this stub uses a
        // private engine that loads templates from the classpath only.
        engine().mergeTemplate(templatePath.replaceFirst("^/", ""), "UTF-8", new VelocityContext(context), writer);
        return writer.toString();
    }
}
