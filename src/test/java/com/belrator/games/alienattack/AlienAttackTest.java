package com.belrator.games.alienattack;

import static com.belrator.games.alienattack.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Plays Alien Attack through its MIDlet, as MicroEmulator runs it.*/
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlienAttackTest {

    /** Starts the game.*/
    @BeforeAll
    static void startGame() {
        start();
    }

    /** The intro gives way to the story text; a key opens the main menu.*/
    @Test
    @Order(1)
    void aKeyOnTheTitleOpensTheMainMenu() {
        await(() -> num("gameState") == 2 && get("titleImage") != null);
        await(() -> num("gameState") == 3 && get("spriteSheet") != null);
        press('5');
        assertEquals(4, num("gameState"));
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
}
