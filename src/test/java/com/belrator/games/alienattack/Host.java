package com.belrator.games.alienattack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts Alien Attack in MicroEmulator as a phone does, presses its keys
  * and reads back the state of its canvas.*/
final class Host {

    /** Key codes of MicroEmulator's default device.*/
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

    /** The running MIDlet.*/
    static AlienAttack midlet;

    /** The canvas that the MIDlet shows.*/
    static AlienAttackCanvas canvas;

    /** Starts the MIDlet in this JVM, once, and waits for its canvas.
    *@param options MicroEmulator options given before the MIDlet class.*/
    static void start(String... options) {
        // Later calls return at once, so options take effect only in a fresh JVM.
        if (canvas != null) {
            return;
        }
        String[] args = new String[options.length + 2];
        // Loads the MIDlet through the system class loader; otherwise the canvas's class differs
        // from the test's, and the cast and reflection below would fail.
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = AlienAttack.class.getName();
        Headless.main(args);
        await(() -> AlienAttack.getInstance() != null
                && Display.getDisplay(AlienAttack.getInstance()).getCurrent() != null);
        midlet = AlienAttack.getInstance();
        canvas = (AlienAttackCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Finds a field of the canvas and makes it accessible.
    *@param name the field name.
    *@return the field.*/
    private static Field field(String name) throws NoSuchFieldException {
        Field field = AlienAttackCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Reads a field of the canvas.
    *@param name the field name.
    *@return its value; an array is the canvas's own.*/
    static Object get(String name) {
        try {
            return field(name).get(canvas);
        }
        catch (ReflectiveOperationException e) {
            // Turns reflection errors into test failures.
            throw new AssertionError(e);
        }
    }

    /** Reads a number field of the canvas.
    *@param name the field name.
    *@return its value.*/
    static long num(String name) {
        // Works for any numeric field, int or long.
        return ((Number) get(name)).longValue();
    }

    /** Sets a field of the canvas.
    *@param name the field name.
    *@param value the new value.*/
    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases keys between two frames, as a key handler draws with the
      * same loop fields as the game loop does.
    *@param keys the key codes.*/
    static void press(int... keys) {
        // Retries until it catches the loop between frames; holding the canvas's lock then keeps
        // the loop from going on until the keys are handled.
        await(() -> {
            synchronized (canvas) {
                if (!betweenFrames()) {
                    return false;
                }
                for (int key : keys) {
                    canvas.keyPressed(key);
                    canvas.keyReleased(key);
                }
                return true;
            }
        });
    }

    /** Tells whether the game loop waits for its next frame or has ended; while the
      * caller holds the canvas's lock, a waiting loop cannot go on.
    *@return true if no frame runs.*/
    private static boolean betweenFrames() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals(AlienAttackCanvas.class.getName())
                        && stack[i].getMethodName().equals("run")) {
                    // stack[0] is the innermost frame; if the frame just inside run is in Object,
                    // the loop is waiting, and if run is innermost, a frame is running.
                    return i > 0 && stack[i - 1].getClassName().equals(Object.class.getName());
                }
            }
        }
        // No thread is in run, so the loop has ended.
        return true;
    }

    /** Presses the keypad keys of a string of digits.
    *@param digits the digits to type.*/
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // A digit's char equals its MIDP key code, for example '5' is 53; each digit waits for
            // its own gap between frames.
            press(digits.charAt(i));
        }
    }

    /** Waits up to 20 seconds for a condition.
    *@param condition what to wait for.*/
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            sleep(10);
        }
    }

    /** Sleeps.
    *@param millis the time to sleep.*/
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops the game loop through the host's pause, so that its state can be set.*/
    static void halt() {
        midlet.pauseApp();
        // Lets a frame already under way finish before the test writes state.
        sleep(300);
    }

    /** Starts the game loop again through the host's start.*/
    static void resume() {
        midlet.startApp();
    }

    /** Seeds the game's random numbers with the first seed whose sequence is wanted.
    *@param wanted a test of a Random seeded the same way.*/
    static void seed(Predicate<Random> wanted) {
        long seed = 0;
        // Tries seeds 0, 1, 2, and so on, and never stops if no seed passes.
        while (!wanted.test(new Random(seed))) {
            seed++;
        }
        ((Random) get("random")).setSeed(seed);
    }

    /** Waits for the title, then goes to the main menu as the player would.*/
    static void menu() {
        // Resets to the title (state 3) so FIRE opens the menu from any earlier state.
        await(() -> num("gameState") >= 3);
        halt();
        set("gameState", 3);
        set("paused", false);
        set("menuIndex", 0);
        press(FIRE);
        resume();
    }

    /** Gives the ship a shield that outlasts the test.*/
    static void shield() {
        set("shieldOn", true);
        set("shieldTimer", 100000);
    }

    /** Ends the current wave: no alien left and all six spawned.*/
    static void clearWave() {
        Arrays.fill((boolean[]) get("alienActive"), false);
        set("spawnedCount", 6);
        set("aliveCount", 0);
    }

    /** Puts an alien laser on the ship.*/
    static void laserOnShip() {
        ((boolean[]) get("laserActive"))[0] = true;
        ((int[]) get("laserX"))[0] = (int) num("shipX");
        ((int[]) get("laserY"))[0] = (int) num("shipY");
    }

    /** Hits the boss four times, typing each code once it is settled.*/
    static void destroyBoss() {
        for (int hit = 0; hit < 4; hit++) {
            long hits = num("explodeFrame");
            // A roundTimer between 1 and 9 is taken as the code having settled.
            await(() -> num("roundTimer") > 0 && num("roundTimer") < 10);
            type(String.valueOf(num("codeValue")));
            // The last hit may start the explosion instead of raising explodeFrame.
            await(() -> num("explodeFrame") > hits || (boolean) get("bossExploding"));
        }
    }

    /** Starts a new game from the main menu, which opens the level intro, and waits
      * for the first alien.*/
    static void play() {
        menu();
        halt();
        // Clearing the old wave makes sure the alien awaited belongs to the new game.
        clearWave();
        press(FIRE);
        assertEquals(9, num("gameState"));
        resume();
        await(() -> num("aliveCount") > 0);
    }
}
