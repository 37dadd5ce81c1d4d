package lol.luls.nightmist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import lol.luls.nightmist.stubs.KeyStoreStandIn;

/** The host's part under Robolectric: the keystore, the services the screen starts, the UI thread. */
final class Host {
    private static ServiceController<BotService> service;

    private Host() {}

    static void install() {
        KeyStoreStandIn.install();
        service = null;
    }

    /** Delivers each service intent the app sent, creating BotService on the first. */
    static void pump() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(BotService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        // The screen retries its attach after 100 ms of the UI clock, which Robolectric moves by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Pumps until the condition holds, for at most the given seconds. */
    static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        pump();
        return condition.getAsBoolean();
    }

    /** Ends the service, as the system does when the app goes away; the session saves its map. */
    static void stopService() {
        if (service != null) service.destroy();
        service = null;
    }
}
