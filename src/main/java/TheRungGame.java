import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class TheRungGame {

    //level size
    public static int levelW = 64;
    public static int levelH = 64;

    //screen setup
    public GameView main = CT.ct.main;
    public Graphics g = main.graphics;
    public int originX, originY, viewWidth, viewHeight;

    //internals
    public FrameTimer resetTimer;
    public FrameTimer moveTimer;
    public Random random;

    //level
    public Image mapImage;
    public int offsetX, offsetY;

    //signals
    public int lastKey = 0, steps = 0;

    //internals
    public int animFrame, moveInterval;

    //progress along the path
    public int pathProgress;

    //path
    public int[][] pathPoints = {{28, 8}, {29, 8}, {30, 8}, {31, 8}, {32, 8}, {33, 8}, {34, 8}, {35, 8}, {36, 9}, {37, 9}, {38, 9}, {39, 9}, {40, 10}, {41, 10}, {42, 11}, {43, 11}, {44, 12}, {45, 12}, {46, 13}, {47, 14}, {48, 15}, {49, 16}, {50, 17}, {51, 18}, {51, 19}, {52, 20}, {52, 21}, {53, 22}, {53, 23}, {53, 24}, {54, 25}, {54, 26}, {54, 27}, {54, 28}, {55, 29}, {55, 30}, {55, 31}, {55, 32}, {55, 33}, {55, 34}, {55, 35}, {54, 36}, {54, 37}, {54, 38}, {53, 39}, {53, 40}, {53, 41}, {52, 42}, {52, 43}, {51, 44}, {50, 45}, {50, 46}, {49, 47}, {48, 48}, {47, 49}, {46, 50}, {45, 50}, {44, 51}, {43, 51}, {42, 52}, {41, 52}, {40, 53}, {39, 53}, {38, 53}, {37, 54}, {36, 54}, {35, 54}, {34, 54}, {33, 55}, {32, 55}, {31, 55}, {30, 55}, {29, 55}, {28, 55}, {27, 54}, {26, 54}, {25, 54}, {24, 53}, {23, 53}, {22, 53}, {21, 52}, {20, 52}, {19, 51}, {18, 51}, {17, 50}, {16, 49}, {15, 48}, {14, 47}, {13, 46}, {12, 45}, {12, 44}, {11, 43}, {11, 42}, {10, 41}, {10, 40}, {10, 39}, {9, 38}, {9, 37}, {9, 36}, {8, 35}, {8, 34}, {8, 33}, {8, 32}, {8, 31}, {8, 30}, {8, 29}, {8, 28}, {9, 27}, {9, 26}, {9, 25}, {10, 24}, {10, 23}, {10, 22}, {10, 21}, {11, 20}, {12, 19}, {12, 18}, {13, 17}, {14, 16}, {15, 15}, {16, 14}, {17, 13}, {18, 12}, {19, 12}, {20, 11}, {21, 11}, {22, 10}, {23, 10}, {24, 10}, {25, 9}, {26, 9}, {27, 9}};
    public int pathIndex;

    //signals
    public int stepCount, laps;

    //levels
    public byte[] tiles = new byte[levelW * levelH];
    /**
     * A flat list of (tile value, run length) pairs filled from the resource. buildMap consumes it
     * two entries at a time.
     */
    public int[] rleData = new int[786 + 392];

    //sets up screen, background and level
    public TheRungGame() {
        //setup
        originX = (main.canvasWidth - 16 * main.cellSize) / 2;
        originY = (main.canvasHeight - 16 * main.cellSize) / 2;
        viewWidth = 16 * main.cellSize;
        viewHeight = 16 * main.cellSize;

        resetTimer = new FrameTimer();
        random = new Random(System.currentTimeMillis());

        createBackground();

        //read in level
        InputStream in = getClass().getResourceAsStream("/rg");
        try {
            for (int i = 0; i < rleData.length; i++) {
                // read() returns -1 past the end of the stream. A -1 count gives an empty run. If
                // the resource is absent, the exception is swallowed and the remaining entries
                // stay 0, which also add no tiles.
                rleData[i] = in.read();
            }
        } catch (Exception e) {
        }
        try { in.close(); } catch (Exception e) {}

        //create level
        buildMap();

        //initial position
        offsetX = 0;
        offsetY = 0;
        pathIndex = 0;

        //timings
        moveInterval = 350;
        laps = 0;

        //clear area around start location
        int cornerX = pathPoints[pathIndex][0];
        int cornerY = pathPoints[pathIndex][1];
        for (int y = -1; y < 2; y++) {
            for (int x = -1; x < 2; x++) {
                tiles[(cornerX + x) + (cornerY + y) * levelW] = 0;
            }
        }

        //set initial time
        moveTimer = new FrameTimer();
        moveTimer.setDelay(moveInterval);
    }

    //release
    public final void release() {
        rleData = null;
        tiles = null;
        mapImage = null;
        System.gc();
    }

    //build level from run-length data
    private void buildMap() {
        //loop through pairs decompressing
        int pos = 0;
        for (int i = 0; i < rleData.length / 2; i++) {
            int value = rleData[i * 2];
            // The run lengths must add up to at most levelW * levelH (4096), otherwise tiles[pos]
            // throws.
            for (int blocks = 0; blocks < rleData[1 + i * 2]; blocks++) {
                tiles[pos] = (byte) value;
                pos++;
            }
        }

        //decoration on route
        for (int point = 5; point < pathPoints.length; point++) {
            int icons = ImageFactory.randomBelow(random, 2);
            for (int i = 0; i < icons; i++) {
                int iconX = pathPoints[point][0] - 5 + ImageFactory.randomBelow(random, 10);
                int iconY = pathPoints[point][1] - 5 + ImageFactory.randomBelow(random, 10);

                if (iconX > -1 && iconX < levelW && iconY > -1 && iconY < levelH) {
                    tiles[iconX + iconY * levelW] = 1;
                }
            }
        }
    }

    //set up map image for more speed
    private void createBackground() {
        Image backing = Image.createImage(main.canvasWidth, main.canvasHeight);
        Graphics ig = backing.getGraphics();

        //draw in background image
        Image background = ImageFactory.createBackground(main.canvasWidth, main.canvasHeight, true);
        ig.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

        //title bar
        Image title = main.textRenderer.renderText(Texts.theRungText[main.langIndex], 0xFFFFFFFF);
        ig.drawImage(title, (backing.getWidth() - title.getWidth()) / 2, 2, Graphics.LEFT | Graphics.TOP);

        ig.setColor(0xFFFFFF);
        // Width and height + 1 place the outline one pixel outside the view on every side.
        ig.drawRect(originX - 1, originY - 1, viewWidth + 1, viewHeight + 1);

        ig.setColor(0, 0, 0);
        ig.fillRect(originX, originY, viewWidth, viewHeight);
        mapImage = Image.createImage(backing);
        System.gc();
    }

    //checks whether the tile under the player is solid
    private boolean isBlocked() {
        int x, y;
        // Path coordinates lie between 8 and 55, and offsets between -8 and 7, so x and y stay
        // within 0..62 and pos always indexes inside tiles.
        x = pathPoints[pathIndex][0] + offsetX;
        y = pathPoints[pathIndex][1] + offsetY;

        //check tile underneath
        int pos = x + y * levelW;
        if (tiles[pos] != 0) {
            return true;
        } else {
            return false;
        }
    }

    //checks for move timeout, checks keys, commits moves
    //directions: 1 left, 2 right, 3 up, 4 down
    private boolean update(int key) {
        if (moveTimer.hasElapsed()) {
            pathIndex = ((pathIndex + 1) % pathPoints.length);

            //each cell, add steps and path progress
            steps++;
            pathProgress++;

            //if path progress > path size, subtract path size, increment laps
            if (pathProgress > pathPoints.length) {
                pathProgress -= pathPoints.length;
                laps++;
            }

            //count steps, play a sound every fifth
            stepCount++;
            // stepCount resets after 10, so the sound plays on steps 5 and 10 of each round.
            if (stepCount % 5 == 0) {
                main.midiPlayer.queueTrack(0, main.soundIndex);
            }

            //every ten steps, increase speed
            if (stepCount > 9) {
                moveTimer.setDelay(moveInterval);
                stepCount = 0;
                if (moveInterval > 20) {
                    moveInterval -= 10;
                }
            }
        }

        //check keys
        int command = 0;
        if ((key & GameCanvas.LEFT_PRESSED) != 0) {
            command = 1;
        } else if ((key & GameCanvas.RIGHT_PRESSED) != 0) {
            command = 2;
        } else if ((key & GameCanvas.UP_PRESSED) != 0) {
            command = 3;
        } else if ((key & GameCanvas.DOWN_PRESSED) != 0) {
            command = 4;
        }

        //only perform each move once, no holding keys
        if (lastKey != command) {
            lastKey = command;

            //relocate guy according to move, if not moved all the way to edge
            if (command == 1 && offsetX > -8) {
                offsetX--;
            } else if (command == 2 && offsetX < 7) {
                offsetX++;
            } else if (command == 3 && offsetY > -8) {
                offsetY--;
            } else if (command == 4 && offsetY < 7) {
                offsetY++;
            }
        }

        //return whether we are blocked or not
        return isBlocked();
    }

    //draws the score value
    private void drawScore() {
        //erase this area
        int height = main.digitImages[0].getHeight();
        // Blitting the background under this clip erases the previous score before the digits are
        // drawn.
        g.setClip(0, main.canvasHeight - height - 2, main.canvasWidth, height);
        g.drawImage(mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        //draw in score below map
        String numbers = "0123456789";
        String stepsTxt = steps + "";

        //work out position
        int startPos = 0;
        for (int i = 0; i < stepsTxt.length(); i++) {
            int digit = numbers.indexOf(stepsTxt.charAt(i));
            if (digit > -1) {
                startPos += 1 + main.digitImages[digit].getWidth();
            } else {
                startPos += 4;
            }
        }

        // The first pass adds each digit's width plus a 1 px gap, so this centres the number.
        // steps is never negative, so only digits occur.
        startPos = (main.canvasWidth - startPos) / 2;

        for (int i = 0; i < stepsTxt.length(); i++) {
            int digit = numbers.indexOf(stepsTxt.charAt(i));

            if (digit > -1) {
                g.drawImage(main.digitImages[digit], startPos, main.canvasHeight - height - 2, Graphics.LEFT | Graphics.TOP);
                startPos += 1 + main.digitImages[digit].getWidth();
            } else {
                startPos += 4;
            }
        }

        //reset clip
        g.setClip(0, 0, main.canvasWidth, main.canvasHeight);
    }

    //redraw the entire scene
    private void paintAll() {
        g.setClip(0, 0, main.canvasWidth, main.canvasHeight);

        //array - draws full screen to buffer, single blit, draw cursor
        g.drawImage(mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawBoard();
    }

    //blits only the visible portion to the screen
    private void drawBoard() {

        //draw black background in case we see outside level
        g.setColor(0);
        g.fillRect(originX, originY, viewWidth, viewHeight);

        //work out starting col
        int startX = pathPoints[pathIndex][0] - 8;
        int startY = pathPoints[pathIndex][1] - 8;

        //draw in cells in this area
        int yPos = originY;
        for (int y = 0; y < 16; y++) {
            int xPos = originX;
            for (int x = 0; x < 16; x++) {
                int posX = startX + x;
                int posY = startY + y;
                if (posX > -1 && posX < levelW && posY > -1 && posY < levelH) {
                    int tile = tiles[posX + levelW * posY];
                    if (tile > 0) {
                        g.drawImage(main.cellImages[tile], xPos, yPos, Graphics.LEFT | Graphics.TOP);
                    }
                }
                xPos += main.cellSize;
            }
            yPos += main.cellSize;
        }

        //draw in figure at centre
        animFrame = (animFrame + 1) % 7;
        g.drawImage(main.cellImages[animFrame], originX + (8 + offsetX) * main.cellSize, originY + (8 + offsetY) * main.cellSize, Graphics.LEFT | Graphics.TOP);

        //draw in score value
        drawScore();

        //blit the backing map to screen
        main.flushGraphics();
    }

    //main loop calling update and schedule resets
    public final void run() {
        main.midiPlayer.loadTracks("s", 7);
        boolean gameOver = false;
        long carry = 0, sleepTime = 0;
        long time = System.currentTimeMillis();

        //initial paint
        paintAll();

        //update while not game over
        while (!gameOver) {
            //advance sleep time
            sleepTime = carry + 40;

            //keypresses
            int keys = main.getKeyStates();

            //pause condition
            if (main.starPressed || main.hashPressed || main.hidden) {
                //show pause screen here
                String[] items = {Texts.continueText[main.langIndex], Texts.quitText[main.langIndex]};
                int selection = main.choiceDialog.showMenu(Texts.pauseText[main.langIndex], items);

                if (selection == 0) {
                    resetTimer.reset();
                } else if (selection == 1) {
                    gameOver = true;
                }

                //redraw to screen
                paintAll();
            }

            //move player
            if (update(keys)) {
                gameOver = true;
            }

            //excess sleep time
            long newTime = System.currentTimeMillis();
            carry = (sleepTime - (newTime - time));
            time = newTime;

            //repaint board
            if (carry > 40) {
                // As in the snake game, a late frame skips the repaint.
                drawBoard();
            }

            //sleep excess time
            while (carry > 10) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
                newTime = System.currentTimeMillis();
                carry -= (newTime - time);
                time = newTime;
            }
        }

        //play end-of-game track
        main.midiPlayer.queueTrack(5, main.soundIndex);

        //show the score
        String[] items = {steps + ""};
        main.choiceDialog.showMenu(Texts.scoreText[main.langIndex], items);

        //unload midi
        main.midiPlayer.queueTrack(-1, main.soundIndex);

        //clear memory
        System.gc();
    }
}
