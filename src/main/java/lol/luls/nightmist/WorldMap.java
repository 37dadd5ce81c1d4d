/*
 * Keeps an in-memory map of rooms built from scans and answers route questions over it. Each room
 * is a JSON object holding its name, grid coordinates, visit count, exits and encounter lists.
 * observe() creates or refreshes a room and links the exit just taken to the room reached.
 * encounters() fills the hunting and NPC lists, and load() rebuilds rooms from a saved snapshot().
 * Every route search is a breadth-first walk that passes each exit through allowed(), which checks
 * class restrictions for the active class, timed blocks and room danger deadlines. Most mutators
 * bump revision so callers can tell when the map changed.
 */
package lol.luls.nightmist;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorldMap {
  /**
   * direction() accepts only these exact lowercase names, and observe() and load() drop any exit
   * whose direction is not one of them.
   */
  public static final String[] DIRECTIONS = { "north", "east", "south", "west", "up", "down" };
  /**
   * Insertion order is kept, so snapshot() lists rooms in the order they were first stored.
   */
  private final LinkedHashMap<String, JSONObject> rooms = new LinkedHashMap<>();
  /**
   * Keys are "roomId:direction" and values are epoch milliseconds until which allowed() refuses
   * that exit; expired entries stay in the map and simply compare as past.
   */
  private final Map<String, Long> blocked = new HashMap<>();
  private long revision;
  private String activeClass = "";
  private boolean avoidDanger = true;
  public static boolean direction(String direction) { return Arrays.asList(DIRECTIONS).contains(direction); }
  public int size() { return rooms.size(); }
  public long revision() { return revision; }
  public void characterClass(String value) {
    // Trimming and lowercasing lets " Mage " and "mage" count as the same class, matching the
    // lowercased names load() stores; revision moves only on a real change.
    String cleaned = value.trim().toLowerCase(Locale.ROOT);
    if (!activeClass.equals(cleaned)) { activeClass = cleaned; revision++; }
  }
  public JSONObject room(String roomId) { return rooms.get(roomId); }
  public void avoidDanger(boolean value) { avoidDanger = value; }
  /**
   * The deadline only ever grows: a shorter avoidance requested while a longer one is active is
   * ignored, and a missing dangerUntil reads as 0.
   */
  public void avoidRoom(String roomId, long milliseconds) {
    try {
    JSONObject room = rooms.get(roomId);
    if (room == null) return;
    long until = System.currentTimeMillis() + milliseconds;
    if (until > room.optLong("dangerUntil")) { room.put("dangerUntil", until); revision++; }
    } catch (Throwable thrown) { throw sneakyThrow(thrown); }
  }
  /**
   * Turning avoidDanger off makes every room non-dangerous without erasing the stored deadlines,
   * so turning it back on restores them.
   */
  public boolean dangerousRoom(String roomId) {
    JSONObject room = rooms.get(roomId);
    return avoidDanger && room != null && System.currentTimeMillis() < room.optLong("dangerUntil");
  }
  // Picks the exit that scores best: peaceful, monster-free rooms first, with a bonus toward the preferred room.
  public String escape(String roomId, String preferredRoomId, boolean strict) {
    JSONObject room = rooms.get(roomId); if (room == null) return null;
    String best = null; int bestScore = Integer.MIN_VALUE;
    // Worked scores for mapped rooms: PvP with monsters 0, PvP without monsters 100, non-PvP with
    // monsters 150, and the preferred non-PvP empty room 325. Ties keep the earlier exit because
    // only a strictly higher score replaces best.
    JSONArray exits = Json.array(room, "exits");
    for (int i = 0; i < exits.length(); i++) {
      JSONObject exit = exits.optJSONObject(i); if (!allowed(roomId, exit, strict)) continue;
      // An exit into an unmapped room starts at 10. A mapped non-PvP room with no monsters scores
      // 250, plus 75 when its id equals preferredRoomId.
      String id = exit.optString("to"); int score = 10; JSONObject next = rooms.get(id);
      if (next != null) score = (next.optBoolean("pvp") ? 0 : 150) + (next.optInt("monsterCount") == 0 ? 100 : 0)
        + (id.equals(preferredRoomId) ? 75 : 0);
      else {
        // An unmapped exit gets 200 only when preferredRoomId names a mapped, non-dangerous
        // room whose name equals the exit's destinationName.
        JSONObject preferred = rooms.get(preferredRoomId);
        // When the preferred room shares the current room's name, the unmapped exit stays at 10,
        // even if its destinationName also matches.
        if (preferred != null && !dangerousRoom(preferredRoomId)) score = preferred.optString("name").equals(room.optString("name")) ? 10
          : preferred.optString("name").equals(exit.optString("destinationName")) ? 200 : 10;
      }
      if (score > bestScore) { bestScore = score; best = exit.optString("direction"); }
    }
    // Null means the room is unknown or no exit passed allowed().
    return best;
  }
  /**
   * Returns true when at least one hunting entry has no skip reason. If the avoidDanger flag of
   * filters is set, any skipped non-passive mob makes the room unsafe, even after a huntable one was
   * found.
   */
  public boolean safeHunt(JSONObject room, JSONObject filters, JSONObject character) {
    // An unknown or currently dangerous room is never a safe hunt, and a room with no hunting
    // entries also yields false.
    if (room == null || dangerousRoom(room.optString("id"))) return false;
    JSONArray hunts = Json.array(room, "hunting"); boolean safe = false;
    for (int i = 0; i < hunts.length(); i++) {
      JSONObject m = hunts.optJSONObject(i); if (m == null) continue;
      if (Encounters.skipReason(m, filters, character) == null) safe = true;
      else if (filters.optBoolean("avoidDanger") && !m.optString("aggroType").equals("passive")) return false;
    }
    return safe;
  }
  public void encounters(JSONObject scan, JSONObject questMobs) {
    try {
    // Only rooms already created by observe() or load() are updated; a scan for an unknown id is
    // ignored.
    JSONObject room = rooms.get(scan.optString("id")); if (room == null) return;
    JSONArray hunting = new JSONArray(); JSONArray npcs = new JSONArray();
    JSONArray mobs = Json.array(scan, "mobs"); boolean questSite = room.optBoolean("questSite");
    for (int i = 0; i < mobs.length(); i++) {
      // Dead mobs are skipped, so only live ones reach either list.
      JSONObject mob = mobs.optJSONObject(i); if (mob == null || mob.optString("status").equals("dead")) continue;
      // A JSON null ownerId is read as an empty owner, and the owner "0" is also treated as
      // unowned.
      String owner = mob.isNull("ownerId") ? "" : mob.optString("ownerId");
      // Owned mobs (summons, pets) are not counted.
      if (!owner.isEmpty() && !owner.equals("0")) continue;
      if (mob.optBoolean("isNpc")) {
        // questSite can only be switched on here, never cleared, so a room stays a quest site once
        // any quest NPC has been seen.
        boolean quest = Encounters.questNpc(mob, questMobs); questSite |= quest;
        npcs.put(Json.obj("name", mob.optString("name"), "npcType", mob.optString("npcType"), "quest", quest));
      } else {
        // maxHp falls back to the current hp when the scan has no maxHp, and becomes 0 when both
        // are absent.
        JSONObject huntMob = Json.obj("name", mob.optString("name"), "templateId", mob.optString("templateId"),
          "aggroType", mob.optString("aggroType"), "maxHp", mob.optInt("maxHp", mob.optInt("hp")), "isNpc", false);
        if (mob.has("level")) huntMob.put("level", mob.optInt("level"));
        hunting.put(huntMob);
      }
    }
    // monsterCount always reflects this scan. When it finds no hunting mobs, the earlier hunting
    // list stays on the room while monsterCount drops to 0. escape() reads the count; safeHunt()
    // and adventure() read the list.
    room.put("npcs", npcs); room.put("questSite", questSite); room.put("monsterCount", hunting.length());
    if (hunting.length() > 0) room.put("hunting", hunting);
    revision++;
    } catch (Throwable thrown) { throw sneakyThrow(thrown); }
  }
  public void questSite(String roomId) {
    try {
    JSONObject room = rooms.get(roomId);
    // The revision moves only the first time the flag is set, so repeated calls cost nothing.
    if (room != null && !room.optBoolean("questSite")) { room.put("questSite", true); revision++; }
    } catch (Throwable thrown) { throw sneakyThrow(thrown); }
  }
  public void markShopRoom(String roomId) {
    try {
    JSONObject room = rooms.get(roomId);
    // Like questSite(), this only bumps the revision when the flag changes from false to true.
    if (room != null && !room.optBoolean("shopRoom")) { room.put("shopRoom", true); revision++; }
    } catch (Throwable thrown) { throw sneakyThrow(thrown); }
  }
  /**
   * With no active class set, no exit is ever treated as restricted.
   */
  private boolean restricted(JSONObject exit) {
    JSONArray classes = Json.array(exit, "restrictedClasses");
    for (int i = 0; i < classes.length(); i++)
      if (!activeClass.isEmpty() && activeClass.equals(classes.optString(i))) return true;
    return false;
  }
  private boolean allowed(String from, JSONObject exit, boolean strict) {
    // A class restriction or a timed block on this exact room and direction refuses the exit
    // before the destination is looked at.
    if (restricted(exit) || System.currentTimeMillis() < blocked.getOrDefault(from + ":" + exit.optString("direction"), 0L)) return false;
    JSONObject room = rooms.get(exit.optString("to"));
    // Strict mode refuses only mapped PvP destinations; an exit with no known target room passes,
    // since its PvP state is unknown.
    return !dangerousRoom(exit.optString("to")) && (!strict || room == null || !room.optBoolean("pvp"));
  }

  /**
   * A plain block lasts 60 seconds and overwrites any existing deadline for that exit, even a
   * later one.
   */
  public void block(String roomId, String direction) { blocked.put(roomId + ":" + direction, System.currentTimeMillis() + 60_000L); revision++; }
  /**
   * Blocks the exit for 30 minutes (1,800,000 ms), also overwriting any existing deadline.
   */
  public void blockAccess(String roomId, String direction) { blocked.put(roomId + ":" + direction, System.currentTimeMillis() + 30L * 60L * 1000L); revision++; }
  public void restrictClass(String roomId, String direction) {
    try {
    JSONObject room = rooms.get(roomId);
    // With no room or no active class there is nothing to tag, so the exit falls back to a
    // 60-second block.
    if (room == null || activeClass.isEmpty()) { block(roomId, direction); return; }
    JSONArray exits = Json.array(room, "exits");
    for (int i = 0; i < exits.length(); i++) {
      JSONObject exit = exits.optJSONObject(i);
      if (!direction.equals(exit.optString("direction"))) continue;
      JSONArray classes = Json.array(exit, "restrictedClasses");
      // The class is added only once, keeping the list free of duplicates.
      boolean present = false; for (int c = 0; c < classes.length(); c++) if (activeClass.equals(classes.optString(c))) present = true;
      if (!present) classes.put(activeClass);
      exit.put("restrictedClasses", classes);
    }
    revision++;
    } catch (Throwable thrown) { throw sneakyThrow(thrown); }
  }

  public void observe(JSONObject scan, String previousId, String direction, boolean movedToRoom) {
    try {
    // Scans without an id are ignored entirely and leave the revision unchanged.
    String roomId = scan.optString("id"); if (roomId.isEmpty()) return;
    JSONObject room = rooms.get(roomId), previous = rooms.get(previousId);
    // A new room is placed next to the room it was entered from. Example: previous at (2,5) and
    // moving "up" gives (3,4). Without a known previous room, x is rooms.size()*3 and y is 0.
    // position() then moves the room to the nearest free cell.
    boolean discovered = room == null;
    if (room == null) {
      room = Json.obj("id", roomId, "visits", 0);
      int inferredX = previous == null ? rooms.size() * 3 : previous.optInt("x") + dx(direction);
      int inferredY = previous == null ? 0 : previous.optInt("y") + dy(direction);
      int[] position = position(inferredX, inferredY);
      room.put("x", position[0]); room.put("y", position[1]);
    }
    for (String field : Arrays.asList("name", "zoneName", "roomType")) room.put(field, scan.optString(field));
    // A stored shopId is kept when a later scan carries none.
    if (!scan.isNull("shopId")) room.put("shopId", scan.optString("shopId"));
    room.put("pvp", scan.optBoolean("pvp"));
    // Visits count arrivals and first discovery, so rescanning the room you are standing in does
    // not inflate the count that explore() uses.
    if (movedToRoom || discovered) room.put("visits", room.optInt("visits") + 1);

    JSONArray exits = new JSONArray(); JSONArray oldExits = Json.array(room, "exits");
    JSONArray scanned = Json.array(scan, "exits");
    for (int i = 0; i < scanned.length(); i++) {
      // Exits with an unknown direction or a non-object entry are dropped from the rebuilt list.
      JSONObject exit = scanned.optJSONObject(i); if (exit == null || !direction(exit.optString("direction"))) continue;
      JSONObject merged = Json.obj("direction", exit.optString("direction"), "destinationName", exit.optString("destinationName"));
      for (int o = 0; o < oldExits.length(); o++) {
        JSONObject old = oldExits.optJSONObject(o);
        // An old exit is reused only when both direction and destinationName match. Its target is
        // kept only if that room still exists, and its class list is rebuilt from its string form
        // so the new exit does not share the old array.
        if (old != null && exit.optString("direction").equals(old.optString("direction")) && old.optString("destinationName").equals(exit.optString("destinationName"))) {
          if (rooms.containsKey(old.optString("to"))) merged.put("to", old.optString("to"));
          merged.put("restrictedClasses", new JSONArray(Json.array(old, "restrictedClasses").toString()));
        }
      }
      exits.put(merged);
    }
    room.put("exits", exits); rooms.put(roomId, room);
    // A successful move proves the exit works, so the previous room's exit in that direction is
    // linked here, the active class is removed from its restrictions, and any timed block on it is
    // cleared.
    if (movedToRoom && !previousId.isEmpty() && direction(direction)) {
      JSONObject from = rooms.get(previousId);
      if (from != null) {
        JSONArray fromExits = Json.array(from, "exits");
        for (int i = 0; i < fromExits.length(); i++) {
          JSONObject exit = fromExits.optJSONObject(i);
          if (direction.equals(exit.optString("direction"))) {
            exit.put("to", roomId); JSONArray classes = Json.array(exit, "restrictedClasses");
            // Iterating backwards keeps the remaining indices valid while entries are removed.
            for (int c = classes.length() - 1; c >= 0; c--) if (activeClass.equals(classes.optString(c))) classes.remove(c);
          }
        }
      }
      blocked.remove(previousId + ":" + direction);
    }
    revision++;
    } catch (Throwable thrown) { throw sneakyThrow(thrown); }
  }

  // Searches outward ring by ring for the nearest grid cell not yet taken by a room.
  private int[] position(int x, int y) {
    // Radius 0 tries (x,y) itself. Radius 1 then tries the eight surrounding cells from dx -1
    // upward, skipping cells inside the ring. Each candidate scans every room, and the loop ends
    // because only finitely many cells are taken.
    for (int radius = 0;; radius++) for (int dx = -radius; dx <= radius; dx++) for (int dy = -radius; dy <= radius; dy++) {
      if (Math.max(Math.abs(dx), Math.abs(dy)) != radius) continue;
      boolean occupied = false;
      for (JSONObject room : rooms.values()) if (room.optInt("x") == x + dx && room.optInt("y") == y + dy) occupied = true;
      if (!occupied) return new int[] { x + dx, y + dy };
    }
  }
  /**
   * "up" is drawn one step east and one step north, and "down" one step west and one step south,
   * so vertical exits land on diagonals of the flat grid.
   */
  public static int dx(String direction) { return direction.equals("east") ? 1 : direction.equals("west") ? -1 : direction.equals("up") ? 1 : direction.equals("down") ? -1 : 0; }
  public static int dy(String direction) { return direction.equals("south") ? 1 : direction.equals("north") || direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0; }

  /**
   * A breadth-first search whose queue entries are [roomId, first direction taken]. The first hit
   * therefore uses the fewest moves. It returns only that first step, "" when already at the goal,
   * and null when the goal is unreachable. Exits with no known target are never followed.
   */
  public String path(String start, String goal, boolean strict) {
    if (start.equals(goal)) return ""; Queue<String[]> queue = new ArrayDeque<>(); Set<String> seen = new HashSet<>();
    queue.add(new String[] { start, "" }); seen.add(start);
    while (!queue.isEmpty()) {
      String[] next = queue.remove(); JSONObject room = rooms.get(next[0]); if (room == null) continue;
      JSONArray exits = Json.array(room, "exits");
      for (int i = 0; i < exits.length(); i++) {
        JSONObject exit = exits.optJSONObject(i); String destination = exit.optString("to");
        if (destination.isEmpty() || !allowed(next[0], exit, strict)) continue;
        String firstStep = next[1].isEmpty() ? exit.optString("direction") : next[1];
        // The goal is tested when its exit is scanned, so the goal room itself need not be mapped.
        if (destination.equals(goal)) return firstStep;
        if (seen.add(destination)) queue.add(new String[] { destination, firstStep });
      }
    }
    return null;
  }

  public String directionTo(String from, String to, boolean strict) {
    // Looks only at direct exits of the current room, unlike path().
    JSONObject room = rooms.get(from); if (room == null || to == null || to.isEmpty()) return null;
    JSONArray exits = Json.array(room, "exits");
    for (int i = 0; i < exits.length(); i++) {
      JSONObject e = exits.optJSONObject(i);
      if (e != null && to.equals(e.optString("to")) && allowed(from, e, strict)) return e.optString("direction");
    }
    return null;
  }

  public boolean canMove(String roomId, String direction, boolean strict) {
    JSONObject room = rooms.get(roomId); if (room == null) return false;
    JSONArray exits = Json.array(room, "exits");
    for (int i = 0; i < exits.length(); i++) {
      JSONObject exit = exits.optJSONObject(i);
      // The first exit in that direction decides the answer; a direction the room lacks gives
      // false.
      if (exit != null && direction.equals(exit.optString("direction"))) return allowed(roomId, exit, strict);
    }
    return false;
  }
  /**
   * Returns the first step toward the nearest allowed exit with no known target. Failing that, it
   * heads toward the mapped room other than start with the fewest visits, keeping the nearer one
   * on ties because the comparison is strict. It returns null when neither exists.
   */
  public String explore(String start, boolean strict) {
    Queue<String[]> queue = new ArrayDeque<>(); Set<String> seen = new HashSet<>(); queue.add(new String[] { start, "" }); seen.add(start);
    String best = null; int fewest = Integer.MAX_VALUE;
    while (!queue.isEmpty()) {
      String[] next = queue.remove(); JSONObject room = rooms.get(next[0]); if (room == null) continue;
      JSONArray exits = Json.array(room, "exits");
      for (int i = 0; i < exits.length(); i++) {
        JSONObject exit = exits.optJSONObject(i); if (!allowed(next[0], exit, strict)) continue;
        String destination = exit.optString("to");
        String firstStep = next[1].isEmpty() ? exit.optString("direction") : next[1];
        if (destination.isEmpty()) return firstStep;
        JSONObject child = rooms.get(destination); if (child == null) continue;
        if (!destination.equals(start) && child.optInt("visits") < fewest) { fewest = child.optInt("visits"); best = firstStep; }
        if (seen.add(destination)) queue.add(new String[] { destination, firstStep });
      }
    }
    return best;
  }
  public String nearestTavern(String start, boolean strict) {
    Queue<String> queue = new ArrayDeque<>(); Set<String> seen = new HashSet<>(); queue.add(start); seen.add(start);
    while (!queue.isEmpty()) {
      String roomId = queue.remove(); JSONObject room = rooms.get(roomId); if (room == null) continue;
      // The start room itself is tested, so a caller already in a tavern or pub gets its own id
      // back.
      if (room.optString("roomType").equals("tavern") || room.optString("roomType").equals("pub")) return roomId;
      JSONArray exits = Json.array(room, "exits");
      for (int i = 0; i < exits.length(); i++) {
        JSONObject exit = exits.optJSONObject(i); String destination = exit.optString("to");
        if (!destination.isEmpty() && allowed(roomId, exit, strict) && seen.add(destination)) queue.add(destination);
      }
    }
    return null;
  }
  public JSONObject serviceRoute(String start, Predicate<JSONObject> target, Predicate<String> destinationTarget, boolean strict) {
    Queue<String[]> queue = new ArrayDeque<>(); Set<String> seen = new HashSet<>(); queue.add(new String[] { start, "" }); seen.add(start);
    while (!queue.isEmpty()) {
      String[] next = queue.remove(); JSONObject room = rooms.get(next[0]); if (room == null) continue;
      // The start room is excluded by requiring a first step. When a target comes from an unmapped
      // exit, the result carries no goalRoom.
      if (!next[1].isEmpty() && target.test(room)) return Json.obj("direction", next[1], "goalRoom", next[0], "name", room.optString("name"));
      JSONArray exits = Json.array(room, "exits");
      for (int i = 0; i < exits.length(); i++) {
        JSONObject exit = exits.optJSONObject(i); if (!allowed(next[0], exit, strict)) continue;
        String destination = exit.optString("to");
        String firstStep = next[1].isEmpty() ? exit.optString("direction") : next[1];
        // Unmapped exits are tested while their room's exits are scanned, so an unmapped match at
        // distance d+1 is returned before any mapped room at distance d+1 is dequeued.
        if (destination.isEmpty() && destinationTarget.test(exit.optString("destinationName")))
          return Json.obj("direction", firstStep, "name", exit.optString("destinationName"));
        if (!destination.isEmpty() && seen.add(destination)) queue.add(new String[] { destination, firstStep });
      }
    }
    return null;
  }
  public JSONObject trainingRoute(String start, JSONObject character, boolean strict) {
    Queue<String[]> queue = new ArrayDeque<>(); Set<String> seen = new HashSet<>(); queue.add(new String[] { start, "" }); seen.add(start);
    while (!queue.isEmpty()) {
      String[] next = queue.remove(); JSONObject room = rooms.get(next[0]); if (room == null) continue;
      // Mapped trainer rooms other than the start are found in breadth-first order, while unnamed
      // exits are matched by destinationName through Progression.trainerName.
      if (!next[1].isEmpty() && Progression.atTrainer(room, character))
        return Json.obj("direction", next[1], "reason", "Travelling to train at " + room.optString("name"));
      JSONArray exits = Json.array(room, "exits");
      for (int i = 0; i < exits.length(); i++) {
        JSONObject exit = exits.optJSONObject(i); if (!allowed(next[0], exit, strict)) continue;
        String destination = exit.optString("to"); String step = next[1].isEmpty() ? exit.optString("direction") : next[1];
        if (destination.isEmpty() && Progression.trainerName(exit.optString("destinationName"), character))
          return Json.obj("direction", step, "reason", "Seeking training at " + exit.optString("destinationName"));
        if (!destination.isEmpty() && seen.add(destination)) queue.add(new String[] { destination, step });
      }
    }
    return null;
  }
  public JSONObject adventure(String start, JSONObject filters, JSONObject character, Map<String, Long> skippedQuests, Map<String, Long> skippedCombat) {
    try {
    // Quest seeking needs at least one of talk, accept or turnin and is off under "Find monsters";
    // combat is off under "Find quests".
    String focus = filters.optString("focus"); boolean quests = !focus.equals("Find monsters") &&
      (filters.optBoolean("talk") || filters.optBoolean("accept") || filters.optBoolean("turnin"));
    boolean combat = !focus.equals("Find quests") && filters.optBoolean("combat");
    boolean strict = filters.optBoolean("blockPvp");
    if (focus.equals("Level & gear") && combat) {
      long now = System.currentTimeMillis();
      // For "Level & gear", a known mapped hunting room wins outright. The destination predicate
      // is always false, so unmapped exits are never chosen here, and skippedCombat holds per-room
      // times before which a room is passed over.
      JSONObject known = serviceRoute(start, room -> now >= skippedCombat.getOrDefault(room.optString("id"), 0L)
        && safeHunt(room, filters, character), area -> false, strict);
      if (known != null) return known.put("reason", "Returning to known suitable hunting at " + known.optString("name"));
    }
    if (focus.equals("Explore everything")) {
      String step = explore(start, strict);
      return step == null ? null : Json.obj("direction", step, "reason", "Exploring the nearest untraversed exit");
    }
    Set<String> questClues = Options.names(filters.optString("questClues"));
    Set<String> huntClues = Options.names(filters.optString("huntClues"));
    // Entries carry the step distance as a string in slot 2, used for a 4-point penalty per step.
    Queue<String[]> queue = new ArrayDeque<>(); Set<String> seen = new HashSet<>(); queue.add(new String[] { start, "", "0" }); seen.add(start);
    JSONObject best = null; int bestScore = Integer.MIN_VALUE; long now = System.currentTimeMillis();
    while (!queue.isEmpty()) {
      String[] next = queue.remove(); JSONObject room = rooms.get(next[0]); if (room == null) continue;
      int distance = Integer.parseInt(next[2]); String roomName = room.optString("name");
      if (!next[1].isEmpty()) {
        int score = Integer.MIN_VALUE; String reason = "";
        // A known quest site scores 900 and a room whose name only matches a quest clue scores
        // 650.
        if (quests && now >= skippedQuests.getOrDefault(next[0], 0L) && (room.optBoolean("questSite") || clue(roomName, questClues))) {
          score = room.optBoolean("questSite") ? 900 : 650; reason = "Seeking quest NPCs at " + roomName;
        }
        if (combat && now >= skippedCombat.getOrDefault(next[0], 0L)) {
          JSONArray hunts = Json.array(room, "hunting");
          for (int h = 0; h < hunts.length(); h++) {
            JSONObject m = hunts.optJSONObject(h);
            // A huntable mob raises the score to 720 only when that is higher, so it replaces a
            // 650 clue match but not a 900 quest site.
            if (m != null && Encounters.skipReason(m, filters, character) == null && 720 > score) {
              score = 720; reason = "Seeking " + m.optString("name") + " at " + roomName; break;
            }
          }
        }
        if (score != Integer.MIN_VALUE) {
          score -= distance * 4;
          // Example: a quest site five steps away scores 900-20=880 and beats a huntable room one
          // step away at 716. Ties keep the earlier, nearer candidate.
          if (score > bestScore) { bestScore = score; best = Json.obj("direction", next[1], "reason", reason, "goalRoom", next[0]); }
        }
      }
      JSONArray exits = Json.array(room, "exits");
      for (int i = 0; i < exits.length(); i++) {
        JSONObject exit = exits.optJSONObject(i); if (!allowed(next[0], exit, strict)) continue;
        String direction = exit.optString("direction"); String destination = exit.optString("to");
        String firstStep = next[1].isEmpty() ? direction : next[1];
        if (destination.isEmpty()) {
          String destinationName = exit.optString("destinationName"); String normalized = destinationName.toLowerCase(Locale.ROOT);
          // Unmapped exits start at 200, or 80 for alleys and market squares. A combat street
          // scores 450, a guild 30 (overriding street), a hunt clue 850 and a quest clue 1000. For
          // a character below level 3, a training area or arena scores 1250. The penalty uses the
          // distance of the room holding the exit.
          int score = normalized.contains("alley") || normalized.contains("market square") ? 80 : 200;
          String reason = "Scouting " + destinationName;
          if (combat && normalized.contains("street")) { score = 450; reason = "Seeking a route out of town via " + destinationName; }
          if (normalized.contains("guild")) score = 30;
          if (combat && clue(destinationName, huntClues)) { score = 850; reason = "Seeking a hunting area via " + destinationName; }
          if (quests && clue(destinationName, questClues)) { score = 1000; reason = "Seeking a quest location: " + destinationName; }
          if (combat && character.optInt("level", 1) < 3 && normalized.contains("training") && (normalized.contains("area") || normalized.contains("arena"))) {
            score = 1250; reason = "Seeking beginner hunting at " + destinationName;
          }
          score -= distance * 4;
          if (score > bestScore) {
            bestScore = score;
            best = Json.obj("direction", firstStep, "reason", reason, "goalRoom", next[0], "goalExit", direction);
          }
        } else if (seen.add(destination)) queue.add(new String[] { destination, firstStep, Integer.toString(distance + 1) });
      }
    }
    // With nothing scored, the search falls back to explore() so the walker still moves.
    if (best != null) return best;
    String fallback = explore(start, strict);
    return fallback == null ? null : Json.obj("direction", fallback, "reason", "Revisiting discovered rooms for new encounters");
    } catch (Throwable thrown) { throw sneakyThrow(thrown); }
  }
  private static boolean clue(String name, Set<String> clues) {
    String normalized = name.toLowerCase(Locale.ROOT);
    // Clues are compared exactly as given against the lowercased name, so a clue containing
    // uppercase letters never matches.
    for (String clue : clues) if (normalized.contains(clue)) return true;
    return false;
  }

  public JSONObject snapshot() {
    try {
    JSONArray output = new JSONArray();
    int unexplored = 0;
    for (JSONObject room : rooms.values()) {
      JSONObject copy = Json.copy(room); JSONArray exits = Json.array(copy, "exits");
      for (int i = 0; i < exits.length(); i++) {
        JSONObject exit = exits.optJSONObject(i);
        boolean gated = restricted(exit);
        // Unexplored counts exits with no target that the active class may use; a timed block does
        // not remove an exit from the count.
        if (exit.optString("to").isEmpty() && !gated) unexplored++;
        exit.put("restricted", gated);
        // blocked is true for a class restriction as well as for an unexpired timed block.
        exit.put("blocked", gated || System.currentTimeMillis() < blocked.getOrDefault(room.optString("id") + ":" + exit.optString("direction"), 0L));
      }
      output.put(copy);
    }
    return Json.obj("rooms", output, "unexplored", unexplored, "revision", revision);
    } catch (Throwable thrown) { throw sneakyThrow(thrown); }
  }

  public void load(JSONObject data) {
    try {
    JSONArray input = Json.array(data, "rooms");
    // An oversized map is rejected before any room is stored, leaving the current map as it was.
    if (input.length() > 10_000) throw new IllegalArgumentException("Map has too many rooms.");
    for (int i = 0; i < input.length(); i++) {
      // Loaded rooms are merged in: a matching id replaces the stored room, other rooms and the
      // timed blocks stay.
      JSONObject room = input.optJSONObject(i); if (room == null || room.optString("id").isEmpty()) continue;
      JSONObject clean = Json.obj("id", room.optString("id"), "name", room.optString("name"), "zoneName", room.optString("zoneName"),
        "roomType", room.optString("roomType"), "pvp", room.optBoolean("pvp"), "shopRoom", room.optBoolean("shopRoom"),
        "visits", Math.max(0, room.optInt("visits")), "x", room.optInt("x"), "y", room.optInt("y"));
      clean.put("questSite", room.optBoolean("questSite")); clean.put("monsterCount", Math.max(0, room.optInt("monsterCount")));
      // dangerUntil is clamped between 0 and 30 minutes from now, so a saved map cannot keep a
      // room off-limits longer than that.
      clean.put("dangerUntil", Math.min(System.currentTimeMillis() + 30L * 60L * 1000L, Math.max(0L, room.optLong("dangerUntil"))));
      if (!room.isNull("shopId")) clean.put("shopId", room.optString("shopId"));
      JSONArray npcs = new JSONArray(); JSONArray sourceNpcs = Json.array(room, "npcs");
      JSONArray hunting = new JSONArray(); JSONArray sourceHunting = Json.array(room, "hunting");
      // At most 100 NPCs and 100 hunting entries are read per room, and hunting maxHp has no hp
      // fallback here.
      for (int n = 0; n < sourceNpcs.length() && n < 100; n++) {
        JSONObject npc = sourceNpcs.optJSONObject(n); if (npc != null) npcs.put(Json.obj("name", npc.optString("name"), "npcType", npc.optString("npcType"), "quest", npc.optBoolean("quest")));
      }
      for (int m = 0; m < sourceHunting.length() && m < 100; m++) {
        JSONObject mob = sourceHunting.optJSONObject(m); if (mob == null) continue;
        JSONObject huntMob = Json.obj("name", mob.optString("name"), "templateId", mob.optString("templateId"),
          "aggroType", mob.optString("aggroType"), "maxHp", mob.optInt("maxHp"), "isNpc", false);
        if (mob.has("level")) huntMob.put("level", mob.optInt("level"));
        hunting.put(huntMob);
      }
      clean.put("npcs", npcs); clean.put("hunting", hunting);
      JSONArray exits = new JSONArray(); JSONArray sourceExits = Json.array(room, "exits");
      for (int e = 0; e < sourceExits.length(); e++) {
        JSONObject exit = sourceExits.optJSONObject(e); if (exit == null || !direction(exit.optString("direction"))) continue;
        JSONArray classes = new JSONArray(); JSONArray sourceClasses = Json.array(exit, "restrictedClasses");
        for (int c = 0; c < sourceClasses.length() && c < 100; c++) {
          // Class names are trimmed and lowercased to match characterClass(). Empty names and
          // names of 80 or more characters are dropped, and at most 100 are read.
          String value = sourceClasses.optString(c).trim().toLowerCase(Locale.ROOT); if (!value.isEmpty() && value.length() < 80) classes.put(value);
        }
        exits.put(Json.obj("direction", exit.optString("direction"), "destinationName", exit.optString("destinationName"),
          "to", exit.optString("to"), "restrictedClasses", classes));
      }
      clean.put("exits", exits); rooms.put(clean.optString("id"), clean);
    }
    revision++;
    } catch (Throwable thrown) { throw sneakyThrow(thrown); }
  }

  // Rethrows the checked JSONException of Android's org.json unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }
}
