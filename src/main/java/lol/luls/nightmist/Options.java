/*
 * Builds, checks and reshapes the automation settings kept as a JSON object. FIELDS is the one
 * schema: each entry gives a key, a default whose Java type (Boolean, Integer or String) decides
 * which requested values are accepted, and optional fixed choices. defaults() copies every initial
 * value into a new object. clean() starts from those defaults, overlays requested values of a
 * matching type, then applies range and cross-field checks, throwing IllegalArgumentException at
 * the first one that fails. adventure() runs clean() and then forces a fixed set of keys; names()
 * and directions() turn comma-separated text settings into normalized lists.
 */
package lol.luls.nightmist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Validated automation settings. */
public final class Options {
    /**
     * The class of each initial value drives clean(): a Boolean default accepts only Boolean
     * input, an Integer default accepts any Number, and a String default accepts only String
     * input. When trailing choices are given, as for gearPlan, statPlan, travel and focus, the
     * String input must also match one of them, and each of those defaults is itself one of its
     * choices. Keys are meant to be distinct, because defaults() would let a later entry with the
     * same key overwrite an earlier one.
     */
    public static final Field[] FIELDS = new Field[] {
        new Field("Combat", "combat", "Auto combat", false, "Attack monsters in the current room."),
        new Field("Combat", "targets", "Valid monsters", "", "Names or template IDs, separated by commas. Empty means all monsters."),
        new Field("Combat", "priority", "Priority monsters", "", "Names or template IDs, separated by commas."),
        new Field("Combat", "avoid", "Avoid monsters", "", "Never attack these names or template IDs."),
        new Field("Combat", "maxLevel", "Maximum monster level", 5, "Skip monsters above this level."),
        new Field("Combat", "levelMargin", "Monster levels above your level", 0, "Also cap targets to your level plus this value. Adventure uses 0."),
        new Field("Combat", "maxMonsterHp", "Maximum monster HP (0 = no absolute cap)", 0, "The game normally describes danger through HP, not monster levels."),
        new Field("Combat", "monsterHpRatio", "Maximum monster HP / your maximum HP", 8, "Defaults to 8. A value of 0 disables this relative HP cap. Your custom value is preserved by Adventure."),
        new Field("Combat", "passiveFirst", "Prefer passive creatures", true, "Passive creatures do not retaliate. Named Priority targets still take precedence."),
        new Field("Combat", "avoidDanger", "Avoid rooms with excluded hostile monsters", true, "Leave mixed encounters when a hostile monster exceeds your filters. Temporarily avoid dangerous rooms and rooms where you die."),
        new Field("Combat", "autoSkills", "Automatically use combat skills", false, "Use known single-target attacks, with melee fallback when costs cannot be met. Adventure enables this."),
        new Field("Combat", "spell", "Preferred offensive skill", "", "Optional exact learned skill name, tried before automatic choices. Unknown or unavailable skills fall back to melee."),
        new Field("Combat", "skillOrder", "Combat skill priority list", "", "Optional names, separated by commas. Empty uses class attack priorities. Healing, toggles and area attacks are excluded."),
        new Field("Combat", "manaReserve", "Keep mana above % after offensive casts", 10, "Reserve mana for recovery. HP-cost skills must leave HP above the recovery threshold."),
        new Field("Combat", "skillSeconds", "Minimum interval per skill (seconds)", 3, "Failed skills are temporarily skipped; normal melee can continue."),
        new Field("Equipment", "starterWeapon", "Obtain a missing starter weapon", false, "If unarmed and no carried weapon is available, visit a known starter shop and buy one within the price cap. May withdraw only its shortfall from your bank. Adventure enables this."),
        new Field("Equipment", "starterPrice", "Starter weapon maximum price (gold)", 100, "One missing weapon only; no armour purchases, selling or automatic replacement purchases. Set 0 to disable spending."),
        new Field("Equipment", "autoEquip", "Equip better carried equipment", false, "Inspect item stats, respect class/level requirements, and equip upgrades between fights. Adventure enables this."),
        new Field("Equipment", "autoBuyGear", "Buy verified equipment upgrades", false, "Visit a discovered shop and buy only a known upgrade from current stock, after eligible carried loot is sold. Adventure enables this."),
        new Field("Equipment", "gearBuyCap", "Equipment purchase cap (gold per item)", 250, "Maximum quoted gold cost per upgrade; uses carried gold only. Set 0 to disable equipment purchases."),
        new Field("Equipment", "gearPlan", "Equipment priority", "Class balanced", "Scores damage, armour and stat bonuses. Equal scores keep existing gear.", "Class balanced", "Damage", "Survival", "Caster"),
        new Field("Equipment", "keepGear", "Keep equipped items", "Founders Ring,Pioneer's Ring", "Exact names or template IDs that must never be replaced. Utility rings and satchels are retained."),
        new Field("Progression", "autoTrain", "Travel to train when XP is ready", false, "Seek the Training Arena below level 3, then your class guild. Level changes require server confirmation. Adventure enables this."),
        new Field("Progression", "statPlan", "Spend earned stat points", "Class primary", "With Auto train enabled, fill the primary stat, then defensive stats, up to racial caps. Save points disables spending.",
            "Class primary", "Save points", "Strength", "Intelligence", "Dexterity", "Constitution", "Wisdom", "Charisma"),
        new Field("Loot", "loot", "Auto loot", false, "Collect ground items after combat."),
        new Field("Loot", "autoSellDrops", "Sell eligible carried items for gold", false, "Visit reachable shops and sell carried items only when the current shop quotes a price. Keeps equipment, protected quest items, keys and consumables. Adventure enables this."),
        new Field("Loot", "selectedOnly", "Only selected items", false, "When enabled, an empty selection collects nothing."),
        new Field("Loot", "items", "Selected items", "", "Exact item names, separated by commas."),
        new Field("Loot", "reject", "Rejected items", "", "Exact names; rejects always take priority."),
        new Field("Quests", "talk", "Talk to quest NPCs", false, "Open quest dialogs for quest NPCs in the current room."),
        new Field("Quests", "inspectNpcs", "Inspect friendly NPCs for quest links", true, "Use /lookat to find quest links even on static or service NPCs."),
        new Field("Quests", "accept", "Accept available quests", false, "Accept available quests offered by a nearby NPC."),
        new Field("Quests", "turnin", "Turn in completed quests", false, "Turn in ready quests at their NPC."),
        new Field("Quests", "quests", "Selected quests", "", "Quest names or IDs, separated by commas. Empty means all offered quests."),
        new Field("Travel", "travel", "Travel mode", "Stay here", "Routes advance only after server room updates. Exploration discovers connections.", "Stay here", "Follow route", "Explore", "Known destination"),
        new Field("Travel", "focus", "Adventure focus", "Level & gear", "Choose what exploration seeks; useful destinations can take priority over the nearest unexplored street.", "Level & gear", "Quest & hunt", "Find quests", "Find monsters", "Explore everything"),
        new Field("Travel", "questClues", "Quest location clues", "Archivist,Boars Tusk Inn", "Name fragments to seek in discovered rooms and visible exits. No unseen route is assumed."),
        new Field("Travel", "huntClues", "Hunting location clues", "Gatehouse,Path,Forest,Meadow,Farmland,Sewer,Cellar", "Name fragments used to find wilderness and hunting areas before more town side streets."),
        new Field("Travel", "route", "Travel route", "", "Directions separated by commas: south, east, north. Only visible exits are used."),
        new Field("Travel", "repeat", "Repeat route", false, "The final room must have the first exit. Return directions must be included."),
        new Field("Travel", "destination", "Destination room ID", "", "Uses connections learned during this session. Unknown routes pause for manual travel."),
        new Field("Travel", "travelLimit", "Maximum travel steps per run (0 = unlimited)", 100, "Adventure uses 0 to keep exploring until Stop or recovery requires attention."),
        new Field("Travel", "fightTravel", "Clear monsters before travelling", true, "Requires Auto combat. Disabling permits travel through rooms with monsters."),
        new Field("Recovery", "staminaWait", "Wait for stamina before automatic actions", true, "Pause walking and other gameplay commands at zero stamina; heartbeat stays active. An exhaustion refusal retries the same direction after recovery."),
        new Field("Recovery", "staminaSeconds", "Exhaustion quiet period (seconds)", 11, "Minimum quiet interval after an exhaustion refusal. Resume only when the server reports positive stamina."),
        new Field("Recovery", "huntWait", "Wait at a known hunting room (seconds)", 30, "Level & gear waits briefly for safe monsters to respawn instead of constantly exploring new areas."),
        new Field("Recovery", "retreatHp", "Pause / retreat below HP %", 35, "Combat pauses below this threshold; resumes only after recovery."),
        new Field("Recovery", "resumeHp", "Resume above HP %", 85, "Must be greater than the retreat threshold."),
        new Field("Recovery", "home", "Healing room ID", "", "Set Home captures the current room. Return uses learned connections only."),
        new Field("Recovery", "returnHome", "Return home at low HP", false, "If no learned route exists, remain active, wait for HP recovery, and resume from the current room."),
        new Field("Recovery", "heal", "Healing command", "", "Optional exact command, e.g. /use Potion. /rest costs gold and requires a tavern."),
        new Field("Recovery", "healSeconds", "Healing command interval (seconds)", 10, "Repeated only during low-HP recovery."),
        new Field("Recovery", "autoRest", "Find a discovered tavern for healing", false, "Adventure enables this. /rest spends 100 carried gold per use; requires a known route and enough gold."),
        new Field("Recovery", "autoHealSkill", "Use a known self-healing skill", false, "Try known Heal / Aid / Divine Restoration / Soothe during recovery before paid rest. Adventure enables this."),
        new Field("Recovery", "restMana", "Seek tavern rest below mana %", 15, "With Auto rest, seek paid recovery when mana is low; 0 disables mana recovery."),
        new Field("Recovery", "food", "Food item name", "", "Use this carried item when hunger falls below the threshold."),
        new Field("Recovery", "water", "Drink item name", "", "Use this carried item when thirst falls below the threshold."),
        new Field("Recovery", "needsBelow", "Food / drink threshold %", 25, "Items are looked up in the current inventory."),
        new Field("Settings", "intervalMs", "Action interval (milliseconds)", 1500, "Minimum 750 ms. Server combat continues independently."),
        new Field("Settings", "reconnect", "Reconnect after disconnect", false, "Uses the in-memory session, with increasing delays. Saved login is configured separately."),
        new Field("Settings", "resume", "Resume automation after reconnect", false, "Requires reconnect and fresh character and room state."),
        new Field("Settings", "blockPvp", "Pause in PvP rooms", true, "Explicitly disable to allow automation in rooms marked PvP."),
        new Field("Settings", "daily", "Claim daily reward", false, "Claims an available reward once per session."),
        new Field("Settings", "version", "Game protocol version", "0.9.33", "Version observed in the official client. Update if the game requires a newer client."),
        new Field("Settings", "server", "Game server address", "localhost:7070", "Host and port, as host:port. The game stand-in listens on localhost:7070 by default.")
    };

