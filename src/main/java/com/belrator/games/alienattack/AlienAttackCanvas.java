package com.belrator.games.alienattack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import com.belrator.gameutils.BoundedRandom;

/** <p>The AlienAttackCanvas UI to the Alien Attack game.</p>
  *
  * <p>The mechanics of the game are coded into this class.
  * It controls the display, plays music, and handles user input. </p>
  */
final class AlienAttackCanvas extends GameCanvas implements Runnable {

    /** The lowercase words that become the alien codes.*/
    private static final String[] words = {
        "ace", "aft", "age", "aim", "ain", "air", "ape", "ara", "arc", "ark", "ash", "bam", "bio",
        "bot", "bow", "bug", "dex", "eon", "era", "eye", "far", "fly", "fun", "gas", "gem", "hit",
        "hum", "ice", "ida", "ion", "leo", "mir", "ore", "pan", "psi", "sky", "sol", "sun", "tyl",
        "war", "aeon", "apus", "auto", "base", "beam", "blip", "crux", "dark", "dawn", "dish",
        "dusk", "dust", "eros", "flux", "grus", "helm", "hole", "jolt", "jump", "leda", "life",
        "luna", "lynx", "lyra", "mach", "mars", "moon", "nova", "pavo", "port", "prow", "rhea",
        "rock", "ship", "star", "time", "vega", "vela", "void", "warp", "acrux", "ariel", "aries",
        "atlas", "carme", "ceres", "cetus", "comet", "deneb", "dione", "draco", "earth", "elara",
        "encke", "hadar", "hydra", "hyper", "janus", "laser", "lepus", "libra", "lupus", "metis",
        "mimas", "musca", "muses", "naiad", "norma", "orion", "pluto", "pyxis", "rigel", "space",
        "spica", "thebe", "titan", "venus", "vesta", "virgo", "water", "altair", "apollo", "aquila",
        "auriga", "bootes", "caelum", "cancer", "carina", "castor", "charon", "corvus", "cosmos",
        "crater", "cygnus", "deimos", "dorado", "europa", "fornax", "galaxy", "gemini", "hydrus",
        "matter", "nebula", "octans", "phoebe", "phobos", "pictor", "pisces", "pollux", "puppis",
        "saturn", "scutum", "sirius", "taurus", "tethys", "triton", "tucana", "uranus", "vacuum",
        "volans", "antares", "bigbang", "calypso", "canopus", "capella", "cassini", "cepheus",
        "cluster", "columba", "coronae", "galatea", "galileo", "gravity", "himalia", "iapetus",
        "iocaste", "jupiter", "lacerta", "mariner", "mercury", "miranda", "neptune", "ophelia",
        "orbiter", "pandora", "pegasus", "perseus", "phoenix", "pioneer", "procyon", "proteus",
        "rosetta", "sagitta", "serpens", "setebos", "sycorax", "titania", "ulysses", "umbriel",
        "voyager", "achernar", "adastrea", "amalthea", "aquarius", "arcturus", "asteroid", "callisto",
        "chaldene", "circinus", "colonies", "cordelia", "creation", "equuleus", "eridanus", "gammaray",
        "ganymede", "hercules", "hyperion", "leominor", "lifeform", "lysithea", "mathilde", "missions",
        "moonbase", "pasiphae", "pleiades", "praesepe", "prospero", "redgiant", "rosalind", "scorpius",
        "sculptor", "spaceage", "starbase", "sublight", "sunspots", "thalassa", "themisto", "universe",
        "wormhole"};

    /** The index of the current character in text drawing and code calculation.*/
    private int charIndex;
    
    /** A character value used in code calculation and name entry.*/
    private int charCode;

    /** The number being drawn by drawLong(). */
    private long pendingNumber;

    /** A bounded random number generator from the shared game utilities.*/
    private static final BoundedRandom random = new BoundedRandom();

    /** The text for the intro sequence.*/
    private static final String[] introLines = {
        "EARTH IS UNDER ATTACK!",
        "ONLY ONE HOPE REMAINS,",
        "THE ADVANCED PROTOTYPE",
        "FIGHTER IS PREPARED",
        "FOR LAUNCH.",
        "",
        "GOOD LUCK!",
    };

    /** The text describing how to play.*/
    private static final String[] helpLines = {
        "USE UP,DOWN,LEFT AND",
        "RIGHT TO FLY YOUR SHIP",
        "AND AVOID COLLISIONS.",
        "",
        "DESTROY THE ALIENS BY",
        "TYPING THE COMMAND WORD",
        "THAT APPEARS ABOVE THEM.",
        "PRESS 1 TO DELETE WORD.",
        "",
        "COLLECT THE BONUSES FOR",
        "SPECIAL POWER UPS.",
    };

    /** The index of the currently highlighted menu item.*/
    private int menuIndex;

    /** The text for each item on the main menu.*/
    private static final String[] mainMenuItems = {
        "PLAY",
        "TOP PILOTS",
        "OPTIONS",
        "HELP",
        "QUIT",
    };

    /** The text for each item on the options menu.*/
    private static final String[] optionLabels = {
        "MUSIC ",
        "VIBRA ",
        "",
        "BACK",
    };

    /** The MIME types for the music player.*/
    private static final String[] mimeTypes = {
        "",
        "audio/midi",
        "audio/x-smaf",
    };

    /** The menu items for the quit confirmation menu.*/
    private static final String[] yesNoItems = {
        "YES",
        "NO",
    };

    /** Loop index for drawing menu items.*/
    private int itemIndex;

    /** The current gameState, which is the index of the current game state.*/
    private int gameState;

    /** The screen width.*/
    private static int screenWidth;

    /** The screen height.*/
    private static int screenHeight;

    /** One half the screen width.*/
    private static int centerX;

    /** One half the screen height.*/
    private static int centerY;

    /** The size of the square game board.*/
    private static int boardSize;

    /** Default tile size. */
    private static int tileSize;

    /** Half the tile size, also the font size.*/
    private static int halfTile;

    /** The index of the resource set for this screen size.*/
    private int sizeIndex;

    /** The x screen coordinate of the top left corner of the main game board.*/
    private static int boardX;

    /** The y screen coordinate of the top left corner of the main game board.*/
    private static int boardY;

    /** The y screen coordinate of the top of the status bar.*/
    private static int statusY;

    /** The y screen coordinate for status text.*/
    private static int statusTextY;

    /** The display.*/
    private static Display display = Display.getDisplay(AlienAttack.getInstance());

    /** The main graphics from lcdUI.*/
    private static Graphics graphics;

    /** The off screen image used when the canvas is not double buffered.*/
    private static Image backBuffer;

    /** The current intro image.*/
    private Image titleImage;

    /** The font image.*/
    private static Image fontImage;

    /** The spritesheet image.*/
    private static Image spriteSheet;

    /** The main thread running flag.*/
    private boolean running;

    /** The on/off music toggle for saving to record store.*/
    private static boolean musicOn = true;

    /** The vibration toggle for saving to record store.*/
    private static boolean vibraOn;

    /** The digits mode toggle for saving to record store.*/
    private static boolean digitMode;

    /** The top five pilot names, saved with saveScores() and loaded with loadScores().*/
    private static String[] pilotNames = new String[5];

    /** The pilot scores, saved with saveScores() and loaded with loadScores().*/
    private static int[] pilotScores = new int[5];

    /** An animation frame counter.*/
    private int frameCount;

    /** A drift value accumulated during the level transition.*/
    private int driftX;

    /** A drift value accumulated during the level transition.*/
    private int driftY;

    /** A horizontal scroll value that wraps around the board.*/
    private int scrollX;

    /** The bit mask of held direction keys.*/
    private byte keyState;

    /** The player's score.*/
    private int score;

    /** The x coordinate of the next digit to draw.*/
    private int drawX;

    /** The number being drawn by drawInt().*/
    private int numberValue;

    /** The number of lives the player has total left. */
    private int lives = 3;

    /** A flag indicating that the status bar should be drawn next update.*/
    private static boolean redrawHud;

    /** The current level, starting at 0.*/
    private int level;

    /** A flag indicating that the user has made changes that will require saving.*/
    private boolean optionsChanged;

    /** A flag indicating game is paused or not.*/
    private boolean paused;

    /** The units to move sprites by each cycle.*/
    private static int speed;

    /** The current index of the ship sprite frame.*/
    private int shipFrame;

    /** The x coord of the ship.*/
    private int shipX;

    /** The y coord of the ship.*/
    private int shipY;

    /** The ship destroyed flag.*/
    private boolean shipDestroyed;

    /** Set when a complete code has been typed and the laser should fire.*/
    private boolean fireRequested;

    /** The timer of the double laser power up.*/
    private int bonusTimer;

    /** The step size of the level transition animation.*/
    private int animSpeed;

    /** The ship visible flag.*/
    private boolean shipVisible;

    /** The remaining time of the shield.*/
    private int shieldTimer;

    /** The index of the shield sprite frame.*/
    private int shieldFrame;

    /** The shield active flag.*/
    private boolean shieldOn;

    /** The ship thrusts on flag.*/
    private boolean thrusting;

    /** The ship thrust sprite frame index.*/
    private int thrustFrame;

    /** The number of frames between alien spawns.*/
    private int spawnLimit;

    /** The y coordinate at which descending aliens and the boss turn back up.*/
    private static int bottomBound;

    /** The y coordinate at which ascending aliens and the boss turn down.*/
    private static int topBound;

    /** The number codes for this round of aliens.*/
    private long[] alienCodes = new long[6];

    /** The current sprite frame indexes of the animated aliens.*/
    private int[] alienFrames = new int[6];

    /** The x positions of the 6 aliens on the screen.*/
    private int[] alienX = new int[6];

    /** The y positions of the 6 aliens.*/
    private int[] alienY = new int[6];

    /** The number of bounces so far for each alien.*/
    private int[] alienBounces = new int[6];

    /** The x axis movement amount of each alien.*/
    private int[] alienDx = new int[6];

    /** The y axis movement amount of each alien.*/
    private int[] alienDy = new int[6];

    /** The word indexes for the current wave of aliens.*/
    private int[] alienWordIds = new int[6];

    /** The alien active (is visible and moving) flags.*/
    private boolean[] alienActive = new boolean[6];

    /** The alien hit (exploding) flags.*/
    private boolean[] alienHit = new boolean[6];

    /** Loop index over the aliens.*/
    private int alienIndex;

    /** The spawning x coordinate of the current group of aliens.*/
    private int spawnX;

    /** The x axis direction of the current group of aliens.*/
    private int spawnDx;

    /** The frames since the last alien spawn.*/
    private int spawnTimer;

    /** The number of aliens alive in this wave.*/
    private int aliveCount;

    /** The number of aliens spawned in this wave.*/
    private int spawnedCount;

    /** The wave within the current level, from 0 to 5.*/
    private int tier;

    /** A random value (0-5) picked for each wave.*/
    private int bonusSlot;

    /** The frame indexes of the 10 enemy lasers.*/
    private int[] laserFrames = new int[10];

    /** The x coords of the 10 enemy lasers.*/
    private int[] laserX = new int[10];

    /** The y coords of the 10 enemy lasers.*/
    private int[] laserY = new int[10];

    /** The active flags for each of the 10 enemy lasers.*/
    private boolean[] laserActive = new boolean[10];

    /** Loop index over the lasers.*/
    private int laserIndex;

    /** The number code of the boss word.*/
    private long codeValue;

    /** The boss hit count and explosion frame.*/
    private int explodeFrame;

    /** The x coordinate of the boss.*/
    private int bossX;

    /** The y coordinate of the boss.*/
    private int bossY;

    /** The movement phase of the boss.*/
    private int bossPhase;

