import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Host.atMainMenu();
        Midlet midlet = RaceCanvas.midlet;
        Host.key(Host.UP, "Exit", () -> Screens.selected == 4);
        Host.press(Host.SELECT);
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
