/*
 * Paints a grid of square cells into an off-screen image, each filled from a palette of gradual
 * colour transitions. Each render moves every row's starting colour one palette step, so the
 * colours drift across the grid. The constructor fits whole cells into the given size, centres
 * them, builds the palette and staggers the rows before render is called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background
{
	public Image buffer;

	public int width;

	public int height;

	public int columns;

	public int rows;

	public int offsetX;

	public int offsetY;

	/**
	 * A tenth of the canvas width, read during field initialisation, so CT.ct.main and its
	 * canvasWidth must already be set when a Background is built.
	 */
	public int cellSize = CT.ct.main.canvasWidth / 10;

	public int[] palette;

	public int paletteLength;

	public int[] rowPhase;

	static {
		// Built but never stored
		String[] anim = {
				"AAAAA.YYYYYYYYYYYYYYYYYYYYYYYYYY",
				"A............................Y..", 
				"A.XXXX.XX...XXX.XXX..XX.XX...Y..",
				"A.X..X.X.X..X....X..X.X.X.X..Y..", 
				"A.X..X.X..X.XXXX.X.X..X.X..X.Y..",
				"A.X..X.X..X....X.X.XXXX.X..X.Y..", 
				"A.XXXX.X..X.XXXX.X.X..X.X..X.Y..",
				"A...............................",
				"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA" };
	}

	public Background(int width, int height)
	{
		this.width = width;
		this.height = height;
		this.columns = (width / cellSize);
		this.rows = (height / cellSize);
		// Leftover pixels are split to centre the grid: width 176 with cellSize 17 gives 10
		// columns, 6 spare pixels and offsetX 3.
		this.offsetX = (width % cellSize / 2);
		this.offsetY = (height % cellSize / 2);
		this.buffer = Image.createImage(this.width, this.height);
		buildPalette();
		paletteLength = palette.length;
		rowPhase = new int[rows];

		for (int i = 0; i < rows; i++)
		{
			// Each row starts one palette step after the row above it.
			rowPhase[i] = (i % paletteLength);
		}
	}

	/**
	 * Six phases of 32 steps give 192 colours; each step adds the phase's delta to every channel,
	 * clamps it to 4..100 and packs the result as 0xRRGGBB.
	 */
	private void buildPalette()
	{
		int[][] colorSteps = {
				{ -3, -3, 3 }, 
				{ -3, -3, -3 }, 
				{ 3, -3, -3 }, 
				{ -3, -3, -3 }, 
				{ -3, 3, -3 },
				{ -3, -3, -3 } };
		int red = 4;
		int green = 4;
		int blue = 4;
		int index = 0;
		int transitionLength = 32;
		palette = new int[colorSteps.length * transitionLength];

		for (int phase = 0; phase < colorSteps.length; phase++)
		{
			for (int step = 0; step < transitionLength; step++)
			{
				red += colorSteps[phase][0];
				if (red < 4) red = 4;
				if (red > 100) red = 100;
				green += colorSteps[phase][1];
				if (green < 4) green = 4;
				if (green > 100) green = 100;
				blue += colorSteps[phase][2];
				if (blue < 4) blue = 4;
				if (blue > 100) blue = 100;
				palette[index] = ((red << 16) + (green << 8) + blue);
				index++;
			}
		}
	}

	private void drawCells()
	{
		Graphics g = buffer.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// One pixel smaller than the cell pitch, which leaves a black line between cells.
		int cellInner = cellSize - 1;

		for (int y = 0; y < rows; y++)
		{
			int phase = rowPhase[y];

			for (int x = 0; x < columns; x++)
			{
				g.setColor(palette[phase]);
				g.fillRect(offsetX + x * cellSize, offsetY + y * cellSize, cellInner, cellInner);
				phase = (phase + 1) % paletteLength;
			}

			// Moving the row's start colour here is what makes the next render show shifted
			// colours.
			rowPhase[y] = ((rowPhase[y] + 1) % paletteLength);
		}
	}

	public final void render()
	{
		drawCells();
	}
}
