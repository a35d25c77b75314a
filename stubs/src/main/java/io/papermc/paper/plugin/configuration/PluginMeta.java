/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package io.papermc.paper.plugin.configuration;

/** Name and version from the plug-in's plugin.yml. */
public class PluginMeta {

    private final String name;
    private final String version;

    public PluginMeta(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
