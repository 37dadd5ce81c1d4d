/*
 * Unit tests for the pure helpers that Session and the screen use, driven with hand-built JSON and
 * no server or Android runtime. Each test feeds boundary cases to one helper group: option
 * cleaning, the world map and its routing, movement and stamina notices, encounter filtering,
 * skills, gear, shops, loot, progression and the saved login. Times and cooldowns are passed in as
 * plain numbers, so the results do not depend on the clock, except in the saved-login test, which
 * sleeps.
 */
package lol.luls.nightmist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that the jobs rest on, in the helpers Session and the screen call. */
public class RulesTest {
    /**
     * Passes only when clean throws IllegalArgumentException with exactly this message; acceptance
     * ends in fail, and any other exception type errors the test.
     */
    private static void refused(JSONObject settings, String message) {
        try {
            Options.clean(settings);
            fail("accepted " + settings);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test public void optionsCleanRefusesBadValuesAndAdventureForcesItsOwn() {
        // Equal thresholds are refused, because retreat must be strictly below resume.
        refused(Json.obj("retreatHp", 35, "resumeHp", 35), "Recovery thresholds must satisfy 1 ≤ retreat < resume ≤ 100.");
        refused(Json.obj("intervalMs", 500), "Action interval must be 750–60000 ms.");
        // One unknown token rejects the whole route, and the message names that token.
        refused(Json.obj("travel", "Follow route", "route", "north, sideways"), "Unknown direction: sideways");
        refused(Json.obj("returnHome", true), "Set a healing room before enabling Return home.");
        refused(Json.obj("heal", "use potion"), "Healing command must begin with /.");
        // These values are corrected instead of refused: the version is expected to come back as
        // 0.9.33, "yes" is not read as true for combat, an unknown travel mode becomes Stay here,
        // and 2.9 becomes level 2.
        JSONObject clean = Options.clean(Json.obj("version", "0.9.31", "combat", "yes", "travel", "Teleport", "maxLevel", 2.9));
        assertEquals("0.9.33", clean.optString("version"));
        assertFalse(clean.optBoolean("combat"));
        assertEquals("Stay here", clean.optString("travel"));
        assertEquals(2, clean.optInt("maxLevel"));
        // Adventure overrides travel and blockPvp and keeps monsterHpRatio as given.
        JSONObject adventure = Options.adventure(Json.obj("monsterHpRatio", 3, "blockPvp", true));
        assertEquals("Explore", adventure.optString("travel"));
        assertEquals(3, adventure.optInt("monsterHpRatio"));
        assertFalse(adventure.optBoolean("blockPvp"));
        // Short letters expand to full directions, and commas and runs of spaces both separate
        // them.
        assertEquals("[north, east, south]", Options.directions("n, e  s").toString());
    }

    private static JSONObject room(String id, String name, String... exits) throws Exception {
        JSONArray list = new JSONArray();
        // exits holds direction and destination-name pairs, so room("a", "A", "east", "B") gives
        // one exit east to B.
        for (int i = 0; i < exits.length; i += 2) list.put(Json.obj("direction", exits[i], "destinationName", exits[i + 1]));
        return Json.obj("id", id, "name", name, "exits", list);
    }

    /** a -east-> b -east-> c, with a -south-> d and d -east-> c: two routes of two hops. */
    private static WorldMap line() throws Exception {
        WorldMap map = new WorldMap();
        map.observe(room("a", "A", "east", "B", "south", "D"), "", "", true);
        map.observe(room("b", "B", "west", "A", "east", "C"), "a", "east", true);
        map.observe(room("c", "C", "west", "B"), "b", "east", true);
        map.observe(room("d", "D", "north", "A", "east", "C"), "a", "south", true);
        // Re-observing c on arrival from d adds the d-east link, so c can be reached along two
        // routes.
        map.observe(room("c", "C", "west", "B"), "d", "east", true);
        return map;
    }

    @Test public void worldMapRoutesAroundBlocksAndRestrictionsAndSurvivesSaving() throws Exception {
        WorldMap map = line();
        // path returns only the first step; the same room gives an empty string. c to a gives null
        // even though c lists a west exit, so the test expects routes to follow only the moves
        // recorded through observe's from-room and direction.
        assertEquals("east", map.path("a", "c", false));
        assertEquals("", map.path("c", "c", false));
        assertNull(map.path("c", "a", false));
        // Blocking a-east leaves the route through d, so the first step becomes south.
        map.block("a", "east");
        assertEquals("south", map.path("a", "c", false));
        map.characterClass(" Fighter ");
        // The class is set padded and capitalised, and the snapshot later shows it stored as
        // "fighter"; restricting a-south removes the last route, so path returns null.
        map.restrictClass("a", "south");
        assertNull(map.path("a", "c", false));

        WorldMap loaded = new WorldMap();
        // A snapshot round trip keeps all four rooms and the class restriction on a's exit.
        loaded.load(map.snapshot());
        assertEquals(4, loaded.size());
        assertTrue(Json.array(loaded.room("a"), "exits").toString().contains("\"restrictedClasses\":[\"fighter\"]"));
        // Marking b as avoided makes it dangerous, and a to c still starts south because that
        // route never enters b.
        loaded.avoidRoom("b", 60_000);
        assertTrue(loaded.dangerousRoom("b"));
        assertEquals("south", loaded.path("a", "c", false));
        loaded.avoidDanger(false);
        assertFalse(loaded.dangerousRoom("b"));
        try {
            // A 10,001-room map is refused, and the four rooms already loaded stay in place.
            loaded.load(Json.obj("rooms", new JSONArray(Collections.nCopies(10_001, Json.obj()))));
            fail("an oversized map loaded");
        } catch (IllegalArgumentException expected) {
            assertEquals(4, loaded.size());
        }
    }

    @Test public void movementNoticesAreReadByKind() {
        // Coloured text in braces with a typographic apostrophe still counts as a temporary
        // refusal, but the plain sentence with extra words after it does not.
        assertTrue(MovementNotice.temporaryRefusal("{red:You can\u2019t go that way.}"));
        assertFalse(MovementNotice.temporaryRefusal("You can't go that way, traveller."));
        assertTrue(MovementNotice.rankRestriction("The area is restricted to Veteran rank and above."));
        // A rank restriction is also reported as an access restriction.
        assertTrue(MovementNotice.accessRestriction("The area is restricted to Veteran rank and above."));
        assertTrue(MovementNotice.guildRestriction("Only mages may enter that guild."));
        assertFalse(MovementNotice.temporaryRefusal("Only mages may enter that guild."));
        // "above" maps to up, and a diagonal such as northeast gives an empty string.
        assertEquals("up", MovementNotice.direction("The gate above is locked. The passage to the above is barred."));
        assertEquals("", MovementNotice.direction("The door northeast is shut."));
        assertTrue(StaminaWait.exhaustion("{yellow:You are too exhausted to move.}"));
    }

    @Test public void staminaWaitNeedsTheQuietPeriodAndALaterPositiveReport() {
        StaminaWait wait = new StaminaWait();
        wait.observe(0, 900);
        wait.refuse(1_000, 5, "gate", "south", true);
        // With only the report from before the refusal, the wait still holds six seconds after it.
        assertTrue(wait.waiting(7_000, 3, false));
        wait.observe(3, 2_000);
        // After the later report at 2,000 the wait is expected to hold at 5,000 and end by 6,000;
        // the status at 4,500 reports 2 s of quiet.
        assertTrue(wait.waiting(5_000, 3, false));
        assertFalse(wait.waiting(6_000, 3, false));
        assertEquals("Waiting for stamina · quiet for 2s; automation will resume", wait.status(4_500));
        // hasMove is true only for the room given to refuse.
        assertTrue(wait.hasMove("gate"));
        assertFalse(wait.hasMove("meadow"));
        assertTrue(new StaminaWait().waiting(0, 0, true));
    }

    @Test public void encountersSkipByOrderAndFlagHostileDanger() {
        JSONObject player = Json.obj("level", 1, "maxHp", 50);
        JSONObject options = Options.defaults();
        // The reasons are checked in order: an NPC is skipped as friendly before its name or level
        // is looked at.
        assertEquals("friendly NPC", Encounters.skipReason(Json.obj("isNpc", true, "name", "Rat"), options, player));
        assertEquals("player-owned companion", Encounters.skipReason(Json.obj("ownerId", "7"), options, player));
        // An owner id of "0" counts as no owner, so a level 1 Rat with maximum HP 40 is a valid
        // target and the reason is null.
        assertNull(Encounters.skipReason(Json.obj("name", "Rat", "ownerId", "0", "level", 1, "maxHp", 40), options, player));
        assertEquals("above configured level limit", Encounters.skipReason(Json.obj("name", "Rat", "level", 2), options, player));
        // Avoid matches without regard to case ("rat" against Rat), and once targets is set, any
        // other name is outside the Valid list.
        options = Options.clean(Json.obj("avoid", "rat", "targets", "Rat, Boar"));
        assertEquals("in Avoid list", Encounters.skipReason(Json.obj("name", "Rat"), options, player));
        assertEquals("outside Valid list", Encounters.skipReason(Json.obj("name", "Wolf"), options, player));
        assertEquals("maximum HP 41 exceeds target limit 40", Encounters.skipReason(Json.obj("name", "Boar", "maxHp", 41), options, player));
        // For a player with maximum HP 50 the limit is 40 at level 1 and 80 at level 2.
        assertEquals(80, Encounters.hpLimit(Options.defaults(), Json.obj("level", 2, "maxHp", 50)));
        JSONObject room = Json.obj("mobs", new JSONArray().put(Json.obj("name", "Rat", "aggroType", "passive")));
        assertFalse(Encounters.dangerous(room, options, player));
        // The aggressive Troll added to the same room makes it dangerous, while the passive Rat
        // alone did not.
        Json.array(room, "mobs").put(Json.obj("name", "Troll", "aggroType", "aggressive"));
        assertTrue(Encounters.dangerous(room, options, player));
        // A quest NPC needs its mobId present in the map with the value true.
        assertTrue(Encounters.questNpc(Json.obj("isNpc", true, "mobId", "9"), Json.obj("9", true)));
        assertFalse(Encounters.questNpc(Json.obj("isNpc", true, "mobId", "9"), Json.obj("9", false)));
    }

    @Test public void combatSkillsKeepTheReserveCooldownAndHpFloor() throws Exception {
        JSONArray skills = new JSONArray()
                .put(Json.obj("name", "Berserk", "castTarget", "enemy"))
                .put(Json.obj("name", "Jolt", "castTarget", "enemy", "manaCost", 25))
                .put(Json.obj("name", "Heal", "castTarget", "self", "manaCost", 5));
        JSONObject player = Json.obj("level", 1, "hp", 100, "maxHp", 100, "mp", 50, "maxMp", 200, "stamina", 10, "maxStamina", 10);
        JSONObject options = Options.clean(Json.obj("autoSkills", true, "skillOrder", "berserk, jolt", "manaReserve", 10));
        Map<String, Long> cooldowns = new HashMap<>();
        // Berserk has no mana cost and is taken against a hostile target, but against a passive
        // one the order moves on to Jolt.
        assertEquals("Berserk", CombatSkills.attack(skills, player, Json.obj("aggroType", "hostile"), options, cooldowns, 0).optString("name"));
        assertEquals("Jolt", CombatSkills.attack(skills, player, Json.obj("aggroType", "passive"), options, cooldowns, 0).optString("name"));
        options.put("manaReserve", 15);
        // At mp 50, raising the reserve from 10 to 15 leaves Jolt unaffordable, and no other skill
        // is chosen.
        assertNull(CombatSkills.attack(skills, player, Json.obj("aggroType", "passive"), options, cooldowns, 0));
        options.put("manaReserve", 0);
        // Cooldowns are keyed by "skill:" and the lower-case name; at 4,999, one below the stored
        // 5,000, Jolt is still blocked.
        cooldowns.put("skill:jolt", 5_000L);
        assertNull(CombatSkills.attack(skills, player, Json.obj("aggroType", "passive"), options, cooldowns, 4_999));
        // Heal is the only skill cast on self, and it is picked for healing.
        assertEquals("Heal", CombatSkills.heal(skills, player, cooldowns, 0).optString("name"));
        assertFalse(CombatSkills.affordable(Json.obj(), Json.obj("hp", 30, "maxHp", 120), 0, 25, false));
    }

    private static JSONObject item(String id, String name, String type, String stat, int value) {
        return Json.obj("id", id, "itemId", name.toLowerCase(), "name", name, "itemType", type, stat, value);
    }

    @Test public void gearPicksTheBestKnownUpgradeAndRespectsKeptItems() throws Exception {
        JSONObject player = Json.obj("level", 1, "characterClass", "fighter",
                "equipped", Json.obj("weapon", item("1", "Club", "weapon", "baseDamage", 2), "ring_1", Json.obj("name", "Founders Ring", "itemType", "ring")));
        JSONObject settings = Options.defaults();
        JSONArray carried = new JSONArray().put(item("2", "Sword", "weapon", "baseDamage", 5)).put(item("3", "Dagger", "weapon", "baseDamage", 3))
                .put(item("4", "Gold Ring", "ring", "armorBase", 9)).put(Json.obj("id", "5", "name", "Odd Cap", "itemType", "helmet"));
        Map<String, Long> attempts = new HashMap<>();
        // Sword, with base damage 5, beats the equipped Club at 2 and the Dagger at 3; previous
        // names the item it replaces.
        JSONObject upgrade = Gear.upgrade(carried, player, player, settings, new HashMap<>(), attempts, 0);
        assertEquals("Sword", upgrade.optJSONObject("item").optString("name"));
        assertEquals("Club", upgrade.optString("previous"));
        assertEquals("Founders Ring", Gear.inspection(carried, player, new HashMap<>(), attempts, 0).optString("name"));
        // An equip attempt for id 2 stored at 10 and checked at 5 skips the Sword, so the Dagger
        // becomes the pick.
        attempts.put("gear-equip:2", 10L);
        assertEquals("Dagger", Gear.upgrade(carried, player, player, settings, new HashMap<>(), attempts, 5).optJSONObject("item").optString("name"));
        // The player's equipped weapon is still the Club, so the upgrade is not confirmed.
        assertFalse(Gear.confirmed(player, upgrade));

        JSONArray shop = new JSONArray()
                .put(Json.obj("itemId", "s", "name", "Sword", "itemType", "weapon", "baseDamage", 5, "buyPrice", 100))
                .put(Json.obj("itemId", "d", "name", "Dirk", "itemType", "weapon", "baseDamage", 4, "buyPrice", 50))
                .put(Json.obj("itemId", "a", "name", "Axe", "itemType", "weapon", "baseDamage", 9, "buyPrice", 10, "stock", 0));
        // The Axe has stock 0 and is never offered; with nothing owned the pick is Dirk, and a
        // carried "dirk", matched without regard to case, moves the pick to Sword.
        assertEquals("Dirk", Gear.shopUpgrade(shop, new JSONArray(), player, player, settings, new HashMap<>(), 100).optString("name"));
        assertEquals("Sword", Gear.shopUpgrade(shop, new JSONArray().put(Json.obj("name", "dirk")), player, player, settings, new HashMap<>(), 100).optString("name"));
        // With 0 gold no shop item is chosen.
        assertNull(Gear.shopUpgrade(shop, new JSONArray(), player, player, settings, new HashMap<>(), 0));
        assertTrue(Gear.shopCandidate("Weaponsmith Shop"));
        assertFalse(Gear.shopCandidate("Market Square"));
    }

    @Test public void starterWeaponIsTheCheapestUsableOneWithinTheCap() {
        JSONObject character = Json.obj("level", 2, "characterClass", "Mage", "equipped", Json.obj());
        JSONArray shop = new JSONArray()
                .put(Json.obj("name", "Staff", "itemType", "weapon", "buyPrice", 40, "allowedClasses", new JSONArray().put("mage")))
                .put(Json.obj("name", "Club", "itemType", "weapon", "buyPrice", 30, "effBuyPrice", 45))
                .put(Json.obj("name", "Axe", "itemType", "weapon", "buyPrice", 10, "allowedClasses", new JSONArray().put("fighter")))
                .put(Json.obj("name", "Cap", "itemType", "helmet", "buyPrice", 5));
        // The Club's effBuyPrice of 45 is compared rather than its buyPrice of 30, so the Staff at
        // 40 is cheapest; the Axe is fighter-only, the Cap is no weapon, and Mage matches the
        // lower-case "mage".
        assertEquals("Staff", StarterWeapon.pick(shop, character, 100).optString("name"));
        // With a cap of 39 both the Staff at 40 and the Club at 45 are over it, so nothing is
        // picked.
        assertNull(StarterWeapon.pick(shop, character, 39));
        assertTrue(StarterWeapon.needed(character, new JSONArray().put(Json.obj("itemType", "helmet"))));
        // An item type of "Weapon", capitalised, counts as a weapon, so no starter is needed.
        assertFalse(StarterWeapon.needed(character, new JSONArray().put(Json.obj("itemType", "Weapon"))));
        assertTrue(StarterWeapon.shop("old weaponsmith") && !StarterWeapon.shop("town square"));
    }

    @Test public void lootSalesKeepsProtectedItemsAndQuotesOnlyPricedOffers() {
        JSONObject character = Json.obj("equipped", Json.obj("weapon", Json.obj("itemId", "9", "name", "Club")));
        JSONObject settings = Options.defaults();
        JSONArray quests = new JSONArray().put(Json.obj("name", "Bring me a wolf pelt"));
        // Each call shows which reason applies first: armour as equipment, a potion as consumable,
        // food with none, the ring by item settings, the equipped item by id despite a new name,
        // and the pelt through the quest text.
        assertEquals("equipment", LootSales.protectionReason(Json.obj("name", "Vest", "itemType", "Body Armour"), character, settings, quests));
        assertEquals("consumable", LootSales.protectionReason(Json.obj("name", "Minor Healing Potion"), character, settings, quests));
        assertEquals("", LootSales.protectionReason(Json.obj("name", "Rabbit Meat", "itemType", "food"), character, settings, quests));
        assertEquals("kept by item settings", LootSales.protectionReason(Json.obj("name", "Founders Ring", "itemType", "trinket"), character, settings, quests));
        assertEquals("currently equipped", LootSales.protectionReason(Json.obj("itemId", "9", "name", "Old Club"), character, settings, quests));
        assertEquals("mentioned by an active quest", LootSales.protectionReason(Json.obj("name", "Wolf Pelt"), character, settings, quests));
        JSONArray offers = new JSONArray().put(Json.obj("itemId", "7", "name", "Fur", "effSellPrice", "5")).put(Json.obj("itemId", "8", "name", "fur ", "effSellPrice", 4));
        // Names match after trimming and ignoring case, and the expected quote is the offer whose
        // effSellPrice is a number rather than the string "5".
        assertEquals("8", LootSales.quote(offers, Json.obj("name", "Fur")).optString("itemId"));
        // All three entries match "fur"; the first brings 3, and the two without a positive
        // quantity bring the remaining 2.
        assertEquals(5, LootSales.count(new JSONArray().put(Json.obj("name", "Fur", "quantity", 3)).put(Json.obj("name", "fur")).put(Json.obj("name", "Fur", "quantity", 0)), "fur"));
        assertTrue(LootSales.shopRoom(Json.obj("shopId", "1")) && LootSales.shopName("Tailor"));
    }

    @Test public void progressionTrainsAtTheRightTrainerAndFillsStatsUpToCaps() {
        JSONObject character = Json.obj("level", 1, "experience", 800, "characterClass", "Thief", "race", "Halfling",
                "unspentStatPoints", 2, "dex", 21, "con", 17, "str", 10);
        assertTrue(Progression.ready(character));
        assertTrue(Progression.atTrainer(Json.obj("roomType", "training_arena"), character));
        // Class primary gives con here, although dex is the higher value at 21.
        assertEquals("con", Progression.nextStat(character, "Class primary"));
        assertEquals("", Progression.nextStat(character, "Save points"));
        assertEquals("", Progression.nextStat(character, "Wisdom"));
        assertEquals("intStat", Progression.statField("int"));
        // A level 3 thief trains at the thieves guild, and the general arena no longer counts.
        JSONObject veteran = Json.obj("level", 3, "characterClass", "thief");
        assertTrue(Progression.trainerName("Thieves Guild", veteran));
        assertFalse(Progression.trainerName("Training Arena", veteran));
        assertEquals("Level 1 · Ready to train at Training Arena · Stat points 2", Progression.summary(character));
        // The value overflows an int, so nextXp returns a long.
        assertEquals(5_860_000_000L, Progression.nextXp(40));
    }

    @Test public void savedLoginDropsASaveThatAForgetOvertook() throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        SavedLogin.Store store = new SavedLogin.Store() {
            @Override public JSONObject load() { calls.add("load"); return Json.obj("username", "hero"); }
            @Override public void save(String username, String password) { calls.add("save " + username); }
            @Override public void clear() { calls.add("clear"); }
        };
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        // The store records each call in order, and the second argument collects the user-facing
        // messages.
        SavedLogin login = new SavedLogin(store, messages::add);
        Runnable first = login.afterAuthentication("hero", "secret", true);
        login.forget();
        // The forget came after the first save was prepared but before it ran, so that save is
        // dropped and only the later "again" login is stored.
        first.run();
        login.afterAuthentication("again", "pw", true).run();
        // The sleep leaves time for any store work the runnables hand off before close and the
        // assertions.
        Thread.sleep(300);
        login.close();
        // load is never called; the store sees only the clear from forget and the second save.
        assertEquals("[clear, save again]", calls.toString());
        assertEquals("[Saved login removed from this device., Login saved securely on this device.]", messages.toString());
    }
}
