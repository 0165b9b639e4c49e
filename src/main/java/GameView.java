/*
 * Drives the whole application on the thread that calls run(). It enters full-screen mode and
 * reads the canvas size, then builds the shared resources: music thread, text renderer, animated
 * background, logo, title, menu images, cell images and digit images. After a splash screen it
 * loops the main menu until item 5 is chosen. Key callbacks only set flags that other screens
 * read, and while inMenu is true released keys are matched against cheatCode. The layout methods
 * read textRenderer and background, so they must run after initGame creates them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
	implements Runnable
{
	/**
	 * Key codes matched in order by keyReleased; completing the sequence sets cheatUnlocked.
	 */
	public static int[] cheatCode = { 48, 48, 52, 54, 51, 54, 54, 51, 51 };

	public boolean hidden = false;

	public boolean starPressed;

	public boolean hashPressed;

	public boolean softKeyPressed;

	public boolean zeroPressed; 

	public boolean running = true;

	public int canvasWidth;

	public int canvasHeight;

	public Graphics graphics;

	public int cheatProgress = 0;

	public boolean cheatUnlocked = false;

	public boolean inMenu = false;

	public int langIndex = 0;

	public int soundIndex = 1;

	public int extraItems = 0;

	public TextRenderer textRenderer;

	public Background background;

	public Image logoImage;

	public Image selectorImage;

	public Image titleImage;

	public int logoX;

	public int logoY;

	public int selectorX;

	public int menuWidth;

	public int titleX;

	public int titleY;

	public Image[] menuImages = null;

	public int[][] menuPositions;

	public MainMenu mainMenu;

	public ChoiceDialog choiceDialog;

	public Image[] cellImages;

	public Image[] digitImages;

	public Image[] noiseImages;

	public Image gameBackground;

	public int cellSize;

	public int boardX;

	public int boardY;

	public int boardWidth;

	public int boardHeight;

	public int nextBoxX;

	public int nextBoxY;

	public int nextBoxWidth;

	public int nextBoxHeight;

	public int scoreBoxX;

	public int scoreBoxY;

	public int scoreBoxWidth;

	public int scoreBoxHeight;

	public int numberRight;

	public int[] scoreRowY;

	public ActionHandler actionHandler;

	public long lastFrameTime = System.currentTimeMillis();

	public MidiPlayer midiPlayer;

	public GameView()
	{
		super(false);
	}
	
	public final void showNotify()
	{
		hidden = false;
	}

	public final void hideNotify()
	{
		hidden = true;
	}
	
	public final void keyPressed(final int keyCode)
	{
		// The zero flag can only become true after the sequence has been completed.
		zeroPressed = (cheatUnlocked && keyCode == Canvas.KEY_NUM0);
		starPressed = (keyCode == Canvas.KEY_STAR);
		hashPressed = (keyCode == Canvas.KEY_POUND);
		softKeyPressed = (keyCode == -20);
	}

	public final void keyReleased(final int keyCode)
	{
		// A wrong key resets progress to 0 without being counted as the first element. Once
		// progress reaches the full length, no further keys are checked.
		if ( inMenu ) {
			if ( cheatProgress < cheatCode.length ) {
				if ( keyCode == cheatCode[cheatProgress] ) {
					cheatProgress++;
					if ( cheatProgress == cheatCode.length ) {
						cheatUnlocked = true;
					}
				} else {
					cheatProgress = 0;
				}
			}
		}
		// Every release clears all flags, so each flag stays true only between a press and the
		// next release.
		zeroPressed = false;
		softKeyPressed = false;
		hashPressed = false;
		starPressed = false;
	}

	public static void sleepTick() {
		try {
			Thread.sleep(10L);
		} catch (Throwable t) {
			}
	}

	public static Image loadImage(String res)
	{
		try
		{
			return Image.createImage(res);
		}
		catch (Throwable t)
		{
		}
		// A failed load yields a 1x1 image, so callers can still read its width and height.
		return Image.createImage(1, 1);
	}

	// Waits until the given number of milliseconds has passed since the last frame
	public final void limitFrameRate(int frameStart) {
		long frameEnd;
		do {
			sleepTick();
		} while ((frameEnd = System.currentTimeMillis()) - frameStart < lastFrameTime);
		lastFrameTime = frameEnd;
	}

	/**
	 * Polls every 10 ms until no key is held, so a key still down from the previous screen is not
	 * taken as new input.
	 */
	public final void waitKeysReleased() {
		int keys;
		do {
			keys = getKeyStates();
			sleepTick();
		} while (keys != 0);
	}

	private void layoutMenuItems() {
		// Centres a block made of the title, six rows of (glyphHeight + 4) and the logo inside the
		// background, then starts the rows below the logo.
		int top = logoImage.getHeight()
				+ (background.offsetY + (background.buffer.getHeight()
						- titleImage.getHeight() - (6 * (4 + textRenderer.glyphHeight)) - logoImage.getHeight())
						/ 2);
		for (int row = 0; row < 6; row++) {
			// Rows are glyphHeight + 4 apart, the same height as the selector bar built in
			// rebuildMenu.
			menuPositions[row][1] = (4 + textRenderer.glyphHeight) * row + top;
		}
	}

	public final void updateSoundItem() {
		// The old image reference is dropped before System.gc, so it can be reclaimed before the
		// new text image is rendered.
		menuImages[2] = null;
		System.gc();
		menuImages[2] = textRenderer.renderText(Texts.menuItems[2][langIndex] + " "
				+ Texts.onOffTexts[soundIndex][langIndex], 0xffffffff);
		menuPositions[2][0] = ((canvasWidth - menuImages[2].getWidth()) / 2);
	}

	public final void rebuildMenu()
	{
		// Starts at the grid width less one cell; it is then widened to the widest item plus 4 px
		// and capped at the canvas width.
		menuWidth = (background.columns - 1) * background.cellSize- 1;
		if ((menuImages != null) && (menuImages.length > 0))
		{
			for (int i = 0; i < menuImages.length; i = i + 1) {
				menuImages[i] = null;
			}
		}
		menuImages = null;
		System.gc();
		menuImages = new Image[6];
		for (int i2 = 0; i2 < 6; i2 = i2 + 1) {
			// Item 2 is skipped here because updateSoundItem builds it with the on/off suffix.
			if ( i2 != 2 ) {
				menuImages[i2] = textRenderer.renderText(Texts.menuItems[i2][langIndex], 0xffffffff);
				menuPositions[i2][0] = ((canvasWidth - menuImages[i2].getWidth()) / 2);
				if (menuWidth < menuImages[i2].getWidth() + 4)
				{
					menuWidth = (menuImages[i2].getWidth() + 4);
				}
				if (menuWidth > canvasWidth)
				{
					menuWidth = canvasWidth;
				}
			}
		}
		updateSoundItem();
		selectorImage = ImageFactory.createBarImage(menuWidth,
				4 + textRenderer.glyphHeight, 255);
		selectorX = (canvasWidth - selectorImage.getWidth()) / 2;
	}

	private void loadDigitImages() {
		digitImages = new Image[10];
		for (int i = 0; i < 10; i = i + 1) {
			digitImages[i] = textRenderer.renderText(Integer.toString(i), 0xffffffff);
		}
	}

	private void initGame() {
		midiPlayer = new MidiPlayer();
		midiPlayer.start();
		textRenderer = new TextRenderer();
		menuPositions = new int[6][2];
		background = new Background(canvasWidth, canvasHeight);
		String[] postfixes = { "s", "b" };
		int skinIdx = 0;
		// Canvases wider than 175 px use the second image postfix.
		if ( CT.ct.main.canvasWidth > 175 ) {
			skinIdx = 1;
		}
		logoImage = loadImage("/cl" + postfixes[skinIdx]);
		logoX = (canvasWidth - logoImage.getWidth()) / 2;
		logoY = background.offsetY
				+ ((background.buffer.getHeight()
						- (8 * (4 + textRenderer.glyphHeight)))
						- logoImage.getHeight()) / 4;
		// Caps the logo's top margin at its side margin.
		if (logoY > logoX) {
			logoY = logoX;
		}
		titleImage = loadImage("/mma" + postfixes[skinIdx]);
		titleX = (canvasWidth - titleImage.getWidth()) / 2;
		// Centres the title vertically in the grid's last row.
		titleY = background.offsetY + (background.rows - 1) * background.cellSize
				+ (background.cellSize - titleImage.getHeight()) / 2;
		layoutMenuItems();
		rebuildMenu();
		mainMenu = new MainMenu();
		cellSize = ImageFactory.computeCellSize(canvasWidth, canvasHeight);
		cellImages = ImageFactory.createGradientImages(cellSize);
		noiseImages = ImageFactory.createNoiseImages(4 * cellSize, 4 * cellSize);
		loadDigitImages();
		actionHandler = new ActionHandler();
		choiceDialog = new ChoiceDialog();
	}

	// Draws the number with its right edge at x
	public final void drawNumber(int number, int x, int y) {
		int id = number;
		int xx = x;
		// Digits are drawn right to left with a 1 px gap. For 305, the 5 is drawn first, then the
		// 0; the loop ends at id 3, which is drawn last, leftmost.
		if (id > 9) {
			do {
				int digit = id % 10;
				id /= 10;
				xx = xx - digitImages[digit].getWidth() - 1;
				graphics.drawImage(digitImages[digit], xx + 1, y, 0);
			} while (id > 9);
		}
		xx = xx - digitImages[id].getWidth() - 1;
		graphics.drawImage(digitImages[id], xx + 1, y, 0);
	}

	public final void run()
	{
		setFullScreenMode(true);
		repaint();
		try
		{
			Thread.sleep(500L);
		}
		catch (Exception e)
		{
		}
		// The size is read only after the switch to full-screen and the 500 ms pause.
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		graphics = getGraphics();
		initGame();
		SplashScreen splash = new SplashScreen();
		splash.showLoop();
		splash.release();
		System.gc();

		do {
			inMenu = true;
			mainMenu.runMainMenu();
			inMenu = false;
			// Menu items 0 and 1 both open the mode dialog; the menu index is passed on to play.
			if ((mainMenu.menuIndex == 0) || (mainMenu.menuIndex == 1)) {
				if (cheatUnlocked) {
					extraItems = 2;
				}
				String[] items;
				// extraItems 0, 1 or 2 gives 3, 4 or 5 entries, with quit always last at index 2 +
				// extraItems. For example, with 2 the list is constant, classic, pytho, the rung,
				// quit.
				if (extraItems == 1) {
					items = new String[4];
				} else if (extraItems == 2) {
					items = new String[5];
				} else {
					items = new String[3];
				}
				items[0] = Texts.constantText[langIndex];
				items[1] = Texts.classicText[langIndex];
				if (extraItems > 0) {
					items[2] = Texts.pythoText[langIndex];
				}
				if (extraItems > 1) {
					items[3] = Texts.theRungText[langIndex];
				}
				items[2 + extraItems] = Texts.quitText[langIndex];
				int choice = choiceDialog.showMenu(Texts.modeText[langIndex],
						items);
				if ((choice == 0) || (choice == 1)) {
					actionHandler.play(mainMenu.menuIndex, choice);
				} else {
					// A choice that matches none of these branches, such as the quit entry, simply
					// returns to the menu.
					if ( extraItems > 0 && choice == 2 ) {
						PythoGame game = new PythoGame();
						game.run();
						game.release();
						System.gc();
					} else if ( extraItems > 1 && choice == 3 ) {
						TheRungGame game = new TheRungGame();
						game.run();
						game.release();
						System.gc();
					}
				}
			}
		} while (mainMenu.menuIndex != 5);
		// Track -2 with mode 1 makes the music thread release its players and end. Its loop polls
		// every 100 ms, and the one-second wait comes before destroyApp.
		midiPlayer.queueTrack(-2, 1);
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		CT.ct.destroyApp(false);
	}
}
