/*
 * Tests game rules more closely than GameTest does. It pauses a practice race, edits RaceCanvas
 * arrays directly, and resumes with SOFT1 until the game loop has acted on the edits. It also
 * draws a BitmapFont into an offscreen 240 by 40 image and measures the inked box to check widths
 * and anchors. Finally, it round-trips saveGame and loadGame against the ints that Host.saved
 * reads. Each race test ends with leave, which returns to the main menu that the next test's setup
 * requires.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: the race, the fonts and the saves. */
public class RulesTest {

    @Before
    public void atMainMenu() throws Exception {
        Host.atMainMenu();
    }

    /** Starts a practice race and pauses it with the player held mid-river, isles and bonuses far off. */
    private static int pausedRace() throws Exception {
        Host.practice();
        // The race is paused before the edits below, and each test resumes it with SOFT1.
        Host.key(Host.SOFT1, "the pause", () -> RaceCanvas.paused);
        int p = RaceCanvas.playerIndex;
        // Zero velocity and zero input hold the player at y 170. Isles and bonuses at x 30000 stay
        // clear of her unless a test moves one in.
        RaceCanvas.racerY[p] = 170;
        RaceCanvas.racerVelocity[p] = 0;
        RaceCanvas.racerInput[p] = 0;
        for (int j = 0; j < 3; j++) {
            RaceCanvas.isleX[j] = 30000;
            RaceCanvas.bonusX[j] = 30000;
        }
        return p;
    }

    private static void leave() throws Exception {
        // Resumes first if the race is paused, then SOFT2 must bring back screen 1 with no race on
        // screen.
        if (RaceCanvas.paused) Host.key(Host.SOFT1, "the race again", () -> !RaceCanvas.paused);
        Host.key(Host.SOFT2, "the menu", () -> Screens.state == 1 && RaceCanvas.screenState == 0);
    }

    @Test
    public void bonusAddsEnergyCountsForThePlayerAndShowsTheBanner() throws Exception {
        int p = pausedRace();
        int energy = RaceCanvas.racerEnergy[p];
        // The bonus sits 10 px ahead at her height. Resuming must catch it, count it, show the
        // banner and add at least 16 energy.
        RaceCanvas.bonusX[0] = RaceCanvas.racerX[p] + 10;
        RaceCanvas.bonusY[0] = RaceCanvas.racerY[p];
        Host.key(Host.SOFT1, "the bonus", () -> RaceCanvas.bonusesCaught == 1);
        assertTrue(RaceCanvas.showBonusBanner);
        assertTrue(RaceCanvas.racerEnergy[p] >= energy + 16);
        leave();
    }

    @Test
    public void isleHitAndLeavingTheRiverDropSpeedToOne() throws Exception {
        int p = pausedRace();
        RaceCanvas.racerEnergy[p] = 40;
        // An isle 40 px ahead and 14 px below is hit once the race moves. The hit shows as isle
        // frame 3 and drops her speed to 1.
        RaceCanvas.isleX[0] = RaceCanvas.racerX[p] + 40;
        RaceCanvas.isleY[0] = RaceCanvas.racerY[p] + 14;
        Host.key(Host.SOFT1, "the isle hit", () -> RaceCanvas.isleFrame[0] == 3);
        assertEquals(1, RaceCanvas.racerSpeed[p]);
        Host.key(Host.SOFT1, "the pause", () -> RaceCanvas.paused);
        RaceCanvas.isleX[0] = 30000;
        RaceCanvas.racerSpeed[p] = 5;
        RaceCanvas.racerStage[p] = 3;
        RaceCanvas.racerEnergy[p] = 40;
        // At y 289, moving down at 16 with input 2, she runs into the river's lower edge. Speed
        // must fall to 1, and y must stay at 290 or less.
        RaceCanvas.racerY[p] = 289;
        RaceCanvas.racerVelocity[p] = 16;
        RaceCanvas.racerInput[p] = 2;
        Host.key(Host.SOFT1, "the edge hit", () -> RaceCanvas.racerSpeed[p] == 1);
        assertTrue(RaceCanvas.racerY[p] <= 290);
        leave();
    }

    @Test
    public void speedIsEnergyOverEightUpToTheBottlesCap() throws Exception {
        int p = pausedRace();
        RaceCanvas.racerEnergy[p] = 16;
        // The cap is the bottle's maxEnergy plus 8 per round, so round 2 adds 16. Energy climbs
        // from 16 to the cap and must still equal it 100 ms later. Speed is cap / 8 with integer
        // division.
        int cap = RaceCanvas.maxEnergy[RaceCanvas.bottleTypes[p]] + RaceCanvas.round * 8;
        Host.key(Host.SOFT1, "the cap", () -> RaceCanvas.racerEnergy[p] == cap);
        Thread.sleep(100);
        assertEquals(cap, RaceCanvas.racerEnergy[p]);
        assertEquals(cap / 8, RaceCanvas.racerSpeed[p]);
        leave();
    }

