/*
 * Entry point of the game: its constructor reads the text table from a bundled resource, then
 * builds the race canvas, which is shown each time the platform calls startApp. The strings array
 * is copied by the menu screens' class when that class is first initialised, so the read must
 * finish before that class is touched.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet implements Runnable {

    public final RaceCanvas canvas;
    private final Display display;
    public static String[] strings;
    public static final String[] menuItems = new String[]{"Game", "Settings", "Help", "About", "Exit"};
    public static int stringCount;

    public Midlet() {
        try {
            // The resource is read as a data stream: an unsigned 16-bit count followed by that
            // many modified UTF-8 strings.
            InputStream is = getClass().getResourceAsStream("/text.png");
            DataInputStream di = new DataInputStream(is);
            stringCount = di.readUnsignedShort();
            strings = new String[stringCount];
            for (int j = 0; j < strings.length; j++)
                strings[j] = di.readUTF();
            di.close();
        } catch (IOException e) {
        }
        display = Display.getDisplay(this);
        canvas = new RaceCanvas(this);
        (new Thread(this)).start();
    }

    public final void run() {
    }
    
    public final void startApp() {
        display.setCurrent(canvas);
    }
    
    public final void pauseApp() {
    }
    
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
