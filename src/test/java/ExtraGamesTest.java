/*
 * Tests run in name order on one game that startAtMenu opens once, so the unlock in the first test
 * is still in force when the next two pick Pytho and The Rung from the MODE dialog. The first test
 * types the code digit by digit and watches cheatProgress and cheatUnlocked. It then checks that
 * the MODE dialog has grown, that key 0 ends a level, and that a Constant save with a block-out
 * keeps its lives. The other two tests play each extra game to its SCORE dialog and back to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 14, the unlock code, then jobs 12 and 13, the games it unlocks; in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtraGamesTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        startAtMenu();
    }

    /**
     * Each char widens to its int value, so '0' goes to the device as key code 48, the MIDP code
     * for the 0 key.
     */
    static void type(String digits) {
        for (char c : digits.toCharArray()) {
            press(c);
        }
    }

    @Test
    public void a_codeTypedInTheMenuUnlocksTheExtraModesAndKeyZero() throws Exception {
        waitFor(GameHarness::inMenu, "main menu");
        type("004");
        // Three matching digits leave the progress at 3; the next line shows a wrong digit sets it
        // back to 0 instead of holding it.
        assertEquals(3, game().cheatProgress);
        type("1");
        assertEquals("a wrong key starts the code again", 0, game().cheatProgress);
        type("004636633");
        assertEquals(GameView.cheatCode.length, game().cheatProgress);
        assertTrue(game().cheatUnlocked);

        // NEW GAME, then mode 0 (Constant); with the code unlocked the MODE dialog holds 5 items,
        // and the width checks tell items 2 and 3 apart by their labels.
        startMode(0, 0);
        assertEquals(5, game().choiceDialog.items.length);
        assertEquals(game().textRenderer.measure("PYTHO"), game().choiceDialog.items[2].getWidth());
        assertEquals(game().textRenderer.measure("THE RUNG"), game().choiceDialog.items[3].getWidth());
        waitForLevelDialog(1);
        choose(0);
        waitFor(GameHarness::playing, "play");
        // Key 0 is pressed again until the level counter reaches 2, since one press may be missed
        // while the game is busy.
        pressUntil('0', () -> play().level == 2, "key 0 clears the level");
        waitForLevelDialog(2);
        choose(0);
        quitGame();

        // A block-out keeps the lives.
        writeSave(false, O, boardWithHole(0, 9), 2, 2, 0, 0, 4, -1, 100, new int[] {3, 0, 0, 0});
        // CONTINUE in Constant loads the save just written, with level 2 and 2 lives.
        startMode(1, 0);
        waitForLevelDialog(2);
        assertEquals(2, play().lives);
        choose(0);
        quitGame();
    }

    @Test
    public void b_pythoRunsWithAPauseMenuAndEndsWithItsScore() {
        // Mode index 2 is the Pytho item whose label was measured in the first test.
        startMode(0, 2);
        waitFor(() -> at("PythoGame.run"), "Pytho");
        pressUntil(STAR, () -> dialog("PAUSE"), "PAUSE");
        choose(0);
        // Leaving the pause is only proven once Pytho runs with no dialog over it.
        waitFor(() -> at("PythoGame.run") && !at("ChoiceDialog.showMenu"), "Pytho again");
        waitFor(() -> dialog("SCORE"), "SCORE after the snake hits the wall");
        assertTrue(at("PythoGame.run"));
        // The SCORE dialog offers one item, so choose(0) is the only way out.
        assertEquals(1, game().choiceDialog.items.length);
        choose(0);
        waitFor(GameHarness::inMenu, "main menu");
    }

    @Test
    public void c_theRungRunsWithAPauseMenuAndEndsWithItsSteps() {
        startMode(0, 3);
        waitFor(() -> at("TheRungGame.run"), "The Rung");
        press(LEFT);
        // The game may end before * is seen, so SCORE as well as PAUSE stops the presses.
        pressUntil(STAR, () -> dialog("PAUSE") || dialog("SCORE"), "PAUSE");
        if (dialog("PAUSE")) {
            // Item 1 of PAUSE ends the game, which then shows its SCORE dialog.
            choose(1);
        }
        waitFor(() -> dialog("SCORE"), "SCORE");
        assertTrue(at("TheRungGame.run"));
        choose(0);
        waitFor(GameHarness::inMenu, "main menu");
    }
}
