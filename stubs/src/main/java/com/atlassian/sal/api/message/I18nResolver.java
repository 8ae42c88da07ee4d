package com.atlassian.sal.api.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Stand-in for SAL's I18nResolver: texts from the plug-in's i18n/jiraxporter.properties on the classpath,
 * arguments filled in with MessageFormat; an unknown key answers itself.
 */
public class I18nResolver {

    private final Properties texts = new Properties();

    public I18nResolver() {
        // One file serves every locale here; SAL's resolver picks the bundle for the user's
        // locale.
        try (InputStream in = I18nResolver.class.getResourceAsStream("/i18n/jiraxporter.properties")) {
            if (in != null) {
                texts.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    public String getText(String key, Serializable... arguments) {
        return arguments.length == 0 ? getText(key) : MessageFormat.format(getText(key), (Object[]) arguments);
    }
}
