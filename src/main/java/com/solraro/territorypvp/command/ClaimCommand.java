/*
 * Handles the player-only /claim command by sending its first argument, matched
 * case-insensitively, to one of four read-only handlers, and suggests matching subcommand names
 * for tab completion. Each handler first checks its own permission node. It then reads the
 * player's claim from the plugin's claim store and fills config message templates by replacing
 * %placeholder% tokens, using built-in defaults when a key is absent. Nothing here changes a
 * claim: boundary only starts a preview, while info and tier share the gear-limit lookup that maps
 * a claim's chunk-column count to a tier. Every path returns true, so Bukkit never prints the
 * command's registered usage text.
 */
package com.solraro.territorypvp.command;

import com.solraro.territorypvp.TerritoryPvpPlugin;
import com.solraro.territorypvp.config.TerritoryGearLimits;
import com.solraro.territorypvp.game.ChunkClaims;
import com.solraro.territorypvp.game.Claim;
import com.solraro.territorypvp.game.ClaimStore;
import com.solraro.territorypvp.util.Messaging;
import com.solraro.territorypvp.util.OwnerDisplay;
import com.solraro.territorypvp.util.WorldMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Player-facing {@code /claim} subcommands: scoped visualization, read-only lookup, footprint size, and combat caps.
 */
public final class ClaimCommand implements CommandExecutor, TabCompleter {

	/**
	 * These lowercase names serve both as dispatch keys and as tab-completion candidates, so a
	 * lowered argument compares equal to them.
	 */
	private static final String SUB_BOUNDARY = "boundary";
	private static final String SUB_INFO = "info";
	private static final String SUB_CHUNKS = "chunks";
	private static final String SUB_TIER = "tier";

	/**
	 * Config, claim store and gear limits are fetched from the plugin on every call rather than
	 * cached in this class.
	 */
	private final TerritoryPvpPlugin plugin;

	public ClaimCommand(TerritoryPvpPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Senders that are not players are rejected, because every handler needs the player's
		// UUID, world or location.
		if (!(sender instanceof Player player)) {
			Messaging.send(sender, "&cThis command can only be used by players.");
			return true;
		}
		if (args.length == 0) {
			sendUsage(sender, label);
			return true;
		}
		// Lowering with Locale.ROOT keeps matching independent of the server locale, so "INFO"
		// always becomes "info".
		String sub = args[0].toLowerCase(Locale.ROOT);
		if (sub.equals(SUB_BOUNDARY)) {
			return handleBoundary(player);
		}
		if (sub.equals(SUB_INFO)) {
			return handleInfo(player);
		}
		if (sub.equals(SUB_CHUNKS)) {
			return handleChunks(player);
		}
		if (sub.equals(SUB_TIER)) {
			return handleTier(player);
		}
		// An unknown subcommand gets the same usage line and still returns true.
		sendUsage(sender, label);
		return true;
	}

	private static void sendUsage(CommandSender sender, String label) {
		// With label "claim" this renders "/claim boundary | claim info | claim chunks | claim
		// tier".
		Messaging.send(sender, "&eUsage: &f/" + label + " boundary &7| &f" + label + " info &7| &f" + label + " chunks &7| &f" + label + " tier");
	}

	/**
	 * Returns true when the player lacks the node and has already been told, so callers can return
	 * at once; false lets them continue.
	 */
	private boolean denyUnless(Player player, String permissionNode) {
		if (!player.hasPermission(permissionNode)) {
			Messaging.send(player, plugin.getConfig().getString("messages.claim-no-permission", "&cYou can't use that subcommand."));
			return true;
		}
		return false;
	}

