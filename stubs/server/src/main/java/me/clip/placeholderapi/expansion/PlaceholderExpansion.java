// Stand-in for PlaceholderAPI's expansion base class (not the real PlaceholderAPI): an expansion
// registers under its identifier, and the host asks it for "%identifier_params%" values.
package me.clip.placeholderapi.expansion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Expansions register in one static map keyed by the lowercased identifier. If a '%' pair has no
 * '_' between them, this stub copies all the remaining text unchanged, whereas PlaceholderAPI goes
 * on replacing later placeholders.
 */
public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    public boolean register() {
        if (!canRegister()) return false;
        return REGISTERED.putIfAbsent(getIdentifier().toLowerCase(), this) == null;
    }

    public boolean unregister() {
        return REGISTERED.remove(getIdentifier().toLowerCase(), this);
    }

    public boolean isRegistered() {
        return REGISTERED.get(getIdentifier().toLowerCase()) == this;
    }

    /** Host side: replaces each %identifier_params% in the text as PlaceholderAPI does. */
    public static String setPlaceholders(Player player, String text) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf('%', i);
            int end = start < 0 ? -1 : text.indexOf('%', start + 1);
            int split = end < 0 ? -1 : text.indexOf('_', start);
            if (split < 0 || split > end) {
                out.append(text, i, text.length());
                break;
            }
            PlaceholderExpansion expansion = REGISTERED.get(text.substring(start + 1, split).toLowerCase());
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, text.substring(split + 1, end));
            out.append(text, i, start).append(value != null ? value : text.substring(start, end + 1));
            i = end + 1;
        }
        return out.toString();
    }
}
