/*
 * Drives the MIDlet's screens the way a player does, then checks which screen is current and the
 * canvas's fields. The tests share one emulator and one in-memory record store per JVM, so most
 * start from the main menu through play or backToMainMenu, and the no-save test empties the store
 * itself. Sound and vibration are seen only as text the emulator prints, captured by swapping
 * System.out.
 */
import com.jalderia.dm2.nokia.DiamondMine2Canvas;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The MIDlet's menus, the loading screen, saving, settings and pause, on the game's level 0.
 */
public class MenusTest extends Emulator {

    static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    @Test
    public void theEmulatorStartsOnTheMainMenu() {
        start();
        assertArrayEquals(new String[]{"New Game", "Continue", "Settings", "Exit"}, entries((List) firstScreen));
    }

    @Test
    public void newGameShowsTheLoadingGaugeThenLevelOneAtTheChosenDifficulty() {
        start();
        backToMainMenu();
        select("New Game");
        waitFor("the difficulties", () -> indexOf((List) current(), "Easy") >= 0);
        assertArrayEquals(new String[]{"Easy", "Normal", "Hard"}, entries((List) current()));
        // The gauge is zeroed before the choice, and load fills it only for load and save jobs, so
        // the 100 checked below must come from startGame.
        Gauge gauge = (Gauge) get(midlet, "gauge");
        gauge.setValue(0);
        select("Hard");
        waitFor("the canvas", () -> current() == canvas());
        assertEquals("the loading gauge ran to its end", 100, gauge.getValue());
        assertEquals(0, integer("currentLevel"));
        assertTrue(bool("start"));
        // langT[2] is the text from the third line of Language.txt.
        assertEquals("Level ", canvas().langT[2]);
        assertTrue("the banner shows", textShown());
        waitForLevel();
        assertFalse(textShown());
        // Index 4 of a spider's row is read as its speed, per the message.
        assertEquals("spider speed on Hard", 3, ((int[][]) field("spiders"))[0][4]);
    }

    @Test
    public void theRightSoftKeyOpensTheInGameMenu() {
        play(0, NORMAL);
        press(SOFT_RIGHT);
        waitFor("the in-game menu", () -> current() instanceof List && indexOf((List) current(), "Resume") >= 0);
        // Compared with BSMenu's four entries, the extra "Restart Level" at index 1 is one that
        // the game inserts itself.
        assertArrayEquals(new String[]{"Resume", "Restart Level", "Save Game", "Settings", "Main Menu"}, entries((List) current()));
        select("Resume");
        waitFor("the game", () -> current() == canvas());
        assertTrue("the game goes on", step(RIGHT));
        press(SOFT_RIGHT);
        select("Restart Level");
        // The game starts with 5 lives (see the save test), so a restart costs one.
        waitFor("a life lost", () -> integer("pLives") == 4);
        waitFor("the level to start again", () -> bool("start"));
        // The miner is back at (1, 1), and the tile he walked onto reads 10 again, where the save
        // test finds 0 after walking.
        assertArrayEquals(new int[]{1, 1}, tile());
        assertEquals(10, levelTile(2, 1));
        waitForLevel();
        press(SOFT_RIGHT);
        select("Main Menu");
        waitForMainMenu();
    }

    /**
     * Two steps right bring the miner to (3, 1); the step after the save collects the diamond at
     * column 4, and Continue has to undo that step.
     */
    @Test
    public void saveGameKeepsTheGameAndContinueBringsItBack() {
        play(0, NORMAL);
        step(RIGHT);
        step(RIGHT);
        press(SOFT_RIGHT);
        select("Save Game");
        waitFor("the game", () -> current() == canvas());
        int[][] spiders = (int[][]) field("spiders");
        // clone copies the row, so the spider's later moves do not change this snapshot.
        int[] spider = (int[]) spiders[0].clone();
        step(RIGHT);
        assertEquals(1, integer("pDiamonds"));
        press(SOFT_RIGHT);
        select("Main Menu");
        select("Continue");
        // pXPos is in pixels, 10 per tile, so 30 means column 3.
        waitFor("the saved game", () -> current() == canvas() && integer("pXPos") == 30);
        assertArrayEquals(new int[]{3, 1}, tile());
        assertEquals(0, levelTile(2, 1));
        assertEquals(40, levelTile(4, 1));
        assertEquals(0, integer("pDiamonds"));
        assertEquals(5, integer("pLives"));
        assertArrayEquals(spider, ((int[][]) field("spiders"))[0]);
        waitForLevel();
        // The diamond restored by the load can be collected again.
        assertTrue(step(RIGHT));
        assertEquals(1, integer("pDiamonds"));
    }

