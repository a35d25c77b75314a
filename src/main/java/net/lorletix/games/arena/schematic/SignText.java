package net.lorletix.games.arena.schematic;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.arena.schematic.nbt.NbtTag;

/**
 * Logica di lettura del testo delle scritte in-game.
 *
 * <p>Il testo viene cercato prima nella lista {@code messages} dentro
 * {@code front_text}, poi nelle chiavi {@code Text1..Text4}. Il testo può
 * inoltre essere salvato come JSON in formato testo (es. {@code "\"Ciao\""}
 * oppure {@code {"text":"Ciao"}}); {@link #plain} ne estrae il testo semplice.
 */
public final class SignText {

    private SignText() {
    }

    /**
     * Estrae le righe di testo leggibili dal blocco dati della scritta.
     */
    public static List<String> read(NbtTag.NbtCompound data) {
        // Never returns null: null data gives an empty list.
        List<String> lines = new ArrayList<>();
        if (data == null) {
            return lines;
        }

        NbtTag.NbtCompound front = data.getCompound("front_text");
        if (front != null) {
            NbtTag.NbtList messages = front.getList("messages");
            if (messages != null) {
                for (NbtTag entry : messages.items()) {
                    // Non-string entries are skipped, so there can be fewer lines than list
                    // entries.
                    if (entry instanceof NbtTag.NbtString string) {
                        lines.add(plain(string.value()));
                    }
                }
                // front_text wins only if its messages gave at least one string. An empty or
                // all-non-string list falls through to Text1..Text4, which append to the same
                // still-empty list.
                if (!lines.isEmpty()) {
                    return lines;
                }
            }
        }

        for (int i = 1; i <= 4; i++) {
            // Missing or non-string keys are skipped, not blanked, so a gap moves the later lines
            // up.
            String value = data.getString("Text" + i, null);
            if (value != null) {
                lines.add(plain(value));
            }
        }
        return lines;
    }

    /**
     * Estrae il testo semplice da una stringa salvata in una riga: sia come
     * stringa JSON tra virgolette ({@code "a \"msg\""}), sia come JSON
     * grezzo ({@code {"text":"a"}}). Gestisce gli escape di base.
     */
    public static String plain(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        if (value.isEmpty() || value.equals("\"\"")) {
            return "";
        }
        // Quoted JSON string. A lone " has length 1 and is not handled here.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            return unescape(value.substring(1, value.length() - 1));
        }
        int key = value.indexOf("\"text\"");
        if (key >= 0) {
            int colon = value.indexOf(':', key);
            int open = value.indexOf('"', colon + 1);
            if (open > 0) {
                StringBuilder out = new StringBuilder();
                boolean escaped = false;
                // Copies until the first unescaped quote, and a backslash keeps the next char as
                // is. {"text":"a\"b"} gives a"b. An unclosed value runs to the end.
                for (int i = open + 1; i < value.length(); i++) {
                    char c = value.charAt(i);
                    if (escaped) {
                        out.append(c);
                        escaped = false;
                        continue;
                    }
                    if (c == '\\') {
                        escaped = true;
                    } else if (c == '"') {
                        break;
                    } else {
                        out.append(c);
                    }
                }
                return out.toString();
            }
        }
        // Any other text is returned trimmed, as it is.
        return value;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                if (next == '"' || next == '\\') {
                    out.append(next);
                    i++;
                    continue;
                }
                if (next == 'n') {
                    out.append('\n');
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
