/*
 * Runs Session end to end through Play, built from the JSON world that Play.world() returns, with
 * an optional map file. Each test sets travel settings, starts automation, then waits for log
 * lines or a phase and counts matching lines. Some tests edit the world JSON, or the hero inside
 * it, before handing it to Play, and each Play sits in try-with-resources so it is closed when the
 * test ends. The exit helper reads the exits that Session records in play.state.
 */
package lol.luls.nightmist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Sign-in, travel, refusals, stamina and reconnects of Session against the game stand-in. */
public class SessionTest {
    /**
     * JUnit gives each test a fresh directory here and deletes it afterwards; only the saved-map
     * test uses it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns the exit object leaving roomId in the given direction from the state's "map" rooms,
     * or null when none is recorded. Callers call optString or optBoolean on the result straight
     * away, so a missing exit fails the test with a NullPointerException rather than an assertion
     * message.
     */
    private static JSONObject exit(JSONObject state, String roomId, String direction) {
        JSONArray rooms = state.optJSONObject("map").optJSONArray("rooms");
        for (int i = 0; i < rooms.length(); i++) {
            JSONArray exits = rooms.optJSONObject(i).optJSONArray("exits");
            // The room-id check sits in the loop condition, so rooms with other ids run the inner
            // loop zero times and only the matching room's exits are searched.
            for (int e = 0; roomId.equals(rooms.optJSONObject(i).optString("id")) && e < exits.length(); e++)
                if (direction.equals(exits.optJSONObject(e).optString("direction"))) return exits.optJSONObject(e);
        }
        return null;
    }

    /**
     * Three sign-ins run on one session, each with login() and start(). The saved counter stays 0
     * after both refusals and becomes 1 only after the successful sign-in.
     */
    @Test public void signsInWithTheVersionAndRefusesAWrongPasswordOrVersion() throws Exception {
        try (Play play = new Play(Play.world(), null)) {
            AtomicInteger saved = new AtomicInteger();
            play.session.settings(play.settings("travel", "Explore"));
            play.session.login("hero", "wrong", saved::incrementAndGet);
            play.session.start();
            assertTrue(play.await("Sign-in refused: Invalid username or password.", 5));
            // A fixed pause lets any late work finish before the test checks that automation is
            // not running and that no step was taken.
            Thread.sleep(200);
            assertFalse(play.state.optBoolean("running"));
            assertEquals(0, play.count("You go"));
            assertEquals(0, saved.get());

            play.session.settings(play.settings("travel", "Explore", "version", "0.9.40"));
            play.session.login("hero", "secret", saved::incrementAndGet);
            play.session.start();
            assertTrue(play.await("Sign-in refused: Client version 0.9.40", 5));

            // The test expects Play.world() to accept 0.9.31, so this third attempt gets past
            // sign-in and walks.
            play.session.settings(play.settings("travel", "Explore", "version", "0.9.31"));
            play.session.login("hero", "secret", saved::incrementAndGet);
            play.session.start();
            assertTrue(play.await("You go", 5));
            assertEquals(1, play.count("Signed in as hero"));
            assertEquals(1, saved.get());
        }
    }

    /**
     * The first Play explores with a map file, and the second Play, which is never started, must
     * already hold the map in its state. That map can only have come from the file written by the
     * first run.
     */
    @Test public void exploresAndTheNextStartLoadsTheSavedMap() throws Exception {
        File mapFile = new File(folder.getRoot(), "world-map.json");
        try (Play play = new Play(Play.world(), mapFile)) {
            play.start("travel", "Explore", "focus", "Explore everything", "travelLimit", 5);
            // A fixed wait, not await, so the run can reach its five-step limit and stop before
            // the phase is checked.
            Thread.sleep(1500);
            assertEquals("Travel limit reached: 5 steps", play.state.optString("phase"));
            assertEquals(5, play.count("You go"));
        }
        try (Play later = new Play(Play.world(), mapFile)) {
            JSONArray rooms = later.state.optJSONObject("map").optJSONArray("rooms");
            assertEquals(4, rooms.length());
            assertEquals("square", rooms.optJSONObject(0).optString("id"));
            assertEquals("inn", exit(later.state, "square", "north").optString("to"));
        }
    }

