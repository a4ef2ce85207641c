/*
 * Serves as the game's MIDlet and as the command listener for the canvas, all three lists and the
 * settings form, so commandAction first tells commands apart by the command object and then by the
 * screen that sent it. The settings array passed in is kept and written back to, and applySettings
 * copies it into BSCanvas's static sound and vibration flags. New game, next level, Continue and
 * Save Game all go through load, which shows the gauge screen and runs the canvas's matching
 * method on a new thread. Continue and Save Game use a store that holds one record.
 */
package com.jalderia.nokia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The MIDlet with the game's menus. It is the canvas's command listener, shows the loading screen
 * while the canvas loads, starts or saves a game, and keeps the saved game in a record store.
 */
public class BSMenu extends MIDlet implements CommandListener {
    private static final String NEW_GAME = "New Game";
    private static final String CONTINUE = "Continue";
    private static final String SETTINGS = "Settings";
    private static final String EXIT = "Exit";
    private static final String RESUME = "Resume";
    private static final String SAVE_GAME = "Save Game";
    private static final String MAIN_MENU = "Main Menu";
    private static final String[] ON_OFF = {"On", "Off"};
    private static final String RECORD_STORE = "SavedGame";
    private static final int NEW_GAME_JOB = 0;
    private static final int NEXT_LEVEL_JOB = 1;
    private static final int LOAD_JOB = 2;
    private static final int SAVE_JOB = 3;
    protected BSCanvas canvas;
    protected Display display;
    protected List canvasMenu;
    private List mainMenu;
    private List difficultyMenu;
    private Form loadingForm;
    private Gauge gauge;
    private Form settingsForm;
    private ChoiceGroup soundChoice;
    private ChoiceGroup vibrationChoice;
    private Command back;
    private Displayable settingsReturn;
    private Displayable pausedScreen;
    /**
     * The caller's array is kept, not copied. Index 0 is sound and index 1 is vibration, each 0
     * for On or 1 for Off, in the order of ON_OFF; applySettings reads both entries even when a
     * setting is not offered, so the array needs at least two.
     */
    private int[] settings;

    /**
     * sound and vibration say whether each setting is offered; settings[0] and settings[1] hold
     * their choices, 0 for On and 1 for Off.
     */
    public BSMenu(BSCanvas canvas, boolean sound, boolean vibration, int[] settings) {
        this.canvas = canvas;
        this.settings = settings;
        this.display = Display.getDisplay(this);
        // The canvas's own commands, such as DISPLAY_MENU from its soft key, reach commandAction
        // through this field.
        canvas.commandListener = this;
        this.back = new Command("Back", Command.BACK, 1);
        this.mainMenu = new List("Diamond Mine 2", List.IMPLICIT, new String[]{NEW_GAME, CONTINUE, SETTINGS, EXIT}, null);
        this.mainMenu.setCommandListener(this);
        this.difficultyMenu = new List(NEW_GAME, List.IMPLICIT, new String[]{"Easy", "Normal", "Hard"}, null);
        this.difficultyMenu.addCommand(this.back);
        this.difficultyMenu.setCommandListener(this);
        this.canvasMenu = new List("Menu", List.IMPLICIT, new String[]{RESUME, SAVE_GAME, SETTINGS, MAIN_MENU}, null);
        this.canvasMenu.setCommandListener(this);
        this.gauge = new Gauge("Loading", false, 100, 0);
        this.loadingForm = new Form("Diamond Mine 2");
        this.loadingForm.append(this.gauge);
        this.settingsForm = new Form(SETTINGS);
        if (sound) {
            this.soundChoice = new ChoiceGroup("Sound", Choice.EXCLUSIVE, ON_OFF, null);
            // The stored value is used directly as the choice index, so it must be 0 or 1.
            this.soundChoice.setSelectedIndex(settings[0], true);
            this.settingsForm.append(this.soundChoice);
        }
        if (vibration) {
            this.vibrationChoice = new ChoiceGroup("Vibration", Choice.EXCLUSIVE, ON_OFF, null);
            this.vibrationChoice.setSelectedIndex(settings[1], true);
            this.settingsForm.append(this.vibrationChoice);
        }
        this.settingsForm.addCommand(this.back);
        this.settingsForm.setCommandListener(this);
        // Brings the static flags into line with the stored settings before any sound can play.
        this.applySettings();
    }

    /**
     * Entries from index onward move one place later. The new label matches none of the labels
     * tested in commandAction, so selecting it does nothing in that method.
     */
    public void insertInGameString(String s, int index) {
        this.canvasMenu.insert(index, s, null);
    }

    private void applySettings() {
        // Index 0 of ON_OFF is On, so a stored 0 turns the feature on and 1 turns it off.
        BSCanvas.soundOn = this.settings[0] == 0;
        BSCanvas.vibrationOn = this.settings[1] == 0;
    }

    protected void startApp() {
        // At launch nothing has been paused, so the main menu shows; after pauseApp, the screen
        // that was current then is restored once and forgotten.
        if (this.pausedScreen == null) {
            this.display.setCurrent(this.mainMenu);
        } else {
            this.display.setCurrent(this.pausedScreen);
            this.pausedScreen = null;
        }
    }

