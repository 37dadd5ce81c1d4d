/*
 * Hosts the automation Session in an Android service, turning "RUN", "STOP" and "DISCONNECT"
 * intents into session start, stop and disconnect while managing a foreground notification and a
 * partial wake lock. The service registers itself as the session's listener, so every state change
 * and log line passes through here first: it caches the latest state and a bounded history,
 * adjusts the notification and wake lock, then forwards to whichever screen listener is attached.
 * The static instance lets other components reach the live service between onCreate and onDestroy.
 */
package lol.luls.nightmist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Foreground automation service that keeps running with the screen off. */
public final class BotService extends Service implements Session.Listener {
    /**
     * Published at the end of onCreate and cleared in onDestroy; volatile so other threads see the
     * current value.
     */
    public static volatile BotService instance;
    public Session session;
    public SavedLogin savedLogin;
    /**
     * Optional UI listener; each use reads it once into a local, so it cannot turn null between
     * the check and the call.
     */
    public volatile Session.Listener screen;
    /**
     * Latest state from the session, starting as an empty object, so a screen attaching later can
     * read it.
     */
    public volatile JSONObject state = Json.obj();
    /**
     * Recent log lines for a screen that attaches later, trimmed to 400 in log.
     */
    public final List<String> history = Collections.synchronizedList(new ArrayList<>());
    private PowerManager.WakeLock wake;
    /**
     * True only from RUN until STOP or DISCONNECT; changed touches the wake lock and notification
     * only while it is set.
     */
    private boolean foreground;
    /**
     * The notification is reposted only when the phase text differs from this.
     */
    private String lastLabel = "";

    @Override public void onCreate() {
        super.onCreate();
        session = new Session(null, new File(getFilesDir(), "world-map.json"));
        savedLogin = new SavedLogin(new AndroidLoginStore(this), this::log);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("automation", "Nightmist autoplay", NotificationManager.IMPORTANCE_LOW));
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Nightmist:Autoplay");
        // The listener is attached before the instance is published.
        session.setListener(this); instance = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown or null action matches no branch and changes nothing.
        String action = intent == null ? "" : intent.getAction();
        if ("RUN".equals(action)) {
            foreground = true;
            // The notification shows the starting text again, so the next phase is posted even when
            // it equals the one last posted.
            lastLabel = "";
            startForeground(1, notification("Starting automation"));
            // Wake locks count acquisitions by default, so the isHeld checks keep repeated RUN
            // intents from stacking acquires that one release would not undo.
            if (!wake.isHeld()) wake.acquire();
            session.start();
        } else if ("STOP".equals(action)) {
            // STOP and DISCONNECT tear down identically; they differ only in the session call.
            session.stop();
            foreground = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
            if (wake.isHeld()) wake.release();
        } else if ("DISCONNECT".equals(action)) {
            session.disconnect();
            foreground = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
            if (wake.isHeld()) wake.release();
        }
        // The system will not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    private Notification notification(String label) {
        // Distinct request codes 0 and 1 keep the open and stop pending intents from replacing
        // each other.
        PendingIntent open = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The Stop action sends a STOP intent back through onStartCommand.
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, BotService.class)
                .setAction("STOP"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "automation").setSmallIcon(R.drawable.ic_nightmist)
                .setContentTitle("Nightmist Legacy").setContentText(label).setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Stop autoplay", stop).build())
                .build();
    }

    @Override public void changed(JSONObject value) {
        // Stored before anything else, so state is current even when not in the foreground.
        state = value;
        if (foreground) {
            boolean running = value.optBoolean("running");
            // While in the foreground the wake lock follows the "running" flag, so an idle service
            // does not keep the CPU awake.
            if (running) { if (!wake.isHeld()) wake.acquire(); }
            else if (wake.isHeld()) wake.release();
            String label = value.optString("phase");
            // A missing phase gives "", which equals the initial lastLabel, so nothing is posted
            // until a real phase arrives; the same phase twice posts once.
            if (!label.equals(lastLabel)) {
                lastLabel = label;
                getSystemService(NotificationManager.class).notify(1, notification(label));
            }
        }
        Session.Listener ui = screen;
        if (ui != null) ui.changed(value);
    }

    @Override public void log(String line) {
        // Adding and trimming happen under the list's own lock, so the 401st line drops the oldest
        // and the list stays at 400.
        synchronized (history) { history.add(line); if (history.size() > 400) history.remove(0); }
        Session.Listener ui = screen;
        if (ui != null) ui.log(line);
    }

    @Override public void onDestroy() {
        // Releases the wake lock and closes the session and saved login before the instance is
        // cleared.
        if (wake != null && wake.isHeld()) wake.release();
        if (session != null) session.close();
        if (savedLogin != null) savedLogin.close();
        instance = null; super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
