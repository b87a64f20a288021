package com.sun.util.logging;

import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;

/**
  * LogManager gives this package the typed property getters that
  * java.util.logging.LogManager keeps package-private.  Each reads its
  * property from java.util.logging.LogManager and returns the caller's
  * default when the property is absent or can't be read as that type.
  */
class LogManager {

    /**
     * Every call makes a new instance, which holds no state because each getter reads the shared
     * java.util.logging.LogManager.
     */
    static LogManager getLogManager () {
        return new LogManager();
    }

    String getStringProperty (String name, String defaultValue) {
        String val = java.util.logging.LogManager.getLogManager().getProperty(name);
        if (val == null) return defaultValue;
        // Surrounding whitespace is dropped, so " 5 " reads as 5.
        return val.trim();
    }

    int getIntProperty (String name, int defaultValue) {
        // An absent property gives null, which parseInt rejects with NumberFormatException, so
        // absent and malformed values both give the default.
        try { return Integer.parseInt(getStringProperty(name, null)); }
        catch (NumberFormatException ex) { return defaultValue; }
    }

    Level getLevelProperty (String name, Level defaultValue) {
        String val = getStringProperty(name, null);
        if (val == null) return defaultValue;
        // Level.parse accepts a level name such as INFO or a number; anything else gives the
        // default.
        try { return Level.parse(val); }
        catch (IllegalArgumentException ex) { return defaultValue; }
    }

    /**
      * a filter or formatter property names a class with a no-argument
      * constructor, loaded through the system class loader.
      */
    Filter getFilterProperty (String name, Filter defaultValue) {
        try {
            // Any failure here returns the default: absent property, unknown class, no public
            // no-argument constructor, or a class of the wrong type.
            return (Filter) ClassLoader.getSystemClassLoader()
                .loadClass(getStringProperty(name, null)).getConstructor().newInstance();
        } catch (Exception ex) { return defaultValue; }
    }

    Formatter getFormatterProperty (String name, Formatter defaultValue) {
        try {
            return (Formatter) ClassLoader.getSystemClassLoader()
                .loadClass(getStringProperty(name, null)).getConstructor().newInstance();
        } catch (Exception ex) { return defaultValue; }
    }
}
