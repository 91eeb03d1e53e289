// Stand-in for the Paper server console (no Paper server can be had here): starts the stand-in
// server, loads the plugin that plugin.yml names, and takes one line for each thing a server
// console or a player's client does. `help` lists the lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Reads lines in main and hands each to run, which either dispatches a player's slash command,
 * acts on a player or the server directly, or builds a Bukkit event, passes it through the plugin
 * manager and applies the outcome only if no listener cancelled it. Unknown player or world names
 * throw IllegalArgumentException, and main prints any RuntimeException and keeps reading until
 * stop or the end of input.
 */
public final class Console {
    static final String HELP = """
            Lines (coordinates are block positions; a player acts in the world they stand in):
              stop                                   disable the plugin and exit
              tick <n>                               let n ticks pass (20 a second)
              join <player> [world]                  a player joins (first join: at world spawn)
              quit <player>                          a player leaves
              op <player> | perm <player> <node> <true|false> | gamemode <player> <mode>
              <player> /<command> [args]             a player types a command
              tab <player|console> /<command> [args] tab completion of the last word
              move <player> <x> <y> <z>              walk to a position
              tp <player> <x> <y> <z> [world]        /tp by the console
              pearl|chorus <player> <x> <y> <z>      ender pearl or chorus fruit teleport
              give <player> <material> [amount] [enchantment level]   put an item in the main hand
                                                     (armor goes to its empty armor slot)
              inv <player>                           show a player's inventory
              click <player> <x> <y> <z>             right-click a block with the held item
              hit|shoot <attacker> <victim> [damage] melee hit, or an arrow
              kill <killer> <victim>                 a hit that kills
              break <player> <x> <y> <z> | place <player> <x> <y> <z> <material>
              tnt <player> <x> <y> <z>               TNT lit by a player explodes there
              creeper <x> <y> <z> [world]            a creeper explodes there
              burn <x> <y> <z> [world]               fire tries to burn a block
              anything else                          a console command, e.g. tpvp reload""";

    private static final String[] ARMOR = {"_BOOTS", "_LEGGINGS", "_CHESTPLATE", "_HELMET"};

    private final Server server;
    private final List<String> consoleMessages = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public void sendMessage(Component message) {
            String text = Server.plain(message);
            consoleMessages.add(text);
            server.print("[console] " + text);
        }

