/*
 * Needs a fresh game with file-backed record stores, so it starts its own game rather than using
 * startAtMenu. The first start takes Russian from the ru-RU locale, then turns sound off and
 * leaves through item 5. That item ends the MIDlet and its music thread and writes the settings
 * record. A second start under en-US must read Russian and sound off from that record, not from
 * the locale.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 15, and the language that the first start takes from microedition.locale. */
public class QuitTest extends GameHarness {

    @Test
    public void quitSavesTheSettingsThatTheNextStartReads() throws Exception {
        // A new temporary home directory makes the file record store start empty, so the language
        // comes from the locale.
        System.setProperty("user.home", Files.createTempDirectory("ct").toString());
        start("ru-RU", "file");
        assertEquals(1, game().langIndex);
        pressUntil(FIRE, () -> at("MainMenu.showSplash"), "logo");
        pressUntil(FIRE, GameHarness::inMenu, "main menu");
        moveTo(2);
        pressUntil(FIRE, () -> game().soundIndex == 0, "sound off");
        MidiPlayer music = game().midiPlayer;
        CT first = CT.ct;
        pick(5);
        // Leaving clears first.main and ends the music thread, and only then are the settings read
        // back.
        waitFor(() -> first.main == null && !music.isAlive(), "MIDlet destroyed, music thread ended");
        RecordStore rs = RecordStore.openRecordStore("Constant.Params", false);
        assertArrayEquals(new byte[] {0, 1, 0}, rs.getRecord(1));
        rs.closeRecordStore();

        start("en-US", "file");
        // Russian stays, although the locale is now en-US, because the saved settings are read.
        assertEquals(1, game().langIndex);
        assertEquals(0, game().soundIndex);
    }
}
