/*
 * Drives each automation setting end to end against a local world built by Play.world(). Each test
 * edits that world's JSON first (hero room, stats, inventory, room mobs or items), opens a Play in
 * try-with-resources, and switches options on with start or later with session.settings. It then
 * waits for exact transcript lines or phases with timeouts in seconds and checks counts, hero
 * fields or the reported state. Hero changes made while a session is running are wrapped in
 * synchronized blocks on play.server.
 */
package lol.luls.nightmist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Combat, recovery, loot, selling, equipment, training, quests and Adventure against the stand-in. */
public class AutomationTest {
    /**
     * Returns a fresh default world whose hero is moved to roomId, so each scenario starts from a
     * clean copy.
     */
    private static JSONObject at(String roomId) throws Exception {
        JSONObject world = Play.world();
        Play.hero(world).put("room", roomId);
        return world;
    }

    @Test public void fightsValidTargetsAndLeavesAvoidedOnes() throws Exception {
        // The rat is avoided and avoidDanger is off, so only the rabbit should be fought.
        try (Play play = new Play(at("meadow"), null)) {
            play.start("combat", true, "avoid", "rat", "avoidDanger", false);
            assertTrue(play.await("You slay the Rabbit", 5));
            // The pause gives any wrongly started rat fight time to reach the transcript before
            // the count of zero is checked.
            Thread.sleep(300);
            assertEquals(0, play.count("the Rat"));
        }
        try (Play play = new Play(at("meadow"), null)) {
            play.start("combat", true, "priority", "Rat");
            assertTrue(play.await("You slay the Rat", 5));
            // Passes if the rat is hit before the rabbit, or if the rabbit never comes up at all.
            assertTrue(play.text().indexOf("hit the Rat") < play.text().indexOf("hit the Rabbit") || play.count("the Rabbit") == 0);
        }
        JSONObject world = at("meadow");
        JSONArray mobs = world.getJSONObject("rooms").getJSONObject("meadow").getJSONArray("mobs");
        // Swaps the first two meadow mobs so that a passive-first choice cannot come from list
        // order alone.
        world.getJSONObject("rooms").getJSONObject("meadow").put("mobs", new JSONArray().put(mobs.get(1)).put(mobs.get(0)));
        try (Play play = new Play(world, null)) {
            play.start("combat", true, "passiveFirst", true);
            assertTrue(play.await("You slay the Rabbit", 5));
            assertTrue(play.text().indexOf("hit the Rabbit") < play.text().indexOf("hit the Rat") || play.count("the Rat") == 0);
        }
    }

    @Test public void usesASkillUntilItCannotBePaidThenMelee() throws Exception {
        JSONObject world = at("meadow");
        Play.hero(world).put("mp", 5);
        try (Play play = new Play(world, null)) {
            // skillSeconds is put on the built settings object, after the key-value pairs. With 5
            // MP, no reserve and the rabbit avoided, the test expects exactly one Jolt and then
            // plain hits on the same rat.
            play.start(play.settings("combat", true, "autoSkills", true, "manaReserve", 0, "avoid", "rabbit").put("skillSeconds", 0));
            assertTrue(play.await("You slay the Rat", 5));
            assertEquals(1, play.count("Your Jolt hit the Rat"));
            assertTrue(play.count("You hit the Rat") >= 1);
        }
    }

    @Test public void leavesADangerousRoomAndAvoidsWhereItDied() throws Exception {
        // The forest start must be left by the north exit to the meadow, where fighting then
        // resumes.
        try (Play play = new Play(at("forest"), null)) {
            play.start("combat", true);
            assertTrue(play.await("Leaving dangerous room Dark Forest by north", 5));
            assertTrue(play.await("You go north to Quiet Meadow.", 5));
            assertTrue(play.await("You slay", 5));
        }
        JSONObject world = at("meadow");
        // At 2 HP with retreatHp 1 and resumeHp 2, the rat fight is expected to end in death and a
        // respawn in the square.
        Play.hero(world).put("hp", 2);
        try (Play play = new Play(world, null)) {
            play.start("combat", true, "priority", "rat", "retreatHp", 1, "resumeHp", 2);
            assertTrue(play.await("Died in meadow; avoiding that room for a while", 5));
            assertEquals("square", play.state.optJSONObject("room").optString("id"));
            // After the death, a Known destination trip back to the meadow must be refused, not
            // routed.
            play.session.settings(play.settings("travel", "Known destination", "destination", "meadow"));
            assertTrue(play.awaitPhase("No learned route to meadow", 5));
        }
    }

