/*
 * Runs a three-racer river race and its menu on one full-screen canvas. A background thread
 * repaints in an endless loop, and paint dispatches on screenState either to Screens for the menu
 * or to the race. In the race, each frame first advances scrolling, islands, bonuses and racer
 * physics, then draws. Parallel static arrays indexed 0..2 hold each racer's position, speed,
 * energy and vertical velocity; playerIndex picks the key-driven entry, and the other two follow
 * simple rules. Switching screens swaps image sets, guarded by the loading and transitionPending
 * flags, and settings and race progress persist as single records in MIDP record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game state is static, so the race logic, the image loaders and the save code share it with
 * Screens and the midlet without holding a canvas reference.
 */
public final class RaceCanvas extends Canvas implements Runnable{  //клас гри    
    /**
     * Created in loadGameImages as a 288x336 mutable image, one 48-pixel tile column wider than
     * the 240-pixel screen so it can scroll; it is nulled when menu images load.
     */
    static Image background;             //тло
    /**
     * Graphics of background, used only to paint tiles into that offscreen image.
     */
    static Graphics backBuffer;          //графіка
    /**
     * Value 1 disables saving; any other value lets prepareRound, updateFinish and the exit key
     * call saveGame.
     */
    public static int gameMode = 1;			//Режим гри
    public static int playerIndex = 0;		//Вибір гравця
    public static int rivalIndexA = 0;		//перший суперник
    public static int rivalIndexB = 0;		//другий суперник
    public static int playerBottle = 0;		//пляшка, вибрана гравцем
    /**
     * Adds round * 8 to each racer's energy cap in updateRacers, and is stored in the save record.
     */
    public static int round = 0;			//поточний раунд
    public static int bonusesCaught = 0;	//зловлені бонуси

    /**
     * Persisted by saveSettings next to MusicPlayer's own sound flag.
     */
    public static boolean soundOn = true;	//звук на/вимкн
    public static MusicPlayer logoMusic = new MusicPlayer("/logo.mid");  //музика заставки
    public static MusicPlayer bonusMusic= new MusicPlayer("/bonus.mid"); //звук бонуса    
    public static MusicPlayer hitSound= new MusicPlayer("/hit.amr");     //звук удару

    static {
        //додаткові екземпляри, не використовуються
        new MusicPlayer("/hit.amr");
        new MusicPlayer("/bonus.mid");
    }

    public static MusicPlayer startMusic= new MusicPlayer("/start.mid"); //музика старту
    
    private static Image tileTop;        //фон, верх річки    
    private static Image tileWater;      //фон, нижня част річки
    public static Image[] bottleImages = new Image[3];	//пляшки
    public static Image[] girlImages = new Image[3];	//дівчата
    public static Image[] girlEndImages = new Image[3]; //радісні дівчата
    private static Image isleImage;      //острови
    public static Image bonusImage;      //бонус
    private static Image panImage;       //панель HUD
    public static Image  portraitImage; //портрет гравця
    public static Image  portSayImage;  //репліка бонуса
    public static Image  podImage;      //pod.png
    public static Image finishImage;    //фініш
    public static Image  scrollImage;   //позначки на смузі прогресу
    public static Image  ramkaImage;    //рамка для місця
    public static Image shezImage;      //shez.png
    public static Image bottlesSheet;   //пляшки для меню
    public static Image arrowsImage;    //курсорні стрілки
    public static Image menuBackImage;  //фон меню
    public static Image stageImage;
    public static Image cupImage;       //приз в кінці гри
    public static Image panBotImage;    //pan_bot.png

    public static Image logoImage;      //лого
    public static Image logoTitleImage; //логотип
    public static Image currentLogo;    //поточний лого
    
    public static Image[] menuGirlImages = new Image[3]; //дівчата для меню    
    //Кадри картинок:
    public static int[][][] bottleFrames = {{{0,0,72,20}, {0,20,72,21}},{{0,0,83,24},{0,24,83,24}},{{0,0,73,20},{0, 20, 73, 20}}};  //пляшки
    /**
     * Like the other frame tables, each entry is {x, y, width, height} inside its sheet for
     * drawImageFrame. Entry 0 marks the player on the progress strip, entry 1 rivalIndexA and
     * entry 2 rivalIndexB.
     */
    public static int[][] scrollFrames = {{0,0,6,4},{6,0,6,4},{12,0,6,4}};                //позначки
    /**
     * bonusFrame picks one of these four with randomInt(0, 3) when a bonus spawns.
     */
    public static int[][] bonusFrames = {{0,0,18,18},{18,0,18,18},{36,0,17,18},{53,0,17,18}};                                  //бонус
    /**
     * Frame 3 is the hit frame set when a racer touches an island; moveIsles keeps it and resets
     * any other frame to 0.
     */
    public static int[][] isleFrames = {{0,3,21,14},{0,17,21,14},{21,12,19,19},{57,3,17,14}};                                 //острови
    public static int[][] menuBottleFrames = {{16,0,16,24},{32,0,17,31},{0,0,16,24}};                                               //пляшки для меню
    public static int[][] arrowFrames = {{28,0,10,9},{18,0,10,9},{0,0,9,10},{0,10,9,10},{28,9,10,9},{18,9,10,9},{9,0,9,10},{9,10,9,10}};      //кординати стрілок
    /**
     * Indexed [racer][pose]: poses 0 to 2 come from racerPose, 3 is shown on the player during the
     * bonus banner, and 4 is shown while racerStage is below 2 after a hit.
     */
    public static int[][][] racerFrames = {
		{{0,0,35,67},{35,0,35,67},{70,0,28,67},{98,0,40,67},{138,0,34,67}},
		{{0,0,63,46},{63,0,60,46},{63,0,60,46},{181,0,75,46},{124,0,57,46}},
		{{0,0,34,69},{35,0,36,69},{35,0,36,69},{104,0,36,69},{71,0,33,69}}
    };   //кадри картинок для гравців                   
    /**
     * Subtracted from racerY so the girl sprite sits above her bottle; indexed by racer.
     */
    public static int[] racerTopOffsets = {43,24,37};                                                   //y-зсув дівчини над пляшкою
    /**
     * Indexed [racer][bottleType], because each bottle sheet has a different width and the girl
     * must sit at a different x on each one.
     */
    public static int[][] racerOffsetX = {{29,41,31},{6,16,6},{28,41,32}};                                               //x-зсув дівчини у грі
    //шрифти
    public static int[] glyphWidths = {9,9,7,9,8,8,9,10,6,6,10,6,14,10,8,9,9,8,7,7,10,10,12,9,9,7,4,4,4,4,2,8,8,8,8,8,8,8,7,8,8,12,10,10,11,10,10,11,12,6,9,12,10,14,11,11,10,11,12,8,10,11,12,16,12,12,10,6,6,7,6,7,8,9,8,5}; //шир симв
    public static int[] blackGlyphWidths = {5,5,5,5,5,3,5,5,1,3,4,1,7,5,5,5,5,3,5,3,5,6,9,5,5,4,1,1,1,1,2,5,3,5,5,5,5,5,5,5,5,7,5,5,5,5,4,6,5,1,4,5,4,7,5,6,5,6,5,5,5,5,7,9,5,5,4,4,3,3,3,3,5,5,5,5}; //шир симв чорного шрифту
    public static final BitmapFont bigFont = new BitmapFont("/GASwh14.png", glyphWidths, (byte) 0);      //великий шрифт, білий 
    public static final BitmapFont smallFont = new BitmapFont("/GASwh12.png", glyphWidths, (byte) 0);      //малий шрифт, білий 
    /**
     * Built at class initialisation, so the font images load before any canvas exists.
     */
    public static final BitmapFont scoreFont = new BitmapFont("/GASbl12.png", blackGlyphWidths, (byte) 0);     //малий шрифт, чорний