    protected void pauseApp() {
        this.pausedScreen = this.display.getCurrent();
        // The flag stays set after the app resumes and is cleared only when the canvas sends
        // DISPLAY_MENU, so a resumed game stays paused until the player opens the in-game menu.
        this.canvas.paused = true;
        this.canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.stop();
    }

    public void commandAction(Command command, Displayable displayable) {
        // The four canvas commands are static and are matched by identity before any check of the
        // displayable.
        if (command == BSCanvas.DISPLAY_CANVAS) {
            this.display.setCurrent(this.canvas);
        } else if (command == BSCanvas.DISPLAY_MENU) {
            this.canvas.paused = false;
            this.display.setCurrent(this.canvasMenu);
        } else if (command == BSCanvas.LEVEL_ENDED) {
            this.load(NEXT_LEVEL_JOB, 0, null);
        } else if (command == BSCanvas.GAME_ENDED) {
            this.display.setCurrent(this.mainMenu);
        } else if (displayable == this.settingsForm) {
            if (this.soundChoice != null) {
                this.settings[0] = this.soundChoice.getSelectedIndex();
            }
            if (this.vibrationChoice != null) {
                this.settings[1] = this.vibrationChoice.getSelectedIndex();
            }
            this.applySettings();
            this.display.setCurrent(this.settingsReturn);
        } else if (displayable == this.difficultyMenu) {
            if (command == this.back) {
                this.display.setCurrent(this.mainMenu);
            } else {
                // The list index is the difficulty: 0 Easy, 1 Normal, 2 Hard.
                this.load(NEW_GAME_JOB, this.difficultyMenu.getSelectedIndex(), null);
            }
        } else if (command == List.SELECT_COMMAND && (displayable == this.mainMenu || displayable == this.canvasMenu)) {
            List list = (List) displayable;
            String label = list.getString(list.getSelectedIndex());
            if (label.equals(NEW_GAME)) {
                this.display.setCurrent(this.difficultyMenu);
            } else if (label.equals(CONTINUE)) {
                // null stands for a missing store and also for a store without record 1.
                byte[] savedGame = this.readSavedGame();
                if (savedGame == null) {
                    this.display.setCurrent(new Alert(CONTINUE, "There is no saved game.", null, AlertType.INFO), this.mainMenu);
                } else {
                    this.load(LOAD_JOB, 0, savedGame);
                }
            } else if (label.equals(SETTINGS)) {
                this.settingsReturn = displayable;
                this.display.setCurrent(this.settingsForm);
            } else if (label.equals(EXIT)) {
                // notifyDestroyed does not call destroyApp, so the canvas is stopped here first.
                this.destroyApp(true);
                this.notifyDestroyed();
            } else if (label.equals(RESUME)) {
                this.display.setCurrent(this.canvas);
            } else if (label.equals(SAVE_GAME)) {
                this.load(SAVE_JOB, 0, null);
            } else if (label.equals(MAIN_MENU)) {
                this.display.setCurrent(this.mainMenu);
            }
        }
    }

    /**
     * The loading screen shows while the job runs off the UI thread. startGame and nextLevel show
     * the canvas themselves. The job starts only once the loading screen is shown, so that the
     * canvas's hideNotify comes before it is shown again.
     */
    private void load(final int job, final int difficulty, final byte[] savedGame) {
        // Reset so each job's bar starts empty.
        this.gauge.setValue(0);
        this.display.setCurrent(this.loadingForm);
        final Thread loader = new Thread() {
            public void run() {
                try {
                    if (job == NEW_GAME_JOB) {
                        canvas.startGame(difficulty, gauge);
                    } else if (job == NEXT_LEVEL_JOB) {
                        canvas.nextLevel(gauge);
                    } else {
                        // loadGame and saveGame do not show the canvas themselves, so this path
                        // fills the gauge and switches back to the game.
                        if (job == LOAD_JOB) {
                            canvas.loadGame(savedGame, gauge);
                        } else {
                            writeSavedGame(canvas.saveGame(gauge));
                        }
                        gauge.setValue(100);
                        display.setCurrent(canvas);
                    }
                } catch (Exception e) {
                    // Any failure, such as bad saved bytes or a failed store write, replaces the
                    // loading screen with an error alert that leads to the main menu.
                    display.setCurrent(new Alert(null, e.toString(), null, AlertType.ERROR), mainMenu);
                }
            }
        };
        this.display.callSerially(new Runnable() {
            public void run() {
                loader.start();
            }
        });
    }

    private byte[] readSavedGame() {
        try {
            // false makes a missing store throw instead of being created; record 1 is where
            // writeSavedGame puts the game.
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, false);
            byte[] bytes = store.getRecord(1);
            store.closeRecordStore();
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The store is made anew, so the saved game is always record 1.
     */
    private void writeSavedGame(byte[] bytes) throws Exception {
        try {
            // Only the not-found case is ignored; any other failure propagates to the loader
            // thread, which reports it.
            RecordStore.deleteRecordStore(RECORD_STORE);
        } catch (RecordStoreNotFoundException e) {
            // no earlier save
        }
        RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
        // bytes must be non-null, because its length is read; an empty array still makes a record.
        store.addRecord(bytes, 0, bytes.length);
        store.closeRecordStore();
    }
}
