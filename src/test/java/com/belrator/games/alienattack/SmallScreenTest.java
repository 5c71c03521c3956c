package com.belrator.games.alienattack;

import static com.belrator.games.alienattack.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/** Runs Alien Attack on a 128x128 screen, in a JVM of its own.*/
class SmallScreenTest {

    /** A small screen takes resource set 0, and the game runs from the title into play.*/
    @Test
    void aSmallScreenUsesSetZeroAndPlays() {
        // Needs a JVM of its own, since start() ignores options once the MIDlet is running.
        start("--resizableDevice", "128", "128");
        await(() -> num("gameState") == 3 && get("spriteSheet") != null);
        // FIRE opens the menu, then starts a new game from its first item.
        press(FIRE, FIRE);
        await(() -> num("aliveCount") > 0);
        assertEquals(0, num("sizeIndex"));
        assertEquals(60, ((Image) get("spriteSheet")).getWidth());
        type(String.valueOf(((long[]) get("alienCodes"))[0]));
        await(() -> ((boolean[]) get("alienHit"))[0]);
    }
}