    /**
     * With combat on and the "Find monsters" focus, the single allowed step (travelLimit 1) must
     * head west to the Training Arena.
     */
    @Test public void exploreTakesEachStepByTheFocus() throws Exception {
        try (Play play = new Play(Play.world(), null)) {
            play.start("travel", "Explore", "focus", "Find monsters", "combat", true, "travelLimit", 1);
            assertTrue(play.await("Adventure: Seeking beginner hunting at Training Arena", 5));
            assertTrue(play.await("You go west to Training Arena.", 5));
            assertEquals(1, play.count("You go"));
        }
    }

    @Test public void followsARouteWithRepeatUpToTheTravelLimit() throws Exception {
        try (Play play = new Play(Play.world(), null)) {
            // With repeat on, the route loops: s, n, s, n, s makes 5 steps, which gives 3 moves
            // south and 2 moves north. A space after the comma is accepted.
            play.start("travel", "Follow route", "route", "s, n", "repeat", true, "travelLimit", 5);
            assertTrue(play.awaitPhase("Travel limit reached: 5 steps", 5));
            assertEquals(3, play.count("You go south to Town Gatehouse."));
            assertEquals(2, play.count("You go north to Town Square."));
        }
        // Without repeat, the route "s, n" runs once and ends after exactly 2 steps.
        try (Play play = new Play(Play.world(), null)) {
            play.start("travel", "Follow route", "route", "s, n");
            assertTrue(play.awaitPhase("Route complete", 5));
            assertEquals(2, play.count("You go"));
        }
    }

    /**
     * A destination works only after a route to it has been walked. The first attempt is refused,
     * the route walks south twice and back north twice, and the second attempt arrives.
     */
    @Test public void reachesAKnownDestinationByLearnedRoutesOnly() throws Exception {
        try (Play play = new Play(Play.world(), null)) {
            play.start("travel", "Known destination", "destination", "meadow");
            assertTrue(play.awaitPhase("No learned route to meadow", 5));
            play.session.settings(play.settings("travel", "Follow route", "route", "s,s,n,n"));
            assertTrue(play.awaitPhase("Route complete", 5));
            // Settings are replaced while the session keeps running; the test expects the new
            // travel mode to take effect without another start().
            play.session.settings(play.settings("travel", "Known destination", "destination", "meadow"));
            assertTrue(play.awaitPhase("Arrived at Quiet Meadow", 5));
            // Four moves south are the route's 2 plus the 2 taken to reach the meadow; the 2 moves
            // north come from the route alone.
            assertEquals(4, play.count("You go south"));
            assertEquals(2, play.count("You go north"));
            assertEquals("[\"meadow\"]", play.state.optJSONArray("wayfindPath").toString());
        }
    }

    @Test public void stayHereDoesNotWalk() throws Exception {
        try (Play play = new Play(Play.world(), null)) {
            play.start("travel", "Stay here");
            assertTrue(play.awaitPhase("Staying here", 5));
            // Waits a while so that any step would have time to happen before the move count is
            // checked.
            Thread.sleep(300);
            assertEquals(0, play.count("You go"));
        }
    }