    @Test
    public void placeCountsRivalsFurtherRight() throws Exception {
        int p = pausedRace();
        // Place is 1 plus the number of rivals with a greater x. With A at +1000 and B at -1000
        // she is second, with both ahead she is third, and with equal x she is first. The race
        // stays paused here, yet the place must still follow these edits.
        int a = RaceCanvas.rivalIndexA, b = RaceCanvas.rivalIndexB, x = RaceCanvas.racerX[p];
        RaceCanvas.racerX[a] = x + 1000;
        RaceCanvas.racerX[b] = x - 1000;
        Host.waitFor("second place", () -> RaceCanvas.playerPlace == 2);
        RaceCanvas.racerX[b] = x + 1000;
        Host.waitFor("third place", () -> RaceCanvas.playerPlace == 3);
        RaceCanvas.racerX[a] = x;
        RaceCanvas.racerX[b] = x;
        Host.waitFor("first place on a tie", () -> RaceCanvas.playerPlace == 1);
        leave();
    }

    /** The left, right, top and bottom of what the string inks on black, as {x0, x1, y0, y1}. */
    private static int[] inked(BitmapFont font, String s, int x, int y, int anchor) {
        Image img = Image.createImage(240, 40);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 40);
        font.drawString(g, s, x, y, anchor);
        int[] rgb = new int[240 * 40];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 40);
        // The box starts inverted, so the first inked pixel sets all four edges. A string that
        // inks nothing comes back as {240, -1, 40, -1}.
        int[] box = {240, -1, 40, -1};
        for (int i = 0; i < rgb.length; i++) {
            // Only the low 24 colour bits are tested, so alpha is ignored.
            if ((rgb[i] & 0xffffff) == 0) continue;
            // Pixel i lies in column i % 240 and row i / 240.
            box[0] = Math.min(box[0], i % 240);
            box[1] = Math.max(box[1], i % 240);
            box[2] = Math.min(box[2], i / 240);
            box[3] = Math.max(box[3], i / 240);
        }
        return box;
    }

    @Test
    public void fontWidthAndAnchorsPlaceTheText() {
        BitmapFont font = new BitmapFont("/GASwh14.png", RaceCanvas.glyphWidths, (byte) 0);
        // 'a' and 'b' are 9 px wide and each is followed by 1 px, so "ab" measures 20.
        assertArrayEquals(new int[]{100, 118, 0, 13}, inked(font, "ab", 100, 0, Graphics.LEFT | Graphics.TOP));
        // HCENTER shifts the pen left by half of 20, so ink starts at 90 and its last column is
        // 108.
        assertArrayEquals(new int[]{90, 108, 0, 13}, inked(font, "ab", 100, 0, Graphics.HCENTER | Graphics.TOP));
        // RIGHT shifts the pen left by the full 20, to 80. BOTTOM at y 30 puts the top at 16, so
        // the text counts as 14 px tall, matching ink rows 0 to 13.
        assertArrayEquals(new int[]{80, 98, 16, 29}, inked(font, "ab", 100, 30, Graphics.RIGHT | Graphics.BOTTOM));
        // a character outside the charset takes no room
        assertArrayEquals(new int[]{90, 108, 0, 13}, inked(font, "a~b", 100, 0, Graphics.HCENTER | Graphics.TOP));
        // an anchor that does not shift the pen draws from the top-left
        assertArrayEquals(new int[]{100, 118, 0, 13}, inked(font, "ab", 100, 0, Graphics.HCENTER | Graphics.VCENTER));
    }

    @Test
    public void saveAndLoadRoundTripSkippingThePlayersOwnBottle() throws Exception {
        // The save holds girl, bottle and round, then the rival slots' bottle types in slot order,
        // skipping her slot. Types {2, 0, 0} with girl 2 give the ints 2, 0.
        RaceCanvas.playerIndex = 2;
        RaceCanvas.playerBottle = 1;
        RaceCanvas.round = 3;
        int[] types = {2, 0, 0};
        System.arraycopy(types, 0, RaceCanvas.bottleTypes, 0, 3);
        RaceCanvas.saveGame();
        assertArrayEquals(new int[]{2, 1, 3, 2, 0}, Host.saved());
        RaceCanvas.playerIndex = RaceCanvas.playerBottle = RaceCanvas.round = 0;
        RaceCanvas.bottleTypes[0] = 1;
        // Loading puts her bottle 1 into slot 2, giving {2, 0, 1}. It also makes the remaining
        // slots, 0 and 1, rivals A and B.
        RaceCanvas.loadGame();
        assertEquals(2, RaceCanvas.playerIndex);
        assertEquals(1, RaceCanvas.playerBottle);
        assertEquals(3, RaceCanvas.round);
        assertArrayEquals(new int[]{2, 0, 1}, RaceCanvas.bottleTypes);
        assertEquals(0, RaceCanvas.rivalIndexA);
        assertEquals(1, RaceCanvas.rivalIndexB);
        Host.deleteSave();
        RaceCanvas.playerIndex = RaceCanvas.playerBottle = RaceCanvas.round = 0;
    }
}
