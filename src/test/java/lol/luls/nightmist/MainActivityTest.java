package lol.luls.nightmist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import lol.luls.nightmist.stubs.GameServer;

/** The main screen with BotService under Robolectric, against the game stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private GameServer server;
    private ActivityController<MainActivity> controller;

    @Before public void setUp() throws Exception {
        Host.install();
        server = new GameServer(Play.world(), 0);
    }

    @After public void tearDown() {
        Host.stopService();
        server.close();
    }

    private MainActivity open() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity screen = controller.get();
        // Attachment is checked by reference against this screen, so a service still holding an
        // earlier screen does not count; a false result after 5 seconds fails the test.
        assertTrue(Host.await(() -> BotService.instance != null && BotService.instance.screen == screen, 5));
        return screen;
    }

    /** Types the values into the form and the login, as a user would. */
    private void fill(MainActivity screen, boolean remember, Object... values) {
        ((EditText) screen.controls.get("server")).setText("localhost:" + server.port());
        // values alternate a control key and its value, so "route", "s" sets one field; an odd
        // count fails on values[i + 1].
        for (int i = 0; i < values.length; i += 2) {
            Object control = screen.controls.get((String) values[i]);
            if (control instanceof Switch) ((Switch) control).setChecked((Boolean) values[i + 1]);
            else if (control instanceof Spinner) {
                Spinner choice = (Spinner) control;
                // Spinner items are compared with equals, so a label with no match keeps the
                // current selection, and if several match the last one wins.
                for (int c = 0; c < choice.getCount(); c++) if (values[i + 1].equals(choice.getItemAtPosition(c))) choice.setSelection(c);
            } else ((EditText) control).setText(String.valueOf(values[i + 1]));
        }
        screen.username.setText("hero");
        screen.password.setText("secret");
        screen.remember.setChecked(remember);
    }

    private static boolean logged(MainActivity screen, String fragment) { return screen.log.getText().toString().contains(fragment); }

    private void close() {
        // Host forgets its controller after destroying the service, so the next open creates a
        // fresh BotService from the next started intent.
        controller.pause().stop().destroy();
        Host.stopService();
    }

    private static void tap(MainActivity screen, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one point, 50 ms apart, and go straight to the map view; callers read
        // the selection right after, without pumping.
        screen.map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test public void remembersTheLoginAndAReopenedScreenRestoresItWithTheMap() throws Exception {
        MainActivity screen = open();
        fill(screen, true, "travel", "Follow route", "route", "s");
        screen.run.performClick();
        assertTrue(Host.await(() -> logged(screen, "Login saved securely on this device.") && logged(screen, "You go south to Town Gatehouse."), 10));
        close();

        MainActivity again = open();
        // The username is awaited because the reopened screen may fill it only after pumping; the
        // other fields are asserted once it appears.
        assertTrue(Host.await(() -> again.username.getText().toString().equals("hero"), 5));
        assertEquals("secret", again.password.getText().toString());
        assertTrue(again.remember.isChecked());
        assertEquals("s", ((EditText) again.controls.get("route")).getText().toString());
        tap(again, again.map.getWidth() / 2f, again.map.getHeight() / 2f);
        assertEquals("Selected: Town Square · square · Town", again.selected.getText().toString());
    }

    @Test public void forgetRemovesTheSavedLogin() throws Exception {
        MainActivity screen = open();
        fill(screen, true);
        screen.run.performClick();
        assertTrue(Host.await(() -> logged(screen, "Login saved securely on this device."), 10));
        screen.forget.performClick();
        assertTrue(Host.await(() -> logged(screen, "Saved login removed from this device."), 5));
        assertEquals("", screen.username.getText().toString());
        close();

        MainActivity again = open();
        // Pumps for about a second with a condition that never holds, giving any restore time to
        // run; the false result is ignored.
        Host.await(() -> false, 1);
        assertEquals("", again.username.getText().toString());
        assertFalse(again.remember.isChecked());
    }

    @Test public void aBadSettingShowsItsMessageInsteadOfStarting() throws Exception {
        MainActivity screen = open();
        // Only retreatHp is given, so the refusal comes from 90 against the resume value the form
        // already holds.
        fill(screen, false, "retreatHp", 90);
        screen.run.performClick();
        // A single pump suffices because the refusal is shown on the screen;
        // peekNextStartedService then confirms no start intent was queued.
        Host.pump();
        assertEquals("Recovery thresholds must satisfy 1 ≤ retreat < resume ≤ 100.", screen.message.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertFalse(BotService.instance.state.optBoolean("running"));
    }

    @Test public void runsAndStopsThroughTheServiceAndItsNotification() throws Exception {
        MainActivity screen = open();
        fill(screen, false, "travel", "Follow route", "route", "s, n", "repeat", true);
        screen.run.performClick();
        assertTrue(Host.await(() -> logged(screen, "You go south"), 10));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("Following route"));
        assertEquals("Stop autoplay", shown.actions[0].title.toString());

        // Sending the action's PendingIntent queues a service intent, which the pump inside the
        // next await delivers to BotService.
        shown.actions[0].actionIntent.send();
        assertTrue(Host.await(() -> screen.phase.getText().toString().equals("Connected · automation stopped"), 5));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf(notifications).getNotification(1));
        assertTrue(screen.summary.getText().toString().startsWith("Level 1 · 800 XP to next level"));

        // Adventure starts from the stopped but connected state; Disconnect then ends the session,
        // and the wake lock must stay released.
        screen.adventure.performClick();
        assertTrue(Host.await(() -> logged(screen, "Adventure: "), 10));
        screen.disconnect.performClick();
        assertTrue(Host.await(() -> screen.phase.getText().toString().equals("Disconnected"), 5));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void theScreenShowsStatesInTheOrderTheSessionPublishedThem() throws Exception {
        MainActivity screen = open();
        // The session thread publishes first, then the main thread's Disconnect does.
        Thread worker = new Thread(() -> BotService.instance.changed(Json.obj("phase", "Connected · automation stopped")));
        worker.start();
        // join orders the worker's publish before the main thread's, so the final phase must be
        // Disconnected although both updates reach the screen in one pump.
        worker.join();
        BotService.instance.changed(Json.obj("phase", "Disconnected"));
        Host.pump();
        assertEquals("Disconnected", screen.phase.getText().toString());
    }

    @Test public void aMapTapSelectsARoomSetHomeTakesTheCurrentOneAndWayfindWalksThere() throws Exception {
        MainActivity screen = open();
        fill(screen, false, "travel", "Follow route", "route", "s, n, s");
        screen.run.performClick();
        assertTrue(Host.await(() -> screen.phase.getText().toString().equals("Route complete"), 10));
        screen.setHome.performClick();
        assertEquals("gate", ((EditText) screen.controls.get("home")).getText().toString());

        // The camera follows the current room, the gatehouse; the square is one row above it.
        float density = screen.getResources().getDisplayMetrics().density;
        // At density 1 the tap lands 110 × 0.8 = 88 px above the centre; the offset scales with
        // density.
        tap(screen, screen.map.getWidth() / 2f, screen.map.getHeight() / 2f - 110 * density * .8f);
        assertEquals("Selected: Town Square · square · Town", screen.selected.getText().toString());
        screen.wayfind.performClick();
        assertTrue(Host.await(() -> screen.phase.getText().toString().equals("Arrived at Town Square"), 10));
        // split with limit -1 keeps trailing empty parts, so this counts occurrences: one from the
        // route's single north step and one from the wayfind walk.
        assertEquals(2, screen.log.getText().toString().split("You go north to Town Square.", -1).length - 1);
        assertEquals("square", ((EditText) screen.controls.get("destination")).getText().toString());

        // A screen that attaches later gets the history and the state.
        MainActivity later = open();
        assertTrue(later.log.getText().toString(), logged(later, "Signed in as hero"));
        assertEquals("Arrived at Town Square", later.phase.getText().toString());
    }
}
