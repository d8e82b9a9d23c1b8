/*
 * Plays level 1, and one check on level 2, through Game's headless harness and asserts on game
 * fields read by reflection. Each test starts from Game.newGame, Game.toMenu or Game.continueAt.
 * The static helpers (fighters, strike, strikeDown, walkTo, goTo, blast, fromRight) are also
 * called from LevelsTest. They keep the hero's health or the foe's hp fixed across frames so that
 * outcomes do not depend on the fight's chances.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 3-7, 9, 11 and 12 on level 1, and the rules they rest on. */
public class PlayTest {
    /**
     * Scales a pixel count to the units of posX, posY and cameraX; the tests write 128 * PX for
     * the 128-pixel view.
     */
    static final int PX = 1024;

    /** The wave fighters (types 1-4 in the dynamic slots) now in play. */
    static int fighters(Game game) throws Exception {
        Object[] slots = (Object[]) game.stat("Level", "slots");
        int n = 0;
        // Starts at firstDynamicSlot, so fixed slots such as the boss in slot 1 are never counted;
        // empty slots are skipped.
        for (int i = (Integer) game.stat("Level", "firstDynamicSlot"); i < slots.length; i++) {
            if (slots[i] != null && game.intOf(slots[i], "type") >= 1 && game.intOf(slots[i], "type") <= 4) n++;
        }
        return n;
    }

    /** Lands a blow of the hero's on the foe, which has hp left before it. */
    static void strike(Game game, Object foe, int hp) throws Exception {
        Object player = game.player();
        Game.set(foe, "hp", hp);
        // Stops as soon as the foe's hp differs from hp, or after ten tries. A try that misses
        // leaves hp unchanged and the loop goes round again.
        for (int tries = 0; tries < 10 && game.intOf(foe, "hp") == hp; tries++) {
            // Ten frames let the hero's previous action end, so that the fire press starts a fresh
            // blow.
            game.frames(10);
            // cameraX + 64 px is the middle of the 128-pixel view. A hero left of it turns right,
            // so the foe placed in front lands toward the middle rather than past an edge.
            boolean right = game.intOf(player, "posX") < (Integer) game.stat("MainCanvas", "cameraX") + 64 * PX;
            if (right != (game.intOf(player, "flipFlags") == 0)) game.tap(right ? Game.RIGHT : Game.LEFT);
            game.inFront(foe, 18);
            // Set again because the frames just played may have changed the foe's hp.
            Game.set(foe, "hp", hp);
            game.play("p5 f r5 f");
        }
    }

    /** Knocks the foe out with a blow of the hero's and plays until it is gone. */
    static void strikeDown(Game game, Object foe) throws Exception {
        // With hp 1, any blow that lands changes hp, so strike stops after the first hit.
        strike(game, foe, 1);
        // Up to 80 frames for the knocked-out foe to leave play. If it is still active after that,
        // the caller goes on anyway.
        for (int i = 0; i < 80 && (Boolean) Game.get(foe, "active"); i++) game.frame();
    }

    static void strikeDownAll(Game game) throws Exception {
        // The slots array is read once; an active fighter of type 1-4 in any slot, fixed or
        // dynamic, is struck down.
        for (Object s : (Object[]) game.stat("Level", "slots")) {
            if (s != null && (Boolean) Game.get(s, "active") && game.intOf(s, "type") >= 1 && game.intOf(s, "type") <= 4) strikeDown(game, s);
        }
    }

    /** Walks to x, shortening message boxes and striking down the waves met on the way. */
    static void walkTo(Game game, int x, boolean clearWaves) throws Exception {
        Object player = game.player();
        // The direction is fixed once; the loop runs while the hero is still on the starting side
        // of x.
        int key = game.intOf(player, "posX") < x * PX ? Game.RIGHT : Game.LEFT;
        game.press(key);
        for (int i = 0; i < 2000 && game.state() == Game.RUNNING && (game.intOf(player, "posX") < x * PX) == (key == Game.RIGHT); i++) {
            game.frame();
            // A message box (stage state not 0) always pauses the walk. With clearWaves, a live
            // fighter or a wave still waiting to spawn also pauses it.
            if (game.intOf(game.stage(), "state") != 0 || clearWaves && (fighters(game) > 0 || (Boolean) Game.get(game.stage(), "waitingSpawn"))) {
                game.release(key);
                // The key is let go before the boxes are shortened, so that fire presses are not
                // read while the hero walks.
                game.playOn(50);
                if (clearWaves) strikeDownAll(game);
                // One frame with the key released, so that the next press is seen as new.
                game.frame();
                game.press(key);
            }
        }
        // Lets the key go and plays a frame, so the next step does not start with a direction
        // still held.
        game.release(key);
        game.frame();
    }

