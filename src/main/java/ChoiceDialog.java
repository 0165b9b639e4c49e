/*
 * Shows a modal dialog with a title, an optional list of items and a twinkling grid of coloured
 * cells behind them, and returns the index the user picked. showMenu calls setup once to lay out
 * the title, item images, bar and cell grid from the text metrics and canvas size, and to pick a
 * random palette. It then loops until fire or the soft key: keys move the selection through
 * selectItem, which starts a short bar slide. animate runs at most every 50 ms, draw runs every
 * pass, and the fields hold all state shared between these steps.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ChoiceDialog {

    /**
     * Number of bar positions in a slide. The constructor sizes offsets from it, so it must be set
     * before a dialog is built.
     */
    public static int steps = 3;

    /**
     * Makes cells square using the smaller tenth of the canvas. A 176x208 canvas gives 17 and 20
     * from the initializer, so both become 17.
     */
    public ChoiceDialog() {
        if (cellW < cellH) {
            cellH = cellW;
        } else {
            cellW = cellH;
        }
        offsets = new int[steps];
    }

    /**
     * A valid new index sets slideFrame to steps-1 and fills offsets with evenly spaced rows from
     * the new item back towards the old one, so the bar, drawn from offsets[steps-1] down, slides
     * from the old row to the new. With steps 3, moving from row 70 to row 40 gives 40, 50, 60,
     * and from 40 to 70 gives 70, 60, 50. An out-of-range or unchanged index leaves slideFrame at
     * 0.
     */
    private void selectItem(int idx) {
        // A dialog with a title alone has no rows to move between.
        if (items == null) return;
        slideFrame = 0;
        if (idx > -1 && idx < items.length && idx != selected) {
            slideFrame = steps - 1;
            int from = itemY[selected];
            int to   = itemY[idx];
            for (int i = 0; i < steps; i++) {
                offsets[i] = to + (from - to) * i / steps;
            }
            selected = idx;
        }
    }

    private void setup(String title, String[] options) {
        items     = null;
        int width = 0;
        // The title area takes three glyph rows plus 2 px, even when there are no options.
        int height = canvas.textRenderer.glyphHeight * 3 + 2;

        if (canvas.textRenderer.measure(title) > 0) {
            width = canvas.textRenderer.measure(title);
        }

        if (options != null && options.length > 0) {
            items = new Image[options.length];
            itemX = new int[options.length];
            itemY = new int[options.length];
            // Each item adds one glyph row plus a 2 px gap, the same pitch used below for itemY.
            height += options.length * (canvas.textRenderer.glyphHeight + 2);

            for (int i = 0; i < options.length; i++) {
                if (canvas.textRenderer.measure(options[i]) > width) {
                    width = canvas.textRenderer.measure(options[i]);
                }
                // Each item is centred on the whole canvas rather than on the grid.
                itemX[i] = (canvas.canvasWidth - canvas.textRenderer.measure(options[i])) / 2;
                items[i] = canvas.textRenderer.renderText(options[i], -1);
            }
        }

        // Adds 4 px of margin, then rounds up to whole cells with one spare. A width of 104 px
        // with 17 px cells gives 1 + 104 / 17 = 7 columns.
        width += 4;
        cols   = 1 + width / cellW;
        rows   = 1 + height / cellH;
        originX = (canvas.canvasWidth - cols * cellW) / 2;
        originY = (canvas.canvasHeight - rows * cellH) / 2;
        // A fifth of the cells are lit each animate call, e.g. 7 x 5 cells give 7 sparks.
        sparks  = cols * rows / 5;

        grid = new int[cols][rows];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                grid[col][row] = 0;
            }
        }

        // The three low bits of variant pick each channel: a set bit picks 0x8f and a clear bit
        // picks comp[0] = 0x20. Variant 5, binary 101, gives red 0x8f, green 0x20 and blue 0x8f.
        int[] comp    = {0x20, 0x8f, 0x8f, 0x8f, 0x8f};
        int   variant = 1 + ImageFactory.randomBelow(random, 6);
        palette = ImageFactory.gradientColors(16,
                (comp[variant & 4] << 16) + (comp[variant & 2] << 8) + comp[variant & 1], 0);

        if (title != "") {
            titleImage = canvas.textRenderer.renderText(title, 0xff00ff00);
            titleX     = (canvas.canvasWidth - titleImage.getWidth()) / 2;
            if (options != null && options.length > 0) {
                // With items, the title sits near the top of the box; alone, it is centred on the
                // canvas.
                titleY = originY + 1 + canvas.textRenderer.glyphHeight / 2;
            } else {
                titleY = (canvas.canvasHeight - titleImage.getHeight()) / 2;
            }
        } else {
            titleImage = null;
        }

        if (options != null && options.length > 0) {
            // Items start two glyph rows below the title, or are centred vertically when there is
            // no title image.
            int startY = titleImage != null
                    ? (titleY + 1 + canvas.textRenderer.glyphHeight * 2)
                    : ((canvas.canvasHeight - options.length * (canvas.textRenderer.glyphHeight + 2)) / 2);
            for (int i = 0; i < options.length; i++) {
                itemY[i] = startY;
                startY  += canvas.textRenderer.glyphHeight + 2;
            }
        }

        // The bar spans the full grid width and one item row, and barX centres it.
        barImage = ImageFactory.createBarImage(cols * cellW, canvas.textRenderer.glyphHeight + 2, 0x808080);
        barX     = (canvas.canvasWidth - barImage.getWidth()) / 2;
        System.gc();
    }

    private void animate() {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cells above 5 fade by one level per call, so a lit cell decays from 15 to 5 and
                // stays there. Cells still at 0 stay dark until a spark hits them.
                if (grid[col][row] > 5) grid[col][row]--;
            }
        }
        // Sparks may land on the same cell twice, so fewer than sparks cells can light up.
        for (int i = 0; i < sparks; i++) {
            int col = ImageFactory.randomBelow(random, cols);
            int row = ImageFactory.randomBelow(random, rows);
            grid[col][row] = 15;
        }
    }

    private void draw() {
        graphics.setColor(palette[0]);
        // The frame reaches 2 px beyond the grid origin on the top and left. grid[col][row]
        // indexes the 16-entry palette.
        graphics.fillRect(originX - 2, originY - 2, cols * cellW + 2, rows * cellH + 2);
        graphics.setColor(palette[15]);
        graphics.drawRect(originX - 2, originY - 2, cols * cellW + 2, rows * cellH + 2);

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                graphics.setColor(palette[grid[col][row]]);
                // Each cell is drawn one pixel smaller than its pitch, leaving a 1 px gap between
                // cells.
                graphics.fillRect(originX + col * cellW, originY + row * cellH, cellW - 1, cellH - 1);
            }
        }

        if (titleImage != null) {
            graphics.drawImage(titleImage, titleX, titleY, 0);
        }

        if (slideFrame > 0) {
            // While sliding, slideFrame counts down from steps-1 to 1 and picks the intermediate
            // row.
            graphics.drawImage(barImage, barX, offsets[slideFrame] - 1, 0);
        } else if (items != null) {
            // A dialog with a title alone has no item rows, so no bar.
            graphics.drawImage(barImage, barX, itemY[selected] - 1, 0);
        }

        // Items are drawn after the bar so their text sits on top of it.
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                graphics.drawImage(items[i], itemX[i], itemY[i], 0);
            }
        }

        canvas.flushGraphics();
    }

    public final int showMenu(String title, String[] options) {
        // Waits for the key that opened the dialog to be released, so it does not count as a
        // choice.
        canvas.waitKeysReleased();
        long lastTime  = System.currentTimeMillis();
        int  result    = -1;
        // keyHeld makes a held key act once; all keys must be released before the next press
        // counts.
        boolean keyHeld = false;
        selected = 0;
        slideFrame = 0;

        if (title != "") {
            setup(title, options);
            boolean done = false;

            do {
                // During a slide, keys are not read and each pass steps the bar one position
                // closer to the new row.
                if (slideFrame > 0) {
                    slideFrame--;
                } else {
                    int keys = canvas.getKeyStates();
                    if (keys == 0) keyHeld = false;

                    if (!keyHeld && keys != 0) {
                        keyHeld = true;
                        // Up and down wrap around the ends, and only move where there are items.
                        if ((keys & GameCanvas.UP_PRESSED) != 0 && items != null) {
                            int idx = selected - 1;
                            if (idx < 0) idx = items.length - 1;
                            selectItem(idx);
                        } else if ((keys & GameCanvas.DOWN_PRESSED) != 0 && items != null) {
                            int idx = selected + 1;
                            if (idx > items.length - 1) idx = 0;
                            selectItem(idx);
                        } else if ((keys & GameCanvas.FIRE_PRESSED) != 0 || canvas.softKeyPressed) {
                            result = selected;
                            done   = true;
                        }
                    }
                }

                long now = System.currentTimeMillis();
                // The cell animation is timed in milliseconds, so it runs at the same speed
                // whatever the loop rate.
                if (now > lastTime + 50L) {
                    lastTime = now;
                    animate();
                }

                draw();

                try { Thread.sleep(10L); } catch (Exception ex) {}
            } while (!done);
        }

        // Waits again so the confirming key is not seen by whatever runs next.
        canvas.waitKeysReleased();
        return result;
    }

    public Random random  = new Random(System.currentTimeMillis());
    public GameView canvas;
    public Graphics graphics;

    public int       slideFrame;
    public int       cols;
    public int       rows;
    public int       originX;
    public int       originY;
    public int       sparks;
    public int       cellW;
    public int       cellH;
    /**
     * Indexed [column][row]. Each value is a palette index from 0 to 15.
     */
    public int[][]   grid;
    public int[]     palette;

    public Image     barImage;
    public int       barX;
    public int[]     offsets;     // intermediate bar positions for the selection animation

    public Image     titleImage;
    public int       titleX;
    public int       titleY;

    public Image[]   items;
    public int[]     itemX;
    public int[]     itemY;
    /**
     * Index of the highlighted item. showMenu resets it to 0 and returns it on confirm.
     */
    public int       selected;

    {
        canvas     = CT.ct.main;
        graphics   = canvas.graphics;
        cellW      = canvas.canvasWidth / 10;
        cellH      = canvas.canvasHeight / 10;
    }
}