    @Test public void recoversWithHealSkillAndHealCommand() throws Exception {
        JSONObject world = at("square");
        // Low HP plus two potions lets the heal skill and the /use command both be exercised in
        // one run.
        Play.hero(world).put("hp", 10).getJSONArray("inventory").put("potion").put("potion");
        try (Play play = new Play(world, null)) {
            play.start("autoHealSkill", true, "heal", "/use Healing Potion");
            assertTrue(play.await("Your Heal restores 20 HP.", 5));
            assertTrue(play.await("You use Healing Potion.", 5));
            assertTrue(play.await("HP recovered to", 5));
            assertTrue(play.awaitPhase("Staying here", 5));
        }
    }

    @Test public void restsAtTheNearestTavernOrWalksHome() throws Exception {
        try (Play play = new Play(at("square"), null)) {
            // Walking this route first lets the session see the rooms around the square before
            // resting is switched on.
            play.start("travel", "Follow route", "route", "n,s,s,s,n,n");
            assertTrue(play.awaitPhase("Route complete", 5));
            // Hero edits made mid-run are wrapped in synchronized on play.server.
            synchronized (play.server) { play.hero().put("hp", 10).put("gold", 150).put("room", "meadow"); }
            play.session.settings(play.settings("autoRest", true));
            assertTrue(play.await("You rest and recover fully.", 5));
            // The count covers the whole transcript, including any matching line from the earlier
            // route walk.
            assertEquals(2, play.count("You go north to Boars Tusk Inn."));
            assertTrue(play.await("HP recovered to 100%", 5));

            synchronized (play.server) { play.hero().put("hp", 10).put("mp", 20).put("room", "meadow"); }
            // With returnHome set to gate, recovery is expected to happen at the gate instead of a
            // tavern.
            play.session.settings(play.settings("returnHome", true, "home", "gate"));
            assertTrue(play.awaitPhase("Recovering HP", 5));
            assertEquals("gate", play.state.optJSONObject("room").optString("id"));

            // HP at 60 is not low here, so only the 1 MP against restMana 15 can start this rest.
            synchronized (play.server) { play.hero().put("hp", 60).put("mp", 1).put("gold", 150); }
            play.session.settings(play.settings("autoRest", true, "restMana", 15));
            // A rest line is already in the transcript from the first rest, which is why this wait
            // carries the extra 2.
            assertTrue(play.await("You rest and recover fully.", 2, 5));
        }
    }

    @Test public void eatsAndDrinksBelowTheThreshold() throws Exception {
        JSONObject world = at("square");
        // Hunger 10 and thirst 20 are both under needsBelow 25, so both items must be used.
        Play.hero(world).put("hunger", 10).put("thirst", 20);
        try (Play play = new Play(world, null)) {
            play.start("food", "Bread", "water", "Waterskin", "needsBelow", 25);
            assertTrue(play.await("You use Bread.", 5));
            assertTrue(play.await("You use Waterskin.", 5));
            assertTrue(play.awaitPhase("Staying here", 5));
        }
    }

    @Test public void lootsSelectedItemsAndNeverRejectedOnes() throws Exception {
        JSONObject world = at("meadow");
        // Removing the mobs leaves looting as the only thing to do in the room.
        world.getJSONObject("rooms").getJSONObject("meadow").put("items", new JSONArray("[\"vest\",\"fur\",\"tail\"]")).remove("mobs");
        try (Play play = new Play(world, null)) {
            // Rat Tail is both selected and rejected; the reject must win, and the vest is not
            // selected, leaving Rabbit Fur alone.
            play.start("loot", true, "selectedOnly", true, "items", "Rabbit Fur, Rat Tail", "reject", "Rat Tail");
            assertTrue(play.await("You pick up Rabbit Fur.", 5));
            Thread.sleep(300);
            assertEquals(1, play.count("You pick up"));
        }
    }

