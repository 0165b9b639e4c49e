/*
 * Starts the game once from CT, as the host does, then presses FIRE past the splash and logo to
 * the six-item main menu in English.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the start, from CT as the host starts it. */
public class StartTest extends GameHarness {

    @Test
    public void splashThenLogoThenMainMenu() throws Exception {
        start("en-US", "memory");
        // The music thread is already running at the splash.
        assertTrue(game().midiPlayer.isAlive());
        pressUntil(FIRE, () -> at("MainMenu.showSplash"), "logo after the splash");
        pressUntil(FIRE, GameHarness::inMenu, "main menu after the logo");
        assertEquals(0, game().langIndex);
        assertEquals(6, game().menuImages.length);
        assertEquals(game().textRenderer.measure("NEW GAME"), game().menuImages[0].getWidth());
    }
}
