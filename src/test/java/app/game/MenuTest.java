package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2 and 13-17: the start and the menu screens. */
public class MenuTest {
    /** Job 1: splash screens, the title with its sound, then the menu; every pack is read. */
    @Test
    public void startReachesMenu() throws Exception {
        Game game = Game.start("memory");
        game.frames(30);
        assertEquals(1, game.state());
        assertEquals(0, game.stat("GameMIDlet", "playingSound"));
        game.until(Game.MENU, 200);
        Object[] sets = (Object[]) game.stat("Level", "spriteBanks");
        for (int type = 0; type <= 10; type++) assertNotNull(Game.get(sets[type], "sheet"));
        assertNotNull(((Object[]) game.stat("SpriteSet", "sheets"))[3]);
        assertEquals(1, game.intOf(game.canvas, "selectedItem"));
    }

    /** Job 2: up and down move the selection and wrap over six entries with no saved level. */
    @Test
    public void menuMovesAndWraps() throws Exception {
        Game game = Game.toMenu();
        game.frame();
        assertEquals(6, game.intOf(game.canvas, "itemCount"));
        game.tap(Game.UP);
        assertEquals(6, game.intOf(game.canvas, "selectedItem"));
        game.tap(Game.DOWN);
        game.tap(Game.DOWN);
        assertEquals(2, game.intOf(game.canvas, "selectedItem"));
        ((byte[]) game.stat("GameMIDlet", "saveData"))[0] = 2;
        game.frame();
        assertEquals(7, game.intOf(game.canvas, "itemCount"));
    }

    /** Job 13: the sound entry toggles the switch that playSound obeys. */
    @Test
    public void soundToggles() throws Exception {
        Game game = Game.toMenu();
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(0, ((byte[]) game.stat("GameMIDlet", "saveData"))[1]);
        game.setStat("GameMIDlet", "playingSound", -1);
        game.type("GameMIDlet").getMethod("playSound", int.class, int.class, int.class).invoke(null, 2, 1, 150);
        assertEquals(-1, game.stat("GameMIDlet", "playingSound"));
        game.tap(Game.FIRE);
        assertEquals(1, ((byte[]) game.stat("GameMIDlet", "saveData"))[1]);
    }

    /** Job 14: the high score counts up to the best run and a key returns. */
    @Test
    public void highScoreOpensAndReturns() throws Exception {
        Game game = Game.toMenu();
        byte[] save = (byte[]) game.stat("GameMIDlet", "saveData");
        save[2] = 0;
        save[3] = 45;
        save[5] = 2;
        save[4] = 7;
        game.tap(Game.DOWN);
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(7, game.state());
        game.frames(20);
        assertEquals(7, game.state());
        assertTrue(game.intOf(game.canvas, "shownPower") >= 45);
        game.tap('1');
        assertEquals(Game.MENU, game.state());
    }

    /** Job 15: help turns its four pages with the left soft key and the right soft key returns. */
    @Test
    public void helpTurnsPagesAndReturns() throws Exception {
        Game game = Game.toMenu();
        for (int i = 0; i < 3; i++) game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(6, game.state());
        String help = (String) ((Object[]) game.stat("Level", "messages"))[6];
        assertTrue(help.split("\r\n").length > 24);
        game.tap(Game.LEFT_SOFT);
        assertEquals(8, game.intOf(game.canvas, "scrollOffset"));
        game.tap(Game.RIGHT_SOFT);
        assertEquals(Game.MENU, game.state());
    }

    /** Job 16: the about page shows its text and any key returns. */
    @Test
    public void aboutReturnsOnKey() throws Exception {
        Game game = Game.toMenu();
        for (int i = 0; i < 4; i++) game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(20, game.state());
        assertNotNull(((Object[]) game.stat("Level", "messages"))[6]);
        game.tap('7');
        assertEquals(Game.MENU, game.state());
    }

    /** Job 17: exit saves the toggled sound switch in the record store and closes the MIDlet. */
    @Test
    public void exitSavesAndCloses() throws Exception {
        Game game = Game.toMenu();
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        game.tap(Game.UP);
        game.tap(Game.UP);
        game.tap(Game.FIRE);
        RecordStore rs = RecordStore.openRecordStore("TGSKASAYA", false);
        byte[] record = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        assertEquals(0, record[1]);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
