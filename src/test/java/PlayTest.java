/*
 * Each test drives one game, opened once with sound on, through NEW GAME or CONTINUE in Constant
 * or Classic mode. Most tests first write a save record with writeSave, a board, piece, level,
 * lives and counters, then load it with CONTINUE, so a line clear, block-out or level change
 * happens within moments of play starting. Play state is read from the ActionHandler fields, and
 * the save layout is checked by byte offsets. Each test ends with quitGame or a GAME OVER or
 * ending screen, which returns to the main menu for the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 to 11 with sound on, and the line, life and level rules they rest on. */
public class PlayTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        startAtMenu();
        // Sound must be on at start, as the jobs tested here are run with music.
        assertEquals(1, game().soundIndex);
    }

    static int[] counters() {
        // A copy, so that later play does not change what an assertion compares.
        return play().chunkCounters.clone();
    }

    static int[] tableRow(int level) {
        int[] row = new int[4];
        // Entries 1 to 4 of a level's data are its four task counters; entry 0 is the drop delay.
        System.arraycopy(Levels.getLevel(level), 1, row, 0, 4);
        return row;
    }

    /** CONTINUE in a mode, from the save record the test wrote. */
    static void continueGame(boolean classic) {
        startMode(1, classic ? 1 : 0);
    }

    @Test
    public void constantModePlaysTheLevelTable() {
        startMode(0, 0);
        waitForLevelDialog(1);
        // Constant starts with 3 lives and takes its counters and delay from row 1 of the level
        // table.
        assertEquals(3, play().lives);
        assertArrayEquals(tableRow(1), counters());
        assertEquals(Levels.getLevel(1)[0], play().dropDelay);
        choose(0);
        waitFor(GameHarness::playing, "play");
        int x = play().x;
        pressUntil(LEFT, () -> play().x < x, "move left");
        int[][] shape = play().shape;
        // Rotation gives the piece a new shape array, so a changed reference shows that UP was
        // taken.
        pressUntil(UP, () -> play().shape != shape, "rotate");
        int y = play().y;
        // Holding DOWN for 400 ms must move the piece more than 3 rows, faster than the level 1
        // delay of 800 ms would.
        key(DOWN, true);
        sleep(400);
        key(DOWN, false);
        assertTrue("soft drop", play().y > y + 3);
        quitGame();
    }

    @Test
    public void classicModeEndsAtTheFirstBlockOut() {
        startMode(0, 1);
        waitForLevelDialog(1);
        // Classic starts with no lives and a fixed 1000 ms delay rather than a table row.
        assertTrue(play().classicMode);
        assertEquals(0, play().lives);
        assertEquals(1000, play().dropDelay);
        choose(0);
        long end = System.currentTimeMillis() + 30000;
        // DOWN is held in 600 ms bursts so pieces pile up fast until one blocks out.
        while (!dialog("GAME OVER")) {
            assertTrue("block-out", System.currentTimeMillis() < end);
            stopLeftSynthesizers();
            key(DOWN, true);
            sleep(600);
            key(DOWN, false);
        }
        // The one block-out takes lives from 0 to -1, which ends a Classic game.
        assertEquals(-1, play().lives);
        choose(0);
        waitFor(GameHarness::inMenu, "main menu");
    }

    @Test
    public void pauseContinuesOrQuitsAndSaves() throws Exception {
        startMode(0, 0);
        waitForLevelDialog(1);
        choose(0);
        waitFor(GameHarness::playing, "play");
        pressUntil(STAR, () -> dialog("PAUSE"), "PAUSE");
        assertEquals(game().textRenderer.measure("QUIT"), game().choiceDialog.items[1].getWidth());
        choose(0);
        waitFor(GameHarness::playing, "play after CONTINUE");
        pressUntil(HASH, () -> dialog("PAUSE"), "PAUSE");
        choose(1);
        waitFor(GameHarness::inMenu, "main menu");
        ByteBuffer save = ByteBuffer.wrap(record(store(false)));
        // Byte offset of the level: 4 header ints, both shape tables and 200 board cells, at 4
        // bytes each; with 4 by 4 tables that is 4 * (4 + 16 + 16 + 200) = 944.
        int at = 4 * (4 + play().shapeW * play().shapeW + play().shapeWidth2 * play().shapeWidth2 + 200);
        assertEquals(1, save.getInt(at));
        // Lives follow the level, and y is the sixth int after it, at +20.
        assertEquals(3, save.getInt(at + 4));
        assertEquals(play().y, save.getInt(at + 20));
    }

    @Test
    public void continueRestoresTheSaveOfEachModeOrStartsLevelOne() throws Exception {
        for (int mode = 0; mode < 2; mode++) {
            boolean classic = mode == 1;
            // With no save, CONTINUE starts level 1 straight away, with no LEVEL dialog.
            deleteSave(classic);
            continueGame(classic);
            waitFor(GameHarness::playing, "level 1 with no dialog");
            assertEquals(1, play().level);
            assertEquals(classic ? 0 : 3, play().lives);
            assertArrayEquals(classic ? new int[4] : tableRow(1), counters());
            quitGame();
            int[] grid = boardWithHole(18, 0);
            // The save holds level 7, 2 lives, slot 5, score 1234, the piece at (4, 5), a 60000 ms
            // delay and counters 1 to 4; over such a long delay the piece does not drop before the
            // checks.
            byte[] save = writeSave(classic, O, grid, 7, 2, 5, 1234, 4, 5, 60000, new int[] {1, 2, 3, 4});
            continueGame(classic);
            waitFor(GameHarness::playing, "restored game");
            assertEquals(classic, play().classicMode);
            assertEquals(7, play().level);
            assertEquals(1234, play().score);
            assertArrayEquals(grid, play().grid);
            quitGame();
            // Quitting at once saves the same bytes that were loaded.
            assertArrayEquals(save, record(store(classic)));
        }
    }

    @Test
    public void linesPayInChunksWithLivesAndSpeed() throws Exception {
        // Constant: four lines at once pay the X4 task, 160 points, and a life past 100 lines.
        writeSave(false, I, boardWithHole(16, 5), 5, 3, 97, 5, 3, 16, 100, new int[] {0, 0, 1, 1});
        continueGame(false);
        // 5 to start, 160 for the four lines, less the 1 point the next piece costs.
        waitFor(() -> play().score == 160 + 5 - 1, "four lines paid");
        // Only the X4 counter goes down, from 1 to 0.
        assertArrayEquals(new int[] {0, 0, 1, 0}, counters());
        assertEquals(4, play().lives);
        assertEquals(1, play().lineCount);
        quitGame();
        // Classic: counters count up; past 10 lines the level rises and the delay drops.
        writeSave(true, I, boardWithHole(16, 5), 1, 0, 8, 0, 3, 16, 1000, new int[] {0, 0, 0, 0});
        continueGame(true);
        waitFor(() -> play().score == 160 - 1, "four lines paid");
        assertArrayEquals(new int[] {0, 0, 0, 1}, counters());
        assertEquals(2, play().level);
        // The delay drops by 100 ms, from 1000 to 900, as the level rises to 2.
        assertEquals(900, play().dropDelay);
        assertEquals(2, play().lineCount);
        quitGame();
    }

    @Test
    public void blockOutCostsALifeAndBelowZeroEndsTheGame() throws Exception {
        // A full board but for column 9 and an O piece at y = -1 block out at once with 1 life
        // left.
        writeSave(false, O, boardWithHole(0, 9), 6, 1, 0, 0, 4, -1, 100, new int[] {3, 0, 0, 0});
        continueGame(false);
        waitForLevelDialog(6);
        // The block-out costs the one life, clears the board and shows level 6 again.
        assertEquals(0, play().lives);
        assertArrayEquals(new int[200], play().grid);
        choose(0);
        waitFor(GameHarness::playing, "the level again");
        quitGame();
        // The same block-out with 0 lives would take lives below zero, so the game ends.
        writeSave(false, O, boardWithHole(0, 9), 6, 0, 0, 0, 4, -1, 100, new int[] {3, 0, 0, 0});
        continueGame(false);
        waitFor(() -> dialog("GAME OVER"), "GAME OVER");
        choose(0);
        waitFor(GameHarness::inMenu, "main menu");
    }

    @Test
    public void clearedTaskLeadsToTheNextLevelTheUnlocksAndTheEnding() throws Exception {
        // Three lines with only single lines asked: two singles pay, the third pays nothing.
        writeSave(false, I, boardWithHole(17, 5), 3, 3, 0, 50, 3, 16, 100, new int[] {2, 0, 0, 0});
        continueGame(false);
        waitForLevelDialog(4);
        // 20 for the two singles, less the point the next level's first piece costs.
        assertEquals(50 + 20 - 1, play().score);
        // Clearing the task moves play to level 4, with that level's counters and delay.
        assertArrayEquals(tableRow(4), counters());
        assertEquals(Levels.getLevel(4)[0], play().dropDelay);
        choose(0);
        waitFor(GameHarness::playing, "level 4");
        quitGame();
        // No extra items before either unlock level is cleared.
        assertEquals(0, game().extraItems);
        for (int unlock = 1; unlock < 3; unlock++) {
            // Clearing level 24 gives the first unlock, level 44 the second; each shows a message
            // before the next LEVEL dialog.
            int level = unlock == 1 ? 24 : 44;
            writeSave(false, I, boardWithHole(17, 5), level, 3, 0, 0, 3, 16, 100, new int[] {1, 0, 0, 0});
            continueGame(false);
            waitFor(() -> at("ActionHandler.showMessage"), "unlock message");
            pressUntil(FIRE, () -> !at("ActionHandler.showMessage"), "message closed");
            assertEquals(unlock, game().extraItems);
            waitForLevelDialog(level + 1);
            choose(0);
            waitFor(GameHarness::playing, "next level");
            quitGame();
        }
        // Level tableCount - 1, 50, is the last row, so clearing it shows the ending instead of
        // another level.
        writeSave(false, I, boardWithHole(17, 5), Levels.tableCount - 1, 3, 0, 0, 3, 16, 100, new int[] {1, 0, 0, 0});
        continueGame(false);
        waitFor(() -> at("ActionHandler.showEnding"), "ending text");
        pressUntil(FIRE, GameHarness::inMenu, "main menu after the ending");
        // After the ending, state is 4 and the game thread has left play.
        assertEquals(4, play().state);
        assertFalse(at("ActionHandler.play"));
    }
}