    /** The x axis direction of the boss.*/
    private int bossDx;

    /** The y axis direction of the boss.*/
    private int bossDy;

    /** The current word index of the boss fight.*/
    private int bossWordId;

    /** The next word index for the boss.*/
    private int nextWordId;

    /** The boss exploding flag.*/
    private boolean bossExploding;

    /** Boss attack mode flag.*/
    private boolean bossMode;

    /** A timer for changing the word of the boss.*/
    private int roundTimer;

    /** The x coordinate of the bonus missile.*/
    private int missileX;

    /** The y coordinate of the bonus missile.*/
    private int missileY;

    /** The index of current missile animation frame.*/
    private int missileFrame;

    /** The number of aliens hit since the last bonus missile.*/
    private int hitStreak;

    /** The missile flying flag.*/
    private boolean missileFlying;

    /** A bonus is ready to be deployed.*/
    private boolean bonusReady;

    /** The use bonus flag.*/
    private boolean useBonus;

    /** A buffer for user input key presses.*/
    private static StringBuffer inputBuffer = new StringBuffer(8);

    /** The word length for this level.*/
    private int wordLength;

    /** The index of the current target alien.*/
    private int targetIndex;

    /** Loop index over the high score table.*/
    private int scoreIndex;

    /** A reference to the index of the new score to enter.*/
    private int newScoreSlot;

    /** Frames since the last name entry key press.*/
    private int cursorBlink;

    /** The keypad offset of the last name entry key.*/
    private int letterOffset;

    /** The last key pressed during name entry.*/
    private int lastKey;

    /** The first letter on the pressed keypad key.*/
    private char letterA;

    /** The second letter on the pressed keypad key.*/
    private char letterB;

    /** The third letter on the pressed keypad key.*/
    private char letterC;

    /** A game timer.*/
    private long frameStartTime;

    /** A game timer.*/
    private long frameEndTime;

    /** A game timer.*/
    private long frameDelay;

    /** A reference to the resources files stream.*/
    private static InputStream resourceStream;

    /** A reference to the resources files stream.*/
    private static DataInputStream dataStream;

    /** A reference to the music resource stream.*/
    private static InputStream musicStream;

    /** A reference to the music resource stream.*/
    private static DataInputStream musicDataStream;

    /** Loop index over the stars.*/
    private int starIndex;

    /** The starfield x coordinates.*/
    private int[] starX = new int[20];

    /** The starfield y coordinates.*/
    private int[] starY = new int[20];

    /** The game music player.*/
    private Player musicPlayer;

    /** The starfield scroll speed in pixels per update.*/
    private static int scrollSpeed = 1;

