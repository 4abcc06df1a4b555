/*
 * Drives the running MIDlet through Host's key helpers and checks the game's static state in
 * Screens, RaceCanvas and MusicPlayer after each step. Host starts the MIDlet only once per JVM,
 * so the game and its statics carry over from test to test. Each test starts from the main menu,
 * and tests that change shared values (round, girl, bottle, sound flag, save store) set them back
 * at the end. Host.key taps a key and then polls a condition, so each assertion runs only after
 * the game has taken the key. The settings and save stores are read directly through RecordStore
 * to check what the game wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The game's jobs, each from the main menu, with the MIDlet running in the host. */
public class GameTest {

    /**
     * Host.atMainMenu fails unless the menu is up and no race is on screen, so a test that ends
     * anywhere else breaks the next one.
     */
    @Before
    public void atMainMenu() throws Exception {
        Host.atMainMenu();
    }

    @Test
    public void splashShowsLogoThenTitleThenMenu() {
        // Once the main menu is reached, the splash has left phase at 1 and the logo reference
        // cleared.
        assertEquals(1, Screens.phase);
        assertNull(RaceCanvas.currentLogo);
    }

    @Test
    public void mainMenuWrapsAndOpensAboutAndBack() throws Exception {
        // Menu items run from 0 to 4. From item 0, UP wraps to 4 (Exit), and DOWN from 4 wraps
        // back to 0.
        Host.cursor(0);
        Host.key(Host.UP, "wrap to Exit", () -> Screens.selected == 4);
        Host.key(Host.DOWN, "wrap to Game", () -> Screens.selected == 0);
        // Item 3 opens screen 4, and SOFT2 returns to screen 1.
        Host.choose(3, 4);
        Host.key(Host.SOFT2, "the menu", () -> Screens.state == 1);
    }

