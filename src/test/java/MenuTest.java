/*
 * Every test starts from the one main menu that startAtMenu opens and goes back to it, so the
 * tests do not depend on each other's order. Menu labels are checked by the width of their images
 * against TextRenderer.measure, not by pixels. The help tests open item 4, and one swaps the
 * shared help text for a crafted one to see scrolling in the screen buffer. The rest call
 * Texts.wrapText, TextRenderer.measure, ChoiceDialog and MidiPlayer directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 6 from the main menu, and the text and music rules they rest on. */
public class MenuTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        startAtMenu();
    }

    /**
     * A menu image is as wide as its rendered label, so equal widths show which text was drawn.
     */
    static int width(int item) {
        return game().menuImages[item].getWidth();
    }

    static int measure(String s) {
        return game().textRenderer.measure(s);
    }

    static void openHelp() {
        moveTo(4);
        pressUntil(FIRE, () -> at("MainMenu.showScrollingText"), "help text");
    }

    @Test
    public void upAndDownWrapAroundTheSixItems() {
        moveTo(0);
        // From item 0, UP lands on 5, so the list wraps both ways over six items.
        pressUntil(UP, () -> game().mainMenu.menuIndex == 5, "wrap from the first item to the last");
        pressUntil(DOWN, () -> game().mainMenu.menuIndex == 0, "wrap from the last item to the first");
        pressUntil(DOWN, () -> game().mainMenu.menuIndex == 1, "one item down");
        assertTrue(inMenu());
    }

    @Test
    public void soundItemSwitchesSoundAndItsLabel() {
        moveTo(2);
        // FIRE on item 2 switches soundIndex between 1 and 0, and the item's image is rebuilt with
        // the matching label.
        pressUntil(FIRE, () -> game().soundIndex == 0, "sound off");
        assertEquals(measure("SOUND OFF"), width(2));
        pressUntil(FIRE, () -> game().soundIndex == 1, "sound on");
        assertEquals(measure("SOUND ON"), width(2));
    }

    @Test
    public void languageItemSwitchesEveryMenuText() {
        moveTo(3);
        // FIRE on item 3 switches langIndex, and items 0, 2 and 3 are all redrawn in the new
        // language.
        pressUntil(FIRE, () -> game().langIndex == 1, "Russian");
        assertEquals(measure("НОВАЯ ИГРА"), width(0));
        assertEquals(measure("ЗВУК ВКЛЮЧЕН"), width(2));
        assertEquals(measure("ЯЗЫК: РУССКИЙ"), width(3));
        pressUntil(FIRE, () -> game().langIndex == 0, "English");
        assertEquals(measure("LANGUAGE: ENGLISH"), width(3));
    }

    @Test
    public void helpShowsWrappedTextUntilFire() {
        openHelp();
        // A single DOWN scrolls or does nothing, but it must not leave the help text.
        press(DOWN);
        assertTrue(at("MainMenu.showScrollingText"));
        pressUntil(FIRE, GameHarness::inMenu, "back in the main menu");
        // Each wrapped line must fit 10 pixels inside the canvas width.
        for (String line : Texts.wrapText(Texts.helpText[0])) {
            assertTrue(line, measure(line) <= game().canvasWidth - 10);
        }
    }

    /** Text pixels on the screen: the help text's colour is used by nothing else there. */
    static int helpPixels() throws Exception {
        // The canvas's back buffer is a private field of GameCanvas, so it is read by reflection.
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        Image screen = (Image) f.get(game());
        int most = 0;
        int[] px = new int[game().canvasWidth * game().canvasHeight];
        // A sample may fall between the background and the text of one frame.
        for (int sample = 0; sample < 5; sample++, sleep(30)) {
            screen.getRGB(px, 0, game().canvasWidth, 0, 0, game().canvasWidth, game().canvasHeight);
            int n = 0;
            for (int p : px) {
                // Alpha is masked off, so only pixels whose colour is exactly 0xfefefe are
                // counted.
                n += (p & 0xffffff) == 0xfefefe ? 1 : 0;
            }
            // The largest count of the five samples is taken, so a frame caught half drawn does
            // not lower the result.
            most = Math.max(most, n);
        }
        return most;
    }

    @Test
    public void helpScrollsWhenOneLineMoreThanFits() throws Exception {
        Background b = game().background;
        // Number of glyph lines that fit in rows - 1 cells; for example 20 rows of 16 pixels and
        // glyphs 10 high give 19 * 16 / 10 = 30.
        int fit = (b.rows - 1) * b.cellSize / game().textRenderer.glyphHeight;
        // The extra line still fits the full rows * cellSize height, so a scroll is only seen if
        // the limit is reckoned from rows - 1 cells; with the numbers above, 31 * 10 = 310 < 320.
        assertTrue((fit + 1) * game().textRenderer.glyphHeight < b.rows * b.cellSize);
        String help = Texts.helpText[0];
        String text = "";
        for (int i = 0; i < fit; i++) {
            text += "I\n";
        }
        // The fit short lines fill the view, and the wide last line adds many text pixels once it
        // scrolls in.
        Texts.helpText[0] = text + "WWWWWW";
        try {
            openHelp();
            int shown = helpPixels();
            // DOWN is held for 300 ms, not pressed, so the text has time to scroll.
            key(DOWN, true);
            sleep(300);
            key(DOWN, false);
            assertTrue("the last line scrolled in", helpPixels() > shown);
        } finally {
            // helpText is shared static data that later tests read, so it is restored even when an
            // assertion fails.
            Texts.helpText[0] = help;
            // Leaves the help text so the next test starts at the main menu.
            pressUntil(FIRE, GameHarness::inMenu, "back in the main menu");
        }
    }

    @Test
    public void dialogWithATitleAloneIgnoresUpAndDownAndPicksOnFire() throws Exception {
        // The help text takes the keys meanwhile and leaves on the same FIRE.
        openHelp();
        // A one-slot array lets the lambda hand back either showMenu's result or the Throwable it
        // threw.
        Object[] result = new Object[1];
        Thread dialog = new Thread(() -> {
            try {
                // A null item list gives a dialog with a title only; it runs on a second thread
                // because the game thread is busy in the help text.
                result[0] = new ChoiceDialog().showMenu("SCORE", null);
            } catch (Throwable t) {
                result[0] = t;
            }
        });
        dialog.start();
        // Gives the dialog time to start before the keys arrive.
        sleep(200);
        press(UP);
        press(DOWN);
        pressUntil(FIRE, () -> !dialog.isAlive() && inMenu(), "dialog closed, main menu");
        // A title-only dialog returns 0 on FIRE, whatever UP and DOWN did before.
        assertEquals(0, result[0]);
    }

    @Test
    public void newGameAndContinueOpenTheModeDialog() {
        // Items 0 and 1 are NEW GAME and CONTINUE, and each must open the same three-item MODE
        // dialog.
        for (int item = 0; item < 2; item++) {
            pick(item);
            waitFor(() -> dialog("MODE"), "MODE dialog");
            ChoiceDialog d = game().choiceDialog;
            assertEquals(3, d.items.length);
            assertEquals(measure("CONSTANT"), d.items[0].getWidth());
            assertEquals(measure("CLASSIC"), d.items[1].getWidth());
            assertEquals(measure("QUIT"), d.items[2].getWidth());
            choose(2);
            waitFor(GameHarness::inMenu, "main menu after QUIT");
        }
    }

    @Test
    public void wrapTextKeepsBlankLinesAndLongWordsAlone() {
        String longWord = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        assertTrue(measure(longWord) > game().canvasWidth - 10);
        // The empty line between the two newlines is kept, and runs of spaces collapse to single
        // spaces.
        assertArrayEquals(new String[] {"AB", "", "CD EF"}, Texts.wrapText("AB\n\n  CD  EF"));
        // A word wider than the line is put on a line of its own, not split.
        assertArrayEquals(new String[] {"A", longWord, "B"}, Texts.wrapText("A " + longWord + " B"));
        String[] wrapped = Texts.wrapText("ONE TWO THREE FOUR FIVE SIX SEVEN EIGHT NINE TEN");
        assertTrue(wrapped.length > 1);
        // A long phrase breaks into several lines and starts with its first word.
        assertEquals("ONE", wrapped[0].substring(0, 3));
    }

    @Test
    public void measureCountsGlyphGapsButNoTrailingGap() {
        TextRenderer t = game().textRenderer;
        // Byte 0 of each glyph's data is its width, which measure adds up.
        int a = ((byte[]) t.glyphs.elementAt(TextRenderer.CHARSET.indexOf('A')))[0];
        int b = ((byte[]) t.glyphs.elementAt(TextRenderer.CHARSET.indexOf('B')))[0];
        assertEquals(TextRenderer.CHARSET.length(), t.glyphs.size());
        assertEquals(0, t.measure(""));
        // Two glyphs get one 1-pixel gap between them and none after the last: a + 1 + b.
        assertEquals(a + 1 + b, t.measure("AB"));
        assertEquals(a + 1 + t.spaceWidth, t.measure("A "));
        // The expected sum counts two space widths for '~' and ' ' and a single gap.
        assertEquals(a + t.spaceWidth * 2 + b + 1, t.measure("A~ B"));
    }

    @Test
    public void musicQueueStartsOnlyWithSoundOn() {
        // A new player with no sound wiring is enough to test the queue state alone.
        MidiPlayer player = new MidiPlayer();
        // With sound on (1), track 3 is queued with its loop count.
        player.queueTrack(3, 1);
        assertEquals(3, player.pendingTrack);
        assertEquals(1, player.loopCount);
        // Scheduling a track sets loopCount to the given -1.
        player.scheduleTrack(0, -1, 1);
        assertEquals(-1, player.loopCount);
        // With sound off (0), the pending track is cleared to -1 and track 4 is not kept.
        player.queueTrack(4, 0);
        assertEquals(-1, player.pendingTrack);
        // A negative track is stored as given when sound is on.
        player.queueTrack(-2, 1);
        assertEquals(-2, player.pendingTrack);
    }
}
