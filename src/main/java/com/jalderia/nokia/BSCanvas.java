package com.jalderia.nokia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

/**
 * The full-screen game canvas. It hands its commands to the commandListener that BSMenu sets, and
 * loads the game's texts from /Language.txt: one entry per line, the font code, a space, then the
 * text.
 */
public abstract class BSCanvas extends Canvas {
    public static final Command DISPLAY_CANVAS = new Command("Canvas", Command.SCREEN, 1);
    public static final Command DISPLAY_MENU = new Command("Menu", Command.SCREEN, 1);
    public static final Command LEVEL_ENDED = new Command("Level ended", Command.SCREEN, 1);
    public static final Command GAME_ENDED = new Command("Game ended", Command.SCREEN, 1);
    /**
     * These are the Sound and Vibration settings, which BSMenu sets.
     */
    static boolean soundOn = true;
    static boolean vibrationOn = true;
    private static Random random = new Random();
    protected CommandListener commandListener;
    protected int score;
    protected boolean paused;
    public String[] langT;
    protected int[] langA;

    public BSCanvas() {
        this.setFullScreenMode(true);
        Vector lines = new Vector();
        try {
            InputStream in = this.getClass().getResourceAsStream("/Language.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (Exception e) {
            // no texts
        }
        this.langT = new String[lines.size()];
        this.langA = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            String entry = (String) lines.elementAt(i);
            int space = entry.indexOf(' ');
            this.langA[i] = Integer.parseInt(entry.substring(0, space));
            this.langT[i] = entry.substring(space + 1);
        }
    }

    /**
     * The code is a sum of Font constants: face (0, 32 or 64), style (bits 1, 2 and 4) and size
     * (0, 8 or 16).
     */
    public Font getFont(int code) {
        return Font.getFont(code & 96, code & 7, code & 24);
    }

    public static void playSound(Sound sound) {
        if (soundOn) {
            sound.play(1);
        }
    }

    public static void vibrate(int frequency, int duration) {
        if (vibrationOn) {
            DeviceControl.startVibra(frequency, duration);
        }
    }

    /**
     * This gives 0 to n - 1.
     */
    public static int getRandom(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    public abstract void startGame(int difficulty, Gauge gauge);

    public abstract void nextLevel(Gauge gauge);

    public abstract void loadGame(byte[] bytes, Gauge gauge) throws Exception;

    public abstract byte[] saveGame(Gauge gauge);

    public abstract void start();

    public abstract void stop();
}