    /**
     * Used by index: 0 in drawPauseOverlay, 1 in drawCountdown, 2 in drawFinish, 3 in the HUD
     * bonus banner.
     */
    public static final String[] messages = {"Pause", "! START !", "!!! Finish !!!", "Yeees !!!"};
    static boolean paused = false;      //пауза
    /**
     * 0 draws the menu through Screens and 1 draws the race; any other value paints nothing.
     */
    public static int screenState = 0;    //стан екрану
    public static Midlet midlet;        //посилання на мідлет
    /**
     * Falls from 0 toward -48 by the player's speed each frame; scrollBackground then shifts the
     * buffer one column and adds 48.
     */
    static int scrollOffset = 0;            //зсув фону(режим гри)
    /**
     * Screen x of each racer; rivals move relative to the player, who stays between -10 and 5.
     */
    static int[] racerX = {5,5,5};                            //x-кординати гравців
    /**
     * Kept within 48..290 by the edge checks in updateRacers.
     */
    static int[] racerY = {66,110,170};                       //y-кординати гравців
    /**
     * Horizontal pixels per frame; the player's value also drives scrolling, distance and how fast
     * islands and bonuses drift.
     */
    static int[] racerSpeed = {2,2,2};                        //швидкість гравців
    /**
     * Speed is energy >> 3, so 16 gives speed 2.
     */
    static int[] racerEnergy = {16,16,16};                     //запас для набору швидкості
    /**
     * Kept near -16..16 and added to racerY after >> 2, so at most about 4 pixels per frame.
     */
    static int[] racerVelocity = {0,0,0};                      //вертикальна швид гравців
    /**
     * 1 pushes velocity up (y decreases), 2 pushes it down, and 0 leaves it unchanged.
     */
    static int[] racerInput = {0,2,0};                         //в-р дій гравців
    /**
     * -100 marks a free slot; spawnIsles refills only slots at -100.
     */
    static int[] isleX = {-100,-100,-100};                     //x-кординати островів
    static int[] isleY = {-100,-100,-100};                     //y-кординати островів
    static int[] isleFrame = {0,0,0};                          // -//-//- кадри островів
    static int[] bonusX = {-100,-100,-100};                    //x-кординати бонуса
    static int[] bonusY  = {-100,-100,-100};                   //y-кординати бонуса
    static int[] bonusFrame = {0,0,0};                         // -//-//- кадри бонуса
    /**
     * Each value is 0..2 and indexes accelTable, maxEnergy, bottleImages, bottleFrames and
     * racerOffsetX.
     */
    static int[] bottleTypes = new int[3];                     //тип пляшки кожного гравця
    /**
     * Velocity change per frame while a racer steers, by bottle type.
     */
    static final int[] accelTable = {2, 3, 1};                        //гр-ватки: мін, середня, макс
    /**
     * Energy cap by bottle type before the round bonus; for example 40 >> 3 gives a top speed of
     * 5.
     */
    static final int[] maxEnergy = {40, 48, 32};                      //гр-ватки: мін, середня, макс
    /**
     * Set by both image loaders. Once loading clears, paint first sets transitionWaiting and
     * clears both flags on the next paint; keyPressed ignores keys until then.
     */
    private static boolean transitionPending = false;         //чекання переходу
    private static boolean transitionWaiting = false;
    public static boolean raceFinished = false;               //фініш
    public static int finishTimer = 0;                         //кінець гри
    /**
     * Frames 0..99 show the digit countdown and 100..119 show the start message. From 120 on,
     * paintGame advances the race.
     */
    private static int countdown = 0;                          // зворотній відлік            
    public static boolean showBonusBanner = false;            //відпов бонуса
    public static int bannerTimer = 0;                         //таймер банера
    /**
     * Recomputed in every HUD draw, so checkWinCondition sees the value from the previous frame.
     */
    public static int playerPlace = 1;                         //місце гравця
    /**
     * Runs 0..3. While below 3 the racer is recovering from a hit: energy is pinned at 8 and speed
     * stays at the value set on impact.
     */
    static int[] racerStage = {0,0,0};                        //відновлення після удару
    static int animFrame = 0;                                  //кадр анімації
    static int animTick = 0;                                   //лічильник тактів
    static int[] racerPose = new int[3];                      //поза дівчини
    static int[] poseTick = new int[3];                       //лічильник пози
    /**
     * The race finishes when this reaches 10000; it is also used to place the finish image and the
     * progress markers.
     */
    public static int distance = 0;                            //дист. для заверш.
    /**
     * While true, paint returns before drawing, so no frame uses images that are half loaded.
     */
    public static boolean loading = false;                    //чи зайнятий
    private static final Random random = new Random(System.currentTimeMillis());              //генер. випад. чисел
    
