// Stand-in for the Paper server API (not the real server): a YAML configuration, read and written with
// SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Parses and dumps YAML with SnakeYAML; a top level that is not a map is silently ignored, where
 * the real class throws InvalidConfigurationException.
 */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /** Reads the file; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | RuntimeException e) {
                System.out.println("WARNING Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        // Parse errors escape here as SnakeYAML exceptions; the real method logs them and returns
        // an empty configuration.
        Object root = new Yaml().load(reader);
        if (root instanceof Map<?, ?> values) config.setAll(values);
        return config;
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object root = new Yaml().load(contents);
        if (root instanceof Map<?, ?> values) setAll(values);
    }

    private void setAll(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults() && defaultSection != null) {
            for (Map.Entry<String, Object> entry : defaultSection.getValues(true).entrySet()) {
                if (!(entry.getValue() instanceof MemorySection) && !contains(entry.getKey(), true)) {
                    set(entry.getKey(), entry.getValue());
                }
            }
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) out.append("# ").append(line).append('\n');
        }
        Map<String, Object> values = toMap();
        if (!values.isEmpty()) out.append(new Yaml(dumper).dump(values));
        return out.toString();
    }
}
