// Stand-in for the Paper server API (not the real server): a configuration section held in memory.
// Values given as maps or sections are stored as sections of their own.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores values in nested sections split on a fixed dot, where the real class takes the separator
 * from the root's options, and each section looks up defaults through its own defaultSection.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /**
     * Read where a path is not set, as the bundled config.yml is under a plugin's getConfig(), and
     * written by save() when the options say to copy defaults; null: none.
     */
    protected MemorySection defaultSection;

    /** Sets the defaults of this section; its sections take the matching sections of the defaults. */
    public void setDefaults(MemorySection defaults) {
        defaultSection = defaults;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof MemorySection child) child.setDefaults(defaultSectionOf(entry.getKey()));
        }
    }

    private MemorySection defaultSectionOf(String key) {
        return defaultSection != null && defaultSection.map.get(key) instanceof MemorySection section ? section : null;
    }

    private Object getDefault(String path) {
        return defaultSection == null ? null : defaultSection.get(path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                for (Map.Entry<String, Object> sub : child.getValues(true).entrySet()) {
                    values.put(entry.getKey() + "." + sub.getKey(), sub.getValue());
                }
            }
        }
        return values;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    /** Whether the path is set or, unless ignoreDefault, has a default. */
    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return contains(path, true);
    }

    /** The value set at the path, else its default. */
    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value != null ? value : def;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection child = map.get(head) instanceof MemorySection section ? section : null;
            if (child == null) {
                if (value == null) return;
                child = (MemorySection) createSection(head);
            }
            child.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof ConfigurationSection section) {
            map.put(path, copyOf(section.getValues(false)));
        } else if (value instanceof Map<?, ?> values) {
            map.put(path, copyOf(values));
        } else {
            map.put(path, value);
        }
    }

    private static MemorySection copyOf(Map<?, ?> values) {
        MemorySection section = new MemorySection();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            section.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = getConfigurationSection(head);
            if (child == null) child = createSection(head);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection();
        section.defaultSection = defaultSectionOf(path);
        map.put(path, section);
        return section;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        // Only in the defaults: the section is made in this configuration
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        // Any non-null element is turned into text here, nested lists and maps included; the real
        // class keeps only strings and boxed primitives such as numbers and booleans.
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value != null) list.add(value.toString());
            }
        }
        return list;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaultSection == null) setDefaults(new MemorySection());
        defaultSection.set(path, value);
    }

    /** The section as plain nested maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(entry.getKey(), entry.getValue() instanceof MemorySection s ? s.toMap() : entry.getValue());
        }
        return out;
    }
}
