import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CT in MicroEmulator's headless device, the way the host starts it, and presses its keys
 * as a player would. Where the game thread is (which screen shows) is read from its stack.
 */
public abstract class GameHarness {

    /**
     * Negative codes are the device's navigation keys; STAR and HASH are the character codes of *
     * and #.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, STAR = 42, HASH = 35;

    /** Indices into ActionHandler.shapes: the square and the bar. */
    static final int O = 2, I = 6;

    interface Condition {
        boolean holds();
    }

    static void start(String locale, String rms) throws Exception {
        System.setProperty("microedition.locale", locale);
        // CT loads through the tests' class loader, so CT.ct read here is the instance the game
        // runs. The "memory" store keeps nothing after the process ends.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "CT"});
        // Waiting for the splash ensures the game thread exists before any key is sent.
        waitFor(() -> at("SplashScreen.showLoop"), "splash");
    }

    static void startAtMenu() throws Exception {
        start("en-US", "memory");
        pressUntil(FIRE, () -> at("MainMenu.showSplash"), "logo");
        pressUntil(FIRE, GameHarness::inMenu, "main menu");
    }

    static GameView game() {
        return CT.ct.main;
    }

    static ActionHandler play() {
        return game().actionHandler;
    }

    /** The game thread's frames, as Class.method, innermost first. */
    static String where() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            String frames = " ";
            for (StackTraceElement s : stack) {
                frames += s.getClassName() + "." + s.getMethodName() + " ";
            }
            // The spaces around each name make at() match whole frames only, not a longer method
            // name that starts the same way.
            if (frames.contains(" GameView.run ")) {
                return frames;
            }
        }
        // With no game thread, at() is always false.
        return "";
    }

    /** True while the game thread's stack holds Class.method. */
    static boolean at(String frame) {
        return where().contains(" " + frame + " ");
    }

    static boolean inMenu() {
        // The help text and the logo run inside runMainMenu, so they are ruled out.
        return at("MainMenu.runMainMenu") && !at("MainMenu.showSplash") && !at("MainMenu.showScrollingText");
    }

    /** True while a Constant or Classic game runs with no dialog over it. */
    static boolean playing() {
        return at("ActionHandler.play") && !at("ChoiceDialog.showMenu") && play().state == 1;
    }

    static void waitForLevelDialog(int level) {
        // The level is checked too, so a following choose acts on the level the test means.
        waitFor(() -> dialog("LEVEL " + level) && play().level == level, "LEVEL " + level);
    }

    /** True while ChoiceDialog shows the given title. */
    static boolean dialog(String title) {
        Image shown = game().choiceDialog.titleImage;
        if (!at("ChoiceDialog.showMenu") || shown == null) {
            return false;
        }
        // Titles such as PAUSE and SCORE have the same width, so the pixels are compared.
        Image expected = game().textRenderer.renderText(title, 0xff00ff00);
        int w = expected.getWidth(), h = expected.getHeight();
        // Checking the size first also keeps getRGB inside the shown image.
        if (shown.getWidth() != w || shown.getHeight() != h) {
            return false;
        }
        int[] a = new int[w * h], b = new int[w * h];
        shown.getRGB(a, 0, w, 0, 0, w, h);
        expected.getRGB(b, 0, w, 0, 0, w, h);
        return java.util.Arrays.equals(a, b);
    }

    static void key(int code, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
        // The pause after each event gives the game loop time to see the key state.
        sleep(70);
    }

    static void press(int code) {
        key(code, true);
        key(code, false);
        sleep(100);
    }

    /**
     * Each MIDI player the host makes for a missing track leaves a synthesizer rendering silence
     * into ALSA's null output; dozens of them would starve the game of CPU, so their threads end.
     */
    @SuppressWarnings("deprecation")
    static void stopLeftSynthesizers() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AudioPusher") || t.getName().equals("JitterCorrector")) {
                // Thread.stop is deprecated, hence the suppression above.
                t.stop();
            }
        }
    }

    static void waitFor(Condition c, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            // Leftover synthesizers are also stopped while waiting, since the game may make new
            // players at any time.
            stopLeftSynthesizers();
            assertTrue("timed out waiting for " + what + " in" + where(), System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** Presses again until the state shows: a press may be missed while the game is busy. */
    static void pressUntil(int code, Condition c, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            press(code);
            stopLeftSynthesizers();
            // A press waits up to 50 x 20 = 1000 ms to show before the next press, so a slow game
            // is seldom pressed twice.
            for (int i = 0; i < 50 && !c.holds(); i++) {
                sleep(20);
            }
        }
    }

    /** Moves the bar down to a main menu item. */
    static void moveTo(int item) {
        waitFor(GameHarness::inMenu, "main menu");
        while (game().mainMenu.menuIndex != item) {
            int from = game().mainMenu.menuIndex;
            // Waiting for the index to leave its old value moves one step at a time and does not
            // overshoot.
            pressUntil(DOWN, () -> game().mainMenu.menuIndex != from, "menu move");
        }
    }

    /** Picks a main menu item that leaves the menu. */
    static void pick(int item) {
        moveTo(item);
        pressUntil(FIRE, () -> !inMenu(), "menu item " + item);
    }

    /** Picks NEW GAME (0) or CONTINUE (1), then a mode from the MODE dialog. */
    static void startMode(int menuItem, int mode) {
        // The last game's state stays until play loads the new one, which sets state 1 again.
        play().state = 0;
        pick(menuItem);
        // The title is in the current language, so this works after a switch to Russian.
        waitFor(() -> dialog(Texts.modeText[game().langIndex]), "MODE dialog");
        choose(mode);
    }

    /** Moves a dialog's bar to the item and picks it. */
    static void choose(int item) {
        ChoiceDialog d = game().choiceDialog;
        while (d.selected != item) {
            int from = d.selected;
            pressUntil(DOWN, () -> d.selected != from, "dialog move");
        }
        Object shown = d.items;
        // The next dialog may follow at once; it builds new item images.
        pressUntil(FIRE, () -> !at("ChoiceDialog.showMenu") || d.items != shown, "dialog item " + item);
    }

    /** Pauses a running game with * and picks QUIT, which saves it. */
    static void quitGame() {
        // Item 1 of the PAUSE dialog is QUIT.
        pressUntil(STAR, () -> dialog(Texts.pauseText[game().langIndex]), "PAUSE");
        choose(1);
        waitFor(GameHarness::inMenu, "main menu");
    }

    static String store(boolean classic) {
        // This gives "Constant.SaveGameclassic" or "Constant.SaveGameconstant".
        return "Constant.SaveGame" + (classic ? "classic" : "constant");
    }

    static void deleteSave(boolean classic) {
        try {
            // Deleting a store that does not exist throws; that is ignored.
            RecordStore.deleteRecordStore(store(classic));
        } catch (Exception e) {
        }
    }

    static byte[] record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        // Record 1 is the only record that writeSave adds to a fresh store.
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /**
     * Writes a save record in the layout ActionHandler.saveGame writes: the current and the next
     * piece are both shapes[shape], at x, y.
     */
    static byte[] writeSave(boolean classic, int shape, int[] grid, int level, int lives, int slot,
            int score, int x, int y, int delay, int[] counters) throws Exception {
        int[] table = play().shapes[shape];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The shape index is stored 1-based, once for each piece.
        out.writeInt(shape + 1);
        out.writeInt(shape + 1);
        out.writeInt(table[0]);
        out.writeInt(table[0]);
        for (int piece = 0; piece < 2; piece++) {
            for (int i = 1; i < table.length; i++) {
                out.writeInt(table[i]);
            }
        }
        // The grid needs at least 200 cells, row-major and 10 wide.
        for (int i = 0; i < 200; i++) {
            out.writeInt(grid[i]);
        }
        // This order is what PlayTest reads back: level at the first offset, lives 4 bytes on, and
        // y 20 bytes on.
        int[] tail = {level, lives, slot, score, x, y, delay};
        for (int v : tail) {
            out.writeInt(v);
        }
        for (int v : counters) {
            out.writeInt(v);
        }
        // Deleting first leaves this as the store's only record.
        deleteSave(classic);
        RecordStore rs = RecordStore.openRecordStore(store(classic), true);
        byte[] data = bytes.toByteArray();
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
        return data;
    }

    /** A board whose rows from..19 are full but for one column. */
    static int[] boardWithHole(int from, int hole) {
        int[] grid = new int[200];
        for (int i = from * 10; i < 200; i++) {
            // For example, boardWithHole(18, 0) sets cells 180 to 199 to 1, except 180 and 190.
            grid[i] = i % 10 == hole ? 0 : 1;
        }
        return grid;
    }

    static void sleep(long ms) {
        try {
            // An interrupt just cuts the sleep short.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
