/*
 * Runs the saved-login Store operations one at a time on a single daemon worker thread and reports
 * outcomes as user-facing text through the message callback. A revision counter, guarded by the
 * object's lock, is advanced by each login action, forget and close. A queued restore or save
 * captures the revision when it is requested and drops its work if the counter has moved, so an
 * older operation does not override a newer choice.
 */
package lol.luls.nightmist;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Loads, saves and clears remembered credentials on a background thread. */
public final class SavedLogin implements AutoCloseable {
    /** Storage backend for the saved login. */
    public interface Store {
        JSONObject load() throws Exception;
        void save(String username, String password) throws Exception;
        void clear() throws Exception;
    }

    /**
     * One thread runs tasks in submission order, so a forget queued after a save clears after it;
     * being a daemon, the thread does not hold the process open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "nightmist-login-vault");
        thread.setDaemon(true);
        return thread;
    });
    private final Store store;
    private final Consumer<String> message;
    private long revision;

    public SavedLogin(Store store, Consumer<String> message) {
        this.store = store;
        this.message = message;
    }

    /**
     * After close, new tasks are dropped silently instead of throwing to the caller.
     */
    private void submit(Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException ignored) {
            // The worker has already been shut down.
        }
    }

    public synchronized void restore(Consumer<JSONObject> completed) {
        long revisionSeen = revision;
        submit(() -> {
            try {
                JSONObject login = store.load();
                synchronized (SavedLogin.this) {
                    // A null load is treated as nothing saved, and the callback runs on the worker
                    // thread while holding the lock.
                    if (revisionSeen == revision && login != null) completed.accept(login);
                }
            } catch (Exception failure) {
                message.accept("Saved login could not be opened. Unlock your device secure storage, or use Forget login and sign in again.");
            }
        });
    }

    /**
     * Returns a callback that saves the login when remember is set, unless a newer
     * login action, forget or close happened first.
     */
    public synchronized Runnable afterAuthentication(String username, String password, boolean remember) {
        // Advanced even when remember is off, so this login cancels any earlier pending restore or
        // save.
        long revisionSeen = ++revision;
        if (!remember) return () -> {};
        // The save is queued only when the returned callback runs, and is skipped if another
        // login, forget or close advanced the revision in between.
        return () -> submit(() -> {
            synchronized (SavedLogin.this) {
                if (revisionSeen != revision) return;
            }
            try {
                store.save(username, password);
                message.accept("Login saved securely on this device.");
            } catch (Exception failure) {
                message.accept("Login was not saved. Secure storage is unavailable; unlock your device secure storage or check the setup guide.");
            }
        });
    }

    public synchronized void forget() {
        ++revision;
        submit(() -> {
            try {
                store.clear();
                message.accept("Saved login removed from this device.");
            } catch (Exception failure) {
                message.accept("Saved login could not be removed. Unlock your device secure storage and try Forget login again.");
            }
        });
    }

    @Override public synchronized void close() {
        revision++;
        worker.shutdown();
    }
}
