package com.mideria.util;

import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Null-safe string helpers of the card layout code: {n} formatting, attribute and CSS style
 * parsing.
 */
public final class StringUtil {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z_][\\w:.-]*)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private StringUtil() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    /**
     * Replaces each {n} of the pattern with the text of argument n; "null" for a null argument.
     */
    public static String format(String pattern, Object... args) {
        StringBuilder result = new StringBuilder(pattern);
        for (int i = 0; i < args.length; i++) {
            String placeholder = "{" + i + "}";
            String value = String.valueOf(args[i]);
            int at = result.indexOf(placeholder);
            while (at >= 0) {
                result.replace(at, at + placeholder.length(), value);
                at = result.indexOf(placeholder, at + value.length());
            }
        }
        return result.toString();
    }

    /**
     * The name="value" attributes of an element, names in lower case; empty for null text.
     */
    public static Hashtable<String, String> parseAttributes(String element) {
        Hashtable<String, String> attributes = new Hashtable<>();
        if (element == null) {
            return attributes;
        }
        Matcher matcher = ATTRIBUTE.matcher(element);
        while (matcher.find()) {
            String value = matcher.group(3) != null ? matcher.group(3)
                    : matcher.group(4) != null ? matcher.group(4) : matcher.group(5);
            attributes.put(matcher.group(1).toLowerCase(Locale.ROOT), value);
        }
        return attributes;
    }

    /**
     * The declarations of a CSS style ("font-size: 7pt; text-align: center"), property names in
     * upper case and values in lower case; empty for null text.
     */
    public static Hashtable<String, String> parseStyle(String style) {
        Hashtable<String, String> declarations = new Hashtable<>();
        if (style == null) {
            return declarations;
        }
        for (String declaration : style.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                declarations.put(declaration.substring(0, colon).trim().toUpperCase(Locale.ROOT),
                        declaration.substring(colon + 1).trim().toLowerCase(Locale.ROOT));
            }
        }
        return declarations;
    }

    /**
     * The number the text starts with ("7pt" gives 7); 0 when it starts with none.
     */
    public static int toInt(String text) {
        if (text == null) {
            return 0;
        }
        Matcher matcher = Pattern.compile("^\\s*([-+]?\\d+)").matcher(text);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
