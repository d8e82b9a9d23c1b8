package app.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless mode in-process, so that its classes come
 * from MicroEmulator's MIDlet class loader, stops the canvas's own frame thread and plays the game
 * frame by frame, pressing keys as a player does. The game's objects are reached by reflection.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int MENU = 4, RUNNING = 10, LEVEL_COMPLETE = 11;

    public final Object midlet;
    public final Object canvas;
    private final Graphics graphics = Image.createImage(128, 128).getGraphics();

    private Game(Object midlet) throws Exception {
        this.midlet = midlet;
        canvas = get(midlet, "gameCanvas");
        set(canvas, "thread", null);
        set(canvas, "running", Boolean.FALSE);
        Thread.sleep(200);
        setStat("GameMIDlet", "random", new java.util.Random(1));
    }

    /** rms: "memory", or "file" for a record store that outlasts the program. */
    public static Game start(String rms) throws Exception {
        Headless.main(new String[] {"--resizableDevice", "128", "128", "--rms", rms,
            "--appclasspath", "target/classes", "app.game.GameMIDlet"});
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and plays the splash screens and the title up to the main menu. */
    public static Game toMenu() throws Exception {
        Game game = start("memory");
        game.until(MENU, 400);
        return game;
    }

    /** Chooses the menu's first entry, new game, and plays the loading bar into level 1. */
    public static Game newGame() throws Exception {
        Game game = toMenu();
        game.tap(FIRE);
        game.until(RUNNING, 20);
        return game;
    }

    /** Starts the saved level from the menu's Continue, as after a saved level complete. */
    public static Game continueAt(int level) throws Exception {
        Game game = toMenu();
        ((byte[]) game.stat("GameMIDlet", "saveData"))[0] = (byte) level;
        game.frame();
        game.tap(DOWN);
        game.tap(FIRE);
        game.until(RUNNING, 20);
        return game;
    }

    public Object stage() throws Exception {
        return get(canvas, "stage");
    }

    public Object player() throws Exception {
        return get(canvas, "player");
    }

    /** Shortens message boxes with a key until play goes on; fails after max frames. */
    public void playOn(int max) throws Exception {
        for (int i = 0; i < max && state() == RUNNING && intOf(stage(), "state") != 0; i++) tap(FIRE);
    }

    /** Places the foe px pixels in front of the hero, facing him and waiting, as a blow's target. */
    public void inFront(Object foe, int px) throws Exception {
        Object player = player();
        int dir = intOf(player, "flipFlags") == 0 ? 1 : -1;
        set(foe, "posX", intOf(player, "posX") + dir * px * 1024);
        set(foe, "posY", intOf(player, "posY"));
        set(foe, "homeY", intOf(player, "posY"));
        call(foe, "setFrame", dir > 0 ? Integer.MIN_VALUE : 0);
        set(foe, "mode", 1);
        set(foe, "pauseTicks", 1000);
        set(foe, "ready", Boolean.TRUE);
        set(foe, "velX", 0);
        set(foe, "velY", 0);
        set(foe, "accelY", 0);
    }

    /** Takes every free effect, as a shadow that stays, so that the next one asked for is refused. */
    public List<Object> holdEffects() throws Exception {
        List<Object> held = new ArrayList<Object>();
        for (Object e; (e = call(stage(), "allocActor", 10, -1)) != null;) held.add(e);
        for (Object e : held) call(e, "setFrame", 0);
        return held;
    }

    /** Presses keys as a player does: pN and rN press and release key N (5 fire, 4 and 6 walk), f plays a frame. */
    public void play(String keys) throws Exception {
        for (String k : keys.split(" ")) {
            char c = k.charAt(k.length() - 1);
            int key = c == '5' ? FIRE : c == '6' ? RIGHT : c == '4' ? LEFT : c;
            if (k.charAt(0) == 'p') press(key);
            else if (k.charAt(0) == 'r') release(key);
            else frame();
        }
    }

    public void frame() throws Exception {
        call(canvas, "paint", graphics);
    }

    public void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) frame();
    }

    /** Plays frames until the canvas reaches the state; fails after max frames. */
    public void until(int state, int max) throws Exception {
        for (int i = 0; i < max && state() != state; i++) frame();
        if (state() != state) throw new AssertionError("state " + state() + ", not " + state);
    }

    public void press(int key) throws Exception {
        call(canvas, "keyPressed", key);
    }

    public void release(int key) throws Exception {
        call(canvas, "keyReleased", key);
    }

    /** Presses a key for one frame, then lets it go for one frame. */
    public void tap(int key) throws Exception {
        press(key);
        frame();
        release(key);
        frame();
    }

    public int state() throws Exception {
        return (Integer) get(canvas, "state");
    }

    public int intOf(Object o, String field) throws Exception {
        return (Integer) get(o, field);
    }

    /** A static field of a game class, as the MIDlet class loader holds it. */
    public Object stat(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public void setStat(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public Class<?> type(String className) throws Exception {
        return midlet.getClass().getClassLoader().loadClass("app.game." + className);
    }

    public static Object get(Object o, String name) throws Exception {
        Field f = field(o.getClass(), name);
        return f.get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