    static void walkTo(Game game, int x) throws Exception {
        walkTo(game, x, false);
    }

    /** Job 3: new game runs the loading bar into level 1 with the run's stats reset. */
    @Test
    public void newGameStartsLevelOne() throws Exception {
        Game game = Game.toMenu();
        byte[] save = (byte[]) game.stat("GameMIDlet", "saveData");
        // Two save bytes are set to 1 first; the asserts that follow show a new game's power,
        // lives and health come out at 0, 3 and 20 all the same.
        save[6] = 1;
        save[9] = 1;
        game.tap(Game.FIRE);
        assertEquals(2, game.state());
        game.until(Game.RUNNING, 20);
        assertEquals(0, game.stat("Level", "currentLevel"));
        assertEquals(0, game.intOf(game.player(), "power"));
        assertEquals(3, game.intOf(game.player(), "lives"));
        assertEquals(20, game.intOf(game.player(), "health"));
        assertEquals("黑风山下妖气冲天", game.stat("Level", "message"));
    }

    /** Job 4: walking, turning, the view following and locking on a wave, the "go on" hint. */
    @Test
    public void walkTheLevelThroughAWave() throws Exception {
        Game game = Game.newGame();
        Object stage = game.stage();
        Object player = game.player();
        game.frames(8);
        // Eight frames in, the level's first message box is showing (state 2), with more than 20
        // frames of its timeout left.
        assertEquals(2, game.intOf(stage, "state"));
        assertTrue(game.intOf(stage, "timeout") > 20);
        game.tap(Game.FIRE);
        assertEquals(0, game.intOf(stage, "state"));
        game.play("p6 f f f f f f f f f f f f f f f f f f f f f f f f f f f f f f r6 f");
        assertTrue(game.intOf(player, "posX") > 150 * PX);
        assertTrue((Integer) game.stat("MainCanvas", "cameraX") > 0);
        int x = game.intOf(player, "posX");
        // One tap left only turns the hero; posX is asserted unchanged.
        game.play("p4 f r4 f");
        assertNotEquals(0, game.intOf(player, "flipFlags"));
        assertEquals(x, game.intOf(player, "posX"));
        game.play("p2 f f f r2 f");
        assertTrue(game.intOf(player, "posY") < 96 * PX);
        // Walking to 215 px sets off the first wave of two fighters, and the view locks to them.
        walkTo(game, 215);
        assertEquals(2, fighters(game));
        int cameraX = (Integer) game.stat("MainCanvas", "cameraX");
        // The locked view allows a full screen to the right of the camera and 32 px to its left.
        assertEquals(cameraX + 128 * PX, game.intOf(stage, "scrollMaxX"));
        assertEquals(cameraX - 32 * PX, game.intOf(stage, "scrollMinX"));
        game.play("p6 f f f f f f f f f f f f f f f f f f f f r6 f");
        assertTrue((Integer) game.stat("MainCanvas", "cameraX") <= cameraX);
        // While the view is locked, the walk right cannot carry the camera past where it was, and
        // hintTimer is held at -10.
        assertEquals(-10, game.intOf(stage, "hintTimer"));
        strikeDownAll(game);
        game.frames(2);
        assertEquals(0, fighters(game));
        // With the wave gone, the right limit returns to 1024 px, the end of the level-1 map.
        assertEquals(1024 * PX, game.intOf(stage, "scrollMaxX"));
        assertTrue(game.intOf(stage, "hintTimer") >= 0);
    }

