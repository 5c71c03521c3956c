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
}
