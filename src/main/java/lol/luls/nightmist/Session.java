/*
 * The game client that plays by itself. It signs in over JSON lines on TCP, keeps the latest view
 * the server sends (character, room, inventory, skills, quests, shop), feeds each room to the
 * WorldMap, and runs one automation step every intervalMs on its own thread, choosing the step
 * through the helpers: recovery, danger, combat, loot, equipment, selling, quests, training and
 * travel, in that order. Every state change and log line goes to the listener, which BotService
 * attaches.
 */
package lol.luls.nightmist;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Signs in, plays and reports; one per BotService. */
public final class Session {
    /** Receives every state change and log line. */
    public interface Listener {
        /**
         * Called from the worker thread and from whichever thread calls start, stop or disconnect,
         * so an implementation must move any UI work onto its own thread.
         */
        void changed(JSONObject state);
        void log(String line);
    }

    /** The server turned the login down; automation stops with its message. */
    private static final class Refused extends RuntimeException {
        /**
         * Kept apart from other runtime errors so that run can catch it before its general handler
         * and report the phase "Sign-in refused".
         */
        Refused(String message) { super(message); }
    }

    /** How long a dangerous room, or the room of a death, is avoided. */
    private static final long DANGER_MS = 10L * 60L * 1000L;
    /**
     * One minute. Multiples serve as back-offs: two minutes for quest skips, five for failed
     * equips and starter weapons, and ten for a shop with nothing to buy.
     */
    private static final long RETRY_MS = 60_000L;
    /**
     * Volatile because setListener replaces it under the lock, while publish and log read it
     * without taking the lock.
     */
    private volatile Listener listener;
    private final File mapFile;
    private final WorldMap map = new WorldMap();
    /**
     * Records exhaustion refusals and the stamina reports from each character update; tick asks it
     * whether to wait and which move to retry.
     */
    private final StaminaWait stamina = new StaminaWait();
    /** Retry and cooldown times keyed "skill:", "gear-look:", "gear-equip:", "gear-shop-look:" and "talk:". */
    private final Map<String, Long> times = new HashMap<>();
    /** Item stats from /lookat, keyed by Gear.key. */
    private final Map<String, JSONObject> stats = new HashMap<>();
    /**
     * Room id mapped to the time until which map.adventure passes over that room, either for its
     * quests or for its hunting.
     */
    private final Map<String, Long> skippedQuests = new HashMap<>(), skippedCombat = new HashMap<>();
    /** Item keys that a visited shop did not quote, NPCs already inspected, items whose keeping was logged. */
    private final Set<String> unsold = new HashSet<>(), inspected = new HashSet<>(), kept = new HashSet<>();
    /**
     * Volatile because the screen thread replaces it through settings() while the worker reads it
     * outside the lock.
     */
    private volatile JSONObject settings = Options.defaults();
    private String username = "", password = "";
    /**
     * Taken and cleared in signIn, so it runs at most once per login call.
     */
    private Runnable authenticated;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    /**
     * At most one worker exists. It sets this back to null as it exits, and start creates a new
     * worker only while the field is null.
     */
    private Thread worker;
    /** Automation wanted: from start until stop, disconnect or a refusal. */
    private volatile boolean wanted;
    /**
     * reconnecting is true while a lost connection waits to be retried; dailyClaimed is set once
     * per Session; recovering holds from below retreatHp until resumeHp.
     */
    private boolean reconnecting, dailyClaimed, recovering;
    /**
     * shop and dialog are null when the last reply carried none; snapshot is the cached map copy,
     * rebuilt only when the map revision changes.
     */
    private JSONObject character = Json.obj(), room = Json.obj(), questMobs = Json.obj(), shop, dialog, snapshot;
    private JSONArray inventory = new JSONArray(), skills = new JSONArray(), quests = new JSONArray();
    private JSONArray wayfindPath = new JSONArray();
    /**
     * previousRoom lets an escape avoid walking straight back; lastReason stops a training reason
     * from being logged twice in a row; readyQuests lists the ready quest ids, each followed by a
     * comma.
     */
    private String phase = "Stopped", previousRoom = "", lastReason = "", readyQuests = "";
    /**
     * steps counts only successful moves, for travelLimit; routeIndex is the position in the
     * configured route. settings() resets both.
     */
    private int steps, routeIndex;
    /**
     * nextHeal is the earliest time the heal command may be sent again; arrivedAt is when the
     * current room was entered, for huntWait.
     */
    private long nextHeal, arrivedAt;

