/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

/** YAML file configuration: parsing and dumping are handed to snakeyaml; block comments are kept per path. */
public class YamlConfiguration extends MemoryConfiguration {

    public YamlConfiguration() {
        super();
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // A missing file is reported like any other failure here, whereas Bukkit's
            // loadConfiguration silently ignores FileNotFoundException; in both cases an empty
            // configuration is returned.
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            report("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            report("Cannot load configuration from reader: " + e.getMessage());
        }
        return config;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) >= 0; ) text.append(buffer, 0, n);
        loadFromString(text.toString());
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        map.clear();
        comments().clear();
        Node node;
        Object data;
        try {
            YamlConstructor constructor = new YamlConstructor(loaderOptions());
            Yaml yaml = new Yaml(constructor, new Representer(dumperOptions()), dumperOptions(), loaderOptions());
            node = yaml.compose(new StringReader(contents));
            data = node == null ? null : constructor.construct(node);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data == null) return;
        if (!(data instanceof Map<?, ?> values)) {
            throw new InvalidConfigurationException("Top level is not a map.");
        }
        for (Map.Entry<?, ?> entry : values.entrySet()) set(String.valueOf(entry.getKey()), entry.getValue());
        // Only block comments above keys are kept; inline end-of-line comments, which Bukkit's
        // YamlConfiguration also keeps and exposes through getInlineComments, are dropped here.
        if (node instanceof MappingNode mapping) readComments(mapping, "");
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public String saveToString() {
        Map<String, Object> data = toMap();
        if (data.isEmpty()) return "";
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions()), new Representer(dumperOptions()), dumperOptions(),
                loaderOptions());
        Node node = yaml.represent(data);
        if (node instanceof MappingNode mapping) writeComments(mapping, "");
        Writer out = new StringWriter();
        yaml.serialize(node, out);
        return out.toString();
    }

    private static void report(String line) {
        org.bukkit.Server server = org.bukkit.Bukkit.getServer();
        if (server != null) server.print("[SEVERE] " + line);
        else System.err.println(line);
    }

    // ---- comments ----

    private void readComments(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) continue;
            String path = prefix + key.getValue();
            List<CommentLine> block = tuple.getKeyNode().getBlockComments();
            if (block != null && !block.isEmpty()) {
                List<String> lines = new ArrayList<>();
                for (CommentLine line : block) {
                    if (line.getCommentType() == CommentType.BLANK_LINE) {
                        lines.add("");
                    } else {
                        String value = line.getValue();
                        lines.add(value.startsWith(" ") ? value.substring(1) : value);
                    }
                }
                setComments(path, lines);
            }
            if (tuple.getValueNode() instanceof MappingNode child) readComments(child, path + ".");
        }
    }

    private void writeComments(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) continue;
            String path = prefix + key.getValue();
            List<String> lines = getComments(path);
            if (!lines.isEmpty()) {
                List<CommentLine> block = new ArrayList<>();
                for (String line : lines) {
                    block.add(line == null || line.isEmpty()
                            ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                            : new CommentLine(null, null, " " + line, CommentType.BLOCK));
                }
                tuple.getKeyNode().setBlockComments(block);
            }
            if (tuple.getValueNode() instanceof MappingNode child) writeComments(child, path + ".");
        }
    }

    // ---- snakeyaml set-up ----

    private static LoaderOptions loaderOptions() {
        LoaderOptions options = new LoaderOptions();
        options.setProcessComments(true);
        options.setMaxAliasesForCollections(Integer.MAX_VALUE);
        options.setCodePointLimit(Integer.MAX_VALUE);
        return options;
    }

    private static DumperOptions dumperOptions() {
        DumperOptions options = new DumperOptions();
        options.setProcessComments(true);
        options.setIndent(2);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setWidth(80);
        return options;
    }

    /** Exposes node construction so the composed node (with its comments) is built once. */
    private static final class YamlConstructor extends SafeConstructor {
        YamlConstructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }
    }
}
