package com.solraro.territorypvp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.territorypvp.game.Claim;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import standin.Console;

/**
 * The stand-in server with the plugin loaded as plugin.yml names it, in a test folder. The
 * shipped config.yml is written first, with edits (pairs of text and replacement) applied.
 */
final class Harness implements AutoCloseable {
    /** New players stay at the world spawn, inside the spawn shield, and so get no claim. */
    static final String[] STAY_AT_SPAWN = {
        "random-border-spawn-for-new-players: true", "random-border-spawn-for-new-players: false"};

    final Server server;
    final Console console;
    final TerritoryPvpPlugin plugin;

    Harness(Path dir, String... edits) throws Exception {
        String config;
        try (InputStream in = Harness.class.getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < edits.length; i += 2) {
            assertTrue(config.contains(edits[i]), edits[i]);
            config = config.replace(edits[i], edits[i + 1]);
        }
        Path data = dir.resolve("plugins/TerritoryPvP");
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), config);
        server = new Server(dir.toFile());
        plugin = (TerritoryPvpPlugin) server.loadPlugin(Harness.class.getClassLoader());
        console = new Console(server);
    }

    Harness run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
        return this;
    }

    Player player(String name) {
        return (Player) server.getOfflinePlayer(name);
    }

    Claim claim(String name) {
        return plugin.getClaimStore().getClaim(player(name).getUniqueId()).orElse(null);
    }

    int points(String name) {
        return plugin.getPlayerPointsRegistry().get(player(name).getUniqueId());
    }

    List<String> said(String name) {
        return player(name).messages();
    }

    String last(String name) {
        List<String> m = said(name);
        return m.isEmpty() ? "" : m.get(m.size() - 1);
    }

    String lastConsole() {
        List<String> m = console.consoleMessages();
        return m.get(m.size() - 1);
    }

    /** "x y z" of the claim's centre column at height y. */
    static String centre(Claim c, int y) {
        return Math.floorDiv(c.minX() + c.maxX(), 2) + " " + y + " " + Math.floorDiv(c.minZ() + c.maxZ(), 2);
    }

    /** Width and depth in chunks. */
    static String chunks(Claim c) {
        return (c.maxX() - c.minX() + 1) / 16 + "x" + (c.maxZ() - c.minZ() + 1) / 16;
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