    /**
     * A new JSONObject is built on each call, so a caller that edits the result leaves other
     * callers untouched. Every default passes the checks in clean(), so clean() on an empty object
     * returns exactly these values.
     */
    public static JSONObject defaults() {
        try {
            JSONObject value = new JSONObject();
            for (Field field : FIELDS) value.put(field.key, field.initial);
            return value;
        } catch (Throwable thrown) {
            // sneakyThrow itself throws, so this outer throw never runs; it only tells the
            // compiler that the method cannot fall through without returning.
            throw sneakyThrow(thrown);
        }
    }

    /** Returns a defaulted settings object built from the requested values, after validating it. */
    public static JSONObject clean(JSONObject requested) {
        try {
        // Starting from defaults means any key that is missing or rejected below silently keeps
        // its default rather than failing.
        JSONObject value = defaults();
        for (Field field : FIELDS) {
            // opt yields null only for an absent key; an explicit JSON null comes back as
            // JSONObject.NULL, which matches none of the type tests below and so also leaves the
            // default in place.
            Object candidate = requested.opt(field.key);
            if (candidate == null) continue;
            // A mismatched type is dropped without error; for example, the string "true" for a
            // Boolean field keeps false. For numbers, intValue truncates, so 2.9 becomes 2, and a
            // long outside int range wraps, so the range checks below see the wrapped value.
            // Choices are compared by exact, case-sensitive equality, so "explore" for travel
            // keeps "Stay here". Accepted strings are cut to their first 4000 characters.
            if (field.initial instanceof Boolean && candidate instanceof Boolean) value.put(field.key, candidate);
            else if (field.initial instanceof Integer && candidate instanceof Number) value.put(field.key, ((Number) candidate).intValue());
            else if (field.initial instanceof String && candidate instanceof String && (field.choices.length == 0 || Arrays.asList(field.choices).contains(candidate)))
                value.put(field.key, ((String) candidate).substring(0, Math.min(4000, ((String) candidate).length())));
        }
        // A version equal to one of these three strings is replaced with "0.9.33"; any other
        // string, including an empty one, is kept as given.
        if (Arrays.asList("0.9.30", "0.9.31", "0.9.32").contains(value.optString("version"))) value.put("version", "0.9.33");
        // With retreat limited to 1–99 and resume strictly greater, resume is at least 2. For
        // example, the defaults 35 and 85 pass, while retreat 35 with resume 35 fails.
        if (value.optInt("retreatHp") < 1 || value.optInt("retreatHp") > 99
            || value.optInt("resumeHp") <= value.optInt("retreatHp") || value.optInt("resumeHp") > 100)
            throw new IllegalArgumentException("Recovery thresholds must satisfy 1 ≤ retreat < resume ≤ 100.");
        // The checks run in this order and the first failure is thrown, so a request with several
        // bad values reports only the earliest one.
        if (value.optInt("intervalMs") < 750 || value.optInt("intervalMs") > 60000)
            throw new IllegalArgumentException("Action interval must be 750–60000 ms.");
            // A travelLimit of 0 means no step limit, which is the value adventure() forces.
            if (value.optInt("travelLimit") < 0 || value.optInt("travelLimit") > 10000)
                throw new IllegalArgumentException("Travel limit must be 0–10000 steps (0 = unlimited).");
        if (value.optInt("levelMargin") < 0 || value.optInt("levelMargin") > 100)
                throw new IllegalArgumentException("Monster level margin must be 0–100.");
        if (value.optInt("maxMonsterHp") < 0 || value.optInt("maxMonsterHp") > 10000000)
                throw new IllegalArgumentException("Monster HP cap must be 0–10000000.");
        if (value.optInt("monsterHpRatio") < 0 || value.optInt("monsterHpRatio") > 100)
                throw new IllegalArgumentException("Relative monster HP cap must be 0–100.");
        // Besides the lower bound, values above 10000 are rejected; adventure() later sets exactly
        // 10000, the top of this range.
        if (value.optInt("maxLevel") < 1 || value.optInt("maxLevel") > 10000) throw new IllegalArgumentException("Maximum monster level must be positive.");
        if (value.optInt("healSeconds") < 3 || value.optInt("healSeconds") > 3600) throw new IllegalArgumentException("Healing interval must be 3–3600 seconds.");
        if (value.optInt("manaReserve") < 0 || value.optInt("manaReserve") > 100 || value.optInt("restMana") < 0 || value.optInt("restMana") > 100)
            throw new IllegalArgumentException("Mana thresholds must be 0–100.");
            // A price cap of 0 is accepted here and, per the field's help text, turns off starter
            // weapon spending; the same holds for gearBuyCap below.
            if (value.optInt("starterPrice") < 0 || value.optInt("starterPrice") > 1000)
                throw new IllegalArgumentException("Starter weapon price cap must be 0–1000 gold.");
            if (value.optInt("gearBuyCap") < 0 || value.optInt("gearBuyCap") > 10000)
                throw new IllegalArgumentException("Equipment purchase cap must be 0–10000 gold per item.");
            // The default of 11 seconds sits just inside the 10–120 range, and the huntWait
            // default of 30 sits inside 5–300.
            if (value.optInt("staminaSeconds") < 10 || value.optInt("staminaSeconds") > 120)
                throw new IllegalArgumentException("Exhaustion quiet period must be 10–120 seconds.");
            if (value.optInt("huntWait") < 5 || value.optInt("huntWait") > 300)
                throw new IllegalArgumentException("Hunting wait must be 5–300 seconds.");
            if (value.optInt("skillSeconds") < 1 || value.optInt("skillSeconds") > 3600)
                throw new IllegalArgumentException("Skill interval must be 1–3600 seconds.");
        if (value.optInt("needsBelow") < 0 || value.optInt("needsBelow") > 100)
            throw new IllegalArgumentException("Food / drink threshold must be 0–100.");
        if (value.optBoolean("returnHome") && value.optString("home").isEmpty())
            throw new IllegalArgumentException("Set a healing room before enabling Return home.");
        // An empty heal value is allowed and means no command; a non-empty one must start with a
        // slash, so "/use Potion" passes and "use Potion" fails.
        if (!value.optString("heal").isEmpty() && !value.optString("heal").startsWith("/"))
            throw new IllegalArgumentException("Healing command must begin with /.");
        // Because of the short-circuit &&, the route is parsed only in "Follow route" mode. An
        // unknown token there makes directions() throw "Unknown direction: …" before the
        // empty-route message can be reached.
        if (value.optString("travel").equals("Follow route") && directions(value.optString("route")).isEmpty())
            throw new IllegalArgumentException("Add at least one route direction.");
        // trim() makes a destination of only spaces count as missing.
        if (value.optString("travel").equals("Known destination") && value.optString("destination").trim().isEmpty())
            throw new IllegalArgumentException("Enter a destination room ID.");
        return value;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Applies the Adventure mode's fixed settings over the cleaned options; other saved choices survive. */
    public static JSONObject adventure(JSONObject requested) {
        // Requested values pass through clean() first, so they are validated. The overrides that
        // follow are written afterwards and are not checked again. Keys not listed here, such as
        // manaReserve, monsterHpRatio, gearPlan and statPlan, keep the user's cleaned values.
        try {
        // Validation failures from clean() propagate unchanged, so an invalid request also fails
        // in Adventure mode even when the offending key would be overwritten below.
        JSONObject value = clean(requested);
        value.put("travel", "Explore");
        // Together with travel set to "Explore", a limit of 0 removes the step cap, so exploration
        // continues until stopped.
        value.put("travelLimit", 0);
        value.put("combat", true);
        value.put("loot", true);
        value.put("talk", true);
        value.put("inspectNpcs", true);
        value.put("accept", true);
        value.put("turnin", true);
        value.put("fightTravel", true);
        // A margin of 0 with maxLevel 10000 effectively makes the player's own level the monster
        // level cap, leaving the absolute maxLevel filter out of the way.
        value.put("levelMargin", 0);
        value.put("maxLevel", 10000);
        value.put("autoRest", true);
        // Clearing blockPvp lets automation keep running in rooms marked PvP.
        value.put("blockPvp", false);
            value.put("focus", "Level & gear");
            value.put("starterWeapon", true);
            value.put("autoSellDrops", true);
            value.put("staminaWait", true);
            value.put("autoEquip", true);
            value.put("autoBuyGear", true);
            value.put("autoTrain", true);
            value.put("autoSkills", true);
            value.put("autoHealSkill", true);
        return value;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Splits on commas or newlines, trims each part, lowercases it with the root locale and drops
     * blank parts. The LinkedHashSet removes duplicates but keeps first-seen order, so "Rat,
     * rat,\nBoar" gives [rat, boar].
     */
    public static Set<String> names(String raw) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // Lowercasing here means callers must compare names in lowercase too.
        for (String part : raw.split("[,\\n]")) if (!part.trim().isEmpty()) values.add(part.trim().toLowerCase(Locale.ROOT));
        return values;
    }

    /**
     * Lowercases the text, splits it on runs of commas and whitespace, and expands the one-letter
     * abbreviations. Duplicates and order are kept, so "S, e north n" gives [south, east, north,
     * north], and an empty string gives an empty list.
     */
    public static List<String> directions(String raw) {
        List<String> result = new ArrayList<>();
        for (String part : raw.toLowerCase(Locale.ROOT).split("[,\\s]+")) {
            // Text starting with a separator, or an empty string, makes split return an empty
            // first token, which is skipped here.
            if (part.isEmpty()) continue;
            String direction = switch (part) {
                case "n" -> "north"; case "s" -> "south"; case "e" -> "east"; case "w" -> "west"; case "u" -> "up"; case "d" -> "down"; default -> part;
            };
            // Only the six full names pass after expansion, so tokens such as "ne" or "northeast"
            // reject the whole string instead of being skipped.
            if (!Arrays.asList("north", "south", "east", "west", "up", "down").contains(direction))
                throw new IllegalArgumentException("Unknown direction: " + part);
            result.add(direction);
        }
        return result;
    }

    /** Rethrows checked JSON exceptions without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure, the unchecked cast does nothing at run time, so the original
        // throwable is thrown unchanged. Since T is inferred as RuntimeException at each call
        // site, no throws clause is needed. The declared return type exists only so callers can
        // write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Immutable description of one setting. Only key, initial and choices are read in this class;
     * tab, label and help are descriptive data for other users of FIELDS.
     */
    public static final class Field {
        public final String tab, key, label, help;
        public final Object initial;
        /**
         * When no choices are passed, varargs gives a zero-length array, which clean() treats as
         * accepting any string. The array itself is public and can still be modified through this
         * reference.
         */
        public final String[] choices;
        /**
         * The constructor is package-private, so only code in this package can define new fields.
         */
        Field(String tab, String key, String label, Object initial, String help, String... choices) {
            this.tab = tab;
            this.key = key;
            this.label = label;
            this.initial = initial;
            this.help = help;
            this.choices = choices;
        }
    }
}