    /** Job 5: the attack chain 5/55/555/5555 needs the power the move list shows; hits raise power and combo. */
    @Test
    public void attackChainNeedsPower() throws Exception {
        Game game = Game.newGame();
        game.playOn(20);
        Object player = game.player();
        Object foe = ((Object[]) game.stat("Level", "slots"))[3];
        game.inFront(foe, 18);
        Game.set(foe, "hp", 20);
        // At power 0 the second press starts no chain: lastAction stays -1, and only the first
        // blow takes 1 hp.
        game.play("p5 f r5 f f f p5 f r5 f");
        assertEquals(-1, game.intOf(player, "lastAction"));
        assertEquals(19, game.intOf(foe, "hp"));
        game.frames(10);
        game.inFront(foe, 18);
        // With power 100 all four presses of the chain are allowed.
        Game.set(player, "power", 100);
        game.play("p5 f r5 f f f p5 f r5 f f f f p5 f r5 f f f f p5 f r5 f");
        assertEquals(3, game.intOf(player, "lastAction"));
        assertEquals(12, game.intOf(player, "cellIndex"));
        // 19 - 1 - 1 - 2 - 2 = 13: the first two blows take 1 each and the last two take 2 each.
        // Each hit adds 1 power, from 100 to 104, and the combo count reaches 4.
        assertEquals(19 - 1 - 1 - 2 - 2, game.intOf(foe, "hp"));
        assertEquals(104, game.intOf(player, "power"));
        assertEquals(4, game.intOf(game.stage(), "count"));
    }

    /** Job 5: the jump kick, the dash and dash slash, the grab and throw each connect. */
    @Test
    public void movesOfTheMoveListConnect() throws Exception {
        Game game = Game.newGame();
        game.playOn(20);
        Object player = game.player();
        Object foe = ((Object[]) game.stat("Level", "slots"))[3];
        // Power 200 is enough that no move below is refused for power.
        Game.set(player, "power", 200);
        // Each row holds a key sequence and the lastAction it must end in. In order: up twice for
        // the jump kick, right twice for the dash, the dash then fire for the slash, right held
        // then fire for the grab and throw.
        String[][] moves = {
            {"p3 f r3 f f p3 f r3 f f", "5"},
            {"p6 f r6 f p6 f r6 f f", "8"},
            {"p6 f r6 f p6 f r6 f f f f f f f f p5 f r5 f", "9"},
            {"p6 f f f r6 f p5 f r5 f f", "10"}};
        for (String[] move : moves) {
            game.frames(30);
            game.inFront(foe, 30);
            Game.set(foe, "hp", 20);
            game.play(move[0]);
            assertEquals(move[0], Integer.parseInt(move[1]), game.intOf(player, "lastAction"));
            assertTrue(move[0], game.intOf(foe, "hp") < 20);
        }
        // The last move, the throw, leaves the foe with reaction 3.
        assertEquals(3, game.intOf(foe, "reaction"));
    }

    /** Job 5: fighters chase the hero and hurt him with blows, shots and bombs. */
    @Test
    public void fightersChaseShootAndBomb() throws Exception {
        Game game = Game.newGame();
        game.playOn(20);
        Object player = game.player();
        Game.set(player, "posX", 460 * PX);
        // The camera is set 64 px left of the hero, so he stands in the middle of the view before
        // walking into the trigger at 476.
        game.setStat("MainCanvas", "cameraX", 396 * PX);
        walkTo(game, 476);
        // The wave's first fighter takes the last free slot and comes in with no effect left for its shadow.
        List<Object> held = new ArrayList<Object>();
        while (fighters(game) == 0) {
            // Each round takes every free effect and gives back one, so at most one is free when
            // the frame plays; the loop ends once a fighter has spawned.
            held.addAll(game.holdEffects());
            Game.call(held.remove(0), "release");
            game.frame();
        }
        assertEquals(1, fighters(game));
        Object[] slots = (Object[]) game.stat("Level", "slots");
        for (int i = (Integer) game.stat("Level", "firstDynamicSlot"); i < slots.length; i++) {
            // Tested with type <= 4, so any dynamic slot of type 4 or below must have come in with
            // no effect.
            if (slots[i] != null && game.intOf(slots[i], "type") <= 4) assertNull(Game.get(slots[i], "effect"));
        }
        for (Object e : held) Game.call(e, "release");
        boolean blow = false, shot = false, bomb = false;
        for (int i = 0; i < 3000 && !(blow && shot && bomb); i++) {
            game.frame();
            // Health is held at 20 so the hero is never knocked out while the fighters' attacks
            // are awaited.
            Game.set(player, "health", 20);
            for (Object s : (Object[]) game.stat("Level", "activeActors")) {
                if (s == null || !(Boolean) Game.get(s, "active")) continue;
                int type = game.intOf(s, "type"), cell = game.intOf(s, "cellIndex");
                blow |= type == 1 && cell == 4;
                shot |= type == 9 && cell == 0;
                bomb |= type == 10 && cell == 10;
            }
        }
        assertTrue("blow " + blow + " shot " + shot + " bomb " + bomb, blow && shot && bomb);
    }

