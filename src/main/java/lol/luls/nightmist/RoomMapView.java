/*
 * Draws the player's discovered rooms on a canvas, with each room a box at grid position (x × 170,
 * y × 110) in world units, plus exit lines, the Wayfind route and labels. update takes a game
 * snapshot, reloads the room list only when the map revision changes, tracks the player's room and
 * reports the selected room through the onSelect callback. Touch handling shares the camera, zoom
 * and follow fields with drawing: a drag pans and stops following the player, a pinch or the zoom
 * method scales, and a tap that did not move selects the room under the finger. center turns
 * following back on.
 */
package lol.luls.nightmist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pannable, zoomable room topology drawn with Android primitives. */
public final class RoomMapView extends View {
    /**
     * Insertion-ordered, so rooms are drawn and hit-tested in the order the map listed them; the
     * first matching box wins a tap.
     */
    private final Map<String, JSONObject> rooms = new LinkedHashMap<>();
    private final Consumer<JSONObject> onSelect;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final ScaleGestureDetector pinch;
    /**
     * Id of the player's room; an empty string when the snapshot has no room.
     */
    private String current = "";
    private String selected = "";
    /**
     * Starts at -1 so that a first map with any other revision is loaded.
     */
    private long revision = -1;
    /**
     * Zoom and the camera position are in world units; screen pixels per world unit are density ×
     * zoom.
     */
    private float zoom = .8f;
    private float cameraX, cameraY;
    private float lastX, lastY, downX, downY;
    private boolean moved;
    /**
     * While this is true, a change of player room recenters the camera; a drag past the threshold
     * clears it.
     */
    private boolean follow = true;
    private JSONArray wayfindPath = new JSONArray();

