import com.jalderia.nokia.BSCanvas;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs DiamondMine2 in MicroEmulator's headless mode, once per test JVM, and plays it as a player
 * does: keys on the canvas, selections in the menus through their command listeners. The game's
 * state is read from the canvas's fields.
 */
class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_RIGHT = -7;
    static final int EASY = 0, NORMAL = 1, HARD = 2;
    static DiamondMine2 midlet;
    static DisplayAccess access;
    static Displayable firstScreen;

    static void start() {
        if (midlet == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "DiamondMine2"});
            midlet = (DiamondMine2) MIDletBridge.getCurrentMIDlet();
            access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            waitFor("the first screen", () -> current() != null);
            firstScreen = current();
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static BSCanvas canvas() {
        return (BSCanvas) get(midlet, "canvas");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) {
        waitFor(what, condition, 15000);
    }

    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Picks the entry with this label in the List on screen, through its command listener.
     */
    static void select(String label) {
        waitFor(label + " on screen", () -> current() instanceof List && indexOf((List) current(), label) >= 0);
        List list = (List) current();
        list.setSelectedIndex(indexOf(list, label), true);
        access.commandAction(List.SELECT_COMMAND, list);
    }

    static void command(Command command, Displayable displayable) {
        access.commandAction(command, displayable);
    }

    /**
     * Hands one of the canvas's own commands to its listener, as the canvas does.
     */
    static void canvasCommand(Command command) {
        ((CommandListener) get(canvas(), "commandListener")).commandAction(command, canvas());
    }

    /**
     * Chooses the command with this label on the screen shown, as its soft key does.
     */
    static void command(String label) {
        try {
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            Vector commands = (Vector) getCommands.invoke(current());
            for (int i = 0; i < commands.size(); i++) {
                if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                    command((Command) commands.elementAt(i), current());
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no command " + label);
    }

    static int indexOf(List list, String label) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    static boolean onMainMenu() {
        return current() instanceof List && indexOf((List) current(), "New Game") >= 0;
    }

    static void waitForMainMenu() {
        waitFor("the main menu", () -> onMainMenu());
    }

    static void backToMainMenu() {
        if (!onMainMenu()) {
            canvasCommand(BSCanvas.GAME_ENDED);
            waitForMainMenu();
        }
    }

    /**
     * New Game at this difficulty; a level other than 0 is then reached the way the game reaches
     * the next level.
     */
    static void play(int level, int difficulty) {
        start();
        backToMainMenu();
        select("New Game");
        select(new String[]{"Easy", "Normal", "Hard"}[difficulty]);
        waitForLevel();
        if (level > 0) {
            set("currentLevel", level - 1);
            canvasCommand(BSCanvas.LEVEL_ENDED);
            waitFor("level " + level, () -> integer("currentLevel") == level && current() == canvas());
            waitForLevel();
        }
    }

    static void waitForLevel() {
        waitFor("the canvas", () -> current() instanceof Canvas);
        waitFor("the banner to end", () -> !bool("start"));
    }

    static void press(int key) {
        access.keyPressed(key);
    }

    static void release(int key) {
        access.keyReleased(key);
    }

    /**
     * One tile's move: the key is held until the miner starts to move, then let go. Returns false
     * when nothing let him move.
     */
    static boolean step(int key) {
        int x = integer("pXPos"), y = integer("pYPos");
        press(key);
        long end = System.currentTimeMillis() + 400;
        try {
            while (integer("pXPos") == x && integer("pYPos") == y && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        release(key);
        waitFor("the miner on a tile", () -> bool("pInTile") && integer("pXPos") % 10 == 0 && integer("pYPos") % 10 == 0);
        return integer("pXPos") != x || integer("pYPos") != y;
    }

    /**
     * Whether a text box (white, with black text) is drawn in the middle of the screen, where the
     * map of level 0 is dirt.
     */
    static boolean textShown() {
        int[] row = new int[40];
        screen().getRGB(row, 0, 40, 68, 108, 40, 1);
        for (int i = 0; i < row.length; i++) {
            if ((row[i] & 0xFFFFFF) == 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * The canvas as it paints itself now.
     */
    static Image screen() {
        Image image = Image.createImage(176, 220);
        try {
            Method paint = canvas().getClass().getDeclaredMethod("paint", Graphics.class);
            paint.setAccessible(true);
            paint.invoke(canvas(), image.getGraphics());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return image;
    }

    /**
     * Whether the middle of this tile is painted white, as empty ground is.
     */
    static boolean blankOnScreen(int x, int y) {
        int[] pixel = new int[1];
        screen().getRGB(pixel, 0, 1, integer("xOffSet") + x * 10 + 5, integer("yOffSet") + y * 10 + 5, 1, 1);
        return (pixel[0] & 0xFFFFFF) == 0xFFFFFF;
    }

    static int[] tile() {
        return new int[]{integer("pXPos") / 10, integer("pYPos") / 10};
    }

    static int levelTile(int x, int y) {
        return ((int[][][]) field("level"))[y][x][0];
    }

    static Object field(String name) {
        return get(canvas(), name);
    }

    static int integer(String name) {
        return ((Integer) field(name)).intValue();
    }

    static boolean bool(String name) {
        return ((Boolean) field(name)).booleanValue();
    }

    static Object get(Object object, String name) {
        try {
            return find(object, name).get(object);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, int value) {
        try {
            find(canvas(), name).setInt(canvas(), value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field find(Object object, String name) throws NoSuchFieldException {
        for (Class c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