	private boolean handleBoundary(Player player) {
		if (denyUnless(player, "territorypvp.claim.boundary")) {
			return true;
		}
		Optional<Claim> claimOpt = plugin.getClaimStore().getClaim(player.getUniqueId());
		if (claimOpt.isEmpty()) {
			Messaging.send(player, plugin.getConfig().getString("messages.boundary-none", "&cYou don't have a claim."));
			return true;
		}
		Claim claim = claimOpt.get();
		// The outline is only shown when the player stands in the claim's own world.
		if (!player.getWorld().equals(claim.world())) {
			Messaging.send(player, plugin.getConfig().getString("messages.boundary-wrong-world", "&cYour claim is in another world."));
			return true;
		}
		// The duration is read only to fill the chat message (default 15) and is not passed to the
		// preview call.
		int seconds = plugin.getConfig().getInt("gameplay.boundary-preview.duration-seconds", 15);
		Messaging.send(player, plugin
			.getConfig()
			.getString("messages.boundary-started", "&eShowing your claim outline for %seconds%s.")
			.replace("%seconds%", Integer.toString(seconds)));
		ClaimBoundaryPreview.show(plugin, player, claim);
		return true;
	}

	private boolean handleInfo(Player player) {
		if (denyUnless(player, "territorypvp.claim.info")) {
			return true;
		}
		ClaimStore store = plugin.getClaimStore();
		// There are two independent lookups: whatever claim covers the player's current location,
		// which may be anyone's, and the player's own claim, which may be elsewhere or in another
		// world.
		Optional<Claim> atFeet = store.claimCovering(player.getLocation());
		Optional<Claim> yours = store.getClaim(player.getUniqueId());

		if (atFeet.isPresent()) {
			Claim c = atFeet.get();
			if (c.ownerId().equals(player.getUniqueId())) {
				Messaging.send(player, plugin.getConfig().getString("messages.info-spot-yours", "&aStanding in &fyour &aclaim."));
			} else {
				// The owner is shown both by resolved display name and by raw UUID.
				String owner = OwnerDisplay.ownerName(plugin.getServer(), c.ownerId());
				Messaging.send(player, plugin
					.getConfig()
					.getString("messages.info-spot-other", "&eThis claim belongs to &f%owner%&e &7(UUID: %uuid%)")
					.replace("%owner%", owner)
					.replace("%uuid%", c.ownerId().toString()));
			}
		} else {
			Messaging.send(player, plugin.getConfig().getString("messages.info-spot-wilderness", "&7No claim at your position (wilderness)."));
		}

		if (yours.isPresent()) {
			Claim y = yours.get();
			// The stored block bounds and world key of the player's own claim are printed whether
			// or not the player is standing inside it.
			Messaging.send(player, plugin
				.getConfig()
				.getString("messages.info-your-summary", "&7Your territory: &f%world% &7X &f%min_x%-%max_x% &7Z &f%min_z%-%max_z% &8(&ey%min_y%-%max_y%&8)")
				.replace("%world%", WorldMapper.key(y.world()))
				.replace("%min_x%", Integer.toString(y.minX()))
				.replace("%max_x%", Integer.toString(y.maxX()))
				.replace("%min_z%", Integer.toString(y.minZ()))
				.replace("%max_z%", Integer.toString(y.maxZ()))
				.replace("%min_y%", Integer.toString(y.minY()))
				.replace("%max_y%", Integer.toString(y.maxY())));
			// A hint is added only when the claim's world differs from the player's current world.
			if (!player.getWorld().equals(y.world())) {
				Messaging.send(player, plugin
					.getConfig()
					.getString("messages.info-your-other-world", "&8Your claim is in another world; visit %world% to affect or see it.")
					.replace("%world%", WorldMapper.key(y.world())));
			}
		} else {
			Messaging.send(player, plugin.getConfig().getString("messages.info-you-have-none", "&7You don't have a claim yet."));
		}
		// The footer runs even without a claim; the empty Optional then yields a column count of
		// 0.
		sendCombatFairnessFooter(player, yours);
		return true;
	}