    /** Job 6: fire on an item picks it up: health, a spent slot refilled, or +3 power. */
    @Test
    public void itemsArePickedUp() throws Exception {
        Game game = Game.newGame();
        game.playOn(20);
        Object player = game.player();
        byte[] slots = (byte[]) game.stat("PlayerShip", "slotAvailable");
        Game.set(player, "health", 10);
        slots[1] = 0;
        // Each row is {item kind, expected health, expected power, expected slot 1}. The rows run
        // in order, so values carry over: kind 0 raises health from 10 to 15, kind 6 refills slot
        // 1, kind 5 adds 3 power.
        int[][] items = {{0, 15, 0, 0}, {6, 15, 0, 1}, {5, 15, 3, 1}};
        for (int[] item : items) {
            Object piece = Game.call(game.stage(), "allocActor", 8, -1);
            int x = game.intOf(player, "posX"), y = game.intOf(player, "posY");
            // Spawned 2 px below the hero's position, close enough for the fire press to pick it
            // up.
            Game.call(piece, "spawn", item[0], x, y + 2048, y + 2048, 0);
            game.frame();
            game.tap(Game.FIRE);
            game.frames(6);
            assertTrue((Boolean) Game.get(piece, "active") == false);
            assertEquals(item[1], game.intOf(player, "health"));
            assertEquals(item[2], game.intOf(player, "power"));
            assertEquals(item[3], slots[1]);
        }
    }

    /** Job 6: 9 calls the selected slot's helper once, which strikes the foes in view; 7 moves to the next slot left. */
    @Test
    public void summonsSpendTheirSlot() throws Exception {
        Game game = Game.newGame();
        game.playOn(20);
        Object player = game.player();
        Object foe = ((Object[]) game.stat("Level", "slots"))[3];
        byte[] slots = (byte[]) game.stat("PlayerShip", "slotAvailable");
        game.inFront(foe, 50);
        Game.set(foe, "hp", 20);
        // Key 9 with slot 0 selected: the hero shows cell 18, the stage enters state 4 and slot 0
        // is spent.
        game.play("p9 f r9 f");
        assertEquals(18, game.intOf(player, "cellIndex"));
        assertEquals(4, game.intOf(game.stage(), "state"));
        assertEquals(0, slots[0]);
        game.frames(12);
        assertEquals(0, game.intOf(player, "cellIndex"));
        // When the summon ends, the selection has moved on to slot 1, the next one still
        // available.
        assertEquals(1, game.intOf(player, "summonSlot"));
        assertTrue(game.intOf(foe, "hp") < 20);
        slots[2] = 0;
        // Slots 0 and 2 are now spent, so key 7 goes from 1 to 3 and then back to 1, passing over
        // both.
        game.play("p7 f r7 f");
        assertEquals(3, game.intOf(player, "summonSlot"));
        game.play("p7 f r7 f");
        assertEquals(1, game.intOf(player, "summonSlot"));
    }

