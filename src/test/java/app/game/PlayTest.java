package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Jobs 3-7, 9, 11 and 12 on level 1, and the rules they rest on. */
public class PlayTest {
    static final int PX = 1024;

    /** The wave fighters (types 1-4 in the dynamic slots) now in play. */
    static int fighters(Game game) throws Exception {
        Object[] slots = (Object[]) game.stat("Level", "slots");
        int n = 0;
        for (int i = (Integer) game.stat("Level", "firstDynamicSlot"); i < slots.length; i++) {
            if (slots[i] != null && game.intOf(slots[i], "type") >= 1 && game.intOf(slots[i], "type") <= 4) n++;
        }
        return n;
    }

    /** Knocks the foe out with a blow of the hero's and plays until it is gone. */
    static void strikeDown(Game game, Object foe) throws Exception {
        Object player = game.player();
        for (int tries = 0; tries < 10 && game.intOf(foe, "hp") > 0; tries++) {
            game.frames(10);
            boolean right = game.intOf(player, "posX") < (Integer) game.stat("MainCanvas", "cameraX") + 64 * PX;
            if (right != (game.intOf(player, "flipFlags") == 0)) game.tap(right ? Game.RIGHT : Game.LEFT);
            game.inFront(foe, 18);
            Game.set(foe, "hp", 1);
            game.play("p5 f r5 f");
        }
        for (int i = 0; i < 80 && (Boolean) Game.get(foe, "active"); i++) game.frame();
    }

    static void strikeDownAll(Game game) throws Exception {
        for (Object s : (Object[]) game.stat("Level", "slots")) {
            if (s != null && (Boolean) Game.get(s, "active") && game.intOf(s, "type") >= 1 && game.intOf(s, "type") <= 4) strikeDown(game, s);
        }
    }

    /** Walks to x, shortening message boxes and striking down the waves met on the way. */
    static void walkTo(Game game, int x, boolean clearWaves) throws Exception {
        Object player = game.player();
        int key = game.intOf(player, "posX") < x * PX ? Game.RIGHT : Game.LEFT;
        game.press(key);
        for (int i = 0; i < 2000 && game.state() == Game.RUNNING && (game.intOf(player, "posX") < x * PX) == (key == Game.RIGHT); i++) {
            game.frame();
            if (game.intOf(game.stage(), "state") != 0 || clearWaves && (fighters(game) > 0 || (Boolean) Game.get(game.stage(), "waitingSpawn"))) {
                game.release(key);
                game.playOn(50);
                if (clearWaves) strikeDownAll(game);
                game.frame();
                game.press(key);
            }
        }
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
        save[6] = 1;
        save[9] = 1;
        game.tap(Game.FIRE);
        assertEquals(2, game.state());
        game.until(Game.RUNNING, 20);
        assertEquals(0, game.stat("Level", "currentLevel"));
        assertEquals(0, game.intOf(game.player(), "power"));
        assertEquals(3, game.intOf(game.player(), "bonusCount"));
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
        assertEquals(2, game.intOf(stage, "state"));
        assertTrue(game.intOf(stage, "timeout") > 20);
        game.tap(Game.FIRE);
        assertEquals(0, game.intOf(stage, "state"));
        game.play("p6 f f f f f f f f f f f f f f f f f f f f f f f f f f f f f f r6 f");
        assertTrue(game.intOf(player, "posX") > 150 * PX);
        assertTrue((Integer) game.stat("MainCanvas", "cameraX") > 0);
        int x = game.intOf(player, "posX");
        game.play("p4 f r4 f");
        assertNotEquals(0, game.intOf(player, "flipFlags"));
        assertEquals(x, game.intOf(player, "posX"));
        game.play("p2 f f f r2 f");
        assertTrue(game.intOf(player, "posY") < 96 * PX);
        walkTo(game, 215);
        assertEquals(2, fighters(game));
        int cameraX = (Integer) game.stat("MainCanvas", "cameraX");
        assertEquals(cameraX + 128 * PX, game.intOf(stage, "scrollMaxX"));
        assertEquals(cameraX - 32 * PX, game.intOf(stage, "scrollMinX"));
        game.play("p6 f f f f f f f f f f f f f f f f f f f f r6 f");
        assertTrue((Integer) game.stat("MainCanvas", "cameraX") <= cameraX);
        assertEquals(-10, game.intOf(stage, "hintTimer"));
        strikeDownAll(game);
        game.frames(2);
        assertEquals(0, fighters(game));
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
        game.play("p5 f r5 f f f p5 f r5 f");
        assertEquals(-1, game.intOf(player, "lastAction"));
        assertEquals(19, game.intOf(foe, "hp"));
        game.frames(10);
        game.inFront(foe, 18);
        Game.set(player, "power", 100);
        game.play("p5 f r5 f f f p5 f r5 f f f f p5 f r5 f f f f p5 f r5 f");
        assertEquals(3, game.intOf(player, "lastAction"));
        assertEquals(12, game.intOf(player, "cellIndex"));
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
        Game.set(player, "power", 200);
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
        assertEquals(3, game.intOf(foe, "pendingMove"));
    }

    /** Job 5: fighters chase the hero and hurt him with blows, shots and bombs. */
    @Test
    public void fightersChaseShootAndBomb() throws Exception {
        Game game = Game.newGame();
        game.playOn(20);
        Object player = game.player();
        Game.set(player, "posX", 460 * PX);
        game.setStat("MainCanvas", "cameraX", 396 * PX);
        walkTo(game, 476);
        boolean blow = false, shot = false, bomb = false;
        for (int i = 0; i < 3000 && !(blow && shot && bomb); i++) {
            game.frame();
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
}
