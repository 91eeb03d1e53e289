// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package io.papermc.paper.plugin.configuration;

/** What plugin.yml says of the plugin. */
public final class PluginMeta {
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
