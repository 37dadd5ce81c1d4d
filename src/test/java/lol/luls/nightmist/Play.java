package lol.luls.nightmist;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import lol.luls.nightmist.stubs.GameServer;

/** A Session playing against the game stand-in on a free port, with what it logs and publishes. */
final class Play implements Session.Listener, AutoCloseable {
    final JSONObject world;
    final GameServer server;
    final Session session;
    /**
     * The session's thread adds lines while the test thread reads them; count and text lock the
     * list themselves, because streaming or joining a synchronized list is not covered by its
     * per-call locking.
     */
    final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /**
     * volatile, so the polling thread sees each state the listener callback stores.
     */
    volatile JSONObject state = Json.obj();

    Play(JSONObject world, File mapFile) throws Exception {
        this.world = world;
        server = new GameServer(world, 0);
        // As BotService does: the listener attaches after construction and gets the loaded state.
        session = new Session(null, mapFile);
        session.setListener(this);
    }

    /** The default world of the stand-in, for a test to change before it plays. */
    static JSONObject world() throws Exception {
        // Read relative to the working directory and parsed fresh on each call, so one test's
        // edits never reach another.
        return Json.parse(new String(Files.readAllBytes(Paths.get("stubs/world.json")), StandardCharsets.UTF_8));
    }

    static JSONObject hero(JSONObject world) throws Exception {
        return world.getJSONObject("accounts").getJSONObject("hero").getJSONObject("character");
    }

    JSONObject hero() throws Exception { return hero(world); }

    /** Settings through Options.clean; the interval is then cut below its 750 ms floor to keep tests short. */
    JSONObject settings(Object... values) throws Exception {
        JSONObject requested = Json.obj(values);
        requested.put("server", "localhost:" + server.port());
        return Options.clean(requested).put("intervalMs", 40);
    }

    Play start(JSONObject settings) {
        session.settings(settings);
        session.login("hero", "secret", null);
        session.start();
        return this;
    }

    Play start(Object... values) throws Exception { return start(settings(values)); }

    boolean await(String fragment, int seconds) throws InterruptedException { return await(fragment, 1, seconds); }

    /**
     * Counts occurrences rather than checking presence, so times 2 waits for a second matching
     * line; on timeout the whole log goes to stderr.
     */
    boolean await(String fragment, int times, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (count(fragment) >= times) return true;
            Thread.sleep(20);
        }
        System.err.println("Not seen: " + fragment + "\n" + text());
        return false;
    }

    boolean awaitPhase(String start, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // optString gives an empty string before any phase is published, so only an empty
            // prefix matches then.
            if (state.optString("phase").startsWith(start)) return true;
            Thread.sleep(20);
        }
        return false;
    }

    int count(String fragment) {
        synchronized (lines) { return (int) lines.stream().filter(line -> line.contains(fragment)).count(); }
    }

    String text() { synchronized (lines) { return String.join("\n", lines); } }

    @Override public void changed(JSONObject value) { state = value; }
    @Override public void log(String line) { lines.add(line); }

    @Override public void close() {
        session.close();
        server.close();
    }
}
