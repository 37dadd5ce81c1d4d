/*
 * Decides whether a monster should be attacked, from the monster, the options and the player, all
 * as JSON. skipReason applies checks in a fixed order and returns the first failing reason, or
 * null for a valid target, taking its HP cap from hpLimit. dangerous scans a map snapshot for
 * hostile monsters that skipReason would reject, and questNpc recognises NPCs tied to quests.
 * Nothing is stored between calls.
 */
package lol.luls.nightmist;

import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure target filters for monster encounters. */
public final class Encounters {
    private Encounters() {}

    /** Null means this monster is valid; otherwise the returned text explains the skip. */
    public static String skipReason(JSONObject monster, JSONObject options, JSONObject player) {
        if (monster.optBoolean("isNpc")) return "friendly NPC";
        // A missing, JSON-null or empty ownerId, or "0", all mean unowned.
        String owner = monster.isNull("ownerId") ? "" : monster.optString("ownerId");
        if (!owner.isEmpty() && !owner.equals("0")) return "player-owned companion";
        if ("dead".equals(monster.optString("status"))) return "dead";
        // Example: player level 5, levelMargin 3 and the default maxLevel 10000 give a limit of 8,
        // so a level 9 monster is skipped. A monster with no level field never fails this check.
        if (monster.has("level") && monster.optInt("level") > Math.min(
                options.optInt("maxLevel", 10000),
                player.optInt("level", 1) + options.optInt("levelMargin"))) {
            return "above configured level limit";
        }
        Set<String> avoid = Options.names(options.optString("avoid"));
        Set<String> approved = Options.names(options.optString("targets"));
        String name = monster.optString("name").toLowerCase(Locale.ROOT);
        String template = monster.optString("templateId").toLowerCase(Locale.ROOT);
        // Avoid is checked first, so a monster in both lists is skipped; either the lower-cased
        // name or the templateId can match.
        if (avoid.contains(name) || avoid.contains(template)) return "in Avoid list";
        // An empty targets list accepts any monster.
        if (!approved.isEmpty() && !approved.contains(name) && !approved.contains(template)) {
            return "outside Valid list";
        }
        int limit = hpLimit(options, player);
        // Falls back to current hp when maxHp is absent; a limit of 0 disables this check.
        int maximumHp = monster.optInt("maxHp", monster.optInt("hp"));
        if (limit > 0 && maximumHp > limit) {
            return "maximum HP " + maximumHp + " exceeds target limit " + limit;
        }
        return null;
    }

    /** Combines the configured HP cap, with low-level defaults, and the player max-HP ratio limit. */
    public static int hpLimit(JSONObject options, JSONObject player) {
        int cap = options.optInt("maxMonsterHp");
        int ratio = options.optInt("monsterHpRatio");
        // Example: ratio 3 and player maxHp 50 give 150; a missing or zero maxHp counts as 1.
        int ratioLimit = ratio > 0 ? Math.max(1, player.optInt("maxHp", 1)) * ratio : 0;
        if (cap == 0 && ratio > 0) {
            int level = player.optInt("level", 1);
            // Default caps apply only when no cap is set and the ratio is on: 40 at level 1, 80 at
            // level 2, none above.
            if (level <= 1) cap = 40;
            else if (level == 2) cap = 80;
        }
        // Both set gives the smaller; otherwise whichever is non-zero, or 0 for no limit. Example:
        // level 1, maxHp 50, ratio 3 give cap 40 and ratio limit 150, so 40.
        if (cap > 0 && ratioLimit > 0) return Math.min(cap, ratioLimit);
        return Math.max(cap, ratioLimit);
    }

    public static boolean questNpc(JSONObject monster, JSONObject questMobs) {
        // questMobs is keyed by mobId; an entry counts unless it is absent, JSON null or false.
        Object active = questMobs.opt(monster.optString("mobId"));
        // Only NPCs can be quest NPCs; any one of the three markers is enough.
        return monster.optBoolean("isNpc") && (
                (!monster.isNull("questNpcId") && !monster.optString("questNpcId").isEmpty())
                || monster.optString("npcType").equals("quest")
                || (active != null && active != JSONObject.NULL && !Boolean.FALSE.equals(active)));
    }

    /** True when a living, unowned, non-passive monster on the map fails the target filters. */
    public static boolean dangerous(JSONObject snapshot, JSONObject options, JSONObject player) {
        JSONArray monsters = Json.array(snapshot, "mobs");
        for (int i = 0; i < monsters.length(); i++) {
            JSONObject monster = monsters.optJSONObject(i);
            if (monster == null || monster.optBoolean("isNpc") || monster.optString("status").equals("dead")
                    || monster.optString("aggroType").equals("passive")) continue;
            String owner = monster.isNull("ownerId") ? "" : monster.optString("ownerId");
            // NPCs, dead, passive and owned monsters are already excluded, so only a hostile
            // unowned monster that fails a filter, such as the level limit or the Avoid list,
            // makes the map dangerous.
            if ((owner.isEmpty() || owner.equals("0"))
                    && skipReason(monster, options, player) != null) return true;
        }
        return false;
    }
}
