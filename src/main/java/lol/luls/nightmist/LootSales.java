/*
 * Static helpers that decide which inventory items can be sold and where, working on org.json
 * objects and holding no state. Items are matched by a key (lowercased itemId, or the normalized
 * name when itemId is empty) or by normalized name, and a shop's quote list is searched for an
 * entry with a positive effSellPrice. protectionReason runs checks in a fixed order and returns
 * the first reason to keep an item, or an empty string; protectedItem is true exactly when that
 * string is non-empty. salePriority marks a few ids and names as sale targets, which lifts some of
 * the consumable and quest protections.
 */
package lol.luls.nightmist;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LootSales {
    private LootSales() {
    }

    /**
     * Trims and lowercases with Locale.ROOT, so comparisons do not change with the default locale.
     */
    private static String normalized(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * For example, {"itemId":"","name":" Rabbit Fur "} gives "rabbit fur". The itemId is
     * lowercased but not trimmed.
     */
    public static String key(JSONObject item) {
        String id = item.optString("itemId");
        return id.isEmpty() ? normalized(item.optString("name")) : id.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns 100 when any of id, itemId or name is in the lists, else 0; protectionReason only
     * tests for 0. For example, {"name":"Deer Meat"} gives 100.
     */
    public static int salePriority(JSONObject item) {
        String itemId = normalized(item.optString("itemId"));
        String id = normalized(item.optString("id"));
        String name = normalized(item.optString("name"));
        List<String> ids = Arrays.asList("16146", "16147", "16194");
        List<String> names = Arrays.asList("rabbit fur", "rabbit meat", "deer meat");
        return ids.contains(id) || ids.contains(itemId) || names.contains(name) ? 100 : 0;
    }

    /**
     * The key argument must already be in the form key() produces, since it is compared exactly. A
     * missing, zero or negative quantity counts as 1, and array entries that are not objects are
     * skipped.
     */
    public static int count(JSONArray inventory, String key) {
        int result = 0;
        for (int i = 0; i < inventory.length(); i++) {
            JSONObject item = inventory.optJSONObject(i);
            if (item != null && key(item).equals(key)) {
                result += Math.max(1, item.optInt("quantity", 1));
            }
        }
        return result;
    }

    /**
     * Like count, but compares normalized names on both sides and ignores itemId.
     */
    public static int countNamed(JSONArray inventory, String name) {
        int result = 0;
        for (int i = 0; i < inventory.length(); i++) {
            JSONObject item = inventory.optJSONObject(i);
            if (item != null && normalized(item.optString("name")).equals(normalized(name))) {
                result += Math.max(1, item.optInt("quantity", 1));
            }
        }
        return result;
    }

    /**
     * Returns the first entry whose key matches, or null when none does.
     */
    public static JSONObject find(JSONArray inventory, String key) {
        for (int i = 0; i < inventory.length(); i++) {
            JSONObject item = inventory.optJSONObject(i);
            if (item != null && key(item).equals(key)) {
                return item;
            }
        }
        return null;
    }

    public static JSONObject findNamed(JSONArray inventory, String name) {
        for (int i = 0; i < inventory.length(); i++) {
            JSONObject item = inventory.optJSONObject(i);
            if (item != null && normalized(item.optString("name")).equals(normalized(name))) {
                return item;
            }
        }
        return null;
    }

    /**
     * An entry matches on exact, case-sensitive itemId when the target has one, or on normalized
     * name. It is returned only if effSellPrice is a JSON number whose intValue is above 0, so 0.5
     * or the string "12" is passed over and the search goes on; null if nothing qualifies.
     */
    public static JSONObject quote(JSONArray items, JSONObject target) {
        String id = target.optString("itemId");
        String name = normalized(target.optString("name"));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            boolean match = !id.isEmpty() && id.equals(item.optString("itemId"))
                    || name.equals(normalized(item.optString("name")));
            Object price = item.opt("effSellPrice");
            if (match && price instanceof Number && ((Number) price).intValue() > 0) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns 0 when the field is absent; entries returned by quote always have a positive value.
     */
    public static int sellPrice(JSONObject quote) {
        return quote.optInt("effSellPrice");
    }

    /**
     * Plain substring tests, so a word such as "workshop" also counts through "shop".
     */
    public static boolean shopName(String name) {
        String value = normalized(name);
        return value.contains("shop") || value.contains("store") || value.contains("trader")
                || value.contains("merchant") || value.contains("emporium") || value.contains("outfitter")
                || value.contains("tailor") || value.contains("armoury") || value.contains("armory")
                || value.contains("armourer") || value.contains("armorer") || value.contains("blacksmith")
                || value.contains("weaponsmith") || value.contains("floral") || value.contains("supplies")
                || value.contains("market square");
    }

    /**
     * True on the shopRoom flag, any non-empty shopId, or a roomType exactly equal to one of four
     * words.
     */
    public static boolean shopRoom(JSONObject room) {
        String type = normalized(room.optString("roomType"));
        return room.optBoolean("shopRoom") || !room.optString("shopId").isEmpty() || type.equals("shop")
                || type.equals("store") || type.equals("trader") || type.equals("merchant");
    }

    public static boolean protectedItem(JSONObject item, JSONObject character, JSONObject settings, JSONArray quests) {
        return !protectionReason(item, character, settings, quests).isEmpty();
    }

    public static String protectionReason(JSONObject item, JSONObject character, JSONObject settings, JSONArray quests) {
        // Non-alphanumerics are stripped from the type, so "Body Armor" becomes "bodyarmor".
        String rawType = normalized(item.optString("itemType")).replaceAll("[^a-z0-9]", "");
        String name = normalized(item.optString("name"));
        String itemId = normalized(item.optString("itemId"));
        List<String> equipmentTypes = Arrays.asList(
            "weapon", "helmet", "shield", "amulet", "boots", "gloves", "bracers",
            "ring", "bracelet", "bodyarmor", "bodyarmour", "armor", "armour");
        if (equipmentTypes.contains(rawType)) {
            return "equipment";
        }
        if (Arrays.asList("satchel", "bag").contains(rawType)) {
            return "bag";
        }
        if (rawType.equals("key")) {
            return "key";
        }
        // Flagged quest items are always kept; a quest item type only when the item is not a sale target
        if (item.optBoolean("questItem") || item.optBoolean("isQuestItem")
                || Arrays.asList("quest", "questitem").contains(rawType) && salePriority(item) == 0) {
            return "quest item";
        }
        // A sale target such as food-typed rabbit meat falls through to the later checks.
        if (Arrays.asList("food", "drink", "potion", "scroll", "consumable").contains(rawType)
                || item.optBoolean("consumable") || item.optBoolean("isConsumable")) {
            if (salePriority(item) == 0) {
                return "consumable";
            }
        }
        // Whole words only: "Bread Loaf" is padded to " bread loaf " and matches, while
        // "Waterskin" does not. This check ignores salePriority.
        List<String> words = Arrays.asList("potion", "elixir", "scroll", "ration", "bread", "water", "food");
        String paddedName = " " + name.replaceAll("[^a-z0-9]+", " ") + " ";
        for (String word : words) {
            if (paddedName.contains(" " + word + " ")) {
                return "consumable";
            }
        }
        // Each entry from Options.names is compared exactly with the normalized name and the
        // itemId.
        for (String keep : Options.names(settings.optString("keepGear"))) {
            if (name.equals(keep) || itemId.equals(keep)) {
                return "kept by item settings";
            }
        }
        // Each slot value that is an object is matched by itemId when the item has one, or by
        // name.
        JSONObject equipped = character.optJSONObject("equipped");
        if (equipped != null) {
            for (String slot : equipped.keySet()) {
                JSONObject equipment = equipped.optJSONObject(slot);
                if (equipment != null && (!itemId.isEmpty() && itemId.equals(normalized(equipment.optString("itemId")))
                        || name.equals(normalized(equipment.optString("name"))))) {
                    return "currently equipped";
                }
            }
        }
        // Only items that are not sale targets are checked against quests; the empty-name test
        // below stops a blank name from matching.
        if (salePriority(item) == 0) {
            // The name is quoted so regex symbols in it are taken literally. The whole quest JSON
            // text is searched for the name with no word character just before or after it, which
            // also holds for a name that starts or ends with punctuation.
            String escaped = Pattern.quote(name);
            if (!name.isEmpty() && quests.toString().toLowerCase(Locale.ROOT).matches("(?s).*(?<!\\w)" + escaped + "(?!\\w).*")) {
                return "mentioned by an active quest";
            }
        }
        // An empty string means no reason was found.
        return "";
    }
}
