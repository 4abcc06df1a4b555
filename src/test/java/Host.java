import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, headless, once per JVM, and drives it with keys as the host
 * delivers them: queued on the emulator's event thread, in turn with the paints.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;
    private static boolean started = false;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet and waits for the main menu. */
    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Midlet"})).start();
        // Screens reads Midlet.strings when it first loads, so it is touched only once the canvas
        // is on the display.
        waitFor("the MIDlet to start", () -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof RaceCanvas);
        waitFor("the main menu", () -> Screens.state == 1);
    }

    /** Polls until the condition holds; one that throws (a store being rewritten) is asked again. */
    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Exception last = null;
        while (true) {
            try {
                if (c.holds()) return;
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what, last);
            Thread.sleep(2);
        }
    }

    /** Each test begins at the main menu, with no race on screen. */
    static void atMainMenu() throws Exception {
        start();
        settle();
        if (Screens.state != 1 || RaceCanvas.screenState != 0) throw new AssertionError("not at the main menu");
    }

    /** Waits until a scene change is over, since the canvas ignores keys until then. */
    static void settle() throws Exception {
        Field pending = RaceCanvas.class.getDeclaredField("transitionPending");
        pending.setAccessible(true);
        waitFor("the scene change", () -> !pending.getBoolean(null) && !RaceCanvas.loading);
    }

    static void press(int key) throws Exception {
        settle();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void tap(int key) throws Exception {
        press(key);
        release(key);
    }

    /** A press and release, then a wait until the game has taken it. */
    static void key(int key, String what, Condition after) throws Exception {
        tap(key);
        waitFor(what, after);
    }

    /** Waits for a race that has started anew and left its countdown. */
    static void racing() throws Exception {
        waitFor("the race", () -> RaceCanvas.screenState == 1);
        settle();
        waitFor("the countdown", () -> RaceCanvas.distance > 0);
    }

    /** Moves the main menu's cursor down to an item. */
    static void cursor(int item) throws Exception {
        while (Screens.selected != item) {
            int from = Screens.selected;
            key(DOWN, "the menu cursor", () -> Screens.selected != from);
        }
    }

    /** From the main menu, moves to an item and opens it. */
    static void choose(int item, int state) throws Exception {
        cursor(item);
        key(SELECT, "screen " + state, () -> Screens.state == state);
    }

    /** From the main menu, opens the level menu and moves its cursor to an entry. */
    static void level(int entry) throws Exception {
        choose(0, 9);
        while (Screens.menuSelection != entry) {
            int from = Screens.menuSelection;
            key(DOWN, "the level cursor", () -> Screens.menuSelection != from);
        }
    }

    /** From the main menu, starts a practice race and waits for the river to move. */
    static void practice() throws Exception {
        level(2);
        key(SELECT, "player select", () -> Screens.state == 6);
        tap(SELECT);
        racing();
    }

    /** Puts the rivals behind (lead) or ahead of the player and runs the race to its results. */
    static void finish(boolean lead) throws Exception {
        int p = RaceCanvas.playerIndex;
        int shift = lead ? -1000 : 1000;
        waitFor("the finish", () -> {
            RaceCanvas.racerX[RaceCanvas.rivalIndexA] = RaceCanvas.racerX[p] + shift;
            RaceCanvas.racerX[RaceCanvas.rivalIndexB] = RaceCanvas.racerX[p] + shift;
            RaceCanvas.distance = 10000;
            return RaceCanvas.raceFinished;
        });
        waitFor("the results", () -> RaceCanvas.screenState == 0 && Screens.state == 10);
    }

    /** The ints of the saved game, or null when there is none. */
    static int[] saved() throws Exception {
        if (!exists("BB_SAVE_STORE_NAME")) return null;
        RecordStore rs = RecordStore.openRecordStore("BB_SAVE_STORE_NAME", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++) values[i] = in.readInt();
        return values;
    }

    static boolean exists(String store) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) for (String n : names) if (n.equals(store)) return true;
        return false;
    }

    static void deleteSave() throws Exception {
        if (exists("BB_SAVE_STORE_NAME")) RecordStore.deleteRecordStore("BB_SAVE_STORE_NAME");
    }
}
