/*
 * Each test starts a level at a difficulty through play, moves the miner one tile at a time with
 * step, and then checks the canvas's map, score, lives, diamonds and view offset. Positions are in
 * pixels, 10 per tile, and map tiles are read as level[y][x][0].
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Playing the levels. Level 0 is the game's own: the miner starts at (1, 1) on a dug-out row with
 * diamonds at columns 4, 8, ... 24 and the exit at 28, on a map 30 tiles wide. The other levels
 * are test data in src/test/resources/Levels ('#' wall, '.' dirt, 'o' rock, '*' diamond, 'E' exit,
 * 'S' spider, 'a'/'A' a teleporter pair, 'P' the miner):
 * <pre>
 * 20: #######  21: #####  22: ######  23: ########  24: ######  25: #######  26: #######  27: #####
 *     #oPo ##      #PoS#      #o   #      #  o   #      #E*  #      #Pa  A#      #P   S#      #PE #
 *     #### ##      #####      #.P  #      #  .P  #      # .P #      #######      #######      #*###
 *     ####S##                 # ####      #  o   #      ######                                #####
 *     #######                 # ####      ########
 *                             ######
 * </pre>
 */
public class PlayTest extends Emulator {

    @Test
    public void arrowsAndNumberKeysMoveDigAndTheViewFollows() {
        play(0, EASY);
        assertTrue(step(RIGHT));
        assertArrayEquals(new int[]{2, 1}, tile());
        // 50, 52, 54 and 56 are the codes of the keys '2', '4', '6' and '8'. The trace goes (2,1)
        // to (3,1) with 54, back with 52 and LEFT to (1,1), down to (1,2) with 56, up with 50, and
        // then a wall above stops UP.
        assertTrue(step(54));
        assertArrayEquals(new int[]{3, 1}, tile());
        assertEquals("dirt dug away", 0, levelTile(3, 1));
        assertTrue(step(52));
        assertTrue(step(LEFT));
        assertTrue(step(56));
        assertArrayEquals(new int[]{1, 2}, tile());
        assertEquals(0, levelTile(1, 2));
        assertTrue(step(50));
        assertFalse("a wall stops him", step(UP));
        // The view has not scrolled yet; ten more steps right push it left.
        assertEquals(0, integer("xOffSet"));
        for (int i = 0; i < 10; i++) {
            step(RIGHT);
        }
        assertTrue("the view follows", integer("xOffSet") < 0);
    }

    @Test
    public void aDiamondScoresTenTimesDifficultyPlusOne() {
        play(0, NORMAL);
        step(RIGHT);
        step(RIGHT);
        step(RIGHT);
        // On Normal (difficulty 1) a diamond scores 10 × (1 + 1) = 20; on Hard the diamond test
        // below expects 30.
        assertEquals(20, integer("score"));
        assertEquals(1, integer("pDiamonds"));
        assertEquals(6, integer("levelDiamonds"));
        assertEquals(5, integer("pLives"));
        assertEquals("the exit stays closed", 29, levelTile(28, 1));
    }

    @Test
    public void theLastDiamondOpensTheExitWhichLeadsToTheNextLevel() {
        play(0, EASY);
        // Twenty-six steps take the miner from column 1 to 27, past all six diamonds.
        for (int i = 0; i < 26; i++) {
            step(RIGHT);
        }
        assertEquals(6, integer("pDiamonds"));
        assertEquals("the exit is open", 49, levelTile(28, 1));
        // The map is 30 × 10 = 300 pixels wide and the screen is 176, so the view stops at −124.
        assertEquals("the view stops at the level's edge", -(300 - 176), integer("xOffSet"));
        step(RIGHT);
        waitFor("the level-clear text", () -> bool("levelClear"));
        waitFor("Level 2", () -> integer("currentLevel") == 1 && bool("start") && current() == canvas());
    }

    @Test
    public void aPushedRockDropsAndCrushesASpider() {
        // The rock at (3, 1) is pushed to column 4, falls down the gap and lands where the spider
        // stood at (4, 3).
        play(20, NORMAL);
        assertTrue(step(RIGHT));
        waitFor("the rock to land", () -> levelTile(4, 3) == 30 && ((Vector) field("fallingObjects")).isEmpty());
        assertEquals(0, levelTile(4, 1));
        assertNull(((int[][]) field("spiders"))[0]);
        assertEquals(40, integer("score"));
        assertEquals(5, integer("pLives"));
    }

