/*
 * Sets up one Velocity engine in the constructor to read templates from the classpath, and
 * template then fetches a parsed template by its classpath path, always decoded as UTF-8.
 */
package com.landelix.core.template;

import com.google.inject.Singleton;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Loads Velocity templates by their path on the classpath, e.g. "emails/welcome.vm".
 */
@Singleton
public class TemplateEngine {
    private final VelocityEngine engine = new VelocityEngine();

    public TemplateEngine() {
        // The loader name "classpath" is the prefix the next property's key must carry.
        engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    public Template template(String fileName) throws Exception {
        return engine.getTemplate(fileName, "UTF-8");
    }
}