    /** Jobs 4 and 7: level 1 played through its triggers to the boss scene, the boss fight and the level's end; level 2 keeps its map. */
    @Test
    public void bossSceneAndFightEndTheLevel() throws Exception {
        Game game = Game.newGame();
        Object stage = game.stage();
        Object[] slots = (Object[]) game.stat("Level", "slots");
        Object boss = slots[1], second = slots[2];
        // clearWaves strikes down every wave met on the way, so the hero reaches the trigger with
        // none left.
        walkTo(game, 850, true);
        assertEquals(0, game.intOf(boss, "mode"));
        assertTrue((Boolean) Game.get(stage, "scripted"));
        List<String> said = new ArrayList<>();
        game.press(Game.RIGHT);
        for (int i = 0; i < 400 && game.intOf(boss, "mode") == 0; i++) {
            game.frame();
            Object message = game.stat("Level", "message");
            if (message != null && !said.contains(message)) said.add((String) message);
            // Message boxes are shortened each frame until the boss leaves mode 0 and fights.
            if (game.intOf(stage, "state") == 2) game.tap(Game.FIRE);
        }
        game.release(Game.RIGHT);
        assertEquals(Arrays.asList("妖怪，还我袈裟来！", "有本事就来拿吧！"), said);
        assertEquals(6, game.intOf(stage, "messageIndex"));
        assertTrue(!(Boolean) Game.get(second, "active"));
        assertSame(boss, Game.get(stage, "hitTarget"));
        // The view locks on the boss arena, the last two screens of the 1024-px map: (1024 - 128 -
        // 128) px.
        assertEquals((1024 - 128 - 128) * PX, game.intOf(stage, "scrollMinX"));
        strikeDown(game, boss);
        game.until(Game.LEVEL_COMPLETE, 100);
        // The same sheet object after the next level loads shows TileMap kept it; LevelsTest
        // checks the opposite going from level 3 into the bonus level.
        Object sheet = game.stat("TileMap", "sheet");
        // Ten frames on the complete screen before the key that starts the next level.
        game.frames(10);
        game.tap(Game.FIRE);
        game.until(Game.RUNNING, 20);
        assertEquals(1, game.stat("Level", "currentLevel"));
        assertSame(sheet, game.stat("TileMap", "sheet"));
    }

    /** Sets off an explosion, a bomb's end, on the hero. */
    static void blast(Game game) throws Exception {
        Object player = game.player();
        // Takes an actor from the same pool holdEffects draws from, and spawns it at the hero's
        // position and ground line.
        Object blast = Game.call(game.stage(), "allocActor", 10, -1);
        Game.call(blast, "spawn", 10, game.intOf(player, "posX"), game.intOf(player, "posY"), game.intOf(player, "homeY"), 0);
        Game.set(blast, "flags", 1);
    }

    /** Job 9: at health 0 the hero is knocked out, spends a life and drops back in; with none left, game over, then Continue. */
    @Test
    public void losingSpendsLivesThenTheGameIsOver() throws Exception {
        Game game = Game.newGame();
        game.playOn(20);
        Object player = game.player();
        // One round for each of the three starting lives: state 17, then back to RUNNING with one
        // life fewer and health refilled.
        for (int lives = 3; lives > 0; lives--) {
            Game.set(player, "health", 3);
            blast(game);
            game.until(17, 100);
            game.until(Game.RUNNING, 30);
            assertEquals(lives - 1, game.intOf(player, "lives"));
            assertEquals(20, game.intOf(player, "health"));
            // He drops back in from above (posY under 40 px) and has come down past 60 px after 40
            // frames.
            assertTrue(game.intOf(player, "posY") < 40 * PX);
            game.frames(40);
            assertTrue(game.intOf(player, "posY") > 60 * PX);
        }
        Game.set(player, "health", 3);
        blast(game);
        // With no life left, state 18 comes in place of 17 and leads to the menu.
        game.until(18, 100);
        game.until(Game.MENU, 30);
        // The menu opens on entry 2 with continueFlag 1; the pause test sees continueFlag 0 from
        // the same menu.
        assertEquals(2, game.intOf(game.canvas, "selectedItem"));
        assertEquals(1, game.intOf(game.canvas, "continueFlag"));
    }

    /** Job 11: the left soft key, or losing the screen, pauses into the menu; its first entry resumes. */
    @Test
    public void pauseAndResume() throws Exception {
        Game game = Game.newGame();
        game.playOn(20);
        Object stage = game.stage();
        game.play("p6 f f f f f r6 f");
        int x = game.intOf(game.player(), "posX");
        game.tap(Game.LEFT_SOFT);
        assertEquals(Game.MENU, game.state());
        assertEquals(0, game.intOf(game.canvas, "continueFlag"));
        // Five frames in the pause menu leave posX unchanged, so play is frozen.
        game.frames(5);
        assertEquals(x, game.intOf(game.player(), "posX"));
        game.tap(Game.FIRE);
        assertEquals(Game.RUNNING, game.state());
        // Resuming keeps the same stage object rather than reloading the level.
        assertSame(stage, game.stage());
        // Losing the screen (hideNotify) pauses just as the left soft key does.
        Game.call(game.canvas, "hideNotify");
        assertEquals(Game.MENU, game.state());
        game.tap(Game.FIRE);
        assertEquals(Game.RUNNING, game.state());
    }