    public RoomMapView(Context context, Consumer<JSONObject> onSelect) {
        super(context);
        this.onSelect = onSelect;
        density = getResources().getDisplayMetrics().density;
        setBackgroundColor(0xff0c131b);
        setFocusable(true);
        setContentDescription("Discovered room map. Drag to pan and pinch to zoom.");
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Pinch scaling is clamped to 0.18–2.5 and marks the gesture as moved, so lifting
                // the fingers does not count as a tap.
                zoom = Math.max(.18f, Math.min(2.5f, zoom * detector.getScaleFactor()));
                moved = true;
                invalidate();
                return true;
            }
        });
    }

    public String selected() { return selected; }

    public void update(JSONObject snapshot) {
        JSONObject map = snapshot.optJSONObject("map");
        JSONObject room = snapshot.optJSONObject("room");
        String playerRoom = room == null ? "" : room.optString("id");
        // Compared before current is overwritten, so only an actual room change can recenter.
        boolean roomChanged = !current.equals(playerRoom);
        current = playerRoom;
        wayfindPath = Json.array(snapshot, "wayfindPath");
        // Rooms are rebuilt only when the revision differs, while the wayfind path and current
        // room are refreshed on every snapshot.
        if (map != null && revision != map.optLong("revision")) {
            revision = map.optLong("revision");
            rooms.clear();
            JSONArray list = Json.array(map, "rooms");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                rooms.put(item.optString("id"), item);
            }
        }
        // The selection defaults to the player's room and then stays on whatever the user tapped.
        if (selected.isEmpty() && !current.isEmpty()) selected = current;
        if (roomChanged && follow) center();
        // Reports the selected room on every update; the value is null when the selected id is not
        // among the loaded rooms.
        onSelect.accept(rooms.get(selected));
        invalidate();
    }

    public void center() {
        follow = true;
        JSONObject room = rooms.get(current);
        if (room != null) {
            // Uses the same grid-to-world scale as drawing, so the player's box lands at the view
            // centre.
            cameraX = room.optInt("x") * 170;
            cameraY = room.optInt("y") * 110;
        }
        invalidate();
    }

    public void zoom(float delta) {
        // Multiplicative, for example 0.8 × 1.25 = 1.0, with the same clamp as pinch.
        zoom = Math.max(.18f, Math.min(2.5f, zoom * delta));
        invalidate();
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                // Keeps a scrolling parent from taking over the drag; this is released again on up
                // or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch, so the gesture can no longer become a tap.
                moved = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pinch.isInProgress()) {
                    // Dividing finger movement by density × zoom converts pixels to world units;
                    // the camera moves opposite to the finger, so the map appears to follow it.
                    cameraX -= (event.getX() - lastX) / (density * zoom);
                    cameraY -= (event.getY() - lastY) / (density * zoom);
                    // Movement within 8 dp of the touch-down point still counts as a tap and keeps
                    // following on.
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) > density * 8) {
                        moved = true;
                        follow = false;
                    }
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // Inverse of the drawing transform: with density 2 and zoom 0.8, a tap 160 px
                    // right of centre lands 100 world units right of the camera.
                    float worldX = (event.getX() - getWidth() / 2f) / (density * zoom) + cameraX;
                    float worldY = (event.getY() - getHeight() / 2f) / (density * zoom) + cameraY;
                    for (JSONObject room : rooms.values()) {
                        // The hit box matches the drawn 130 × 54 box around each room centre.
                        if (Math.abs(worldX - room.optInt("x") * 170) < 65f
                                && Math.abs(worldY - room.optInt("y") * 110) < 27f) {
                            selected = room.optString("id");
                            onSelect.accept(room);
                            invalidate();
                            break;
                        }
                    }
                    performClick();
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rooms.isEmpty()) {
            paint.setColor(0xffa2b5c5);
            paint.setTextSize(14 * density);
            canvas.drawText("Explore to discover your map.", 18 * density, 38 * density, paint);
            return;
        }
        canvas.save();
        // These transforms put the camera point at the view centre, scaled by density × zoom, so
        // the stroke widths and text sizes below are in world units and grow with zoom.
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(density * zoom, density * zoom);
        canvas.translate(-cameraX, -cameraY);
        for (JSONObject room : rooms.values()) {
            float x = room.optInt("x") * 170;
            float y = room.optInt("y") * 110;
            JSONArray exits = Json.array(room, "exits");
            for (int i = 0; i < exits.length(); i++) {
                JSONObject exit = exits.optJSONObject(i);
                JSONObject target = rooms.get(exit.optString("to"));
                String direction = exit.optString("direction");
                // An exit to a room that is not loaded is drawn as a dashed stub toward its
                // direction, scaled by WorldMap.dx and dy at 85 and 60 world units per step.
                float tx = target == null ? x + WorldMap.dx(direction) * 85 : target.optInt("x") * 170;
                float ty = target == null ? y + WorldMap.dy(direction) * 60 : target.optInt("y") * 110;
                int color = exit.optBoolean("blocked") ? 0xffb56558
                        : (target == null ? 0xffa09a70 : 0xff5b7b93);
                paint.setColor(color);
                paint.setStrokeWidth(1.5f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(target == null ? new DashPathEffect(new float[]{4, 5}, 0) : null);
                canvas.drawLine(x, y, tx, ty, paint);
                // Reset right after the line so the dash does not carry into the arrowhead or
                // later text.
                paint.setPathEffect(null);
                if (target != null) {
                    // Small arrowhead showing the exit direction.
                    double angle = Math.atan2(ty - y, tx - x);
                    // The arrowhead sits 57% of the way to the target, with two 8-unit strokes
                    // angled 0.45 rad either side of the reverse direction.
                    float ax = x + (tx - x) * .57f;
                    float ay = y + (ty - y) * .57f;
                    canvas.drawLine(ax, ay, ax - (float) Math.cos(angle - .45) * 8, ay
                            - (float) Math.sin(angle - .45) * 8, paint);
                    canvas.drawLine(ax, ay, ax - (float) Math.cos(angle + .45) * 8, ay
                            - (float) Math.sin(angle + .45) * 8, paint);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(10);
                    // Restricted unexplored exits are marked with a cross, and other unexplored
                    // ones with a question mark.
                    String label = direction + (exit.optBoolean("restricted") ? " ×" : " ?");
                    canvas.drawText(label, tx - 8, ty - 4, paint);
                }
            }
        }
        // Draw the Wayfind route as connected segments; a room missing from the map
        // breaks the line.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(0xfff6c453);
        paint.setPathEffect(null);
        JSONObject previous = null;
        for (int i = 0; i < wayfindPath.length(); i++) {
            JSONObject room = rooms.get(wayfindPath.optString(i));
            // Resetting previous makes the next known room start a new segment instead of bridging
            // the gap.
            if (room == null) previous = null;
            else {
                if (previous != null) canvas.drawLine(previous.optInt("x") * 170,
                        previous.optInt("y") * 110,
                        room.optInt("x") * 170, room.optInt("y") * 110, paint);
                previous = room;
            }
        }
        // Boxes are drawn after all lines so they cover the line ends at room centres.
        for (JSONObject room : rooms.values()) {
            float x = room.optInt("x") * 170;
            float y = room.optInt("y") * 110;
            String id = room.optString("id");
            boolean currentRoom = id.equals(current);
            boolean tavern = room.optString("roomType").equals("tavern") || room.optString("roomType").equals("pub");
            RectF box = new RectF(x - 65f, y - 27f, x + 65f, y + 27f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(currentRoom ? 0xff215374 : (tavern ? 0xff4c3f24 : 0xff1a2834));
            canvas.drawRoundRect(box, 10, 10, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(id.equals(selected) ? 2.5f : (currentRoom ? 2.5f : 1));
            paint.setColor(id.equals(selected) ? 0xffdfe7ef : (currentRoom ? 0xff84cff7 : (tavern ? 0xffcfae63 : 0xff506f87)));
            canvas.drawRoundRect(box, 10, 10, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffe2ecf3);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(11);
            String name = room.optString("name");
            // The first pass swaps the last two characters for an ellipsis, and each later pass
            // drops one more character, until the name fits in 118 units inside the 130-unit box.
            while (name.length() > 2 && paint.measureText(name) > 118f) {
                name = name.substring(0, name.length() - 2) + "…";
            }
            canvas.drawText(name, x - paint.measureText(name) / 2f, y - 4, paint);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(10);
            paint.setColor(0xff9fb9cc);
            String subtitle = (currentRoom ? "YOU · " : "") + id
                    + (tavern ? " · REST" : "") + (room.optBoolean("pvp") ? " · PvP" : "");
            canvas.drawText(subtitle, x - paint.measureText(subtitle) / 2f, y + 13, paint);
        }
        canvas.restore();
    }
}
