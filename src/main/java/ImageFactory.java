/*
 * Builds the game's images from pixel arrays: diagonal gradient tiles, shaded bars, noise frames
 * and a random full-screen background with framed panels. All of them use gradientColors, which
 * blends two 0xRRGGBB colours in a straight line. createBackground also works out the layout of
 * the playfield, next-piece box and score box from the view's cellSize. It stores that layout and
 * the score row positions in CT.ct.main and draws the score labels, so cellSize and the view's
 * textRenderer must be ready before it is called.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ImageFactory{
    /**
     * Entry 0 equals to, and each later entry moves i/n of the way toward from, so from itself is
     * never reached. For example, n=4 with red going from to=0 toward from=255 gives 0, 63, 127,
     * 191. An n of 0 gives an empty array.
     */
    public static int[] gradientColors(int n, int from, int to){

        int[] result = new int[n];

        for (int i = 0; i < n; i++)
        {
            int red, green, blue;

            red = (((to >> 16) & 255) + ((((from >> 16) & 255) - ((to >> 16) & 255)) * i / n)) << 16;
            green = (((to >> 8) & 255) + ((((from >> 8) & 255) - ((to >> 8) & 255)) * i / n)) << 8;
            blue = ((to & 255) + (((from & 255) - (to & 255)) * i / n));
            result[i] = (red & 0xff0000) + (green & 0xff00) + (blue & 0xff);
        }

        return result;
    }

    private static Image createGradientImage(int size, int from, int to){
    	
        if (size < 4)
        {
            size = 4;
        }
        
        int[] bb = new int[size * size];
        
        // A length of 2*size-1 covers every x+y sum from 0 to 2*size-2. Border pixels take the
        // reversed ramp, so the edge shades opposite to the interior and the tile looks bevelled.
        int[] ramp = gradientColors(size + size - 1, from, to);
        int[] reverseRamp = gradientColors(size + size - 1, to, from);

        for (int y = 0, stepY = 0; y < size; y++, stepY++)
        {
            for (int x = 0; x < size; x++)
            {
                bb[x + y * size] = (x > 0 && x < (size - 1) && y > 0 && y < (size - 1)) ? ramp[x + stepY] : reverseRamp[x + stepY];
            }
        }

        Image result = Image.createRGBImage(bb, size, size, false);
        
        bb = null;
        System.gc();

        return result;
    }

     public static Image[] createGradientImages(int size)
    {
        // Seven tiles, one for each colour pair below, in table order.
        Image[] result = new Image[7];

        int[][] colors = {
            {0xffffff, 0x000000},
            {0xffe0ff, 0xff00ff},
            {0xe0e0ff, 0x0000ff},
            {0x00ffff, 0x008080},
            {0x00ff00, 0x008000},
            {0xffff00, 0x808000},
            {0xffe0e0, 0xff0000}
        };

        for(int i = 0; i < 7; i++){
            result[i] = createGradientImage(size, colors[i][0], colors[i][1]);
        }

        return result;
    }


    public static Image createBarImage(int Width, int Height, int color){
    	
    	int midH = Height/2;
    	
        Image result = null;
        
        // Runs from color at index 0 toward black at index midH-1.
        int[] b = gradientColors(midH, 0, color);
        
        int[] a = new int[Width*Height];
        
        for (int y = 0; y < Height; y++)
        {
            
            for (int x = 1; x < (Width - 1); x++)
            {
            	// Rows mirror around the middle. With Height 10, midH is 5, so row 5 takes b[4]
            	// and row 9 takes b[0]; both long edges are full color and the centre is darkest.
            	a[x + y * Width]=y<midH ? b[y] : b[midH - (y-midH) - 1];
            }
            
            // Both end columns are solid color.
            a[y*Width]=a[y*Width+Width-1]=color;
        }
        
        b = null;

        try{
        	result = Image.createRGBImage(a, Width, Height, false);
        }catch(Exception ee){
            result = Image.createImage(1,1);
        }
        
        a = null;
        System.gc();
        
        return result;
    }

    public static int randomBelow(Random rnd, int n){    
    	// nextInt()%n lies strictly between -n and n, so negating a negative remainder gives
    	// 0..n-1. n must not be zero, or the remainder throws ArithmeticException.
    	int r = rnd.nextInt() % n;	
        return r<0 ? -r : r;
    }

    public static Image[] createNoiseImages(int Width, int Height)
    {
        Random rnd = new Random(System.currentTimeMillis());

        Image[] result = new Image[3];

        int[] b = new int[Width * Height];

        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < Width*Height; j++)
            {
                // Each pixel is opaque black or opaque grey with about even odds. The buffer is
                // refilled for every frame before that frame's image is made.
                b[j]=(randomBelow(rnd, 100) < 50) ? 0xff000000 : 0xff808080;
            }

            result[i] = Image.createRGBImage(b, Width, Height, false);
        }
        
        b = null;
        System.gc();

        return result;
    }


    private static int halveColor(int value)
    {
        int r,g,b;

        // Extracting each channel drops the top byte, so the result has no alpha: 0xFF808080
        // becomes 0x404040.
        b = (value & 255) / 2; b = b < 0 ? 0 : b;
        g = ((value >> 8) & 255) / 2; g = g < 0 ? 0 : g;
        r = ((value >> 16) & 255) / 2; r = r < 0 ? 0 : r;
        
        value = b + (g << 8) + (r << 16);

        return value;
    }

    private static void drawPanel( int[] bb, int Width, int x, int y, int panelWidth, int panelHeight, int color4, int color1)
    {
        int i,j;
        // Both ramps start at color4 and move toward color1. They are read mirrored, so each frame
        // edge is color4 at its ends and closest to color1 at its middle.
        int[] sidegrad = gradientColors(panelHeight / 2 + 1, color1, color4);
        int[] topgrad = gradientColors(panelWidth / 2 + 1, color1, color4);

        for (i=0; i < panelHeight; i++)
        {
            for (j=0; j < panelWidth; j++)
            {
            	// Darkens every pixel inside the panel before the frame is drawn over it.
            	bb[x + j + (y + i) * Width] = halveColor(bb[x + j + (y + i) * Width]);

                if (i == 0)
                {
                    bb[x + j + y * Width] = (j < panelWidth / 2) ? topgrad[j] : topgrad[panelWidth - j];
                }

                if (i == 0)
                {
                	// The bottom edge is row y+panelHeight, one row below the last darkened row.
                	// The frame therefore spans panelWidth+1 by panelHeight+1 pixels and must fit
                	// inside bb.
                	bb[x + j + (y + panelHeight) * Width] = (j < panelWidth / 2) ? topgrad[j] : topgrad[panelWidth - j];
                }

            }

            bb[x + (y + i) * Width] = (i < panelHeight / 2) ? sidegrad[i] : sidegrad[panelHeight - i];
            bb[x + panelWidth + (y + i) * Width] = (i < panelHeight / 2) ? sidegrad[i] : sidegrad[panelHeight - i];
        }
        
        // This is the one corner pixel that neither edge loop reaches.
        bb[x + panelWidth + (y + panelHeight) * Width] = sidegrad[0];

        System.gc();
    }

    public static int computeCellSize(int w, int h)
    {
        // The height must hold twenty rows plus a 2-pixel border. After a side column of at least
        // 55 pixels, or a third of the width if larger, the remaining width must hold ten columns.
        // For example, 176x208 gives 206/20=10 and (176-58-2)/10=11, so the result is 10.
        int byHeight = (h-2) / 20;
        int byWidth = (w / 3);
        byWidth = byWidth < 55 ? 55: byWidth;
        byWidth = (w - byWidth - 2)/ 10;
        
    	return byHeight>byWidth ? byWidth : byHeight;
    }


    public static Image createBackground(int Width, int Height, boolean noPanels)
    {
        int n, i, j, k;
        
    	Random rnd = new Random(System.currentTimeMillis());

        int[] x;
        int[] y;
        int[] w;
        int[] h;
        
        
        // Between 10 and 24 rectangles; entry 0 covers the whole screen.
        n =(10 + randomBelow(rnd, 15));

        Image result = null;

        
        x = new int[n];
        y = new int[n];
        w = new int[n];
        h = new int[n];

        
        x[0] = 0;
        y[0] = 0;
        w[0] = Width;
        h[0] = Height;

        
        int data[] = new int[Width*Height];

           
            for (i=1; i<n; i++)
            {
            	
            	// Squares with sides of 2 to Width/3+1, placed at least 2 pixels inside the screen
            	// edges.
            	h[i] = w[i] = 2 + randomBelow(rnd, Width / 3);
                
                x[i] = 2 + randomBelow(rnd, (Width - w[i] - 4));
                y[i] = 2 + randomBelow(rnd, (Height - h[i] - 4));
            }


            // Sorting by width, largest first, keeps the full-screen entry 0 in front and paints
            // smaller squares over larger ones.
            for (i=0; i< n-1; i++)for (j=i+1; j < n; j++)if (w[j] > w[i])
            {
            	int tmp;
            	
            	tmp= x[i];x[i]= x[j];x[j]=tmp;
            	tmp= y[i];y[i]= y[j];y[j]=tmp;
            	tmp= w[i];w[i]= w[j];w[j]=tmp;
            	tmp= h[i];h[i]= h[j];h[j]=tmp;
            }


            int channelLevels[] =
                {32, 255, 255, 255, 255 };

            // k in 1..7 picks which channels are lit through its bits 4, 2 and 1; unlit channels
            // use channelLevels[0].
            k = 1 + randomBelow(rnd, 7);

            // For example, k=5 lights red and blue. color1 is 0xFF20FF; color2 is 0xFF80FF once
            // the unlit level becomes 128; color4 is 0x8F208F once the lit levels drop to 143.
            int color1 = (channelLevels[k & 4] << 16) + (channelLevels[k & 2] << 8) + channelLevels[k & 1];
            channelLevels[0] = 128;
            int color2 = (channelLevels[k & 4] << 16) + (channelLevels[k & 2] << 8) + channelLevels[k & 1];
            channelLevels[0] = 32;
            channelLevels[1] = 143; channelLevels[2] = 143; channelLevels[3] = 143; channelLevels[4] = 143;
            int color4 = (channelLevels[k & 4] << 16) + (channelLevels[k & 2] << 8) + channelLevels[k & 1];

            for (i=0; i<n; i++)

            {
                // Each square shades diagonally from black at its top-left toward color1.
                int[] gradient = gradientColors(w[i] + h[i], color1, 0);

                for(int dy=0; dy< h[i]; dy++){
                	for(int dx=0; dx < w[i]; dx++){
                        data[x[i] + dx + (y[i] + dy) * Width] = gradient[dx+dy];
                	}
                }

                System.gc();
            }

            // cellSize must already be set on the view; this method only lays out the screen
            // around it.
            int cellSize = CT.ct.main.cellSize;

            final int psWidth = cellSize * 10 + 2;
            final int psHeight = cellSize * 20 + 2;
            // width of the column to the right of the playfield
            final int sideWidth = Width - 4 - psWidth;
            // This always equals 2, since sideWidth is Width-4-psWidth. With cellSize 15 on a
            // 240x320 screen, the playfield is 152x302 at (2,9) and the side column is 84 pixels
            // wide.
            final int psLeft = (Width - sideWidth - psWidth) / 2;
            final int psTop = (Height - psHeight) / 2;

            final int nextBoxWidth = cellSize * 4 + 2;
            final int nextBoxHeight = nextBoxWidth;
            final int nextBoxLeft = Width - sideWidth + (sideWidth - nextBoxWidth) / 2;
            final int nextBoxTop = psTop;

            final int scoreBoxLeft = Width - sideWidth + 2;
            final int scoreBoxTop = psTop + nextBoxHeight + 2;
            final int scoreBoxWidth = Width - scoreBoxLeft - 2;
            final int scoreBoxHeight = psTop + psHeight - scoreBoxTop;

            // The view receives the inner areas, one pixel inside each panel's frame.
            CT.ct.main.boardX = psLeft + 1;
            CT.ct.main.boardY = psTop + 1;
            CT.ct.main.boardWidth = psWidth - 2;
            CT.ct.main.boardHeight = psHeight - 2;
            CT.ct.main.cellSize = cellSize;
            CT.ct.main.nextBoxX = nextBoxLeft + 1;
            CT.ct.main.nextBoxY = nextBoxTop + 1;
            CT.ct.main.nextBoxWidth = nextBoxWidth - 2;
            CT.ct.main.nextBoxHeight = nextBoxHeight - 2;
            CT.ct.main.scoreBoxX = scoreBoxLeft;
            CT.ct.main.scoreBoxY = scoreBoxTop;
            CT.ct.main.scoreBoxWidth = scoreBoxWidth;
            CT.ct.main.scoreBoxHeight = scoreBoxHeight;


            // The panels are drawn after the squares, so their darkening applies to the squares
            // underneath.
            if (!noPanels)
            {
                drawPanel(data, Width, psLeft, psTop, psWidth, psHeight, color4, color2);
            }

            if (!noPanels)
            {
                drawPanel(data, Width, nextBoxLeft, nextBoxTop, nextBoxWidth, nextBoxHeight, color4, color2);
            }

            if (!noPanels)
            {
                drawPanel(data, Width, scoreBoxLeft, scoreBoxTop, scoreBoxWidth, scoreBoxHeight, color4, color2);
            }

        
            
            CT.ct.main.scoreRowY = new int[7];
            
            // Each row step is one glyph height plus an eighth of the height left over after seven
            // rows of glyphs.
            int rowStep = CT.ct.main.textRenderer.glyphHeight + (scoreBoxHeight - CT.ct.main.textRenderer.glyphHeight * 7 - 2) / 8;
            int y2 = scoreBoxTop + rowStep;
            y2 -= CT.ct.main.textRenderer.glyphHeight / 2;

            // Labels are right-aligned to a column as wide as "X4" plus 8 pixels, less 4 pixels.
            int labelWidth=8 + CT.ct.main.textRenderer.measure("X4");
            CT.ct.main.numberRight = scoreBoxLeft + scoreBoxWidth - 2 - 2;

            if (!noPanels)
            {
            	
            	String[] labels = {"%", "^", "$", "X1", "X2", "X3", "X4"};
            	int[] labelColors={0xFFFDCAFC, 0xFFFDCAFC, 0xFFFDCAFC, 0xFFAAA4FF, 0xFFA4FFAD, 0xFFFFA4A4, 0xFFF5FFA4};
                
                for (int ni = 0; ni < 7; ni++)
                {
                    // Row positions, like the labels, are set only when noPanels is false.
                    CT.ct.main.scoreRowY[ni] = y2;
                    y2 += rowStep;
                    int labelX = scoreBoxLeft + labelWidth - CT.ct.main.textRenderer.measure(labels[ni]) - 4;
                    CT.ct.main.textRenderer.drawText(data, Width, Height, labelX, CT.ct.main.scoreRowY[ni], labels[ni], labelColors[ni]);
                }
            }

            rnd = null;

            try{
            	// If image creation fails, a 1x1 image is returned instead.
            	result = Image.createRGBImage(data, Width, Height, false);
            }catch(Exception ee){
                result = Image.createImage(1,1);
            }
            
            data = null;
            System.gc();

        y = null;
        x = null;
        h = null;
        w = null;
        
        return result;
    }


}
