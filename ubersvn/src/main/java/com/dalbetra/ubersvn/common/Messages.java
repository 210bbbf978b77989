package com.dalbetra.ubersvn.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;

/**
 * Texts of the message bundle (<code>messages.properties</code>, also the faces
 * message-bundle). A key that the bundle does not hold stands for its own text.
 */
public class Messages {

    /** Base name of the message bundle. */
    public static final String BUNDLE_NAME = "messages";

    /**
     * Returns the text of the key formatted with the arguments. As in JSF, the text
     * is a {@link MessageFormat} pattern only when arguments are given.
     */
    public static String getMessage(String key, Object... args) {
        Locale locale = getLocale();
        String pattern = key;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
            if (key != null && bundle.containsKey(key)) {
                pattern = bundle.getString(key);
            }
        } catch (MissingResourceException e) {
            // no bundle: the key is the text
        }
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        try {
            return new MessageFormat(pattern, locale).format(args);
        } catch (IllegalArgumentException e) {
            // literal text that is not a valid pattern
            return pattern;
        }
    }

    /** The locale of the current view, else the default locale. */
    private static Locale getLocale() {
        FacesContext context = FacesContext.getCurrentInstance();
        if (context != null && context.getViewRoot() != null && context.getViewRoot().getLocale() != null) {
            return context.getViewRoot().getLocale();
        }
        return Locale.getDefault();
    }
}
