package net.lorletix.games.core.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Text written with legacy {@code &} colour codes, as config and lang files hold it, and the
 * {@code %name%} placeholders filled into it.
 */
public final class Text {

    /** A colour or format code after {@code &} or {@code §}. */
    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    private Text() {
    }

    /** Renders {@code &} codes into a component; null gives an empty one. */
    public static Component of(String raw) {
        if (raw == null || raw.isEmpty()) return Component.empty();
        return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
    }

    /**
     * Replaces each {@code %name%} with its value. {@code placeholders} are name, value pairs;
     * values go in as {@link String#valueOf}, and a trailing name without a value is ignored.
     */
    public static String fill(String template, Object... placeholders) {
        if (template == null || placeholders == null) return template;
        String out = template;
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            out = out.replace("%" + placeholders[i] + "%", String.valueOf(placeholders[i + 1]));
        }
        return out;
    }

    /** The text of a component without any formatting; null gives "". */
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Removes {@code &} and {@code §} codes. */
    public static String strip(String raw) {
        if (raw == null) return null;
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if ((c == '&' || c == '§') && i + 1 < raw.length() && CODES.indexOf(raw.charAt(i + 1)) >= 0) {
                i++;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Turns {@code &} codes into {@code §} codes, for APIs that still take legacy strings. */
    public static String translate(String raw) {
        if (raw == null) return null;
        char[] chars = raw.toCharArray();
        for (int i = 0; i + 1 < chars.length; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) >= 0) chars[i] = '§';
        }
        return new String(chars);
    }
}
