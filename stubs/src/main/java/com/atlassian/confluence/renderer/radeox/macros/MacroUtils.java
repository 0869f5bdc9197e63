// Stands in for the host's API: MacroUtils
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {
    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<>();
    }
}