    @Test
    public void aWallOrASpiderBeyondARockStopsThePush() {
        play(20, EASY);
        // On level 20 the rock at (1, 1) has a wall beyond it; on level 21 the rock at (2, 1) has
        // the spider beyond it.
        assertFalse(step(LEFT));
        assertEquals(30, levelTile(1, 1));
        assertFalse(step(UP));
        play(21, EASY);
        assertFalse(step(RIGHT));
        assertEquals(30, levelTile(2, 1));
    }

    @Test
    public void aRockLandingOnTheMinerCostsALife() {
        // Stepping left digs (1, 2) under the rock, and stepping down to (1, 3) lets the rock drop
        // after him. After the restart the rock is back at (1, 1) and the miner is back at (2, 2).
        play(22, EASY);
        step(LEFT);
        step(DOWN);
        waitFor("a life lost", () -> integer("pLives") == 4);
        waitFor("the level to start again", () -> bool("start") && levelTile(1, 1) == 30);
        assertArrayEquals(new int[]{2, 2}, tile());
    }

    @Test
    public void aFallingRockRollsOffAnotherAwayFromTheMiner() {
        // Stepping left digs (3, 2), and stepping back right leaves it empty. The rock from (3, 1)
        // then falls onto the rock at (3, 3) and ends at (2, 3), on the side away from the miner
        // at column 4.
        play(23, EASY);
        step(LEFT);
        step(RIGHT);
        waitFor("the rock to come to rest", () -> levelTile(2, 3) == 30 && ((Vector) field("fallingObjects")).isEmpty());
        assertEquals(0, levelTile(3, 1));
        assertEquals(0, levelTile(3, 2));
        assertEquals(30, levelTile(3, 3));
        assertEquals(5, integer("pLives"));
    }

    @Test
    public void aDiamondFallingOnTheMinerIsCollected() {
        // Digging (2, 2) lets the diamond from (2, 1) fall onto the miner. It was the only
        // diamond, so the exit at (1, 1) opens and Hard scores 10 × 3 = 30.
        play(24, HARD);
        step(LEFT);
        waitFor("the diamond", () -> integer("pDiamonds") == 1);
        assertEquals(30, integer("score"));
        assertEquals(0, levelTile(2, 1));
        assertEquals(49, levelTile(1, 1));
        assertEquals(5, integer("pLives"));
    }

    @Test
    public void aTeleporterPutsTheMinerOnThePairedPad() {
        // Stepping onto pad 'a' at column 2 puts him on pad 'A' at column 5.
        play(25, EASY);
        step(RIGHT);
        assertArrayEquals(new int[]{5, 1}, tile());
        assertEquals(48, levelTile(2, 1));
    }

    @Test
    public void spidersRoamAndTouchingOneCostsALifeThenTheGame() {
        // The spider starts at tile (5, 1), which is pixel (50, 10); after the lost life it is
        // back there.
        play(26, HARD);
        assertEquals("spider speed on Hard", 3, ((int[][]) field("spiders"))[0][4]);
        step(UP);
        waitFor("the spider to roam", () -> ((int[][]) field("spiders"))[0][0] != 50);
        waitFor("a life lost", () -> integer("pLives") == 4);
        waitFor("the level to start again", () -> bool("start"));
        assertArrayEquals(new int[]{50, 10}, new int[]{((int[][]) field("spiders"))[0][0], ((int[][]) field("spiders"))[0][1]});
        waitForLevel();
        set("pLives", 1);
        // With one life left, the next touch ends the game and returns to the main menu.
        step(UP);
        waitFor("Game Over", () -> bool("gameover"));
        waitForMainMenu();
    }

    @Test
    public void clearingTheLastLevelPlaysTheEndSequence() {
        play(27, EASY);
        set("currentLevel", 11);
        // currentLevel is set to 11 so this map is played as the last level. The exit stays shut
        // until the diamond below is collected with DOWN; UP then returns him and RIGHT enters the
        // open exit.
        assertFalse("the closed exit stops him", step(RIGHT));
        step(DOWN);
        step(UP);
        assertTrue(step(RIGHT));
        waitFor("the end sequence", () -> bool("gamecomplete"));
        // The end sequence runs far longer than the usual 15-second wait.
        waitFor("the main menu", () -> onMainMenu(), 90000);
    }
}