        public boolean hasPermission(String node) {
            return true;
        }
    };

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"));
        server.loadPlugin(Console.class.getClassLoader());
        Console console = new Console(server);
        System.out.println("Stand-in server ready; type help for the lines it takes.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                console.run(line);
            } catch (RuntimeException e) {
                System.out.println("? " + e.getMessage() + " (type help)");
            }
        }
        server.shutdown();
    }

    /** Messages the console sender was sent, as plain text. */
    public List<String> consoleMessages() {
        return consoleMessages;
    }

    /** Runs one console line. */
    public void run(String line) {
        String[] a = line.trim().split(" +");
        if (a[0].isEmpty()) {
            return;
        }
        if (a.length > 1 && a[1].startsWith("/")) {
            server.dispatchCommand(player(a[0]), line.trim().substring(a[0].length()).trim());
            return;
        }
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "help" -> System.out.println(HELP);
            case "tick" -> server.tick(Integer.parseInt(a[1]));
            case "join" -> server.join(a[1], a.length > 2 ? world(a[2]) : world("world"));
            case "quit" -> server.quit(player(a[1]));
            case "op" -> player(a[1]).setOp(true);
            case "perm" -> player(a[1]).setPermission(a[2], Boolean.parseBoolean(a[3]));
            case "gamemode" -> player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
            case "tab" -> {
                CommandSender who = a[1].equalsIgnoreCase("console") ? console : player(a[1]);
                // Trailing spaces are kept: "/claim " completes the first argument.
                server.print("tab: " + server.tabComplete(who, line.replaceFirst("^\\s*\\S+\\s+\\S+\\s+", "")));
            }
            case "move" -> move(player(a[1]), at(player(a[1]).getWorld(), a, 2));
            case "tp" -> player(a[1]).teleport(at(a.length > 5 ? world(a[5]) : player(a[1]).getWorld(), a, 2),
                    TeleportCause.COMMAND);
            case "pearl", "chorus" -> player(a[1]).teleport(at(player(a[1]).getWorld(), a, 2),
                    a[0].equalsIgnoreCase("pearl") ? TeleportCause.ENDER_PEARL : TeleportCause.CHORUS_FRUIT);
            case "give" -> give(player(a[1]), a);
            case "inv" -> {
                ItemStack[] items = player(a[1]).getInventory().getContents();
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        server.print(a[1] + " slot " + i + ": " + items[i]);
                    }
                }
            }
            case "click" -> click(player(a[1]), block(player(a[1]).getWorld(), a, 2));
            case "hit" -> player(a[2]).damage(a.length > 3 ? Double.parseDouble(a[3]) : 4, player(a[1]));
            case "shoot" -> player(a[2]).damage(a.length > 3 ? Double.parseDouble(a[3]) : 4,
                    new Projectile(player(a[1]), player(a[1]).getEyeLocation()));
            case "kill" -> player(a[2]).damage(player(a[2]).getHealth(), player(a[1]));
            case "break" -> breakBlock(player(a[1]), block(player(a[1]).getWorld(), a, 2));
            case "place" -> place(player(a[1]), block(player(a[1]).getWorld(), a, 2),
                    Material.valueOf(a[5].toUpperCase(Locale.ROOT)));
            case "tnt" -> {
                Block b = block(player(a[1]).getWorld(), a, 2);
                explode(new TNTPrimed(player(a[1]), b.getLocation()), b);
            }
            case "creeper" -> {
                Block b = block(a.length > 4 ? world(a[4]) : world("world"), a, 1);
                explode(new Creeper(b.getLocation()), b);
            }
            case "burn" -> burn(block(a.length > 4 ? world(a[4]) : world("world"), a, 1));
            default -> server.dispatchCommand(console, line);
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) {
            throw new IllegalArgumentException("no online player " + name);
        }
        return p;
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return w;
    }

    private static Location at(World w, String[] a, int i) {
        return new Location(w, Double.parseDouble(a[i]), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]));
    }

    private static Block block(World w, String[] a, int i) {
        return w.getBlockAt(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    /**
     * Fires one PlayerMoveEvent for the whole jump, unlike a real server, which fires a stream of
     * small moves as the client walks; yaw and pitch are kept from the old location.
     */
    private void move(Player p, Location to) {
        Location from = p.getLocation();
        Location dest = new Location(to.getWorld(), to.getX(), to.getY(), to.getZ(), from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, dest);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(p.getName() + "'s move was cancelled; still at " + from);
            return;
        }
        p.setLocation(dest);
        server.print(p.getName() + " moved to " + dest);
    }

    private void give(Player p, String[] a) {
        ItemStack item = new ItemStack(Material.valueOf(a[2].toUpperCase(Locale.ROOT)),
                a.length > 3 ? Integer.parseInt(a[3]) : 1);
        if (a.length > 5) {
            item.addUnsafeEnchantment(Enchantment.getByName(a[4]), Integer.parseInt(a[5]));
        }
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < ARMOR.length; i++) {
            if (item.getType().name().endsWith(ARMOR[i]) && inv.getItem(36 + i) == null) {
                inv.setItem(36 + i, item);
                server.print(p.getName() + " wears " + item);
                return;
            }
        }
        ItemStack held = inv.getItem(0);
        for (int i = 1; held != null && i < 36; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, held);
                held = null;
            }
        }
        inv.setItem(0, item);
        server.print(p.getName() + " holds " + item);
    }

    /**
     * Tills grass or dirt under any hoe without checking the block above and without wearing the
     * hoe, unlike vanilla, which tills only when the space above is air.
     */
    private void click(Player p, Block b) {
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, b);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(p.getName() + "'s click on " + b + " was cancelled");
        } else if (p.getInventory().getItemInMainHand().getType().name().endsWith("_HOE")
                && (b.getType() == Material.GRASS_BLOCK || b.getType() == Material.DIRT)) {
            b.setType(Material.FARMLAND);
            server.print(p.getName() + " tilled " + b);
        } else {
            server.print(p.getName() + " right-clicked " + b);
        }
    }

    /**
     * Sets the block to air with no drops and no tool wear, unlike a real survival-mode break.
     */
    private void breakBlock(Player p, Block b) {
        BlockBreakEvent event = new BlockBreakEvent(b, p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(p.getName() + "'s break of " + b + " was cancelled");
            return;
        }
        server.print(p.getName() + " broke " + b);
        b.setType(Material.AIR);
    }

    private void place(Player p, Block b, Material type) {
        BlockPlaceEvent event = new BlockPlaceEvent(b, p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(p.getName() + "'s placing of " + type + " was cancelled");
            return;
        }
        b.setType(type);
        server.print(p.getName() + " placed " + b);
    }

    /** Every non-air block but bedrock within 3 blocks breaks unless a listener spares it. */
    private void explode(Entity source, Block center) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    Block b = center.getWorld().getBlockAt(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    // A fixed sphere of radius 3 ignores blast resistance, unlike a real
                    // explosion, whose rays lose strength in each block they pass. For example,
                    // offsets 2, 2, 1 give 4 + 4 + 1 = 9 and the block is inside, while 2, 2, 2
                    // give 12 and it is left out.
                    if (dx * dx + dy * dy + dz * dz <= 9 && !b.getType().isAir() && b.getType() != Material.BEDROCK) {
                        blocks.add(b);
                    }
                }
            }
        }
        int total = blocks.size();
        EntityExplodeEvent event = new EntityExplodeEvent(source, blocks);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("the explosion at " + center.getLocation() + " was cancelled");
            return;
        }
        event.blockList().forEach(b -> b.setType(Material.AIR));
        server.print("explosion at " + center.getLocation() + ": " + event.blockList().size() + " blocks broke, "
                + (total - event.blockList().size()) + " spared");
    }

    private void burn(Block b) {
        BlockBurnEvent event = new BlockBurnEvent(b);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("fire spared " + b);
            return;
        }
        server.print("fire burned " + b);
        b.setType(Material.AIR);
    }
}