	/**
	 * Prints the player's combat caps and the next stricter threshold, and prints nothing at all
	 * when gear limits are disabled.
	 */
	private void sendCombatFairnessFooter(Player player, Optional<Claim> yours) {
		TerritoryGearLimits lim = plugin.getTerritoryGearLimits();
		if (!lim.enabled()) {
			return;
		}
		// With no claim, cols is 0, so tierFor returns whatever tier the config assigns to zero
		// columns.
		int cols = yours.map(TerritoryGearLimits::chunkColumnsForClaim).orElse(0);
		TerritoryGearLimits.GearTier tier = lim.tierFor(cols);
		// Tiers with unlimited enchants show a configurable label instead of a numeric maximum
		// level.
		String ench = tier.unlimitedEnchants()
			? plugin.getConfig().getString("messages.gear-enchant-unlimited-label", "\u221E (vanilla)")
			: Integer.toString(tier.enchantMaxLevel());
		Messaging.send(player, plugin
			.getConfig()
			.getString(
				"messages.info-combat-caps-line",
				"&7Combat caps &8(tier \u2265&f%threshold%&8, &f%columns% &8cols): &6normal gapples &f%gapples% &7| &denchanted &f%egapples% &7| &7max ench level &f%ench%"
			)
			.replace("%threshold%", Integer.toString(tier.atLeastChunkColumns()))
			.replace("%columns%", Integer.toString(cols))
			.replace("%gapples%", Integer.toString(tier.maxGoldenApples()))
			.replace("%egapples%", Integer.toString(tier.maxEnchantedGoldenApples()))
			.replace("%ench%", ench));
		// An empty Optional means no stricter threshold exists above cols. Each branch sends
		// exactly one line.
		lim.nextStricterThreshold(cols)
			.ifPresentOrElse(next -> Messaging.send(player, plugin
					.getConfig()
					.getString(
						"messages.info-combat-next-tier",
						"&8Next stricter tier when you hold \u2265 &f%next% &8chunk columns."
					)
					.replace("%next%", Integer.toString(next))),
				() -> Messaging.send(player, plugin
					.getConfig()
					.getString("messages.info-combat-max-tier", "&8You already match the strictest tier in config.")));
	}

	private boolean handleChunks(Player player) {
		if (denyUnless(player, "territorypvp.claim.chunks")) {
			return true;
		}
		Optional<Claim> yours = plugin.getClaimStore().getClaim(player.getUniqueId());
		if (yours.isEmpty()) {
			Messaging.send(player, plugin.getConfig().getString("messages.claim-chunks-none", "&cYou don't have a claim."));
			return true;
		}
		Claim y = yours.get();
		// Block bounds become chunk indices here, and the +1 below counts both end chunks; for
		// example, chunk X 3 to 5 gives a width of 5 - 3 + 1 = 3.
		int minCx = ChunkClaims.blockToChunk(y.minX());
		int maxCx = ChunkClaims.blockToChunk(y.maxX());
		int minCz = ChunkClaims.blockToChunk(y.minZ());
		int maxCz = ChunkClaims.blockToChunk(y.maxZ());
		int wide = maxCx - minCx + 1;
		int deep = maxCz - minCz + 1;
		// The column count is the area of the chunk rectangle, so 3 wide by 2 deep gives 6. It is
		// computed locally, while the tier handlers use chunkColumnsForClaim.
		int columns = wide * deep;
		Messaging.send(player, plugin
			.getConfig()
			.getString("messages.claim-chunks-summary", "&7Footprint: &f%wide%\u00D7%deep% &7chunks &8(&f%columns% &8chunk columns)")
			.replace("%wide%", Integer.toString(wide))
			.replace("%deep%", Integer.toString(deep))
			.replace("%columns%", Integer.toString(columns)));
		// Prints the corner chunk coordinates as min then max on each axis.
		Messaging.send(player, plugin
			.getConfig()
			.getString("messages.claim-chunks-world", "&7World &f%world% &7chunk rectangle &f%x0%,%z0% &7\u2192 &f%x1%,%z1%")
			.replace("%world%", WorldMapper.key(y.world()))
			.replace("%x0%", Integer.toString(minCx))
			.replace("%z0%", Integer.toString(minCz))
			.replace("%x1%", Integer.toString(maxCx))
			.replace("%z1%", Integer.toString(maxCz)));
		return true;
	}