    /**
     * Settings load before the thread starts, and loadMenuImages sets loading so the first
     * repaints draw nothing until the menu images exist.
     */
    public RaceCanvas(Midlet m) {
        midlet = m;
        setFullScreenMode(true);    // повноекр реж
        loadSettings();             //завант. настройки
        loadMenuImages();           //картинки
        Thread t = new Thread(this); //потік
        t.start();                   //запуск
    }

    /**
     * Called before a new race. It needs backBuffer and the tiles from loadGameImages, because
     * resetRace repaints the background.
     */
    public static void prepareRound() { //підготовка гри
        resetRace();
        round = 0;
        // The player's bottle is playerBottle, and rivals get random ones. Every entry must
        // stay 0..2, since it indexes accelTable, maxEnergy, the bottle images and racerOffsetX.
        bottleTypes[playerIndex] = playerBottle;
        for (int i = 0; i < 3; i++) {
            if (i != playerIndex) {
                bottleTypes[i] = randomInt(0, 2);
            }
        }
        // saveGame runs before the rival indices are set below; it does not read them.
        if (gameMode != 1) {
            saveGame();
        }
        // The rivals are the two indices other than the player, in ascending order; drawHud uses
        // them for the progress markers.
        switch (playerIndex) {
            case 0:
                rivalIndexA = 1;
                rivalIndexB = 2;
                break;
            case 1:
                rivalIndexA = 0;
                rivalIndexB = 2;
                break;
            case 2:
                rivalIndexA = 0;
                rivalIndexB = 1;
                break;
        }
    }

    /**
     * Puts every racer at x 2 with energy 16 (speed 2) and stage 3 (not recovering). The rows are
     * 86, 151 and 216 from 86 + i * 65. Only the player starts with input 2, so the player sinks
     * until UP is held.
     */
    public static void resetRace() {
        Screens.timerTicks = 0;
        raceFinished = false;
        distance = 0;
        finishTimer = 0;
        scrollOffset = 0;
        bonusesCaught = 0;
        showBonusBanner = false;
        bannerTimer = 0;
        countdown = 0;
        int i = 0;
        do {
            racerSpeed[i] = 2;
            racerEnergy[i] = 16;
            racerVelocity[i] = 0;
            racerStage[i] = 3;
            racerX[i] = 2;
            racerY[i] = 86 + i * 65;
            isleX[i] = -100;
            isleY[i] = -100;
            bonusX[i] = -100;
            bonusY[i] = -100;
            if (i == playerIndex) {
                racerInput[i] = 2;
            } else racerInput[i] = 0;
        } while (++i < 3);
        // Redraws all six background columns, because the buffer still holds the previous race's
        // scrolled tiles.
        buildBackgroundTiles();
    }

    protected final void showNotify() { }
    /**
     * Setting paused stops race updates while the canvas is hidden; showNotify does not clear it,
     * so play resumes only through SOFT1.
     */
    protected final void hideNotify() {     
		MusicPlayer.stopCurrent();
		paused = true;
    }

    protected final void paint(Graphics g) { //paint один кадр
        switch (screenState) {      //стан екрана
		case 0: {           //в залеж від стану
		    if (loading) return;         //чекаємо завант. ресурсів
		    Screens.draw(g);             //малюємо екран меню
		    break;
		}
		case 1: {           //в залеж від стану
		    if (loading) return;   
			// Runs before paintGame, so the finish sound is chosen from the playerPlace of the
			// previous HUD draw.
			checkWinCondition();               //фініш?
		    paintGame(g);           //малюємо гру
		    break;
		}
		default:
		    break;
        }
        // The transition takes two paints after loading ends: the first only sets
        // transitionWaiting, and the second clears both flags.
        if (transitionPending && !loading) {     //перехід між сценами
		    if (!transitionWaiting) {               //перша чи друга частина
		        transitionWaiting = true;
		        return;
		    }
		    transitionPending = false;              //перехід заверш
		    transitionWaiting = false;              //скидаємо прапорці
        }
    }

    private static void checkWinCondition() {
        // The raceFinished check makes the sound play only once, even though paint keeps calling
        // this method.
        if (distance < 10000 || raceFinished) return;
        raceFinished = true;
        if (playerPlace == 1) {
            startMusic.play();
        } else {
            hitSound.play();
        }
    }

    private void paintGame(Graphics g) {
        // Movement and collisions advance only after the countdown and while not paused or
        // finished; drawing still happens every frame.
        if (!raceFinished && countdown >= 120 && !paused) {
            scrollBackground();
            moveIsles();
            moveBonuses();
            updateRacers();
        }
        drawBackground(g);
        drawRacers(g);
        drawHud(g);
        if (countdown < 120 && !paused) {
            drawCountdown(g);
        }
        if (paused) {
            drawPauseOverlay(g);
        }
        // Finish frames are counted only when not paused, so pausing also delays the return to the
        // menu.
        if (raceFinished && !paused) {
            updateFinish();
            drawFinish(g);
        }
    }