    /**
     * Level 28, test data: the miner with a rock beside him over a shaft 17 tiles deep.
     * <pre>
     * #####
     * #Po #
     * ### #  (17 rows)
     * #####
     * </pre>
     */
    @Test
    public void aGameSavedWhileARockFallsComesBackWithTheRockFallingAndNoCopyLeftBehind() {
        // Stepping right pushes the rock into the shaft, so the save happens while it falls.
        play(28, EASY);
        step(RIGHT);
        press(SOFT_RIGHT);
        select("Save Game");
        waitFor("the game", () -> current() == canvas());
        Vector falling = (Vector) field("fallingObjects");
        assertEquals("saved while the rock fell", 1, falling.size());
        // Index 2 of the falling entry is taken as the rock's row when it was saved.
        int row = ((int[]) falling.elementAt(0))[2];
        press(SOFT_RIGHT);
        select("Main Menu");
        select("Continue");
        waitFor("the saved game", () -> current() == canvas());
        assertEquals(1, ((Vector) field("fallingObjects")).size());
        waitForLevel();
        step(UP);
        // The shaft runs from row 2 to row 18, so the rock lands on row 18.
        waitFor("the rock to land", () -> levelTile(3, 18) == 30 && ((Vector) field("fallingObjects")).isEmpty());
        assertFalse(blankOnScreen(3, 18));
        // If the restored game had left a copy at the saved row, that tile would not paint white.
        assertTrue("nothing left where the rock was saved", blankOnScreen(3, row));
    }

    @Test
    public void continueWithNoSavedGameSaysSoAndTheMainMenuStays() throws Exception {
        start();
        backToMainMenu();
        // Earlier tests in the same JVM may have saved a game in the shared memory store, so every
        // store is deleted first.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        select("Continue");
        // commandAction shows the alert at once, and dismissing it leads to the main menu set as
        // the next screen.
        assertTrue(current() instanceof Alert);
        command(Alert.DISMISS_COMMAND, current());
        waitForMainMenu();
    }

    @Test
    public void settingsOffSilencesSoundAndVibration() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            start();
            backToMainMenu();
            select("Settings");
            // Choice 1 is Off for both settings.
            setSoundAndVibration(1);
            waitForMainMenu();
            play(0, EASY);
            // Capture starts only after the game has begun, so only the restart's output is
            // checked.
            System.setOut(new PrintStream(printed, true));
            press(SOFT_RIGHT);
            select("Restart Level");
            waitFor("a life lost", () -> integer("pLives") == 4);
            // With both settings Off, losing a life prints nothing.
            assertEquals("", printed.toString());
            waitFor("the level to start again", () -> bool("start"));
            waitForLevel();
            press(SOFT_RIGHT);
            select("Settings");
            setSoundAndVibration(0);
            // Back on the settings form returns to the in-game menu that opened it, so Restart
            // Level can be selected without reopening the menu.
            select("Restart Level");
            waitFor("a life lost", () -> integer("pLives") == 3);
            assertTrue(printed.toString().contains("Sound:"));
            assertTrue(printed.toString().contains("Vibra:"));
            waitFor("the level to start again", () -> bool("start"));
        } finally {
            // System.out is restored even when an assertion fails.
            System.setOut(out);
        }
    }

    static void setSoundAndVibration(int choice) {
        waitFor("the settings", () -> current() instanceof Form);
        Form form = (Form) current();
        // The form must offer both settings, in this order, because the helper addresses its items
        // by index.
        assertEquals("Sound", form.get(0).getLabel());
        assertEquals("Vibration", form.get(1).getLabel());
        ((ChoiceGroup) form.get(0)).setSelectedIndex(choice, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(choice, true);
        command("Back");
    }

    @Test
    public void aPausedGameStopsShowsPausedAndGoesOnAfterResume() throws Exception {
        play(0, EASY);
        assertTrue(step(RIGHT));
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // pauseApp records the canvas as the current screen, sets paused and stops the game
        // thread.
        access.pauseApp();
        waitFor("the game to stop", () -> !((Thread) field("gameThread")).isAlive());
        access.startApp();
        waitFor("the game's screen", () -> current() == canvas());
        // startApp restores the canvas, but paused stays set, so the paused text shows and the
        // miner cannot move.
        assertTrue("the paused text", textShown());
        assertFalse(step(RIGHT));
        press(SOFT_RIGHT);
        // Opening the menu sent DISPLAY_MENU, which cleared paused, so Resume brings back a
        // running game.
        select("Resume");
        waitFor("the game", () -> current() == canvas());
        assertFalse(textShown());
        assertTrue(step(RIGHT));
    }

    /**
     * The host may run the canvas's showNotify straight after its hideNotify, as when the next
     * level loads quickly. A game thread that has just seen the stop is not counted on to go on.
     */
    @Test
    public void aCanvasHiddenAndAtOnceShownAgainKeepsItsGameGoing() throws Exception {
        play(0, NORMAL);
        DiamondMine2Canvas canvas = (DiamondMine2Canvas) canvas();
        // Two hundred quick hide-and-show pairs make it likely that one pair lands while the game
        // thread is seeing the stop.
        for (int i = 0; i < 200; i++) {
            canvas.hideNotify();
            canvas.showNotify();
            Thread.sleep(5);
            assertTrue("the game thread goes on", ((Thread) field("gameThread")).isAlive());
        }
    }
}