    /** Job 12: the right soft key opens the move list; the left soft key turns its two pages, the right returns. */
    @Test
    public void moveListPagesAndReturns() throws Exception {
        Game game = Game.newGame();
        game.playOn(20);
        game.tap(Game.RIGHT_SOFT);
        assertEquals(19, game.state());
        game.tap(Game.LEFT_SOFT);
        // Each left soft key turns the page: scrollOffset goes 0, 6, then back to 0.
        assertEquals(6, game.intOf(game.canvas, "scrollOffset"));
        game.tap(Game.LEFT_SOFT);
        assertEquals(0, game.intOf(game.canvas, "scrollOffset"));
        game.tap(Game.RIGHT_SOFT);
        assertEquals(Game.RUNNING, game.state());
    }

    static void goTo(Game game, int x) throws Exception {
        // Moves the hero straight to x px and sets the camera 64 px to his left, which puts him
        // mid-view. The frame lets the game act on the new position.
        Game.set(game.player(), "posX", x * PX);
        game.setStat("MainCanvas", "cameraX", (x - 64) * PX);
        game.frame();
    }

    /** The wave codes: below 10 all at once from a side or dropping in, 10-19 three whenever none is alive, 20 and up two every 32 frames. */
    @Test
    public void waveBandsRelease() throws Exception {
        Game game = Game.newGame();
        game.playOn(20);
        Object stage = game.stage();
        goTo(game, 215);
        game.frame();
        Object[] slots = (Object[]) game.stat("Level", "slots");
        int first = (Integer) game.stat("Level", "firstDynamicSlot");
        // Both fighters of the first wave, below code 10, start right of the view.
        assertEquals(2, fromRight(game));
        strikeDownAll(game);

        goTo(game, 340);
        walkTo(game, 356);
        game.frames(40);
        assertEquals(3, fighters(game));
        // After 40 frames three fighters of the 10-19 band are in play.
        assertEquals(1, ((int[]) game.stat("Level", "spawnParams"))[4]);
        strikeDownAll(game);
        game.frame();
        // Striking all three down lets the band release its last fighter at once, and nothing is
        // left waiting.
        assertEquals(1, fighters(game));
        assertTrue(!(Boolean) Game.get(stage, "waitingSpawn"));
        strikeDownAll(game);

        goTo(game, 460);
        walkTo(game, 476);
        // The 20-and-up band releases none at first, then two for each 32 frames: 2, then 4.
        assertEquals(0, fighters(game));
        game.frames(32);
        assertEquals(2, fighters(game));
        game.frames(32);
        assertEquals(4, fighters(game));
        strikeDownAll(game);

        goTo(game, 600);
        walkTo(game, 616);
        assertEquals(2, fighters(game));
        int drops = 0;
        for (int i = first; i < slots.length; i++) {
            // The second wave below code 10 drops in: its two fighters come with two type-10
            // actors showing cell 3.
            if (slots[i] != null && game.intOf(slots[i], "type") == 10 && game.intOf(slots[i], "cellIndex") == 3) drops++;
        }
        assertEquals(2, drops);

        // Level 2's five in the 10-19 band, from the right: three, then the last two, also from the right.
        game = Game.continueAt(1);
        game.playOn(20);
        goTo(game, 460);
        walkTo(game, 476);
        game.frames(40);
        assertEquals(3, fighters(game));
        strikeDownAll(game);
        game.frame();
        assertEquals(2, fromRight(game));
    }

    /** The fighters (types 1-4) now right of the view, coming in from that side. */
    static int fromRight(Game game) throws Exception {
        Object[] slots = (Object[]) game.stat("Level", "slots");
        // Only fighters more than 100 px right of the camera count, in the last 28 px of the
        // 128-px view or beyond it. The type test is <= 4, with no lower bound.
        int right = (Integer) game.stat("MainCanvas", "cameraX") + 100 * PX;
        int n = 0;
        for (int i = (Integer) game.stat("Level", "firstDynamicSlot"); i < slots.length; i++) {
            if (slots[i] != null && game.intOf(slots[i], "type") <= 4 && game.intOf(slots[i], "posX") > right) n++;
        }
        return n;
    }
}
