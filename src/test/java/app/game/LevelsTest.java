package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 8 and 10, and the end of every level by its own flow. */
public class LevelsTest {
    static final int PX = 1024;

    static Object boss(Game game) throws Exception {
        return ((Object[]) game.stat("Level", "slots"))[1];
    }

    /**
     * Walks into the stage trigger and plays the boss scene, shortening message boxes, until the
     * boss fights or the level ends; returns the events and messages in order.
     */
    static List<String> scene(Game game, List<String> seen) throws Exception {
        Object stage = game.stage();
        Object boss = boss(game);
        if (!(Boolean) Game.get(game.stage(), "isBonusLevel")) PlayTest.goTo(game, 850);
        game.press(Game.RIGHT);
        for (int i = 0; i < 600 && game.state() == Game.RUNNING; i++) {
            game.frame();
            if (!(Boolean) Game.get(stage, "scripted")) game.release(Game.RIGHT);
            record(game, seen);
            if (game.intOf(boss, "mode") != 0 && game.intOf(stage, "state") == 0) break;
            if (game.intOf(stage, "state") == 2 && game.intOf(stage, "timeout") < 30) game.tap(Game.FIRE);
        }
        game.release(Game.RIGHT);
        return seen;
    }

    static void record(Game game, List<String> seen) throws Exception {
        if (game.stage() == null) return;
        String event = "e" + game.intOf(game.stage(), "event");
        Object message = game.stat("Level", "message");
        if (!seen.contains(event)) seen.add(event);
        if (message != null && !seen.contains(message)) seen.add((String) message);
    }

