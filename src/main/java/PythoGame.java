import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PythoGame {

    //constants
    private static final int BORDER = 1;

    //timing
    public int moveDelay = 300;

    //save screen setup locally
    public GameView main = CT.ct.main;
    public Graphics g = main.graphics;

    //internals
    public FrameTimer timer = new FrameTimer();
    public Random rand = new Random(System.currentTimeMillis());

    //game state
    public int cols, rows, xOffs, yOffs;
    public int playerX, playerY, dir, foodX, foodY, foodBonus;
    public int score;
    public int[] cells;
    public boolean[] dirty;

    //sets up background, blank map and player
    public PythoGame() {
        //calculate board size
        cols = main.canvasWidth / main.cellSize;
        rows = main.canvasHeight / main.cellSize;
        // Leftover pixels are split evenly to centre the board. A 180 px canvas with 8 px cells
        // gives 22 columns and xOffs 2.
        xOffs = (main.canvasWidth % main.cellSize) / 2;
        yOffs = (main.canvasHeight % main.cellSize) / 2;

        //starting position, moving right
        playerX = cols / 2;
        playerY = rows / 2;
        dir = 2;
        // Starting at 1 means the first head cell lives for one move.
        score = 1;
        cells = new int[cols * rows];
        dirty = new boolean[cols * rows];

        buildBackground();

        System.gc();
    }

    public final void release() {
        timer = null;
        rand = null;
        cells = null;
        dirty = null;
        System.gc();
    }

    //set up initial screen, including walls
    private void buildBackground() {
        Image map;
        Graphics ig;

        //image version
        map = Image.createImage(main.canvasWidth, main.canvasHeight);
        ig = map.getGraphics();
        Image mapImage = ImageFactory.createBackground(main.canvasWidth, main.canvasHeight, true);
        ig.drawImage(mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        System.gc();

        //add wall to background
        for (int x = 0; x < cols; x++) {
            ig.drawImage(main.cellImages[0], x * main.cellSize + xOffs, yOffs, Graphics.LEFT | Graphics.TOP);
            ig.drawImage(main.cellImages[0], x * main.cellSize + xOffs, yOffs + (rows - 1) * main.cellSize, Graphics.LEFT | Graphics.TOP);
        }
        for (int y = 0; y < rows; y++) {
            ig.drawImage(main.cellImages[0], xOffs, y * main.cellSize + yOffs, Graphics.LEFT | Graphics.TOP);
            ig.drawImage(main.cellImages[0], (cols - 1) * main.cellSize + xOffs, y * main.cellSize + yOffs, Graphics.LEFT | Graphics.TOP);
        }

        //save image, clear up memory
        main.gameBackground = Image.createImage(map);

        System.gc();
    }

    //places food with a random value on a random free cell, never the head's
    private void placeFood() {

        //decide food value
        foodBonus = 1 + ImageFactory.randomBelow(rand, 5);

        //holds possible coordinates
        Vector coords = new Vector();

        //lists all possible places to put food
        for (int y = BORDER; y < rows - BORDER; y++) {
            for (int x = BORDER; x < cols - BORDER; x++) {
                if (cells[x + y * cols] == 0 && (x != playerX || y != playerY)) {
                    int[] c = {x, y};
                    coords.addElement(c);
                }
            }
        }

        //if there is a possible place, put food there
        if (coords.size() > 0) {
            int number = ImageFactory.randomBelow(rand, coords.size());
            int[] c = (int[]) coords.elementAt(number);
            foodX = c[0];
            foodY = c[1];
            dirty[foodX + foodY * cols] = true;
        }

        coords.removeAllElements();
        System.gc();
    }

    //sets the direction (1 left, 2 right, 3 up, 4 down) and moves the player if timer elapsed
    //returns 1 if the player hit a wall or the body, else 0
    private int movePlayer(int direction) {

        //set direction based on key presses
        if (direction == 1 && dir != 2) {
            dir = 1;
        } else if (direction == 2 && dir != 1) {
            dir = 2;
        } else if (direction == 3 && dir != 4) {
            dir = 3;
        } else if (direction == 4 && dir != 3) {
            dir = 4;
        }

        //if timer elapsed, perform update
        if (timer.hasElapsed()) {
            if (dir == 1) {
                playerX--;
            } else if (dir == 2) {
                playerX++;
            } else if (dir == 3) {
                playerY--;
            } else if (dir == 4) {
                playerY++;
            }

            //check for hit on food
            int hit = -1;
            if (playerX == foodX && playerY == foodY) {
                hit = foodBonus;
                score += foodBonus;
                placeFood();
                main.midiPlayer.queueTrack(0, main.soundIndex);

                //food redrawn completely
                redraw();
            }

            //adjust snake appearance according to status
            if (hit > 0) {
                // Eating adds the bonus to every live body cell, so the tail holds still for that
                // many moves while the head keeps advancing. The score grows by the same amount,
                // so new head values stay in step with the older cells.
                for (int i = 0; i < cells.length; i++) {
                    if (cells[i] > 0) {
                        cells[i] += hit;
                    }
                }
            } else {
                for (int i = 0; i < cells.length; i++) {
                    if (cells[i] > 0) {
                        cells[i]--;
                        if (cells[i] == 0) {
                            dirty[i] = true;
                        }
                    }
                }
            }

            //check if hit wall or body
            if ((playerX < BORDER || playerX > cols - 1 - BORDER || playerY < BORDER || playerY > rows - 1 - BORDER) || (cells[playerX + playerY * cols] > 0)) {
                return 1;
            } else {
                // Each cell stores how many more moves it stays part of the body. The head gets
                // the current score, so the snake is score cells long. With score 3, a cell
                // written here reaches 0 three moves later and is marked dirty so it gets erased.
                cells[playerX + playerY * cols] = score;
                dirty[playerX + playerY * cols] = true;
            }

        }

        return 0;
    }

    //marks everything dirty and paints the background
    private void redraw() {

        //mark entire map dirty for redrawing
        for (int i = 0; i < dirty.length; i++) {
            dirty[i] = true;
        }

        //clear screen
        g.setClip(0, 0, main.canvasWidth, main.canvasHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, main.canvasWidth, main.canvasHeight);

        //paint whole game background to backing map
        g.setClip(xOffs, yOffs, cols * main.cellSize, rows * main.cellSize);
        g.drawImage(main.gameBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

        //reset clip
        g.setClip(0, 0, main.canvasWidth, main.canvasHeight);

    }

    //post: screen refreshed with changes
    private void paintChanged() {
        //refresh all dirty cells
        //paints food
        //paints snake (that was edited)
        //paints score

        //define info bar at top
        int infoHeight = 2 + main.digitImages[0].getHeight();
        // Rounds the info bar down to whole rows and adds one row, then converts that to a cell
        // count. With digits 10 px high, infoHeight 12 and cellSize 8, this covers 2 rows, so
        // offset is 2 * cols. These cells are repainted every frame so the score drawn over them
        // is cleared.
        int offset = ((infoHeight / main.cellSize) + 1) * cols;

        //mark all cells under the info bar dirty
        for (int i = 0; i < offset; i++) {
            dirty[i] = true;
        }

        //draws single food
        if (dirty[foodX + foodY * cols]) {
            dirty[foodX + foodY * cols] = false;
            g.setClip(xOffs + foodX * main.cellSize, yOffs + foodY * main.cellSize, main.cellSize, main.cellSize);
            g.drawImage(main.gameBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(main.cellImages[foodBonus + 1], xOffs + foodX * main.cellSize, yOffs + foodY * main.cellSize, Graphics.LEFT | Graphics.TOP);
        }

        //paints dirty arena cells
        int y = yOffs;
        for (int r = 0; r < rows; r++) {
            int x = xOffs;
            for (int c = 0; c < cols; c++) {
                int i = c + r * cols;
                if (dirty[i]) {
                    dirty[i] = false;

                    //paint single cell onto backing map
                    g.setClip(x, y, main.cellSize, main.cellSize);
                    // Drawing the whole game background under a one-cell clip restores just that
                    // cell's background.
                    g.drawImage(main.gameBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

                    //paint snake segment
                    if (cells[i] > 0) {
                        g.drawImage(main.cellImages[1], x, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
                x += main.cellSize;
            }
            y += main.cellSize;
        }

        //reset clipping
        g.setClip(0, 0, main.canvasWidth, main.canvasHeight);

        //write score
        main.drawNumber(score, main.canvasWidth - xOffs - 2, yOffs + 2);

        //flush to screen
        main.flushGraphics();

    }

    //places the food, sets up timer
    //while not gameover, loops
    //1. gets keys
    //2. pauses if required
    //3. decides motion, takes action
    //4. calculates time taken to perform operations, sleeps until 25fps reached
    //5. shows the score
    public final void run() {
        //preload the music
        main.midiPlayer.loadTracks("s", 7);
        boolean gameOver = false;
        long carry = 0, sleepTime = 0;
        long time = System.currentTimeMillis();

        timer.setDelay(moveDelay);

        placeFood();
        redraw();

        //repeatedly scan keys & update
        while (!gameOver) {
            //update sleepy time each frame
            sleepTime = carry + 40;

            //get keys from keypad
            int k = main.getKeyStates();
            int command = 0;
            if ((k & GameCanvas.LEFT_PRESSED) != 0) {
                command = 1;
            } else if ((k & GameCanvas.RIGHT_PRESSED) != 0) {
                command = 2;
            } else if ((k & GameCanvas.UP_PRESSED) != 0) {
                command = 3;
            } else if ((k & GameCanvas.DOWN_PRESSED) != 0) {
                command = 4;
            }

            //process pause
            if (main.starPressed || main.hashPressed || main.hidden) {
                String[] items = {Texts.continueText[main.langIndex], Texts.quitText[main.langIndex]};
                int selection = main.choiceDialog.showMenu(Texts.pauseText[main.langIndex], items);

                if (selection == 0) {
                    // Restarting the timer means time spent in the menu does not trigger a move
                    // the moment play resumes.
                    timer.reset();
                } else if (selection == 1) {
                    gameOver = true;
                }

                //redraw to screen
                redraw();
            }

            //move the player
            if (movePlayer(command) > 0) {
                gameOver = true;
            }

            //set up smooth refresh
            long newTime = System.currentTimeMillis();
            carry = (sleepTime - (newTime - time));
            time = newTime;

            //repaint
            if (carry > 40) {
                paintChanged();
            }

            //sleep for excess time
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
        String[] items = {score + ""};
        main.choiceDialog.showMenu(Texts.scoreText[main.langIndex], items);

        //unload midi
        main.midiPlayer.queueTrack(-1, main.soundIndex);

        //clear out memory
        System.gc();
    }
}
