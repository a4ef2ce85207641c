/*
 * Runs a tile-based dig-and-collect game on a MIDP canvas: a level grid read from a resource is
 * pre-rendered into white back-buffer segments, and a game thread moves the player, spiders and
 * falling objects over it, sleeping 66 ms per frame. Key events only set direction flags; run()
 * turns them into one step of movement per frame, calls moveSpiders, collect and checkDrop, and
 * repaints, while paint() lays the segments, live sprites, status strip and text banners over each
 * other. The level array, the fallingObjects vector and the back surfaces are shared state: a
 * moving object is the same int array moved between cells, and every cell that changes must be
 * blanked or redrawn in the buffers to match. A level must be loaded before the canvas paints or
 * the thread steps, and saveGame and loadGame write and read one byte layout in the same order.
 * Outcomes go to the command listener as DISPLAY_CANVAS, LEVEL_ENDED, GAME_ENDED or DISPLAY_MENU.
 */
package com.jalderia.dm2.nokia;

import com.jalderia.nokia.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DiamondMine2Canvas extends BSCanvas implements Runnable {
    /**
     * Level image split into [column][row] segments of backBufferSegmentWidth by
     * backBufferSegmentHeight pixels holding only resting tiles; segment (i, j) is drawn at
     * (xOffSet + i times the segment width, yOffSet + j times the segment height).
     */
    private Image[][] backBuffers;
    private Image statusImage;
    private Image[] tiles;
    private Image[][] playerImages;
    private Image[][] enemyImages;
    private Image[] teleportImages;
    private Image livesImage;
    private Image diamondImage;
    private Image slashImage;
    private Image optionsImage;
    private Image[] digits;
    /**
     * Graphics for each back-buffer segment, indexed the same way, so tiles can be drawn or erased
     * later without rebuilding the images; their colour is set to white on creation and nothing
     * changes it, so fillRect on them erases.
     */
    private Graphics[][] backSurfaces;
    private Graphics statusGraphics;
    private Thread gameThread;
    /**
     * Cleared by stop() from another thread and read under the lock by keepLooping, which copies
     * it into looping.
     */
    private volatile boolean running;
    /**
     * True while run() is inside its loop; start() uses it to tell a live loop from a thread that
     * has already left it.
     */
    private boolean looping;
    private int screenWidth;
    private int halfScreenWidth;
    private int screenHeight;
    private int halfScreenHeight;
    private int statusHeight;
    private int levelWidth;
    private int levelHeight;
    private int levelDiamonds;
    /**
     * Screen position of the level's left edge: positive centres a narrow level, zero or negative
     * scrolls a wide one; yOffSet does the same vertically.
     */
    private int xOffSet;
    /**
     * Look-ahead shift of the camera target for the current facing, either plus or minus
     * xOffSetAdjustValue or 0; xOffSetCounter holds the part of a shift change not yet applied and
     * paint eases it to zero.
     */
    private int xOffSetAdjust;
    private int xOffSetAdjustValue;
    private int xOffSetCounter;
    private int yOffSet;
    private int yOffSetAdjust;
    private int yOffSetAdjustValue;
    private int yOffSetCounter;
    private int tileWidth;
    private int halfTileWidth;
    private int tileHeight;
    private int halfTileHeight;
    /**
     * Grid indexed [row][column]; each cell is an int array whose first element is the tile type,
     * 0 meaning empty. Types 30 to 44 hold {type, column, row, falling flag}, so the array can
     * move between cells and still know its place; other cells hold one element.
     */
    private int[][][] level;
    /**
     * One int array per spider, indexed by the M_ constants; an entry becomes null when a falling
     * object lands on it, and saveGame writes -1 for it.
     */
    private int[][] spiders;
    private int currentLevel;
    private int difficulty;
    private int exitX;
    private int exitY;
    /**
     * Rows of {fromX, fromY, toX, toY} in tiles; each pair read from the level is stored twice,
     * once per direction.
     */
    private int[][] teleporters;
    private int teleportFrame;
    /**
     * Frame counter; checkDrop runs when it reaches 2, so objects drop one cell every second
     * frame.
     */
    private int fallingCounter;
    private int backBufferSegmentWidth;
    private int backBufferSegmentHeight;
    private int pXPos;
    private int pYPos;
    private int pDX;
    private int pDY;
    private int pSpeed;
    private int pDiamonds;
    private int pLives;
    private int pMove;
    private int pFrame;
    /**
     * Player position is kept in level pixels; pCurrentTile is the cell the player last stood
     * aligned in and pMoveToTile the cell it is walking towards.
     */
    private int pCurrentTileX;
    private int pCurrentTileY;
    private int pMoveToTileX;
    private int pMoveToTileY;
    /**
     * Lines shown by the end sequence, null for none, drawn centred at endStringCenterX from
     * endStringTop with one font per line from endStringFont.
     */
    private String[] endString;
    private Image endScreen;
    private int endStringCenterX;
    private int endStringTop;
    /**
     * Five rows of {tile type, x, y, dx, dy} in screen pixels for the gems thrown during the end
     * sequence.
     */
    private int[][] endGems;
    /**
     * Enemy of the end sequence: sprite row, frame, x, y and horizontal step in pixels, at indices
     * 0 to 4.
     */
    private int[] endBaddy;
    private boolean playerTalking;
    private boolean enemyTalking;
    private Font[] endStringFont;
    /**
     * True while the player stands exactly on a cell; only then is a new target cell taken from
     * the held keys.
     */
    private boolean pInTile;
    /**
     * Level cell arrays currently falling, each with its flag at index 3 set; they are erased from
     * the back buffers and painted every frame from their column and row fields instead.
     */
    private Vector fallingObjects;
    /**
     * Animation frame count per player sprite row, indexed by P_UP to P_DEAD; pFrame wraps to 0 on
     * reaching it, and the dead row has a single frame.
     */
    private final int[] P_FRAMES = {2, 2, 2, 2, 1};
    private final int P_UP = 0;
    private final int P_DOWN = 1;
    private final int P_LEFT = 2;
    private final int P_RIGHT = 3;
    private final int P_DEAD = 4;
    private final int[] M_FRAMES = {2, 2, 2, 2};
    private final int M_UP = 0;
    private final int M_DOWN = 1;
    private final int M_LEFT = 2;
    private final int M_RIGHT = 3;
    /**
     * Indices into a spider's int array: pixel position, step per frame, speed, a counter carried
     * through save and load, facing row and animation frame.
     */
    private final int M_X = 0;
    private final int M_Y = 1;
    private final int M_DX = 2;
    private final int M_DY = 3;
    private final int M_SPEED = 4;
    private final int M_MOVE_COUNTER = 5;
    private final int M_MOVE = 6;
    private final int M_FRAME = 7;
    private final int DIAMOND_SCORE = 10;
    private final int ENEMY_SCORE = 20;
    /**
     * Largest level extent in pixels that loadLevel keeps in one back-buffer segment before
     * splitting that axis into more.
     */
    private final int MAX_BUFFER_WIDTH = 160;
    private final int MAX_BUFFER_HEIGHT = 160;
    private boolean up;
    private boolean down;
    private boolean left;
    private boolean right;
    private boolean updateStatus;
    /**
     * run() advances the game only while this is set; stop() clears it, so after the canvas is
     * hidden and shown again nothing moves until a key is pressed.
     */
    private volatile boolean keyPressed;
    /**
     * True while the level banner shows; run() holds it for two seconds, and keys are ignored
     * meanwhile.
     */
    private boolean start;
    private boolean levelClear;
    /**
     * One-shot request for paint to clear the whole canvas to white after drawing the frame.
     */
    private boolean blankScreen;
    private boolean won;
    private boolean dead;
    private boolean gameover;
    /**
     * Switches paint from the level view to the end sequence.
     */
    private boolean gamecomplete;
    private Sound[] sounds;
    /**
     * Three tone byte arrays, each turned into a Sound of FORMAT_TONE by the constructor and
     * picked by WON_MELODY, DEAD_MELODY and BEEP_MED.
     */
    private final byte[][] soundBytes = {{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 32, 105, 5, 88, 98, 7, 24, -94, 48, 73, -56, 26, 97, 8, 26, 65, 86, 24, -126, 0, 0}, {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 77, 5, 80, 97, 5, -112, 65, -128, 0, 0}, {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 32, 86, 0, 0}};
    private final int WON_MELODY = 0;
    private final int DEAD_MELODY = 1;
    private final int BEEP_MED = 2;

    /**
     * Sizes the play area above the status strip, builds the strip image and sounds, cuts every
     * sprite from its sheet and pre-draws the end screen; the tile sheet is read as a grid of 10
     * columns by 5 rows, and its cell size sets the tile size used everywhere else, including
     * pSpeed.
     */
    public DiamondMine2Canvas() {
        super();
        this.statusHeight = 7;
        this.screenWidth = this.getWidth();
        this.halfScreenWidth = this.screenWidth / 2;
        this.screenHeight = this.getHeight() - this.statusHeight;
        this.halfScreenHeight = this.screenHeight / 2;
        this.xOffSetAdjustValue = 0;
        // Only vertical travel gets a camera look-ahead, 13 pixels, against 0 horizontally.
        this.yOffSetAdjustValue = 13;
        this.statusImage = Image.createImage(this.screenWidth, this.statusHeight);
        this.statusGraphics = this.statusImage.getGraphics();
        this.sounds = new Sound[this.soundBytes.length];
        for (int i = 0; i < this.sounds.length; i++) {
            this.sounds[i] = new Sound(this.soundBytes[i], Sound.FORMAT_TONE);
            this.sounds[i].init(this.soundBytes[i], Sound.FORMAT_TONE);
        }
        try {
            int i;
            this.tiles = new Image[50];
            Image tilesSheet = Image.createImage("/Tiles.png");
            // Tile size is the sheet size divided by its grid, e.g. an 80 by 40 sheet gives 8 by 8
            // tiles.
            this.tileWidth = tilesSheet.getWidth() / 10;
            this.halfTileWidth = this.tileWidth / 2;
            this.tileHeight = tilesSheet.getHeight() / 5;
            this.halfTileHeight = this.tileHeight / 2;
            // get single tile from tile sheet using tile number
            for (i = 10; i < 11; i++) {
                // Drawing the sheet at a negative offset into a tile-sized image keeps only the
                // wanted cell: tile 43 comes from column 43 - 40 = 3, row 4, so the sheet is drawn
                // at (-3w, -4h).
                this.tiles[i] = this.getImage(tilesSheet, this.tileWidth, this.tileHeight, -(i - i / 10 * 10) * this.tileWidth, -(i / 10) * this.tileHeight);
            }
            // Only the types loaded by these loops get images, namely 10, 20 to 24, 29 to 34, 40
            // to 44, 48 and 49; every other index stays null.
            for (i = 20; i < 25; i++) {
                this.tiles[i] = this.getImage(tilesSheet, this.tileWidth, this.tileHeight, -(i - i / 10 * 10) * this.tileWidth, -(i / 10) * this.tileHeight);
            }
            for (i = 29; i < 35; i++) {
                this.tiles[i] = this.getImage(tilesSheet, this.tileWidth, this.tileHeight, -(i - i / 10 * 10) * this.tileWidth, -(i / 10) * this.tileHeight);
            }
            for (i = 40; i < 45; i++) {
                this.tiles[i] = this.getImage(tilesSheet, this.tileWidth, this.tileHeight, -(i - i / 10 * 10) * this.tileWidth, -(i / 10) * this.tileHeight);
            }
            for (i = 48; i < 50; i++) {
                this.tiles[i] = this.getImage(tilesSheet, this.tileWidth, this.tileHeight, -(i - i / 10 * 10) * this.tileWidth, -(i / 10) * this.tileHeight);
            }
            Image playerSheet = Image.createImage("/PlayerImages.png");
            // get player tiles from player sheet
            this.playerImages = new Image[5][];
            // Player sheet rows 0 to 3 are the facings P_UP to P_RIGHT with two frames each in
            // columns 0 and 1; row 4 is the single dead frame.
            for (int j = 0; j < 4; j++) {
                this.playerImages[j] = new Image[]{this.getImage(playerSheet, this.tileWidth, this.tileHeight, 0, -this.tileHeight * j), this.getImage(playerSheet, this.tileWidth, this.tileHeight, -this.tileWidth, -this.tileHeight * j)};
            }
            this.playerImages[4] = new Image[]{this.getImage(playerSheet, this.tileWidth, this.tileHeight, 0, -this.tileHeight * 4)};
            Image enemySheet = Image.createImage("/EnemyImages.png");
            this.enemyImages = new Image[4][];
            // get enemy tiles from enemy sheet
            for (int j = 0; j < 4; j++) {
                this.enemyImages[j] = new Image[]{this.getImage(enemySheet, this.tileWidth, this.tileHeight, 0, -this.tileHeight * j), this.getImage(enemySheet, this.tileWidth, this.tileHeight, -this.tileWidth, -this.tileHeight * j)};
            }
            Image teleportSheet = Image.createImage("/TeleportImages.png");
            // get teleport tiles from teleport sheet
            this.teleportImages = new Image[4];
            for (int j = 0; j < 4; j++) {
                // Teleporter frames lie side by side along the sheet's first row.
                this.teleportImages[j] = this.getImage(teleportSheet, this.tileWidth, this.tileHeight, -this.tileWidth * j, 0);
            }
            Image statusSheet = Image.createImage("/Status.png");
            // Status sheet layout: ten 3 by 5 digits at x = 3 times the digit (0 to 27), then the
            // lives icon at 30, the diamond at 37, the slash at 46, and everything from 49 to the
            // right edge as the options image.
            this.livesImage = this.getImage(statusSheet, 7, 7, -30, 0);
            this.diamondImage = this.getImage(statusSheet, 9, 7, -37, 0);
            this.slashImage = this.getImage(statusSheet, 3, 5, -46, 0);
            this.optionsImage = this.getImage(statusSheet, statusSheet.getWidth() - 49, 7, -49, 0);
            this.digits = new Image[10];
            for (int j = 0; j < this.digits.length; j++) {
                this.digits[j] = this.getImage(statusSheet, 3, 5, -3 * j, 0);
            }
        } catch (Exception e) {
            // do nothing
        }
        // End screen background: white, with tile 20 repeated along the top edge and, anchored by
        // its bottom edge (anchor 36 is BOTTOM|LEFT), along the bottom edge.
        this.endScreen = Image.createImage(this.screenWidth, this.screenHeight + this.statusHeight);
        Graphics graphics = this.endScreen.getGraphics();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight + this.statusHeight);
        // One extra tile covers a partial last column, e.g. 128 / 8 + 1 = 17 tiles span 136
        // pixels.
        int tileCount = this.screenWidth / this.tileWidth + 1;
        for (int i = 0; i < tileCount; i++) {
            graphics.drawImage(this.tiles[20], i * this.tileWidth, 0, 20);
            graphics.drawImage(this.tiles[20], i * this.tileWidth, this.screenHeight + this.statusHeight, 36);
        }
        // Player step per frame, e.g. 8 by 8 tiles give 16 / 6 + 1 = 3 pixels; spider speeds
        // derive from it and it is saved with the game.
        this.pSpeed = (this.tileWidth + this.tileHeight) / 6 + 1;
    }

    /**
     * Copies a width by height window of the sheet into a new image; x and y are the negative
     * position of that window, and the new image's bounds clip the rest. Anchor 20 is TOP|LEFT.
     */
    private Image getImage(Image sheet, int width, int height, int x, int y) {
        Image tile = Image.createImage(width, height);
        tile.getGraphics().drawImage(sheet, x, y, 20);
        return tile;
    }

    /**
     * Starts a new game at level index 0. Lives and score are set after loadLevel, which leaves
     * them alone; the gauge is forced to 100 even if the load threw, and the listener is then
     * asked to show this canvas.
     */
    public void startGame(int difficulty, Gauge gauge) {
        this.difficulty = difficulty;
        this.currentLevel = 0;
        try {
            this.loadLevel(gauge);
        } catch (Exception e) {
            // do nothing
        }
        this.pLives = 5;
        this.score = 0;
        gauge.setValue(100);
        this.commandListener.commandAction(DISPLAY_CANVAS, this);
    }

    public void nextLevel(Gauge gauge) {
        // The level index advances only after a win, so after a death the same level reloads; the
        // test must come before loadLevel, which clears dead.
        if (!this.dead) {
            ++this.currentLevel;
        }
        try {
            this.loadLevel(gauge);
        } catch (Exception e) {
            // do nothing
        }
        gauge.setValue(100);
        this.commandListener.commandAction(DISPLAY_CANVAS, this);
    }

    /**
     * Builds all per-level state from the level resource: grid, back buffers, diamond total, exit
     * cell, spiders, teleporters, player start and camera. The gauge is raised step by step as
     * progress.
     */
    private void loadLevel(Gauge gauge) throws Exception {
        // Level files are binary, read through DataInputStream: player column and row as ints,
        // grid width and height as ints, one type byte per cell in column-major order, then a
        // teleporter pair count byte and four bytes per pair.
        InputStream resourceAsStream = this.getClass().getResourceAsStream("/Levels/level" + this.currentLevel + ".txt");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        gauge.setValue(10);
        this.pXPos = stream.readInt() * this.tileWidth;
        this.pYPos = stream.readInt() * this.tileHeight;
        int width = stream.readInt();
        int height = stream.readInt();
        // Each cell starts as a one-element array; object and spider types are replaced below.
        this.level = new int[height][width][1];
        this.levelWidth = width * this.tileWidth;
        this.levelHeight = height * this.tileHeight;
        // Segments per axis: one for a level under 160 pixels, else the ceiling of extent / 160,
        // e.g. 240 gives 2, 320 gives 2 and 330 gives 3.
        int bufferColumns = this.levelWidth < this.MAX_BUFFER_WIDTH ? 1 : this.levelWidth / this.MAX_BUFFER_WIDTH + (this.levelWidth % this.MAX_BUFFER_WIDTH == 0 ? 0 : 1);
        int bufferRows = this.levelHeight < this.MAX_BUFFER_HEIGHT ? 1 : this.levelHeight / this.MAX_BUFFER_HEIGHT + (this.levelHeight % this.MAX_BUFFER_HEIGHT == 0 ? 0 : 1);
        // Segment size is each segment's share rounded up to the next whole tile, so no tile
        // straddles two segments and together they cover the level; with 8-pixel tiles a 200-pixel
        // level gives 100 + 8 - 4 = 104, and a share that is already whole tiles still gains one,
        // e.g. 120 becomes 128.
        this.backBufferSegmentWidth = this.levelWidth / bufferColumns + this.tileWidth - this.levelWidth / bufferColumns % this.tileWidth;
        this.backBufferSegmentHeight = this.levelHeight / bufferRows + this.tileHeight - this.levelHeight / bufferRows % this.tileHeight;
        this.backBuffers = new Image[bufferColumns][bufferRows];
        this.backSurfaces = new Graphics[bufferColumns][bufferRows];
        this.levelDiamonds = 0;
        this.fallingObjects = new Vector(10);
        Vector spiderList = new Vector(10);
        gauge.setValue(30);
        // Cells are read column by column, matching the file order.
        for (int x = 0; x < this.level[0].length; x++) {
            for (int y = 0; y < this.level.length; y++) {
                this.level[y][x][0] = stream.readByte();
                if (this.level[y][x][0] != 0) {
                    if (this.level[y][x][0] >= 30 && this.level[y][x][0] < 45) {
                        // Types 30 to 44 become {type, column, row, falling flag 0} so they can be
                        // moved as objects.
                        this.level[y][x] = new int[]{this.level[y][x][0], x, y, 0};
                    }
                    // get the diamonds ("gems" in this game) on the current level
                    if (this.level[y][x][0] >= 40 && this.level[y][x][0] < 45) {
                        ++this.levelDiamonds;
                    }
                    // get the exit door of the level, always needed to exit the level
                    if (this.level[y][x][0] == 29) {
                        this.exitX = x;
                        this.exitY = y;
                    }
                    if (this.level[y][x][0] >= 50 && this.level[y][x][0] < 60) {
                        // Types 50 to 59 each become a spider at the cell's pixel position, facing
                        // M_UP with its speed as an upward step; speed is pSpeed - (3 -
                        // difficulty), e.g. pSpeed 3 at difficulty 1 gives 1. The cell itself is
                        // emptied.
                        spiderList.addElement(new int[]{x * this.tileWidth, y * this.tileHeight, 0, -(this.pSpeed - (3 - this.difficulty)), this.pSpeed - (3 - this.difficulty), 0, 0, 0});
                        this.level[y][x] = new int[]{0};
                    }
                }
            }
        }
        // The whole grid is drawn before teleporters are read; teleporters are painted live each
        // frame and never stored in the buffers.
        this.drawToBackBuffers();
        gauge.setValue(50);
        this.teleporters = new int[stream.readByte() * 2][];
        for (int t = 0; t < this.teleporters.length / 2; t++) {
            int[] teleporter = {stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte()};
            // Storing each pair both ways lets a player on either end find a row whose first two
            // fields match and be sent to the other end.
            this.teleporters[t * 2] = new int[]{teleporter[0], teleporter[1], teleporter[2], teleporter[3]};
            this.teleporters[t * 2 + 1] = new int[]{teleporter[2], teleporter[3], teleporter[0], teleporter[1]};
        }
        this.spiders = new int[spiderList.size()][];
        for (int s = 0; s < this.spiders.length; s++) {
            this.spiders[s] = (int[])spiderList.elementAt(s);
        }
        stream.close();
        gauge.setValue(70);
        // The player starts aligned in its cell, facing right with no motion, which matches the
        // horizontal look-ahead set at the end.
        this.pCurrentTileX = this.pXPos / this.tileWidth;
        this.pCurrentTileY = this.pYPos / this.tileHeight;
        this.pMoveToTileX = this.pXPos / this.tileWidth;
        this.pMoveToTileY = this.pYPos / this.tileHeight;
        this.pDX = 0;
        this.pDY = 0;
        this.pDiamonds = 0;
        this.pMove = this.P_RIGHT;
        this.pFrame = 0;
        this.pInTile = true;
        // A level smaller than the screen is centred and, since paint's scroll tests then both
        // fail, never scrolls; a larger one starts at offset 0.
        if (this.levelWidth < this.screenWidth) {
            this.xOffSet = (this.screenWidth - this.levelWidth) / 2;
        } else {
            this.xOffSet = 0;
        }
        if (this.levelHeight < this.screenHeight) {
            this.yOffSet = (this.screenHeight - this.levelHeight) / 2;
        } else {
            this.yOffSet = 0;
        }
        this.updateStatus = true;
        this.won = false;
        this.levelClear = false;
        this.dead = false;
        this.gameover = false;
        this.gamecomplete = false;
        // Setting start makes run show the level banner for two seconds before play.
        this.start = true;
        this.xOffSetCounter = 0;
        this.xOffSetAdjust = -this.xOffSetAdjustValue;
        this.yOffSetCounter = 0;
        this.yOffSetAdjust = 0;
        this.fallingCounter = 0;
    }

    /**
     * Erases one tile-sized area at level pixel (x, y) in the segment that holds it, painting with
     * the surface's white colour; every caller passes column times tileWidth and row times
     * tileHeight, so the area never crosses a segment edge.
     */
    private void blankTile(int x, int y) {
        int segX = x / this.backBufferSegmentWidth;
        int segY = y / this.backBufferSegmentHeight;
        this.backSurfaces[segX][segY].fillRect(x - segX * this.backBufferSegmentWidth, y - segY * this.backBufferSegmentHeight, this.tileWidth, this.tileHeight);
    }

    /**
     * Draws tile image tileType into the back buffers at cell (tileX, tileY); the type must be one
     * that has an image.
     */
    private void drawToBackBuffers(int tileX, int tileY, int tileType) {
        int segX = tileX * this.tileWidth / this.backBufferSegmentWidth;
        int segY = tileY * this.tileHeight / this.backBufferSegmentHeight;
        this.backSurfaces[segX][segY].drawImage(this.tiles[tileType], tileX * this.tileWidth - segX * this.backBufferSegmentWidth, tileY * this.tileHeight - segY * this.backBufferSegmentHeight, 20);
    }

    /**
     * Creates every segment image afresh, clears it to white and draws each non-empty cell. Cells
     * past the level edge exist because segments are rounded up, and the bounds test skips them.
     * Falling objects are drawn here too, so callers must erase them afterwards.
     */
    private void drawToBackBuffers() {
        int tilesPerSegmentX = this.backBufferSegmentWidth / this.tileWidth;
        int tilesPerSegmentY = this.backBufferSegmentHeight / this.tileHeight;
        for (int bx = 0; bx < this.backBuffers.length; bx++) {
            int baseTileX = bx * tilesPerSegmentX;
            for (int by = 0; by < this.backBuffers[bx].length; by++) {
                int baseTileY = by * tilesPerSegmentY;
                this.backBuffers[bx][by] = Image.createImage(this.backBufferSegmentWidth, this.backBufferSegmentHeight);
                this.backSurfaces[bx][by] = this.backBuffers[bx][by].getGraphics();
                this.backSurfaces[bx][by].setColor(16777215);
                this.backSurfaces[bx][by].fillRect(0, 0, this.backBufferSegmentWidth, this.backBufferSegmentHeight);
                for (int tx = 0; tx < tilesPerSegmentX; tx++) {
                    for (int ty = 0; ty < tilesPerSegmentY; ty++) {
                        if (baseTileX + tx < this.level[0].length && baseTileY + ty < this.level.length && this.level[baseTileY + ty][baseTileX + tx][0] != 0) {
                            this.backSurfaces[bx][by].drawImage(this.tiles[this.level[baseTileY + ty][baseTileX + tx][0]], tx * this.tileWidth, ty * this.tileHeight, 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores a game from saveGame's bytes. loadLevel first rebuilds the level from its file,
     * giving the teleporters, exit, diamond total and spider count, and the saved values then
     * overwrite player state, grid and spiders; the spider section is read once per spider the
     * level file defines, so the save must belong to that level file.
     */
    public void loadGame(byte[] bytes, Gauge gauge) throws Exception {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        DataInputStream stream = new DataInputStream(byteStream);
        this.currentLevel = stream.readByte();
        this.difficulty = stream.readByte();
        this.loadLevel(gauge);
        this.pXPos = stream.readInt();
        this.pYPos = stream.readInt();
        // Steps, counts and tile coordinates travel as single signed bytes and round-trip only
        // within -128 to 127; pixel positions use full ints.
        this.pDX = stream.readByte();
        this.pDY = stream.readByte();
        this.pSpeed = stream.readByte();
        this.pDiamonds = stream.readByte();
        this.pLives = stream.readByte();
        this.pMove = stream.readByte();
        this.pFrame = stream.readByte();
        this.pCurrentTileX = stream.readByte();
        this.pCurrentTileY = stream.readByte();
        this.pMoveToTileX = stream.readByte();
        this.pMoveToTileY = stream.readByte();
        gauge.setValue(80);
        // Grid bytes arrive in the column-major order saveGame wrote them; object types are
        // followed by their column, row and falling flag.
        for (int x = 0; x < this.level[0].length; x++) {
            for (int y = 0; y < this.level.length; y++) {
                byte tileType = stream.readByte();
                if (tileType >= 30 && tileType < 45) {
                    this.level[y][x] = new int[]{tileType, stream.readByte(), stream.readByte(), stream.readByte()};
                } else {
                    this.level[y][x] = new int[]{tileType};
                }
            }
        }
        // The buffers are redrawn from the restored grid, replacing what loadLevel drew from the
        // file.
        this.drawToBackBuffers();
        gauge.setValue(90);
        byte fallingCount = stream.readByte();
        this.fallingObjects = new Vector(fallingCount);
        for (int i = 0; i < fallingCount; i++) {
            // Each entry is looked up in the grid that was just restored, so the vector again
            // holds the very arrays stored in the level cells. saveGame writes the row before the
            // column to match this level[row][column] lookup. As when it started to fall, the
            // object is blanked out of the back buffer, which drew every cell.
            int[] fallingObject = this.level[stream.readByte()][stream.readByte()];
            this.fallingObjects.addElement(fallingObject);
            this.blankTile(fallingObject[1] * this.tileWidth, fallingObject[2] * this.tileHeight);
        }
        // A -1 marker restores a spider killed before saving as null; any other marker is followed
        // by its eight fields.
        for (int i = 0; i < this.spiders.length; i++) {
            if (stream.readByte() == -1) {
                this.spiders[i] = null;
            } else {
                this.spiders[i][this.M_X] = stream.readInt();
                this.spiders[i][this.M_Y] = stream.readInt();
                this.spiders[i][this.M_DX] = stream.readByte();
                this.spiders[i][this.M_DY] = stream.readByte();
                this.spiders[i][this.M_SPEED] = stream.readByte();
                this.spiders[i][this.M_MOVE_COUNTER] = stream.readByte();
                this.spiders[i][this.M_MOVE] = stream.readByte();
                this.spiders[i][this.M_FRAME] = stream.readByte();
            }
        }
        stream.close();
        gauge.setValue(100);
    }

    /**
     * Serialises the running game into a byte array in the order loadGame reads it: level index
     * and difficulty, player fields, the grid with object extras, the falling objects' cells and
     * each spider or a -1 marker. What loadLevel rebuilds from the level file is left out. Any
     * exception yields null.
     */
    public byte[] saveGame(Gauge gauge) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteStream);
            gauge.setValue(10);
            dataOut.writeByte(this.currentLevel);
            dataOut.writeByte(this.difficulty);
            dataOut.writeInt(this.pXPos);
            dataOut.writeInt(this.pYPos);
            dataOut.writeByte(this.pDX);
            dataOut.writeByte(this.pDY);
            dataOut.writeByte(this.pSpeed);
            dataOut.writeByte(this.pDiamonds);
            dataOut.writeByte(this.pLives);
            dataOut.writeByte(this.pMove);
            dataOut.writeByte(this.pFrame);
            dataOut.writeByte(this.pCurrentTileX);
            dataOut.writeByte(this.pCurrentTileY);
            dataOut.writeByte(this.pMoveToTileX);
            dataOut.writeByte(this.pMoveToTileY);
            gauge.setValue(20);
            for (int x = 0; x < this.level[0].length; x++) {
                for (int y = 0; y < this.level.length; y++) {
                    dataOut.writeByte(this.level[y][x][0]);
                    if (this.level[y][x][0] >= 30 && this.level[y][x][0] < 45) {
                        dataOut.writeByte(this.level[y][x][1]);
                        dataOut.writeByte(this.level[y][x][2]);
                        dataOut.writeByte(this.level[y][x][3]);
                    }
                }
            }
            gauge.setValue(50);
            // Falling objects are saved as cell coordinates only, and loadGame finds the same
            // arrays again in the restored grid.
            dataOut.writeByte(this.fallingObjects.size());
            for (int i = 0; i < this.fallingObjects.size(); i++) {
                int[] fallingObject = (int[])this.fallingObjects.elementAt(i);
                dataOut.writeByte(fallingObject[2]);
                dataOut.writeByte(fallingObject[1]);
            }
            gauge.setValue(70);
            for (int i = 0; i < this.spiders.length; i++) {
                if (this.spiders[i] == null) {
                    dataOut.writeByte(-1);
                } else {
                    dataOut.writeByte(0);
                    dataOut.writeInt(this.spiders[i][this.M_X]);
                    dataOut.writeInt(this.spiders[i][this.M_Y]);
                    dataOut.writeByte(this.spiders[i][this.M_DX]);
                    dataOut.writeByte(this.spiders[i][this.M_DY]);
                    dataOut.writeByte(this.spiders[i][this.M_SPEED]);
                    dataOut.writeByte(this.spiders[i][this.M_MOVE_COUNTER]);
                    dataOut.writeByte(this.spiders[i][this.M_MOVE]);
                    dataOut.writeByte(this.spiders[i][this.M_FRAME]);
                }
            }
            gauge.setValue(80);
            return byteStream.toByteArray();
        } catch (Exception e) {
            System.out.println("Saveing");
            return null;
        }
    }

    /**
     * Draws one frame: the cached status strip, a camera update, then segments, teleporters,
     * spiders, player, falling objects, the strip and any banner; during the end sequence it draws
     * the end screen and its actors instead. The camera offsets are changed here, so each repaint
     * moves the view as well as drawing it.
     */
    protected void paint(Graphics graphics) {
        if (!this.gamecomplete) {
            int place;
            int x;
            int i;
            // The strip is rebuilt only when updateStatus has been set by a change to score, lives
            // or diamonds.
            if (this.updateStatus) {
                this.statusGraphics.setColor(16777215);
                this.statusGraphics.fillRect(0, 0, this.screenWidth, this.statusHeight);
                // Options image anchored at the strip's bottom-right corner (anchor 40 is
                // BOTTOM|RIGHT).
                this.statusGraphics.drawImage(this.optionsImage, this.screenWidth, this.statusHeight, 40);
                x = 0;
                place = 10000;
                // Five score digits from the ten-thousands down, 4 pixels apart: score 1230 shows
                // 0 1 2 3 0, and larger scores show only their last five digits.
                for (i = 5; i > 0; i--) {
                    this.statusGraphics.drawImage(this.digits[this.score / place % 10], x, 1, 20);
                    place /= 10;
                    x += this.digits[0].getWidth() + 1;
                }
                this.statusGraphics.drawImage(this.livesImage, x, 0, 20);
                x += this.livesImage.getWidth() + 1;
                // Lives, collected diamonds and the level's diamond total show two digits each, so
                // values of 100 or more show only their last two.
                this.statusGraphics.drawImage(this.digits[this.pLives / 10 % 10], x, 1, 20);
                x += this.digits[0].getWidth() + 1;
                this.statusGraphics.drawImage(this.digits[this.pLives % 10], x, 1, 20);
                x += this.digits[0].getWidth() + 1;
                this.statusGraphics.drawImage(this.diamondImage, x, 0, 20);
                x += this.diamondImage.getWidth() + 1;
                this.statusGraphics.drawImage(this.digits[this.pDiamonds / 10 % 10], x, 1, 20);
                x += this.digits[0].getWidth() + 1;
                this.statusGraphics.drawImage(this.digits[this.pDiamonds % 10], x, 1, 20);
                x += this.digits[0].getWidth() + 1;
                this.statusGraphics.drawImage(this.slashImage, x, 1, 20);
                x += this.slashImage.getWidth() + 1;
                this.statusGraphics.drawImage(this.digits[this.levelDiamonds / 10 % 10], x, 1, 20);
                x += this.digits[0].getWidth() + 1;
                this.statusGraphics.drawImage(this.digits[this.levelDiamonds % 10], x, 1, 20);
                this.updateStatus = false;
            }
            // Camera target is the screen column halfScreenWidth + xOffSetAdjust - xOffSetCounter.
            // When the player's centre is past it while level remains to the right, or short of it
            // while the level is scrolled left, the offset is set to put the centre on the target
            // and then clamped to the level's edges. E.g. screen 128, target 64, 8-pixel tiles,
            // player at x 100: offset 64 - 104 = -40.
            if (this.pXPos + this.halfTileWidth > this.halfScreenWidth + this.xOffSetAdjust - this.xOffSetCounter && this.levelWidth + this.xOffSet > this.screenWidth || this.pXPos + this.halfTileWidth < this.halfScreenWidth + this.xOffSetAdjust - this.xOffSetCounter - this.xOffSet && this.xOffSet < 0) {
                this.xOffSet = this.halfScreenWidth + this.xOffSetAdjust - this.xOffSetCounter - (this.pXPos + this.halfTileWidth);
                // Clamp example: a 200-pixel level with the player at 180 asks for 64 - 184 =
                // -120, leaving only 80 pixels of level on a 128-pixel screen, so the offset
                // becomes -(200 - 128) = -72.
                if (this.levelWidth + this.xOffSet < this.screenWidth) {
                    this.xOffSet = -(this.levelWidth - this.screenWidth);
                } else if (this.xOffSet > 0) {
                    this.xOffSet = 0;
                }
            }
            if (!this.won && !this.dead) {
                // The pending counter moves towards zero by a fifth of itself plus one per frame
                // and never passes it: 13 goes 10, 7, 5, 3, 2, 1, 0. It is held while the level is
                // won or lost so the view stays still.
                if (this.xOffSetCounter > 0) {
                    this.xOffSetCounter -= this.xOffSetCounter / 5 + 1;
                } else if (this.xOffSetCounter < 0) {
                    this.xOffSetCounter += -this.xOffSetCounter / 5 + 1;
                }
            }
            // Same scroll rule on the vertical axis, using screenHeight, which excludes the status
            // strip.
            if (this.pYPos + this.halfTileHeight > this.halfScreenHeight + this.yOffSetAdjust - this.yOffSetCounter && this.levelHeight + this.yOffSet > this.screenHeight || this.pYPos + this.halfTileHeight < this.halfScreenHeight + this.yOffSetAdjust - this.yOffSetCounter - this.yOffSet && this.yOffSet < 0) {
                this.yOffSet = this.halfScreenHeight + this.yOffSetAdjust - this.yOffSetCounter - (this.pYPos + this.halfTileHeight);
                if (this.levelHeight + this.yOffSet < this.screenHeight) {
                    this.yOffSet = -(this.levelHeight - this.screenHeight);
                } else if (this.yOffSet > 0) {
                    this.yOffSet = 0;
                }
            }
            if (!this.won && !this.dead) {
                if (this.yOffSetCounter > 0) {
                    this.yOffSetCounter -= this.yOffSetCounter / 5 + 1;
                } else if (this.yOffSetCounter < 0) {
                    this.yOffSetCounter += -this.yOffSetCounter / 5 + 1;
                }
            }
            // Segments are drawn whole, and the canvas clips whatever lies off screen.
            for (i = 0; i < this.backBuffers.length; i++) {
                for (int j = 0; j < this.backBuffers[i].length; j++) {
                    graphics.drawImage(this.backBuffers[i][j], this.xOffSet + this.backBufferSegmentWidth * i, this.yOffSet + this.backBufferSegmentHeight * j, 20);
                }
            }
            // Every teleporter row is drawn at its source cell with the shared frame that run()
            // cycles, so both ends animate together.
            for (i = 0; i < this.teleporters.length; i++) {
                graphics.drawImage(this.teleportImages[this.teleportFrame], this.xOffSet + this.teleporters[i][0] * this.tileWidth, this.yOffSet + this.teleporters[i][1] * this.tileHeight, 20);
            }
            for (i = 0; i < this.spiders.length; i++) {
                if (this.spiders[i] != null) {
                    graphics.drawImage(this.enemyImages[this.spiders[i][this.M_MOVE]][this.spiders[i][this.M_FRAME]], this.xOffSet + this.spiders[i][this.M_X], this.yOffSet + this.spiders[i][this.M_Y], 20);
                }
            }
            // The player is drawn before falling objects, so an object entering the player's cell
            // appears on top.
            graphics.drawImage(this.playerImages[this.pMove][this.pFrame], this.xOffSet + this.pXPos, this.yOffSet + this.pYPos, 20);
            for (i = 0; i < this.fallingObjects.size(); i++) {
                int[] fallingObject = (int[])this.fallingObjects.elementAt(i);
                // Falling objects were erased from the buffers, so they are drawn here at their
                // current cell each frame.
                graphics.drawImage(this.tiles[fallingObject[0]], this.xOffSet + fallingObject[1] * this.tileWidth, this.yOffSet + fallingObject[2] * this.tileHeight, 20);
            }
            graphics.drawImage(this.statusImage, 0, this.screenHeight, 20);
            // Banner texts come from langT with fonts from langA, and commas in a text split it
            // into lines.
            if (this.levelClear) {
                this.drawText(graphics, this.parseString(super.langT[0]), this.getFont(super.langA[0]), true, this.halfScreenWidth, this.halfScreenHeight);
            } else if (this.gameover) {
                this.drawText(graphics, this.parseString(super.langT[1]), this.getFont(super.langA[1]), true, this.halfScreenWidth, this.halfScreenHeight);
            }
            if (this.start) {
                // The level banner shows the index counting from 1.
                this.drawText(graphics, this.parseString(super.langT[2] + (this.currentLevel + 1)), this.getFont(super.langA[2]), true, this.halfScreenWidth, this.halfScreenHeight);
            }
            if (this.paused) {
                this.drawText(graphics, this.parseString(super.langT[3]), this.getFont(super.langA[3]), true, this.halfScreenWidth, this.halfScreenHeight);
            }
        } else {
            // Positions in the end sequence are screen pixels set by runEndSequence, so no camera
            // offsets are added.
            graphics.drawImage(this.endScreen, 0, 0, 20);
            for (int i = 0; i < this.endGems.length; i++) {
                graphics.drawImage(this.tiles[this.endGems[i][0]], this.endGems[i][1], this.endGems[i][2], 20);
            }
            graphics.drawImage(this.playerImages[this.pMove][this.pFrame], this.pXPos, this.pYPos, 20);
            graphics.drawImage(this.enemyImages[this.endBaddy[0]][this.endBaddy[1]], this.endBaddy[2], this.endBaddy[3], 20);
            if (this.playerTalking) {
                // A short speech line rising from above the speaker's head, slanting right for the
                // player and left for the enemy.
                graphics.drawLine(this.pXPos + this.halfTileWidth, this.pYPos - this.halfTileHeight, this.pXPos + this.tileWidth, this.pYPos - this.halfTileHeight - this.tileHeight);
            }
            if (this.enemyTalking) {
                graphics.drawLine(this.endBaddy[2] + this.halfTileWidth, this.endBaddy[3] - this.halfTileHeight, this.endBaddy[2], this.endBaddy[3] - this.halfTileHeight - this.tileHeight);
            }
            if (this.endString != null) {
                this.drawText(graphics, this.endString, this.endStringFont, true, this.endStringCenterX, this.endStringTop);
            }
        }
        // The clear happens after the frame is drawn, and the clip is widened to the whole canvas
        // first so even a partial repaint clears everything.
        if (this.blankScreen) {
            graphics.setColor(16777215);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight + this.statusHeight);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight + this.statusHeight);
            this.blankScreen = false;
        }
    }

    /**
     * Synchronized with keepLooping, so reading looping and deciding to reuse or replace the
     * thread cannot interleave with the loop's own exit.
     */
    public synchronized void start() {
        // A new thread is made only when there is none, or when the old one has finished and the
        // game is not paused. A thread still in its loop, for example while sleeping, simply
        // resumes because running is set again.
        if (this.gameThread == null || !this.running && !this.paused && !this.looping) {
            this.gameThread = new Thread(this);
            this.running = true;
            this.looping = true;
            this.gameThread.start();
        } else if (this.looping) {
            this.running = true;
        }
    }

    /**
     * The loop ends at its next test, after any frame it is in the middle of; clearing keyPressed
     * keeps the game frozen after a restart until a key is pressed.
     */
    public void stop() {
        this.running = false;
        this.keyPressed = false;
    }

    /**
     * The canvas lifecycle drives the thread: hiding stops it and showing starts or resumes it.
     */
    public void hideNotify() {
        this.stop();
    }

    public void showNotify() {
        this.start();
    }

    /**
     * Marks the player dead without reloading anything: dead melody, vibration, the single dead
     * frame and the dead flag, which run() acts on after the frame's sleep by taking a life and
     * ending the level. keyPressed is set so the update step stays enabled.
     */
    public void restartLevel() {
        BSCanvas.playSound(this.sounds[this.DEAD_MELODY]);
        BSCanvas.vibrate(50, 500);
        this.pMove = this.P_DEAD;
        this.pFrame = 0;
        this.dead = true;
        this.keyPressed = true;
    }

    /**
     * Steps each live spider; when the cell ahead of its leading edge holds a type of 10 or more
     * it snaps back to the cell edge and takes a new direction from BSCanvas.getRandom(4). It then
     * checks whether the player's centre lies inside the spider's tile box, which kills the
     * player.
     */
    private void moveSpiders() {
        for (int i = 0; i < this.spiders.length; i++) {
            if (this.spiders[i] != null) {
                this.spiders[i][this.M_X] = this.spiders[i][this.M_X] + this.spiders[i][this.M_DX];
                this.spiders[i][this.M_Y] = this.spiders[i][this.M_Y] + this.spiders[i][this.M_DY];
                int tileCol = 0;
                int tileRow = 0;
                switch (this.spiders[i][this.M_MOVE]) {
                    case M_UP:
                        // Probe cell for upward travel: the column of the spider's centre and the
                        // row containing its top edge.
                        tileCol = (this.spiders[i][this.M_X] + this.halfTileWidth) / this.tileWidth;
                        tileRow = this.spiders[i][this.M_Y] / this.tileHeight;
                        break;
                    case M_DOWN:
                        tileCol = (this.spiders[i][this.M_X] + this.halfTileWidth) / this.tileWidth;
                        // Moving down, the probe is the row under the bottom edge: at y 16 with
                        // 8-pixel tiles it is (16 + 8) / 8 = row 3, the next cell, so a spider
                        // stops at the boundary instead of entering the blocking cell.
                        tileRow = (this.spiders[i][this.M_Y] + this.tileHeight) / this.tileHeight;
                        break;
                    case M_LEFT:
                        tileCol = this.spiders[i][this.M_X] / this.tileWidth;
                        tileRow = (this.spiders[i][this.M_Y] + this.halfTileHeight) / this.tileHeight;
                        break;
                    case M_RIGHT:
                        tileCol = (this.spiders[i][this.M_X] + this.tileWidth) / this.tileWidth;
                        tileRow = (this.spiders[i][this.M_Y] + this.halfTileHeight) / this.tileHeight;
                }
                // Any type of 10 or more blocks a spider, including diggable cells, objects,
                // teleporters and the exit.
                if (this.level[tileRow][tileCol][0] >= 10) {
                    switch (this.spiders[i][this.M_MOVE]) {
                        case M_UP:
                            // Snap back so the spider sits in the cell next to the blocking one,
                            // e.g. moving up against row 1 it returns to y = 1 * 8 + 8 = 16.
                            this.spiders[i][this.M_Y] = tileRow * this.tileHeight + this.tileHeight;
                            break;
                        case M_DOWN:
                            this.spiders[i][this.M_Y] = tileRow * this.tileHeight - this.tileHeight;
                            break;
                        case M_LEFT:
                            this.spiders[i][this.M_X] = tileCol * this.tileWidth + this.tileWidth;
                            break;
                        case M_RIGHT:
                            this.spiders[i][this.M_X] = tileCol * this.tileWidth - this.tileWidth;
                    }

                    // hit a wall: pick a new random direction
                    this.spiders[i][this.M_MOVE] = BSCanvas.getRandom(4);
                    // The new direction may be the blocked one again, in which case the spider
                    // bumps and chooses again next frame.
                    switch (this.spiders[i][this.M_MOVE]) {
                        case M_UP:
                            this.spiders[i][this.M_DX] = 0;
                            this.spiders[i][this.M_DY] = -this.spiders[i][this.M_SPEED];
                            break;
                        case M_DOWN:
                            this.spiders[i][this.M_DX] = 0;
                            this.spiders[i][this.M_DY] = this.spiders[i][this.M_SPEED];
                            break;
                        case M_LEFT:
                            this.spiders[i][this.M_DX] = -this.spiders[i][this.M_SPEED];
                            this.spiders[i][this.M_DY] = 0;
                            break;
                        case M_RIGHT:
                            this.spiders[i][this.M_DX] = this.spiders[i][this.M_SPEED];
                            this.spiders[i][this.M_DY] = 0;
                    }
                }

                // Bounds are inclusive, so touching the box edge counts; restartLevel only sets
                // flags, so the loop carries on with the remaining spiders.
                if (this.pXPos + this.halfTileWidth >= this.spiders[i][this.M_X] && this.pXPos + this.halfTileWidth <= this.spiders[i][this.M_X] + this.tileWidth && this.pYPos + this.halfTileHeight >= this.spiders[i][this.M_Y] && this.pYPos + this.halfTileHeight <= this.spiders[i][this.M_Y] + this.tileHeight) {
                    this.restartLevel();
                }
            }
        }
    }

    /**
     * The loop's test, under start()'s lock. A thread that has left its loop is finished even
     * while it is still alive, so start() makes a new one rather than set running for it.
     */
    private synchronized boolean keepLooping() {
        this.looping = this.running;
        return this.looping;
    }

    /**
     * Each pass of the loop is one frame: an optional start banner, then, while play is active and
     * a key has been pressed, choosing a target cell, moving the player, handling arrival, spiders
     * and drops, repainting and sleeping 66 ms, and finally the win or death handling. An
     * interrupted sleep just moves on to the next pass.
     */
    public void run() {
        while (this.keepLooping()) {
            try {
                int i;
                // The banner frame is drawn, held for two seconds and removed; keys are ignored
                // meanwhile.
                if (this.start) {
                    this.repaint();
                    Thread.sleep(2000L);
                    this.start = false;
                    this.repaint();
                }

                if (!this.levelClear && !this.gameover && this.keyPressed) {
                    // The teleporter animation steps through its four frames, one per game frame.
                    ++this.teleportFrame;
                    if (this.teleportFrame == this.teleportImages.length) {
                        this.teleportFrame = 0;
                    }

                    if (this.pInTile) {
                        // A new target is taken only while aligned in a cell, with up winning over
                        // down, left and right when several are held; with nothing held the target
                        // stays as it was.
                        if (this.up) {
                            this.pMoveToTileX = this.pCurrentTileX;
                            this.pMoveToTileY = this.pCurrentTileY - 1;
                            // Turning moves the look-ahead to the new facing and adds the same
                            // amount to the counter, so the target point holds this frame and then
                            // glides; from facing right to up the counter becomes 13 - 0 + c and
                            // the adjust 13, so adjust minus counter is still -c.
                            if (this.pMove != this.P_UP) {
                                this.pMove = this.P_UP;
                                this.yOffSetCounter = this.yOffSetAdjustValue - this.yOffSetAdjust + this.yOffSetCounter;
                                this.yOffSetAdjust = this.yOffSetAdjustValue;
                                this.xOffSetCounter = -this.xOffSetAdjust + this.xOffSetCounter;
                                this.xOffSetAdjust = 0;
                            }
                        } else if (this.down) {
                            this.pMoveToTileX = this.pCurrentTileX;
                            this.pMoveToTileY = this.pCurrentTileY + 1;
                            if (this.pMove != this.P_DOWN) {
                                this.pMove = this.P_DOWN;
                                this.yOffSetCounter = -this.yOffSetAdjustValue - this.yOffSetAdjust + this.yOffSetCounter;
                                this.yOffSetAdjust = -this.yOffSetAdjustValue;
                                this.xOffSetCounter = -this.xOffSetAdjust + this.xOffSetCounter;
                                this.xOffSetAdjust = 0;
                            }
                        } else if (this.left) {
                            this.pMoveToTileX = this.pCurrentTileX - 1;
                            this.pMoveToTileY = this.pCurrentTileY;
                            if (this.pMove != this.P_LEFT) {
                                this.pMove = this.P_LEFT;
                                this.xOffSetCounter = this.xOffSetAdjustValue - this.xOffSetAdjust + this.xOffSetCounter;
                                this.xOffSetAdjust = this.xOffSetAdjustValue;
                                this.yOffSetCounter = -this.yOffSetAdjust + this.yOffSetCounter;
                                this.yOffSetAdjust = 0;
                            }
                        } else if (this.right) {
                            this.pMoveToTileX = this.pCurrentTileX + 1;
                            this.pMoveToTileY = this.pCurrentTileY;
                            if (this.pMove != this.P_RIGHT) {
                                this.pMove = this.P_RIGHT;
                                this.xOffSetCounter = -this.xOffSetAdjustValue - this.xOffSetAdjust + this.xOffSetCounter;
                                this.xOffSetAdjust = -this.xOffSetAdjustValue;
                                this.yOffSetCounter = -this.yOffSetAdjust + this.yOffSetCounter;
                                this.yOffSetAdjust = 0;
                            }
                        }
                    }

                    int distX = 0;
                    int distY = 0;
                    // Types 20 to 39 cannot be walked into: 20 to 29, which include the closed
                    // exit, always cancel the move, and 30 to 39 cancel it unless the move is
                    // sideways and the push succeeds.
                    if (this.level[this.pMoveToTileY][this.pMoveToTileX][0] >= 20 && this.level[this.pMoveToTileY][this.pMoveToTileX][0] < 40) {
                        if (this.pCurrentTileY != this.pMoveToTileY || this.level[this.pMoveToTileY][this.pMoveToTileX][0] < 30 || this.level[this.pMoveToTileY][this.pMoveToTileX][0] >= 40) {
                            this.pMoveToTileX = this.pCurrentTileX;
                            // Cancelling resets the target to the current cell, so both distances
                            // come out zero and the player stays.
                            this.pMoveToTileY = this.pCurrentTileY;

                        } else {
                            // pushToTileX names the tile beyond the object in the direction of the
                            // push. The push needs that tile to be below 10 and to have no spider
                            // centred on it.
                            int pushToTileX = this.pMoveToTileX;
                            if (this.pMoveToTileX - this.pCurrentTileX > 0) {
                                ++pushToTileX;
                            } else {
                                --pushToTileX;
                            }

                            if (this.level[this.pMoveToTileY][pushToTileX][0] < 10) {
                                int spiderInWay = 0;

                                for (i = 0; i < this.spiders.length; i++) {
                                    if (this.spiders[i] != null && (this.spiders[i][this.M_X] + this.halfTileWidth) / this.tileWidth == pushToTileX && (this.spiders[i][this.M_Y] + this.halfTileHeight) / this.tileHeight == this.pMoveToTileY) {
                                        spiderInWay = 1;
                                    }
                                }
                                if (spiderInWay == 0) {
                                    // The pushed array itself moves to the new cell with its
                                    // column field updated, so a reference to it in fallingObjects
                                    // stays valid; the old cell is erased and emptied.
                                    this.blankTile(this.pMoveToTileX * this.tileWidth, this.pMoveToTileY * this.tileHeight);
                                    this.level[this.pMoveToTileY][pushToTileX] = this.level[this.pMoveToTileY][this.pMoveToTileX];
                                    this.level[this.pMoveToTileY][this.pMoveToTileX] = new int[]{0};
                                    this.level[this.pMoveToTileY][pushToTileX][1] = pushToTileX;
                                    // The object rests if the cell below its new position holds a
                                    // type of 10 or more that is not an object in the middle of
                                    // falling; otherwise it starts falling from here.
                                    if (this.level[this.pMoveToTileY + 1][pushToTileX][0] >= 10 && (this.level[this.pMoveToTileY + 1][pushToTileX][0] < 30 || this.level[this.pMoveToTileY + 1][pushToTileX][0] > 45 || this.level[this.pMoveToTileY + 1][pushToTileX][3] != 1)) {
                                        // pushed block rests on something: draw it in place
                                        if (this.level[this.pMoveToTileY][pushToTileX][3] == 0) {
                                            // An object already flagged as falling is kept out of
                                            // the buffers because paint draws it.
                                            this.drawToBackBuffers(pushToTileX, this.pMoveToTileY, this.level[this.pMoveToTileY][pushToTileX][0]);
                                        }
                                    } else {
                                        // It joins the falling list and is flagged; its old cell
                                        // was erased and the new one is never drawn, so paint
                                        // alone shows it.
                                        this.fallingObjects.addElement(this.level[this.pMoveToTileY][pushToTileX]);
                                        this.level[this.pMoveToTileY][pushToTileX][3] = 1;
                                    }

                                    // The push succeeded, so the player walks into the cell the
                                    // object left.
                                    distX = this.pMoveToTileX * this.tileWidth - this.pXPos;
                                    distY = this.pMoveToTileY * this.tileHeight - this.pYPos;

                                } else {
                                    this.pMoveToTileX = this.pCurrentTileX;
                                    this.pMoveToTileY = this.pCurrentTileY;
                                }
                            } else {
                                this.pMoveToTileX = this.pCurrentTileX;
                                this.pMoveToTileY = this.pCurrentTileY;
                            }
                        }
                    } else {
                        // Open target: the distance from the player's pixel position to the target
                        // cell's.
                        distX = this.pMoveToTileX * this.tileWidth - this.pXPos;
                        distY = this.pMoveToTileY * this.tileHeight - this.pYPos;
                    }

                    // extraX and extraY carry the part of a step that overshoots the target cell,
                    // but only while the same direction is held and the cell beyond is passable
                    // (below 20, or 40 and above). E.g. speed 3, 8-pixel tiles, x 6 heading for 8:
                    // pDX becomes 2 and extraX 1, so the player lands on 8 for the arrival checks
                    // and ends the frame at 9.
                    int extraX = 0;
                    if (distX > 0) { // move right
                        this.pDX = this.pSpeed;
                        if (this.pDX > distX) {
                            if (this.right && (this.level[this.pMoveToTileY][this.pMoveToTileX + 1][0] < 20 || this.level[this.pMoveToTileY][this.pMoveToTileX + 1][0] >= 40)) {
                                extraX = this.pDX - distX;
                            }
                            this.pDX = distX;
                        }
                    } else if (distX < 0) { // move left
                        this.pDX = -this.pSpeed;
                        if (this.pDX < distX) {
                            if (this.left && (this.level[this.pMoveToTileY][this.pMoveToTileX - 1][0] < 20 || this.level[this.pMoveToTileY][this.pMoveToTileX - 1][0] >= 40)) {
                                extraX = this.pDX - distX;
                            }
                            this.pDX = distX;
                        }
                    } else {
                        this.pDX = 0;
                    }

                    int extraY = 0;
                    if (distY > 0) { // move down
                        this.pDY = this.pSpeed;
                        if (this.pDY > distY) {
                            if (this.down && (this.level[this.pMoveToTileY + 1][this.pMoveToTileX][0] < 20 || this.level[this.pMoveToTileY + 1][this.pMoveToTileX][0] >= 40)) {
                                extraY = this.pDY - distY;
                            }
                            this.pDY = distY;
                        }
                    } else if (distY < 0) { // move up
                        this.pDY = -this.pSpeed;
                        if (this.pDY < distY) {
                            if (this.up && (this.level[this.pMoveToTileY - 1][this.pMoveToTileX][0] < 20 || this.level[this.pMoveToTileY - 1][this.pMoveToTileX][0] >= 40)) {
                                extraY = this.pDY - distY;
                            }
                            this.pDY = distY;
                        }
                    } else {
                        this.pDY = 0;
                    }

                    this.pXPos += this.pDX;
                    this.pYPos += this.pDY;
                    ++this.pFrame;
                    if (this.pFrame == this.P_FRAMES[this.pMove]) {
                        this.pFrame = 0;
                    }

                    // Arrival, meaning the player was between cells and is now aligned: types 10
                    // to 19 are dug away, types of 40 and above go to collect, and resting objects
                    // above are released.
                    if (!this.pInTile && this.pXPos % this.tileWidth == 0 && this.pYPos % this.tileHeight == 0) {
                        if (this.level[this.pMoveToTileY][this.pMoveToTileX][0] >= 10 && this.level[this.pMoveToTileY][this.pMoveToTileX][0] < 20) {
                            this.level[this.pMoveToTileY][this.pMoveToTileX] = new int[]{0};
                            this.blankTile(this.pMoveToTileX * this.tileWidth, this.pMoveToTileY * this.tileHeight);
                        } else if (this.level[this.pMoveToTileY][this.pMoveToTileX][0] >= 40) {
                            // A falling object caught by the player on arrival leaves the list
                            // before collect empties its cell.
                            if (this.level[this.pMoveToTileY][this.pMoveToTileX][0] < 45 && this.level[this.pMoveToTileY][this.pMoveToTileX][3] != 0) {
                                this.fallingObjects.removeElement(this.level[this.pMoveToTileY][this.pMoveToTileX]);
                            }

                            this.collect(this.pMoveToTileX, this.pMoveToTileY, this.level[this.pMoveToTileY][this.pMoveToTileX][0]);
                        }

                        // When a resting diamond lies above the new cell, it and each resting
                        // object stacked above it start falling and are erased from the buffers;
                        // the walk upward stops at the first other cell, or before row 0.
                        if (this.pMoveToTileY - 1 >= 0 && this.level[this.pMoveToTileY - 1][this.pMoveToTileX][0] >= 40 && this.level[this.pMoveToTileY - 1][this.pMoveToTileX][0] < 45 && this.level[this.pMoveToTileY - 1][this.pMoveToTileX][3] == 0) {
                            for (i = this.pMoveToTileY - 1; i > 0 && this.level[i][this.pMoveToTileX][0] >= 30 && this.level[i][this.pMoveToTileX][0] < 45 && this.level[i][this.pMoveToTileX][3] == 0; --i) {
                                this.fallingObjects.addElement(this.level[i][this.pMoveToTileX]);
                                this.blankTile(this.pMoveToTileX * this.tileWidth, i * this.tileHeight);
                                this.level[i][this.pMoveToTileX][3] = 1;
                            }
                        }

                        // Objects resting above the cell just left start falling the same way,
                        // since the player no longer stands under them.
                        for (i = this.pCurrentTileY - 1; i > 0 && this.level[i][this.pCurrentTileX][0] >= 30 && this.level[i][this.pCurrentTileX][0] < 45 && this.level[i][this.pCurrentTileX][3] == 0; --i) {
                            this.fallingObjects.addElement(this.level[i][this.pCurrentTileX]);
                            this.blankTile(this.pCurrentTileX * this.tileWidth, i * this.tileHeight);
                            this.level[i][this.pCurrentTileX][3] = 1;
                        }

                        // The current cell is derived from the pixel position, so a teleport that
                        // collect has just made is honoured.
                        this.pCurrentTileX = this.pXPos / this.tileWidth;
                        this.pCurrentTileY = this.pYPos / this.tileHeight;
                        this.pInTile = true;

                    } else if (this.pInTile && (this.pXPos % this.tileWidth != 0 || this.pYPos % this.tileHeight != 0)) {
                        this.pInTile = false;
                    }

                    // Overshoot is added after the arrival handling, so the next frame starts
                    // slightly past the cell, with pInTile set and a fresh target.
                    this.pXPos += extraX;
                    this.pYPos += extraY;
                    this.moveSpiders();

                    // Spider animation advances after movement and wraps at the frame count for
                    // each spider's facing.
                    for (i = 0; i < this.spiders.length; i++) {
                        if (this.spiders[i] != null) {
                            ++this.spiders[i][this.M_FRAME];
                            if (this.spiders[i][this.M_FRAME] == this.M_FRAMES[this.spiders[i][this.M_MOVE]]) {
                                this.spiders[i][this.M_FRAME] = 0;
                            }
                        }
                    }

                    // Drops are checked on every second frame.
                    ++this.fallingCounter;
                    if (this.fallingCounter == 2) {
                        this.fallingCounter = 0;
                        this.checkDrop();
                    }

                    this.repaint();
                    // serviceRepaints waits until paint has run, so the camera and frame are
                    // updated before the sleep.
                    this.serviceRepaints();
                    Thread.sleep(66L);
                    // Win: stop() ends the loop after this pass; then the melody, a one-second
                    // hold, the level-clear banner for three seconds, and either the end sequence
                    // after level index 11 or a painted blank screen followed by LEVEL_ENDED.
                    if (this.won) {
                        this.stop();
                        BSCanvas.playSound(this.sounds[this.WON_MELODY]);
                        this.repaint();
                        Thread.sleep(1000L);
                        this.levelClear = true;
                        this.repaint();
                        Thread.sleep(3000L);
                        if (this.currentLevel == 11) {
                            this.runEndSequence();
                        } else {
                            this.blankScreen = true;
                            this.repaint();
                            this.serviceRepaints();
                            this.commandListener.commandAction(LEVEL_ENDED, this);
                        }
                    } else if (this.dead) {
                        this.stop();
                        --this.pLives;
                        this.updateStatus = true;
                        this.repaint();
                        Thread.sleep(1000L);
                        if (this.pLives == 0) {
                            this.gameover = true;
                            this.repaint();
                            Thread.sleep(3000L);
                            this.commandListener.commandAction(GAME_ENDED, this);
                        } else {
                            this.commandListener.commandAction(LEVEL_ENDED, this);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /**
     * Scripted finale run on the game thread: it sets gamecomplete so paint shows the end screen,
     * animates the player, five gems and an enemy in 66 ms steps with speech texts held three
     * seconds each, and finally sends GAME_ENDED. All positions are screen pixels. An interrupt
     * ends the sequence without sending anything.
     */
    private void runEndSequence() {
        try {
            this.gamecomplete = true;
            this.playerTalking = false;
            this.enemyTalking = false;
            this.endGems = new int[5][5];

            int i;
            for (i = 0; i < this.endGems.length; i++) {
                // Gems of types 40 to 44 start stacked at the screen centre two tiles above the
                // bottom, with horizontal steps -2 to 2 and an upward step of 6.
                this.endGems[i][0] = 40 + i;
                this.endGems[i][1] = this.halfScreenWidth - this.halfTileWidth;
                this.endGems[i][2] = this.screenHeight + this.statusHeight - this.tileHeight * 2;
                this.endGems[i][3] = -2 + i;
                this.endGems[i][4] = -6;
            }

            // The enemy starts just off the right edge facing left (sprite row 2) and moves 6
            // pixels left per frame.
            this.endBaddy = new int[]{2, 0, this.screenWidth, this.screenHeight + this.statusHeight - this.tileHeight * 2, -6, 0};
            this.endString = null;
            this.pXPos = 0;
            this.pYPos = this.screenHeight + this.statusHeight - this.tileHeight * 2;
            this.pMove = this.P_RIGHT;

            // The player walks in from the left at 3 pixels per frame until its centre reaches the
            // screen centre.
            while (this.pXPos + this.halfTileWidth < this.halfScreenWidth) {
                this.repaint();
                Thread.sleep(66L);
                this.pXPos += 3;
                ++this.pFrame;
                if (this.pFrame == this.P_FRAMES[this.pMove]) {
                    this.pFrame = 0;
                }
            }

            this.endString = this.parseString(super.langT[5]);
            // Four fonts, one per line, so each text shown with them must split into at most four
            // lines.
            this.endStringFont = new Font[]{this.getFont(super.langA[5]), this.getFont(super.langA[6]), this.getFont(super.langA[7]), this.getFont(super.langA[8])};
            this.endStringCenterX = this.halfScreenWidth;
            // The text's top sits three font heights above the upper end of the speech line.
            this.endStringTop = this.pYPos - this.halfTileHeight - this.tileHeight - this.endStringFont[0].getHeight() * 3;
            this.playerTalking = true;
            this.pFrame = 1;
            this.repaint();
            Thread.sleep(3000L);
            this.endString = this.parseString(super.langT[6]);
            this.repaint();
            Thread.sleep(3000L);
            this.endString = this.parseString(super.langT[7]);
            this.repaint();
            Thread.sleep(3000L);
            this.endString = null;
            this.playerTalking = false;

            // The enemy walks in until it touches the player's right side.
            while (this.pXPos + this.tileWidth < this.endBaddy[2]) {
                this.endBaddy[2] += this.endBaddy[4];
                ++this.endBaddy[1];
                if (this.endBaddy[1] == this.enemyImages[this.endBaddy[0]].length) {
                    this.endBaddy[1] = 0;
                }
                this.repaint();
                Thread.sleep(66L);
            }

            this.endString = this.parseString(super.langT[8]);
            this.endStringTop = this.pYPos - this.halfTileHeight - this.tileHeight - this.endStringFont[0].getHeight();
            this.playerTalking = true;
            this.pMove = this.P_DOWN;
            // Jump: the vertical step grows by one each frame, so steps run -6 to 6 over 13 frames
            // and sum to zero; the player, its text and the gems return to the starting height
            // together, the player 39 pixels further left and the gems spread by up to 26 pixels
            // each way.
            this.pDX = -3;
            this.pDY = -6;

            do {
                this.endStringCenterX += this.pDX;
                this.endStringTop += this.pDY;
                this.pXPos += this.pDX;
                this.pYPos += this.pDY;
                ++this.pDY;
                ++this.pFrame;
                if (this.pFrame == this.P_FRAMES[this.pMove]) {
                    this.pFrame = 0;
                }

                for (i = 0; i < this.endGems.length; i++) {
                    this.endGems[i][1] += this.endGems[i][3];
                    this.endGems[i][2] += this.endGems[i][4];
                    ++this.endGems[i][4];
                }
                this.repaint();
                Thread.sleep(66L);
            } while (this.pYPos + this.tileHeight * 2 < this.screenHeight + this.statusHeight);

            this.endString = null;
            this.playerTalking = false;

            // The enemy keeps walking left until it reaches the leftmost gem.
            while (this.endBaddy[2] > this.endGems[0][1]) {
                this.endBaddy[2] += this.endBaddy[4];
                ++this.endBaddy[1];
                if (this.endBaddy[1] == this.enemyImages[this.endBaddy[0]].length) {
                    this.endBaddy[1] = 0;
                }
                this.repaint();
                Thread.sleep(66L);
            }

            // The enemy turns right (sprite row 3) and walks back; each gem it passes is moved
            // above the top of the screen, until it is past the rightmost gem.
            this.endBaddy[0] = 3;
            this.endBaddy[4] = -this.endBaddy[4];

            while (this.endBaddy[2] < this.endGems[4][1]) {
                this.endBaddy[2] += this.endBaddy[4];
                ++this.endBaddy[1];
                if (this.endBaddy[1] == this.enemyImages[this.endBaddy[0]].length) {
                    this.endBaddy[1] = 0;
                }
                for (i = 0; i < this.endGems.length; i++) {
                    if (this.endBaddy[2] > this.endGems[i][1]) {
                        this.endGems[i][2] = -this.tileHeight;
                    }
                }
                this.repaint();
                Thread.sleep(66L);
            }

            // The enemy faces left again on frame 1 for its three lines.
            this.endBaddy[0] = 2;
            this.endBaddy[1] = 1;
            this.endString = this.parseString(super.langT[9]);
            this.endStringCenterX = this.halfScreenWidth;
            this.endStringTop = this.endBaddy[3] - this.halfTileHeight - this.tileHeight - this.endStringFont[0].getHeight() * 3;
            this.enemyTalking = true;
            this.repaint();
            Thread.sleep(3000L);
            this.endString = this.parseString(super.langT[10]);
            this.repaint();
            Thread.sleep(3000L);
            this.endString = this.parseString(super.langT[11]);
            this.repaint();
            Thread.sleep(3000L);
            this.pMove = this.P_RIGHT;
            this.pDX = 6;
            this.endString = this.parseString(super.langT[12]);
            this.playerTalking = true;
            this.enemyTalking = false;
            this.repaint();
            Thread.sleep(3000L);
            this.endString = this.parseString(super.langT[13]);
            this.repaint();
            Thread.sleep(3000L);
            this.endString = this.parseString(super.langT[14]);
            // The player's last text starts at the player's x; player, text and enemy then move
            // right 6 pixels per frame until the text's first line, less 10 pixels, has left the
            // right edge.
            this.endStringCenterX = this.pXPos + this.endStringFont[0].stringWidth(this.endString[0]) / 2;
            this.endBaddy[0] = 3;

            while (this.endStringCenterX - 10 - this.endStringFont[0].stringWidth(this.endString[0]) / 2 < this.screenWidth) {
                this.endStringCenterX += this.pDX;
                this.pXPos += this.pDX;
                ++this.pFrame;
                if (this.pFrame == this.P_FRAMES[this.pMove]) {
                    this.pFrame = 0;
                }
                this.endBaddy[2] += this.endBaddy[4];
                ++this.endBaddy[1];
                if (this.endBaddy[1] == this.enemyImages[this.endBaddy[0]].length) {
                    this.endBaddy[1] = 0;
                }
                this.repaint();
                Thread.sleep(66L);
            }

            Thread.sleep(1000L);
            // Joined with a comma so parseString yields two lines, matching the two fonts.
            this.endString = this.parseString(super.langT[15] + "," + super.langT[16]);
            this.endStringFont = new Font[]{this.getFont(super.langA[15]), this.getFont(super.langA[16])};
            this.endStringCenterX = this.halfScreenWidth;
            this.endStringTop = this.halfScreenHeight - this.getFont(super.langA[15]).getHeight();
            this.repaint();
            Thread.sleep(3000L);
            this.commandListener.commandAction(GAME_ENDED, this);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    /**
     * Handles the player's arrival on a cell of type 40 or more, and a falling diamond reaching
     * the player. Type 48 moves the player through a teleporter; any other type is removed from
     * grid and buffers, diamonds are counted and scored, and type 49 wins the level.
     */
    private void collect(int tileX, int tileY, int tileType) {
        if (tileType == 48) {
            // Finds the row whose source is this cell, which either end of a pair has. The player
            // spins through four facings over seven 100 ms steps, jumps to the destination cell,
            // and spins again, blocking the game thread for about 1.4 seconds; the teleporter cell
            // itself stays.
            for (int t = 0; t < this.teleporters.length; t++) {
                if (tileX == this.teleporters[t][0] && tileY == this.teleporters[t][1]) {
                    try {
                        for (int k = 0; k < 7; k++) {
                            switch (k % 4) {
                                case 0:
                                    this.pMove = this.P_UP;
                                    break;
                                case 1:
                                    this.pMove = this.P_RIGHT;
                                    break;
                                case 2:
                                    this.pMove = this.P_DOWN;
                                    break;
                                case 3:
                                    this.pMove = this.P_LEFT;
                            }
                            this.repaint();
                            Thread.sleep(100L);
                        }

                        this.pXPos = this.teleporters[t][2] * this.tileWidth;
                        this.pYPos = this.teleporters[t][3] * this.tileHeight;
                        this.pMoveToTileX = this.teleporters[t][2];
                        this.pMoveToTileY = this.teleporters[t][3];

                        for (int k = 0; k < 7; k++) {
                            switch (k % 4) {
                                case 0:
                                    this.pMove = this.P_UP;
                                    break;
                                case 1:
                                    this.pMove = this.P_RIGHT;
                                    break;
                                case 2:
                                    this.pMove = this.P_DOWN;
                                    break;
                                case 3:
                                    this.pMove = this.P_LEFT;
                            }
                            this.repaint();
                            Thread.sleep(100L);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt returns at once, which can leave the player where it was.
                        return;
                    }
                    return;
                }
            }
        } else {
            this.blankTile(tileX * this.tileWidth, tileY * this.tileHeight);
            this.level[tileY][tileX] = new int[]{0};
            if (tileType >= 40 && tileType < 45) {
                BSCanvas.playSound(this.sounds[this.BEEP_MED]);
                ++this.pDiamonds;
                // Each diamond scores 10 times (difficulty + 1), e.g. 30 at difficulty 2.
                this.score += this.DIAMOND_SCORE * (this.difficulty + 1);
                this.updateStatus = true;
                // Collecting the last diamond replaces the exit cell recorded by loadLevel with
                // type 49, which can be walked into and sets won when reached.
                if (this.pDiamonds >= this.levelDiamonds) {
                    this.level[this.exitY][this.exitX] = new int[]{49};
                    this.drawToBackBuffers(this.exitX, this.exitY, 49);
                }
            } else if (tileType == 49) {
                this.won = true;
            }
        }
    }

    /**
     * Moves each falling object by at most one cell. Into an empty cell below (type under 10) it
     * drops, killing a spider centred there; if the player is in its cell or the one below, it
     * stops: a diamond is collected, anything else lands and kills the player. On a resting object
     * it rolls right, else left, when that side and the cell below it are empty with no player or
     * spider beside it. Otherwise it lands, unless what is below is itself falling.
     */
    private void checkDrop() {
        if (this.fallingObjects.size() > 0) {
            // The player's cell is the one holding its centre.
            int playerTileX = (this.pXPos + this.halfTileWidth) / this.tileWidth;
            int playerTileY = (this.pYPos + this.halfTileHeight) / this.tileHeight;

            for (int f = 0; f < this.fallingObjects.size(); f++) {
                int[] fallingObject = (int[])this.fallingObjects.elementAt(f);
                // A spider centred immediately to the left or right in the same row blocks a roll
                // to that side.
                int leftBlocked = 0;
                int rightBlocked = 0;
                for (int s = 0; s < this.spiders.length; s++) {
                    if (this.spiders[s] != null) {
                        int spiderTileX = (this.spiders[s][this.M_X] + this.halfTileWidth) / this.tileWidth;
                        int spiderTileY = (this.spiders[s][this.M_Y] + this.halfTileHeight) / this.tileHeight;
                        if (spiderTileX == fallingObject[1] - 1 && spiderTileY == fallingObject[2]) {
                            leftBlocked = 1;
                        } else if (spiderTileX == fallingObject[1] + 1 && spiderTileY == fallingObject[2]) {
                            rightBlocked = 1;
                        }
                    }
                }

                if (this.level[fallingObject[2] + 1][fallingObject[1]][0] < 10) {
                    if ((fallingObject[1] != playerTileX || fallingObject[2] != playerTileY) && (fallingObject[1] != playerTileX || fallingObject[2] + 1 != playerTileY)) {
                        for (int s = 0; s < this.spiders.length; s++) {
                            if (this.spiders[s] != null && fallingObject[1] == (this.spiders[s][this.M_X] + this.halfTileWidth) / this.tileWidth && fallingObject[2] + 1 == (this.spiders[s][this.M_Y] + this.halfTileHeight) / this.tileHeight) {
                                this.spiders[s] = null;
                                this.score += this.ENEMY_SCORE * (this.difficulty + 1);
                                this.updateStatus = true;
                                break;
                            }
                        }

                        // The array moves down with its row field, staying the same object held in
                        // the list.
                        this.level[fallingObject[2] + 1][fallingObject[1]] = this.level[fallingObject[2]][fallingObject[1]];
                        this.level[fallingObject[2]][fallingObject[1]] = new int[]{0};
                        ++fallingObject[2];
                        continue;
                    }

                    // Decrementing f keeps the loop on the element that moved into this index.
                    this.fallingObjects.removeElementAt(f--);
                    if (fallingObject[0] >= 40) {
                        this.collect(fallingObject[1], fallingObject[2], fallingObject[0]);
                    } else {
                        // An object other than a diamond that reaches the player comes to rest in
                        // its cell, is drawn into the buffers, and the player dies.
                        this.level[fallingObject[2]][fallingObject[1]][3] = 0;
                        this.drawToBackBuffers(fallingObject[1], fallingObject[2], this.level[fallingObject[2]][fallingObject[1]][0]);
                        this.restartLevel();
                    }
                } else if (this.level[fallingObject[2] + 1][fallingObject[1]][0] >= 30 && this.level[fallingObject[2] + 1][fallingObject[1]][0] < 45 && this.level[fallingObject[2] + 1][fallingObject[1]][3] == 0 && (playerTileX != fallingObject[1] + 1 || playerTileY != fallingObject[2]) && this.level[fallingObject[2]][fallingObject[1] + 1][0] < 10 && this.level[fallingObject[2] + 1][fallingObject[1] + 1][0] < 10 && rightBlocked == 0) {
                    this.level[fallingObject[2]][fallingObject[1] + 1] = this.level[fallingObject[2]][fallingObject[1]];
                    this.level[fallingObject[2]][fallingObject[1]] = new int[]{0};
                    ++fallingObject[1];
                } else if (this.level[fallingObject[2] + 1][fallingObject[1]][0] >= 30 && this.level[fallingObject[2] + 1][fallingObject[1]][0] < 45 && this.level[fallingObject[2] + 1][fallingObject[1]][3] == 0 && (playerTileX != fallingObject[1] - 1 || playerTileY != fallingObject[2]) && this.level[fallingObject[2]][fallingObject[1] - 1][0] < 10 && this.level[fallingObject[2] + 1][fallingObject[1] - 1][0] < 10 && leftBlocked == 0) {
                    this.level[fallingObject[2]][fallingObject[1] - 1] = this.level[fallingObject[2]][fallingObject[1]];
                    this.level[fallingObject[2]][fallingObject[1]] = new int[]{0};
                    --fallingObject[1];
                } else if (this.level[fallingObject[2] + 1][fallingObject[1]][0] < 30 || this.level[fallingObject[2] + 1][fallingObject[1]][0] >= 45 || this.level[fallingObject[2] + 1][fallingObject[1]][3] == 0) {
                    // landed on something that is not itself falling
                    BSCanvas.vibrate(50, 100);
                    this.fallingObjects.removeElementAt(f--);
                    this.level[fallingObject[2]][fallingObject[1]][3] = 0;
                    this.drawToBackBuffers(fallingObject[1], fallingObject[2], this.level[fallingObject[2]][fallingObject[1]][0]);
                }
            }
        }
    }

    /**
     * Keys are ignored while the level is won, lost or showing its banner.
     */
    public void keyPressed(int keyCode) {
        // Any accepted key enables the update step in run. Arrow game actions set the direction
        // flags, the number keys 2, 4, 6 and 8 do so when getGameAction gives no direction, and
        // key code -7 opens the menu instead.
        if (!this.won && !this.dead && !this.start) {
            this.keyPressed = true;
            int gameAction = this.getGameAction(keyCode);
            if (keyCode == -7) {
                this.commandListener.commandAction(DISPLAY_MENU, this);
            } else {
                switch (gameAction) {
                    case Canvas.UP:
                        this.up = true;
                        break;
                    case Canvas.LEFT:
                        this.left = true;
                        break;
                    case Canvas.RIGHT:
                        this.right = true;
                        break;
                    case Canvas.DOWN:
                        this.down = true;
                        break;
                    default:
                        switch (keyCode) {
                            case Canvas.KEY_NUM2:
                                this.up = true;
                                break;
                            case Canvas.KEY_NUM4:
                                this.left = true;
                                break;
                            case Canvas.KEY_NUM6:
                                this.right = true;
                                break;
                            case Canvas.KEY_NUM8:
                                this.down = true;
                                break;
                            default:
                        }
                }
            }
        }
    }

    /**
     * Clears the direction flags with the same mapping as keyPressed, in every state, so a key
     * released during a banner is not left held.
     */
    public void keyReleased(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                this.up = false;
                return;
            case Canvas.LEFT:
                this.left = false;
                return;
            case Canvas.RIGHT:
                this.right = false;
                return;
            case Canvas.DOWN:
                this.down = false;
                return;
            default:
                switch (keyCode) {
                    case Canvas.KEY_NUM2:
                        this.up = false;
                        return;
                    case Canvas.KEY_NUM4:
                        this.left = false;
                        return;
                    case Canvas.KEY_NUM6:
                        this.right = false;
                        return;
                    case Canvas.KEY_NUM8:
                        this.down = false;
                        return;
                    default:
                }
        }
    }

    /**
     * Splits s on commas into lines: "A,B" gives {"A", "B"}, "A,,B" gives {"A", "", "B"}, and a
     * string without commas gives one element; s must not be null.
     */
    public String[] parseString(String s) {
        int count = 0;

        for (int k = 0; k < s.length(); ++k) {
            if (s.charAt(k) == ',') {
                ++count;
            }
        }

        String[] parts = new String[count + 1];

        for (int k = 0; k < count; ++k) {
            parts[k] = s.substring(0, s.indexOf(','));
            s = s.substring(s.indexOf(',') + 1);
        }

        parts[count] = s;
        return parts;
    }

    /**
     * Single-font form: gives every line the same font and delegates.
     */
    public void drawText(Graphics graphics, String[] lines, Font font, boolean drawBorder, int centerX, int y) {
        Font[] fonts = new Font[lines.length];

        for (int k = 0; k < fonts.length; ++k) {
            fonts[k] = font;
        }

        this.drawText(graphics, lines, fonts, drawBorder, centerX, y);
    }

    /**
     * Draws the lines centred on centerX from y downwards, each anchored TOP|HCENTER (17) and
     * spaced by its own font height, over a white box sized to the widest line and the total
     * height, with an optional black outline on the same box. fonts needs at least one entry per
     * line, and the graphics is left black with the last font set.
     */
    private void drawText(Graphics graphics, String[] lines, Font[] fonts, boolean drawBorder, int centerX, int y) {
        int pad = 0;
        int lineOffset = 0;
        int maxWidth = 0;
        int totalHeight = 0;

        for (int k = 0; k < lines.length; ++k) {
            maxWidth = Math.max(fonts[k].stringWidth(lines[k]), maxWidth);
            totalHeight += fonts[k].getHeight();
        }

        graphics.setColor(16777215);
        graphics.fillRect(centerX - maxWidth / 2 - 2, y - 2, maxWidth + 2, totalHeight + 2);
        graphics.setColor(0);

        for (int k = 0; k < lines.length; ++k) {
            graphics.setFont(fonts[k]);
            graphics.drawString(lines[k], centerX, y + lineOffset, 17);
            lineOffset += fonts[k].getHeight();
        }

        if (drawBorder) {
            graphics.drawRect(centerX - maxWidth / 2 - 2, y - 2, maxWidth + 2, totalHeight + 2);
        }

    }
}