    /**
     * Fights near the boss, the hero's health kept up, until it has shown each attack asked for
     * (fire, burst, slam); then strikes it with hp left before the blow and plays the end.
     */
    static List<String> fightAndWin(Game game, int hp, List<String> seen, String... attacks) throws Exception {
        Object boss = boss(game);
        Object stage = game.stage();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 6000 && shown.size() < attacks.length; i++) {
            game.frame();
            Game.set(game.player(), "health", 20);
            for (Object s : (Object[]) game.stat("Level", "activeActors")) {
                if (s == null || !(Boolean) Game.get(s, "active")) continue;
                String what = game.intOf(s, "type") + "/" + game.intOf(s, "cellIndex");
                String attack = what.equals("10/4") ? "fire" : s == boss && what.endsWith("/6") ? "burst"
                        : s == boss && what.endsWith("/7") && game.intOf(stage, "timeUsed") > 0 ? "slam" : null;
                if (Arrays.asList(attacks).contains(attack) && !shown.contains(attack)) shown.add(attack);
            }
        }
        if (attacks.length > 0) assertEquals(attacks.length, shown.size());
        PlayTest.strike(game, boss, hp);
        for (int i = 0; i < 600 && game.state() == Game.RUNNING; i++) {
            game.frame();
            record(game, seen);
            if (game.intOf(stage, "state") == 2 && game.intOf(stage, "timeout") < 30) game.tap(Game.FIRE);
        }
        return seen;
    }

    /** Level 2: the boss speaks, the hero answers, they fight; at half hp it speaks and rises away: complete. */
    @Test
    public void levelTwoBossRisesAway() throws Exception {
        Game game = Game.continueAt(1);
        game.playOn(20);
        List<String> seen = scene(game, new ArrayList<String>());
        assertEquals(Arrays.asList("e0", "e1", "哪里来的猴子？", "吃俺老孙一棒！"), seen);
        assertSame(boss(game), Game.get(game.stage(), "hitTarget"));
        fightAndWin(game, 26, seen);
        assertEquals(Arrays.asList("好厉害，我先走了！", "e11", "e-2"), seen.subList(4, seen.size()));
        assertEquals(Game.LEVEL_COMPLETE, game.state());
    }

    /** Job 8 on level 3: the boss and the hero fly up, the level completes, saves, and a key loads the bonus level. */
    @Test
    public void levelThreeFliesUpSavesAndGoesOn() throws Exception {
        Game game = Game.continueAt(2);
        game.playOn(20);
        // Knocked out, he drops back in with no effect free for his shadow, and flies up without one.
        Game.set(game.player(), "health", 3);
        PlayTest.blast(game);
        game.until(17, 100);
        while (game.intOf(game.canvas, "stateTimer") < 11) game.frame();
        List<Object> held = game.holdEffects();
        game.until(Game.RUNNING, 30);
        assertNull(Game.get(game.player(), "companion"));
        for (Object e : held) Game.call(e, "release");
        Game.set(game.player(), "power", 77);
        List<String> seen = scene(game, new ArrayList<String>());
        assertEquals(Arrays.asList("e0", "e2", "有种追上云端来！", "俺老孙这就来！", "e21", "e-2"), seen);
        assertEquals(Game.LEVEL_COMPLETE, game.state());
        assertTrue(game.intOf(game.player(), "posY") < 0);
        game.frames(20);
        assertTrue(game.intOf(game.canvas, "shownPower") >= 77);
        byte[] save = (byte[]) game.stat("GameMIDlet", "saveData");
        assertEquals(3, save[0]);
        assertEquals(77, save[7]);
        Object sheet = game.stat("TileMap", "sheet");
        game.tap(Game.FIRE);
        assertEquals(2, game.state());
        game.until(Game.RUNNING, 20);
        assertEquals(3, game.stat("Level", "currentLevel"));
        assertNotSame(sheet, game.stat("TileMap", "sheet"));
        assertEquals("不好，快逃！", ((Object[]) game.stat("Level", "messages"))[0]);
        assertEquals(77, game.intOf(game.player(), "power"));
    }

    /** Level 4, the bonus level: the hero on his cloud, the map scrolling by itself, the boss's burst; at half hp it sinks. */
    @Test
    public void bonusLevelScrollsAndTheBossSinks() throws Exception {
        Game game = Game.continueAt(3);
        Object player = game.player();
        assertEquals(1, game.intOf(player, "variant"));
        assertEquals(2, game.intOf(Game.get(player, "companion"), "cellIndex"));
        Object map = game.stat("Level", "tileRenderer");
        int cameraX = (Integer) game.stat("MainCanvas", "cameraX");
        game.frames(150);
        assertEquals(cameraX, game.stat("MainCanvas", "cameraX"));
        assertTrue(game.intOf(map, "scrollX") > (Integer) Game.call(map, "getWidth"));
        List<String> seen = scene(game, new ArrayList<String>());
        assertEquals(Arrays.asList("e0", "e3"), seen);
        // Low in the band, the burst's lower row falls outside it; the other four of its six shots spawn.
        Object boss = boss(game);
        for (int i = 0; i < 3000 && game.intOf(boss, "cellIndex") != 6; i++) {
            game.frame();
            Game.set(player, "health", 20);
        }
        Game.set(boss, "posY", 110 * PX);
        List<Object> shots = new ArrayList<Object>();
        for (int i = 0; i < 20 && game.intOf(boss, "mode") == 3; i++) {
            game.frame();
            for (Object s : ((Object[][]) game.stat("Level", "actorPools"))[9]) {
                if ((Boolean) Game.get(s, "active") && !shots.contains(s)) shots.add(s);
            }
        }
        assertEquals(4, shots.size());
        fightAndWin(game, 26, seen, "burst");
        assertEquals(Arrays.asList("不好，快逃！", "e31", "e-2"), seen.subList(2, seen.size()));
        assertEquals(Game.LEVEL_COMPLETE, game.state());
    }

    /** Level 5: the fire-breathing boss; defeated, the hero speaks and the level completes. */
    @Test
    public void levelFiveBossBreathesFire() throws Exception {
        Game game = Game.continueAt(4);
        game.playOn(20);
        List<String> seen = scene(game, new ArrayList<String>());
        assertEquals(Arrays.asList("e0", "e4"), seen);
        fightAndWin(game, 1, seen, "fire");
        assertEquals(Arrays.asList("e41", "火妖已除，继续前进"), seen.subList(2, seen.size()));
        assertEquals(Game.LEVEL_COMPLETE, game.state());
    }

    /** Level 6 and job 8's end: burst and slam; defeated, two messages, complete, the ending, then the menu on new game. */
    @Test
    public void lastLevelEndsInTheEnding() throws Exception {
        Game game = Game.continueAt(5);
        game.playOn(20);
        List<String> seen = scene(game, new ArrayList<String>());
        assertEquals(Arrays.asList("e0", "e5"), seen);
        fightAndWin(game, 1, seen, "burst", "slam");
        assertEquals(Game.LEVEL_COMPLETE, game.state());
        assertEquals(Arrays.asList("e51", "袈裟终于夺回来了", "回去见师父吧！"), seen.subList(2, seen.size()));
        game.frames(10);
        game.tap(Game.FIRE);
        assertEquals(21, game.state());
        game.until(Game.MENU, 60);
        assertEquals(1, game.intOf(game.canvas, "selectedItem"));
    }

    /** Job 10: Continue starts the saved level with the saved power and lives, after a restart and after a game over. */
    @Test
    public void continueAfterRestartAndGameOver() throws Exception {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        Game first = Game.start("file");
        first.until(Game.MENU, 400);
        ((byte[]) first.stat("GameMIDlet", "saveData"))[0] = 2;
        first.frame();
        first.tap(Game.DOWN);
        first.tap(Game.FIRE);
        first.until(Game.RUNNING, 20);
        first.playOn(20);
        Game.set(first.player(), "power", 77);
        Game.set(first.player(), "lives", 2);
        scene(first, new ArrayList<String>());
        assertEquals(Game.LEVEL_COMPLETE, first.state());
        first.frame();

        Game game = Game.start("file");
        game.until(Game.MENU, 400);
        game.frame();
        assertEquals(7, game.intOf(game.canvas, "itemCount"));
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        game.until(Game.RUNNING, 20);
        assertEquals(3, game.stat("Level", "currentLevel"));
        assertEquals(77, game.intOf(game.player(), "power"));
        assertEquals(2, game.intOf(game.player(), "lives"));

        Game.set(game.player(), "power", 150);
        Game.set(game.player(), "lives", 0);
        Game.set(game.player(), "health", 3);
        PlayTest.blast(game);
        game.until(Game.MENU, 200);
        assertEquals(2, game.intOf(game.canvas, "selectedItem"));
        game.tap(Game.FIRE);
        game.until(Game.RUNNING, 20);
        assertEquals(3, game.stat("Level", "currentLevel"));
        assertEquals(77, game.intOf(game.player(), "power"));
        assertEquals(2, game.intOf(game.player(), "lives"));
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