    @Test public void sellsQuotedDropsAndKeepsProtectedItems() throws Exception {
        JSONObject world = at("square");
        Play.hero(world).getJSONArray("inventory").put("fur").put("tail").put("vest");
        try (Play play = new Play(world, null)) {
            play.start("autoSellDrops", true);
            assertTrue(play.await("You sell Rabbit Fur for 5 gold.", 5));
            assertTrue(play.await("You sell Rat Tail for 4 gold.", 5));
            assertTrue(play.await("Keeping Bread: consumable", 5));
            assertTrue(play.await("Keeping Padded Vest: equipment", 5));
            assertEquals(0, play.count("You sell Bread"));
            // Bread and the vest are kept, so only the 5 and 4 gold sales count toward the 29
            // expected here.
            assertEquals(29, play.hero().optInt("gold"));
        }
    }

    @Test public void inspectsUnknownGearAndEquipsTheUpgrade() throws Exception {
        JSONObject world = at("square");
        // The vest is already worn while the club and cap sit in the pack, so both empty slots can
        // be filled.
        Play.hero(world).put("equipped", new JSONObject().put("armor", "vest")).getJSONArray("inventory").put("club").put("cap");
        try (Play play = new Play(world, null)) {
            play.start("autoEquip", true);
            assertTrue(play.await("You look at Padded Vest.", 5));
            assertTrue(play.await("Equipped Wooden Club in place of empty", 5));
            assertTrue(play.await("Equipped Leather Cap in place of empty", 5));
            Thread.sleep(300);
            // The club must be looked at just once, not inspected again on later passes.
            assertEquals(1, play.count("You look at Wooden Club."));
            assertEquals(2, play.count("You equip"));
        }
    }

    @Test public void buysTheBestUpgradeWithinTheCap() throws Exception {
        JSONObject world = at("square");
        // The club is already wielded, so only a better weapon or an empty slot can trigger a
        // purchase.
        Play.hero(world).put("gold", 100).put("equipped", new JSONObject().put("weapon", "club"));
        try (Play play = new Play(world, null)) {
            // Walking east and back first means the shop east of the square has been visited
            // before buying is switched on.
            play.start("travel", "Follow route", "route", "e, w");
            assertTrue(play.awaitPhase("Route complete", 5));
            play.session.settings(play.settings("autoEquip", true, "autoBuyGear", true, "gearBuyCap", 250));
            assertTrue(play.await("You buy Short Sword for 60 gold.", 5));
            assertTrue(play.await("You equip Short Sword.", 5));
        }
        world = at("smith");
        Play.hero(world).put("gold", 100).put("equipped", new JSONObject().put("weapon", "club"));
        try (Play play = new Play(world, null)) {
            // With a cap of 50 the 60-gold Short Sword is out of reach, and the 30-gold Leather
            // Cap is bought instead.
            play.start("autoEquip", true, "autoBuyGear", true, "gearBuyCap", 50);
            assertTrue(play.await("You buy Leather Cap for 30 gold.", 5));
            Thread.sleep(300);
            assertEquals(0, play.count("Short Sword for"));
        }
    }