    public Session(Listener listener, File mapFile) {
        this.listener = listener;
        this.mapFile = mapFile;
        // A missing or unreadable map starts empty; the next close writes a fresh one.
        try {
            // Reads the whole file as UTF-8 JSON; close() writes the same format.
            if (mapFile != null && mapFile.isFile()) map.load(Json.parse(new String(Files.readAllBytes(mapFile.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception unreadable) {
            map.load(Json.obj());
        }
    }

    /** The new listener gets the current state at once, so a loaded map shows before Run. */
    public synchronized void setListener(Listener value) {
        // Runs under the lock, so the first state the new listener gets is consistent.
        listener = value;
        publish();
    }

    /** Settings as the screen cleaned them, or as Options.adventure forced them. */
    public synchronized void settings(JSONObject value) {
        settings = value;
        // A new Run restarts the route at its first direction, lets the travel limit count from
        // zero again, and clears any recovery in progress.
        routeIndex = 0;
        steps = 0;
        recovering = false;
    }

    /** The login for the next sign-in; afterAuthentication runs once the server accepts it. */
    public synchronized void login(String username, String password, Runnable afterAuthentication) {
        // A connection signed in as another user is closed so that the next loop signs in again.
        // The same username keeps its connection even if the password has changed.
        if (socket != null && !username.equals(this.username)) closeSocket();
        this.username = username;
        this.password = password;
        authenticated = afterAuthentication;
    }

    public synchronized void start() {
        if (username.isEmpty() || password.isEmpty()) {
            log("Enter a username and password, then Run.");
            publish();
            return;
        }
        // The worker exits on its own once wanted is false, so a thread is created only when no
        // worker exists. An existing worker notices wanted on its next pass.
        wanted = true;
        phase = "Starting";
        if (worker == null) {
            worker = new Thread(this::run, "nightmist-session");
            // A daemon thread does not keep the process alive.
            worker.setDaemon(true);
            worker.start();
        }
        publish();
    }

    /** Ends automation; the connection stays open. */
    public synchronized void stop() {
        wanted = false;
        reconnecting = false;
        phase = socket == null ? "Stopped" : "Connected · automation stopped";
        // Wakes the worker out of its interval or reconnect wait, so it sees wanted is false and
        // exits without finishing the delay.
        notifyAll();
        publish();
    }

    /**
     * Not synchronized: the socket is closed before the lock is taken, so a worker that holds the
     * lock while blocked in readLine gets an IOException and lets go of the lock.
     */
    public void disconnect() {
        wanted = false;
        // Clears the socket field before closing, so later code sees the session as disconnected.
        closeSocket();
        synchronized (this) {
            reconnecting = false;
            phase = "Disconnected";
            notifyAll();
            publish();
        }
    }

    /** Disconnects and saves the map for the next start. */
    public void close() {
        disconnect();
        synchronized (this) {
            // Without a map file there is nothing to save.
            if (mapFile == null) return;
            try {
                Files.write(mapFile.toPath(), map.snapshot().toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException failure) {
                log("The map could not be saved: " + failure.getMessage());
            }
        }
    }

    private void run() {
        // Consecutive connection failures, which set the reconnect delay; reset once a sign-in
        // succeeds.
        int failures = 0;
        while (true) {
            try {
                synchronized (this) {
                    // The only normal exit. worker is cleared under the lock, so a later start
                    // creates a fresh thread.
                    if (!wanted) { worker = null; publish(); return; }
                    // Signs in only when no connection exists, which covers the first pass and
                    // every pass after a lost connection.
                    if (socket == null) signIn();
                    failures = 0;
                    tick();
                    publish();
                    // Waiting releases the lock, so stop and disconnect answer at once.
                    wait(Math.max(50, settings.optInt("intervalMs", 1500)));
                }
            } catch (IOException lost) {
                // Called without the lock, like disconnect, so the worker leaves no half-open
                // socket behind before it decides what to do.
                closeSocket();
                synchronized (this) {
                    // Back to the top of the loop, where the worker exits because wanted is false.
                    if (!wanted) continue;
                    if (!settings.optBoolean("reconnect")) {
                        log("Connection lost: " + lost.getMessage());
                        wanted = false;
                        phase = "Disconnected";
                        continue;
                    }
                    // Delays double from 1 s up to a minute.
                    long delay = Math.min(60_000L, 1000L << Math.min(6, failures++));
                    // failures 0 to 5 give waits of 1, 2, 4, 8, 16 and 32 s. From then on the
                    // shift stops at 6, giving 64 000 ms, which is capped at 60 000 ms.
                    log("Connection lost (" + lost.getMessage() + "); reconnecting in " + delay / 1000 + " s");
                    reconnecting = true;
                    phase = "Reconnecting";
                    publish();
                    // The wait releases the lock, and notifyAll from stop or disconnect cuts it
                    // short; the loop then signs in again or exits.
                    try { wait(delay); } catch (InterruptedException ended) { worker = null; return; }
                }
            } catch (Refused refused) {
                synchronized (this) {
                    // After a refusal the loop goes round once more and exits at the top, because
                    // wanted is now false.
                    log(refused.getMessage());
                    wanted = false;
                    phase = "Sign-in refused";
                }
            } catch (RuntimeException failure) {
                // A fault in one step stops automation with a log line instead of ending the thread unseen.
                synchronized (this) {
                    log("Automation stopped by an error: " + failure);
                    wanted = false;
                    phase = "Stopped after an error";
                }
            } catch (InterruptedException ended) {
                synchronized (this) { worker = null; }
                return;
            }
        }
    }

    private void signIn() throws IOException {
        // "host:4000" splits at the last colon into host and port 4000. With no colon, the host is
        // empty and the whole string is parsed as the port. A port that does not parse throws
        // NumberFormatException, which ends automation with "Stopped after an error".
        String address = settings.optString("server");
        int colon = address.lastIndexOf(':');
        phase = "Signing in";
        publish();
        Socket connection = new Socket();
        // A ten-second connect timeout.
        connection.connect(new InetSocketAddress(address.substring(0, Math.max(0, colon)), Integer.parseInt(address.substring(colon + 1))), 10_000);
        // A read that waits more than 30 s throws SocketTimeoutException, an IOException, so run
        // treats it as a lost connection.
        connection.setSoTimeout(30_000);
        // Assigned before the login exchange, because exchange refuses to write when socket is
        // null.
        socket = connection;
        in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        // Auto-flush is on, so every println sends its request line at once.
        out = new PrintWriter(connection.getOutputStream(), true, StandardCharsets.UTF_8);
        JSONObject reply = exchange(Json.obj("login", username, "password", password, "version", settings.optString("version")), "");
        if (!reply.optBoolean("ok")) {
            closeSocket();
            throw new Refused("Sign-in refused: " + reply.optString("message"));
        }
        log("Signed in as " + username + " to " + address);
        // Cleared before the callback runs, so a callback that throws still does not run twice.
        Runnable callback = authenticated;
        authenticated = null;
        if (callback != null) callback.run();
        // After a reconnect, the resume setting decides whether automation continues, whatever was
        // wanted before the loss.
        if (reconnecting) {
            reconnecting = false;
            wanted = settings.optBoolean("resume");
            log(wanted ? "Reconnected; resuming automation." : "Reconnected; automation stays stopped (Resume automation is off).");
            if (!wanted) phase = "Connected · automation stopped";
        }
    }

    private void closeSocket() {
        // The field is cleared before closing, so other code sees the disconnect even while close
        // is still running.
        Socket open = socket;
        socket = null;
        try { if (open != null) open.close(); } catch (IOException ignored) { }
    }

    private JSONObject send(String command) throws IOException { return exchange(Json.obj("command", command), ""); }

    /** Writes one request line, reads one reply line and takes in the view it carries. */
    private JSONObject exchange(JSONObject request, String direction) throws IOException {
        Socket open = socket;
        if (open == null) throw new IOException("Not connected");
        out.println(request);
        String line = in.readLine();
        if (line == null) throw new IOException("Connection closed by the server");
        JSONObject reply = Json.parse(line);
        long now = System.currentTimeMillis();
        // Captured before the reply replaces the room, to detect a move, record the previous room
        // and place a death.
        String before = room.optString("id");
        String message = MovementNotice.plain(reply.optString("message"));
        // The raw message decides whether anything is logged; the plain version is what gets
        // logged and checked for a death.
        if (!reply.optString("message").isEmpty()) log(message);
        // Each part of the view is replaced only when the reply carries it, so a reply without
        // inventory keeps the old inventory.
        if (reply.has("questMobs")) questMobs = reply.optJSONObject("questMobs");
        if (reply.has("inventory")) inventory = Json.array(reply, "inventory");
        if (reply.has("skills")) skills = Json.array(reply, "skills");
        if (reply.has("quests")) {
            quests = Json.array(reply, "quests");
            // ready becomes the ready ids, each followed by a comma, for example "q1,q7,", and is
            // compared with the last such string.
            StringBuilder ready = new StringBuilder();
            for (int i = 0; i < quests.length(); i++)
                if ("ready".equals(quests.optJSONObject(i).optString("status"))) ready.append(quests.optJSONObject(i).optString("id")).append(',');
            // A newly finished quest sends Adventure back to the quest sites and lets you talk again.
            if (!ready.toString().equals(readyQuests) && ready.length() > 0) {
                skippedQuests.clear();
                times.keySet().removeIf(key -> key.startsWith("talk:"));
            }
            // Stored even when it is empty, so a quest that becomes ready again later counts as a
            // change.
            readyQuests = ready.toString();
        }
        if (reply.has("character")) {
            character = reply.optJSONObject("character");
            // The class and stamina go to the map and the stamina tracker on every character
            // update.
            map.characterClass(character.optString("characterClass"));
            stamina.observe(character.optInt("stamina"), now);
        }
        if (reply.has("room")) {
            room = reply.optJSONObject("room");
            // The shop is replaced along with every room, so a room without a shop leaves shop
            // null.
            shop = reply.optJSONObject("shop");
            // A move is a change of room id. direction goes to the map only for a move, so a reply
            // that stays in the same room records no exit.
            boolean moved = !before.equals(room.optString("id"));
            map.observe(room, before, moved ? direction : "", moved);
            map.encounters(room, questMobs);
            if (shop != null || LootSales.shopRoom(room)) map.markShopRoom(room.optString("id"));
            // The dialog belongs to the previous room's NPCs, so a move clears it.
            if (moved) { arrivedAt = now; dialog = null; previousRoom = before; }
        }
        // Stats from a /lookat reply, keyed as Gear keys them, are what Gear reads to score items.
        if (reply.optJSONObject("item") != null) stats.put(Gear.key(reply.optJSONObject("item")), reply.optJSONObject("item"));
        if (reply.has("dialog")) dialog = reply.optJSONObject("dialog");
        if (message.contains("You have died") && !before.isEmpty()) {
            // The room where you died is avoided for a while, as dangerous rooms are.
            map.avoidRoom(before, DANGER_MS);
            // The death ends any recovery in progress, so recover reconsiders HP from the new
            // character values.
            recovering = false;
            log("Died in " + before + "; avoiding that room for a while");
        }
        return reply;
    }

    private void phase(String value) { phase = value; }

    /**
     * Called from the worker and from start, stop, disconnect and setListener, mostly under the
     * lock, so the listener gets one consistent state.
     */
    private void publish() {
        Listener target = listener;
        if (target == null) return;
        target.changed(Json.obj("running", wanted, "phase", phase, "character", character, "room", room,
                "map", snapshot(), "wayfindPath", wayfindPath));
    }

    /** The map copy is rebuilt only when the map changed; the screen redraws only on a new revision. */
    private JSONObject snapshot() {
        // Rebuilt when nothing is cached or the cached revision differs from the map's, so an
        // unchanged map is never copied twice.
        if (snapshot == null || snapshot.optLong("revision") != map.revision()) snapshot = map.snapshot();
        return snapshot;
    }

    private void log(String line) {
        Listener target = listener;
        if (target != null) target.log(line);
    }

    /**
     * Integer percentage, for example 45 of 120 gives 37. A maximum of 0 or less counts as 100, so
     * an unknown maximum never triggers a retreat or a rest.
     */
    private static int percent(int value, int maximum) { return maximum <= 0 ? 100 : value * 100 / maximum; }
    /**
     * Locale.ROOT keeps lower-casing independent of the device language, for example Turkish
     * dotless i.
     */
    private static String lower(String value) { return value.toLowerCase(Locale.ROOT); }

    /** One automation step: at most one game action besides the replies it reads. */
    private void tick() throws IOException {
        // Each helper below returns true once it has acted, and tick returns at the first one, so
        // the order of these checks is their priority.
        long now = System.currentTimeMillis();
        JSONObject s = settings;
        boolean strict = s.optBoolean("blockPvp");
        // Danger avoidance follows the current settings on every step.
        map.avoidDanger(s.optBoolean("avoidDanger"));
        String here = room.optString("id");
        // Until the server has reported a room, the only step is a look that fetches one.
        if (here.isEmpty()) { send("/look"); return; }
        if (s.optBoolean("daily") && !dailyClaimed) {
            // Set before the command is sent, so the daily reward is claimed at most once per
            // Session, even if this send fails.
            dailyClaimed = true;
            phase("Claiming the daily reward");
            send("/daily");
            return;
        }
        // In a PvP room under blockPvp, no command is sent at all, and the worker simply waits out
        // the interval.
        if (strict && room.optBoolean("pvp")) { phase("Paused in a PvP room"); return; }
        if (s.optBoolean("staminaWait")) {
            if (stamina.waiting(now, character.optInt("stamina"), s.optBoolean("combat"))) {
                // The heartbeat keeps stamina reports coming while gameplay pauses.
                send("/look");
                phase(stamina.status(now));
                return;
            }
            // A stored move is retried only while you still stand in the room it was refused from;
            // otherwise it is dropped.
            stamina.recovered();
            if (stamina.hasMove(here)) {
                String direction = stamina.direction();
                boolean route = stamina.route();
                stamina.clearMove();
                log("Stamina recovered; retrying " + direction);
                move(direction, route, "Retrying " + direction);
                return;
            }
            stamina.clearMove();
        }
        // Recovery comes first, so an HP retreat overrides eating, escaping, fighting and travel.
        if (recover(now, s, strict, here)) return;
        if (needs(s)) return;
        if (s.optBoolean("avoidDanger") && Encounters.dangerous(room, s, character)) {
            // The room is avoided for DANGER_MS whether or not an exit is found. Without an exit,
            // the step goes on to the other actions.
            map.avoidRoom(here, DANGER_MS);
            String exit = map.escape(here, previousRoom, strict);
            if (exit != null) {
                log("Leaving dangerous room " + room.optString("name") + " by " + exit);
                move(exit, false, "Escaping danger");
                return;
            }
        }
        // With fightTravel, a valid target is fought before anything else. Otherwise loot, gear,
        // selling, quests, training and travel go first in that order, and the fight comes only
        // when none of them acted.
        JSONObject target = s.optBoolean("combat") ? target(s) : null;
        if (target != null && s.optBoolean("fightTravel")) { fight(target, s, now); return; }
        if (loot(s) || equip(s, now) || starterWeapon(s, strict, here) || sell(s, strict, here) || buyGear(s, now, strict, here)
                || questing(s, now, here) || train(s, strict, here) || travel(s, now, strict, here)) return;
        if (target != null) fight(target, s, now);
        // Idle: a look keeps the view fresh, so respawns and changes show up.
        else send("/look");
    }

    /** Below retreatHp, and until resumeHp: heal skill, heal command, tavern rest, home, or wait. */
    private boolean recover(long now, JSONObject s, boolean strict, String here) throws IOException {
        int hp = percent(character.optInt("hp"), character.optInt("maxHp"));
        // Hysteresis: with retreatHp 30 and resumeHp 80, HP at 25% sets recovering, and it stays
        // set at 50% until HP reaches 80%.
        if (hp < s.optInt("retreatHp")) recovering = true;
        if (recovering && hp >= s.optInt("resumeHp")) {
            recovering = false;
            // The wayfind line is cleared, since a route home or to a tavern no longer applies.
            wayfindPath = new JSONArray();
            log("HP recovered to " + hp + "%; resuming");
        }
        if (!recovering) {
            // With autoRest, low mana also sends you to a tavern.
            int mana = percent(character.optInt("mp"), character.optInt("maxMp"));
            // The mana rest applies only outside HP recovery, when restMana is above 0, mana is
            // below it, and at least 100 gold is carried.
            return s.optBoolean("autoRest") && s.optInt("restMana") > 0 && mana < s.optInt("restMana")
                    && character.optInt("gold") >= 100 && rest(strict, here, "mana " + mana + "%");
        }
        if (s.optBoolean("autoHealSkill")) {
            // A heal skill comes first; its cooldown is recorded under the key CombatSkills reads.
            JSONObject skill = CombatSkills.heal(skills, character, times, now);
            if (skill != null) {
                cooldown(skill, s, now);
                phase("Healing with " + skill.optString("name"));
                send("/cast " + skill.optString("name"));
                return true;
            }
        }
        if (!s.optString("heal").isEmpty() && now >= nextHeal) {
            // For example, with healSeconds 10 the command may be sent again 10 000 ms later; in
            // between, recovery falls through to the next option.
            nextHeal = now + s.optInt("healSeconds") * 1000L;
            phase("Healing with " + s.optString("heal"));
            send(s.optString("heal"));
            return true;
        }
        if (s.optBoolean("autoRest") && character.optInt("gold") >= 100 && rest(strict, here, "HP " + hp + "%")) return true;
        String home = s.optString("home");
        // Home is used only when it is set, you are elsewhere, and the map knows a first step
        // toward it.
        if (s.optBoolean("returnHome") && !home.isEmpty() && !home.equals(here)) {
            String step = map.path(here, home, strict);
            if (step != null) {
                wayfind(home, strict);
                move(step, false, "Returning home to recover");
                return true;
            }
        }
        // With no way to heal, rest or go home, recovery waits in place with a look that keeps HP
        // reports coming.
        phase("Recovering HP " + hp + "% · resumes at " + s.optInt("resumeHp") + "%");
        send("/look");
        return true;
    }

    /** Rests at the nearest known tavern, walking there by learned routes. */
    private boolean rest(boolean strict, String here, String why) throws IOException {
        // Returns false without a known reachable tavern, so the caller tries its other options.
        String tavern = map.nearestTavern(here, strict);
        if (tavern == null) return false;
        if (tavern.equals(here)) {
            phase("Resting at " + room.optString("name") + " (" + why + ")");
            send("/rest");
            return true;
        }
        String step = map.path(here, tavern, strict);
        if (step == null) return false;
        wayfind(tavern, strict);
        move(step, false, "Going to the tavern to rest (" + why + ")");
        return true;
    }

    /** Eats or drinks the configured item when hunger or thirst falls below needsBelow. */
    private boolean needs(JSONObject s) throws IOException {
        // Each pair names the character field and the settings key that holds the item name.
        String[][] needs = { { "hunger", "food" }, { "thirst", "water" } };
        for (String[] need : needs) {
            String name = s.optString(need[1]);
            // Skipped when no item is set, the character lacks the field, or the value is at or
            // above needsBelow. With needsBelow 30, hunger 25 leads to eating.
            if (name.isEmpty() || !character.has(need[0]) || character.optInt(need[0]) >= s.optInt("needsBelow")) continue;
            JSONObject item = LootSales.findNamed(inventory, name);
            // If the named item is not carried, the next need is checked.
            if (item == null) continue;
            phase("Using " + item.optString("name") + " (" + need[0] + " " + character.optInt(need[0]) + "%)");
            send("/use " + item.optString("id"));
            return true;
        }
        return false;
    }

    /** The first valid monster: priority names, then passive ones when passiveFirst, then any. */
    private JSONObject target(JSONObject s) {
        // Only mobs that Encounters does not skip are candidates.
        JSONArray mobs = Json.array(room, "mobs");
        Set<String> priority = Options.names(s.optString("priority"));
        JSONObject first = null, passive = null;
        for (int i = 0; i < mobs.length(); i++) {
            JSONObject mob = mobs.optJSONObject(i);
            if (mob == null || Encounters.skipReason(mob, s, character) != null) continue;
            // A priority match on the lower-cased name or template id returns at once, whatever
            // comes after it in the room.
            if (priority.contains(lower(mob.optString("name"))) || priority.contains(lower(mob.optString("templateId")))) return mob;
            if (first == null) first = mob;
            if (passive == null && mob.optString("aggroType").equals("passive")) passive = mob;
        }
        // passive is used only when passiveFirst is set and a passive mob exists; otherwise the
        // first valid mob is the target, or null.
        return s.optBoolean("passiveFirst") && passive != null ? passive : first;
    }

    /** The per-skill interval, under the key that CombatSkills reads. */
    private void cooldown(JSONObject skill, JSONObject s, long now) {
        times.put("skill:" + CombatSkills.name(skill), now + s.optInt("skillSeconds") * 1000L);
    }

    private void fight(JSONObject mob, JSONObject s, long now) throws IOException {
        // A null skill means no usable attack skill, so the fight is plain melee.
        JSONObject skill = CombatSkills.attack(skills, character, mob, s, times, now);
        if (skill == null) {
            phase("Fighting " + mob.optString("name"));
            send("/attack " + mob.optString("mobId"));
            return;
        }
        // A failed cast is skipped for the same interval while melee goes on.
        cooldown(skill, s, now);
        phase("Fighting " + mob.optString("name") + " with " + skill.optString("name"));
        // The cast names the skill and the target's mob id.
        JSONObject reply = send("/cast " + skill.optString("name") + " " + mob.optString("mobId"));
        if (!reply.optBoolean("ok")) log(skill.optString("name") + " failed; melee for " + s.optInt("skillSeconds") + " s");
    }

    /** Picks up ground items: rejects never, and with selectedOnly only the selected names. */
    private boolean loot(JSONObject s) throws IOException {
        if (!s.optBoolean("loot")) return false;
        Set<String> reject = Options.names(s.optString("reject")), selected = Options.names(s.optString("items"));
        JSONArray items = Json.array(room, "items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String name = lower(item.optString("name").trim());
            // Names are trimmed and lower-cased before the reject list is checked. With
            // selectedOnly, anything not named in items is skipped.
            if (reject.contains(name) || (s.optBoolean("selectedOnly") && !selected.contains(name))) continue;
            phase("Looting " + item.optString("name"));
            // Takes one item per step; the next step sees the updated room.
            send("/get " + item.optString("id"));
            return true;
        }
        return false;
    }

    /** Inspects carried and worn gear with unknown stats, then equips the best upgrade. */
    private boolean equip(JSONObject s, long now) throws IOException {
        if (!s.optBoolean("autoEquip")) return false;
        // Inspecting comes before upgrading, so items are scored only once their stats are known.
        JSONObject look = Gear.inspection(inventory, character, stats, times, now);
        if (look != null) {
            // The item is not inspected again for a minute, even if its stats never arrive.
            times.put("gear-look:" + Gear.key(look), now + RETRY_MS);
            phase("Inspecting " + look.optString("name"));
            // Items without an id are looked at by name.
            send("/lookat " + (look.has("id") ? look.optString("id") : look.optString("name")));
            return true;
        }
        JSONObject upgrade = Gear.upgrade(inventory, character, character, s, stats, times, now);
        if (upgrade == null) return false;
        JSONObject item = upgrade.optJSONObject("item");
        phase("Equipping " + item.optString("name"));
        send("/equip " + item.optString("id"));
        // confirmed compares against the character from the /equip reply, so only the server's
        // view decides success.
        if (Gear.confirmed(character, upgrade))
            log("Equipped " + item.optString("name") + " in place of " + upgrade.optString("previous")
                    + " (score " + Math.round(upgrade.optDouble("before")) + " → " + Math.round(upgrade.optDouble("after")) + ")");
        else {
            // A failed equip waits five minutes before that item is tried again.
            times.put("gear-equip:" + item.optString("id"), now + 5 * RETRY_MS);
            log("Could not equip " + item.optString("name") + "; retrying later");
        }
        return true;
    }

    /** Buys one weapon within starterPrice at a known starter shop, withdrawing only the shortfall. */
    private boolean starterWeapon(JSONObject s, boolean strict, String here) throws IOException {
        int cap = s.optInt("starterPrice");
        // A failed attempt sets the "starter" time, which suspends the whole starter search for
        // five minutes.
        if (!s.optBoolean("starterWeapon") || cap <= 0 || !StarterWeapon.needed(character, inventory)
                || System.currentTimeMillis() < times.getOrDefault("starter", 0L)) return false;
        if (shop != null && StarterWeapon.shop(lower(room.optString("name")))) {
            JSONObject offer = StarterWeapon.pick(Json.array(shop, "items"), character, cap);
            // For example, a price of 50 with 30 gold carried gives a shortfall of 20; when the
            // price is within the gold carried, the shortfall is 0 or less.
            int shortfall = offer == null ? 0 : StarterWeapon.price(offer) - character.optInt("gold");
            if (offer == null || shortfall > character.optInt("bankGold")) {
                times.put("starter", System.currentTimeMillis() + 5 * RETRY_MS);
                log(offer == null ? "No starter weapon here within " + cap + " gold" : "Not enough gold for " + offer.optString("name"));
                return false;
            }
            // Withdraws first and returns; the purchase happens on a later step, once the carried
            // gold covers the price.
            if (shortfall > 0) {
                phase("Withdrawing " + shortfall + " gold for " + offer.optString("name"));
                send("/withdraw " + shortfall);
                return true;
            }
            phase("Buying starter weapon " + offer.optString("name"));
            send("/buy " + offer.optString("itemId"));
            equipBought(offer.optString("itemId"));
            return true;
        }
        // Asks the map for a step toward the nearest starter shop, matched by room name.
        JSONObject route = map.serviceRoute(here, r -> StarterWeapon.shop(lower(r.optString("name"))), name -> StarterWeapon.shop(lower(name)), strict);
        if (route == null) return false;
        move(route.optString("direction"), false, "Seeking a starter weapon at " + route.optString("name"));
        return true;
    }

    private void equipBought(String itemId) throws IOException {
        // Equips the last inventory entry with the bought item id, as the /buy reply left the
        // inventory.
        for (int i = inventory.length() - 1; i >= 0; i--) {
            JSONObject item = inventory.optJSONObject(i);
            if (item != null && item.optString("itemId").equals(itemId)) { send("/equip " + item.optString("id")); return; }
        }
    }

    /** Sells what the shop quotes and protection allows; walks to a shop when something is for sale. */
    private boolean sell(JSONObject s, boolean strict, String here) throws IOException {
        if (!s.optBoolean("autoSellDrops")) return false;
        boolean forSale = false;
        for (int i = 0; i < inventory.length(); i++) {
            JSONObject item = inventory.optJSONObject(i);
            // An empty reason means the item may be sold.
            String reason = LootSales.protectionReason(item, character, s, quests);
            if (!reason.isEmpty()) {
                // Each kept item is logged once, and only while standing in a shop.
                if (shop != null && kept.add(LootSales.key(item))) log("Keeping " + item.optString("name") + ": " + reason);
                continue;
            }
            // Items that a shop has already declined are never offered again.
            if (unsold.contains(LootSales.key(item))) continue;
            // Away from a shop, nothing can be sold; the flag only records that a trip to one is
            // worth making.
            if (shop == null) { forSale = true; continue; }
            JSONObject quote = LootSales.quote(Json.array(shop, "items"), item);
            // An item the shop does not quote is remembered, so it does not send you to shops
            // again.
            if (quote == null) { unsold.add(LootSales.key(item)); continue; }
            phase("Selling " + item.optString("name") + " for " + LootSales.sellPrice(quote) + " gold");
            send("/sell " + item.optString("id"));
            return true;
        }
        // Walks to a shop only when at least one sellable item is still unquoted.
        if (!forSale) return false;
        JSONObject route = map.serviceRoute(here, LootSales::shopRoom, LootSales::shopName, strict);
        if (route == null) return false;
        move(route.optString("direction"), false, "Going to sell at " + route.optString("name"));
        return true;
    }

    /** Visits discovered shops; at one, inspects unknown stock, then buys the best upgrade within carried gold and the cap. */
    private boolean buyGear(JSONObject s, long now, boolean strict, String here) throws IOException {
        // For example, 300 gold with gearBuyCap 200 gives a budget of 200. A cap of 0 disables
        // buying.
        int budget = Math.min(character.optInt("gold"), s.optInt("gearBuyCap"));
        if (!s.optBoolean("autoBuyGear") || budget <= 0) return false;
        // Even inside a shop, a room that Gear does not consider a gear shop sends you on to
        // another one.
        if (shop == null || !Gear.shopCandidate(room.optString("name"))) {
            // Rooms under a "gear-shop:" cooldown are left out, and the name predicate matches
            // nothing, so only rooms already seen count.
            JSONObject route = map.serviceRoute(here, r -> Gear.shopCandidate(r.optString("name"))
                    && now >= times.getOrDefault("gear-shop:" + r.optString("id"), 0L), name -> false, strict);
            if (route == null) return false;
            move(route.optString("direction"), false, "Visiting " + route.optString("name") + " for equipment");
            return true;
        }
        JSONArray items = Json.array(shop, "items");
        // Stock with unknown stats is inspected first, within the budget, each item no more than
        // once a minute.
        JSONObject look = Gear.shopInspection(items, inventory, character, stats, times, budget, now);
        if (look != null) {
            times.put("gear-shop-look:" + Gear.key(look), now + RETRY_MS);
            phase("Inspecting " + look.optString("name") + " in the shop");
            send("/lookat " + look.optString("itemId"));
            return true;
        }
        JSONObject upgrade = Gear.shopUpgrade(items, inventory, character, character, s, stats, budget);
        if (upgrade == null) {
            // Nothing here for now; this shop is visited again after a while.
            times.put("gear-shop:" + here, now + 10 * RETRY_MS);
            return false;
        }
        // Buys and equips in the same step; equipBought finds the item in the inventory from the
        // /buy reply.
        phase("Buying " + upgrade.optString("name") + " for " + upgrade.optInt("quotedPrice") + " gold");
        send("/buy " + upgrade.optString("itemId"));
        equipBought(upgrade.optString("itemId"));
        return true;
    }

    /** Inspects NPCs, talks to quest NPCs, turns in ready quests and accepts the selected offers. */
    private boolean questing(JSONObject s, long now, String here) throws IOException {
        JSONArray mobs = Json.array(room, "mobs");
        for (int i = 0; i < mobs.length(); i++) {
            JSONObject npc = mobs.optJSONObject(i);
            if (npc == null || !npc.optBoolean("isNpc")) continue;
            String id = npc.optString("mobId");
            boolean quest = Encounters.questNpc(npc, questMobs);
            // inspected.add is false for an NPC seen before, so each NPC is inspected once per
            // Session.
            if (s.optBoolean("inspectNpcs") && !quest && inspected.add(id)) {
                phase("Inspecting " + npc.optString("name"));
                send("/lookat " + id);
                return true;
            }
            // Talking repeats at most once a minute per NPC; the "talk:" times are cleared when
            // the ready quests change.
            if (s.optBoolean("talk") && quest && now >= times.getOrDefault("talk:" + id, 0L)) {
                times.put("talk:" + id, now + RETRY_MS);
                // Marks this room as a quest site on the map.
                map.questSite(here);
                phase("Talking to " + npc.optString("name"));
                send("/talk " + id);
                return true;
            }
        }
        // The dialog comes from the last reply that carried one and is cleared on every move.
        if (dialog == null) return false;
        Set<String> selected = Options.names(s.optString("quests"));
        // Turn-ins are handled before accepts, each gated by its own setting.
        String[][] steps = { { "ready", "turnin", "/turnin " }, { "offers", "accept", "/accept " } };
        for (String[] step : steps) {
            JSONArray list = Json.array(dialog, step[0]);
            for (int i = 0; i < list.length(); i++) {
                JSONObject quest = list.optJSONObject(i);
                // Ready quests are always turned in. Offers are accepted when no quests are
                // selected, or when the name or id matches.
                boolean chosen = step[0].equals("ready") || selected.isEmpty() || selected.contains(lower(quest.optString("name"))) || selected.contains(lower(quest.optString("id")));
                if (!s.optBoolean(step[1]) || !chosen) continue;
                list.remove(i);
                phase((step[0].equals("ready") ? "Turning in " : "Accepting ") + quest.optString("name"));
                send(step[2] + quest.optString("id"));
                return true;
            }
        }
        return false;
    }

    /** Spends stat points by the plan, and trains at the trainer once the experience is there. */
    private boolean train(JSONObject s, boolean strict, String here) throws IOException {
        if (!s.optBoolean("autoTrain")) return false;
        // An empty result means no point is to be spent under the plan.
        String stat = Progression.nextStat(character, s.optString("statPlan"));
        if (!stat.isEmpty()) {
            phase("Spending a stat point on " + stat);
            send("/stat " + stat);
            // Logged after the reply, so the value shown is the one in the reply's character.
            log("Stat plan " + s.optString("statPlan") + ": " + stat + " is now " + character.optInt(Progression.statField(stat)));
            return true;
        }
        // Without enough experience for the next level, training stops here.
        if (!Progression.ready(character)) return false;
        if (Progression.atTrainer(room, character)) {
            // Level before the command; only a higher level in the reply counts as success, and a
            // failure waits a minute before going to a trainer again.
            int level = character.optInt("level");
            phase("Training at " + room.optString("name"));
            send("/train");
            // Only the server's report of the new level counts.
            if (character.optInt("level") > level) log("Level " + character.optInt("level") + " confirmed by the server");
            else times.put("train", System.currentTimeMillis() + RETRY_MS);
            return true;
        }
        // The "train" time also keeps the trip to a trainer on hold after a failed attempt.
        if (System.currentTimeMillis() < times.getOrDefault("train", 0L)) return false;
        JSONObject route = map.trainingRoute(here, character, strict);
        if (route == null) return false;
        // The reason is logged only when it differs from the last one logged.
        if (!route.optString("reason").equals(lastReason)) log(lastReason = route.optString("reason"));
        move(route.optString("direction"), false, route.optString("reason"));
        return true;
    }

    /** One travel step by the travel mode; false when there is nothing to walk. */
    private boolean travel(JSONObject s, long now, boolean strict, String here) throws IOException {
        int limit = s.optInt("travelLimit");
        // A travelLimit of 0 means no limit. steps rises only on successful moves and is reset by
        // settings().
        if (limit > 0 && steps >= limit) { phase("Travel limit reached: " + limit + " steps"); return false; }
        switch (s.optString("travel")) {
            case "Follow route": {
                List<String> route = Options.directions(s.optString("route"));
                if (routeIndex >= route.size()) {
                    // Past the end of the route, repeat starts it again at 0; an empty route or no
                    // repeat ends it.
                    if (!s.optBoolean("repeat") || route.isEmpty()) { phase("Route complete"); return false; }
                    routeIndex = 0;
                }
                String direction = route.get(routeIndex);
                // A direction the map cannot use pauses the route without advancing it.
                if (!map.canMove(here, direction, strict)) {
                    phase("Route paused: no usable " + direction + " exit here");
                    return false;
                }
                // routeIndex advances only after a successful move, so a refused step is tried
                // again in the same direction.
                move(direction, true, "Following route: " + direction + " (" + (routeIndex + 1) + "/" + route.size() + ")");
                return true;
            }
            case "Known destination": {
                String goal = s.optString("destination").trim();
                // Arrival returns false, so the idle fight or look can run, and the wayfind line
                // shrinks to this room alone.
                if (goal.equals(here)) { phase("Arrived at " + room.optString("name")); wayfindPath = new JSONArray().put(here); return false; }
                String step = map.path(here, goal, strict);
                if (step == null) { phase("No learned route to " + goal + "; travel there by hand first"); return false; }
                wayfind(goal, strict);
                move(step, false, "Travelling to " + goal);
                return true;
            }
            case "Explore": {
                // Each step is planned by the focus; Level & gear with combat waits a while at known
                // hunting for monsters to come back, then moves on.
                if (s.optString("focus").equals("Level & gear") && s.optBoolean("combat")
                        && map.safeHunt(map.room(here), s, character) && now >= skippedCombat.getOrDefault(here, 0L)) {
                    // For example, with huntWait 30 this waits up to 30 s after arriving; it
                    // returns true without sending any command.
                    if (now - arrivedAt < s.optInt("huntWait") * 1000L) { phase("Waiting for monsters at " + room.optString("name")); return true; }
                    // Once the wait is over, this room's hunting is passed over for DANGER_MS.
                    skippedCombat.put(here, now + DANGER_MS);
                }
                // Quests here were handled before travel, so the planner looks elsewhere for a while.
                skippedQuests.put(here, now + 2 * RETRY_MS);
                JSONObject next = map.adventure(here, s, character, skippedQuests, skippedCombat);
                if (next == null) { phase("Nothing left to seek"); return false; }
                log("Adventure: " + next.optString("reason"));
                // The wayfind line is drawn only when the plan names a goal room.
                if (!next.optString("goalRoom").isEmpty()) wayfind(next.optString("goalRoom"), strict);
                move(next.optString("direction"), false, next.optString("reason"));
                return true;
            }
            // Any other travel value stays in place.
            default:
                phase("Staying here");
                return false;
        }
    }

    /** The room ids from here to goal along learned routes, for the map's Wayfind line. */
    private void wayfind(String goal, boolean strict) {
        // Starts with the current room. For example, A east to B, then B north to the goal C,
        // gives [A, B, C].
        JSONArray path = new JSONArray().put(room.optString("id"));
        String at = room.optString("id");
        // At most map.size()+1 hops are taken, so a route that circles can never loop without end.
        for (int hop = 0; hop <= map.size() && !at.equals(goal); hop++) {
            String step = map.path(at, goal, strict);
            JSONObject from = map.room(at);
            // Stops at the last room reached when no step, or no known room, continues the path.
            if (step == null || step.isEmpty() || from == null) break;
            JSONArray exits = Json.array(from, "exits");
            for (int i = 0; i < exits.length(); i++)
                if (step.equals(exits.optJSONObject(i).optString("direction"))) at = exits.optJSONObject(i).optString("to");
            path.put(at);
        }
        wayfindPath = path;
    }

    /** Walks one exit and reads a refusal: exhaustion waits, the rest block the exit on the map. */
    private void move(String direction, boolean route, String why) throws IOException {
        String from = room.optString("id");
        phase(why);
        JSONObject reply = exchange(Json.obj("command", "/go " + direction), direction);
        // Success is only a change of room id; a refused move changes no step count or route
        // position.
        if (!from.equals(room.optString("id"))) {
            steps++;
            if (route) routeIndex++;
            return;
        }
        String text = reply.optString("message");
        // A direction named in the refusal message replaces the one asked for when the exit is
        // recorded.
        String named = MovementNotice.direction(text);
        String exit = named.isEmpty() ? direction : named;
        if (StaminaWait.exhaustion(text)) {
            // With staminaWait off, nothing is recorded, and the next step chooses its action
            // afresh.
            if (!settings.optBoolean("staminaWait")) return;
            long now = System.currentTimeMillis();
            // Stores the refused move, so tick retries it from this room once stamina has
            // recovered.
            stamina.refuse(now, settings.optInt("staminaSeconds"), from, direction, route);
            phase(stamina.status(now));
            log("Too exhausted to go " + direction + "; waiting for stamina");
        } else if (MovementNotice.guildRestriction(text)) {
            map.restrictClass(from, exit);
            log("The guild " + exit + " is closed to " + character.optString("characterClass") + "; not trying it again");
        } else if (MovementNotice.temporaryRefusal(text)) {
            map.block(from, exit);
            log("The " + exit + " exit is blocked for now");
        } else if (MovementNotice.accessRestriction(text)) {
            map.blockAccess(from, exit);
            // A refusal that matches none of these notices records nothing, so the exit may be
            // tried again.
            log("The " + exit + " exit is restricted; avoiding it for 30 minutes");
        }
    }
}
