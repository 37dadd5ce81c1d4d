/*
 * Answers character-progression questions from a character JSON object: the experience needed for
 * the next level, whether that total has been reached, where training happens, which stat to raise
 * next within the race caps, and a one-line status. The static methods read the fixed XP and
 * race-cap tables and keep no other state. Callers pass the character on each call, and fields
 * such as level, experience, characterClass, race and unspentStatPoints are read with opt
 * accessors, so a missing field reads as 0 or an empty string.
 */
package lol.luls.nightmist;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Shared experience-curve, race-cap, and trainer rules. */
public final class Progression {
    /**
     * Indexed by current level: XP[level] is the total experience needed to leave that level, so
     * XP[1] = 800 is the threshold at level 1; nextXp never reads index 0.
     */
    private static final long[] XP = {0L, 800L, 2_000L, 4_000L, 8_000L, 15_000L, 25_000L,
            40_000L, 70_000L, 120_000L, 190_000L, 300_000L, 480_000L, 750_000L,
            1_100_000L, 1_700_000L, 2_600_000L, 3_800_000L, 5_600_000L, 8_200_000L,
            12_000_000L, 17_000_000L, 24_000_000L, 35_000_000L, 49_000_000L,
            68_000_000L, 95_000_000L, 130_000_000L, 180_000_000L, 250_000_000L,
            340_000_000L, 460_000_000L, 630_000_000L, 860_000_000L, 1_150_000_000L,
            1_550_000_000L, 2_070_000_000L, 2_760_000_000L, 3_670_000_000L,
            4_860_000_000L};
    /**
     * Per-race maximum for each stat, in the order of STATS; the keys are lower case to match the
     * lowered race in nextStat.
     */
    private static final Map<String, int[]> CAPS = new HashMap<>();
    private static final String[] STATS = {"str", "int", "dex", "con", "wis", "cha"};

    static {
        CAPS.put("human", new int[]{19, 19, 19, 19, 19, 19});
        CAPS.put("dwarf", new int[]{21, 18, 18, 21, 18, 17});
        CAPS.put("elf", new int[]{18, 21, 19, 18, 20, 21});
        CAPS.put("gnome", new int[]{17, 21, 20, 18, 19, 18});
        CAPS.put("half-elf", new int[]{18, 20, 19, 19, 19, 20});
        CAPS.put("halfling", new int[]{18, 19, 21, 18, 18, 19});
        CAPS.put("half-orc", new int[]{22, 15, 17, 22, 14, 15});
    }

    private Progression() {}

    public static long nextXp(int level) {
        // Level 0 or below, which includes a missing level field, gets an unreachable threshold,
        // so ready is false.
        if (level < 1) return Long.MAX_VALUE;
        if (level < XP.length) return XP[level];
        // Past the table each level adds one billion: level 40 needs 4,860,000,000 + 1 ×
        // 1,000,000,000 = 5,860,000,000.
        return XP[XP.length - 1] + (level + 1L - XP.length) * 1_000_000_000L;
    }

    public static boolean ready(JSONObject character) {
        return character.optLong("experience") >= nextXp(character.optInt("level"));
    }

    public static String trainer(JSONObject character) {
        return character.optInt("level") < 3 ? "Training Arena"
                : character.optString("characterClass") + " guild";
    }

    public static boolean trainerName(String name, JSONObject character) {
        String room = name.toLowerCase(Locale.ROOT);
        // Below level 3 any training arena or area counts, whatever the class.
        if (character.optInt("level") < 3) {
            return room.contains("training") && (room.contains("arena") || room.contains("area"));
        }
        String clazz = character.optString("characterClass").toLowerCase(Locale.ROOT);
        // From level 3 the room must be a guild naming the class; thief also matches names such as
        // "Thieves Guild". An empty class never matches.
        return !clazz.isEmpty() && room.contains("guild")
                && (room.contains(clazz) || (clazz.equals("thief") && room.contains("thiev")));
    }

    public static boolean atTrainer(JSONObject room, JSONObject character) {
        // The roomType check applies only below level 3; from level 3 the room name alone decides.
        return character.optInt("level") < 3
                ? room.optString("roomType").equals("training_arena")
                        || trainerName(room.optString("name"), character)
                : trainerName(room.optString("name"), character);
    }

    public static String statField(String stat) {
        // The character object holds intelligence under intStat, and every other short stat name
        // is used as its field name unchanged.
        return stat.equals("int") ? "intStat" : stat;
    }

    /** Returns the first preferred stat still below the race cap, or an empty string. */
    public static String nextStat(JSONObject character, String goal) {
        // With a save-points goal or no points to spend, no stat is suggested.
        if (goal.equals("Save points") || character.optInt("unspentStatPoints") <= 0) return "";
        int[] cap = CAPS.get(character.optString("race").toLowerCase(Locale.ROOT));
        if (cap == null) return "";
        String[] order;
        if (goal.equals("Class primary")) {
            switch (character.optString("characterClass").toLowerCase(Locale.ROOT)) {
                case "fighter", "berserker" ->
                        order = new String[]{"str", "con", "dex", "wis", "int", "cha"};
                case "ranger", "thief" ->
                        order = new String[]{"dex", "con", "str", "wis", "int", "cha"};
                case "cleric", "paladin", "druid" ->
                        order = new String[]{"wis", "con", "dex", "str", "int", "cha"};
                case "mage" ->
                        order = new String[]{"int", "wis", "con", "dex", "str", "cha"};
                default -> {
                    return "";
                }
            }
        } else {
            String chosen = switch (goal) {
                case "Strength" -> "str";
                case "Dexterity" -> "dex";
                case "Constitution" -> "con";
                case "Intelligence" -> "int";
                case "Wisdom" -> "wis";
                default -> "cha";
            };
            order = new String[]{chosen};
        }
        for (String stat : order) {
            int index = Arrays.asList(STATS).indexOf(stat);
            // A stat absent from the character is skipped. Example: a dwarf fighter with str 21
            // (cap 21) and con 19 gets con.
            if (character.has(statField(stat)) && character.optInt(statField(stat)) < cap[index]) return stat;
        }
        return "";
    }

    public static String summary(JSONObject character) {
        if (character.length() == 0) return "Progression: connect a character";
        // Clamped at zero so experience past the threshold reads as ready; for example, level 2
        // with 1,500 XP leaves 2,000 − 1,500 = 500.
        long remaining = Math.max(0L, nextXp(character.optInt("level"))
                - character.optLong("experience"));
        return "Level " + character.optInt("level") + " · "
                + (remaining == 0 ? "Ready to train at " + trainer(character)
                        : remaining + " XP to next level")
                + " · Stat points " + character.optInt("unspentStatPoints");
    }
}