    @Test public void refusedMovesBlockOrRestrictTheirExits() throws Exception {
        JSONObject world = Play.world();
        // The forest's monsters are removed from the world before the session sees it.
        world.getJSONObject("rooms").getJSONObject("forest").remove("mobs");
        try (Play play = new Play(world, null)) {
            play.start("travel", "Explore", "focus", "Explore everything");
            assertTrue(play.await("The east exit is blocked for now", 10));
            // play.text() is passed as the failure message so the whole log shows when the count
            // is off.
            assertTrue(play.text(), play.count("The guild up is closed to fighter") == 1);
            assertEquals(play.text(), 1, play.count("The east exit is restricted; avoiding it for 30 minutes"));
            assertEquals(1, play.count("The east exit is blocked for now"));
            // The square's "up" exit is marked restricted, the gate's east exit is marked blocked
            // but not restricted, and the forest's east exit is marked blocked.
            assertTrue(exit(play.state, "square", "up").optBoolean("restricted"));
            assertTrue(exit(play.state, "gate", "east").optBoolean("blocked"));
            assertFalse(exit(play.state, "gate", "east").optBoolean("restricted"));
            assertTrue(exit(play.state, "forest", "east").optBoolean("blocked"));
        }
    }

    @Test public void exhaustionWaitsForStaminaThenRetriesTheSameDirection() throws Exception {
        // With regenSeconds 1 and the hero at stamina 1, the first south step uses the last point
        // and the second south step is refused until a point comes back.
        JSONObject world = Play.world().put("regenSeconds", 1);
        Play.hero(world).put("stamina", 1);
        try (Play play = new Play(world, null)) {
            // staminaSeconds 1 is set on the settings object before start.
            play.start(play.settings("travel", "Follow route", "route", "s,s").put("staminaSeconds", 1));
            assertTrue(play.text(), play.await("Too exhausted to go south; waiting for stamina", 5));
            assertTrue(play.text(), play.awaitPhase("Waiting for stamina", 1));
            assertTrue(play.await("Stamina recovered; retrying south", 5));
            assertTrue(play.awaitPhase("Route complete", 5));
            // The retried south step is counted once: the route reaches Quiet Meadow one time
            // only.
            assertEquals(1, play.count("You go south to Quiet Meadow."));
        }
    }

    @Test public void reconnectsWithIncreasingDelaysAndResumesOnlyWhenSet() throws Exception {
        try (Play play = new Play(Play.world(), null)) {
            // Case 1: the connection drops with reconnect, resume and daily all on. Walking must
            // continue, and the daily reward must be claimed exactly once across the reconnect,
            // never refused as already claimed.
            play.start("travel", "Follow route", "route", "s,n", "repeat", true, "reconnect", true, "resume", true, "daily", true);
            assertTrue(play.await("You go south", 5));
            play.server.drop();
            assertTrue(play.await("reconnecting in 1 s", 5));
            assertTrue(play.await("Reconnected; resuming automation.", 5));
            int walked = play.count("You go");
            // More moves after this pause show that automation really resumed and did not only log
            // that it would.
            Thread.sleep(400);
            assertTrue(play.count("You go") > walked);
            assertEquals(1, play.count("Daily reward claimed"));
            assertEquals(0, play.count("already claimed"));
        }
        // Case 2: the server is closed, so every reconnect fails. The logged delay grows from 1 s
        // to 2 s, and disconnect() is then called before Play closes.
        try (Play play = new Play(Play.world(), null)) {
            play.start("travel", "Follow route", "route", "s,n", "repeat", true, "reconnect", true);
            assertTrue(play.await("You go south", 5));
            play.server.close();
            assertTrue(play.await("reconnecting in 1 s", 5));
            assertTrue(play.await("reconnecting in 2 s", 5));
            play.session.disconnect();
        }
        // Case 3: reconnect is on but resume is not, so after the drop the session reconnects and
        // leaves automation stopped.
        try (Play play = new Play(Play.world(), null)) {
            play.start("travel", "Follow route", "route", "s,n", "repeat", true, "reconnect", true);
            assertTrue(play.await("You go south", 5));
            play.server.drop();
            assertTrue(play.await("Reconnected; automation stays stopped", 5));
            Thread.sleep(200);
            assertFalse(play.state.optBoolean("running"));
        }
    }
}
