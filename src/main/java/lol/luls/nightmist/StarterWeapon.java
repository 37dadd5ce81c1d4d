package lol.luls.nightmist;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Finds a first weapon for an unarmed character: where it is sold, whether one is needed, which to buy. */
public final class StarterWeapon {
    private StarterWeapon() {}

    /** Rooms whose names say they sell arms; the name comes lower-cased. */
    public static boolean shop(String lowerCaseRoomName) {
        return lowerCaseRoomName.contains("weapon") || lowerCaseRoomName.contains("smith")
                || lowerCaseRoomName.contains("armory") || lowerCaseRoomName.contains("armoury");
    }

    /** Nothing wielded and no weapon carried that could be equipped instead. */
    public static boolean needed(JSONObject character, JSONArray inventory) {
        JSONObject equipped = character.optJSONObject("equipped");
        if (equipped != null && equipped.optJSONObject("weapon") != null) return false;
        for (int i = 0; i < inventory.length(); i++) {
            JSONObject item = inventory.optJSONObject(i);
            if (item != null && item.optString("itemType").equalsIgnoreCase("weapon")) return false;
        }
        return true;
    }

    /** effBuyPrice overrides buyPrice when present, as Gear reads shop prices. */
    public static int price(JSONObject offer) {
        return offer.has("effBuyPrice") && !offer.isNull("effBuyPrice") ? offer.optInt("effBuyPrice") : offer.optInt("buyPrice");
    }

    /** The cheapest weapon in stock within the cap that the character's level and class may use, or null. */
    public static JSONObject pick(JSONArray shopItems, JSONObject character, int cap) {
        JSONObject best = null;
        for (int i = 0; i < shopItems.length(); i++) {
            JSONObject offer = shopItems.optJSONObject(i);
            if (offer == null || !offer.optString("itemType").equalsIgnoreCase("weapon") || !(offer.opt("buyPrice") instanceof Number)) continue;
            int price = price(offer);
            if (price <= 0 || price > cap || offer.optInt("levelRequired", 1) > character.optInt("level", 1)) continue;
            if (offer.opt("stock") instanceof Number && offer.optInt("stock") <= 0) continue;
            JSONArray classes = Json.array(offer, "allowedClasses");
            boolean allowed = classes.length() == 0;
            for (int c = 0; c < classes.length(); c++)
                if (classes.optString(c).toLowerCase(Locale.ROOT).equals(character.optString("characterClass").toLowerCase(Locale.ROOT))) allowed = true;
            if (allowed && (best == null || price < price(best))) best = offer;
        }
        return best;
    }
}
