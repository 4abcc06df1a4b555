/*
 * Runs every menu screen of the race game from static state. draw paints the screen chosen by
 * state once per frame, and some screens advance timers or jitter there too. handleKey moves
 * cursors or changes state from device and keypad keys. Most shared data (round, playerIndex,
 * playerBottle, playerPlace, fonts and images) lives in RaceCanvas statics, which this class both
 * reads and writes. Starting a race hands over by setting RaceCanvas.screenState to 1 and loading
 * the game images, and state 5 draws nothing here.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Screens
{
	/**
	 * Current screen: 0 splash, 1 main menu, 2 options, 3 help, 4 about, 5 game, 6 player select,
	 * 8 a screen whose fire key opens player select, 9 level menu, 10 race results, 11 round
	 * result picture, 12 round intro.
	 */
	public static int state = 0;
	/**
	 * Main menu cursor, 0 to 4 with wrap-around; it indexes Midlet.menuItems, so 4 is Exit.
	 */
	public static int selected = 0;
	public static int animCounter = 0;
	public static int animStep = 4;
	private static final int[][] iconRects =
	{
		{ 0, 0, 19, 20 }, { 19, 0, 19, 20 }
	};
	/**
	 * Arrow to highlight on the player select screen: -1 left, 1 right, -2 up, 2 down, 0 none. A
	 * key press sets it and the next drawn frame clears it.
	 */
	private static int arrowHint = 0;
	/**
	 * UI strings looked up by fixed index across this class, so reordering shifts every labels[n]
	 * use; for example, 10 and 11 are the on and off texts and 19 to 23 are the round names.
	 */
	public static final String[] labels =
	{

	"Ok", "Change", "Menu", "Next", "First place!!!", "Second place!!!", "Third place!!!", "Iren", "Mary", "Ann", "ON", "OFF", "Sound ", "Vobro ", "Developer:", "(c) \"Bright Pixel Labs\" LLC", "Continue", "Championship", "Practice", "Bali", "Maldives", "Seychelles", "Fiji", "Bora Bora", "World championship", "Stage ", "Final round ", "Try again", "The end"
	};
	/**
	 * Podium sprite x per character, indexed [character][place]; the results screen reads places 1
	 * to 3 and adds 32 when drawing.
	 */
	public static final int picX[][] =
	{
	{ 0, 65, 19, 108 }, //Iren
			{ 0, 63, 20, 107 }, //Mary
			{ 0, 66, 25, 106 },//Ann
	};
	/**
	 * Podium sprite y, with the same indexing as picX; 50 is added when drawing.
	 */
	public static final int picY[][] =
	{
	{ 0, 66, 97, 97 }, //Iren
			{ 0, 64, 94, 94 }, //Mary
			{ 0, 74, 105, 104 },//Ann

	};
	/**
	 * Indexed by playerIndex. xPositions and yPositions are indexed [playerIndex][playerBottle].
	 */
	private static final int xOffsets[] =
	{ 46, 43, 47 };
	/**
	 * Portrait offsets for the player select screen, indexed by playerIndex; 32 and 50 are added
	 * when drawing.
	 */
	private static final int yOffsets[] =
	{ 51, 44, 29 };
	/**
	 * Bottle position on the player select screen, indexed [playerIndex][playerBottle].
	 */
	private static final int xPositions[][] =
	{
	{ 47, 47, 47 },
	{ 107, 107, 107 },
	{ 48, 48, 48 }
	};
	private static final int yPositions[][] =
	{
	{ 118, 117, 118 },
	{ 124, 123, 124 },
	{ 127, 126, 127 }
	};
	/**
	 * Splash phase: 0 shows the first logo and 1 shows the title logo. phaseStart is set at class
	 * initialisation, so the first phase's three seconds count from the first use of this class.
	 */
	public static int phase = 0;
	public static long phaseStart = System.currentTimeMillis();
	/**
	 * These copies read labels, so they must stay declared after it, because static initialisers
	 * run in textual order.
	 */
	private static final String onLabel = labels[10];
	private static final String offLabel = labels[11];
	private static int subState = 0;
	/**
	 * Captured once at class initialisation, so Midlet's constructor must already have filled
	 * Midlet.strings.
	 */
	static String[] allTexts =  Midlet.strings;
	static int scrollOffset = 0;
	/**
	 * Last help page index, from integer division by 17 lines per page: with 40 lines it is 2,
	 * giving pages 0 to 2, and the last page holds 6 lines.
	 */
	static int pageCount = allTexts.length / 17;
	/**
	 * Scrollbar thumb height for the 238-pixel track: one track step plus the remainder, minus 1.
	 * With pageCount 2 that is 79 + 1 - 1 = 79. It is fixed here, while drawHelp recomputes
	 * pageCount on every frame.
	 */
	public static final int scrollbarHeight = (238 / (pageCount + 1)) + 238 % (pageCount + 1) - 1;
	/**
	 * Level menu cursor: 0 Continue, 1 Championship, 2 Practice. Entry 0 is skipped while round is
	 * 0.
	 */
	static int menuSelection = 1;
	/**
	 * Per-frame jitter applied only to the selected level menu entry.
	 */
	static int shakeX = 0;
	static int shakeY = 0;
	static String[] menuLabels =
	{
			labels[16], labels[17], labels[18]
	};
	// indexed by playerIndex * 5 + round - 1
	public static final short stagePos[][] =
	{
	{ 84, 62 },
			{ 90, 65 },
			{ 95, 68 },
			{ 72, 96 },
			{ 85, 74 },
			{ 94, 66 },
			{ 63, 71 },
			{ 93, 75 },
			{ 95, 66 },
			{ 80, 69 },
			{ 54, 142 },
			{ 55, 85 },
			{ 89, 87 },
			{ 72, 87 },
			{ 61, 159 }
	};
	// indexed by playerIndex * 5 + round - 1
	public static final short cupPos[][] =
	{
	{ 41, 196 },
			{ 43, 193 },
			{ 35, 192 },
			{ 27, 210 },
			{ 51, 188 },
			{ 27, 213 },
			{ 150, 200 },
			{ 36, 193 },
			{ 154, 209 },
			{ 36, 207 },
			{ 158, 173 },
			{ 154, 239 },
			{ 44, 220 },
			{ 159, 203 },
			{ 27, 213 }
	};
	/**
	 * Indexed by round 0 to 4 on the round intro screen.
	 */
	final static String[] roundNames =
	{ labels[19], labels[20], labels[21], labels[22], labels[23] };
	/**
	 * Frames spent on the round intro; the race starts automatically on the frame after it reaches
	 * 50.
	 */
	static int timerTicks = 0;
	/**
	 * Per-frame dispatcher: updates that belong to a screen run before it is drawn, and soft key
	 * labels are drawn last so they sit on top.
	 */
	public static void draw(Graphics g)
	{
		switch (state)
		{
			case 0: // splash
				updateSplash();
				drawSplash(g);
				break;
			case 1: // main menu
				updateMenuAnimation();
				drawMainMenu(g);
				break;
			case 2: // options
				drawOptions(g);
				drawSoftKeys(g, labels[1], labels[2]);
				break;
			case 3: // help
				drawHelp(g);
				drawSoftKeys(g, "", labels[2]);
				break;
			case 4: // about
				drawAbout(g);
				drawSoftKeys(g, "", labels[2]);
				break;
			case 5: // game
				break;
			case 6: // player select
				drawPlayerSelect(g);
				drawSoftKeys(g, labels[0], labels[2]);
				break;
			case 9: // level menu
				shakeSelection();
				drawLevelMenu(g);
				drawSoftKeys(g, labels[0], labels[2]);
				break;
			case 10: // race results
				drawResults(g);
				// A win offers the next round; any other place offers a retry.
				if (RaceCanvas.playerPlace == 1)
					drawSoftKeys(g, labels[3], "");
				else drawSoftKeys(g, labels[27], "");
				break;
			case 11: // round result picture
				drawRoundResult(g);
				// round has already been advanced when this screen opens, so 5 means the last
				// round was won and the game ends.
				if (RaceCanvas.round != 5)
					drawSoftKeys(g, labels[3], "");
				else drawSoftKeys(g, labels[28], "");
				break;
			case 12: // round intro
				drawRoundIntro(g);
				drawSoftKeys(g, labels[3], labels[2]);
				break;
		}
	}
	/**
	 * Each key acts only on the states listed for it; other states ignore it, and cursor moves
	 * wrap at both ends.
	 */
	public static void handleKey(int keyCode)
	{
		// The negative codes are device arrow and soft keys. The keypad digits mirror the arrows and
		// fire.
		switch (keyCode)
		{
			case -1: // up
			case Canvas.KEY_NUM2:
				switch (state)
				{
					case 1:
						if (selected > 0) selected--;
						else selected = 4;
						break;
					case 2:
						break;
					case 3:
						// Help scrolling is kept within 0 to pageCount.
						if (scrollOffset > 0)
						{
							scrollOffset--;
						}
						break;
					case 6:
						// Cycles the bottle choice 0 to 2 and highlights the up arrow.
						if (RaceCanvas.playerBottle > 0) RaceCanvas.playerBottle--;
						else RaceCanvas.playerBottle = 2;
						arrowHint = -2;
						break;
					case 9:
						int min = 0;
						// With no progress (round 0), Continue cannot be chosen, so moving up from
						// 1 wraps to 2.
						if (RaceCanvas.round == 0) min = 1;
						if (menuSelection > min) menuSelection--;
						else menuSelection = 2;
						break;
				}
				break;
			case -6: // select
			case -5:
			case Canvas.KEY_NUM5:
				switch (state)
				{
					case 1:
						switch (selected)
						{
							case 0:
								// Saved progress is loaded before the level menu so that round
								// decides whether Continue is shown, and the cursor leaves a hidden
								// Continue.
								RaceCanvas.loadGame();
								if (RaceCanvas.round == 0 && menuSelection == 0) menuSelection = 1;
								state = 9;
								break;
							case 1:
								state = 2;
								break;
							case 2:
								state = 3;
								break;
							case 3:
								state = 4;
								break;
							case 4:
								// Exit ends the application through the MIDlet.
								RaceCanvas.midlet.destroyApp(true);
								break;
							case 5:
								break;
						}
						break;
					case 2:
						// With subState 0 this flips the global music switch; otherwise it flips
						// RaceCanvas.soundOn.
						if (subState == 0) MusicPlayer.toggleSound();
						else RaceCanvas.soundOn = !RaceCanvas.soundOn;
						break;
					case 6:
						// Practice goes straight into the race, while championship shows the round
						// intro first.
						if (RaceCanvas.gameMode == 1) // practice
						{
							RaceCanvas.screenState = 1;
							RaceCanvas.loadGameImages();
							RaceCanvas.prepareRound();

						}
						else
						{
							state = 12;
							RaceCanvas.prepareRound();
						}

						break;
					case 8:
						state = 6;
						break;
					case 9:
						switch (menuSelection)
						{
							// Continue reloads saved progress and shows the intro for the saved
							// round.
							case 0:
								RaceCanvas.loadGame();
								state = 12;
								RaceCanvas.gameMode = 0;
								RaceCanvas.resetRace();
								break;
							case 1:
								state = 6;
								RaceCanvas.gameMode = 0;
								break;
							case 2:
								state = 6;
								RaceCanvas.gameMode = 1;
								break;
						}
						break;
					case 10:
						// Championship only. A winner sees a picture for the round just won, named
						// from player and round (player 1, round 2 gives "/g1s2.png"), and round
						// then advances. A loser replays the same round while round is below 5.
						if (RaceCanvas.gameMode != 1)
						{
							if (RaceCanvas.playerPlace == 1)
							{
								state = 11;
								RaceCanvas.stageImage = RaceCanvas.loadImage("/g" + RaceCanvas.playerIndex + "s" + RaceCanvas.round + ".png");
								RaceCanvas.round++;
							}
							else
							{
								if (RaceCanvas.round < 5)
								{
									RaceCanvas.screenState = 1;
									RaceCanvas.loadGameImages();
									RaceCanvas.resetRace();
								}
								else state = 1;
							}
							// Saves after round may have advanced, so a win is stored as progress
							// into the next round.
							if (RaceCanvas.round > 0) RaceCanvas.saveGame();
						}
						else
							state = 1;

						break;
					case 11:
						// After the last round, progress is reset to round 0 and saved, which
						// hides Continue until a new championship. The stage picture is released
						// in both branches.
						if (RaceCanvas.round < 5)
						{
							state = 12;
						}
						else
						{
							state = 1;
							RaceCanvas.round = 0;
							RaceCanvas.saveGame();
						}
						RaceCanvas.stageImage = null;
						break;
					case 12:
						// Fire skips the intro countdown and starts the race at once.
						if (RaceCanvas.round < 5)
						{
							RaceCanvas.screenState = 1;
							RaceCanvas.loadGameImages();
							RaceCanvas.resetRace();
						}
						else
							state = 1;
						break;
				}
				break;
			case -2: // down
			case Canvas.KEY_NUM8:
				switch (state)
				{
					case 1:
						if (selected < 4) selected++;
						else selected = 0;
						break;
					case 2:
						break;
					case 3:
						if (scrollOffset < pageCount)
						{
							scrollOffset++;
						}
						break;
					case 6:
						if (RaceCanvas.playerBottle < 2) RaceCanvas.playerBottle++;
						else RaceCanvas.playerBottle = 0;
						arrowHint = 2;
						break;
					case 9:
						int min = 0;
						if (RaceCanvas.round == 0) min = 1;
						// Moving down from 2 wraps to the lowest entry allowed, which is 1 when
						// Continue is hidden.
						if (menuSelection < 2) menuSelection++;
						else menuSelection = min;
						break;
				}
				break;
			case -3: // left
			case Canvas.KEY_NUM4:
				switch (state)
				{
					case 6:
						if (RaceCanvas.playerIndex > 0) RaceCanvas.playerIndex--;
						else RaceCanvas.playerIndex = 2;
						arrowHint = -1;
						break;
				}
				break;
			case -4: // right
			case Canvas.KEY_NUM6:
				switch (state)
				{
					case 6:
						if (RaceCanvas.playerIndex < 2) RaceCanvas.playerIndex++;
						else RaceCanvas.playerIndex = 0;
						arrowHint = 1;
						break;
				}
				break;
			case -7: // soft key: back to the main menu
				switch (state)
				{
					// Options saves settings, then falls through to the shared return to the main
					// menu.
					case 2:
						RaceCanvas.saveSettings();
					case 3:
					case 4:
					case 6:
					case 8:
					case 9:
					case 12:
						state = 1;
						break;
				}
				break;
		}
	}
	private static void updateMenuAnimation()
	{
		// The step reverses only after the counter passes a bound. With step 4 it runs from 0 up
		// to 284, down to -4, and then back up.
		if (animCounter > 280 || animCounter < 0) animStep = -animStep;
		animCounter += animStep;
	}
	private static void drawMainMenu(Graphics g)
	{
		g.drawImage(RaceCanvas.menuBackImage, 0, 0, 0);
		// The full-screen clip is restored before drawing the menu text.
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < 5; i++)
		{
			// The highlighted item is drawn with smallFont and the others with bigFont.
			if (i == selected)
				RaceCanvas.smallFont.drawString(g, Midlet.menuItems[i], 120, 40 + i * 43, Graphics.HCENTER | Graphics.TOP);
			else RaceCanvas.bigFont.drawString(g, Midlet.menuItems[i], 120, 40 + i * 43, Graphics.HCENTER | Graphics.TOP);
		}
	}
	private static void drawResults(Graphics g)
	{
		g.drawImage(RaceCanvas.menuBackImage, 0, 0, 0);
		g.drawImage(RaceCanvas.podImage, 54, 174, 0);
		g.drawImage(RaceCanvas.girlEndImages[RaceCanvas.playerIndex], picX[RaceCanvas.playerIndex][RaceCanvas.playerPlace] + 32, picY[RaceCanvas.playerIndex][RaceCanvas.playerPlace] + 50, 0);
		// the two places left for the rivals
		int betterPlace = 2;
		int worsePlace = 3;
		switch (RaceCanvas.playerPlace)
		{
			case 1:
				betterPlace = 2;
				worsePlace = 3;
				break;
			case 2:
				betterPlace = 1;
				worsePlace = 3;
				break;
			case 3:
				betterPlace = 1;
				worsePlace = 2;
				break;
		}
		if (RaceCanvas.racerX[RaceCanvas.rivalIndexA] > RaceCanvas.racerX[RaceCanvas.rivalIndexB])
		{
			g.drawImage(RaceCanvas.girlEndImages[RaceCanvas.rivalIndexA], picX[RaceCanvas.rivalIndexA][betterPlace] + 32, picY[RaceCanvas.rivalIndexA][betterPlace] + 50, 0);
			g.drawImage(RaceCanvas.girlEndImages[RaceCanvas.rivalIndexB], picX[RaceCanvas.rivalIndexB][worsePlace] + 32, picY[RaceCanvas.rivalIndexB][worsePlace] + 50, 0);
		}
		else
		{
			g.drawImage(RaceCanvas.girlEndImages[RaceCanvas.rivalIndexA], picX[RaceCanvas.rivalIndexA][worsePlace] + 32, picY[RaceCanvas.rivalIndexA][worsePlace] + 50, 0);
			g.drawImage(RaceCanvas.girlEndImages[RaceCanvas.rivalIndexB], picX[RaceCanvas.rivalIndexB][betterPlace] + 32, picY[RaceCanvas.rivalIndexB][betterPlace] + 50, 0);
		}
		switch (RaceCanvas.playerPlace)
		{
			case 1:
				RaceCanvas.smallFont.drawString(g, labels[4], 120, 45, Graphics.HCENTER | Graphics.TOP);
				break;
			case 2:
				RaceCanvas.smallFont.drawString(g, labels[5], 120, 45, Graphics.HCENTER | Graphics.TOP);
				break;
			case 3:
				RaceCanvas.smallFont.drawString(g, labels[6], 120, 45, Graphics.HCENTER | Graphics.TOP);
				break;
		}
	}
	private static void drawPlayerSelect(Graphics g)
	{
		g.drawImage(RaceCanvas.menuBackImage, 0, 0, 0);
		g.drawImage(RaceCanvas.shezImage, 81, 93, 0);
		g.drawImage(RaceCanvas.menuGirlImages[RaceCanvas.playerIndex], xOffsets[RaceCanvas.playerIndex] + 32, yOffsets[RaceCanvas.playerIndex] + 50, 0);
		RaceCanvas.drawImageFrame(g, RaceCanvas.bottlesSheet, RaceCanvas.menuBottleFrames[RaceCanvas.playerBottle], xPositions[RaceCanvas.playerIndex][RaceCanvas.playerBottle] + 32, yPositions[RaceCanvas.playerIndex][RaceCanvas.playerBottle] + 50, 0);
		// The four arrows are vertically centred on y 160 using half the height of frame 0.
		// Highlight frames 4 to 7 are drawn over them according to arrowHint.
		RaceCanvas.drawImageFrame(g, RaceCanvas.arrowsImage, RaceCanvas.arrowFrames[0], 5, 160 - (RaceCanvas.arrowFrames[0][3] >> 1), 0);
		RaceCanvas.drawImageFrame(g, RaceCanvas.arrowsImage, RaceCanvas.arrowFrames[1], 235, 160 - (RaceCanvas.arrowFrames[0][3] >> 1), Graphics.RIGHT | Graphics.TOP);
		RaceCanvas.drawImageFrame(g, RaceCanvas.arrowsImage, RaceCanvas.arrowFrames[2], 120, 5, Graphics.HCENTER | Graphics.TOP);
		RaceCanvas.drawImageFrame(g, RaceCanvas.arrowsImage, RaceCanvas.arrowFrames[3], 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
		switch (arrowHint)
		{
			case -1:
				RaceCanvas.drawImageFrame(g, RaceCanvas.arrowsImage, RaceCanvas.arrowFrames[4], 5, 160 - (RaceCanvas.arrowFrames[0][3] >> 1), 0);
				break;
			case 1:
				RaceCanvas.drawImageFrame(g, RaceCanvas.arrowsImage, RaceCanvas.arrowFrames[5], 235, 160 - (RaceCanvas.arrowFrames[0][3] >> 1), Graphics.RIGHT | Graphics.TOP);
				break;
			case -2:
				RaceCanvas.drawImageFrame(g, RaceCanvas.arrowsImage, RaceCanvas.arrowFrames[6], 120, 5, Graphics.HCENTER | Graphics.TOP);
				break;
			case 2:
				RaceCanvas.drawImageFrame(g, RaceCanvas.arrowsImage, RaceCanvas.arrowFrames[7], 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
				break;
		}
		// Cleared so each key press highlights its arrow for one frame only.
		arrowHint = 0;
	}
	/**
	 * Each phase lasts three seconds. Entering phase 1 shows the title logo and starts the logo
	 * music. Leaving phase 1 opens the main menu and drops the logo images so they can be
	 * collected.
	 */
	private static void updateSplash()
	{
		switch (phase)
		{
			case 0:
				if (System.currentTimeMillis() - phaseStart > 3000L)
				{
					RaceCanvas.currentLogo = RaceCanvas.logoTitleImage;
					phase = 1;
					phaseStart = System.currentTimeMillis();
					RaceCanvas.logoMusic.play();
				}
				break;
			case 1:
				if (System.currentTimeMillis() - phaseStart > 3000L)
				{
					Screens.state = 1;
					RaceCanvas.currentLogo = null;
					RaceCanvas.logoImage = null;
					RaceCanvas.logoTitleImage = null;
					System.gc();
				}
				break;
		}
	}
	private static void drawSplash(Graphics g)
	{
		// Once the logos are released, nothing is drawn until the state changes.
		if (RaceCanvas.currentLogo == null) return;
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		if (phase == 0) RaceCanvas.drawImageIfPresent(g, RaceCanvas.currentLogo, 120, 137, Graphics.HCENTER | Graphics.TOP);
		else RaceCanvas.drawImageIfPresent(g, RaceCanvas.currentLogo, 120, 0, Graphics.HCENTER | Graphics.TOP);
		if (phase == 0)
		{
			RaceCanvas.scoreFont.drawString(g, "(c) Bright Pixel Labs", 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
			RaceCanvas.scoreFont.drawString(g, "www.brightpixel-labs.example", 120, 310, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
	private static void drawOptions(Graphics g)
	{
		g.drawImage(RaceCanvas.menuBackImage, 0, 0, 0);
		RaceCanvas.bigFont.drawString(g, Midlet.menuItems[1], 120, 20, Graphics.HCENTER | Graphics.BOTTOM);
		RaceCanvas.bigFont.drawString(g, labels[12], 35, 155, 0);
		if (MusicPlayer.isSoundOn()) RaceCanvas.bigFont.drawString(g, onLabel, 160, 155, Graphics.RIGHT);
		else RaceCanvas.bigFont.drawString(g, offLabel, 160, 155, Graphics.RIGHT);
	}
	private static void drawHelp(Graphics g)
	{
		g.drawImage(RaceCanvas.menuBackImage, 0, 0, 0);
		RaceCanvas.bigFont.drawString(g, Midlet.menuItems[2], 120, 20, Graphics.HCENTER | Graphics.BOTTOM);
		// Recomputed each frame from the current text count.
		pageCount = allTexts.length / 17;
		for (int i = 0; i < 17; i++)
		{
			// Page p shows lines p*17 to p*17+16. The bound check stops at the end, so page 2 of
			// 40 lines draws i from 0 to 5.
			if (((i + scrollOffset * 17) < allTexts.length)) RaceCanvas.scoreFont.drawString(g, allTexts[i + scrollOffset * 17], 120, 40 + i * 14, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(0x000000);
		g.drawRect(233, 40, 5, 238);
		g.setColor(0x000000);
		// Thumb y moves one track step per page: with pageCount 2, page 2 puts it at 41 + 79*2 =
		// 199.
		g.fillRect(234, 41 + (238 / (pageCount + 1)) * scrollOffset, 4, scrollbarHeight);
	}
	private static void drawAbout(Graphics g)
	{
		g.drawImage(RaceCanvas.menuBackImage, 0, 0, 0);
		RaceCanvas.bigFont.drawString(g, Midlet.menuItems[3], 120, 20, Graphics.HCENTER | Graphics.BOTTOM);
		RaceCanvas.scoreFont.drawString(g, labels[14], 120, 100, Graphics.HCENTER | Graphics.BOTTOM);
		RaceCanvas.bigFont.drawString(g, "Bright Pixel Labs", 120, 140, Graphics.HCENTER | Graphics.BOTTOM);
		RaceCanvas.bigFont.drawString(g, "www.brightpixel-labs.example", 120, 180, Graphics.HCENTER | Graphics.BOTTOM);
		RaceCanvas.scoreFont.drawString(g, labels[15], 120, 260, Graphics.HCENTER | Graphics.BOTTOM);
		RaceCanvas.scoreFont.drawString(g, "2007", 120, 280, Graphics.HCENTER | Graphics.BOTTOM);
	}
	// random jitter for the selected level menu entry
	private static void shakeSelection()
	{
		shakeX = RaceCanvas.randomInt(-2, 2);
		shakeY = RaceCanvas.randomInt(-1, 1);
	}
	private static void drawLevelMenu(Graphics g)
	{
		g.drawImage(RaceCanvas.menuBackImage, 0, 0, 0);
		int min = 0;
		if (RaceCanvas.round == 0) min = 1;
		// Starting at min hides Continue; each entry sits 40 pixels below the previous one,
		// bottom-anchored from y 120.
		for (int i = min; i < 3; i++)
		{
			if (menuSelection == i) RaceCanvas.bigFont.drawString(g, menuLabels[i], 120 + shakeX, 120 + shakeY + i * 40, Graphics.HCENTER | Graphics.BOTTOM);
			else RaceCanvas.bigFont.drawString(g, menuLabels[i], 120, 120 + i * 40, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
	private static void drawRoundResult(Graphics g)
	{
		if (RaceCanvas.menuBackImage != null) g.drawImage(RaceCanvas.menuBackImage, 0, 0, 0);
		// This character gets an extra image only on this round's picture.
		if (RaceCanvas.playerIndex == 0 && RaceCanvas.round == 4) if (RaceCanvas.shezImage != null) g.drawImage(RaceCanvas.shezImage, 79, 92, 0);
		// round has already advanced, so round - 1 is the round just won: player 2 after winning
		// round index 3 reads entry 2*5 + 3 = 13.
		if (RaceCanvas.stageImage != null) g.drawImage(RaceCanvas.stageImage, stagePos[RaceCanvas.playerIndex * 5 + RaceCanvas.round - 1][0], stagePos[RaceCanvas.playerIndex * 5 + RaceCanvas.round - 1][1], 0);
		if (RaceCanvas.cupImage != null) g.drawImage(RaceCanvas.cupImage, cupPos[RaceCanvas.playerIndex * 5 + RaceCanvas.round - 1][0], cupPos[RaceCanvas.playerIndex * 5 + RaceCanvas.round - 1][1], 0);
	}
	private static void drawRoundIntro(Graphics g)
	{
		// Counts 50 frames, then on the next frame resets the counter and starts the race.
		if (timerTicks < 50) timerTicks++;
		else
		{
			timerTicks = 0;
			RaceCanvas.screenState = 1;
			RaceCanvas.loadGameImages();
			RaceCanvas.resetRace();
		}
		if (RaceCanvas.menuBackImage != null) g.drawImage(RaceCanvas.menuBackImage, 0, 0, 0);
		RaceCanvas.bigFont.drawString(g, labels[24], 120, 140, Graphics.HCENTER | Graphics.BOTTOM);
		// Rounds 0 to 3 show "Stage n" and round 4 shows "Final round 5", where n is round + 1.
		if (RaceCanvas.round < 4) RaceCanvas.bigFont.drawString(g, labels[25] + (RaceCanvas.round + 1), 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
		else RaceCanvas.bigFont.drawString(g, labels[26] + (RaceCanvas.round + 1), 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
		RaceCanvas.bigFont.drawString(g, roundNames[RaceCanvas.round], 120, 200, Graphics.HCENTER | Graphics.BOTTOM);
	}
	private static void drawSoftKeys(Graphics g, String left, String right)
	{
		// The bottom panel is drawn on every screen except the round result picture, but the
		// labels are drawn on all of them. An empty label measures 0 and draws no glyphs.
		if (RaceCanvas.panBotImage != null) if (state != 11)
			g.drawImage(RaceCanvas.panBotImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		RaceCanvas.scoreFont.drawString(g, left, 15, 318, Graphics.BOTTOM | Graphics.LEFT);
		RaceCanvas.scoreFont.drawString(g, right, 225, 318, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
