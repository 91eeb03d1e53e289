/*
 * Serves the plugin's admin command: after a permission check it either reloads the config or
 * sends an "admin" subcommand to a handler. Each handler that takes a player first resolves the
 * name to a UUID, then parses a strict integer where one is needed. It then changes the claim
 * store or the points registry and schedules that owner's data to be saved. Tab completion follows
 * the same subcommand tree. All game state sits in plugin-owned services that are fetched fresh on
 * each call, so the class keeps only the plugin reference.
 */
package com.solraro.territorypvp.command;

import com.solraro.territorypvp.TerritoryPvpPlugin;
import com.solraro.territorypvp.config.TerritorySettings;
import com.solraro.territorypvp.game.ChunkClaims;
import com.solraro.territorypvp.game.Claim;
import com.solraro.territorypvp.game.ClaimStore;
import com.solraro.territorypvp.game.RegionService;
import com.solraro.territorypvp.util.Messaging;
import com.solraro.territorypvp.util.OwnerDisplay;
import com.solraro.territorypvp.util.WorldMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code reload} and {@code admin …} subcommands (permission {@code territorypvp.admin}). */
public final class TerritoryAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared by command dispatch and tab completion, and always compared ignoring case, so "ADMIN"
     * and "Admin" both match.
     */
    private static final String ADMIN = "admin";

    private final TerritoryPvpPlugin plugin;

    public TerritoryAdminCommand(TerritoryPvpPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
            CommandSender sender, Command command, String label, String[] args) {
        // This gate comes before every branch, reload included. Returning true even on refusal
        // stops Bukkit from also printing the command's registered usage text.
        if (!sender.hasPermission("territorypvp.admin")) {
            Messaging.send(sender, "&cYou don't have permission.");
            return true;
        }
        // Only the first argument is checked, so any extra arguments after "reload" are ignored.
        if (args.length >= 1 && "reload".equalsIgnoreCase(args[0])) {
            plugin.reloadTerritoryConfig(sender);
            return true;
        }
        // A bare "admin" with no subcommand has fewer than two arguments, falls through and gets
        // the usage list. Lowercasing with Locale.ROOT keeps the match from depending on the
        // server's default locale.
        if (args.length >= 2 && ADMIN.equalsIgnoreCase(args[0])) {
            String sub = args[1].toLowerCase(Locale.ROOT);
            // Every branch yields true, because each handler reports its own errors to the sender
            // instead of relying on Bukkit's usage message.
            return switch (sub) {
                case "expand" -> handleExpand(sender, args);
                case "shrink" -> handleShrink(sender, args);
                case "givepoints" -> handleGivePoints(sender, args);
                case "setpoints" -> handleSetPoints(sender, args);
                case "points" -> handleQueryPoints(sender, args);
                case "chunkinfo" -> handleChunkInfo(sender);
                case "tpclaim" -> handleTpClaim(sender, args);
                default -> {
                    sendUsage(sender, label);
                    yield true;
                }
            };
        }
        sendUsage(sender, label);
        return true;
    }

    private void sendUsage(CommandSender sender, String label) {
        Messaging.send(sender, "&e/" + label + " reload &7— reload &f" + plugin.pluginDisplayName() + " &7config");
        Messaging.send(sender, "&e/" + label + " admin expand &7<player> <blocksPerSide>");
        Messaging.send(sender, "&e/" + label + " admin shrink &7<player> <blocksPerSide>");
        Messaging.send(sender, "&e/" + label + " admin givepoints &7<player> <delta>");
        Messaging.send(sender, "&e/" + label + " admin setpoints &7<player> <amount>");
        Messaging.send(sender, "&e/" + label + " admin points &7<player>");
        Messaging.send(sender, "&e/" + label + " admin chunkinfo &7(your feet — chunk + claim)");
        Messaging.send(sender, "&e/" + label + " admin tpclaim &7<player>");
    }

    /**
     * Expects args[2] to be the player and args[3] the blocks per side. Checks run cheaply first:
     * name, then integer, then sign, and only then the claim lookup.
     */
    private boolean handleExpand(CommandSender sender, String[] args) {
        if (args.length < 4) {
            Messaging.send(sender, "&cUsage: … admin expand <player> <blocksPerSide>");
            return true;
        }
        Optional<UUID> tid = resolveUuid(sender, args[2]);
        if (tid.isEmpty()) {
            return true;
        }
        Optional<Integer> deltaOpt = parseStrictInt(sender, args[3]);
        if (deltaOpt.isEmpty()) {
            return true;
        }
        int delta = deltaOpt.get();
        if (delta <= 0) {
            Messaging.send(sender, "&cblocksPerSide must be positive.");
            return true;
        }

        TerritorySettings settings = plugin.getTerritorySettings();
        ClaimStore store = plugin.getClaimStore();
        RegionService regions = plugin.getRegionService();

        Optional<Claim> cur = store.getClaim(tid.get());
        if (cur.isEmpty()) {
            Messaging.send(sender, "&cThat player has no claim.");
            return true;
        }
        // An expanded claim equal to the current one is treated as a refusal, so this relies on
        // Claim.equals comparing bounds and not identity.
        Claim next = regions.expandByDelta(cur.get(), settings, delta);
        if (next.equals(cur.get())) {
            Messaging.send(sender, "&cCould not expand (overlap or max size).");
            return true;
        }
        // The in-memory store is updated before the save is scheduled, so the scheduled persist
        // and later lookups see the same new claim.
        store.putClaim(next);
        plugin.schedulePersistClaim(next);
        Messaging.send(sender, "&aExpanded claim for &f" + OwnerDisplay.ownerName(plugin.getServer(), tid.get()) + "&a.");
        return true;
    }

    /**
     * Follows handleExpand step for step, except that it calls shrinkByDelta and words the failure
     * as a minimum-size limit.
     */
    private boolean handleShrink(CommandSender sender, String[] args) {
        if (args.length < 4) {
            Messaging.send(sender, "&cUsage: … admin shrink <player> <blocksPerSide>");
            return true;
        }
        Optional<UUID> tid = resolveUuid(sender, args[2]);
        if (tid.isEmpty()) {
            return true;
        }
        Optional<Integer> deltaOpt = parseStrictInt(sender, args[3]);
        if (deltaOpt.isEmpty()) {
            return true;
        }
        int delta = deltaOpt.get();
        if (delta <= 0) {
            Messaging.send(sender, "&cblocksPerSide must be positive.");
            return true;
        }

        TerritorySettings settings = plugin.getTerritorySettings();
        ClaimStore store = plugin.getClaimStore();
        RegionService regions = plugin.getRegionService();

        Optional<Claim> cur = store.getClaim(tid.get());
        if (cur.isEmpty()) {
            Messaging.send(sender, "&cThat player has no claim.");
            return true;
        }
        // As with expanding, a result equal to the current claim means nothing changed, and the
        // store is left untouched.
        Claim next = regions.shrinkByDelta(cur.get(), settings, delta);
        if (next.equals(cur.get())) {
            Messaging.send(sender, "&cCould not shrink further (minimum size).");
            return true;
        }
        store.putClaim(next);
        plugin.schedulePersistClaim(next);
        Messaging.send(sender, "&aShrunk claim for &f" + OwnerDisplay.ownerName(plugin.getServer(), tid.get()) + "&a.");
        return true;
    }

    /**
     * The delta has no sign check, so a negative value such as -50 is passed straight to addAndGet
     * and lowers the balance. The balance the registry returns is what gets shown.
     */
    private boolean handleGivePoints(CommandSender sender, String[] args) {
        if (args.length < 4) {
            Messaging.send(sender, "&cUsage: … admin givepoints <player> <delta>");
            return true;
        }
        Optional<UUID> tid = resolveUuid(sender, args[2]);
        if (tid.isEmpty()) {
            return true;
        }
        Optional<Integer> deltaOpt = parseStrictInt(sender, args[3]);
        if (deltaOpt.isEmpty()) {
            return true;
        }
        // The balance is read back from addAndGet itself rather than through a separate get, so
        // the message shows the value this update produced.
        int bal = plugin.getPlayerPointsRegistry().addAndGet(tid.get(), deltaOpt.get());
        plugin.schedulePersistPoints(tid.get());
        Messaging.send(sender, "&aPoints for &f" + OwnerDisplay.ownerName(plugin.getServer(), tid.get()) + "&a: &f" + bal);
        return true;
    }

    private boolean handleSetPoints(CommandSender sender, String[] args) {
        if (args.length < 4) {
            Messaging.send(sender, "&cUsage: … admin setpoints <player> <amount>");
            return true;
        }
        Optional<UUID> tid = resolveUuid(sender, args[2]);
        if (tid.isEmpty()) {
            return true;
        }
        Optional<Integer> amountOpt = parseStrictInt(sender, args[3]);
        if (amountOpt.isEmpty()) {
            return true;
        }
        // Zero is allowed, so "setpoints Steve 0" clears a balance; only negative amounts are
        // refused here.
        if (amountOpt.get() < 0) {
            Messaging.send(sender, "&cAmount must be at least 0.");
            return true;
        }
        plugin.getPlayerPointsRegistry().set(tid.get(), amountOpt.get());
        plugin.schedulePersistPoints(tid.get());
        Messaging.send(sender,
                "&aSet points for &f" + OwnerDisplay.ownerName(plugin.getServer(), tid.get()) + "&a to &f"
                        + amountOpt.get());
        return true;
    }

    /**
     * Needs a Player because it reads the sender's own position. Console senders get a message and
     * no lookup.
     */
    private boolean handleChunkInfo(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            Messaging.send(sender, "&cRun this from in-game.");
            return true;
        }
        TerritorySettings settings = plugin.getTerritorySettings();
        Location loc = player.getLocation();
        // Worlds outside the game allowlist are refused before any chunk or claim lookup is made.
        if (!settings.isWorldGame(loc.getWorld())) {
            Messaging.send(player, "&cThis world is not in the territory game allowlist.");
            return true;
        }
        // The chunk coordinates are used only in the message. The claim itself is found from the
        // exact location through claimCovering.
        int cx = ChunkClaims.blockToChunk(loc.getBlockX());
        int cz = ChunkClaims.blockToChunk(loc.getBlockZ());
        ClaimStore store = plugin.getClaimStore();
        Optional<Claim> at = store.claimCovering(loc);
        if (at.isEmpty()) {
            Messaging.send(player,
                    "&7Chunk &f" + cx + ", " + cz + " &7in &f" + WorldMapper.key(loc.getWorld())
                            + "&7 — &awilderness &7(no claim column).");
            return true;
        }
        Claim c = at.get();
        String ownerName = OwnerDisplay.ownerName(plugin.getServer(), c.ownerId());
        Messaging.send(player,
                "&7Chunk &f" + cx + ", " + cz + " &7— claim owner &f" + ownerName + " &8(" + c.ownerId() + ")");
        return true;
    }

    /**
     * The teleport needs a Player. Unlike chunkinfo, it does not check the world allowlist before
     * moving the admin.
     */
    private boolean handleTpClaim(CommandSender sender, String[] args) {
        if (!(sender instanceof Player admin)) {
            Messaging.send(sender, "&cRun this from in-game.");
            return true;
        }
        if (args.length < 3) {
            Messaging.send(sender, "&cUsage: … admin tpclaim <player>");
            return true;
        }
        Optional<UUID> tid = resolveUuid(sender, args[2]);
        if (tid.isEmpty()) {
            return true;
        }

        ClaimStore store = plugin.getClaimStore();
        Optional<Claim> claimOpt = store.getClaim(tid.get());
        if (claimOpt.isEmpty()) {
            Messaging.send(sender, "&cThat player has no claim.");
            return true;
        }
        Claim c = claimOpt.get();

        World w = c.world();
        // Integer division truncates toward zero. For example, minX -10 and maxX 5 give (-5)/2 =
        // -2, and minX 0 and maxX 15 give 7.
        int midX = (c.minX() + c.maxX()) / 2;
        int midZ = (c.minZ() + c.maxZ()) / 2;
        // Uses the highest block at the center column. Adding 1.0 puts the admin on top of that
        // block, and adding 0.5 to x and z centers them in the block.
        int y = w.getHighestBlockYAt(midX, midZ);
        // Keeps the admin's current yaw and pitch, so only their position changes.
        Location dest = new Location(w, midX + 0.5, y + 1.0, midZ + 0.5,
                admin.getLocation().getYaw(),
                admin.getLocation().getPitch());
        admin.teleport(dest);
        Messaging.send(sender, "&aTeleported to center of &f"
                + OwnerDisplay.ownerName(plugin.getServer(), tid.get()) + "&a's claim.");
        return true;
    }

    private boolean handleQueryPoints(CommandSender sender, String[] args) {
        if (args.length < 3) {
            Messaging.send(sender, "&cUsage: … admin points <player>");
            return true;
        }
        Optional<UUID> tid = resolveUuid(sender, args[2]);
        if (tid.isEmpty()) {
            return true;
        }
        // Only reads the balance; unlike the other points commands, it schedules no save.
        int bal = plugin.getPlayerPointsRegistry().get(tid.get());
        Messaging.send(sender,
                "&f" + OwnerDisplay.ownerName(plugin.getServer(), tid.get()) + "&7: &f" + bal + " &7points");
        return true;
    }

    /** Online exact-name match first, else an offline player who has joined before. */
    private Optional<UUID> resolveUuid(CommandSender sender, String name) {
        // A blank name is rejected before any server lookup and ends with an empty result like any
        // other failure.
        if (name.isBlank()) {
            Messaging.send(sender, "&cPlayer name required.");
            return Optional.empty();
        }
        // An exact online match is tried first and returns at once, so the offline lookup is used
        // only for players who are not connected.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return Optional.of(online.getUniqueId());
        }
        // Bukkit's getOfflinePlayer(String) returns an object even for names that never joined.
        // The hasPlayedBefore check keeps those names from turning into a UUID with no player
        // behind it.
        OfflinePlayer off = Bukkit.getOfflinePlayer(name);
        if (off.hasPlayedBefore() || off.isOnline()) {
            return Optional.of(off.getUniqueId());
        }
        Messaging.send(sender, "&cUnknown or never-joined player: &f" + name);
        return Optional.empty();
    }

    /**
     * Surrounding whitespace is trimmed first. Decimals such as "2.5" and values outside int range
     * such as "2147483648" throw NumberFormatException, which ends in the same message and an
     * empty result.
     */
    private static Optional<Integer> parseStrictInt(CommandSender sender, String raw) {
        try {
            return Optional.of(Integer.parseInt(raw.trim()));
        } catch (NumberFormatException e) {
            Messaging.send(sender, "&cExpected an integer.");
            return Optional.empty();
        }
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender, Command command, String alias, String[] args) {
        // Senders without permission get no suggestions at all, which matches onCommand refusing
        // them.
        if (!sender.hasPermission("territorypvp.admin")) {
            return Collections.emptyList();
        }
        // Suggestions depend on which argument position is being typed: first the top-level word,
        // then the admin subcommand, then the player name.
        if (args.length == 1) {
            return partial(List.of("reload", ADMIN), args[0]);
        }
        if (args.length == 2 && ADMIN.equalsIgnoreCase(args[0])) {
            return partial(
                    List.of("expand", "shrink", "givepoints", "setpoints", "points", "chunkinfo", "tpclaim"), args[1]);
        }
        if (args.length == 3 && ADMIN.equalsIgnoreCase(args[0])) {
            String sub = args[1].toLowerCase(Locale.ROOT);
            // Chunkinfo is left out because it takes no player argument, so its third position
            // gets no suggestions.
            if (sub.equals("expand")
                    || sub.equals("shrink")
                    || sub.equals("givepoints")
                    || sub.equals("setpoints")
                    || sub.equals("points")
                    || sub.equals("tpclaim")) {
                return partialOnlineNames(args[2]);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Matching ignores case in both the options and the prefix. An empty prefix returns every
     * option in its listed order.
     */
    private static List<String> partial(List<String> opts, String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        return opts.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(p)).collect(Collectors.toList());
    }

    /**
     * Suggests only online players, even though resolveUuid also accepts offline players who have
     * joined before. Names with a null value are skipped, and the rest are sorted in natural
     * String order, in which uppercase letters come first.
     */
    private static List<String> partialOnlineNames(String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player pl : Bukkit.getOnlinePlayers()) {
            String n = pl.getName();
            if (n != null && n.toLowerCase(Locale.ROOT).startsWith(p)) {
                out.add(n);
            }
        }
        Collections.sort(out);
        return out;
    }
}
