/*
 * Shows a title image, with a subtitle below it when both fit, centred over the view's animated
 * background. It runs until fire is pressed or timeoutTimer, set to 10000, elapses. Its fields are
 * read from CT.ct.main at construction, so the view and its graphics must exist first; release
 * drops the images afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashScreen{
    public GameView canvas = CT.ct.main;
    
    public Graphics graphics = canvas.graphics;

    public Image titleImage;

    public Image subtitleImage;

    public int titleY;

    public int subtitleY;

    public int sizeIndex;

    public SplashScreen()
    {

        // Picks the image size: "b" assets on screens wider than 175 pixels, "s" otherwise.
        sizeIndex = CT.ct.main.canvasWidth > 175 ? 1 : 0;

        String postfixes[] = {"s","b"};

        titleImage = GameView.loadImage("/ml" + postfixes[sizeIndex]);

        subtitleImage = GameView.loadImage("/ms" + postfixes[sizeIndex]);
        
        // The gap between the two images is a fourteenth of the screen height.
        int totalHeight = titleImage.getHeight() + canvas.canvasHeight / 14 + subtitleImage.getHeight();

        titleY = (canvas.canvasHeight - totalHeight) / 2;

        // If the pair is taller than the screen, the subtitle is dropped and the title alone is
        // centred.
        if (titleY < 0)
        {
            subtitleImage = null;
            titleY = (canvas.canvasHeight - titleImage.getHeight()) / 2;
        }
        else
        {
            subtitleY = titleY + titleImage.getHeight() + canvas.canvasHeight / 14;
        }


    }

    public final void release()
    {
        titleImage = null;
        subtitleImage = null;
        System.gc();
    }

    public final void showLoop()
    {

        FrameTimer frameTimer = new FrameTimer();
        // The background is re-rendered only when this timer reports elapsed, while the whole
        // frame is redrawn on every pass.
        frameTimer.setDelay(25);

        FrameTimer timeoutTimer = new FrameTimer();
        timeoutTimer.setDelay(10000);

        boolean canExit = false;
        
        canvas.background.render();
        
        do
        {
            if ((canvas.getKeyStates() & GameCanvas.FIRE_PRESSED) != 0)
            {
                canExit = true;
            }

            if (timeoutTimer.hasElapsed())
            {
                canExit = true;
            }

            if (frameTimer.hasElapsed())
            {
                canvas.background.render();
            }

            
            graphics.setColor(0);
            // Clearing to black first leaves black wherever the background buffer does not reach.
            graphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
            graphics.drawImage(canvas.background.buffer, 0, 0, 0);
            graphics.drawImage(titleImage, (canvas.canvasWidth - titleImage.getWidth()) / 2, titleY, 0);

            if (subtitleImage != null)
            {
                graphics.drawImage(subtitleImage, (canvas.canvasWidth - subtitleImage.getWidth()) / 2, subtitleY, 0);
            }
            
            canvas.flushGraphics();

            GameView.sleepTick();
        }
        while (!canExit);

        canvas.waitKeysReleased();
    }

}
