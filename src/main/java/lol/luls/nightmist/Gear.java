/*
 * Picks gear actions for a game character from JSON data: which item with unknown stats to inspect
 * next, which room or shop item to equip or buy, and whether an equip took effect. Item types map
 * to a canonical slot, and the ring and bracelet slots expand to several equipment slots. Stats
 * come from the item itself or from a cache keyed by key(). Per-key retry times in the attempts
 * map are compared with the caller's now to hold back repeated looks and equips. Scores weight
 * damage, armor and bonus stats by gear plan and class.
 */
package lol.luls.nightmist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Gear
{
    /**
     * Maps canonical type names (lowercase letters and digits only) to slot names, so both armor
     * spellings and the body-armor forms give "armor". Insertion order sets the order in which
     * inspection walks the equipped slots.
     */
    private static final Map<String, String> SLOTS = new LinkedHashMap<>();
    static { for (String s : Arrays.asList("weapon","helmet","shield","amulet","boots","gloves","bracers","ring","bracelet")) SLOTS.put(s, s); SLOTS.put("bodyarmor","armor"); SLOTS.put("bodyarmour","armor"); SLOTS.put("armor","armor"); SLOTS.put("armour","armor"); }
    private Gear() {}

    /**
     * Excluded names are checked first, so "pet shop" or "flower shop" is rejected even though it
     * contains "shop". StarterWeapon.shop receives the name already lowercased with the root
     * locale.
     */
    public static boolean shopCandidate(String roomName) { String lower = roomName.toLowerCase(Locale.ROOT); return !lower.contains("market square") && !lower.contains("pet store") && !lower.contains("pet shop") && !lower.contains("floral") && !lower.contains("flower shop") && (StarterWeapon.shop(lower) || lower.contains("shop") || lower.contains("store") || lower.contains("market") || lower.contains("trading post") || lower.contains("emporium") || lower.contains("merchant") || lower.contains("trader")); }

    /**
     * Ring types cover four equipment slots and bracelets two; every other slot is its own single
     * equipment slot.
     */
    private static List<String> slots(String slot) { return slot.equals("ring") ? Arrays.asList("ring_1","ring_2","ring_3","ring_4") : slot.equals("bracelet") ? Arrays.asList("bracelet_1","bracelet_2") : Collections.singletonList(slot); }
    /**
     * Keys the cache and retry entries, e.g. itemId 42 and name "Iron Sword" give "42:iron sword";
     * a missing itemId gives ":iron sword".
     */
    public static String key(JSONObject item) { return item.optString("itemId") + ":" + item.optString("name").toLowerCase(Locale.ROOT); }

    /**
     * Example: "Body Armour" becomes "bodyarmour", which SLOTS maps to "armor".
     */
    private static String canonical(String value) { return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }
    /**
     * Returns null for any unmapped type, and every caller treats that as not gear.
     */
    private static String slotForType(String type) { return SLOTS.get(canonical(type)); }
    /**
     * Counts only a present, non-null cost that is a positive number or a nonblank string other
     * than "0"; intValue truncates, so 0.5 counts as no cost. Shop methods skip items with such a
     * cost.
     */
    private static boolean costsItem(JSONObject item) { if (!item.has("costItemId") || item.isNull("costItemId")) return false; Object value = item.opt("costItemId"); if (value instanceof Number) return ((Number) value).intValue() > 0; String text = String.valueOf(value).trim(); return !text.isEmpty() && !text.equals("0"); }
    /**
     * An equipped item is kept when any keepGear name matches its name or itemId after
     * canonicalizing, so "Iron-Sword" keeps "iron sword". A kept item makes callers leave its
     * whole slot group alone.
     */
    private static boolean retained(JSONObject item, JSONObject settings) { for (String name : Options.names(settings.optString("keepGear"))) if (canonical(name).equals(canonical(item.optString("name"))) || canonical(name).equals(canonical(item.optString("itemId")))) return true; return false; }
    /**
     * Weapons need a numeric baseDamage and every other type a numeric armorBase; a number stored
     * as a string does not count.
     */
    public static boolean statsKnown(JSONObject item) { return item.opt(item.optString("itemType").equalsIgnoreCase("weapon") ? "baseDamage" : "armorBase") instanceof Number; }
    /**
     * Prefers the item's own stats, then the cached entry under key(item), and returns null unless
     * the chosen object has numeric stats.
     */
    private static JSONObject info(JSONObject item, Map<String, JSONObject> cache) { JSONObject value = statsKnown(item) ? item : cache.get(key(item)); return value != null && statsKnown(value) ? value : null; }

    /**
     * Returns the first named item whose stats are unknown and whose "gear-look:" retry time has
     * passed; equipped items come before room items. Returns null when the player has no equipped
     * object or nothing qualifies. The attempts map is only read here, so the caller must record
     * the next retry time.
     */
    public static JSONObject inspection(JSONArray room, JSONObject player, Map<String, JSONObject> cache, Map<String, Long> attempts, long now)
    {
        JSONObject equipped = player.optJSONObject("equipped");
        if (equipped == null) return null;
        List<JSONObject> items = new ArrayList<>();
        for (String slot : SLOTS.values()) for (String equipmentSlot : slots(slot)) { JSONObject item = equipped.optJSONObject(equipmentSlot); if (item != null) items.add(item); }
        // Room items count only when their type maps to a slot.
        for (int i = 0; i < room.length(); i++) { JSONObject item = room.optJSONObject(i); if (item != null && slotForType(item.optString("itemType")) != null) items.add(item); }
        for (JSONObject item : items) if (!item.optString("name").isEmpty() && info(item, cache) == null && now >= attempts.getOrDefault("gear-look:" + key(item), 0L)) return item;
        return null;
    }

    /**
     * Example for plan "Class balanced" and a non-magic class: baseDamage 10 and bonusStr 2 score
     * 10*6 + 2*3 = 66, plus 3 if magical.
     */
    public static double score(JSONObject item, JSONObject player, String plan)
    {
        // Weights per bonus stat, in the order of the fields array below.
        double[] weights = {3, 1, 3, 3, 1, .25};
        String className = player.optString("characterClass").toLowerCase(Locale.ROOT);
        boolean magicCharacter = Arrays.asList("mage", "cleric", "druid", "paladin").contains(className);
        // A magic class under "Class balanced" takes the caster bonus weights but keeps damage
        // weight 6 and armor weight 3, while "Caster" drops damage weight to 1.
        if (plan.equals("Caster") || (plan.equals("Class balanced") && magicCharacter)) weights = new double[]{1, className.equals("mage") ? 5 : 2, 2, 4, 5, .25};
        if (plan.equals("Survival")) weights = new double[]{1, 1, 4, 6, 2, .25};
        if (plan.equals("Damage")) weights = new double[]{5, className.equals("mage") ? 6 : 1, 5, 1, 1, .25};
        // Only Caster and Survival lower the damage weight; every other plan string, including
        // unknown ones, uses 6.
        double damageWeight = plan.equals("Damage") ? 6 : plan.equals("Caster") ? 1 : plan.equals("Survival") ? 2 : 6;
        double armorWeight = plan.equals("Damage") ? 1 : plan.equals("Survival") ? 5 : 3;
        double value = item.optDouble("baseDamage", 0) * damageWeight + item.optDouble("armorBase", 0) * armorWeight;
        String[] fields = {"bonusStr", "bonusInt", "bonusDex", "bonusCon", "bonusWis", "bonusCha"};
        for (int i = 0; i < fields.length; i++) value += item.optDouble(fields[i], 0) * weights[i];
        // Each point of vampiric or manaLeech adds 40, and a magical flag adds a flat 3.
        return value + item.optDouble("vampiric", 0) * 40 + item.optDouble("manaLeech", 0) * 40 + (item.optBoolean("magical") ? 3 : 0);
    }

    /**
     * Filters room items by id, "gear-equip:" retry time, slot, known stats, level and class, then
     * scores each against the best item already worn in its slot group (0 when the group is
     * empty). Level, class and scoring use profile, while equipped items come from player. The
     * result holds a copy of the candidate, its slot, before and after scores, and the previous
     * item's name or "empty"; null means no candidate gained more than 0.001.
     */
    public static JSONObject upgrade(JSONArray room, JSONObject player, JSONObject profile, JSONObject settings, Map<String, JSONObject> cache, Map<String, Long> attempts, long now)
    {
        JSONObject equipped = player.optJSONObject("equipped");
        if (equipped == null) return null;
        JSONObject best = null; double bestGain = 0;
        for (int i = 0; i < room.length(); i++)
        {
            JSONObject candidate = room.optJSONObject(i); if (candidate == null || candidate.isNull("id") || now < attempts.getOrDefault("gear-equip:" + candidate.optString("id"), 0L)) continue;
            String slot = slotForType(candidate.optString("itemType")); if (slot == null) continue;
            JSONObject candidateInfo = info(candidate, cache); if (candidateInfo == null || candidateInfo.optInt("levelRequired",1) > profile.optInt("level",1)) continue;
            JSONArray allowed = Json.array(candidateInfo, "allowedClasses"); boolean classAllowed = allowed.length() == 0; for (int j = 0; j < allowed.length(); j++) if (allowed.optString(j).equalsIgnoreCase(profile.optString("characterClass"))) classAllowed = true; if (!classAllowed) continue;
            JSONObject current = null; double currentScore = 0; boolean known = true;
            // Any kept or unscored worn item in the group rejects the candidate. For rings the
            // baseline is the best worn ring: with rings scoring 5 and 12, a candidate scoring 10
            // has gain -2.
            for (String equipmentSlot : slots(slot)) { JSONObject item = equipped.optJSONObject(equipmentSlot); if (item == null) continue; if (retained(item, settings)) { known = false; break; } JSONObject loaded = info(item, cache); if (loaded == null) { known = false; break; } double itemScore = score(loaded, profile, settings.optString("gearPlan")); if (current == null || itemScore > currentScore) { current = item; currentScore = itemScore; } }
            if (!known) continue;
            double value = score(candidateInfo, profile, settings.optString("gearPlan")), gain = value - currentScore;
            // A later candidate must beat the best gain by more than 0.001, so near-ties go to the
            // earlier room item.
            if (gain > bestGain + 0.001) { best = Json.obj("item", Json.copy(candidate), "slot", slot, "before", currentScore, "after", value, "previous", current == null ? "empty" : current.optString("name")); bestGain = gain; }
        }
        return best;
    }

    /**
     * Ranks by gain per gold, so gain 10 at 50 gold (0.2) beats gain 15 at 100 gold (0.15).
     * Qualities within 0.0001 are tied, and the tie goes to the larger gain. Returns null when
     * budget is 0 or less.
     */
    public static JSONObject shopUpgrade(JSONArray shopItems, JSONArray inventory, JSONObject player, JSONObject profile, JSONObject settings, Map<String, JSONObject> cache, int budget)
    {
        // Any exception from the JSON calls is rethrown unchanged without a checked declaration.
        try
        {
            JSONObject equipped = player.optJSONObject("equipped"); if (equipped == null || budget <= 0) return null;
            JSONObject best = null; double bestGain = 0, bestQuality = 0;
            for (int i = 0; i < shopItems.length(); i++)
            {
                JSONObject candidate = shopItems.optJSONObject(i); if (candidate == null || candidate.optString("name").isEmpty()) continue; String slot = slotForType(candidate.optString("itemType")); if (slot == null || !(candidate.opt("buyPrice") instanceof Number) || costsItem(candidate)) continue;
                // A non-null effBuyPrice overrides buyPrice and need not be numeric; optInt
                // truncates decimals.
                int price = candidate.has("effBuyPrice") && !candidate.isNull("effBuyPrice") ? candidate.optInt("effBuyPrice") : candidate.optInt("buyPrice");
                // Stock blocks a purchase only when it is a number of 0 or less; missing or
                // non-numeric stock counts as available.
                if (price <= 0 || price > budget || candidate.optInt("levelRequired",1) > profile.optInt("level",1)) continue; if (candidate.has("stock") && candidate.opt("stock") instanceof Number && candidate.optInt("stock") <= 0) continue;
                // allowedClasses may be an array or a string holding a JSON array; an unparsable
                // string or any other non-null value drops the candidate, while a missing or null
                // value means no restriction.
                JSONArray allowed; Object allowedValue = candidate.opt("allowedClasses"); if (allowedValue instanceof JSONArray) allowed = (JSONArray) allowedValue; else if (allowedValue instanceof String) { try { allowed = new JSONArray((String) allowedValue); } catch (Exception ignored) { continue; } } else if (candidate.has("allowedClasses") && !candidate.isNull("allowedClasses")) continue; else allowed = new JSONArray();
                boolean classAllowed = allowed.length() == 0; for (int j = 0; j < allowed.length(); j++) if (allowed.optString(j).equalsIgnoreCase(profile.optString("characterClass"))) classAllowed = true; if (!classAllowed) continue;
                // Skips items already in the inventory by the same nonempty itemId or by the same
                // name ignoring case.
                String candidateId = candidate.optString("itemId"); boolean alreadyOwned = false; for (int j = 0; j < inventory.length(); j++) { JSONObject item = inventory.optJSONObject(j); if (item != null && ((!candidateId.isEmpty() && candidateId.equals(item.optString("itemId"))) || candidate.optString("name").equalsIgnoreCase(item.optString("name")))) { alreadyOwned = true; break; } } if (alreadyOwned) continue;
                JSONObject candidateStats = info(candidate, cache); if (candidateStats == null) continue; double current = 0; boolean known = true;
                // current stays 0 when every slot in the group is empty, so any positive score is
                // a gain.
                for (String equipmentSlot : slots(slot)) { JSONObject item = equipped.optJSONObject(equipmentSlot); if (item == null) continue; if (retained(item, settings)) { known = false; break; } JSONObject loaded = info(item, cache); if (loaded == null) { known = false; break; } current = Math.max(current, score(loaded, profile, settings.optString("gearPlan"))); }
                if (!known) continue;
                // Example: gain 10 at price 50 gives quality 0.2.
                double value = score(candidateStats, profile, settings.optString("gearPlan")), gain = value - current; if (gain <= 0.001) continue; double quality = gain / price;
                // The returned copy adds quotedPrice, purchaseGain and slot to the shop entry.
                if (quality > bestQuality + 0.0001 || (Math.abs(quality - bestQuality) < 0.0001 && gain > bestGain)) { best = Json.copy(candidate).put("quotedPrice", price).put("purchaseGain", gain).put("slot", slot); bestQuality = quality; bestGain = gain; }
            }
            return best;
        }
        catch (Throwable e) { throw sneakyThrow(e); }
    }

    /**
     * Applies the same price, stock, level, class and ownership filters as shopUpgrade, but
     * returns the first such item whose stats are unknown and whose "gear-shop-look:" retry time
     * has passed. Level and class are read from player here, not profile. A budget of 0 or less
     * rejects every item, since price must be positive and within budget.
     */
    public static JSONObject shopInspection(JSONArray shopItems, JSONArray inventory, JSONObject player, Map<String, JSONObject> cache, Map<String, Long> attempts, int budget, long now)
    {
        for (int i = 0; i < shopItems.length(); i++)
        {
            JSONObject candidate = shopItems.optJSONObject(i); if (candidate == null || candidate.optString("name").isEmpty() || slotForType(candidate.optString("itemType")) == null || !(candidate.opt("buyPrice") instanceof Number) || costsItem(candidate)) continue;
            int price = candidate.has("effBuyPrice") && !candidate.isNull("effBuyPrice") ? candidate.optInt("effBuyPrice") : candidate.optInt("buyPrice"); if (price <= 0 || price > budget || candidate.optInt("levelRequired",1) > player.optInt("level",1)) continue; if (candidate.has("stock") && candidate.opt("stock") instanceof Number && candidate.optInt("stock") <= 0) continue;
            JSONArray allowed; Object allowedValue = candidate.opt("allowedClasses"); if (allowedValue instanceof JSONArray) allowed = (JSONArray) allowedValue; else if (allowedValue instanceof String) { try { allowed = new JSONArray((String) allowedValue); } catch (Exception ignored) { continue; } } else if (candidate.has("allowedClasses") && !candidate.isNull("allowedClasses")) continue; else allowed = new JSONArray();
            boolean classAllowed = allowed.length() == 0; for (int j = 0; j < allowed.length(); j++) if (allowed.optString(j).equalsIgnoreCase(player.optString("characterClass"))) classAllowed = true; if (!classAllowed) continue;
            boolean alreadyOwned = false; for (int j = 0; j < inventory.length(); j++) { JSONObject item = inventory.optJSONObject(j); if (item != null && ((!candidate.optString("itemId").isEmpty() && candidate.optString("itemId").equals(item.optString("itemId"))) || candidate.optString("name").equalsIgnoreCase(item.optString("name")))) { alreadyOwned = true; break; } } if (alreadyOwned || info(candidate, cache) != null || now < attempts.getOrDefault("gear-shop-look:" + key(candidate), 0L)) continue;
            return candidate;
        }
        return null;
    }

    /**
     * Reports whether the upgrade's item now sits in any equipment slot of its group, matching by
     * itemId when the item has one and otherwise by name ignoring case. Returns false when either
     * the equipped object or the upgrade item is missing.
     */
    public static boolean confirmed(JSONObject player, JSONObject upgrade)
    {
        JSONObject equipped = player.optJSONObject("equipped"), item = upgrade.optJSONObject("item");
        if (equipped == null || item == null) return false;
        for (String slot : slots(upgrade.optString("slot"))) { JSONObject current = equipped.optJSONObject(slot); if (current != null && (!item.optString("itemId").isEmpty() ? item.optString("itemId").equals(current.optString("itemId")) : item.optString("name").equalsIgnoreCase(current.optString("name")))) return true; }
        return false;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }
}