    /** Assembles and creates an instance of the alien battle game.*/
	AlienAttackCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);


        // Full screen is set first so that the width and height read next cover the whole screen.
        setFullScreenMode(true);

        screenWidth = this.getWidth();
        screenHeight = this.getHeight();

        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        //check dimensions
        if (screenWidth < 168) {
            sizeIndex = 0;
            boardSize = 120;
        }
        else {
            sizeIndex = 1;
            boardSize = 168;
        }

        // With platform double buffering, drawing goes through the canvas graphics and paint
        // defers to GameCanvas. Otherwise it goes into backBuffer, which paint copies to the
        // screen.
        if (this.isDoubleBuffered()) {
            backBuffer = null;
            graphics = this.getGraphics();
        }
        else {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            graphics = backBuffer.getGraphics();
        }

        // Settings load before the loop thread starts, so state 0 already sees the saved music
        // choice.
        loadScores();

        // The first frame only loads and shows the title image. Its 4000 ms budget keeps that
        // image up about four seconds before state 1 clears the screen and sets 100 ms frames.
        frameDelay = 4000L;
        running = true;
        new Thread(this).start();
	}

    /** The main game loop.*/
   public void run() {

        try {
            while (running) {

                frameStartTime = System.currentTimeMillis();

                // States: 0 load and start music, 1 clear, 2 intro, 3 title, 4 main menu, 5 quit
                // confirmation, 6 help, 7 top pilots, 8 options, 9 level banner, 10 alien waves,
                // 11 level transition, 12 game over, 13 name entry, 14 saving, 15 boss, 16
                // victory. While paused, updateGame is skipped, so the pause message stays on
                // screen.
                switch (gameState)  {
                    case 0:
                        loadAssets();
                        if (musicOn) {
                            playMusic();
                        }
                        break;
                    case 1:
                        loadAssets();
                        break;
                    case 2:
                        updateIntro();
                        break;
                    case 3:
                        drawTitle();
                        break;
                    case 4:
                    case 5:
                    case 8:
                        drawMenu();
                        break;
                    case 6:
                    	drawHelp();
                    	break;
                    case 7:
                    case 13:
                        drawScores();
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 15:
                    case 16:
                        if (!paused) {
                            updateGame();
                        }
                        break;
                    case 14:
                        saveScores();
                        gameState = 4;
                        drawStatus("USE UP DOWN AND SELECT");
                        break;
                    default:
                }


                repaint();
                System.gc();

                //wait out the rest of the frame
                frameEndTime = System.currentTimeMillis();
                // An overlong frame still waits 1 ms before the next one. Otherwise the rest of
                // frameDelay is waited out, e.g. 70 ms after 30 ms of work at 100 ms.
                if (frameEndTime - frameStartTime > frameDelay) {
                    synchronized(this) {
                        wait(1);
                    }
                }
                else {
                    synchronized(this) {
                        wait(frameDelay - (frameEndTime - frameStartTime));
                    }
                }
            }
        }

        catch (InterruptedException ie)  {
        }
    }

    /** Suspends the main thread.*/
    public void stop() {
        // The loop ends after its current frame; restart then runs run() on a new thread.
        running = false;
    }

    /** Restarts the main thread.*/
    public void restart() {
        running = true;
        new Thread(this).start();
    }

    /** The shutdown signal called by the MIDlet.*/
    public void shutdown() {
        stopMusic();
        running = false;
    }

    /** Loads the persistent values from the MIDP record store.*/
    private final static void loadScores() {

        // These defaults stay when no store exists: openRecordStore with false throws
        // RecordStoreNotFoundException, a RecordStoreException caught below. If reading stops part
        // way, the fields already read keep their loaded values.
        musicOn = true;
        vibraOn = true;
        digitMode = true;

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("AAScores", false);

            if (store != null) {

                ByteArrayInputStream byteIn = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataIn = new DataInputStream(byteIn);
                // Field order must match saveScores: music, digits, vibration, then five name and
                // score pairs. An empty name reads back as null, meaning an unused slot.
                musicOn = dataIn.readBoolean();
                digitMode = dataIn.readBoolean();
                vibraOn = dataIn.readBoolean();
                for (int i = 0; i < 5; i++) {
                    pilotNames[i] = dataIn.readUTF();
                    pilotScores[i] = dataIn.readInt();
                    if (pilotNames[i].length() == 0) {
                        pilotNames[i] = null;
                    }
                }

                dataIn.close();
                byteIn.close();
            }
        }
        catch (IOException ioe) {}
        catch (RecordStoreException rse) {}
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException rsnoe) {}
            catch (RecordStoreException rse) {}
        }
	}

    /** Saves persistent values into the MIDP record store.
     * 1 record & multiple fields*/
    private final void saveScores() {
        RecordStore store = null;

        try {
            //delete the old store
            try {
                // The store is rebuilt from scratch, so setRecord on record 1 fails on the new,
                // empty store and the record is added as its first, with id 1.
                RecordStore.deleteRecordStore("AAScores");
            }
            catch (RecordStoreNotFoundException rsnfe) {}

            //recreate and store in one record multiple fields
            store = RecordStore.openRecordStore("AAScores", true);

            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);

            dataOutput.writeBoolean(musicOn);
            dataOutput.writeBoolean(digitMode);
            dataOutput.writeBoolean(vibraOn);
            for (scoreIndex = 0; scoreIndex < 5; scoreIndex++) {
                // writeUTF cannot take null, so an unused name is written as "".
                if (pilotNames[scoreIndex] != null) {
                    dataOutput.writeUTF(pilotNames[scoreIndex]);
                }
                else {
                    dataOutput.writeUTF("");
                }
                dataOutput.writeInt(pilotScores[scoreIndex]);
            }
            dataOutput.flush();
            byte[] byteData = byteOutput.toByteArray();
            try {
                store.setRecord(1, byteData, 0, byteData.length);
            }
            catch (InvalidRecordIDException irie) {
                store.addRecord(byteData, 0, byteData.length);
            }

            dataOutput.close();
            byteOutput.close();
        }
        catch (IOException ioe) {}
        catch (RecordStoreException rse) {}
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException rsnoe) {}
            catch (RecordStoreException rse) {}
        }

    }

    /** Loads images and music in steps depending on the game state.*/
    private final void loadAssets() {

        try {
            switch (gameState) {
                case 0:

                    // The resource named by sizeIndex is a series of [int length][PNG bytes]
                    // entries read in order: title image, intro animation, font, sprite sheet. The
                    // stream stays open across states 0-3 and is closed after the last entry.
                    resourceStream = this.getClass().getResourceAsStream("/" + sizeIndex);
                    dataStream = new DataInputStream(resourceStream);

                    int dataSize = dataStream.readInt();
                    byte[] pngData = new byte[dataSize];
                    dataStream.read(pngData, 0, dataSize);
                    titleImage = Image.createImage(pngData, 0, pngData.length);

                    // The board is 12 tiles square. 120 px gives tileSize 10, halfTile 5 and speed
                    // 2; 168 px gives 14, 7 and 3.
                    tileSize = boardSize / 12;//to keep sprite alignment
                    halfTile = tileSize >> 1;
                    boardX = (screenWidth - boardSize) >> 1;
                    // Centres the board together with the status bar beneath it, which is halfTile
                    // plus 4 px tall. Example: a 168 px board on a 208 px high screen gives boardY
                    // = (208 - 179) / 2 = 14 and statusY = 183.
                    boardY = (screenHeight - (boardSize + halfTile + 4)) >> 1;
                    statusY = boardY + boardSize + 1;
                    speed = tileSize >> 2;
                    // Aliens and the boss turn between 2 and 5 tiles below the board top.
                    bottomBound = boardY + (5 * tileSize);
                    topBound = boardY + (2 * tileSize);
                    statusTextY = statusY + 1;

                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawRegion(titleImage, 0, 0, boardSize, boardSize,
                            Sprite.TRANS_NONE, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

                    for (starIndex = 0; starIndex < 20; starIndex++) {
                        starX[starIndex] = random.boundedInt(boardSize) + boardX;
                        starY[starIndex] = random.boundedInt(boardSize);
                    }

                    try {
                        musicStream = this.getClass().getResourceAsStream("/m");
                        musicDataStream = new DataInputStream(musicStream);

                        //special case for midis
                        dataSize = musicDataStream.readInt();
                        // The music resource is one [int length][data] entry, played from memory
                        // as audio/midi. A MediaException leaves musicPlayer null, and playMusic
                        // then does nothing.
                        byte[] musicData = new byte[dataSize];
                        musicDataStream.read(musicData, 0, dataSize);

                        ByteArrayInputStream musicInput = new ByteArrayInputStream(musicData);
                        musicPlayer = Manager.createPlayer(musicInput, mimeTypes[1]);
                        musicDataStream.close();
                        musicDataStream = null;
                        musicStream = null;
                    }
                    catch (MediaException me) {}

                    gameState = 1;
                    break;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    frameCount = 0;
                    gameState = 2;
                    frameDelay = 100L;
                    break;
                case 2:
                    dataSize = dataStream.readInt();
                    pngData = new byte[dataSize];
                    dataStream.read(pngData, 0, dataSize);
                    titleImage = Image.createImage(pngData, 0, pngData.length);
                    break;
                case 3:
                    menuIndex = 0;
                    // frameCount 4 starts the menu highlight on its steady image. The title image
                    // is dropped before the font and sprite sheet, which drawTitle needs at intro
                    // frame 80, are loaded.
                    frameCount = 4;
                    titleImage = null;
                    dataSize = dataStream.readInt();
                    pngData = new byte[dataSize];
                    dataStream.read(pngData, 0, dataSize);
                    fontImage = Image.createImage(pngData, 0, pngData.length);
                    dataSize = dataStream.readInt();
                    pngData = new byte[dataSize];
                    dataStream.read(pngData, 0, dataSize);
                    spriteSheet = Image.createImage(pngData, 0, pngData.length);
                    dataStream.close();
                    break;
                default:
            }
        }
        catch (IOException ioe) {}
        catch (Exception e) {}
    }


    /** Draws the backbuffer to the screen.*/
    public void paint(Graphics graphics) {
        if (backBuffer == null) {
            // GameCanvas.paint draws the canvas's own off-screen buffer.
            super.paint(graphics);
        }
        else {
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
    }

    /** Draws the opening credits.*/
    private final void drawTitle() {
        drawStarfield();

        // Lines are 1.5 half tiles apart: 10 px when halfTile is 7.
        for (int i = 0; i < introLines.length; i++) {
            drawText(introLines[i],
                    boardX + halfTile,
                    boardY + halfTile + (i * (halfTile + (halfTile >> 1))));
        }
    }

    /** Redraws the background space image.*/
    private final void drawStarfield() {
        graphics.setColor(0);
        graphics.setClip(boardX, boardY, boardSize, boardSize);

        graphics.fillRect(boardX, boardY, boardSize, boardSize);

        // Until the sprite sheet is loaded, only the black board is drawn.
        if (spriteSheet != null) {

            for (starIndex = 0; starIndex < 20; starIndex++) {
                // Stars 10-19 fall twice as fast as 0-9. Stars passing the status text line
                // restart above the board at a new x.
                starY[starIndex] += scrollSpeed * (1+ (starIndex/10));
                if (starY[starIndex] > statusTextY) {
                    starY[starIndex] = boardY - random.boundedInt(boardY);
                    starX[starIndex] = random.boundedInt(boardSize - halfTile) + boardX;
                }

                graphics.drawRegion(spriteSheet,
                    (4 * tileSize) + halfTile * (starIndex%2), 17 * tileSize, halfTile, halfTile,
                    Sprite.TRANS_NONE, starX[starIndex], starY[starIndex],
                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws the main menu or main menu subsection.*/
    private final void drawMenu() {

        frameCount++;

        // A 20-frame cycle: frames 0-3 draw the highlight's animation rows, frames 4-19 its first
        // row.
        if (frameCount == 20)  {
            frameCount = 0;
        }

        drawStarfield();

        //highlight for the selected item
        if (frameCount >= 4) {
            // The tile-high bar starts half a half-tile above the item text so it covers the text.
            graphics.drawRegion(spriteSheet,
                0, 0, spriteSheet.getWidth(), tileSize,
                Sprite.TRANS_NONE, centerX - (spriteSheet.getWidth() >> 1), boardY + (tileSize * (menuIndex + 2)) + (halfTile >> 1),
                Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawRegion(spriteSheet,
                0, (frameCount * tileSize), spriteSheet.getWidth(), tileSize,
                Sprite.TRANS_NONE, centerX - (spriteSheet.getWidth() >> 1), boardY + (tileSize * (menuIndex + 2)) + (halfTile >> 1),
                Graphics.TOP | Graphics.LEFT);
        }

        switch (gameState) {
            case 4:
                drawText("ALIEN ATTACK",
                        centerX - (("ALIEN ATTACK".length() * halfTile)>>1), boardY + halfTile);
                // Items sit on rows 2 onward, one tile apart, matching menuIndex + 2 in the
                // highlight.
                for (itemIndex = 0; itemIndex < mainMenuItems.length; itemIndex++) {
                    drawText(mainMenuItems[itemIndex],
                            centerX - (mainMenuItems[itemIndex].length() * halfTile >> 1),
                            boardY + (tileSize * (itemIndex+2)) + halfTile);
                }
                break;
            case 5:
                drawText(mainMenuItems[4],
                        centerX - (mainMenuItems[4].length() * halfTile >> 1), boardY + halfTile);
                for (itemIndex = 0; itemIndex < yesNoItems.length; itemIndex++) {
                    drawText(yesNoItems[itemIndex],
                            centerX - (yesNoItems[itemIndex].length() * halfTile >> 1),
                            boardY + (tileSize * (itemIndex+2)) + halfTile);
                }
                break;
            case 8:
                drawText(mainMenuItems[2],
                        centerX - (mainMenuItems[2].length() * halfTile >> 1), boardY + halfTile);
                // Option rows 2-5 match menuIndex 0-3. The third row shows the typing mode itself
                // instead of optionLabels[2].
                String buffer = optionLabels[0] + (musicOn?"ON":"OFF");
                drawText(buffer, centerX - (buffer.length() * halfTile >> 1),
                        boardY + (tileSize * 2) + halfTile);

                buffer = optionLabels[1] + (vibraOn?"ON":"OFF");

                drawText(buffer, centerX - (buffer.length() * halfTile >> 1),
                        boardY + (tileSize * 3) + halfTile);

                buffer = digitMode ? "DIGITS" : "LETTERS" ;

                drawText(buffer, centerX - (buffer.length() * halfTile >> 1),
                        boardY + (tileSize * 4) + halfTile);

                drawText(optionLabels[3],
                        centerX - (optionLabels[3].length() * halfTile >> 1),
                        boardY + (tileSize * 5) + halfTile);
                break;
        }
    }

    /** A static help screen that gives brief descriptions on playing the game.*/
    private final void drawHelp() {
        drawStarfield();

        for (int i = 0; i < helpLines.length; i++) {
            drawText(helpLines[i],
                    boardX + (halfTile >> 1),
                    boardY + halfTile + (i * (halfTile + (halfTile >> 1)))
            );
        }
        drawStatus("PRESS ANY KEY");
    }

    /** Displays the games top five scoring players.*/
    private final void drawScores() {

        drawStarfield();
        drawText(mainMenuItems[1], centerX - ((mainMenuItems[1].length()>>1) * halfTile),
                boardY + halfTile);

        for (scoreIndex = 0; scoreIndex < 5; scoreIndex++) {
            // A slot is empty when it has neither a name nor a score. Names start and scores end 8
            // glyph widths either side of centre, room for an 8-character name.
            if (pilotNames[scoreIndex] != null || pilotScores[scoreIndex] != 0) {
                if (pilotNames[scoreIndex] != null) {
                    drawText(pilotNames[scoreIndex],
                            centerX - (8 * (halfTile + 1)),
                            boardY + halfTile + ((scoreIndex + 1) * tileSize));
                }
                drawInt(pilotScores[scoreIndex],
                        centerX + (8 * (halfTile + 1)),
                        boardY + halfTile + ((scoreIndex + 1) * tileSize));
            }
        }
        // cursorBlink counts frames since the last name key and times the multi-tap.
        if (gameState == 13) {
            drawText(inputBuffer.toString(),
                    centerX - (8 * (halfTile + 1)),
                    boardY + halfTile + ((newScoreSlot + 1) * tileSize));

            cursorBlink++;

            graphics.drawRegion(fontImage,
                10 * halfTile, 0, halfTile, halfTile,
                Sprite.TRANS_NONE, centerX - ((8 - inputBuffer.length()) * (halfTile + 1)),
                boardY + halfTile + ((newScoreSlot + 1) * tileSize),
                Graphics.TOP | Graphics.LEFT);

            drawStatus("ENTER NAME");
        }
    }

    /** Draws the main alien game action.*/
    private final void drawGame() {

        graphics.setClip(boardX, boardY, boardSize, boardSize);

        //clear the board and draw the stars
        drawStarfield();

        drawShip();


        switch (gameState) {
            case 9:
                drawText("LEVEL ",
                        centerX - (3 * halfTile) - (halfTile >> 1), centerY);
                drawInt(level + 1,
                        centerX + (3 * halfTile) - (halfTile >> 1), centerY);
                break;

            case 10:
            case 15:

                // The 2x2-tile shield is centred on the ship, reaching half a tile beyond it on
                // each side.
                if (shieldOn) {
                    graphics.drawRegion(spriteSheet,
                        4 * tileSize, (4 + (shieldFrame<<1)) * tileSize, tileSize << 1, tileSize << 1,
                        Sprite.TRANS_NONE, shipX - halfTile, shipY - halfTile,
                        Graphics.TOP | Graphics.LEFT);
                }

                // fireLaser runs after the starfield clears the board and before drawAliens, so
                // the hit alien is already drawn exploding in this frame and the laser line is not
                // erased.
                if (fireRequested) {
                    fireLaser();
                }

                if (gameState == 10) {
                    drawAliens();
                }
                else {
                    drawBoss();
                }

				drawLasers();

                // useBonus is cleared only after drawAliens or drawBoss and drawLasers have all
                // seen it. One press of 0 therefore hits every live alien, or counts one boss hit,
                // and removes every enemy laser in the same frame.
                if (useBonus) {
                    useBonus = false;
                    inputBuffer.setLength(0);
                    redrawHud = true;
                }
                //bonus missile
				if (missileFlying) {
                    graphics.drawRegion(spriteSheet,
                        4 * tileSize, (18 + missileFrame) * tileSize, tileSize, tileSize,
                        Sprite.TRANS_NONE, missileX, missileY,
                        Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 12:
                //continue to draw aliens and game screen
                drawAliens();
                drawLasers();

                drawText("GAME OVER", centerX - (halfTile<<2) - (halfTile>>1), centerY);
                break;
            case 16:
                drawText("THE ALIENS ARE FLEEING!",
                        centerX - (("THE ALIENS ARE FLEEING!".length() * halfTile) >> 1), centerY - (tileSize)- 1);
                drawText("EARTH IS SAFE ONCE MORE.",
                        centerX - (("EARTH IS SAFE ONCE MORE.".length() * halfTile) >> 1), centerY + 1);
                break;
        }

        // The status bar lies outside the board clip and is not cleared by drawStarfield. It keeps
        // its last image until something sets redrawHud.
        if (redrawHud) {
            drawStatusBar();
        }
    }

    /** Redraw the status bar with a brief message.*/
    private final void drawStatus(String text) {
        // Clears the status bar to black; null text leaves it blank. The clip stays on the status
        // bar.
        graphics.setClip(boardX, statusY, boardSize, tileSize);
        graphics.setColor(0);
        graphics.fillRect(boardX, statusY, boardSize, tileSize);
        if (text != null) {
            drawText(text,
                boardX + ((boardSize - (text.length() * halfTile)) >> 1),
                statusTextY);
        }
    }

    /** Redraw the status bar text with current user input and score.*/
    private final void drawStatusBar() {
        graphics.setClip(boardX, statusY, boardSize, tileSize);

        graphics.setColor(0);
        graphics.fillRect(boardX, statusY, boardSize, tileSize);

        //the typed code, or the matching part of the target word
        if (inputBuffer.length() > 0) {
            if (digitMode) {
                // During play inputBuffer holds only the digits 2-9 and is not empty here. The
                // typed code is right-aligned to end where a wordLength code centred on centerX
                // would end.
                drawLong(Long.parseLong(inputBuffer.toString()),
                    centerX + ((wordLength * halfTile) >> 1), statusTextY);
            }
            else {
                // Letter mode shows one letter of the target word per typed digit, taken from the
                // alien set by the last accepted digit or from the boss word.
                drawText((gameState == 15 ? words[bossWordId] : words[alienWordIds[targetIndex]])
                        .substring(0, inputBuffer.length()),
                    centerX - ((wordLength * halfTile) >> 1), statusTextY);
            }
        }
        else if (bonusReady) {
            // Shown only while no code is being typed.
            drawText("0 TO USE",
                centerX - ("0 TO USE".length() * halfTile >> 1) + halfTile, statusTextY);
        }

        //always display score
        drawInt(score, boardX + (boardSize - halfTile), statusTextY);

        //always draw lives and bonuses
        for (int i = 0; i < lives; i++) {
            graphics.drawRegion(spriteSheet,
                4 * tileSize + (1 * halfTile), 14 * tileSize, halfTile, halfTile,
                Sprite.TRANS_NONE, boardX + 1 + i * halfTile,
                statusTextY,
                Graphics.TOP | Graphics.LEFT);
        }

        // Each timed icon shows steadily above 20 and only on even counts over its last 20 frames,
        // so it blinks before it runs out. Lives fill slots 0-4; the shield uses slot 5, the
        // double laser slot 6 and the ready 0 bonus slot 7.
        if (shieldTimer > 20 || (shieldTimer > 0 && shieldTimer % 2 == 0))
        {
            graphics.drawRegion(spriteSheet,
                4 * tileSize + (0 * halfTile), 14 * tileSize, halfTile, halfTile,
                Sprite.TRANS_NONE, boardX + 1 + (5 * halfTile),
                statusTextY,
                Graphics.TOP | Graphics.LEFT);
        }

        if (bonusTimer > 20 || (bonusTimer > 0 && bonusTimer % 2 == 0))
        {
            graphics.drawRegion(spriteSheet,
                4 * tileSize + (3 * halfTile), 14 * tileSize, halfTile, halfTile,
                Sprite.TRANS_NONE, boardX + 1 + (6 * halfTile),
                statusTextY,
                Graphics.TOP | Graphics.LEFT);
        }

        if (bonusReady)
        {
            graphics.drawRegion(spriteSheet,
                4 * tileSize + (2 * halfTile), 14 * tileSize, halfTile, halfTile,
                Sprite.TRANS_NONE, boardX + 1 + (7 * halfTile),
                statusTextY,
                Graphics.TOP | Graphics.LEFT);
        }

        redrawHud = false;
    }

    /** Redraws the users ship.*/
    private final void drawShip() {

        if (!shipDestroyed && shipVisible) {
            graphics.drawRegion(spriteSheet,
                4 * tileSize, (8 + shipFrame) * tileSize, tileSize, tileSize,
                Sprite.TRANS_NONE, shipX, shipY,
                Graphics.TOP | Graphics.LEFT);
        }
        else if (shipDestroyed && shipVisible) {
            graphics.drawRegion(spriteSheet,
                5 * tileSize, (8 + shipFrame) * tileSize, tileSize, tileSize,
                Sprite.TRANS_NONE, shipX, shipY,
                Graphics.TOP | Graphics.LEFT);
        }

        //thrusting? draw the thrust below the ship
        if (shipVisible && thrusting) {
            graphics.drawRegion(spriteSheet,
                4 * tileSize, (16 * tileSize) + (thrustFrame * halfTile), tileSize, halfTile,
                Sprite.TRANS_NONE, shipX, shipY + tileSize,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Player has fired a laser to shoot the correct
     * target either boss or enemy alien.*/
    private final void fireLaser() {
        graphics.setColor(0xFF0000);
        if (gameState == 15) {

            // A completed boss code counts one of the four hits drawBoss needs. It also sets
            // roundTimer one below the change point so the next moveBoss tick picks a new word; at
            // level 0 it is set to 19 and reaches 20 on the next frame.
            graphics.drawLine(shipX + halfTile, shipY,
                bossX + tileSize, bossY + tileSize);

            //count a hit on the boss
            explodeFrame++;

            //restart the boss word timer
            roundTimer = 20 + (level * 5) - 1;
        }
        else {
            graphics.drawLine(shipX + halfTile, shipY,
                alienX[targetIndex] + halfTile, alienY[targetIndex] + halfTile);

            alienHit[targetIndex] = true;
            hitStreak++;
            if (digitMode) {
                // Points fall with the alien's bounces, 18, 12 or 6, times level + 1. Digit mode
                // divides by 3 after multiplying. Example: level 2 with no bounce gives 18 * 3 / 3
                // = 18 here and 54 in letter mode.
                score += (18-(alienBounces[targetIndex]*6)) * (level + 1) / 3;
            }
            else {
                score += (18-(alienBounces[targetIndex]*6)) * (level + 1);
            }

            if (bonusTimer > 0) {
                // While the double laser lasts, the same shot also hits one more live alien, the
                // first in index order.
                for (alienIndex = 0; alienIndex < 6; alienIndex++) {
                    if (alienIndex != targetIndex && alienActive[alienIndex]) {
                        if (alienActive[alienIndex] && !alienHit[alienIndex]) {

                            graphics.drawLine(shipX + halfTile, shipY,
                                alienX[alienIndex] + halfTile, alienY[alienIndex] + halfTile);

                            alienHit[alienIndex] = true;
                            hitStreak++;

                            if (digitMode) {
                                score += (18-(alienBounces[targetIndex]*6)) * (level + 1);
                            }
                            else {
                                score += (18-(alienBounces[targetIndex]*6)) * (level + 1);
                            }

                            break;//only one additional
                        }
                    }
                }
            }

            // Once ten aliens have been hit since the last missile, a bonus missile may drop from
            // the hit alien. The chance grows with every further hit.
            if (!missileFlying && hitStreak >= 10 &&
                (random.boundedInt(10) <= hitStreak - 10)) {

                missileX = alienX[targetIndex];
                missileY = alienY[targetIndex];
                missileFlying = true;
                hitStreak = 0;
            }
        }//end not boss mode

        fireRequested = false;
        inputBuffer.setLength(0);
        redrawHud = true;
    }

    /** Redraws the attacking enemy aliens.*/
    private final void drawAliens() {

        for (alienIndex = 0; alienIndex < 6; alienIndex++) {

            // The 0 bonus hits every live alien at letter-mode points, whatever the typing mode.
            if (alienActive[alienIndex] && useBonus && !alienHit[alienIndex]) {
                graphics.setColor(0xFFFF00);

                graphics.drawLine(shipX + halfTile, shipY,
                    alienX[alienIndex] + halfTile, alienY[alienIndex] + halfTile);

                alienHit[alienIndex] = true;
                hitStreak++;

                score += (18-(alienBounces[alienIndex]*6)) * (level + 1);
            }

            if (alienActive[alienIndex] && !alienHit[alienIndex]) {

                graphics.drawRegion(spriteSheet,
                    alienFrames[alienIndex] * tileSize, (16 + tier) * tileSize,
                    tileSize, tileSize, Sprite.TRANS_NONE, alienX[alienIndex], alienY[alienIndex],
                    Graphics.TOP | Graphics.LEFT);

                // Codes are right-aligned and words left-aligned, both centred on the alien over
                // wordLength glyphs, half a tile plus 1 px above it.
                if (digitMode) {
                    drawLong(alienCodes[alienIndex],
                        alienX[alienIndex] + ((wordLength * halfTile) >> 1), alienY[alienIndex] - halfTile - 1);
                }
                else {
                    drawText(words[alienWordIds[alienIndex]],
                        alienX[alienIndex] - ((wordLength * halfTile) >> 1) + halfTile, alienY[alienIndex] - halfTile - 1);
                }
            }
            //exploding alien
            else if (alienActive[alienIndex] && alienHit[alienIndex]) {
                graphics.drawRegion(spriteSheet,
                    5 * tileSize, (8 + alienFrames[alienIndex]) * tileSize, tileSize, tileSize,
                    Sprite.TRANS_NONE, alienX[alienIndex], alienY[alienIndex],
                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Redraws current enemy fire.*/
    private final void drawLasers() {
        for (laserIndex = 0; laserIndex < 10; laserIndex++) {

            // The 0 bonus also removes every enemy laser.
            if (laserActive[laserIndex] && useBonus) {
                graphics.setColor(0xFFFF00);
                graphics.drawLine(shipX + halfTile, shipY,
                    laserX[laserIndex] + (halfTile>>1), laserY[laserIndex] + halfTile);
                laserActive[laserIndex] = false;
            }

            if (laserActive[laserIndex]) {
                graphics.drawRegion(spriteSheet,
                    4 * tileSize + (laserFrames[laserIndex] * halfTile), 15 * tileSize, halfTile, tileSize,
                    Sprite.TRANS_NONE, laserX[laserIndex], laserY[laserIndex],
                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Redraws the boss alien.*/
    private final void drawBoss() {

        if (useBonus) {
            graphics.setColor(0xFFFF00);

            graphics.drawLine(shipX + halfTile, shipY,
                bossX + tileSize, bossY + halfTile);

            //count a hit on the boss
            explodeFrame++;

            //restart the boss word timer
            roundTimer = 20 + (level * 5) - 1;

        }

        // Four hits destroy the boss and score 300 * (level + 1). explodeFrame is then reset and
        // reused as the explosion frame, which moveBoss counts up to 6.
        if (!bossExploding && explodeFrame >= 4) {
            explodeFrame = 0;
            bossExploding = true;
            if (digitMode) {
                score += 300 * (level + 1);
            }
            else {
                score += 300 * (level + 1);
            }
        }

        if (!bossExploding) {
            // Below the final level the boss image changes every two levels; at the final level it
            // changes every two tiers. The offsets by explodeFrame select a different image for
            // each hit taken.
            if (level < 6) {
                graphics.drawRegion(spriteSheet, ((explodeFrame%2)<<1) * tileSize,
                    (4 + ((explodeFrame>>1)<<1) + ((level>>1)<<2)) * tileSize,
                    tileSize<<1, tileSize<<1, Sprite.TRANS_NONE, bossX, bossY,
                    Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.drawRegion(spriteSheet, ((explodeFrame%2)<<1) * tileSize,
                    (4 + ((explodeFrame>>1)<<1) + ((tier>>1)<<2)) * tileSize,
                    tileSize<<1, tileSize<<1, Sprite.TRANS_NONE, bossX, bossY,
                    Graphics.TOP | Graphics.LEFT);
            }


            if (digitMode) {
                drawLong(codeValue,
                    (bossX + ((wordLength * halfTile) >> 1)) + halfTile, (bossY - halfTile) - 1);
            }
            else {
                drawText(words[bossWordId],
                    (bossX -  ((wordLength * halfTile) >> 1)) + tileSize, (bossY - halfTile) - 1);
            }
        }
        else if (bossExploding) {
            // The explosion image is one tile, so it is drawn four times to cover the 2x2 boss.
            graphics.drawRegion(spriteSheet, 5 * tileSize, (8+explodeFrame) * tileSize, tileSize,
                 tileSize, Sprite.TRANS_NONE, bossX, bossY,
                 Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(spriteSheet, 5 * tileSize, (8+explodeFrame) * tileSize, tileSize,
                 tileSize, Sprite.TRANS_NONE, bossX+tileSize, bossY,
                 Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(spriteSheet, 5 * tileSize, (8+explodeFrame) * tileSize, tileSize,
                 tileSize, Sprite.TRANS_NONE, bossX, bossY + tileSize,
                 Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(spriteSheet, 5 * tileSize, (8+explodeFrame) * tileSize, tileSize,
                 tileSize, Sprite.TRANS_NONE, bossX+tileSize, bossY+tileSize,
                 Graphics.TOP | Graphics.LEFT);

        }
    }

    /** Draws string of alphabetic text.
    *@param text the text string to draw.
    *@param x the destination x screen coordinate.
    *@param y the destination y screen coordinate.*/
    private final void drawText(String text, int x, int y) {

        // x is kept inside the board, with room on the right for wordLength glyphs.
        if (x < boardX) {
            x = boardX;
        }
        else if (x > boardX + boardSize - (wordLength * halfTile)) {
            x = boardX + boardSize - (wordLength * halfTile);
        }

        // Glyphs are halfTile squares. Row 0 holds the digits; rows 1 and 2 hold A-M and N-Z, 13
        // per row; row 3 holds ',', '.' and '!'. Lowercase uses the uppercase glyphs, and a space
        // only advances. Example: 'N' is index 13, column 0 of row 2.
        for (charIndex = 0; charIndex < text.length(); charIndex++) {
            //draw each character
            if (text.charAt(charIndex) >= 'A' && text.charAt(charIndex) <= 'Z') {
                graphics.drawRegion(fontImage,
                    ((text.charAt(charIndex) - 65) % 13) * halfTile,
                    ((text.charAt(charIndex) - 65) / 13 * halfTile) + halfTile,
                    halfTile, halfTile, Sprite.TRANS_NONE, x + charIndex * halfTile, y,
                    Graphics.TOP|Graphics.LEFT);
            }
            else if (text.charAt(charIndex) >= 'a' && text.charAt(charIndex) <= 'z') {
                graphics.drawRegion(fontImage,
                    ((text.charAt(charIndex) - 97) % 13) * halfTile
                    , ((text.charAt(charIndex) - 97) / 13 * halfTile) + halfTile,
                    halfTile, halfTile, Sprite.TRANS_NONE, x + charIndex * halfTile,
                    y, Graphics.TOP|Graphics.LEFT);
            }
            else if (text.charAt(charIndex) == ',') {
                graphics.drawRegion(fontImage,
                    0 * halfTile, 3 * halfTile, halfTile, halfTile, Sprite.TRANS_NONE,
                    x + charIndex * halfTile,
                    y, Graphics.TOP|Graphics.LEFT);
            }
            else if (text.charAt(charIndex) == '.') {
                graphics.drawRegion(fontImage,
                    1 * halfTile, 3 * halfTile, halfTile, halfTile, Sprite.TRANS_NONE, x + charIndex * halfTile,
                    y, Graphics.TOP|Graphics.LEFT);
            }
            else if (text.charAt(charIndex) == '!') {
                graphics.drawRegion(fontImage,
                    2 * halfTile, 3 * halfTile, halfTile, halfTile, Sprite.TRANS_NONE, x + charIndex * halfTile,
                    y, Graphics.TOP|Graphics.LEFT);
            }
            else if (text.charAt(charIndex) != ' ') {
                graphics.drawRegion(fontImage,
                    (text.charAt(charIndex) - 48) * halfTile, 0,
                    halfTile, halfTile, Sprite.TRANS_NONE, x + charIndex * halfTile, y,
                    Graphics.TOP|Graphics.LEFT);
            }
        }
    }


    /** Draws an int right aligned, from its last digit leftwards.
    *@param number the number to convert to image and draw.
    *@param x the destination x screen coordinate.
    *@param y the destination y screen coordinate.*/
    private final void drawInt(int number, int x, int y) {

        // x is where the ones digit goes, and digits step leftwards. Example: 123 at x = 100 with
        // halfTile 7 puts 3 at 100, 2 at 93 and 1 at 86. Zero or a negative number draws nothing.
        if (x < boardX + (wordLength * halfTile)) {
            x = boardX + (wordLength * halfTile);
        }
        else if (x > boardX + boardSize - halfTile) {
            x = boardX + boardSize - halfTile;
        }

        numberValue = number;
        drawX = x;

        while (numberValue > 0) {
            graphics.drawRegion(fontImage,
                (numberValue%10) * halfTile,
                0, halfTile, halfTile, Sprite.TRANS_NONE, drawX, y,
                Graphics.TOP|Graphics.LEFT);
            drawX -= halfTile;
            numberValue = numberValue/10;
        }
    }

    /** Draws a 64 bit number right aligned, from its last digit leftwards.
    *@param number the number to convert to image and draw.
    *@param x the destination x screen coordinate.
    *@param y the destination y screen coordinate.*/
    private final void drawLong(long number, int x, int y) {

        // The left clamp of wordLength - 1 glyphs lets a wordLength-digit code start exactly at
        // the board edge. Zero or a negative number draws nothing.
        if (x < boardX + ((wordLength - 1) * halfTile)) {
            x = boardX + ((wordLength- 1) * halfTile);
        }
        else if (x > boardX + boardSize - halfTile) {
            x = boardX + boardSize - halfTile;
        }

        pendingNumber = number;
        drawX = x;

        while (pendingNumber > 0) {
            graphics.drawRegion(fontImage,
                (int)(pendingNumber%10)*halfTile,
                0, halfTile, halfTile, Sprite.TRANS_NONE, drawX, y,
                Graphics.TOP|Graphics.LEFT);
            drawX -= halfTile;
            pendingNumber = pendingNumber/10;
        }

    }

    /** Starts the looping music using the MIDP music player. */
    private final void playMusic() {

        try {
            if (musicPlayer != null && musicOn) {
                // The loop count cannot be set once the player has started, so it comes first; -1
                // loops until stopped.
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            }
        }
        catch (MediaException me) {}
    }

    /** Stops the music using the MIDP music player. */
    private final void stopMusic() {

        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                // deallocate frees the player's resources. A later start acquires them again, so
                // music can be switched back on.
                musicPlayer.deallocate();
            }
        }
        catch (MediaException me) {}
    }

    /** Updates the opening credits.*/
    private final void updateIntro() {
        // The intro runs on frame numbers at 100 ms each. Frames without a branch draw nothing and
        // hold the picture, and keys are ignored until state 3.
        frameCount++;

        if (frameCount < 26) {
            // Frames 1-25 reveal a banner from the centre outward. With boardSize 168 the clip
            // grows 6 px per frame: 60 px wide at frame 10, starting 30 px left of centre.
            graphics.setClip(centerX - (frameCount * (boardSize/50)), boardY,
                frameCount * (boardSize/25), tileSize<<2);
            graphics.drawRegion(titleImage, 0, boardSize+tileSize,
                boardSize, tileSize<<2, Sprite.TRANS_NONE, boardX, boardY,
                Graphics.TOP | Graphics.LEFT);
        }
        else if (frameCount == 26) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawRegion(titleImage, 0, boardSize+halfTile, boardSize, halfTile,
                Sprite.TRANS_NONE, boardX, boardY + (tileSize<<2) + 1,
                Graphics.TOP | Graphics.LEFT);
        }
        else if (frameCount == 36) {
            graphics.drawRegion(titleImage, 0, boardSize, boardSize, halfTile,
                Sprite.TRANS_NONE, boardX, boardY + boardSize - halfTile,
                Graphics.TOP | Graphics.LEFT);
            // gameState is still 2, so this reads the next image, replacing titleImage after its
            // last use above.
            loadAssets();
        }
        else if (frameCount > 48 && frameCount < 55) {
            // The new image holds six equal slices stacked vertically. Frames 49-54 show slices
            // 0-5, and frames 70-74 play 4 back to 0.
            graphics.drawRegion(titleImage, 0, (frameCount-49) * (titleImage.getHeight() / 6),
                titleImage.getWidth(), titleImage.getHeight() / 6,
                Sprite.TRANS_NONE,
                boardX + ((boardSize - titleImage.getWidth())>>1), boardY + (tileSize*5),
                Graphics.TOP | Graphics.LEFT);
        }
        else if (frameCount > 69 && frameCount < 75) {
            graphics.drawRegion(titleImage, 0, (74-frameCount) * (titleImage.getHeight() / 6),
                titleImage.getWidth(), titleImage.getHeight() / 6,
                Sprite.TRANS_NONE,
                boardX + ((boardSize - titleImage.getWidth())>>1), boardY + (tileSize*5),
                Graphics.TOP | Graphics.LEFT);
        }
        else if (frameCount == 75) {
            graphics.fillRect(boardX, boardY + (tileSize*5), boardSize, titleImage.getHeight() / 6);
            //delete scrolling logo anim
            titleImage = null;
        }
        else if (frameCount == 80) {
            // gameState must be 3 before loadAssets so that the font and sprite sheet load before
            // drawTitle and drawStatus use them.
            gameState = 3;
            frameCount = 0;
            loadAssets();
            graphics.setColor(0x303030);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawTitle();
            drawStatus("PRESS ANY KEY");
        }
    }

    /** Updates the game.
    * Called by run method for each game loop.
    * Movement, random attacks, ...*/
    private final void updateGame() {

        switch (gameState) {
            case 9:
                frameCount++;
                // The level banner stays for 20 frames, 2 s at 100 ms per frame.
                if (frameCount == 20) {
                    gameState = 10;
                    keyState = 0;
                    spawnWave();
                }
                break;
            case 10:
            case 12:
            case 15:

                //explode the ship, or move it by the held keys
                if (shipDestroyed) {
                    // The explosion shows shipFrame 0-5, and lives were already lowered by
                    // loseLife. At 6 the ship returns with a 20-frame shield if lives remain,
                    // otherwise it stays hidden.
                    shipFrame++;

                    if (shipFrame == 6) {
                        if (lives > 0) {
                            shipFrame = 0;
                            shipDestroyed = false;
                            shieldTimer = 20;
                            shieldOn = true;
                        }
                        else {
                            shipVisible = false;
                        }
                    }
                }
                else {

                    // Left wins when both directions are held. Moves are clamped to the board
                    // sides, and up only to centerY, so the ship stays in the lower half.
                    if ((keyState & LEFT_PRESSED) != 0) {

                        scrollX--;

                        if (shipX > boardX) {
                            shipFrame = 1;
                            shipX -= speed;
                        }
                    }
                    else if ((keyState & RIGHT_PRESSED) != 0) {

                        scrollX++;

                        if (shipX < boardX + boardSize - tileSize) {
                            shipFrame = 2;
                            shipX += speed;
                        }
                    }
                    else {
                        shipFrame = 0;
                    }


                    if ((keyState & DOWN_PRESSED) != 0 &&
                        shipY < boardY + boardSize - tileSize) {

                        shipY += speed;
                        thrusting = false;

                    }
                    else if ((keyState & UP_PRESSED) != 0 &&
                        shipY > centerY) {

                        shipY -= speed;
                        thrusting = true;
                        thrustFrame = 1 - thrustFrame;
                    }
                    else {
                        thrusting = false;
                    }

                    // Shield and double-laser timers count only while the ship is alive. The
                    // status bar is redrawn every frame so their icons can blink near the end.
                    if (shieldOn) {

                        redrawHud = true;

                        shieldTimer--;
                        if (shieldTimer == 0) {
                            shieldOn = false;
                        }
                        else {
                            shieldFrame = 1 - shieldFrame;
                        }
                    }
                    if (bonusTimer > 0) {
                        redrawHud = true;
                        bonusTimer--;

                    }
                }

                if (scrollX < boardX) {
                    scrollX += boardSize;
                }
                if (scrollX > boardSize + boardX) {
                    scrollX -= boardSize;
                }

                if (bossMode) {
                    moveBoss();
                }
                else {
                    moveAliens();
                }

                moveMissile();

                moveLasers();
                break;
            case 11:
                //the ship flies off the top, then settles back at the bottom

                frameCount++;

                // Frames 1-6 climb with a doubling step, frame 7 hides the ship and frame 17 puts
                // it back below the board. Frames 18-23 descend with a halving step. scrollSpeed
                // rises by 4 six times and falls by 4 six times, so it returns to 1.
                if (frameCount < 7) {

                    shipY -= animSpeed;
                    scrollSpeed += 4;
                    animSpeed = animSpeed << 1;
                    driftX += animSpeed;
                    driftY += animSpeed;


                    if (7 - frameCount <= 3) {
                        shipFrame = 3 + (frameCount  - 4);
                    }
                    else {
                        shipFrame = 0;
                    }
                }
                else if (frameCount > 17) {
                    shipVisible = true;
                    scrollSpeed -= 4;
                    driftX += animSpeed;
                    driftY += animSpeed;

                    animSpeed = animSpeed >> 1;
                    shipY += animSpeed;

                    if (frameCount - 17 <= 3) {
                        shipFrame = 3 + (20 - frameCount);
                    }
                    else {
                        shipFrame = 0;
                    }
                }
                else if (frameCount == 7) {
                    shipVisible = false;
                    driftX += animSpeed;
                    driftY += animSpeed;

                    thrusting = false;
                }
                else if (frameCount == 17) {
                    shipX = boardX + ((boardSize >> 1) - halfTile);
                    shipY = statusY - animSpeed - tileSize;
                    shipVisible = true;
                    driftX += animSpeed;
                    driftY += animSpeed;
                }
                else {
                    driftX += animSpeed;
                    driftY += animSpeed;
                }

                // The ship is back in place only when the sums match exactly. It rose
                // 1+2+4+8+16+32 = 63 px and was placed at statusY - 64 - tileSize. It then falls
                // 32+16+8+4+2+1 = 63 px and ends at statusY - 1 - tileSize. That equals boardY +
                // boardSize - tileSize because statusY is boardY + boardSize + 1. Changing the
                // first animSpeed or the frame numbers breaks this equality and the transition
                // never ends.
                if (shipY == boardY + (boardSize - tileSize)) {
                    gameState = 9;
                    frameCount = 0;
                }
                break;
        }

        drawGame();
    }

    /** Moves the aliens and handles collisions and spawns.*/
    private final void moveAliens() {

        spawnTimer++;

        for (alienIndex = 0; alienIndex < 6; alienIndex++) {

            if (alienActive[alienIndex]) {

                // Each alien turns up once at bottomBound, turns down once at topBound, then falls
                // until it leaves the board. alienBounces never exceeds 2.
                if ((alienBounces[alienIndex] == 0 &&
                    alienY[alienIndex] >= bottomBound) ||
                    (alienBounces[alienIndex] == 1 &&
                    alienY[alienIndex] <= topBound) ) {

                    alienBounces[alienIndex]++;
                    alienDy[alienIndex] = 0 - alienDy[alienIndex];

                }

                // alienFrames cycles 0-3 while the alien lives. Once hit it counts 1-6 as
                // explosion frames, and the alien is removed at 6.
                alienFrames[alienIndex]++;

                if (!alienHit[alienIndex]) {

                    if (alienFrames[alienIndex] == 4)  {
                        alienFrames[alienIndex] = 0;
                    }

                    alienX[alienIndex] += alienDx[alienIndex];
                    alienY[alienIndex] += alienDy[alienIndex];

                    //off the bottom of the board, or turn at the sides
                    if (alienY[alienIndex] > boardY + boardSize) {
                        alienActive[alienIndex] = false;
                        aliveCount--;

                        if (targetIndex == alienIndex) {
                            inputBuffer.setLength(0);
                            redrawHud = true;
                        }

                    }
                    else if (alienX[alienIndex] < boardX ||
                        alienX[alienIndex] > boardX + boardSize - tileSize) {
                        alienDx[alienIndex] = 0 - alienDx[alienIndex];
                        alienX[alienIndex] += alienDx[alienIndex] >> 1;
                    }

                    //collided with ship
                    if (shieldOn && alienY[alienIndex] + tileSize >= shipY - halfTile &&
                        alienX[alienIndex] <= shipX + tileSize + halfTile &&
                        alienX[alienIndex] + tileSize >= shipX - halfTile &&
                        alienY[alienIndex] <= shipY + tileSize + halfTile) {

                        // Shield contact is tested in a box half a tile larger than the ship on
                        // every side, and before plain contact. The alien explodes with no life
                        // lost and no points.
                        alienHit[alienIndex] = true;
                        alienFrames[alienIndex] = 0;

                        if (targetIndex == alienIndex) {
                            inputBuffer.setLength(0);
                            redrawHud = true;
                        }
                    }
                    else if (!shipDestroyed && alienY[alienIndex] + tileSize >= shipY &&
                        alienX[alienIndex] <= shipX + tileSize &&
                        alienX[alienIndex] + tileSize >= shipX &&
                        alienY[alienIndex] <= shipY + tileSize) {

                        // Plain contact costs a life. shipDestroyed keeps further contacts from
                        // taking more lives while the explosion plays.
                        alienHit[alienIndex] = true;
                        alienFrames[alienIndex] = 0;

                        //lose life
                        loseLife();
                    }
                }
                else { //exploding

                    if (alienFrames[alienIndex] == 6) {
                        alienActive[alienIndex] = false;
                        aliveCount--;
                    }
                }
            } //end moving

            // Each live alien fires with a chance that rises with level. The alien a completed
            // code is about to hit does not fire.
            if (alienActive[alienIndex] && !alienHit[alienIndex] &&
                random.boundedInt(100) <= level && //more often on higher levels
                (!fireRequested || alienIndex != targetIndex)) {//not the alien about to be shot
                spawnLaser(alienIndex);
            }

        }

        //spawn the next alien when the timer runs out or none are left
        if ((spawnTimer < spawnLimit && aliveCount != 0) ||
            (spawnedCount >= 6) || gameState == 12) {

            // With all six spawned and none left, levels below the final one run tiers 0-5 and
            // then the boss. At the final level every wave is followed by a boss, and moveBoss
            // advances tier.
            if (aliveCount == 0 && spawnedCount == 6) {
                //next wave or boss battle
                if (tier < 5 && level < 6) {
                    tier++;
                    spawnWave();
                }
                //begin boss mode
                else if (gameState != 12) {
                    gameState = 15;
                    spawnBoss();
                    spawnedCount = 0;
                    frameCount = 0;
                }//else, game over, dead, do nothing
            }
        }
        else {
            // An alien spawns once spawnTimer reaches spawnLimit, or at once when none is alive.
            // Spawning stops after six, and nothing spawns after game over.
            spawnAlien();
        }
    }

    /** Moves and handles collisions of fired alien lasers.*/
    private final void moveLasers() {

        for (laserIndex = 0; laserIndex < 10; laserIndex++) {
            if (laserActive[laserIndex]) {

                laserFrames[laserIndex] = 1 - laserFrames[laserIndex];

                // Enemy lasers fall at twice the ship's speed. Shield contact only removes the
                // laser.
                laserY[laserIndex] += (speed<<1);

                if (shieldOn && laserY[laserIndex] + tileSize >= shipY - halfTile &&
                    laserX[laserIndex] <= shipX + tileSize + halfTile &&
                    laserX[laserIndex] + tileSize >= shipX - halfTile &&
                    laserY[laserIndex] <= shipY + tileSize + halfTile) {

                    laserActive[laserIndex] = false;//hit shield
                }
                else if (!shipDestroyed && laserY[laserIndex] + tileSize >= shipY &&
                    laserX[laserIndex] <= shipX + tileSize &&
                    laserX[laserIndex] + tileSize >= shipX &&
                    laserY[laserIndex] <= shipY + tileSize) {

                    laserActive[laserIndex] = false;

                    //lose life
                    loseLife();
                }

                if (laserY[laserIndex] > boardSize + boardY) {
                    laserActive[laserIndex] = false;
                }
            }
        }
    }

    /** Moves the bonus missile down the board; the ship collects
     * a power up when it touches it.*/
    private final void moveMissile() {
        if (missileFlying) {
            missileFrame++;

            missileY += speed;

            if (missileFrame == 4) {
                missileFrame = 0;
            }

            if (missileY > boardY + boardSize) {
                missileFlying = false;
            }

            //collision with ship, collect bonus
            if (!shipDestroyed && missileY + tileSize >= shipY &&
                missileX <= shipX + tileSize &&
                missileX + tileSize >= shipX &&
                missileY <= shipY + tileSize) {

                missileFlying = false;

                grantBonus();
            }
        }
    }

    /** Moves the boss, handles its collisions and firing, and changes
     * its word when the round timer runs out.*/
    private final void moveBoss() {
        roundTimer++;

        // Phase 0 descends to bottomBound and phase 1 rises to topBound, so the boss swings
        // between them. Shield contact moves the phase 0 to 1, 1 to 2 and 2 to 1; phase 2 has no
        // turning point of its own.
        if ((bossPhase == 0 && bossY >= bottomBound) ||
            (bossPhase == 1 && bossY <= topBound) ) {

            bossPhase = 1 - bossPhase;
            bossDy = 0 - bossDy;
        }

        if (!bossExploding) {

            if (explodeFrame == 4) {
                explodeFrame = 0;
            }

            bossX += bossDx;
            bossY += bossDy;

            if (bossX < boardX || bossX > boardX + boardSize - (tileSize << 1)) {
                bossDx = 0 - bossDx;
                bossX += bossDx;
            }

            if (shieldOn && bossY + (tileSize << 1) >= shipY - halfTile &&
                bossX <= shipX + tileSize + halfTile &&
                bossX + (tileSize << 1) >= shipX - halfTile &&
                bossY <= shipY + tileSize + halfTile) {

                bossDx = 0 - bossDx;
                bossX += bossDx;

                bossDy = 0 - bossDy;
                bossY += bossDy;

                if (bossPhase < 2) {
                    bossPhase++;
                }
                else {
                    bossPhase = 1;
                }
            }
            else if (!shipDestroyed && bossY + (tileSize << 1) >= shipY &&
                bossX <= shipX + tileSize &&
                bossX + (tileSize << 1) >= shipX &&
                bossY <= shipY + tileSize) {
                loseLife();
            }

            // The boss fires with a chance rising with level, but not while a completed code waits
            // to fire.
            if (random.boundedInt(100) <= level && !fireRequested) {
                spawnLaser(0);
            }
        }
        else {
            explodeFrame++;

            // After six explosion frames, a boss below the final level starts the transition, with
            // animSpeed 1 as the first climb step. At the final level each boss ends a tier, and
            // the sixth ends the game in victory. Game over keeps its own screen. All enemy lasers
            // are removed.
            if (explodeFrame == 6) {
                if (gameState != 12) {
                    if (level < 6) {
                        gameState = 11;
                        level++;
                        thrusting = true;
                        animSpeed = 1;
                        tier = 0;
                    }
                    else {
                        //at the last level each wave ends with a boss; after the sixth the game is won
                        tier++;
                        if (tier == 6) {
                            gameState = 16;//end story
                        }
                        else {
                            gameState = 10;//next alien tier!
                            spawnWave();
                        }
                    }
                }

                //else continue to draw dead ship and game over

                bossMode = false;
                frameCount = 0;

                //reset last lasers
                for (laserIndex = 0; laserIndex < 10; laserIndex++) {
                    laserActive[laserIndex] = false;
                }
            }
        }

        // The word changes every 20 + 5 * level frames, 2 s at level 0 and 5 s at level 6 with 100
        // ms frames. A hit moves the change to the next frame.
        if (roundTimer == 20 + (level * 5)) {
            if (level < 6) {
                nextWordId = (level*40) + random.boundedInt(40);
            }
            else {
                nextWordId = (tier*40) + random.boundedInt(40);
            }

            //avoid repeating the current word
            if (nextWordId == bossWordId) {
                // Stepping forward stays inside the group of 40 and wraps from its last entry to
                // its first, e.g. 79 becomes 80 and then 40.
                nextWordId++;

                if (nextWordId % 40 == 0) {
                    nextWordId -= 40;
                }
            }

            bossWordId = nextWordId;

            roundTimer = 0;
            inputBuffer.setLength(0);
            redrawHud = true;

            codeValue = 0;
            // Keypad code: each letter becomes the digit of its phone key, appended in decimal.
            // a-r use 2 + index / 3, so a-c give 2 and p-r give 7; s gives 7, t-v give 8 and w-z
            // give 9. Example: "sun" gives 786. Words must be lowercase a-z. Different words can
            // share a code, such as "aim" and "ain", both 246.
            for (charIndex = 0; charIndex < words[bossWordId].length(); charIndex++) {
                codeValue *= 10;
                charCode = words[bossWordId].charAt(charIndex) - 97;
                if (charCode < 18) {
                    codeValue += (2 + charCode / 3);
                }
                else if (charCode > 21) {
                    codeValue += 9;
                }
                else if (charCode == 18) {
                    codeValue += 7;
                }
                else {//t,u,v
                    codeValue += 8;
                }
            }
        }
    }

    /** Determines user inputs in the main gameState.*/
    public final void keyPressed(int keyCode) {

        switch (gameState) {
            case 3: //switch to main menu
	            gameState = 4;
                drawMenu();
                drawStatus("USE UP DOWN AND SELECT");
	            break;
            case 4:
                handleMenuKey(getGameAction(keyCode));
                break;
            case 5: //quit confirmation
                handleQuitKey(getGameAction(keyCode));
                break;
            case 6:
            case 7:
                gameState = 4;
                menuIndex = 0;
                drawStatus("USE UP DOWN AND SELECT");
                break;
            case 8:
                handleOptionsKey(getGameAction(keyCode));
                break;
            case 9:
            case 11:
                // While paused, any key resumes and star abandons the game for the main menu.
                if (paused) {
                    if (keyCode == KEY_STAR) {
                        gameState = 4;
                    }
                    paused = false;
                    redrawHud = true;
                }
                else {
                    handlePauseKey(keyCode);
                }
                break;
            case 10:
            case 15:
                if (paused) {
                    if (keyCode == KEY_STAR) {
                        gameState = 4;
                    }
                    paused = false;
                    redrawHud = true;
                }
                else {
                    handleGameKey(keyCode);
                }
                break;
            case 12:
            case 16:
                //game over, check for a high score
                graphics.setColor(0x303030);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                recordScore();
                break;
            case 13:
                handleNameKey(keyCode);
                break;
        }
    }

    /** Handles input in the main menu setting the gameState based on the
    user current menu position.*/
    private final void handleMenuKey(int action) {

        switch (action) {

            case UP:
                if (menuIndex > 0) {
                    menuIndex--;
                }
                break;
            case DOWN:
                if (menuIndex < 4) {
                    menuIndex++;
                }
                break;
            case FIRE:
                switch (menuIndex) {
                    case 0:
                        //play game
                        gameState = 9;
                        // resetGame zeroes frameCount, which the level banner counts up.
                        resetGame();

                        //clear old
		                graphics.setColor(0x303030);
		                graphics.fillRect(0, 0, screenWidth, screenHeight);

                        drawStatusBar();
                        drawGame();
                        break;
                    case 1:
                        //TOP
                        gameState = 7;
                        drawScores();
                        drawStatus("PRESS ANY KEY");
                        break;
                    case 2:
                        //options
                        gameState = 8;
                        optionsChanged = false;
                        menuIndex = 0;
                        break;
                    case 3:
                        //help
                        gameState = 6;
                        drawHelp();
                        break;
                    case 4:
                        //quit
                        gameState = 5;
                        // The quit menu opens with NO highlighted.
                        menuIndex = 1;
                        break;
                }
                break;
        }
    }

    /** Handles input in the options menu setting the gameState based on the
    user current menu position.*/
    private final void handleOptionsKey(int action) {

        switch (action) {
            case UP:
                if (menuIndex > 0) {
                    menuIndex--;
                }
                break;
            case DOWN:
                if (menuIndex < optionLabels.length - 1) {
                    menuIndex++;
                }
                break;
            case FIRE:
                switch (menuIndex) {
                    case 0:
                        optionsChanged = true;
                        musicOn = !musicOn;
                        if (musicOn) {
                            playMusic();
                        }
                        else {
                            stopMusic();
                        }
                        break;
                    case 1:
                        optionsChanged = true;
                        vibraOn = !vibraOn;
                        break;
                    case 2:
                        optionsChanged = true;
                        digitMode = !digitMode;
                        break;
                    case 3:
                        // Only changed options are saved. State 14 writes them on the next frame
                        // and returns to the main menu.
                        if (optionsChanged) {
                            gameState = 14;
                            drawStatus("SAVING");
                        }
                        else {
                            gameState = 4;
                        }
                        menuIndex = 0;
                        break;
                }
                break;
        }
    }

    /** Handles input in the quit confirmation menu setting the
    gameState based on the user current menu position.*/
    private final void handleQuitKey(int action) {
        switch (action) {
            case UP:
                if (menuIndex > 0) {
                    menuIndex--;
                }
                break;
            case DOWN:
                if (menuIndex < 1) {
                    menuIndex++;
                }
                break;
            case FIRE:
                switch (menuIndex) {
                    case 0:
                        //quit
                        try {
                            AlienAttack.getInstance().destroyApp(true);
                        }
                        catch (Exception e) {}

                        break;
                    case 1:
                        //back to main menu
	                    gameState = 4;
                        menuIndex = 0;
                        break;
                }
                break;
        }
    }

    /** When playing the main action game, keyCode inputs are interpreted.*/
    private final void handleGameKey(int keyCode) {

        switch (keyCode) {
            case KEY_POUND:
            case KEY_STAR:
                handlePauseKey(keyCode);
                break;
            case KEY_NUM0: //special 0 bonus
                // 0 only arms the bonus; it takes effect in the next drawGame.
                if (bonusReady) {
                    useBonus = true;
                    bonusReady = false;
                }
                break;
            case KEY_NUM1://interpret 1 as backspace
                // 1 clears the whole code, not just one digit.
                inputBuffer.setLength(0);
                targetIndex = -1;
                fireRequested = false;
                redrawHud = true;
                break;
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                //keep the digit only if it continues a target's code
                if (inputBuffer.length() < wordLength) {
                    // keyCode - KEY_NUM0 is the digit's value, and append(int) adds it as decimal
                    // text.
                    inputBuffer.append(keyCode - KEY_NUM0);
                    redrawHud = true;
                }
                else {
                    break;
                }

                if (gameState == 15) {
                    // Against the boss a digit is kept only while the text is still a prefix of
                    // its code and the boss is not exploding.
                    if (bossExploding ||
                        !String.valueOf(codeValue).startsWith(inputBuffer.toString())) {
                        inputBuffer.setLength(inputBuffer.length() - 1);
                        break;
                    }
                }
                else {

                    int candidate;
                    // Each accepted digit retargets to the first live, unhit alien whose code
                    // starts with the typed digits, so the target can switch aliens mid-code. When
                    // two aliens share a code, the lower index is shot.
                    for (candidate = 0; candidate < 6; candidate++) {
                        if (alienActive[candidate] && !alienHit[candidate] &&
                            String.valueOf(alienCodes[candidate]).startsWith(
                                inputBuffer.toString())) {

                            break;
                        }
                    }

                    if (candidate == 6) {
                        inputBuffer.setLength(inputBuffer.length() - 1);
                        redrawHud = true;
                        break;
                    }

                    targetIndex = candidate;
                }
                // A complete code only requests the shot. fireLaser runs in the next drawGame so
                // its line lands on the freshly cleared board.
                if (inputBuffer.length() == wordLength) {
                    fireRequested = true;
                }
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case LEFT:
                        keyState |= LEFT_PRESSED;
                        break;
                    case RIGHT:
                        keyState |= RIGHT_PRESSED;
                        break;
                    case UP:
                        keyState |= UP_PRESSED;
                        break;
                    case DOWN:
                        keyState |= DOWN_PRESSED;
                        break;
                }
                break;


        }
    }

    /** Handles key released with keyCode to improve smoothness.*/
    public final void keyReleased(int keyCode) {

		// Releases are tracked only during play. Entering state 10 zeroes keyState so bits set
		// before a level do not stick.
		if (gameState == 10 || gameState == 15) {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    keyState &= ~LEFT_PRESSED;
                    break;
                case RIGHT:
                    keyState &= ~RIGHT_PRESSED;
                    break;
                case UP:
                    keyState &= ~UP_PRESSED;
                    break;
                case DOWN:
                    keyState &= ~DOWN_PRESSED;
                    break;
            }
        }
    }

    /** Pauses the game.*/
    private final void handlePauseKey(int keyCode) {

        switch (keyCode) {
            case KEY_POUND:
            case KEY_STAR:
                paused = true;

                drawText("GAME PAUSED", centerX - ("GAME PAUSED".length() * halfTile>>1), centerY - halfTile);
                drawText("PRESS STAR TO QUIT", centerX - ("PRESS STAR TO QUIT".length() * halfTile>>1), centerY + halfTile);

                drawStatus("PRESS ANY KEY");
                break;
        }
    }

    /** Handles key entry into the high score table.*/
    private final void handleNameKey(int keyCode) {

        // Multi-tap entry: the same key again within 20 frames (about 2 s) steps the last
        // character through the key's letters, then its digit, then back to the first letter.
        // Example on key 2: A, B, C, 2, A. A different key, or a later press, appends instead.
        // Names hold at most 8 characters.
        charCode = 48;

        letterOffset = keyCode - KEY_NUM2;
        letterA = 'A';
        letterB = 'A';
        letterC = 'A';


        switch (keyCode) {
            // The formula gives 'A' + 18 = S for key 8, but key 7 carries four letters, so key 8
            // starts one later at T. It then falls through to share the cycling below.
            case KEY_NUM8:
                letterA = (char)('A' + (letterOffset * 3) + 1);
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:

                if (keyCode != KEY_NUM8) {
                    letterA = (char)('A' + (letterOffset * 3));
                }

                letterB = (char)(letterA + 1);
                letterC = (char)(letterB + 1);

                // With the buffer full, a quick press of a different key takes the second branch
                // and overwrites the last character with this key's first letter. A press after 20
                // frames does nothing.
                if (inputBuffer.length() < 8 && (cursorBlink >= 20 || lastKey != keyCode)) {
                    inputBuffer.append(letterA);
                    cursorBlink = 0;
                }
                else if  (cursorBlink < 20) {

                    charCode = inputBuffer.charAt(inputBuffer.length() - 1);
                    inputBuffer.setLength(inputBuffer.length() - 1);

                    if (charCode == letterA || charCode == letterB) {
                        inputBuffer.append((char)(charCode + 1));
                    }
                    else if (charCode == letterC) {
                        inputBuffer.append(keyCode - KEY_NUM0);
                    }
                    else {
                        inputBuffer.append(letterA);
                    }
                    cursorBlink = 0;
                }
                break;
            case KEY_NUM1:
                if (inputBuffer.length() < 8) {
                    // 1 always appends the digit 1 and never cycles.
                    inputBuffer.append(1);
                    cursorBlink = 0;
                }
                break;
            // Key 7 cycles P, Q, R, S, 7.
            case KEY_NUM7:
                if (inputBuffer.length() < 8 &&
                    (cursorBlink >= 20 || lastKey != keyCode)) {
                    inputBuffer.append('P');
                    cursorBlink = 0;
                }
                else if  (cursorBlink < 20) {
                   charCode = inputBuffer.charAt(inputBuffer.length() - 1);
                   inputBuffer.setLength(inputBuffer.length() - 1);
                   if (charCode == 'P' || charCode == 'Q' || charCode == 'R') {
                       inputBuffer.append((char)(charCode + 1));
                   }
                   else if (charCode == 'S') {
                       inputBuffer.append(7);
                   }
                   else {
                       inputBuffer.append('P');
                   }
                   cursorBlink = 0;
               }

               break;
           // Key 9 cycles W, X, Y, Z, 9.
           case KEY_NUM9:
               if (inputBuffer.length() < 8 && (cursorBlink >= 20 || lastKey != keyCode)) {
                   inputBuffer.append('W');
                   cursorBlink = 0;
               }
               else if  (cursorBlink < 20) {
                   charCode = inputBuffer.charAt(inputBuffer.length() - 1);
                   inputBuffer.setLength(inputBuffer.length() - 1);
                   if (charCode == 'W' || charCode == 'X' || charCode == 'Y') {
                       inputBuffer.append((char)(charCode + 1));
                   }
                   else if (charCode == 'Z') {
                       inputBuffer.append(9);
                   }
                   else {
                       inputBuffer.append('W');
                   }
                   cursorBlink = 0;
               }

               break;
           case KEY_NUM0://space, or 0 on a repeated press
               if (inputBuffer.length() < 8 && (cursorBlink >= 20 || lastKey != keyCode)) {
                   inputBuffer.append(' ');
                   cursorBlink = 0;
               }
               else if  (cursorBlink < 20) {
                   charCode = inputBuffer.charAt(inputBuffer.length() - 1);
                   inputBuffer.setLength(inputBuffer.length() - 1);
                   if (charCode == ' ') {
                       inputBuffer.append('0');
                   }
                   else {
                       inputBuffer.append(' ');
                   }
                   cursorBlink = 0;
               }
               break;
           default:
                switch (getGameAction(keyCode)) {
                    case FIRE:
                        // The name may be empty. saveScores writes an empty name as "", which
                        // loadScores reads back as an unused slot.
                        pilotNames[newScoreSlot] = inputBuffer.toString();
                        drawStatus("SAVING");
                        gameState = 14;
                        break;
                    case LEFT:

                        if (inputBuffer.length() > 0) {
                            inputBuffer.setLength(inputBuffer.length() - 1);
                            cursorBlink = 0;
                        }
                        break;
                }
                break;
        }
        // Every key updates lastKey, so LEFT or FIRE also ends a multi-tap run.
        lastKey = keyCode;
    }

    /** Initializes a new game.*/
    private final void resetGame() {
        //player always starts in center
        shipX = (screenWidth >> 1) - halfTile;
        shipY = boardY + (boardSize - tileSize);
        shipFrame = 0;
        shipDestroyed = false;

        //lasers needs to go back to start
        for (laserIndex = 0; laserIndex < 10; laserIndex++) {
            laserActive[laserIndex] = false;
        }

        // -1 means no alien is targeted.
        targetIndex = -1;
        fireRequested = false;
        redrawHud = true;

        missileFlying = false;
        hitStreak = 0;
        useBonus = false;
        bonusReady = false;

        tier = 0;
        level = 0;

        shipVisible = true;
        bossMode = false;
        score = 0;
        lives = 3;
        keyState = 0;
        shieldTimer = 0;
        shieldOn = false;
        bonusTimer = 0;

        frameCount = 0;

        inputBuffer.setLength(0);

    }

    /** Prepares a new wave of six aliens with their words and movement.*/
    private final void spawnWave() {

        // All six aliens start from one random column, one tile above the board and heading the
        // same way, so they come in as a line spaced by the spawn interval.
        spawnX = boardX + (random.boundedInt(12) * tileSize);
        spawnDx = random.boundedInt(2) == 0 ? -speed : speed;

        for (alienIndex = 0; alienIndex < 6; alienIndex++) {

            alienActive[alienIndex] = false;
            alienHit[alienIndex] = false;
            alienDx[alienIndex] = spawnDx;
            alienX[alienIndex] = spawnX;
            alienY[alienIndex] = boardY - tileSize;
            alienFrames[alienIndex] = 0;
            // words holds six groups of 40, group g holding words of 3 + g letters. level * 40
            // plus 0-39 therefore picks words whose length equals wordLength. At the final level
            // tier chooses the group instead.
            if (level < 6) {
                alienWordIds[alienIndex] = (level*40) + random.boundedInt(40);
            }
            else {
                alienWordIds[alienIndex] = (tier*40) + random.boundedInt(40);
            }

            //avoid spawning same exact code
            if (alienIndex > 0 && alienWordIds[alienIndex] == alienWordIds[alienIndex-1]) {

                // A clash with the previous alien's word steps back one entry, wrapping from the
                // group's first entry to its last, e.g. 40 becomes 79. Only neighbours are
                // compared, so a word can still appear twice in a wave.
                if (alienWordIds[alienIndex] % 40 > 0) {
                    alienWordIds[alienIndex]--;
                }
                else {
                    alienWordIds[alienIndex] += 39;
                }
            }

            alienDy[alienIndex] = speed;
            alienBounces[alienIndex] = 0;
        }

        // Aliens arrive spawnLimit + 1 frames apart, because spawnTimer restarts at -1 and
        // moveAliens counts it up before testing. That is 28 frames in tier 0 and 13 in tier 5.
        spawnLimit = 27-(tier * 3);
        aliveCount = 0;
        spawnedCount = 0;
        spawnTimer = -1;
        bonusSlot = random.boundedInt(6);

        if (level < 6) {
            wordLength = 3 + level;

        }
        else {
            wordLength = 3 + tier;
        }
    }

    /** Activates the next alien of the wave and computes its number code.*/
    private final void spawnAlien() {

        // Aliens activate in index order; spawnedCount is both the next index and the count so
        // far.
        alienActive[spawnedCount] = true;

        alienCodes[spawnedCount] = 0;
        // Same keypad code as the boss word, e.g. "ace" gives 223.
        for (charIndex = 0; charIndex < words[alienWordIds[spawnedCount]].length(); charIndex++) {
            alienCodes[spawnedCount] *= 10;
            charCode = words[alienWordIds[spawnedCount]].charAt(charIndex) - 97;
            if (charCode < 18) {
                alienCodes[spawnedCount] += (2 + charCode / 3);
            }
            else if (charCode > 21) {
                alienCodes[spawnedCount] += 9;
            }
            else if (charCode == 18) {
                alienCodes[spawnedCount] += 7;
            }
            else {//t,u,v
                alienCodes[spawnedCount] += 8;
            }
        }


        spawnTimer = -1;
        spawnedCount++;
        aliveCount++;

    }

    /** Fires an enemy alien laser.
    @param index the index of the firing alien in the aliens array (or 0 for boss).*/
    private final void spawnLaser(int index) {

        // Takes the first of ten free slots. With all ten in flight the shot is dropped.
        for (laserIndex = 0; laserIndex < 10 && laserActive[laserIndex]; laserIndex++) {}

        if (laserIndex < 10) {
            if (gameState == 15) {
                laserX[laserIndex] = bossX + halfTile;//x
                laserY[laserIndex] = bossY + tileSize;//y
            }
            else {
                laserX[laserIndex] = alienX[index] - (halfTile>>1);//x
                laserY[laserIndex] = alienY[index] + halfTile;//y
            }
            laserFrames[laserIndex] = 0;
            laserActive[laserIndex] = true;
        }
    }

    /** Grants a random power up: shield, extra life,
     * the 0 key bonus or the double laser.*/
    private final void grantBonus() {
        // Timed power-ups last 200 frames, 20 s at 100 ms per frame. Lives cap at 5, and a sixth
        // gives a shield instead. A second 0 bonus while one is held becomes the double laser.
        switch (random.boundedInt(4)) {
            case 0://shield
                shieldTimer = 200;
                shieldOn = true;
                break;
            case 1://inc life up to 5
                if (lives < 5) {
                    lives++;
                }
                else {
                    shieldTimer = 200;
                    shieldOn = true;
                }
                break;
            case 2://0 key bonus, or double laser if already held
                if (!bonusReady) {
                    bonusReady = true;
                }
                else {
                    bonusTimer = 200;
                }
                break;
            case 3://double laser
                bonusTimer = 200;
                break;
        }
        redrawHud = true;
    }

    /** Spawns the boss alien after the waves of a level are cleared.*/
    private final void spawnBoss() {

        bossExploding = false;
        bossMode = true;

        bossDx = random.boundedInt(2) == 0 ? -speed : speed;
        // The boss is two tiles wide, so its column comes from 11 rather than 12.
        bossX = boardX + (random.boundedInt(11) * tileSize);
        bossY = boardY - (tileSize<<1);

        explodeFrame = 0;

        if (level < 6) {
            bossWordId = (level*40) + random.boundedInt(40);
        }
        else {
            bossWordId = (tier*40) + random.boundedInt(40);
        }

        codeValue = 0;
        for (charIndex = 0; charIndex < words[bossWordId].length(); charIndex++) {
            codeValue *= 10;
            charCode = words[bossWordId].charAt(charIndex) - 97;
            if (charCode < 18) {
                codeValue += (2 + charCode / 3);
            }
            else if (charCode > 21) {
                codeValue += 9;
            }
            else if (charCode == 18) {
                codeValue += 7;
            }
            else {//t,u,v
                codeValue += 8;
            }
        }

        bossDy = speed;
        bossPhase = 0;//start out moving down

        // The first moveBoss tick makes roundTimer 0, so the first word stays for a full period.
        roundTimer = -1;
    }

    /** The user has been hit by an enemy; starts the ship explosion and takes a life.*/
    private final void loseLife() {
        if (vibraOn) {
            display.vibrate(500);
        }

        shipDestroyed = true;
        shipFrame = 0;
        inputBuffer.setLength(0);
        thrusting = false;
        lives--;
        // At zero lives the game-over state starts at once. The explosion still plays, and aliens
        // keep drawing under the message.
        if (lives == 0) {
            gameState = 12;
        }

        redrawHud = true;
    }

    /** If the players score qualifies for Top Ranking,
    show the Highscore table, replacing name and or score.*/
    private final void recordScore() {
        
        // Insertion into the top five: lower scores shift down one slot and the fifth drops off. A
        // tie goes below the existing equal score. Example: with 50, 40, 30, 20, 10, a score of 35
        // moves 30 and 20 down, drops 10 and takes slot 2. A score of 0 never qualifies.
        scoreIndex = 4;

        if (score > pilotScores[scoreIndex] && score > 0) {

            for (scoreIndex = scoreIndex - 1;
                scoreIndex >= 0 && score > pilotScores[scoreIndex];
                scoreIndex--) {
                pilotScores[scoreIndex + 1] = pilotScores[scoreIndex];
                pilotNames[scoreIndex + 1] = pilotNames[scoreIndex];
            }
            newScoreSlot = scoreIndex + 1;//need to reference outside loop
            pilotScores[newScoreSlot] = score;

            inputBuffer.setLength(0);
            gameState = 13;
            // lastKey of -1 makes the first name key append rather than cycle.
            lastKey = -1;
            cursorBlink = 0;
            // The slot's name stays null until FIRE, so drawScores shows the typed text in its
            // place.
            pilotNames[newScoreSlot] = null;
        }
        else {
            gameState = 7;//display score table
        }
    }
}
