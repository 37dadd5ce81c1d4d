/*
 * Stand-in for the game server, not the real game: it lets the app and its tests sign in and play.
 * It speaks JSON lines over TCP, as Session does: the client writes one request object a line, a
 * {"login", "password", "version"} sign-in first and then {"command": "/look"} and the like, and
 * reads one reply object a line. The world (rooms, exits and their refusals, monsters, items,
 * shops, skills, quests, accounts) is read from the JSON file named on the command line;
 * stubs/world.json is a small default. Each reply carries "message" and the player's current view.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=lol.luls.nightmist.stubs.GameServer -Dexec.args="stubs/world.json 7070"
 */
package lol.luls.nightmist.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameServer implements Closeable {
    private static final List<String> SLOTS = Arrays.asList("weapon", "helmet", "shield", "amulet", "boots", "gloves", "bracers", "armor");
    private final JSONObject world;
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /** Live monster instances by room, and items lying on the ground by room. */
    private final Map<String, List<JSONObject>> mobs = new HashMap<>();
    private final Map<String, JSONArray> ground = new HashMap<>();
    private int nextId = 1000;

    public GameServer(JSONObject world, int port) throws Exception {
        this.world = world;
        for (Iterator<String> ids = world.getJSONObject("rooms").keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject room = world.getJSONObject("rooms").getJSONObject(id);
            List<JSONObject> live = new ArrayList<>();
            JSONArray defs = room.optJSONArray("mobs");
            for (int i = 0; defs != null && i < defs.length(); i++) live.add(spawn(new JSONObject(defs.getJSONObject(i).toString())));
            mobs.put(id, live);
            JSONArray items = new JSONArray();
            JSONArray keys = room.optJSONArray("items");
            for (int i = 0; keys != null && i < keys.length(); i++) items.put(instance(keys.getString(i)));
            ground.put(id, items);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "game-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        JSONObject world = new JSONObject(new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "stubs/world.json")), StandardCharsets.UTF_8));
        GameServer game = new GameServer(world, args.length > 1 ? Integer.parseInt(args[1]) : 7070);
        System.out.println("Game stand-in listening on localhost:" + game.port());
        Thread.currentThread().join();
    }

    public int port() { return server.getLocalPort(); }

    /** Drops every open connection, as a lost network would. */
    public void drop() throws Exception { for (Socket client : clients) client.close(); }

    @Override public void close() {
        try { server.close(); drop(); } catch (Exception ignored) { }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "game-client");
                thread.setDaemon(true);
                thread.start();
            } catch (Exception closed) { return; }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            JSONObject player = null;
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject request = new JSONObject(line), reply;
                synchronized (this) {
                    if (request.has("login")) {
                        player = null;
                        JSONObject account = world.getJSONObject("accounts").optJSONObject(request.getString("login"));
                        if (!world.optString("version").equals(request.optString("version")))
                            reply = refuse("Client version " + request.optString("version") + " is not supported.");
                        else if (account == null || !account.optString("password").equals(request.optString("password")))
                            reply = refuse("Invalid username or password.");
                        else {
                            player = account.getJSONObject("character");
                            for (String list : Arrays.asList("inventory", "skills", "questsDone")) if (!player.has(list)) player.put(list, new JSONArray());
                            for (String map : Arrays.asList("equipped", "quests", "questGivers")) if (!player.has(map)) player.put(map, new JSONObject());
                            if (!player.has("room")) player.put("room", world.getString("start"));
                            // A world file may name items by key; the account then holds instances.
                            JSONArray carried = player.getJSONArray("inventory");
                            for (int i = 0; i < carried.length(); i++) if (carried.opt(i) instanceof String) carried.put(i, instance(carried.getString(i)));
                            JSONObject worn = player.getJSONObject("equipped");
                            for (String slot : worn.keySet()) if (worn.opt(slot) instanceof String) worn.put(slot, instance(worn.getString(slot)));
                            reply = view(player, new JSONObject().put("ok", true).put("message", "Welcome back, " + player.optString("name") + "."));
                        }
                    } else if (player == null) reply = refuse("Sign in first.");
                    else reply = view(player, command(player, request.optString("command").trim()));
                }
                out.println(reply);
            }
        } catch (Exception ignored) {
            // A closed connection ends this client.
        } finally { clients.remove(client); }
    }

    private static JSONObject refuse(String message) throws Exception { return new JSONObject().put("ok", false).put("message", message); }
    private static JSONObject done(String message) throws Exception { return new JSONObject().put("ok", true).put("message", message); }

    private JSONObject command(JSONObject me, String text) throws Exception {
        regenerate(me);
        String verb = text.split(" ")[0].toLowerCase(Locale.ROOT);
        String arg = text.substring(verb.length()).trim();
        String roomId = me.getString("room");
        JSONObject room = world.getJSONObject("rooms").getJSONObject(roomId);
        JSONObject result;
        switch (verb) {
            case "/look": result = done(""); break;
            case "/go": return go(me, room, arg);
            case "/attack": result = attack(me, mob(roomId, arg), null); break;
            case "/cast": result = cast(me, arg); break;
            case "/get": result = get(me, arg); break;
            case "/lookat": result = lookAt(me, arg); break;
            case "/equip": result = equip(me, arg); break;
            case "/buy": result = buy(me, room, arg); break;
            case "/sell": result = sell(me, room, arg); break;
            case "/withdraw": result = withdraw(me, arg); break;
            case "/train": result = train(me, room); break;
            case "/stat": result = stat(me, arg); break;
            case "/talk": result = talk(me, arg); break;
            case "/accept": result = accept(me, arg); break;
            case "/turnin": result = turnIn(me, arg); break;
            case "/rest": result = rest(me, room); break;
            case "/use": result = use(me, arg); break;
            case "/daily": result = daily(me); break;
            default: result = refuse("Unknown command: " + verb);
        }
        return aggression(me, result);
    }

    private JSONObject daily(JSONObject me) throws Exception {
        if (me.optBoolean("dailyClaimed")) return refuse("You have already claimed today's reward.");
        me.put("dailyClaimed", true);
        gain(me, "gold", 50);
        return done("Daily reward claimed: 50 gold.");
    }

    /** Stamina, HP and mana come back by one point each regenSeconds. */
    private void regenerate(JSONObject me) throws Exception {
        long now = System.currentTimeMillis(), step = world.optLong("regenSeconds", 5) * 1000L;
        long last = me.optLong("regenAt", now), ticks = (now - last) / step;
        if (ticks <= 0) { me.put("regenAt", last); return; }
        me.put("regenAt", last + ticks * step);
        for (String field : Arrays.asList("stamina", "hp", "mp")) {
            String max = "max" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
            me.put(field, (int) Math.min(me.optInt(max), me.optInt(field) + ticks));
        }
    }

    private static boolean gain(JSONObject me, String field, int amount) throws Exception { me.put(field, me.optInt(field) + amount); return true; }

    private JSONObject go(JSONObject me, JSONObject room, String direction) throws Exception {
        JSONObject exit = room.getJSONObject("exits").optJSONObject(direction);
        if (exit == null) return refuse("You can't go that way.");
        JSONArray allow = exit.optJSONArray("allow");
        boolean allowed = allow != null && allow.toString().toLowerCase(Locale.ROOT).contains("\"" + me.optString("characterClass").toLowerCase(Locale.ROOT) + "\"");
        if (exit.has("refuse") && !allowed) return refuse(exit.getString("refuse"));
        if (me.optInt("stamina") <= 0) return refuse("You are too exhausted to move.");
        me.put("stamina", me.optInt("stamina") - 1);
        me.put("hunger", Math.max(0, me.optInt("hunger", 100) - world.optInt("hungerPerMove", 1)));
        me.put("thirst", Math.max(0, me.optInt("thirst", 100) - world.optInt("hungerPerMove", 1)));
        me.put("room", exit.getString("to"));
        return aggression(me, done("You go " + direction + " to " + world.getJSONObject("rooms").getJSONObject(exit.getString("to")).optString("name") + "."));
    }

    /** Living aggressive monsters in the player's room strike after each action. */
    private JSONObject aggression(JSONObject me, JSONObject result) throws Exception {
        String roomId = me.getString("room");
        for (JSONObject mob : mobs.get(roomId)) {
            if (!roomId.equals(me.getString("room"))) break;
            if (alive(mob) && "aggressive".equals(mob.optString("aggroType"))) result.put("message", result.optString("message") + " " + strike(me, mob));
        }
        return result;
    }

    private String strike(JSONObject me, JSONObject mob) throws Exception {
        int armor = 0;
        for (String slot : SLOTS) { JSONObject worn = me.getJSONObject("equipped").optJSONObject(slot); if (worn != null) armor += def(worn).optInt("armorBase"); }
        int damage = Math.max(1, mob.optInt("damage", 1) - armor / 2);
        me.put("hp", me.optInt("hp") - damage);
        String text = "The " + mob.optString("name") + " hits you for " + damage + ".";
        if (me.optInt("hp") > 0) return text;
        me.put("hp", me.optInt("maxHp")).put("room", world.getString("start"));
        return text + " You have died.";
    }

    private JSONObject mob(String roomId, String idOrName) {
        for (JSONObject mob : mobs.get(roomId))
            if (mob.optString("mobId").equals(idOrName) || mob.optString("name").equalsIgnoreCase(idOrName)) return mob;
        return null;
    }

    private boolean alive(JSONObject mob) throws Exception {
        if ("dead".equals(mob.optString("status")) && System.currentTimeMillis() >= mob.optLong("respawnAt")) spawn(mob);
        return !"dead".equals(mob.optString("status"));
    }

    private JSONObject spawn(JSONObject mob) throws Exception {
        return mob.put("mobId", String.valueOf(nextId++)).put("hp", mob.optInt("maxHp", 1)).put("status", "alive");
    }

    private JSONObject attack(JSONObject me, JSONObject mob, JSONObject skill) throws Exception {
        if (mob == null || !alive(mob) || mob.optBoolean("isNpc")) return refuse("There is no such target here.");
        int damage = skill != null ? skill.optInt("damage") : 1 + me.optInt("str") / 4
                + (me.getJSONObject("equipped").has("weapon") ? def(me.getJSONObject("equipped").getJSONObject("weapon")).optInt("baseDamage") : 0);
        mob.put("hp", mob.optInt("hp") - damage);
        String text = (skill != null ? "Your " + skill.optString("name") : "You") + " hit the " + mob.optString("name") + " for " + damage + ".";
        if (mob.optInt("hp") > 0) return done(text + ("passive".equals(mob.optString("aggroType")) ? "" : " " + strike(me, mob)));
        mob.put("status", "dead").put("respawnAt", System.currentTimeMillis() + mob.optLong("respawnSeconds", 60) * 1000L);
        gain(me, "experience", mob.optInt("xp"));
        gain(me, "gold", mob.optInt("gold"));
        JSONArray drops = mob.optJSONArray("drops");
        for (int i = 0; drops != null && i < drops.length(); i++) ground.get(me.getString("room")).put(instance(drops.getString(i)));
        JSONObject active = me.getJSONObject("quests");
        for (Iterator<String> ids = active.keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (world.getJSONObject("quests").getJSONObject(id).optString("kill").equals(mob.optString("templateId"))) active.put(id, active.getInt(id) + 1);
        }
        return done(text + " You slay the " + mob.optString("name") + " (+" + mob.optInt("xp") + " XP).");
    }

    private JSONObject cast(JSONObject me, String arg) throws Exception {
        JSONObject skill = null;
        for (Iterator<String> names = world.getJSONObject("skills").keys(); names.hasNext(); ) {
            String name = names.next();
            if (arg.toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && me.getJSONArray("skills").toString().contains("\"" + name + "\""))
                skill = world.getJSONObject("skills").getJSONObject(name).put("name", name);
        }
        if (skill == null) return refuse("You do not know that skill.");
        if (me.optInt("mp") < skill.optInt("manaCost") || me.optInt("stamina") < skill.optInt("staminaCost") || me.optInt("hp") <= skill.optInt("hpCost"))
            return refuse("You do not have enough energy to use " + skill.getString("name") + ".");
        me.put("mp", me.optInt("mp") - skill.optInt("manaCost")).put("hp", me.optInt("hp") - skill.optInt("hpCost"))
                .put("stamina", me.optInt("stamina") - skill.optInt("staminaCost"));
        if ("self".equals(skill.optString("castTarget"))) {
            me.put("hp", Math.min(me.optInt("maxHp"), me.optInt("hp") + skill.optInt("heal")));
            return done("Your " + skill.getString("name") + " restores " + skill.optInt("heal") + " HP.");
        }
        return attack(me, mob(me.getString("room"), arg.substring(skill.getString("name").length()).trim()), skill);
    }

    private JSONObject def(JSONObject item) throws Exception { return world.getJSONObject("items").getJSONObject(item.getString("itemId")); }

    private JSONObject instance(String key) throws Exception {
        JSONObject def = world.getJSONObject("items").getJSONObject(key);
        return new JSONObject().put("id", String.valueOf(nextId++)).put("itemId", key).put("name", def.getString("name"))
                .put("itemType", def.optString("itemType")).put("quantity", 1)
                .put("questItem", def.optBoolean("questItem")).put("consumable", def.optBoolean("consumable"));
    }

    private static JSONObject take(JSONArray items, String idOrName, boolean remove) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item.optString("id").equals(idOrName) || item.optString("name").equalsIgnoreCase(idOrName)) {
                if (remove) items.remove(i);
                return item;
            }
        }
        return null;
    }

    private JSONObject get(JSONObject me, String id) throws Exception {
        JSONObject item = take(ground.get(me.getString("room")), id, true);
        if (item == null) return refuse("That is not here.");
        me.getJSONArray("inventory").put(item);
        return done("You pick up " + item.getString("name") + ".");
    }

    private JSONObject lookAt(JSONObject me, String arg) throws Exception {
        JSONObject found = take(me.getJSONArray("inventory"), arg, false);
        if (found == null) found = take(ground.get(me.getString("room")), arg, false);
        for (String slot : me.getJSONObject("equipped").keySet()) {
            JSONObject worn = me.getJSONObject("equipped").getJSONObject(slot);
            if (found == null && (worn.optString("id").equals(arg) || worn.optString("name").equalsIgnoreCase(arg))) found = worn;
        }
        JSONObject shop = shop(world.getJSONObject("rooms").getJSONObject(me.getString("room")));
        for (int i = 0; found == null && shop != null && i < shop.getJSONArray("stock").length(); i++) {
            String key = shop.getJSONArray("stock").getJSONObject(i).getString("item");
            if (key.equals(arg) || world.getJSONObject("items").getJSONObject(key).getString("name").equalsIgnoreCase(arg))
                found = new JSONObject().put("itemId", key).put("name", world.getJSONObject("items").getJSONObject(key).getString("name"));
        }
        if (found != null) {
            JSONObject item = new JSONObject(def(found).toString()).put("itemId", found.getString("itemId"));
            if (found.has("id")) item.put("id", found.getString("id"));
            return done("You look at " + item.getString("name") + ".").put("item", item);
        }
        JSONObject npc = mob(me.getString("room"), arg);
        if (npc == null) return refuse("You see nothing like that here.");
        if (offers(me, npc).length() > 0 || ready(me, npc).length() > 0) {
            me.getJSONObject("questGivers").put(npc.getString("templateId"), true);
            return done(npc.getString("name") + " looks like they have a task for you.");
        }
        return done("You see " + npc.getString("name") + ".");
    }

    private String slot(JSONObject me, String type) throws Exception {
        String canonical = type.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        if (canonical.contains("armo")) return "armor";
        if (canonical.equals("ring") || canonical.equals("bracelet")) {
            int count = canonical.equals("ring") ? 4 : 2;
            for (int i = 1; i <= count; i++) if (!me.getJSONObject("equipped").has(canonical + "_" + i)) return canonical + "_" + i;
            return canonical + "_1";
        }
        return SLOTS.contains(canonical) ? canonical : null;
    }

    private JSONObject equip(JSONObject me, String id) throws Exception {
        JSONObject item = take(me.getJSONArray("inventory"), id, false);
        if (item == null) return refuse("You are not carrying that.");
        JSONObject def = def(item);
        String slot = slot(me, item.optString("itemType"));
        if (slot == null) return refuse("You cannot equip that.");
        if (def.optInt("levelRequired", 1) > me.optInt("level")) return refuse("You are not experienced enough to use that.");
        JSONArray classes = def.optJSONArray("allowedClasses");
        if (classes != null && classes.length() > 0 && !classes.toString().toLowerCase(Locale.ROOT).contains("\"" + me.optString("characterClass").toLowerCase(Locale.ROOT) + "\""))
            return refuse("Your class cannot use that.");
        take(me.getJSONArray("inventory"), id, true);
        JSONObject previous = me.getJSONObject("equipped").optJSONObject(slot);
        if (previous != null) me.getJSONArray("inventory").put(previous);
        me.getJSONObject("equipped").put(slot, item);
        return done("You equip " + item.getString("name") + ".");
    }

    private JSONObject shop(JSONObject room) throws Exception {
        return room.has("shopId") ? world.getJSONObject("shops").optJSONObject(room.getString("shopId")) : null;
    }

    private JSONObject buy(JSONObject me, JSONObject room, String key) throws Exception {
        JSONObject shop = shop(room);
        if (shop == null) return refuse("There is no shop here.");
        for (int i = 0; i < shop.getJSONArray("stock").length(); i++) {
            JSONObject offer = shop.getJSONArray("stock").getJSONObject(i);
            if (!offer.getString("item").equals(key)) continue;
            if (offer.optInt("stock", 1) <= 0) return refuse("Sold out.");
            if (me.optInt("gold") < offer.getInt("price")) return refuse("You cannot afford that.");
            me.put("gold", me.optInt("gold") - offer.getInt("price"));
            offer.put("stock", offer.optInt("stock", 1) - 1);
            JSONObject item = instance(key);
            me.getJSONArray("inventory").put(item);
            return done("You buy " + item.getString("name") + " for " + offer.getInt("price") + " gold.");
        }
        return refuse("The shop does not sell that.");
    }

    private JSONObject sell(JSONObject me, JSONObject room, String id) throws Exception {
        JSONObject shop = shop(room);
        if (shop == null) return refuse("There is no shop here.");
        JSONObject item = take(me.getJSONArray("inventory"), id, false);
        if (item == null) return refuse("You are not carrying that.");
        int price = shop.getJSONObject("buys").optInt(item.getString("itemId"));
        if (price <= 0) return refuse("The shop does not buy that.");
        take(me.getJSONArray("inventory"), id, true);
        gain(me, "gold", price);
        return done("You sell " + item.getString("name") + " for " + price + " gold.");
    }

    private JSONObject withdraw(JSONObject me, String amount) throws Exception {
        int gold = Integer.parseInt(amount);
        if (gold <= 0 || gold > me.optInt("bankGold")) return refuse("Your bank does not hold that much.");
        me.put("bankGold", me.optInt("bankGold") - gold);
        gain(me, "gold", gold);
        return done("You withdraw " + gold + " gold.");
    }

    private JSONObject train(JSONObject me, JSONObject room) throws Exception {
        if (!room.optBoolean("trainer")) return refuse("There is no trainer here.");
        JSONArray levels = world.getJSONArray("levels");
        int level = me.optInt("level");
        if (level >= levels.length() || me.optLong("experience") < levels.getLong(level)) return refuse("You need more experience to train.");
        me.put("level", level + 1).put("maxHp", me.optInt("maxHp") + 10).put("hp", me.optInt("maxHp") + 10);
        gain(me, "unspentStatPoints", 2);
        return done("You train and reach level " + (level + 1) + "!");
    }

    private JSONObject stat(JSONObject me, String stat) throws Exception {
        String field = stat.equals("int") ? "intStat" : stat;
        if (!Arrays.asList("str", "intStat", "dex", "con", "wis", "cha").contains(field)) return refuse("Unknown stat.");
        if (me.optInt("unspentStatPoints") <= 0) return refuse("You have no stat points.");
        gain(me, "unspentStatPoints", -1);
        gain(me, field, 1);
        return done("Your " + stat + " rises to " + me.optInt(field) + ".");
    }

    private JSONArray offers(JSONObject me, JSONObject npc) throws Exception { return quests(me, npc, false); }
    private JSONArray ready(JSONObject me, JSONObject npc) throws Exception { return quests(me, npc, true); }

    /** Quests this NPC gives that the player has not taken, or, with ready, has finished. */
    private JSONArray quests(JSONObject me, JSONObject npc, boolean ready) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject all = world.getJSONObject("quests"), active = me.getJSONObject("quests");
        for (Iterator<String> ids = all.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject quest = all.getJSONObject(id);
            if (!quest.optString("npc").equals(npc.optString("templateId")) || me.getJSONArray("questsDone").toString().contains("\"" + id + "\"")) continue;
            boolean taken = active.has(id), finished = taken && active.getInt(id) >= quest.optInt("count");
            if (ready ? finished : !taken) out.put(new JSONObject().put("id", id).put("name", quest.getString("name")));
        }
        return out;
    }

    private JSONObject talk(JSONObject me, String arg) throws Exception {
        JSONObject npc = mob(me.getString("room"), arg);
        if (npc == null || !npc.optBoolean("isNpc")) return refuse("There is nobody like that here.");
        return done(npc.getString("name") + " greets you.").put("dialog", new JSONObject().put("npc", npc.getString("name"))
                .put("offers", offers(me, npc)).put("ready", ready(me, npc)));
    }

    private JSONObject questNpc(JSONObject me, String id, boolean ready) throws Exception {
        for (JSONObject npc : mobs.get(me.getString("room")))
            if (npc.optBoolean("isNpc") && quests(me, npc, ready).toString().contains("\"" + id + "\"")) return npc;
        return null;
    }

    private JSONObject accept(JSONObject me, String id) throws Exception {
        if (questNpc(me, id, false) == null) return refuse("Nobody here offers that quest.");
        me.getJSONObject("quests").put(id, 0);
        return done("You accept the quest " + world.getJSONObject("quests").getJSONObject(id).getString("name") + ".");
    }

    private JSONObject turnIn(JSONObject me, String id) throws Exception {
        if (questNpc(me, id, true) == null) return refuse("That quest is not ready to turn in here.");
        JSONObject quest = world.getJSONObject("quests").getJSONObject(id);
        me.getJSONObject("quests").remove(id);
        me.getJSONArray("questsDone").put(id);
        gain(me, "experience", quest.optInt("xp"));
        gain(me, "gold", quest.optInt("gold"));
        return done("You complete " + quest.getString("name") + " (+" + quest.optInt("xp") + " XP).");
    }

    private JSONObject rest(JSONObject me, JSONObject room) throws Exception {
        if (!Arrays.asList("tavern", "pub").contains(room.optString("roomType"))) return refuse("You can only rest at a tavern.");
        if (me.optInt("gold") < 100) return refuse("Resting costs 100 gold.");
        gain(me, "gold", -100);
        me.put("hp", me.optInt("maxHp")).put("mp", me.optInt("maxMp"));
        return done("You rest and recover fully.");
    }

    private JSONObject use(JSONObject me, String arg) throws Exception {
        JSONObject item = take(me.getJSONArray("inventory"), arg, false);
        if (item == null) return refuse("You are not carrying that.");
        JSONObject restores = def(item).optJSONObject("restores");
        if (restores == null) return refuse("You cannot use that.");
        take(me.getJSONArray("inventory"), arg, true);
        for (String field : restores.keySet()) {
            int max = field.equals("hp") ? me.optInt("maxHp") : 100;
            me.put(field, Math.min(max, me.optInt(field) + restores.getInt(field)));
        }
        return done("You use " + item.getString("name") + ".");
    }

    private JSONObject view(JSONObject me, JSONObject reply) throws Exception {
        JSONObject character = new JSONObject(me.toString());
        for (String hidden : Arrays.asList("room", "inventory", "skills", "quests", "questsDone", "questGivers", "regenAt", "dailyClaimed"))
            character.remove(hidden);
        String roomId = me.getString("room");
        JSONObject def = world.getJSONObject("rooms").getJSONObject(roomId);
        JSONObject room = new JSONObject().put("id", roomId).put("name", def.getString("name"))
                .put("zoneName", def.optString("zoneName")).put("roomType", def.optString("roomType", "street"))
                .put("pvp", def.optBoolean("pvp")).put("items", ground.get(roomId));
        if (def.has("shopId")) room.put("shopId", def.getString("shopId"));
        JSONArray exits = new JSONArray();
        for (String direction : def.getJSONObject("exits").keySet())
            exits.put(new JSONObject().put("direction", direction).put("destinationName",
                    world.getJSONObject("rooms").getJSONObject(def.getJSONObject("exits").getJSONObject(direction).getString("to")).getString("name")));
        room.put("exits", exits);
        JSONArray seen = new JSONArray();
        JSONObject questMobs = new JSONObject();
        for (JSONObject mob : mobs.get(roomId)) {
            alive(mob);
            JSONObject shown = new JSONObject();
            for (String field : Arrays.asList("mobId", "templateId", "name", "level", "hp", "maxHp", "aggroType", "status", "isNpc", "npcType", "questNpcId"))
                if (mob.has(field)) shown.put(field, mob.get(field));
            seen.put(shown.put("ownerId", JSONObject.NULL));
            if (mob.optBoolean("isNpc") && me.getJSONObject("questGivers").has(mob.optString("templateId"))) questMobs.put(mob.getString("mobId"), true);
        }
        room.put("mobs", seen);
        JSONArray skills = new JSONArray();
        for (int i = 0; i < me.getJSONArray("skills").length(); i++) {
            String name = me.getJSONArray("skills").getString(i);
            skills.put(new JSONObject(world.getJSONObject("skills").getJSONObject(name).toString()).put("name", name));
        }
        JSONArray quests = new JSONArray();
        for (String id : me.getJSONObject("quests").keySet()) {
            JSONObject quest = world.getJSONObject("quests").getJSONObject(id);
            int progress = me.getJSONObject("quests").getInt(id);
            quests.put(new JSONObject().put("id", id).put("name", quest.getString("name")).put("target", quest.optString("kill"))
                    .put("progress", progress).put("count", quest.optInt("count")).put("status", progress >= quest.optInt("count") ? "ready" : "active"));
        }
        reply.put("character", character).put("room", room).put("inventory", me.getJSONArray("inventory"))
                .put("skills", skills).put("quests", quests).put("questMobs", questMobs);
        JSONObject shop = shop(def);
        if (shop != null) {
            JSONArray items = new JSONArray();
            for (int i = 0; i < shop.getJSONArray("stock").length(); i++) {
                JSONObject offer = shop.getJSONArray("stock").getJSONObject(i);
                JSONObject item = world.getJSONObject("items").getJSONObject(offer.getString("item"));
                items.put(new JSONObject().put("itemId", offer.getString("item")).put("name", item.getString("name"))
                        .put("itemType", item.optString("itemType")).put("buyPrice", offer.getInt("price")).put("effBuyPrice", offer.getInt("price"))
                        .put("stock", offer.optInt("stock", 1)).put("levelRequired", item.optInt("levelRequired", 1))
                        .put("allowedClasses", item.optJSONArray("allowedClasses") == null ? new JSONArray() : item.getJSONArray("allowedClasses")));
            }
            for (String key : shop.getJSONObject("buys").keySet())
                items.put(new JSONObject().put("itemId", key).put("name", world.getJSONObject("items").getJSONObject(key).getString("name"))
                        .put("effSellPrice", shop.getJSONObject("buys").getInt(key)));
            reply.put("shop", new JSONObject().put("id", def.getString("shopId")).put("name", def.getString("name")).put("items", items));
        }
        return reply;
    }
}