    @Test public void buysAStarterWeaponWithdrawingOnlyTheShortfall() throws Exception {
        JSONObject world = at("square");
        // With 5 gold and a 15-gold club, only the 10-gold shortfall should be taken from the
        // bank.
        Play.hero(world).put("gold", 5);
        try (Play play = new Play(world, null)) {
            play.start("starterWeapon", true, "starterPrice", 100);
            assertTrue(play.await("You go east to Weaponsmith Shop.", 5));
            assertTrue(play.await("You withdraw 10 gold.", 5));
            assertTrue(play.await("You buy Wooden Club for 15 gold.", 5));
            assertTrue(play.await("You equip Wooden Club.", 5));
            // The 190 left after withdrawing 10 means the default bank balance was 200.
            assertEquals(190, play.hero().optInt("bankGold"));
        }
        world = at("smith");
        // With an empty bank the shortfall cannot be covered, so no purchase may happen.
        Play.hero(world).put("gold", 5).put("bankGold", 0);
        try (Play play = new Play(world, null)) {
            play.start("starterWeapon", true, "starterPrice", 100);
            assertTrue(play.await("Not enough gold for Wooden Club", 5));
            assertEquals(0, play.count("You buy"));
        }
    }

    @Test public void travelsToTrainConfirmsTheLevelAndSpendsStatPoints() throws Exception {
        JSONObject world = at("square");
        // 900 experience is expected to earn level 2, which is confirmed by the server before stat
        // points are spent.
        Play.hero(world).put("experience", 900);
        try (Play play = new Play(world, null)) {
            play.start("autoTrain", true, "statPlan", "Class primary");
            assertTrue(play.await("Seeking training at Training Arena", 5));
            assertTrue(play.await("Level 2 confirmed by the server", 5));
            assertTrue(play.await("Stat plan Class primary: str is now 14", 5));
            Thread.sleep(300);
            // Two stat-plan lines are expected, and no unspent points may remain afterwards.
            assertEquals(2, play.count("Stat plan"));
            assertEquals(0, play.hero().optInt("unspentStatPoints"));
        }
    }

    @Test public void inspectsNpcsAcceptsAndTurnsInQuests() throws Exception {
        JSONObject world = at("farm");
        // Sets the pest quest's count to 1 and adds a quickly respawning passive rabbit to the
        // farm, so one kill can finish the quest.
        world.getJSONObject("quests").getJSONObject("pests").put("count", 1);
        world.getJSONObject("rooms").getJSONObject("farm").getJSONArray("mobs")
                .put(new JSONObject("{\"templateId\":\"rabbit\",\"name\":\"Rabbit\",\"level\":1,\"maxHp\":4,\"aggroType\":\"passive\",\"xp\":10,\"respawnSeconds\":1}"));
        try (Play play = new Play(world, null)) {
            play.start("combat", true, "talk", true, "accept", true, "turnin", true, "inspectNpcs", true);
            assertTrue(play.await("Farmer Giles looks like they have a task for you.", 5));
            assertTrue(play.await("You accept the quest Pest Control.", 5));
            assertTrue(play.await("You complete Pest Control", 5));
            // The first room in the reported map must be flagged as a quest site after the NPC is
            // inspected.
            assertTrue(Json.array(play.state.optJSONObject("map"), "rooms").optJSONObject(0).optBoolean("questSite"));
        }
        try (Play play = new Play(at("farm"), null)) {
            // With only an unrelated quest listed, the farmer's quest must be greeted but not
            // accepted.
            play.start("talk", true, "accept", true, "quests", "Some other quest");
            assertTrue(play.await("Farmer Giles greets you.", 5));
            Thread.sleep(300);
            assertEquals(0, play.count("You accept"));
        }
    }

    @Test public void adventureLogsEachStepsReasonAndWaitsAtKnownHunting() throws Exception {
        try (Play play = new Play(at("gate"), null)) {
            // A short interval and a huntWait of 1 keep the hunt-and-wait cycle within the test
            // timeouts.
            JSONObject settings = Options.adventure(Json.obj("server", "localhost:" + play.server.port())).put("intervalMs", 40).put("huntWait", 1);
            play.start(settings);
            assertTrue(play.await("Adventure: Seeking a hunting area via Quiet Meadow", 5));
            assertTrue(play.await("You slay the Rabbit", 5));
            assertTrue(play.awaitPhase("Waiting for monsters at Quiet Meadow", 10));
            assertTrue(play.await("Adventure: ", 5));
            // Each Adventure log line must carry a real reason, never a null one.
            assertFalse(play.text().contains("Adventure: null"));
        }
    }
}
