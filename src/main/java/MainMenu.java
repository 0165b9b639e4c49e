/*
 * Runs the title screen. On the first call it shows a splash logo, then loops over six menu
 * entries drawn over the animated background, with a selector bar that slides between entries.
 * Fire or the soft key on entries 0, 1 or 5 ends the loop, leaving menuIndex as the choice.
 * Entries 2 and 3 toggle the sound and language flags on the shared GameView, and entry 4 opens a
 * scrolling help page. The menu music starts on entry and stops on exit.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainMenu {

    private void stopMenuMusic() {
        // Uses the same call as startMenuMusic but with track -1. runMainMenu calls it when sound
        // is switched off and when the menu closes.
        canvas.midiPlayer.scheduleTrack(-1, -1, canvas.soundIndex);
    }

    private void startMenuMusic() {
        canvas.midiPlayer.scheduleTrack(0, -1, canvas.soundIndex);
    }

    private void showSplash() {
        boolean done   = false;
        // Centres the logo vertically for the splash.
        int     topY   = (canvas.canvasHeight - canvas.logoImage.getHeight()) / 2;
        long    tick   = System.currentTimeMillis();

        do {
            int keys = canvas.getKeyStates();
            if (keys != 0) done = true;
            // The splash ends on any key or after 10 seconds.
            if (System.currentTimeMillis() > tick + 10000L) done = true;

            canvas.background.render();
            canvas.graphics.drawImage(canvas.background.buffer, 0, 0, 0);
            canvas.graphics.drawImage(canvas.logoImage, canvas.logoX, topY, 0);
            canvas.flushGraphics();
            canvas.limitFrameRate(25);
        } while (!done);

        // Waits for release so the key that ended the splash does not also act in the menu.
        canvas.waitKeysReleased();

        // Moves the logo from its centred position towards logoY in five frames. Because step
        // stops at 4, the last frame is at four fifths of the way, and the menu then draws it at
        // logoY. With topY 80 and logoY 20 the frames are at 80, 68, 56, 44 and 32.
        for (int step = 0; step < 5; step++) {
            canvas.background.render();
            canvas.graphics.drawImage(canvas.background.buffer, 0, 0, 0);
            canvas.graphics.drawImage(canvas.logoImage, canvas.logoX,
                    topY + (canvas.logoY - topY) * step / 5, 0);
            canvas.flushGraphics();
            canvas.limitFrameRate(10);
        }

        canvas.waitKeysReleased();
    }

    private void showScrollingText() {
        String[] lines   = Texts.wrapText(Texts.helpText[canvas.langIndex]);
        // Counts how many glyph rows fit in all but one background row. For example, 10 rows of 20
        // px and 12 px glyphs give 180 / 12 = 15 lines.
        int      numLines = (canvas.background.rows - 1) * canvas.background.cellSize / canvas.textRenderer.glyphHeight;
        if (numLines > lines.length) numLines = lines.length;

        int offsetY = (canvas.canvasHeight - (canvas.background.rows - 1) * canvas.background.cellSize) / 2;
        int startLine = 0;
        boolean done  = false;

        // Only the visible window of lines is kept as images; scrolling re-renders the single line
        // that enters.
        Image[] renderedLines = new Image[numLines];
        for (int i = 0; i < numLines; i++) {
            renderedLines[i] = canvas.textRenderer.renderText(lines[i], 0xfffefefe);
        }

        // Text that fits in all but one background row does not scroll and is centered instead.
        boolean scrollable = lines.length * canvas.textRenderer.glyphHeight > (canvas.background.rows - 1) * canvas.background.cellSize;
        if (!scrollable) {
            offsetY    = (canvas.canvasHeight - canvas.textRenderer.glyphHeight * numLines) / 2;
        }

        // Waits for release so the fire press that opened the help does not close it at once.
        canvas.waitKeysReleased();

        do {
            int keys = canvas.getKeyStates();

            // Only fire closes the page. Up and down have no held-key check, so a held key scrolls
            // one line per pass.
            if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
                done = true;
            } else if (scrollable) {
                if ((keys & GameCanvas.UP_PRESSED) != 0) {
                    if (startLine > 0) {
                        startLine--;
                        // Scrolling up shifts the window down one slot and renders the new top
                        // line.
                        for (int i = numLines - 1; i > 0; i--) {
                            renderedLines[i] = renderedLines[i - 1];
                        }
                        renderedLines[0] = canvas.textRenderer.renderText(lines[startLine], 0xfffefefe);
                        System.gc();
                    }
                } else if ((keys & GameCanvas.DOWN_PRESSED) != 0 && startLine + numLines < lines.length) {
                    startLine++;
                    for (int i = 0; i < numLines - 1; i++) {
                        renderedLines[i] = renderedLines[i + 1];
                    }
                    renderedLines[numLines - 1] = canvas.textRenderer.renderText(lines[startLine + numLines - 1], 0xfffefefe);
                    System.gc();
                }
            }

            canvas.background.render();
            canvas.graphics.drawImage(canvas.background.buffer, 0, 0, 0);
            int rowH = canvas.textRenderer.glyphHeight;
            for (int i = 0; i < numLines; i++) {
                if (renderedLines[i] != null) {
                    canvas.graphics.drawImage(renderedLines[i],
                            (canvas.canvasWidth - renderedLines[i].getWidth()) / 2,
                            offsetY + rowH * i, 0);
                }
            }
            canvas.flushGraphics();
            canvas.limitFrameRate(25);
        } while (!done);

        // Drops the line images before returning so they can be collected.
        for (int i = 0; i < numLines; i++) renderedLines[i] = null;
        System.gc();
        canvas.waitKeysReleased();
    }

    private void drawIndicator() {
        // Draws one small mark per cheat code key entered so far, 5 px apart along the top-left
        // edge. The marks are white while the code is incomplete and green once it is complete.
        if (canvas.cheatProgress <= 0) return;
        canvas.graphics.setColor(canvas.cheatProgress == GameView.cheatCode.length ? 0xff00 : 0xffffff);
        for (int i = 0; i < canvas.cheatProgress; i++) {
            canvas.graphics.fillRect(i * 5, 0, 4, 1);
            canvas.graphics.fillRect(1 + i * 5, 1, 2, 1);
        }
    }

    public final void runMainMenu() {
        // A frame-rate call with 1 before starting the music.
        canvas.limitFrameRate(1);
        canvas.midiPlayer.playFile("/mm");

        boolean keyWasDown = false;
        boolean done       = false;
        int     animFrames = 0;
        int     animStep   = 0;
        int     animFrom   = 0;

        startMenuMusic();

        // canvas.running serves as a first-show flag, so the splash appears only once until it is
        // set again.
        if (canvas.running) {
            canvas.running = false;
            showSplash();
        }

        do {
            // While the selector slides, input is ignored and the bar moves animStep per pass for
            // three passes.
            if (animFrames > 0) {
                animFrom += animStep;
                animFrames--;
            } else {
                int keys = canvas.getKeyStates();

                // keyWasDown makes each press act once until all keys are released.
                if (keyWasDown) {
                    if (keys == 0) keyWasDown = false;
                } else {
                    if (keys != 0) keyWasDown = true;

                    if ((keys & GameCanvas.FIRE_PRESSED) != 0 || canvas.softKeyPressed) {
                        switch (menuIndex) {
                            case 0:
                            case 1:
                            case 5:
                                done = true;
                                break;
                            case 2:
                                // Toggles soundIndex between 0 and 1.
                                canvas.soundIndex = 1 - canvas.soundIndex;
                                canvas.updateSoundItem();
                                if (canvas.soundIndex == 0) {
                                    stopMenuMusic();
                                } else {
                                    startMenuMusic();
                                }
                                break;
                            case 3:
                                canvas.langIndex = 1 - canvas.langIndex;
                                canvas.rebuildMenu();
                                break;
                            case 4:
                                showScrollingText();
                                break;
                        }
                    }

                    if ((keys & GameCanvas.UP_PRESSED) != 0) {
                        // Starts a slide from the current bar position, which is the entry's y
                        // minus 2. The bar is drawn at from, from - 4 and from - 8, then snaps to
                        // the new entry.
                        animFrom = canvas.menuPositions[menuIndex][1] - 2;
                        menuIndex--;
                        animStep = -4;
                        animFrames = 3;
                        if (menuIndex < 0) {
                            menuIndex = 5;
                            // When wrapping from entry 0 to entry 5, the step spreads the whole
                            // distance over three passes. With the bar at 38 and the target at
                            // 138, the step is 33, giving 38, 71, 104, then 138.
                            animStep  = (canvas.menuPositions[menuIndex][1] - 2 - animFrom) / 3;
                        }
                    }

                    if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
                        animFrom = canvas.menuPositions[menuIndex][1] - 2;
                        menuIndex++;
                        animStep = 4;
                        animFrames = 3;
                        if (menuIndex > 5) {
                            menuIndex = 0;
                            // Mirrors the wrap above. Integer division truncates towards zero, so
                            // negating before or after dividing gives the same step.
                            animStep  = -((animFrom - (canvas.menuPositions[menuIndex][1] - 2)) / 3);
                        }
                    }
                }
            }

            canvas.background.render();
            canvas.graphics.drawImage(canvas.background.buffer, 0, 0, 0);
            canvas.graphics.drawImage(canvas.logoImage, canvas.logoX, canvas.logoY, 0);
            canvas.graphics.drawImage(canvas.selectorImage, canvas.selectorX,
                    animFrames > 0 ? animFrom : canvas.menuPositions[menuIndex][1] - 2, 0);
            canvas.graphics.drawImage(canvas.titleImage, canvas.titleX, canvas.titleY, 0);

            for (int i = 0; i < 6; i++) {
                canvas.graphics.drawImage(canvas.menuImages[i],
                        canvas.menuPositions[i][0], canvas.menuPositions[i][1], 0);
            }

            drawIndicator();
            canvas.flushGraphics();
            canvas.limitFrameRate(25);
        } while (!done);

        stopMenuMusic();
    }

    /**
     * Only the initializer resets this, so runMainMenu starts from whatever entry the field
     * already holds.
     */
    public int       menuIndex;

    {
        canvas    = CT.ct.main;
        menuIndex = 0;
    }

    public GameView canvas;
}
