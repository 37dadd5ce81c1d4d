package lol.luls.nightmist;

import java.util.Locale;

/** Tracks a stamina refusal and the move to retry once stamina recovers. */
public final class StaminaWait {
    private boolean refused;
    private long refusedAt;
    private long quietUntil;
    private int reportedStamina;
    private long reportedAt;
    private String source = "";
    private String direction = "";
    private boolean route;

    /** Detects only an explicit missing-stamina result. */
    public static boolean exhaustion(String response) {
        String text = MovementNotice.plain(response).toLowerCase(Locale.ROOT);
        return text.contains("too exhausted")
                || text.contains("not enough stamina")
                || text.contains("insufficient stamina")
                || text.contains("no stamina")
                || text.contains("too tired")
                || text.contains("need more stamina");
    }

    /** Records the latest server-reported stamina and when it arrived. */
    public void observe(int stamina, long now) {
        this.reportedStamina = stamina;
        this.reportedAt = now;
    }

    /** Starts waiting after a refused move, staying quiet for the given number of seconds. */
    public void refuse(long now, int seconds, String source, String direction, boolean route) {
        this.refused = true;
        this.refusedAt = now;
        // now is in milliseconds. Refusing at 10,000 with 5 seconds stays quiet until 15,000.
        this.quietUntil = now + seconds * 1_000L;
        this.source = source;
        this.direction = direction;
        this.route = route;
    }

    /**
     * After a refusal, waits until the quiet period ends and a later stamina report shows
     * stamina; in combat it also waits while stamina is zero.
     */
    public boolean waiting(long now, int stamina, boolean combat) {
        return refused
                ? now < quietUntil || reportedAt < refusedAt || reportedStamina <= 0 || stamina <= 0
                : combat && stamina <= 0;
    }

    public boolean hasMove(String current) {
        // A stored move is retried only from the room where it was refused.
        return !direction.isEmpty() && source.equals(current);
    }

    public String direction() {
        return direction;
    }

    public boolean route() {
        return route;
    }

    public void recovered() {
        // The pending move is kept so it can be retried. reset() clears both.
        refused = false;
        quietUntil = 0;
    }

    public void clearMove() {
        direction = "";
        source = "";
        route = false;
    }

    public void reset() {
        recovered();
        clearMove();
    }

    public String status(long now) {
        // Rounds up, so 1,500 ms left shows as 2s. Once the quiet period is over it shows 0 and
        // switches to the server-recovery text.
        long remaining = Math.max(0, (quietUntil - now + 999L) / 1_000L);
        return "Waiting for stamina"
                + (remaining > 0 ? " · quiet for " + remaining + "s" : " · awaiting server recovery")
                + "; automation will resume";
    }
}
