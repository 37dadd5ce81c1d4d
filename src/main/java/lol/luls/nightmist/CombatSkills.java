/*
 * Picks which attack or healing skill to use from the player's skill list, with skills, player and
 * monster given as JSON. Names are normalised by turning the curly apostrophe into a straight one
 * and lower-casing, so configured names and skill names compare equal. attack builds a priority
 * list of names from the configured spell and, when autoSkills is on, from skillOrder or the
 * built-in list, then returns the first owned skill that passes cooldown, target, stamina and cost
 * checks. heal walks a fixed healing order the same way, and both rely on affordable.
 */
package lol.luls.nightmist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Combat and healing skill selection used by automation. */
public final class CombatSkills {
    /**
     * attack can only return skills named here, whatever the configured spell or skillOrder
     * contains.
     */
    private static final List<String> ATTACKS = Arrays.asList(
            "devastate", "beam", "blast", "flame", "shock", "nature's fury", "stormwrath", "jolt",
            "rapid fire", "dual shot", "flaming arrow", "assassinate", "smite", "berserk");

    private CombatSkills() {}

    static String name(JSONObject skill) {
        return skill.optString("name").replace('\u2019', '\'').toLowerCase(Locale.ROOT);
    }

    public static int hpCost(JSONObject skill) {
        String skillName = name(skill);
        // Berserk and smite use fixed HP costs instead of the skill's hpCost; a negative cost for
        // other skills is clamped to 0.
        if (skillName.equals("berserk")) return 25;
        if (skillName.equals("smite")) return 10;
        return Math.max(0, skill.optInt("hpCost"));
    }

    public static boolean affordable(JSONObject skill, JSONObject player, int manaReserve,
                                     int retreatHp, boolean protectMana) {
        // A missing levelRequired or player level both count as 1.
        if (skill.optInt("levelRequired", 1) > player.optInt("level", 1)) return false;
        if (player.optInt("stamina") < skill.optInt("staminaCost")) return false;
        if (player.optInt("mp") < skill.optInt("manaCost")) return false;
        if (protectMana) {
            // Example: maxMp 200 and manaReserve 15 give a reserve of 30; with mp 50, a 25-mana
            // skill leaves 25, below 30, so it is refused.
            double reserve = Math.ceil(player.optInt("maxMp") * manaReserve / 100.0);
            if (player.optInt("mp") - skill.optInt("manaCost") < reserve) return false;
        }
        double floor = Math.ceil(player.optInt("maxHp") * retreatHp / 100.0);
        // HP after the cost must stay strictly above the floor. Example: maxHp 120 and retreatHp
        // 25 give floor 30; at hp 40 berserk leaves 15 and is refused, and at hp 30 even a
        // zero-cost skill fails because 30 is not above 30.
        return player.optInt("hp") - hpCost(skill) > floor;
    }

    public static JSONObject attack(JSONArray skills, JSONObject player, JSONObject monster,
                                    JSONObject options, Map<String, Long> cooldowns, long now) {
        List<String> names = new ArrayList<>();
        String configured = options.optString("spell").trim()
                .replace('\u2019', '\'').toLowerCase(Locale.ROOT);
        // The configured spell is tried before any automatic order.
        if (!configured.isEmpty()) names.add(configured);
        if (options.optBoolean("autoSkills")) {
            Set<String> order = Options.names(options.optString("skillOrder").replace('\u2019', '\''));
            // An empty skillOrder falls back to the built-in attack order.
            names.addAll(order.isEmpty() ? ATTACKS : order);
        }
        // The outer loop runs over names, so name priority decides the choice, not the position in
        // the skills array.
        for (String attack : names) for (int i = 0; i < skills.length(); i++) {
            JSONObject skill = skills.optJSONObject(i);
            if (skill == null || !name(skill).equals(attack) || !ATTACKS.contains(attack)) continue;
            // Cooldown entries are keyed "skill:" plus the name and hold the time the skill
            // becomes usable again; no entry means ready.
            if (now < cooldowns.getOrDefault("skill:" + attack, 0L)) continue;
            String target = skill.optString("castTarget");
            if (target.equals("self") || target.equals("party") || target.equals("players")) continue;
            // Skills that cost HP are never used on passive monsters.
            if (hpCost(skill) > 0 && monster.optString("aggroType").equals("passive")) continue;
            // These four are used only at full stamina; a missing maxStamina counts as 1.
            if (Arrays.asList("rapid fire", "assassinate", "smite", "berserk").contains(attack)
                    && player.optInt("stamina") < player.optInt("maxStamina", 1)) continue;
            // attack always applies the mana reserve.
            if (affordable(skill, player, options.optInt("manaReserve"), options.optInt("retreatHp"), true))
                return skill;
        }
        return null;
    }

    public static JSONObject heal(JSONArray skills, JSONObject player, Map<String, Long> cooldowns, long now) {
        // Fixed priority: divine restoration first, soothe last.
        for (String healing : Arrays.asList("divine restoration", "aid", "heal", "soothe")) {
            for (int i = 0; i < skills.length(); i++) {
                JSONObject skill = skills.optJSONObject(i);
                if (skill != null && name(skill).equals(healing)
                        && now >= cooldowns.getOrDefault("skill:" + healing, 0L)
                        && affordable(skill, player, 0, 0, false)) return skill;
            }
        }
        return null;
    }
}