    @Test
    public void settingsFlipSoundAndSaveOnLeaving() throws Exception {
        // The flag is kept so it can be restored, because the settings store outlives this test.
        boolean on = MusicPlayer.isSoundOn();
        Host.choose(1, 2);
        Host.key(Host.SELECT, "the sound flag", () -> MusicPlayer.isSoundOn() != on);
        Host.key(Host.SOFT2, "the menu", () -> Screens.state == 1);
        // Record 1 of the settings store holds two booleans: the MusicPlayer flag, which must now
        // be flipped, and then RaceCanvas.soundOn.
        RecordStore rs = RecordStore.openRecordStore("BB_STORE_NAME", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(!on, in.readBoolean());
        assertEquals(RaceCanvas.soundOn, in.readBoolean());
        // Puts the flag back and rewrites the store for later tests.
        MusicPlayer.setSoundOn(on);
        RaceCanvas.saveSettings();
    }

    @Test
    public void helpScrollsWithinItsPages() throws Exception {
        Host.choose(2, 3);
        // Help counts one page of 17 strings here. DOWN moves the offset to 1, and the extra DOWN
        // must not move it further. UP returns it to 0, and the extra UP must not move it below 0.
        assertEquals(Midlet.strings.length / 17, Screens.pageCount);
        assertEquals(1, Screens.pageCount);
        Host.key(Host.DOWN, "page 2", () -> Screens.scrollOffset == 1);
        Host.tap(Host.DOWN);
        Host.key(Host.UP, "page 1", () -> Screens.scrollOffset == 0);
        Host.tap(Host.UP);
        Host.key(Host.SOFT2, "the menu", () -> Screens.state == 1);
        // Leaving help resets the offset.
        assertEquals(0, Screens.scrollOffset);
    }

    @Test
    public void levelMenuOffersContinueOnlyWithASavedRound() throws Exception {
        // With no save, UP from entry 1 wraps to entry 2 and skips entry 0 (Continue). Once round
        // 2 is saved, opening the level menu loads it, and UP from 1 stops at Continue.
        Host.deleteSave();
        RaceCanvas.round = 0;
        Host.level(1);
        Host.key(Host.UP, "wrap to Practice", () -> Screens.menuSelection == 2);
        Host.key(Host.SOFT2, "the menu", () -> Screens.state == 1);
        RaceCanvas.round = 2;
        RaceCanvas.saveGame();
        RaceCanvas.round = 0;
        Host.level(1);
        assertEquals(2, RaceCanvas.round);
        Host.key(Host.UP, "Continue", () -> Screens.menuSelection == 0);
        Host.key(Host.SOFT2, "the menu", () -> Screens.state == 1);
        Host.deleteSave();
        RaceCanvas.round = 0;
    }

    @Test
    public void playerSelectCyclesGirlAndBottle() throws Exception {
        // The girl and the bottle each cycle through 0 to 2: LEFT or UP from 0 wraps to 2, and
        // RIGHT or DOWN from 2 wraps to 0.
        RaceCanvas.playerIndex = 0;
        RaceCanvas.playerBottle = 0;
        Host.level(2);
        Host.key(Host.SELECT, "player select", () -> Screens.state == 6);
        Host.key(Host.LEFT, "girl 3", () -> RaceCanvas.playerIndex == 2);
        Host.key(Host.RIGHT, "girl 1", () -> RaceCanvas.playerIndex == 0);
        Host.key(Host.RIGHT, "girl 2", () -> RaceCanvas.playerIndex == 1);
        Host.key(Host.UP, "bottle 3", () -> RaceCanvas.playerBottle == 2);
        Host.key(Host.DOWN, "bottle 1", () -> RaceCanvas.playerBottle == 0);
        Host.key(Host.SOFT2, "the menu", () -> Screens.state == 1);
        RaceCanvas.playerIndex = 0;
    }

    @Test
    public void practiceRaceRunsToResultsAndSavesNothing() throws Exception {
        Host.deleteSave();
        Host.practice();
        int p = RaceCanvas.playerIndex;
        // Puts the player mid-river at y 170. Holding UP must lift her above 150, and letting go
        // must let her sink more than 20 px below the highest point she reached.
        RaceCanvas.racerY[p] = 170;
        Host.press(Host.UP);
        Host.waitFor("the player to rise", () -> RaceCanvas.racerY[p] < 150);
        Host.release(Host.UP);
        int top = RaceCanvas.racerY[p];
        Host.waitFor("the player to sink", () -> RaceCanvas.racerY[p] > top + 20);
        // finish(true) keeps both rivals 1000 px behind her and forces distance to 10000 on every
        // poll, so she places first.
        Host.finish(true);
        assertEquals(1, RaceCanvas.playerPlace);
        Host.key(Host.SELECT, "the menu", () -> Screens.state == 1);
        // A practice race leaves no save store behind.
        assertNull(Host.saved());
    }

    @Test
    public void championshipMovesOnRetriesAndEnds() throws Exception {
        Host.deleteSave();
        Host.level(1);
        Host.key(Host.SELECT, "player select", () -> Screens.state == 6);
        Host.key(Host.SELECT, "the round intro", () -> Screens.state == 12);
        assertEquals(0, RaceCanvas.round);
        Host.racing();
        Host.finish(true);
        // Index 2 of the saved ints is the round. Winning round 0 saves round 1 and shows screen
        // 11 with a stage picture.
        Host.key(Host.SELECT, "the next round saved", () -> Host.saved()[2] == 1);
        assertEquals(11, Screens.state);
        assertNotNull(RaceCanvas.stageImage);
        assertEquals(1, RaceCanvas.round);
        Host.tap(Host.SELECT);
        Host.racing();
        // Finishing third means the next race repeats round 1 rather than moving on.
        Host.finish(false);
        assertEquals(3, RaceCanvas.playerPlace);
        Host.tap(Host.SELECT);
        Host.racing();
        assertEquals(1, RaceCanvas.round);
        // Jumping to round 4 makes this win the last one. The round reaches 5 on the final
        // picture, and then the menu returns with round 0 saved.
        RaceCanvas.round = 4;
        Host.finish(true);
        Host.key(Host.SELECT, "the last picture", () -> Screens.state == 11 && RaceCanvas.round == 5);
        Host.key(Host.SELECT, "the menu with round 0 saved", () -> Screens.state == 1 && Host.saved()[2] == 0);
        assertEquals(0, RaceCanvas.round);
        Host.deleteSave();
    }

    @Test
    public void continueResumesTheSavedRoundWithItsGirlAndBottle() throws Exception {
        // Saves one state, then resets to fresh values, so entry 0 (Continue) must restore
        // everything from the store.
        RaceCanvas.playerIndex = 1;
        RaceCanvas.playerBottle = 2;
        RaceCanvas.round = 3;
        RaceCanvas.bottleTypes[0] = 0;
        RaceCanvas.bottleTypes[2] = 1;
        RaceCanvas.saveGame();
        // as in a freshly started game
        RaceCanvas.playerIndex = 0;
        RaceCanvas.playerBottle = 0;
        RaceCanvas.round = 0;
        RaceCanvas.bottleTypes[0] = RaceCanvas.bottleTypes[1] = RaceCanvas.bottleTypes[2] = 0;
        Host.level(0);
        Host.key(Host.SELECT, "the round intro", () -> Screens.state == 12);
        assertEquals(1, RaceCanvas.playerIndex);
        assertEquals(2, RaceCanvas.playerBottle);
        assertEquals(3, RaceCanvas.round);
        Host.racing();
        // Slot 1 (the player's) gets her chosen bottle 2, while rival slots 0 and 2 keep the saved
        // 0 and 1.
        assertArrayEquals(new int[]{0, 2, 1}, RaceCanvas.bottleTypes);
        Host.key(Host.SOFT2, "the menu", () -> Screens.state == 1 && RaceCanvas.screenState == 0);
        Host.deleteSave();
        RaceCanvas.round = 0;
        RaceCanvas.playerIndex = 0;
        RaceCanvas.playerBottle = 0;
    }

    @Test
    public void raceKeysPauseAndLeaveSavingTheChampionship() throws Exception {
        RaceCanvas.round = 1;
        RaceCanvas.saveGame();
        Host.level(0);
        Host.key(Host.SELECT, "the round intro", () -> Screens.state == 12);
        Host.racing();
        // SOFT1 toggles pause. Distance must stay still for 200 ms while paused and grow again
        // after a second SOFT1.
        Host.key(Host.SOFT1, "the pause", () -> RaceCanvas.paused);
        int at = RaceCanvas.distance;
        Thread.sleep(200);
        assertEquals(at, RaceCanvas.distance);
        Host.key(Host.SOFT1, "the river again", () -> RaceCanvas.distance > at);
        // Deleting the save before SOFT2 proves that leaving the race writes a fresh one holding
        // round 1.
        Host.deleteSave();
        Host.key(Host.SOFT2, "the menu with the round saved", () -> Screens.state == 1 && Host.saved()[2] == 1);
        assertEquals(0, RaceCanvas.screenState);
        Host.deleteSave();
        RaceCanvas.round = 0;
    }

    @Test
    public void soundPlaysOnlyWhenOnAndIsNotCutOff() throws Exception {
        // A sound that is already playing is not cut off by a second play request, and the second
        // sound does not start. Turning sound off stops the player that is playing, and later play
        // calls start nothing.
        MusicPlayer.setSoundOn(true);
        RaceCanvas.bonusMusic.play();
        assertEquals(Player.STARTED, state(RaceCanvas.bonusMusic));
        RaceCanvas.startMusic.play();
        assertEquals(Player.STARTED, state(RaceCanvas.bonusMusic));
        assertTrue(state(RaceCanvas.startMusic) != Player.STARTED);
        MusicPlayer.toggleSound();
        assertFalse(MusicPlayer.isSoundOn());
        assertTrue(state(RaceCanvas.bonusMusic) != Player.STARTED);
        RaceCanvas.startMusic.play();
        assertTrue(state(RaceCanvas.startMusic) != Player.STARTED);
        MusicPlayer.setSoundOn(true);
    }

    /**
     * Reads MusicPlayer's private player field by reflection to get the Player state, such as
     * Player.STARTED.
     */
    private static int state(MusicPlayer music) throws Exception {
        Field f = MusicPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return ((Player) f.get(music)).getState();
    }
}