    private static void drawPauseOverlay(Graphics g) {
        g.setColor(0);
        g.fillRect(70, 115, 100, 80);
        g.setColor(-1);
        g.drawRect(70, 115, 100, 80);
        smallFont.drawString(g, messages[0], 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Counting also happens inside this draw call, so the countdown runs only in frames where it
     * is shown.
     */
    private static void drawCountdown(Graphics g) {
        if (countdown < 100) {
            // The digit is (100 - countdown) / 20; for example countdown 30 gives 70 / 20 = 3, and
            // countdowns 81..99 show 0.
            smallFont.drawString(g, String.valueOf((100 - countdown) / 20), 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            smallFont.drawString(g, messages[1], 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
            // countdown rises by one per call, so it equals 100 on one frame only and the start
            // music plays once.
            if (countdown == 100) {
                System.out.println("sndStart.play();");
                startMusic.play();
            }
        }
        countdown++;
    }

    /**
     * After 100 finish frames it returns to the menu with Screens.state 10, reloading menu images
     * first so the menu has them.
     */
    private static void updateFinish() {
        if (finishTimer < 100) {
            finishTimer++;
        } else {
            finishTimer = 0;
            screenState = 0;
            loadMenuImages();
            Screens.state = 10;
            if (gameMode != 1 && round > 0) {
                saveGame();
            }
        }
    }

    private static void drawFinish(Graphics g) {
        bigFont.drawString(g, messages[2], 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private static void drawHud(Graphics g) {
        // The place is 1 plus the number of rivals with a larger racerX; equal x does not count as
        // ahead.
        playerPlace = 1;
        for (int i = 0; i < 3; i++) {
            if (i != playerIndex && racerX[playerIndex] < racerX[i]) {
                playerPlace++;
            }
        }
        g.drawImage(panImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        scoreFont.drawString(g, String.valueOf(bonusesCaught), 22, 305, 0);
        // A rival marker is shifted from the player's by the x gap / 100. For example, at distance
        // 5000 with the player at x 2 and the rival at x 52: 100 - (5000 - 50) / 100 = 51, one
        // pixel ahead of the player's 50. The value is capped at 100, the end of the strip.
        int x = 100 - ((10000 - distance) + (racerX[playerIndex] - racerX[rivalIndexA])) / 100;
        if (x > 100) x = 100;
        drawImageFrame(g, scrollImage, scrollFrames[1], 57 + x, 316, Graphics.HCENTER | Graphics.BOTTOM);
        x = 100 - ((10000 - distance) + (racerX[playerIndex] - racerX[rivalIndexB])) / 100;
        if (x > 100) x = 100;
        drawImageFrame(g, scrollImage, scrollFrames[2], 57 + x, 316, Graphics.HCENTER | Graphics.BOTTOM);
        drawImageFrame(g, scrollImage, scrollFrames[0], 57 + (100 - (10000 - distance) / 100), 316, Graphics.HCENTER | Graphics.BOTTOM);
        // The frame steps 19 pixels per place, over the place icons in the panel.
        g.drawImage(ramkaImage, 172 + (playerPlace - 1) * 19, 306, 0);
        if (showBonusBanner) {
            g.drawImage(portraitImage, 0, 0, 0);
            g.drawImage(portSayImage, 30, 0, 0);
            smallFont.drawString(g, messages[3], 50, 7, 0);
            // The banner lasts 41 frames: bannerTimer counts up while shown, and the check below
            // clears both values once it passes 40.
            bannerTimer++;
        }
        if (bannerTimer > 40) {
            showBonusBanner = false;
            bannerTimer = 0;
        }
    }

    private static void spawnIsles() {
        for (int i = 0; i < 3; i++) {
            // A free slot has a 1 in 51 chance per scroll frame. A new island starts off-screen at
            // x 240..440 and y 48..290.
            if (isleX[i] == -100 && randomInt(0, 50) == 1) {
                isleX[i] = 240 + randomInt(0, 200);
                isleY[i] = randomInt(48, 290);
                isleFrame[i] = 0;
            }
        }
    }

    /**
     * Islands drift left at the player's speed because the view follows the player. A slot is
     * freed once x reaches -32 or less.
     */
    private static void moveIsles() {
        for (int i = 0; i < 3; i++) {
            if (isleX[i] != -100 && isleX[i] > -32) {
                isleX[i] -= racerSpeed[playerIndex];
                if (isleFrame[i] != 3) {
                    isleFrame[i] = 0;
                }
            } else {
                isleX[i] = -100;
            }
        }
    }

    private static void drawIsles(Graphics g) {
        for (int i = 0; i < 3; i++)
            drawImageFrame(g, isleImage, isleFrames[isleFrame[i]], isleX[i], isleY[i], Graphics.LEFT | Graphics.BOTTOM);
    }

    private static void spawnBonuses() {
        for (int i = 0; i < 3; i++) {
            // A 1 in 301 chance per free slot per scroll frame, so bonuses are rarer than islands.
            if (bonusX[i] == -100 && randomInt(0, 300) == 3) {
                bonusX[i] = 240 + randomInt(0, 200);
                bonusY[i] = randomInt(48, 290);
                bonusFrame[i] = randomInt(0, 3);
            }
        }
    }

    private static void moveBonuses() {
        for (int i = 0; i < 3; i++) {
            if (bonusX[i] != -100 && bonusX[i] > -32) {
                bonusX[i] -= racerSpeed[playerIndex];
            } else {
                bonusX[i] = -100;
            }
        }
    }

    private static void drawBonuses(Graphics g) {
      for (int i = 0; i < 3; i++)
        drawImageFrame(g, bonusImage, bonusFrames[bonusFrame[i]], bonusX[i], bonusY[i], 0);
    }

    /**
     * Updates animation, vertical motion, collisions and speed for all three racers, then lets
     * rivals steer around islands. It is called only from paintGame while the race is running.
     */
    private void updateRacers() {
        if (animTick < 5) {
            animTick++;
        } else {
            // Toggles between 0 and 1 every sixth frame, because animTick counts 0..5 first.
            animFrame = Math.abs(animFrame - 1);
            animTick = 0;
        }
        int i = 0;
        do {
            if (poseTick[i] < 5) {
                poseTick[i]++;
            } else {
            // Each sixth frame the pose goes 0 to 1, and 1 back to 0 or, with a 1 in 51 chance, to
            // 2. Pose 2 always returns to 0.
            switch (racerPose[i]) {
		        case 0:
		            racerPose[i] = 1;
		            break;
		        case 1:
		            if (randomInt(0, 50) == 10) {
		                racerPose[i] = 2;
		                break;
		            }
		            racerPose[i] = 0;
		            break;
		        case 2:
		            racerPose[i] = 0;
		            break;
		        default:
		            racerPose[i] = 0;
		            break;
		    }
		    poseTick[i] = 0;
		}
		switch (racerInput[i]) {
		case 1:
		    // The limit is checked before adding, so velocity can pass it by up to one step; for
		    // example -15 minus 3 gives -18.
		    if (racerVelocity[i] > -16) {
		        racerVelocity[i] -= accelTable[bottleTypes[i]];
		    }
		    break;
		case 2:
		    if (racerVelocity[i] < 16) {
		        racerVelocity[i] += accelTable[bottleTypes[i]];
		    }
		    break;
		}
		// The arithmetic shift rounds toward minus infinity: velocity 16 moves 4 pixels down, and
		// -5 moves 2 pixels up.
		racerY[i] += racerVelocity[i] >> 2;
		// Past the bottom limit the racer is pushed back 10 pixels, slowed to speed 1, put into
		// recovery and sent upward.
		if (racerY[i] > 290) {
		    racerY[i] = 280;
		    racerSpeed[i] = 1;
		    racerStage[i] = 0;
		    // At the bottom edge, velocity is zeroed and input set to rise.
		    racerInput[i] = 1;
		    racerVelocity[i] = 0;
        } else if (racerY[i] < 48) {
		    racerY[i] = 58;
		    racerSpeed[i] = 1;
		    racerStage[i] = 0;
		    racerInput[i] = 2;
		    racerVelocity[i] = 0;
		}
		int j = 0;
        do {
            // The racer's hit box spans x + 30..x + 64 and y..y + 16. The island box is 21 wide
            // and 14 tall above isleY, since islands are drawn bottom-anchored. Free slots sit at
            // y -100 and can never reach a racer clamped to y 48 or more.
            if (rectsOverlap(racerX[i] + 30, racerY[i], racerX[i] + 64, racerY[i] + 16, isleX[j], isleY[j] - 14, isleX[j] + 21, isleY[j])) {
                racerSpeed[i] = 1;
                racerStage[i] = 0;
                if (i == playerIndex) {
                    hitSound.play();
                }
                isleFrame[j] = 3;
            }
            // Catching a bonus frees its slot at once, so it counts only once. The +16 energy can
            // exceed the cap, because the cap only stops further growth.
            if (rectsOverlap(racerX[i], racerY[i], racerX[i] + 64, racerY[i] + 16, bonusX[j], bonusY[j], bonusX[j] + 18, bonusY[j] + 18)) {
                bonusX[j] = -100;
                racerEnergy[i] += 16;
                if (i == playerIndex) {
                    bonusesCaught++;
                    bonusMusic.play();
                    showBonusBanner = true;
                }
            }
            // A rival more than 250 pixels ahead of the player may be knocked into recovery. The
            // draw sits inside the j loop, so it gets three 1 in 101 chances per frame.
            if (i != playerIndex && racerX[i] - racerX[playerIndex] > 250 && randomInt(0, 100) == 50) {
                racerSpeed[i] = 1;
                racerStage[i] = 0;
            }
        } while (++j < 3);
		// Over three frames the stage climbs back to 3 with energy fixed at 8. Energy then grows
		// by one per frame; for example bottle 0 in round 0 goes from 8 to the cap of 40, speed 5,
		// in 32 frames.
		if (racerStage[i] < 3) {
            racerStage[i] += 1;
            racerEnergy[i] = 8;
        } else {
            if (racerEnergy[i] < (maxEnergy[bottleTypes[i]] + round * 8)) {
                racerEnergy[i]++;
            }
            racerSpeed[i] = racerEnergy[i] >> 3;
        }
        // Rivals move by their speed minus the player's. The player moves right by one pixel per
        // frame toward x 5 while its speed is 3 or less, and left toward -10 when faster.
        if (i != playerIndex) {
            racerX[i] += racerSpeed[i] - racerSpeed[playerIndex];
        } else if (racerSpeed[i] <= 3 && racerX[i] < 5) {
            racerX[i]++;
        } else if (racerSpeed[i] > 3 && racerX[i] > -10) {
            racerX[i]--;
        }
        i++;
        } while (i < 3);
        avoidIsles();
    }

    /**
     * The first loop draws everyone in index order. The branches then redraw in order of
     * increasing y, so lower racers cover higher ones. If two y values are equal, no branch
     * matches and only the index-order pass shows.
     */
    private void drawRacers(Graphics g) {
      for (int i = 0; i < 3; i++) drawRacer(g, i);
      if (racerY[0] > racerY[1] && racerY[0] > racerY[2]) {
            if (racerY[1] > racerY[2]) {
                drawRacer(g, 2);
                drawRacer(g, 1);
                drawRacer(g, 0);
            } else {
                drawRacer(g, 1);
                drawRacer(g, 2);
                drawRacer(g, 0);
            }
        } else if (racerY[1] > racerY[0] && racerY[1] > racerY[2]) {
            if (racerY[0] > racerY[2]) {
                drawRacer(g, 2);
                drawRacer(g, 0);
                drawRacer(g, 1);
            } else {
                drawRacer(g, 0);
                drawRacer(g, 2);
                drawRacer(g, 1);
            }
        } else if (racerY[2] > racerY[0] && racerY[2] > racerY[1]) {
            if (racerY[1] > racerY[0]) {
                drawRacer(g, 0);
                drawRacer(g, 1);
                drawRacer(g, 2);
            } else {
                drawRacer(g, 1);
                drawRacer(g, 0);
                drawRacer(g, 2);
            }
        }
    }

    /**
     * The girl frame is chosen by priority: frame 4 while the stage is below 2 after a hit, frame
     * 3 for the player during the bonus banner, otherwise the current pose.
     */
    private static void drawRacer(Graphics g, int i) {
        drawImageFrame(g, bottleImages[bottleTypes[i]], bottleFrames[bottleTypes[i]][animFrame], racerX[i], racerY[i], 0);
        if (racerStage[i] < 2) {
            drawImageFrame(g, girlImages[i], racerFrames[i][4], racerX[i] + racerOffsetX[i][bottleTypes[i]], racerY[i] - racerTopOffsets[i], 0);
        } else if (showBonusBanner && i == playerIndex) {
            drawImageFrame(g, girlImages[i], racerFrames[i][3], racerX[i] + racerOffsetX[i][bottleTypes[i]], racerY[i] - racerTopOffsets[i], 0);
        } else {
            drawImageFrame(g, girlImages[i], racerFrames[i][racerPose[i]], racerX[i] + racerOffsetX[i][bottleTypes[i]], racerY[i] - racerTopOffsets[i], 0);
        }
    }

    /**
     * Distance grows only on frames that move the background; the frame that rebuilds a column
     * adds nothing. For example, at speed 5 the offset goes 0, -5, ..., -50, then the next frame
     * rebuilds and it becomes -2.
     */
    private void scrollBackground() {
        if (scrollOffset > -48) {
            scrollOffset -= racerSpeed[playerIndex];
            distance += racerSpeed[playerIndex];
        } else {
            buildBackgroundStrip();
            scrollOffset += 48;
        }
        // Spawning runs only while the race advances, because this method is called only from
        // paintGame's update branch.
        spawnIsles();
        spawnBonuses();
    }

    private void drawBackground(Graphics g) {
        g.drawImage(background, scrollOffset, 0, 0);
        drawIsles(g);
        drawBonuses(g);
        // The finish image is drawn at x = 10000 - distance once that is within the 240-pixel
        // screen width.
        if (10000 - distance <= 240) {
            g.drawImage(finishImage, 10000 - distance, 180, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /**
     * Fills all six 48-pixel columns. The top row uses a random one of nine 48x48 cells of tileTop
     * (x and y each 0, 48 or 96); the water rows below use fixed cells.
     */
    private static void buildBackgroundTiles() {
        for (int i = 0; i < 6; i++) {
            drawImageFrame(backBuffer, tileTop,new int[]{randomInt(0, 2) * 48, randomInt(0, 2) * 48, 48, 48}, i * 48, 0, 0);
            drawImageFrame(backBuffer, tileWater, new int[]{0,0,48,48}, i * 48, 48, 0);
            drawImageFrame(backBuffer, tileWater, new int[]{0,48,48,48}, i * 48, 96, 0);
            drawImageFrame(backBuffer, tileWater, new int[]{0,48,48,48}, i * 48, 144, 0);
            drawImageFrame(backBuffer, tileWater, new int[]{0,48,48,48}, i * 48, 192, 0);
            drawImageFrame(backBuffer, tileWater, new int[]{0,48,48,48}, i * 48, 240, 0);
            drawImageFrame(backBuffer, tileWater, new int[]{0,64,48,48}, i * 48, 288, 0);
        }
    }

    private static void buildBackgroundStrip() {
        // Shifts the buffer's content left by one column, so the new column can be drawn at x 240,
        // the last 48 pixels of the 288-pixel buffer.
        backBuffer.drawImage(background, -48, 0, 0);
        drawImageFrame(backBuffer, tileTop, new int[]{randomInt(0, 2) * 48, randomInt(0, 2) * 48, 48, 48}, 240, 0, 0);
        drawImageFrame(backBuffer, tileWater, new int[]{0,0,48,48}, 240, 48, 0);
        drawImageFrame(backBuffer, tileWater, new int[]{0,48,48,48}, 240, 96, 0);
        drawImageFrame(backBuffer, tileWater, new int[]{0,48,48,48}, 240, 144, 0);
        drawImageFrame(backBuffer, tileWater, new int[]{0,48,48,48}, 240, 192, 0);
        drawImageFrame(backBuffer, tileWater, new int[]{0,48,48,48}, 240, 240, 0);
        drawImageFrame(backBuffer, tileWater, new int[]{0,64,48,48}, 240, 288, 0);
    }

    /**
     * Each rival looks 176 pixels ahead along its row and steers 2 pixels per frame away from an
     * island's vertical centre (isleY - 7). Near the top limit of 58 or the bottom limit of 280 it
     * moves the other way.
     */
    private void avoidIsles() {
        for (int i = 0; i < 3; i++) {
            if (i != playerIndex) {
                for (int j = 0; j < 3; j++) {
                    if (rectsOverlap(racerX[i], racerY[i], racerX[i] + 176, racerY[i] + 16, isleX[j], isleY[j] - 14, isleX[j] + 21, isleY[j])) {
                        if (racerY[i] + 8 <= isleY[j] - 7) {
                            if (racerY[i] > 58) {
                                racerY[i] -= 2;
                            } else {
                                racerY[i] += 2;
                            }
                        }
                        // This test reads racerY after the first test may have changed it, so one
                        // island can move a rival twice in one frame.
                        if (racerY[i] + 8 >= isleY[j] - 7) {
                            if (racerY[i] < 280) {
                                racerY[i] += 2;
                            } else {
                                racerY[i] -= 2;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the corners (x1, y1)-(x2, y2) and (ox1, oy1)-(ox2, oy2) with inclusive edges, so boxes
     * that only touch count as overlapping.
     */
    private static boolean rectsOverlap(int x1, int y1, int x2, int y2, int ox1, int oy1, int ox2, int oy2) {
        if (x1 > ox2) return false;
        if (x2 < ox1) return false;
        if (y1 > oy2) return false;
        if (y2 < oy1) return false;
        return true;
    }

    protected final void keyPressed(int key) { //обробка клавіш
        // Keys are dropped until paint has completed the two-step transition after an image swap.
        if (transitionPending) return;
        if (screenState == 1) {
            handleRaceKey(key);
            return;
        }
        Screens.handleKey(key);
    }

    /**
     * Only UP changes steering, setting input 1 while held; keyReleased sets it back to 2, so the
     * player rises while UP is held and sinks otherwise.
     */
    private static void handleRaceKey(int key) {
        switch (key) {
        case -1: // UP
        case KEY_NUM2:
            racerInput[playerIndex] = 1;
            return;
        case -2: // DOWN
        case KEY_NUM8:
            return;
        case -3: // LEFT
        case KEY_NUM4:
            return;
        case -4: // RIGHT
        case KEY_NUM6:
            return;
        case -5: // FIRE
        case KEY_NUM5:
            return;
        case -6: // SOFT1 - пауза
            paused = !paused;
            return;
        // Leaves the race for Screens.state 1, saving progress on the same terms as the end of a
        // race.
        case -7: // SOFT2 - EXIT
            screenState = 0;
            loadMenuImages();
            Screens.state = 1;
            if (gameMode != 1 && round > 0) {
                saveGame();
            }
            return;
        }
    }

    protected final void keyReleased(int key) {
        switch (key) {
        default:
            break;
        case -1: // UP
        case KEY_NUM2:
            // Releasing either UP or DOWN restores input 2, the downward drift.
            racerInput[playerIndex] = 2;
            break;
        case -2: // DOWN
        case KEY_NUM8:
            racerInput[playerIndex] = 2;
            break;
        case -3: // LEFT
        case KEY_NUM4:
            break;
        case -4: // RIGHT
        case KEY_NUM6:
            break;
        case -5: // FIRE
        case KEY_NUM5:
            break;
        }
    }

    /**
     * serviceRepaints waits until each paint has finished before the 5 ms sleep. Race logic runs
     * inside paint, so game speed follows the frame rate.
     */
    public final void run() {
        do { repaint();
            serviceRepaints();
            try {
                Thread.sleep(5L);
                Thread.yield();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);
    }

    /**
     * Frees the menu images and calls System.gc before allocating the race images. The logo images
     * are freed only when Screens.state is 0. bonusImage is kept, because the menu loader provides
     * it.
     */
    public static void loadGameImages() {
        loading = true;
        transitionPending = true;
        menuBackImage = null;
        for (int i = 0; i < 3; i++) {
            menuGirlImages[i] = null;
        }
        arrowsImage = null;
        podImage = null;
        portraitImage = null;
        bottlesSheet = null;
        shezImage = null;
        if (Screens.state == 0) {
            logoImage = null;
            logoTitleImage = null;
        }
        currentLogo = null;
        cupImage = null;
        panBotImage = null;
        System.gc();
        // The buffer is 48 pixels wider than the 240-pixel screen and 16 taller than 320, matching
        // the clip drawImageFrame sets first.
        background = Image.createImage(288, 336);
        backBuffer = background.getGraphics();
        tileWater = loadImage("/tile_voda.png");
        // Each race picks one of two top tile sheets at random.
        if (randomInt(0, 1) == 1)
            tileTop = loadImage("/tile_hotel.png");
        else tileTop = loadImage("/tile_top.png");
        for (int i = 0; i < 3; i++) {
            bottleImages[i] = loadImage("/bottle" + (i + 1) + ".png");
            girlImages[i] = loadImage("/girl" + (i + 1) + ".png");
        }
        isleImage = loadImage("/isle.png");
        panImage = loadImage("/pan.png");
        // The portrait file name depends on playerIndex, so it must be set before this call.
        portraitImage = loadImage("/g" + playerIndex + "p.png");
        portSayImage = loadImage("/portSay.png");
        finishImage = loadImage("/finish.png");
        scrollImage = loadImage("/scroll.png");
        ramkaImage = loadImage("/ramka.png");
        loading = false;
    }

    /**
     * Mirrors loadGameImages: it frees race images, collects garbage, then loads the menu set.
     * bonusImage is loaded here and stays loaded during races.
     */
    private static void loadMenuImages() {
        loading = true;
        transitionPending = true;
        background = null;
        backBuffer = null;
        tileTop = null;
        tileWater = null;
        for (int i = 0; i < 3; i++) {
            bottleImages[i] = null;
        }
        girlImages[0] = null;
        girlImages[1] = null;
        girlImages[2] = null;
        isleImage = null;
        panImage = null;
        portraitImage = null;
        portSayImage = null;
        finishImage = null;
        scrollImage = null;
        ramkaImage = null;
        System.gc();
        menuBackImage = loadImage("/mBack.png");
        for (int i = 0; i < 3; i++) {
            menuGirlImages[i] = loadImage("/g" + i + ".png");
            girlEndImages[i] = loadImage("/g" + i + "e.png");
        }
        shezImage = loadImage("/shez.png");
        podImage = loadImage("/pod.png");
        portraitImage = loadImage("/g" + playerIndex + "p.png");
        bottlesSheet = loadImage("/mBottles.png");
        arrowsImage = loadImage("/arrows.png");
        // Logos load only when Screens.state is 0; currentLogo still takes logoImage, which may be
        // null if those were freed earlier.
        if (Screens.state == 0) {
            logoImage = loadImage("/l.png");
            logoTitleImage = loadImage("/logo.png");
        }
        currentLogo = logoImage;
        bonusImage = loadImage("/bonus.png");
        cupImage = loadImage("/kubok.png");
        panBotImage = loadImage("/pan_bot.png");
        loading = false;
    }

    /**
     * Returns null on any failure. drawImageFrame and drawImageIfPresent skip null images, but
     * direct g.drawImage calls need a loaded image.
     */
    public static Image loadImage(String fileName) {
        try {
            return Image.createImage(fileName);
        } catch (Exception ex) {
            return null;
        }
    }

    public static void drawImageIfPresent(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    /**
     * Draws one sheet cell by clipping to the cell's target rectangle and drawing the whole sheet
     * shifted by the cell's origin. For example, bonus cell {18,0,18,18} at (100,50) clips to
     * 100..118 and draws the sheet at (82,50). The clip is first widened to the 288x336 buffer so
     * the method also works on backBuffer, and is finally set to the 240x320 screen.
     */
    public static void drawImageFrame(Graphics g, Image img, int[] rect, int x, int y, int anchor) {
        if (img == null) return;
        g.setClip(0, 0, 288, 336);
        int dstX = x + frameOffsetX(rect[2], anchor);
        int dstY = y + frameOffsetY(rect[3], anchor);
        g.clipRect(dstX, dstY, rect[2], rect[3]);
        // Skips the draw when the cell lies wholly outside the clip.
        if (g.getClipWidth() > 0) {
            g.drawImage(img, dstX - rect[0], dstY - rect[1], 0);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Uses the cell width rather than the image width; for example HCENTER with width 17 returns
     * -8.
     */
    private static int frameOffsetX(int w, int anchor) {
        // Anchors apply to the frame size, not the image size.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) return -(w >>> 1);
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) return -w;
        return 0;
    }

    private static int frameOffsetY(int h, int anchor) {
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) return -(h >>> 1);
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) return -h;
        return 0;
    }

    /**
     * Inclusive at both ends, and max must be at least min. Masking the sign bit keeps the
     * remainder non-negative; for example randomInt(48, 290) takes a value mod 243 and returns
     * 48..290.
     */
    public static int randomInt(int min, int max) {
        return min + ((random.nextInt() & 0x7fffffff) % (max - min + 1));
    }

    /**
     * Deletes and recreates the store so the new record gets id 1, which loadSettings reads
     * directly. Any failure is ignored.
     */
    public static void saveSettings() {
        try {
            RecordStore rs = null;
            try {
                if (recordStoreExists("BB_STORE_NAME"))
                    RecordStore.deleteRecordStore("BB_STORE_NAME");
            } catch (RecordStoreException e) { }
            rs = RecordStore.openRecordStore("BB_STORE_NAME", true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream(50);
            DataOutputStream dos = new DataOutputStream(bout);
            dos.writeBoolean(MusicPlayer.isSoundOn());
            dos.writeBoolean(soundOn);
            byte[] data = bout.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) { }
    }

    /**
     * Writes playerIndex, playerBottle and round, then the two rival bottle types in index order,
     * skipping the player. loadGame reads playerIndex first, so it skips the same entry. The
     * player's own entry is not written; prepareRound and loadGame set it from playerBottle.
     */
    public static final void saveGame() {
        // Uses the same delete-and-recreate step as saveSettings, so loadGame finds the five ints,
        // 20 bytes, as record 1.
        try {
            RecordStore rs = null;
            try {
                if (recordStoreExists("BB_SAVE_STORE_NAME"))
                    RecordStore.deleteRecordStore("BB_SAVE_STORE_NAME");
            } catch (RecordStoreException e) { }
            rs = RecordStore.openRecordStore("BB_SAVE_STORE_NAME", true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream(50);
            DataOutputStream dos = new DataOutputStream(bout);
            dos.writeInt(playerIndex);
            dos.writeInt(playerBottle);
            dos.writeInt(round);
            for (int i = 0; i < 3; i++) {
                if (i != playerIndex) {
                    dos.writeInt(bottleTypes[i]);
                }
            }
            byte[] data = bout.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) { }
    }

    /**
     * Reads the two booleans in saveSettings' order. If the store is missing, the defaults stay;
     * on a failure the store is closed and the values read so far remain.
     */
    private static void loadSettings() {
        RecordStore rs = null;
        try {
            if (recordStoreExists("BB_STORE_NAME")) {
                rs = RecordStore.openRecordStore("BB_STORE_NAME", false);
                ByteArrayInputStream bin = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bin);
                MusicPlayer.setSoundOn(dis.readBoolean());
                soundOn = dis.readBoolean();
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (RecordStoreException ex) { }
        }
    }

    /**
     * Restores the player, bottles and round from record 1 and rebuilds the rival indices the way
     * prepareRound does. It does not reset race positions.
     */
    public static final void loadGame() {
        RecordStore rs = null;
        try {
            if (recordStoreExists("BB_SAVE_STORE_NAME")) {
                rs = RecordStore.openRecordStore("BB_SAVE_STORE_NAME", false);
                ByteArrayInputStream bin = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bin);
                playerIndex = dis.readInt();
                playerBottle = dis.readInt();
                round = dis.readInt();
                // The player's bottle is set before the loop, which then reads the two rivals'
                // bottle types in index order, skipping playerIndex as saveGame did.
                bottleTypes[playerIndex] = playerBottle;
                for (int i = 0; i < 3; i++) {
                    if (i != playerIndex) {
                        bottleTypes[i] = dis.readInt();
                    }
                }
                switch (playerIndex) {
                    case 0:
                        rivalIndexA = 1;
                        rivalIndexB = 2;
                        break;
                    case 1:
                        rivalIndexA = 0;
                        rivalIndexB = 2;
                        break;
                    case 2:
                        rivalIndexA = 0;
                        rivalIndexB = 1;
                        break;
                }
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (RecordStoreException ex) { }
        }
    }

    /**
     * Opening without create throws when the store is absent, so any exception is read as missing.
     */
    private static boolean recordStoreExists(String storeName) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