	private boolean handleTier(Player player) {
		if (denyUnless(player, "territorypvp.claim.tier")) {
			return true;
		}
		TerritoryGearLimits lim = plugin.getTerritoryGearLimits();
		// Unlike the info footer, this handler tells the player explicitly that limits are
		// disabled instead of staying silent.
		if (!lim.enabled()) {
			Messaging.send(player, plugin.getConfig().getString(
				"messages.claim-tier-disabled",
				"&7Territory gear limits are &fdisabled &7in &fconfig.yml&7."));
			return true;
		}
		// A player without a claim is treated as holding 0 columns, the same as in the info
		// footer.
		int cols = plugin.getClaimStore().getClaim(player.getUniqueId())
			.map(TerritoryGearLimits::chunkColumnsForClaim)
			.orElse(0);
		TerritoryGearLimits.GearTier tier = lim.tierFor(cols);
		String ench = tier.unlimitedEnchants()
			? plugin.getConfig().getString("messages.gear-enchant-unlimited-label", "\u221E (vanilla)")
			: Integer.toString(tier.enchantMaxLevel());
		Messaging.send(player, plugin
			.getConfig()
			.getString(
				"messages.claim-tier-heading",
				"&7Your tier &8\u2014 &f%columns% &7chunk columns &8\u00b7 &7threshold \u2265&f%threshold%"
			)
			.replace("%columns%", Integer.toString(cols))
			.replace("%threshold%", Integer.toString(tier.atLeastChunkColumns())));
		Messaging.send(player, plugin
			.getConfig()
			.getString(
				"messages.claim-tier-caps",
				"&7Golden apples &f%gapples% &7\u00b7 Enchanted &f%egapples% &7\u00b7 Armor/weapon enchants \u2264 &f%ench%"
			)
			.replace("%gapples%", Integer.toString(tier.maxGoldenApples()))
			.replace("%egapples%", Integer.toString(tier.maxEnchantedGoldenApples()))
			.replace("%ench%", ench));
		// Either the next threshold or the strictest-tier note is sent, never both.
		lim.nextStricterThreshold(cols).ifPresentOrElse(next -> Messaging.send(player, plugin
				.getConfig()
				.getString(
					"messages.claim-tier-next",
					"&8Expand to &f%next% &8or more chunk columns for stricter caps."
				)
				.replace("%next%", Integer.toString(next))),
			() -> Messaging.send(player, plugin
				.getConfig()
				.getString("messages.claim-tier-strictest", "&8You're already on the strictest tier for your footprint.")));
		return true;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		// Only the first argument is completed, by prefix; an empty prefix matches all four names,
		// and sorting gives boundary, chunks, info, tier.
		if (args.length == 1) {
			String prefix = args[0].toLowerCase(Locale.ROOT);
			List<String> out = new ArrayList<>();
			if (SUB_BOUNDARY.startsWith(prefix)) {
				out.add(SUB_BOUNDARY);
			}
			if (SUB_INFO.startsWith(prefix)) {
				out.add(SUB_INFO);
			}
			if (SUB_CHUNKS.startsWith(prefix)) {
				out.add(SUB_CHUNKS);
			}
			if (SUB_TIER.startsWith(prefix)) {
				out.add(SUB_TIER);
			}
			Collections.sort(out);
			return out;
		}
		// Returning an empty list rather than null stops Bukkit from offering its default
		// player-name suggestions for later arguments.
		return Collections.emptyList();
	}
}
