package org.prinevik.plugin.base;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import org.prinevik.commons.util.LogUtil;

/**
 * Renders the FreeMarker templates of plugins.
 */
public class PluginManager {

    /**
     * Renders the template that the named class's loader finds at templatePath with the data, the
     * labels of the messagePath bundle given to it as "message".
     */
    public String getPluginFreeMarkerTemplate(Map data, String className, String templatePath, String messagePath) {
        try {
            ClassLoader classLoader = Class.forName(className).getClassLoader();
            Configuration configuration = new Configuration(Configuration.VERSION_2_3_32);
            configuration.setTemplateLoader(new ClassTemplateLoader(classLoader, ""));
            Template template = configuration.getTemplate(templatePath);

            Map<String, Object> model = new HashMap<>(data);
            model.put("message", ResourceBundle.getBundle(messagePath, Locale.getDefault(), classLoader));
            StringWriter writer = new StringWriter();
            template.process(model, writer);
            return writer.toString();
        } catch (Exception ex) {
            LogUtil.error(PluginManager.class.getName(), ex, "Error rendering template " + templatePath);
            return null;
        }
    }
}
