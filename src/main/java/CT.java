/*
 * Runs as the MIDlet entry point: it builds the single GameView, loads the sound, language and
 * extra-item settings into it from a record store, shows it and runs it on its own thread. The
 * static ct field lets other code reach the running instance and its view, and the settings are
 * written back when the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class CT extends MIDlet
{

    public static CT ct;

    public GameView main;

    public int midletState=0;
    public Thread loopThread;
    public Display display;

    public CT()
    {
        // Set before GameView is built, but main itself stays null until that constructor returns.
        ct = this;
        main = new GameView();

        // Must come after main is created, because loading writes straight into its fields.
        loadSettings();

        display = Display.getDisplay(this);

        loopThread = new Thread(main);
    }

    public final void startApp()
    {
        display.setCurrent(main);

        // State 0 means the thread was never started. A Thread can be started only once, so
        // resuming from pause (state 2) just shows the view again.
        if(midletState == 0)
        {
            loopThread.start();
        }

        midletState = 1;
    }

    public final void pauseApp()
    {
        midletState = 2;
    }

    public final void destroyApp(boolean unconditional)
    {

        saveSettings();

        display.setCurrent(null);

        main = null;

        notifyDestroyed();
    }


    public final void detectLocale()
    {

        String s = System.getProperty("microedition.locale");
        // Any locale containing "ru" selects language 1; every other locale selects 0.
        main.langIndex = (s.indexOf("ru")>-1 ? 1 : 0);

    }




    public final void loadSettings()
    {
        RecordStore rs = null;
        byte[] bb;

        try
        {
            rs = RecordStore.openRecordStore("Constant.Params", true);

            if (rs.getNumRecords() > 0)
            {
                // Record 1 holds three bytes in this order: sound, language, extra items.
                bb = rs.getRecord(1);

                main.soundIndex = bb[0];

                main.langIndex = bb[1];

                main.extraItems = bb[2];
            }
            else 
            {
            	detectLocale();
            }
        }
        catch (Exception e)
        {
        	detectLocale();
        }

        if (rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }



    public final void saveSettings()
    {
        RecordStore rs = null;
        byte[] bb;

        try
        {
            // Deleting the whole store first means the new record gets id 1 again, which is the id
            // loadSettings reads.
            RecordStore.deleteRecordStore("Constant.Params");
        }
        catch (Exception e)
        {
        }

        try
        {
            rs = RecordStore.openRecordStore("Constant.Params", true);

                bb = new byte[3];
                
                bb[0] = (byte)main.soundIndex;
                bb[1] = (byte)main.langIndex;
                bb[2] = (byte)main.extraItems;

                rs.addRecord(bb, 0, bb.length);
        }
        catch (Exception e)
        {
        }

        if (rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }


}
