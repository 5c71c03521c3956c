package com.belrator.games.alienattack;

import static com.belrator.games.alienattack.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** Plays Alien Attack through its MIDlet, as MicroEmulator runs it.*/
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlienAttackTest {

    /** Starts the game.*/
    @BeforeAll
    static void startGame() {
        // The MIDlet is started once per JVM and shared by every test, so each test sets up the
        // state it needs on top of whatever the last test left.
        start();
    }

    /** Opens the saved record: music, digits, vibra, then five name and score pairs.
    *@return the record's data.*/
    private static DataInputStream record() throws Exception {
        // Record 1 of "AAScores" holds the options and the pilot table.
        RecordStore store = RecordStore.openRecordStore("AAScores", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The intro gives way to the story text; a key opens the main menu.*/
    @Test
    @Order(1)
    void aKeyOnTheTitleOpensTheMainMenu() {
        // The intro (state 2) must come first, so this test is ordered before all the others.
        await(() -> num("gameState") == 2 && get("titleImage") != null);
        await(() -> num("gameState") == 3 && get("spriteSheet") != null);
        // Any key works here; '5' is only a key with no menu role.
        press('5');
        assertEquals(4, num("gameState"));
    }

    /** UP and DOWN move the highlight within the five items; FIRE opens the item.*/
    @Test
    void theMainMenuMovesAndOpens() {
        menu();
        // UP on the first item stays at 0, and five DOWNs stop at 4, so the highlight does not
        // wrap.
        press(UP);
        assertEquals(0, num("menuIndex"));
        press(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(4, num("menuIndex"));
        // From 4, three UPs reach item 1, which opens TOP PILOTS (state 7).
        press(UP, UP, UP, FIRE);
        assertEquals(7, num("gameState"));
    }

    /** The level intro leads to a wave; a whole typed code destroys its alien and
      * scores; the arrows fly the ship.*/
    @Test
    void typingACodeDestroysItsAlienAndArrowsFly() {
        play();
        type(String.valueOf(((long[]) get("alienCodes"))[0]));
        await(() -> ((boolean[]) get("alienHit"))[0]);
        assertTrue(num("score") > 0);
        long x = num("shipX");
        // keyPressed is called directly, not through press(), so LEFT stays held until its
        // release.
        canvas.keyPressed(LEFT);
        await(() -> num("shipX") < x);
        canvas.keyReleased(LEFT);
        // The pause lets a frame already under way finish before the ship is sampled twice for
        // being at rest.
        sleep(300);
        long stopped = num("shipX");
        sleep(300);
        assertEquals(stopped, num("shipX"));
    }

    /** A digit that no alien's code continues is dropped, and 1 clears the typed code,
      * even a whole one before its shot.*/
    @Test
    void aWrongDigitIsDroppedAndOneClears() {
        play();
        halt();
        String code = String.valueOf(((long[]) get("alienCodes"))[0]);
        // The second digit is chosen to differ from the code's own second digit, so it continues
        // nothing.
        press(code.charAt(0), code.charAt(1) == '2' ? '3' : '2');
        assertEquals(code.substring(0, 1), get("inputBuffer").toString());
        press('1');
        assertEquals("", get("inputBuffer").toString());
        // A whole code followed by 1 checks that clearing also works before the shot is fired.
        type(code);
        press('1');
        resume();
        int[] y = (int[]) get("alienY");
        // The array is the canvas's own, so it changes live; two moves of the alien prove the game
        // has run frames since the clear.
        for (int frame = 0; frame < 2; frame++) {
            int last = y[0];
            await(() -> y[0] != last);
        }
        assertFalse(((boolean[]) get("alienHit"))[0]);
    }

    /** The code of a word is its keys: abc 2, def 3, ghi 4, jkl 5, mno 6, pqrs 7, tuv 8, wxyz 9.*/
    @Test
    void anAliensCodeIsItsWordOnTheKeypad() {
        play();
        halt();
        //wormhole, gravity, dusk, fornax, jump, columba
        System.arraycopy(new int[] {239, 172, 50, 137, 58, 168}, 0, get("alienWordIds"), 0, 6);
        clearWave();
        set("spawnedCount", 0);
        set("spawnLimit", 0);
        resume();
        // With both counts at 0, the next six spawns take these six words in order.
        await(() -> num("spawnedCount") == 6);
        assertArrayEquals(new long[] {96764653L, 4728489L, 3875L, 367629L, 5867L, 2658622L},
                (long[]) get("alienCodes"));
    }

    /** An alien laser costs a life and the ship comes back shielded; the shield stops
      * the next laser; a collision costs a life.*/
    @Test
    void hitsCostALifeAndTheShipComesBackShielded() {
        play();
        halt();
        set("shieldOn", false);
        laserOnShip();
        resume();
        await(() -> num("lives") == 2);
        await(() -> !(boolean) get("shipDestroyed") && (boolean) get("shieldOn"));
        halt();
        // While the ship is shielded, this laser must vanish without taking a life.
        laserOnShip();
        resume();
        await(() -> !((boolean[]) get("laserActive"))[0]);
        assertEquals(2, num("lives"));
        halt();
        set("shieldOn", false);
        ((int[]) get("alienX"))[0] = (int) num("shipX");
        ((int[]) get("alienY"))[0] = (int) num("shipY");
        ((int[]) get("alienDy"))[0] = 0;
        ((boolean[]) get("alienActive"))[0] = true;
        ((boolean[]) get("alienHit"))[0] = false;
        resume();
        await(() -> num("lives") == 1);
    }

    /** After 1 cleared the code, 0 fires the bonus at every alien and laser; ten hits in a
      * row drop a bonus missile, which caught at five lives gives a shield, not a sixth life.*/
    @Test
    void theZeroKeyBonusAndTheBonusMissile() {
        play();
        halt();
        ((boolean[]) get("laserActive"))[3] = true;
        ((int[]) get("laserY"))[3] = (int) num("boardY");
        set("bonusReady", true);
        // The 0 bonus works only after 1 has cleared the typed code.
        press('1', '0');
        resume();
        await(() -> ((boolean[]) get("alienHit"))[0] && !((boolean[]) get("laserActive"))[3]);
        assertTrue(num("score") > 0);
        await(() -> ((boolean[]) get("alienActive"))[1]);
        halt();
        set("hitStreak", 19);
        resume();
        type(String.valueOf(((long[]) get("alienCodes"))[1]));
        await(() -> (boolean) get("missileFlying"));
        halt();
        // The sky is emptied, with the counts and timer set so the wave neither ends nor spawns
        // while the missile falls.
        Arrays.fill((boolean[]) get("alienActive"), false);
        set("aliveCount", 1);
        set("spawnTimer", -1000);
        set("missileX", (int) num("shipX"));
        set("missileY", (int) num("shipY"));
        set("lives", 5);
        set("shieldOn", false);
        // Picks the seed under which the game's next nextInt(4) draw is 1.
        seed(r -> r.nextInt(4) == 1);
        resume();
        await(() -> !(boolean) get("missileFlying"));
        assertEquals(5, num("lives"));
        assertTrue((boolean) get("shieldOn"));
    }

    /** After the sixth wave the boss comes and changes its word on a timer; four hits
      * destroy it and the ship flies to the next level, whose words are one letter longer.*/
    @Test
    void theBossAfterSixWavesLeadsToTheNextLevel() {
        play();
        halt();
        shield();
        set("tier", 5);
        clearWave();
        resume();
        await(() -> num("gameState") == 15 && num("spawnedCount") == 0);
        long word = num("bossWordId");
        await(() -> num("bossWordId") != word);
        destroyBoss();
        await(() -> num("gameState") == 11);
        // Levels count from 0, so level 1 is the second level; each letter is one digit, so the
        // code length equals the word length.
        assertEquals(1, num("level"));
        await(() -> num("gameState") == 10 && num("aliveCount") > 0);
        assertEquals(4, String.valueOf(((long[]) get("alienCodes"))[0]).length());
    }

    /** On level 7 every wave ends with a boss; after the sixth the aliens flee.*/
    @Test
    void theLastLevelEndsWithTheAliensFleeing() {
        play();
        halt();
        shield();
        set("level", 6);
        clearWave();
        resume();
        await(() -> num("gameState") == 15 && num("spawnedCount") == 0);
        destroyBoss();
        await(() -> num("gameState") == 10 && num("tier") == 1);
        halt();
        set("tier", 5);
        set("wordLength", 8);
        clearWave();
        resume();
        await(() -> num("gameState") == 15 && num("spawnedCount") == 0);
        destroyBoss();
        // State 16 is the aliens fleeing.
        await(() -> num("gameState") == 16);
    }

    /** A repeated boss word wraps inside its group of 40, also on the last group.*/
    @Test
    void aRepeatedBossWordStaysInItsGroup() {
        play();
        halt();
        shield();
        set("level", 5);
        set("gameState", 15);
        set("bossMode", true);
        set("bossExploding", false);
        set("explodeFrame", 0);
        set("bossWordId", 239);
        set("roundTimer", 44);
        // Skips one nextInt(100) draw and wants nextInt(40) to give 39: 200 + 39 = 239 repeats the
        // word, which must wrap to 200, not 240.
        seed(r -> {
            r.nextInt(100);
            return r.nextInt(40) == 39;
        });
        resume();
        await(() -> num("bossWordId") != 239);
        assertTrue(num("bossWordId") >= 200 && num("bossWordId") < 240);
    }

    /** A repeated first word of a group wraps to the end of that group, not the one before.*/
    @Test
    void aRepeatedWaveWordStaysInItsGroup() {
        play();
        halt();
        set("gameState", 9);
        set("frameCount", 19);
        set("level", 1);
        // After the skipped draws, both words drawn are 0, so the first word of group 40 to 79
        // repeats and must wrap to 79, not 39.
        seed(r -> {
            r.nextInt(12);
            r.nextInt(2);
            return r.nextInt(40) == 0 && r.nextInt(40) == 0;
        });
        resume();
        await(() -> num("wordLength") == 4);
        for (int id : (int[]) get("alienWordIds")) {
            assertTrue(id >= 40 && id < 80, "word " + id);
        }
    }

    /** # pauses the game, which stands still; any key resumes; * while paused goes to the menu.*/
    @Test
    void pauseStandsStillAndStarGoesToTheMenu() {
        play();
        press(POUND);
        assertTrue((boolean) get("paused"));
        // This wait lets a frame under way end before the alien is sampled.
        sleep(200);
        int y = ((int[]) get("alienY"))[0];
        sleep(300);
        assertEquals(y, ((int[]) get("alienY"))[0]);
        press('5');
        await(() -> ((int[]) get("alienY"))[0] != y);
        press(STAR, STAR);
        assertEquals(4, num("gameState"));
    }

    /** The last life lost ends the game, even as a whole code is typed; a top five score
      * asks for a name, and FIRE saves it with the score; the next game fires no old code.*/
    @Test
    void gameOverAsksForANameAndSavesIt() throws Exception {
        play();
        halt();
        set("lives", 1);
        set("shieldOn", false);
        set("score", 1000000);
        laserOnShip();
        type(String.valueOf(((long[]) get("alienCodes"))[0]));
        resume();
        await(() -> num("gameState") == 12 && !(boolean) get("shipVisible"));
        press('5');
        assertEquals(13, num("gameState"));
        // '2' then '3' are different keys, so A and D are each appended.
        press('2', '3', FIRE);
        await(() -> num("gameState") == 4);
        DataInputStream in = record();
        // The three booleans (music, digits, vibra) take one byte each.
        in.skipBytes(3);
        assertEquals("AD", in.readUTF());
        assertEquals(1000000, in.readInt());
        // A fresh game must start without the code typed before the game ended.
        play();
    }

    /** A new score takes its place in the top five and the lower ones move down; a lower
      * score leaves the table as it was.*/
    @Test
    void aScoreTakesItsPlaceInTheTopFive() {
        menu();
        halt();
        String[] names = (String[]) get("pilotNames");
        int[] scores = (int[]) get("pilotScores");
        System.arraycopy(new String[] {"A", "B", "C", "D", "E"}, 0, names, 0, 5);
        System.arraycopy(new int[] {500, 400, 300, 200, 100}, 0, scores, 0, 5);
        set("score", 50);
        set("gameState", 12);
        // 50 is below 100, so the table opens unchanged (state 7).
        press('5');
        assertEquals(7, num("gameState"));
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, scores);
        set("score", 350);
        set("gameState", 12);
        press('5');
        assertEquals(13, num("gameState"));
        // 350 goes in at index 2; 300 and 200 move down and 100 drops out.
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, scores);
        assertArrayEquals(new String[] {"A", "B", null, "C", "D"}, names);
        set("gameState", 4);
        resume();
    }

    /** A key repeated within 20 frames steps through its letters, its digit and back;
      * another key, or the same after the pause, appends; LEFT deletes; eight at most.*/
    @Test
    void nameEntryTakesMultiTap() {
        menu();
        halt();
        StringBuffer name = (StringBuffer) get("inputBuffer");
        name.setLength(0);
        set("gameState", 13);
        set("lastKey", -1);
        set("cursorBlink", 0);
        // '2' steps A, B, C, 2, so four presses leave "2".
        press('2', '2', '2', '2');
        assertEquals("2", name.toString());
        // A fifth '2' wraps back to A; '7' steps P Q R S 7, '9' W X Y Z 9, '8' T U V 8, and '0'
        // steps space then 0.
        press('2', '7', '7', '7', '7', '7', '9', '9', '9', '9', '9', '8', '8', '8', '8', '0', '0');
        assertEquals("A7980", name.toString());
        set("cursorBlink", 20);
        press('0');
        assertEquals("A7980 ", name.toString());
        // LEFT deletes the space; D, G and M fill eight characters, and '6' is dropped.
        press(LEFT, '3', '4', '5', '6');
        assertEquals("A7980DGM", name.toString());
        set("gameState", 4);
        resume();
    }

    /** TOP PILOTS shows the saved table, and a key goes back to the menu.*/
    @Test
    void topPilotsShowsTheTable() {
        menu();
        ((String[]) get("pilotNames"))[4] = null;
        ((int[]) get("pilotScores"))[4] = 10;
        press(DOWN, FIRE);
        assertEquals(7, num("gameState"));
        sleep(300);
        press('5');
        long frame = num("frameCount");
        await(() -> num("gameState") == 4 && num("frameCount") != frame);
    }

    /** The options toggle music, vibra and digits; BACK saves them when changed, and
      * the next start loads them.*/
    @Test
    void optionsAreSavedAndLoadedAgain() throws Exception {
        menu();
        // Item 2 opens the options; three DOWNs and FIRE reach BACK with nothing changed.
        press(DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(4, num("gameState"));
        // All three options are turned off, so BACK must save them.
        press(DOWN, DOWN, FIRE, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
        await(() -> num("gameState") == 4);
        DataInputStream in = record();
        assertFalse(in.readBoolean());
        assertFalse(in.readBoolean());
        assertFalse(in.readBoolean());
        Method load = AlienAttackCanvas.class.getDeclaredMethod("loadScores");
        load.setAccessible(true);
        // loadScores is static, so it is invoked with no receiver.
        load.invoke(null);
        assertFalse((boolean) get("musicOn") || (boolean) get("vibraOn") || (boolean) get("digitMode"));
        set("musicOn", true);
        set("vibraOn", true);
        set("digitMode", true);
    }

    /** HELP shows the help text until a key.*/
    @Test
    void helpShowsUntilAKey() {
        menu();
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(6, num("gameState"));
        press(LEFT);
        assertEquals(4, num("gameState"));
    }

    /** The host's pause stops the game loop, and its start runs it on where it was.*/
    @Test
    void theHostsPauseStopsTheLoopAndStartResumesIt() {
        play();
        midlet.pauseApp();
        sleep(300);
        long timer = num("spawnTimer");
        sleep(300);
        assertEquals(timer, num("spawnTimer"));
        midlet.startApp();
        await(() -> num("spawnTimer") != timer);
        assertEquals(10, num("gameState"));
    }

    /** QUIT asks first: NO goes back, YES destroys the MIDlet.*/
    @Test
    @Order(Integer.MAX_VALUE)
    void quitAsksAndYesDestroysTheMidlet() {
        // This test destroys the MIDlet, so it is ordered last.
        menu();
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(5, num("gameState"));
        // NO is highlighted first.
        press(FIRE);
        assertEquals(4, num("gameState"));
        press(DOWN, DOWN, DOWN, DOWN, FIRE, UP, FIRE);
        assertFalse((boolean) get("running"));
        await(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
