/*
 * Runs a turn-based tactics game on a 176x220 canvas. run() repaints about every 50 ms, and
 * paint() dispatches on screen: 2 loads resources, 1 asks about sound, 3 is the main menu, 5 loads
 * a stage in steps, 4 plays the battle, and 6 shows full-screen menus and prompts. In battle,
 * render() handles player input, the computer side's turn, script events, scrolling and effects,
 * and then draws the map, sprites and panels. Almost all state sits in static fields shared by
 * these methods, and state tracks the acting unit's step from cursor to result. Key presses become
 * edge-detected bit masks once per paint, and progress and settings are kept in record stores.
 */
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * run() is the frame loop when this canvas is handed to a thread. keyPressed, keyReleased,
 * hideNotify and showNotify are the platform callbacks that feed it keys and pause it.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * The constructor points scriptPlayer.canvas back at this canvas, so the script player and the
     * canvas can each reach the other.
     */
    public ScriptPlayer scriptPlayer;
    /**
     * Cleared by the quit entries of the main menu and the pause menu. The run loop then exits and
     * destroys the midlet.
     */
    public static boolean running = true;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set the run loop only yields, and
     * lastTime is not moved, so the first frame after resuming adds the whole pause to stateTimer.
     */
    public static boolean paused = false;

    /**
     * Counts frames, not milliseconds. run increments it once per loop, and keyPressed uses it to
     * stamp each press.
     */
    public static long elapsedTime;

    
    /**
     * updateEffects also adds it to animTimer, so the effect ticks follow real time rather than
     * frame count.
     */
    private long frameDelta; // how many milliseconds elapsed from last frame
    /**
     * Grows by frameDelta every frame and is reset to 0 at many state changes. Code compares it
     * with limits such as 100, 600, 1000, 1500 and 2500 ms to delay input or to advance timed
     * steps.
     */
    private static long stateTimer;// state持续时间

    // 主绘画类
    public static Graphics screenGraphics;
    ////////////////////////////////////////////////////////////绘画//////////////
    public static int screen = 2; // 当前屏幕
    /**
     * Values used by the battle code: 0 free cursor, 1 choosing a destination, 2 walking the path,
     * 3 action ring, 4 choosing a target, 5 effect playing, 6 skill menu, 7 item menu, 8 result
     * and blinking, 9 choosing the final facing.
     */
    public static int state = 0;// 子屏幕状态
    /**
     * 0 is a plain attack. Other values come from skill ids or itemActions, and they decide the
     * range table in selectRangeOffsets, the effect animation in playActionEffect and the formula
     * in updateActionResult.
     */
    public static int actionType = 0;
    public static int screenFrame = 0;// 主屏幕时间计数器

    /**
     * Images cut from the 1.dat pack by loadImageFromPack, most of them on set frames of screen 2.
     * An entry that fails to load leaves its field null.
     */
    private static Image moveMarkerImage;
    private static Image attackMarkerImage;
    private static Image trailImage;
    private static Image hitImage;

    /**
     * Replaced at loading step 30 with the stage's backdrop and cleared by releaseResources.
     * render draws it behind the story and during transitions.
     */
    private static Image bgImage;


    private static Image arrowImage;
    private static Image restartImage;
    private static Image endingImage;

    /**
     * actionRingImage is the sheet of 18x18 icons that the action ring is cut from. portraitStrip
     * holds 24x24 portraits side by side, picked by portraitIndex.
     */
    private static Image actionRingImage;
    private static Image panelImage;
    private static Image buttonImage;
    private static Image buttonImageAlt;
    private static Image portraitStrip;
    private static Image menuBackground;
    private static Image menuCursor;
    private static Image portraitImage;
    private static Image textImage;

    /**
     * While set, render draws only the scrolling story text and backdrop, and returns before the
     * map is drawn.
     */
    public static boolean storyScrolling = false;

    /**
     * Story text wrapped from pendingText at loading step 30, or the epilogue text set by
     * updateTransition. drawStory paints it line by line.
     */
    private static String[] storyLines;

    /**
     * Main menu entry 0..5, wrapping at both ends. 5, the default, loads the saved game if one
     * exists; 4 starts a new game, 3 opens settings, 2 help, 1 credits, and 0 quits.
     */
    private static int menuSelection = 5;
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * lineHeight below copies this value, and text blocks space their lines by it.
     */
    public static int fontHeight = smallFont.getHeight();

    private static boolean settingsOpen = false; // true 游戏设置界面
    private static boolean creditsOpen = false; // true 查看制作群
    private static boolean helpOpen = false; // true 查看游戏帮助
    /**
     * The credits start it at 180 and lower it by one each frame, wrapping from -190 back to 180.
     * Settings and help only zero it when they close.
     */
    private static int creditsScroll = 0; // 滚动条
    /**
     * Label on the settings dialog row. It flips together with dialogsOff.
     */
    private static String dialogLabel = "对话 开";

    /**
     * Read by showPieceMessage. With dialogs off a message is still wrapped, but no panel opens
     * unless bonusRound is set.
     */
    public static boolean dialogsOff = false;  // 对话开关

    /**
     * Kept in step with menuLabels[2], which the pause menu and settings show as the music label.
     */
    public static boolean musicOn = false;
    /**
     * Title music, created at screenFrame 99 with an endless loop. It stays null if creation
     * fails, so each use checks for null first.
     */
    public static Player musicPlayer; // 音乐

    /**
     * Stage music, closed and recreated at each loading step 30, and started at step 100 when
     * musicOn is set.
     */
    public static Player bgmPlayer = null; // 背景音乐

    /**
     * Vertical offset of the story and epilogue text. It drops by one each frame and is zeroed at
     * loading step 30.
     */
    private static int storyScroll = 0;

    /**
     * isAnimating and isTransitioning mark full-screen transition phases. While either is set
     * render skips the map, and updateTransition moves on to the next phase by time.
     */
    private static boolean isAnimating = false;
    private static boolean isTransitioning = false;

    /**
     * Chooses the path updateTransition takes when isAnimating times out: false goes straight to
     * the returning phase, and true first adds an isTransitioning phase with pattern 4.
     */
    public static boolean battleMode = false;
    private static int lineHeight = fontHeight;

    /**
     * One-shot request for render to resume and run the script. It is set when a message panel
     * closes or when a scripted move ends.
     */
    public static boolean scriptResumePending = false;
    /**
     * Set by drawDialog when stage 11 is cleared. updateTransition turns it into epilogueOpen,
     * which renderMenu then draws on screen 6.
     */
    public static boolean epiloguePending = false;
    public static boolean epilogueOpen = false;

    /**
     * Row of ScriptPlayer.optionTable whose kind (column 1) is 4, recorded by addUnitRecord.
     * Column 3 of that row names the script jumped to when the stage ends.
     */
    public int stageEndRecord = 0;

    /**
     * Pause menu entries, drawn 20 px apart. Entry 2 is rewritten each time music is switched so
     * it shows the current setting.
     */
    private static String[] menuLabels = {"回合结束", "保存游戏", "音乐 关 ", "游戏帮助", "主菜单", "退出游戏"};
    private static int pauseSelection = 0;
    private static int settingsRow = 0;
    private static int helpPage = 0;
    /**
     * Set when help is opened from the pause menu, so closing help returns to the battle screen
     * (4) and not to the main menu.
     */
    private static boolean statsFromMenu = false;
    /**
     * Counts units of the computer side that have finished this turn. It is reset when the turn
     * passes.
     */
    private int finishedUnitCount = 0;
    /**
     * Plan chosen while replanning: 1 walks only, 2 acts from the current cell, and 3 walks and
     * then acts.
     */
    private int aiPlan = 0;
    /**
     * When true, updateTurn plans the current unit's action on this frame instead of carrying out
     * aiPlan.
     */
    private boolean replanNeeded = true;

    /**
     * Destination cell picked by the computer side's planning, or set by queuePieceMove for a
     * scripted move.
     */
    public static int bestCol = -1;
    public static int bestRow = -1;

    /**
     * Cell of the target picked by chooseTargetUnit. chooseMoveTarget scores the cells around it.
     */
    public static int targetCol = -1;

    public static int targetRow = -1;
    /**
     * Turn counter that starts at 1 and rises each time the computer side ends its turn. Script
     * rows of kind 1 fire on the matching round.
     */
    private static int round = 1;
    /**
     * Cells the unit could stand on this turn, plus the cells its range pattern covers from them.
     * Rebuilt by scanForTargets.
     */
    private static boolean[][] targetReach;


    /**
     * Makes each step of a computer action wait one more frame after the view settles. The first
     * settled frame only clears it, and the next one acts and sets it again.
     */
    private boolean tapToggle = true;

    /**
     * Set once the computer unit's destination has been given to the cursor, and cleared when the
     * walk (state 2) begins.
     */
    private boolean awaitingMove = false;
    /**
     * Slide of the message panel: panelOffset is 64 when hidden and 0 when fully shown, and
     * panelSlideStep is the number of pixels moved this frame.
     */
    private static int panelSlideStep = 12;
    private static int panelOffset = 64;
    private static boolean panelClosing = false;
    /**
     * Pixel offset of the message text. It moves toward two lines per page.
     */
    private static int textScroll = 0;
    /**
     * Edge length of the growing range and target markers: 0, 8, 16, then 24. It is reset to 0
     * when a marker view opens.
     */
    private static int markerSize = 0;
    private static int ringCellSize = 0;
    /**
     * Value shown and applied by updateActionResult. Depending on actionType it is damage,
     * healing, a block change or an MP gain.
     */
    private static int damage = 0;
    private static boolean attackStarted = false;
    /**
     * Upward drift of the floating number, which loses one pixel per frame while the number is
     * shown.
     */
    private static int damageTextRise = 0;
    /**
     * Units carried into the next stage: a count byte, then characterId, level and exp for each
     * unit. Created at loading step 100 and handed to loadBuffer when the stage is cleared.
     */
    private static byte[] saveBuffer;
    private static byte[] loadBuffer;
    private static int saveIndex;
    /**
     * Set when loadBuffer holds carry-over data for loading step 100 to apply. Cleared there, or
     * when the main menu is shown.
     */
    private static boolean hasPendingLoad = false;
    /**
     * Set after a player unit's action result, so cancel in state 9 can no longer reopen the
     * action ring.
     */
    private static boolean actionLocked = false;
    /**
     * Set when a unit with characterId 1 is defeated. After the transition the stage is torn down
     * and the retry prompt is shown.
     */
    private static boolean leaderKilled = false;

    /**
     * When set, screen 6 shows the retry prompt.
     */
    private static boolean retryPromptOpen = false;

    /**
     * While defeatBlinking is set the defeated unit's sprite toggles on and off, and blinkToggles
     * counts the toggles.
     */
    private static int blinkToggles = 0;
    private static boolean defeatBlinking = false;
    /**
     * Set once a unit finishes its walk. The ring then shows other icons, the range markers stop,
     * and cancel in state 3 undoes the move.
     */
    private boolean moveLocked = false;


    /**
     * Transition pattern for paintTransition: 0 to 4, or -1 when none is running.
     */
    private static int mapSelection;
    /**
     * Transition parameters set by setupTransition. Their meaning depends on the pattern: bar
     * spacing, current and target sizes, step per frame, and number of bars.
     */
    private static int cellSize;

    private static int targetX;
    private static int targetY;
    private static int cellCount;
    private static int curX;

    private static int rowHeight;
    private static int curY;
    private static int stepSize2;
    private static int stepRate;
        private static int rowCount;
        private static int colCount;
        /**
         * Size the transitions cover. The rest of the code writes 176 and 220 directly.
         */
        private static int screenWidth = 176;
        private static int screenHeight = 220;
       /**
        * Marks the last transition phase. When it times out, updateTransition handles a lost
        * leader, the epilogue or a cleared stage.
        */
       private static boolean returning = false;
    /**
     * Set by handleInput when the enemy side is empty. Closing the end message then starts the
     * closing transition, and updateTransition loads the next stage or shows the order prompt.
     */
    static boolean stageCleared = false;
    private static boolean noUnitCanAct = false;
    /**
     * Set when a direction key moves the cursor and cleared on any key release. heldFrames counts
     * the frames it stays set.
     */
    private static boolean directionHeld;
    /**
     * Page of the message panel being shown, at two lines per page.
     */
    private static int messagePage = 0;
    /**
     * Unit whose action is being carried out, on either side. Most battle methods read it without
     * checking for null.
     */
    private static Figure currentUnit;
    /**
     * Unit whose name and figures the info panel shows.
     */
    private static Figure lastPiece = null;
    /**
     * Unit whose details the status screen shows.
     */
    private static Figure hoverUnit = null;
    /**
     * Number of units the held cancel key has cycled through. Once it reaches countReadyUnits(),
     * it and the visited flags are reset.
     */
    private static int cycleIndex = 0;
    public static boolean inputEnabled = true;
    public static boolean statusScreenOpen = false;

    public static boolean pauseMenuOpen = false;
    /**
     * True when the current unit has at least one skill its level allows. Only then does the
     * ring's skill icon open the skill menu.
     */
    private static boolean hasLearnedSkill = false;
    /**
     * Result of rollAttack for the plain attack in progress.
     */
    private static boolean attackMissed = true;
    /**
     * Set by computeHitChance when the attack comes from directly behind. The target then gains no
     * block from its strength.
     */
    private static boolean attackFromBehind = false;
    /**
     * Percentage from 10 to 100, shown in the hit box and used by rollAttack.
     */
    private static int hitChance;
    /**
     * Selected row of the item menu, clamped to 0..1.
     */
    private static int itemIndex = 0;
    /**
     * Selected row of the skill menu. It counts only skills the unit has learned, not
     * BattleDataTables entries.
     */
    private static int selectedSkill = 0;

    /**
     * Parallel item tables: name, remaining count, effect text, and the actionType the item uses.
     * 4 restores HP and 3 restores MP in updateActionResult.
     */
    private static String[] itemNames = {"火腿 ", "老酒 "};

    private static int[] itemCounts = {3, 3};
    private static String[] itemEffects = {"回复生命", "回复技能"};
    private static int[] itemActions = {4, 3};

    /**
     * Flat (dx, dy) pairs taken from a BattleDataTables range table and chosen by
     * selectRangeOffsets for the current actionType.
     */
    private static int[] neighborOffsets;
    /**
     * Units an action could reach. Filled by collectTargets or scanForTargets, and read by the
     * target cycle and by chooseTargetUnit.
     */
    private static Vector candidates;
    /**
     * Unit the pending action is aimed at.
     */
    private static Figure target;

    /**
     * Position in candidates that the direction keys cycle through in state 4.
     */
    private int candidateIndex = 0;
    /**
     * Best remaining budget seen so far while tracePath climbs the range map.
     */
    public int cost = 0;
    /**
     * Set by tracePath when a neighbour beats cost, telling it to step there.
     */
    public boolean dirty = false;
    /**
     * Cells of the planned walk as byte[2] {row, col}: the destination first and the unit's own
     * cell last. The walk in state 2 uses them up from the end.
     */
    public Vector path = new Vector();
    /**
     * Remaining move budget per cell after computeMoveRange, or -1 where the unit cannot go.
     */
    public static byte[][] rangeMap;
    /**
     * Per-cell values decoded from cellBytes at loading step 50: baseTiles from each cell's first
     * byte and overlayTiles from its second.
     */
    public static int[][] baseTiles;
    public static int[][] overlayTiles;
    /**
     * Cost table picked by loadMap. moveCostAt uses it for cells whose overlay value is 63.
     */
    public static byte[] baseTileCosts;

    /**
     * Movement cost tables indexed by tile value. fillMoveRange subtracts the cost it looks up
     * from the remaining budget.
     */
    public static final byte[] terrainCost = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        8, 8, 8, 8, 8, 8, 8, 2, 2, 2, 2, 2, 2, 1
    };
    public static final byte[] tileClasses = {
        8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 1,
        8, 8, 8, 1, 1, 1, 1, 1, 8, 8, 8, 8, 8, 1, 1, 1,
        1, 8, 8, 8, 8, 1, 2, 1, 1, 1, 1, 8, 8, 8, 1, 1,
        1, 1, 1, 1, 8, 8, 8, 8, 1, 1, 1, 8, 8, 8, 8, 1
    };
    public static final byte[] tileBlocking = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 1, 1
    };

    //---------------------------------------

    public static boolean arrived = false;

    /**
     * Pixels per frame that the on-screen cursor slides. scrollStep is the same for the map view.
     * updateScroll sets both from state.
     */
    public static int cursorStep = 1;

    public static int scrollStep = 1;

    /**
     * Cursor cell on the map. lastCol and lastRow keep the unit's cell from before a move, so
     * cancel can put the cursor back.
     */
    public static int cursorCol;
    public static int cursorRow;
    public static int lastCol;
    public static int lastRow;

    /**
     * Cursor cell inside the 7x7-cell view (animCol, animRow) and its sliding pixel position.
     */
    public static int animCol;
    public static int animPixelX;
    public static int animRow;
    public static int animPixelY;
    /**
     * Extra offsets added to the camera and to the path and effect drawing.
     */
    public static int offsetX;
    public static int offsetY;


    /**
     * Cell the player's unit walked away from, so cancel in state 3 can move it back.
     */
    public static int moveFromCol;
    public static int moveFromRow;
    /**
     * Pixel position of the unit while it walks in state 2.
     */
    public static int pixelX;
    public static int pixelY;
    /**
     * Top-left cell of the view and its sliding pixel position. cameraX and cameraY follow
     * movePixelX and movePixelY.
     */
    public static int moveCol;
    public static int moveRow;
    public static int movePixelX;
    public static int movePixelY;
    /**
     * Frames a direction key has been held. Above 2, the cursor and view scroll faster.
     */
    private static byte heldFrames;


    /**
     * Settled frames since the cursor last moved. After two, the info panel picks up the unit
     * under the cursor.
     */
    private static byte moveTicks = 0;
    /**
     * Whether the info panel is shown for lastPiece.
     */
    private static boolean hasTarget = false;
    /**
     * Per-key timing indexed by log2Floor of the key bit. Bits go up to 262144, index 18, hence 19
     * slots. One array holds the frame of the last press and the other the frames since the press
     * before it.
     */
    private static long[] lastPressTime = new long[19];
    private static long[] pressInterval = new long[19];
    /**
     * Key bit masks: keysDown is what is held now, keysPrevDown what was held at the previous
     * updateKeys, and keysPressed the bits that went down in between.
     */
    private static int keysDown = 0;
    private static int keysPrevDown = 0;
    private static int keysPressed = 0;

    /**
     * Two bytes per cell in row order, as read from the map resource. drawTiles reads them when it
     * draws into the view buffer.
     */
    private static byte[] cellBytes;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Tile size in pixels as read from the map. Code elsewhere assumes 24.
     */
    private static int tileWidth;
    private static int tileHeight;
    /**
     * Tile sheets for the first and second byte of each cell. The column counts are the sheet
     * widths divided by 24.
     */
    private static Image tilesetA;
    private static int tilesetAColumns;
    private static Image tilesetB;
    private static int tilesetBColumns;
    /**
     * Off-screen tile buffer used as a wrapping window over the map. viewMin and viewMax hold the
     * inclusive tile range it currently holds.
     */
    private static Image viewBuffer;
    private static Graphics viewGraphics;
    private static int viewBufferWidth;
    private static int viewBufferHeight;
    private static int viewMinCol;
    private static int viewMinRow;
    private static int viewMaxCol;
    private static int viewMaxRow;
    /**
     * Top-left pixel of the part of the map shown, and the range clampCamera keeps it in.
     */
    private static int cameraX;
    private static int cameraY;
    private static int scrollMinX;
    private static int scrollMaxX;
    private static int scrollMinY;
    private static int scrollMaxY;

    private static Random random = new Random();

    /**
     * Save data being restored at loading step 100 when hasStateData is set.
     */
    private static byte[] savedData;

    private static boolean hasStateData = false;

    /**
     * Wrapped text lines shared by help, the status screen, the skill description and the message
     * panel. Each writer replaces them.
     */
    private static String[] detailLines;
    /**
     * Text of the centred dialog box opened by setMessage.
     */
    private static String message;
    /**
     * Pages still to show after the current one.
     */
    private static int messagePagesLeft;
    /**
     * Set when a message panel should run. It holds back the computer's turn and action results
     * until the panel closes.
     */
    private static boolean messagePending = false;
    private static boolean dialogOpen = false;
    /**
     * Set by queuePieceMove while a script moves a unit. It widens the move budget, hides markers
     * and the path, and makes the end of the walk resume the script.
     */
    private static boolean scriptedMove = false;

    /**
     * Set for a message that also hands out random items. The panel then shows the current unit,
     * and the message appears even with dialogs off.
     */
    public static boolean bonusRound = false;

    /**
     * When set, drawMap redraws every visible tile into the buffer instead of only the rows and
     * columns just scrolled in.
     */
    public static boolean viewBufferStale;
    /**
     * Height of the dialog box clip, growing while the box opens.
     */
    private static int panelHeight = 0;
    /**
     * When set, the next dialog takes a save snapshot into saveBuffer2 for the retry prompt.
     */
    static boolean firstRun = true;

    /**
     * Snapshot of the stage used by the retry prompt. It comes from buildSaveData at the first
     * dialog, or from the loaded save.
     */
    private static byte[] saveBuffer2;
    /**
     * playerLayer holds side 0 units and computerLayer the other side. activeLayer is the side
     * whose turn it is and enemyLayer the other one; advanceTurnOrder swaps them.
     */
    public static Grid playerLayer;
    public static Grid computerLayer;
    public static Grid activeLayer;
    public static Grid enemyLayer;
    /**
     * Stage index at which clearing a stage shows the order prompt instead of loading the next
     * stage. It is kept in record 1 of the store named sc.
     */
    private static int finalStage2 = 0;

    ///////////////////////////////////////////////////计费相关/////////////////////////////////////////////////

    private String smsNumber = "10000000"; // 通讯号码
    private String smsCommand = "SMS_COMMAND_PLACEHOLDER";//短信命令
    /**
     * When set, screen 6 shows the order prompt for more stages. purchaseFailed shows the retry
     * screen after an order fails.
     */
    private static boolean gameWon;
    private static boolean purchaseFailed;
    /**
     * Story text for the next stage, wrapped into storyLines at loading step 30.
     */
    public String pendingText;
    /**
     * While set, the loading screen runs loading steps.
     */
    public static boolean hasProgress = false;
    /**
     * Current stage number. It selects the map segment, the backdrop and the music, and two stages
     * have their own AI rules.
     */
    public static int stageIndex;
    /**
     * Current loading step, which is also the width of the loading bar.
     */
    public static int loadingStep = 30;



    /**
     * Sprite indexes of units removed this stage, saved so that loading a save can remove them
     * again.
     */
    private static int[] freedIds;
    private static int freedCount = 0;
    /**
     * Set by updateScroll when a message is pending and the view has settled. updateMessagePanel
     * runs only while it is set.
     */
    private static boolean panelOpen = false;


    /**
     * Milliseconds since the last effect tick, and the tick parity, both used by updateEffects.
     */
    public long animTimer = 0L;
    public int animFrame = 0;

    /**
     * Dust marks left during a walk, each an int[] {x, y, frame}.
     */
    private static Vector effects;

    /**
     * Switches the canvas to full-screen mode and prepares sprite 0, which screen 2 draws as the
     * logo, together with the renderer images it needs.
     */
    public GameCanvas(ScriptPlayer scriptPlayer)
    {
        setFullScreenMode(true);
        this.scriptPlayer = scriptPlayer;
        scriptPlayer.canvas = this;

        Sprite.loadSingleSprite(0, 4);
        Renderer.loadImages(Sprite.rendererMask);
        Sprite.linkAnimations();
    }


    /**
     * Frame loop: each pass measures the elapsed time, repaints synchronously, and then yields
     * until 50 ms have passed since the frame began, which gives at most about 20 frames a second.
     */
    public final void run()
    {
        // init the frame cap
        long lastTime = System.currentTimeMillis();
        while (GameCanvas.running)
        {
            if (paused)
            {
                Thread.yield();
                continue;
            }
            // lastTime += frameDelta sets lastTime to the time just read, so each frame's delta
            // starts where the last one ended.
            frameDelta = System.currentTimeMillis() - lastTime;
            lastTime += frameDelta;
            stateTimer += frameDelta;
            // the update loop
            long frameEnd = lastTime + 50L;
            repaint();

            // serviceRepaints makes the paint finish before the wait starts, so a frame's own work
            // counts against its 50 ms.
            serviceRepaints();
            // Spins with yield instead of sleeping. A paint that takes longer than 50 ms lets the
            // next frame start at once.
            while (System.currentTimeMillis() < frameEnd)
                Thread.yield();
            elapsedTime++;
        }
        // Reached only after running is cleared, and the midlet is then destroyed from this
        // thread.
        GameMidlet.instance.destroyApp(true);
        GameMidlet.instance = null;
    }

    /**
     * Switches the top-level screen that paint() dispatches on. screenFrame is zeroed so each
     * screen's frame counter starts from 0.
     */
    private static void setScreen(int i)
    {
        screen = i;
        screenFrame = 0;

        // back to the main menu: no carry-over is pending any more; stop bgm, restart the title music
        if (i == 3)
        {
            hasPendingLoad = false;
            if (GameCanvas.bgmPlayer != null)
                try
                {
                    GameCanvas.bgmPlayer.stop();
                }
                catch (Exception ignored)
                {
                }
            if (GameCanvas.musicOn)
            {
                try
                {
                    GameCanvas.musicPlayer.start();
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }

    private static void setSubState(int j)
    {
        state = j;
    }

    /**
     * Entry point for every frame. It stores the Graphics for the helper methods, updates the
     * edge-detected keys and draws the current screen.
     */
    public final void paint(Graphics g)
    {
        screenGraphics = g;
        // Called once per paint, so isKeyPressed reports each press on exactly one frame.
        updateKeys();
        switch (screen)
        {
        case 1: // level1: ask if will enable music
        {
            g.setClip(0, 0, 176, 224);
            g.setColor(0);
            g.fillRect(0, 0, 176, 224);
            g.setColor(16773029);
            g.drawString("打开声音", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("是", 15, 205, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("否", 156, 205, Graphics.BOTTOM | Graphics.HCENTER);
            // 131072 is the bit keyCodeToBit gives for codes -6 and 21, and 262144 below is codes
            // -7 and 22. They answer the 是 and 否 labels drawn in the bottom corners.
            if (isKeyPressed(131072))
            {
                GameCanvas.musicOn = true;
                try
                {
                    if (GameCanvas.musicPlayer != null)
                        GameCanvas.musicPlayer.start();
                }
                catch (MediaException ignored)
                {
                }
                // The label is set here because the pause menu and settings show menuLabels[2] as
                // the music setting.
                menuLabels[2] = "音乐 开";
                setScreen(3);
            }
            if (isKeyPressed(262144))
            {
                GameCanvas.musicOn = false;
                try
                {
                    if (GameCanvas.musicPlayer != null)
                        GameCanvas.musicPlayer.stop();
                }
                catch (MediaException ignored)
                {
                }
                setScreen(3);
            }
            break;
        }
        case 2: // level2: logo and resource loading
        {
            g.setClip(0, 0, 176, 224);
            g.setColor(0);
            g.fillRect(0, 0, 176, 224);
            Sprite.sprites[0].advanceFrame();
            // The logo uses variant -1 while screenFrame is 11–21, 55–65 or 88–98, and variant 0
            // otherwise.
            if (screenFrame / 11 == 5 || screenFrame / 11 == 1 || screenFrame / 11 == 8)
            {
                Sprite.sprites[0].draw(g, 88, 120, -1);
            }
            else
            {
                Sprite.sprites[0].draw(g, 88, 120, 0);
            }
            g.setClip(0, 0, 176, 224);
            // The bar colour drifts from (50,130,0) at screenFrame 0 to (160,20,0) at 110. Its width
            // stops growing at 96 px.
            g.setColor(screenFrame + 50, 130 - screenFrame, 0);
            g.fillRect(40, 200, Math.min(screenFrame, 96), 4);
            // Resources load in small batches on frames 11 apart, so the bar and the logo keep
            // drawing between loads.
            switch (screenFrame)
            {
            case 11:
            {
                moveMarkerImage = loadImageFromPack("1.dat", 0);
                break;
            }
            case 22:
            {
                GameCanvas.attackMarkerImage = loadImageFromPack("1.dat", 1);
                GameCanvas.menuBackground = loadImageFromPack("1.dat", 2);
                break;
            }
            case 33:
            {
                GameCanvas.menuCursor = loadImageFromPack("1.dat", 3);
                GameCanvas.portraitStrip = loadImageFromPack("1.dat", 4);
                break;
            }
            case 44:
            {
                GameCanvas.panelImage = loadImageFromPack("1.dat", 5);
                GameCanvas.actionRingImage = loadImageFromPack("1.dat", 6);
                GameCanvas.hitImage = loadImageFromPack("1.dat", 7);
                break;
            }
            case 55:
            {
                GameCanvas.trailImage = loadImageFromPack("1.dat", 8);
                GameCanvas.arrowImage = loadImageFromPack("1.dat", 9);
                GameCanvas.restartImage = loadImageFromPack("1.dat", 27);
                break;
            }
            // Reads finalStage2 from record 1 of the store named sc. If the store is empty it
            // creates that record with the current value. On a RecordStoreException finalStage2
            // keeps its value.
            case 66:
            {
                try
                {
                    RecordStore rms;
                    if ((rms = RecordStore.openRecordStore("sc", true)).getNumRecords() == 0)
                    {
                        byte[] buf = new byte[1];
                        buf[0] = (byte)finalStage2;
                        rms.addRecord(buf, 0, buf.length);
                    }
                    else
                    {
                        byte[] buf = rms.getRecord(1);
                        // The byte is signed, so a stored value above 127 reads back negative.
                        finalStage2 = buf[0];
                    }
                    rms.closeRecordStore();
                }
                catch (RecordStoreException rse)
                {
                    break;
                }
                break;
            }
            case 77:
            {
                textImage = loadImageFromPack("1.dat", 11);
                break;
            }
            case 88:
            {
                GameCanvas.buttonImage = loadImageFromPack("1.dat", 12);
                GameCanvas.buttonImageAlt = loadImageFromPack("1.dat", 13);
                break;
            }
            // Title music with a loop count of -1, which repeats it indefinitely. Either exception
            // leaves musicPlayer null.
            case 99:
            {
                try
                {
                    GameCanvas.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/title.mid"), "audio/midi");
                    GameCanvas.musicPlayer.setLoopCount(-1);
                }
                catch (IOException ignored)
                {
                }
                catch (MediaException ignored)
                {
                }
                break;
            }
            case 110:
            {
                // This must run after case 99, so that state 1 finds the title music's player
                // when '是' is picked (musicPlayer stays null if it could not be made).
                setScreen(1);
                // The logo sprite and the renderer images are released here. Loading step 70 loads
                // the stage's own set.
                int j = 0;
                while (j < Sprite.spriteCount)
                {
                    Sprite.sprites[j] = null;
                    Sprite.drawOrder[j] = null;
                    ++j;
                }
                int k = 0;
                while (k < Renderer.count)
                {
                    if (Renderer.renderers[k] != null)
                    {
                        Renderer.renderers[k].release();
                        Renderer.renderers[k] = null;
                    }
                    ++k;
                }
                break;
            }
            default:
                break;
            }
            break;
        }
        case 3: // level 3: game menu
        {
            handleMenuInput();
            break;
        }
        case 4: // level4: game
        {
            this.render();
            break;
        }
        case 5: // loading screen
        {
            this.renderLoadingScreen();
            break;
        }
        case 6:
        {
            this.renderMenu();
            break;
        }
        default:
            break;
        }
        // screenFrame advances once per painted frame, after the current screen has used it.
        ++screenFrame;
    }

    /**
     * Waits until stateTimer passes 100 ms before each step. Step 30 resets stateTimer, so step 50
     * waits another 100 ms, while steps 70 and 100 follow on the next frames.
     */
    private void renderLoadingScreen()
    {
        if (GameCanvas.stateTimer > 100L)
        {
            screenGraphics.setClip(0, 0, 176, 224);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 224);
            if (hasProgress)
            {
                runLoadingStep();
            }
        }
    }

    // draws text with a bitmap font: 8x9 glyphs, 12 per row, letters first then digits
    private static void drawBitmapText(Graphics mg, int x, int y, String text, Image font)
    {
        if (mg == null)
        {
            return;
        }
        int count = 0;
        int length = text.length();
        int drawX = x;
        int drawY = y;
        for (int i = 0; i < length; i++)
        {
            char ch = text.charAt(i);
            int glyph = 0;
            // Upper and lower case share glyphs 0..25 and digits use 26..35. Any other character
            // keeps glyph 0. For example '7' is glyph 33, read from (72, 18) in the font image.
            if (ch >= 'a' && ch <= 'z')
            {
                glyph = ch - 97;
            }

            if (ch >= 'A' && ch <= 'Z')
            {
                glyph = ch - 65;
            }

            if (ch >= '0' && ch <= '9')
            {
                glyph = ch - 48 + 26;
            }

            int srcX = glyph % 12 * 8;
            int srcY = glyph / 12 * 9;
            // Spaces are skipped but still advance, and glyphs outside y -9..220 are not drawn.
            if (ch != ' ' && drawY >= -9 && drawY <= 220)
            {
                // The clip limits drawing to one 8x9 cell, and the font image is offset so that
                // the chosen glyph lands in it.
                mg.setClip(drawX, drawY, 8, 9);
                mg.drawImage(font, drawX - srcX, drawY - srcY, 0);
            }
            // Glyphs advance 6 pixels, so neighbouring 8-pixel cells overlap by 2.
            drawX += 6;
            // A new row starts only after 100 characters, so short labels stay on one line.
            if (++count == 100)
            {
                drawX = x;
                drawY += 9;
                count = 0;
            }
        }
    }

    /**
     * Draws screen 6: a framed background, then each overlay whose flag is set, in a fixed order
     * with later ones painting over earlier ones, and last the transition.
     */
    private void renderMenu()
    {
        this.screenGraphics.setColor(5141617);
        this.screenGraphics.setClip(0, 0, 176, 220);
        this.screenGraphics.fillRect(0, 0, 176, 220);
       
        // One 16x16 corner piece is drawn at the four corners with four different transform
        // values, and edge pieces fill the sides between them.
        Renderer.drawRegion(this.screenGraphics, this.panelImage, 0, 0, 16, 16, 0, 0, 0);
        Renderer.drawRegion(this.screenGraphics, this.panelImage, 0, 0, 16, 16, 8192, 160, 0);
        Renderer.drawRegion(this.screenGraphics, this.panelImage, 0, 0, 16, 16, 16384, 0, 204);
        Renderer.drawRegion(this.screenGraphics, this.panelImage, 0, 0, 16, 16, 24576, 160, 204);
        for (int i = 1; i < 10; i++)
        {
            Renderer.drawRegion(this.screenGraphics, this.panelImage, 16, 0, 16, 16, 0, i * 16, 0);
            Renderer.drawRegion(this.screenGraphics, this.panelImage, 16, 0, 16, 16, 0, i * 16, 217);
        }
        for (int i = 1; i < 13; i++)
        {
            Renderer.drawRegion(this.screenGraphics, this.panelImage, 0, 16, 16, 16, 0, 0, i * 16);
            Renderer.drawRegion(this.screenGraphics, this.panelImage, 0, 16, 16, 16, 0, 173, i * 16);
        }

        Renderer.drawRegion(this.screenGraphics, this.arrowImage, 14, 0, 14, 12, 0, 158, 204);
        // Held direction keys move creditsScroll every frame. While the credits scroll by -1 per
        // frame, holding 16388 stops them and holding 33024 doubles the speed.
        if (isKeyDown(16388))
        {
            GameCanvas.creditsScroll++;
        }
        if (isKeyDown(33024))
        {
            GameCanvas.creditsScroll--;
        }
        // Order prompt. Only stageIndex 0 and 2 get a question line, while the cost line and the
        // 是/否 labels are drawn for any stage.
        if (this.gameWon)
        {
            this.screenGraphics.setColor(0);
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.fillRect(0, 0, 176, 220);
            this.screenGraphics.setColor(16773029);
            String s;
            if (stageIndex == 2)
            {
                this.screenGraphics.drawString("是否继续定购剩余关卡(4-12关)?", 88, 100, Graphics.BOTTOM | Graphics.HCENTER);
            }
            else if (stageIndex == 0)
            {
                // With stageIndex 0 the line asks about stages 2 and 3.
                s = new StringBuffer("是否继续定购第").append(stageIndex + 2).append(",").append(stageIndex + 3).append("关?").toString();
                this.screenGraphics.drawString(s, 88, 100, Graphics.BOTTOM | Graphics.HCENTER);
            }
            this.screenGraphics.drawString("资费2元/条,不含通讯费", 88, 135, Graphics.BOTTOM | Graphics.HCENTER);
            this.screenGraphics.drawString("是", 15, 205, Graphics.BOTTOM | Graphics.HCENTER);
            this.screenGraphics.drawString("否", 156, 205, Graphics.BOTTOM | Graphics.HCENTER);
            // Confirming sends the order text by SMS from inside paint. If that fails,
            // purchaseFailed shows the retry screen from the next frame.
            if (isKeyPressed(131072))
            {
                this.gameWon = false;
                if (!this.sendSms(this.smsCommand, this.smsNumber))
                {
                	purchaseFailed = true;
                    return;
                }
                // The first order raises finalStage2 from 0 to 2 and the next from 2 to 15. The
                // new limit is written back to the sc store.
                if (finalStage2 == 0)
                {
                    finalStage2 += 2;
                }
                else
                {
                    finalStage2 += 13;
                }
                try
                {
                    RecordStore rms = RecordStore.openRecordStore("sc", true);
                    byte[] buf = new byte[1];
                    buf[0] = (byte) finalStage2;
                    // Needs record 1, which the state 2 load creates at screenFrame 66.
                    rms.setRecord(1, buf, 0, 1);
                    rms.closeRecordStore();
                }
                catch (RecordStoreException rse)
                {
                }
                // Then loads the next stage in the same way updateTransition does after a cleared
                // stage.
                setScreen(5);
                this.scriptPlayer.recordCount = 0;
                firstRun = true;
                this.scriptPlayer.jumpToScript(scriptPlayer.optionTable[stageEndRecord][3]);
                this.scriptPlayer.run();
                scriptPlayer.optionTable[stageEndRecord][0] = 0;
                loadingStep = 30;
                stateTimer = 0L;
                stageCleared = false;
            }
            // Declining returns to the main menu and leaves finalStage2 unchanged.
            if (isKeyPressed(262144))
            {
                this.gameWon = false;
                GameCanvas.setScreen(3);
            }
        }
        
        if (this.purchaseFailed)
        {
            this.screenGraphics.setColor(0);
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.fillRect(0, 0, 176, 220);
            this.screenGraphics.setColor(16773029);
            this.screenGraphics.drawString("定购失败再次定购?", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
            this.screenGraphics.drawString("是", 15, 205, Graphics.BOTTOM | Graphics.HCENTER);
            this.screenGraphics.drawString("否", 156, 205, Graphics.BOTTOM | Graphics.HCENTER);
            // 是 reopens the order prompt on the next frame, and 否 returns to the main menu.
            if (isKeyPressed(131072))
            {
                this.purchaseFailed = false;
                this.gameWon = true;
            }
            if (isKeyPressed(262144))
            {
                this.purchaseFailed = false;
                GameCanvas.setScreen(3);
            }
        }
        if (this.retryPromptOpen)
        {
            this.screenGraphics.setColor(0);
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.fillRect(0, 0, 176, 220);
            this.screenGraphics.drawImage(this.restartImage, 0, 0, 0);
            this.screenGraphics.setColor(16773029);
            this.screenGraphics.drawString("重 玩 本 关?", 88, 145, Graphics.BOTTOM | Graphics.HCENTER);
            this.screenGraphics.drawString("是", 15, 205, Graphics.BOTTOM | Graphics.HCENTER);
            this.screenGraphics.drawString("否", 156, 205, Graphics.BOTTOM | Graphics.HCENTER);
            if (isKeyPressed(131072))
            {
                // Restarts the script and reloads the stage from the snapshot in saveBuffer2; see
                // startGame.
                this.scriptPlayer.begin("/5.hy");
                this.startGame();
            }
            if (isKeyPressed(262144))
            {
                this.retryPromptOpen = false;
                GameCanvas.setScreen(3);
            }
        }

        if (this.epilogueOpen)
        {
            this.screenGraphics.setColor(0);
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.fillRect(0, 0, 176, 220);
            this.screenGraphics.setColor(16777215);
            this.drawStory();
            // The text rises one pixel per frame, and the ending image is drawn over it.
            storyScroll--;
            this.screenGraphics.drawImage(this.endingImage, 0, 0, 0);
            // Confirm, cancel or any held direction key leaves the epilogue for the main menu.
            if (isKeyPressed(65568) || isKeyPressed(262144) || isKeyDown(16388) || isKeyDown(33024) || isKeyDown(4112) || isKeyDown(8256))
            {
                this.epilogueOpen = false;
                    GameCanvas.setScreen(3);
            }
        }
        if (GameCanvas.creditsOpen)
        {
            // The credits loop: once they have scrolled up to -190 they start again from 180,
            // below the screen.
            if (GameCanvas.creditsScroll <= -190)
            {
                GameCanvas.creditsScroll = 180;
            }
            GameCanvas.creditsScroll--;
            if (isKeyPressed(262144))
            {
                GameCanvas.creditsOpen = false;
                GameCanvas.setScreen(3);
            }
            this.screenGraphics.setColor(0);
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.fillRect(0, 0, 176, 220);
            this.screenGraphics.setColor(16777215);
            // Each role is right-aligned and each name left-aligned on either side of x=88.
            this.screenGraphics.drawString("制作群:", 88, 18 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.HCENTER);
            this.screenGraphics.drawString("监制:", 88, 36 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.RIGHT);
            this.screenGraphics.drawString("陈东", 88, 36 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawString("程序:", 88, 54 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.RIGHT);
            this.screenGraphics.drawString("周南", 88, 54 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawString("移植:", 88, 72 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.RIGHT);
            this.screenGraphics.drawString("吴西", 88, 72 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawString("策划:", 88, 90 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.RIGHT);
            this.screenGraphics.drawString("郑北", 88, 90 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawString("美术:", 88, 108 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.RIGHT);
            this.screenGraphics.drawString("孙中", 88, 108 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawString("钱山", 88, 126 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawString("音乐:", 88, 144 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.RIGHT);
            this.screenGraphics.drawString("Sora", 88, 144 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawString("示例游戏荣誉出品", 88, 166 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.HCENTER);
            this.screenGraphics.drawString("网址:www.studio.example", 88, 182 + GameCanvas.creditsScroll, Graphics.TOP | Graphics.HCENTER);
            Renderer.drawRegion(this.screenGraphics, this.arrowImage, 14, 0, 14, 12, 0, 158, 204);
        }
        if (GameCanvas.settingsOpen)
        {
            if (isKeyPressed(262144))
            {
                GameCanvas.creditsScroll = 0;
                GameCanvas.settingsOpen = false;
                GameCanvas.setScreen(3);
            }
            // Both direction keys step settingsRow through 0 and 1 with wrap-around. 0 is the music
            // row and 1 the dialog row.
            if (isKeyPressed(16388))
            {
                GameCanvas.settingsRow--;
                if (GameCanvas.settingsRow < 0)
                {
                    GameCanvas.settingsRow = 1;
                }
            }
            if (isKeyPressed(33024))
            {
                GameCanvas.settingsRow++;
                if (GameCanvas.settingsRow > 1)
                {
                    GameCanvas.settingsRow = 0;
                }
            }
            if (GameCanvas.settingsRow == 0 && isKeyPressed(65568))
            {
                try
                {
                    if (GameCanvas.musicOn)
                    {
                        GameCanvas.musicOn = false;
                        if (GameCanvas.musicPlayer != null)
                            GameCanvas.musicPlayer.stop();
                        menuLabels[2] = "音乐 关";
                    }
                    else
                    {
                        GameCanvas.musicOn = true;
                        if (GameCanvas.musicPlayer != null)
                            GameCanvas.musicPlayer.start();
                        menuLabels[2] = "音乐 开";
                    }
                }
                catch (MediaException ignored)
                {
                }
            }
            if (GameCanvas.settingsRow == 1 && isKeyPressed(65568))
            {
                // dialogsOff and dialogLabel flip together; dialogsOff true pairs with the label "对话 关".
                if (GameCanvas.dialogsOff)
                {
                    GameCanvas.dialogsOff = false;
                    GameCanvas.dialogLabel = "对话 开";
                }
                else
                {
                    GameCanvas.dialogsOff = true;
                    GameCanvas.dialogLabel = "对话 关";
                }
            }
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.setColor(17465);
            // The highlight sits at y 90 for row 0 and at y 110 for row 1, behind the labels drawn
            // at 109 (anchored at the bottom) and 111 (anchored at the top).
            this.screenGraphics.fillRoundRect(56, 110 + (GameCanvas.settingsRow - 1) * 20, 64, 20, 7, 7);
            this.screenGraphics.setColor(16777215);
            this.screenGraphics.drawString("游戏设置:", 7, 5, Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawString(GameCanvas.menuLabels[2], 88, 109, Graphics.BOTTOM | Graphics.HCENTER);
            this.screenGraphics.drawString(GameCanvas.dialogLabel, 88, 111, Graphics.TOP | Graphics.HCENTER);
        }
        if (GameCanvas.helpOpen)
        {
            // Any direction key turns the page, cycling helpPage through the help texts and
            // rewrapping that entry to 165 px.
            if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(4112) || isKeyPressed(8256))
            {
                GameCanvas.helpPage++;
                if (GameCanvas.helpPage >= BattleDataTables.helpTexts.length)
                {
                    GameCanvas.helpPage = 0;
                }
                GameCanvas.detailLines = wrapText(BattleDataTables.helpTexts[GameCanvas.helpPage], 165, GameCanvas.smallFont, 'A');
            }
            if (isKeyPressed(262144))
            {
                GameCanvas.creditsScroll = 0;
                GameCanvas.helpPage = 0;
                GameCanvas.helpOpen = false;
                if (GameCanvas.statsFromMenu)
                {
                    GameCanvas.setScreen(4);
                    GameCanvas.statsFromMenu = false;
                }
                else
                {
                    GameCanvas.setScreen(3);
                }
            }
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.setColor(16777215);
            this.screenGraphics.drawString("按任意方向键翻页", 84, 200, Graphics.TOP | Graphics.HCENTER);
            // detailLines must be filled before helpOpen is set. The text is clipped to y 5–190
            // so it stays clear of the hint at y 200.
            this.screenGraphics.setClip(0, 5, 176, 185);
            for (int j = 0; j < GameCanvas.detailLines.length; j++)
            {
                this.screenGraphics.setFont(GameCanvas.smallFont);
                this.screenGraphics.drawString(GameCanvas.detailLines[j], 10, 10 + j * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The transition is painted last, over every overlay.
        paintTransition(this.screenGraphics);
    }

    /**
     * Retries the stage from the snapshot in saveBuffer2. Byte 0 is its stageIndex, and
     * hasStateData makes loading step 100 restore units, items, round and script rows from it.
     */
    private void startGame()
    {
        savedData = saveBuffer2;
        setScreen(5);
        hasProgress = true;
        stageIndex = savedData[0];
        pendingText = "";
        loadingStep = 30;
        stateTimer = 0L;
        hasStateData = true;
    }

    /**
     * Stops the title music and the stage music, for when the host pauses the game and at each
     * loading step.
     */
    public final void stopMusic()
    {
        try
        {
            if (musicPlayer != null)
                musicPlayer.stop();
            if (bgmPlayer != null)
                bgmPlayer.stop();
        }
        catch (MediaException ignored)
        {
        }
    }

    /**
     * Main menu: 4112 (codes -3/2 or KEY_NUM4) and 8256 (codes -4/5 or KEY_NUM6) move the
     * selection, and 65568 (codes -5/20 or KEY_NUM5) opens it.
     */
    private void handleMenuInput() {
        if (isKeyPressed(4112)) {
            GameCanvas.menuSelection--;
            if (GameCanvas.menuSelection < 0) {
                GameCanvas.menuSelection = 5;
            }
        }
        if (isKeyPressed(8256)) {
            GameCanvas.menuSelection++;
            if (GameCanvas.menuSelection > 5) {
                GameCanvas.menuSelection = 0;
            }
        }
        if (isKeyPressed(65568)) {
            // New game: the loading screen, a fresh snapshot at the first dialog, and the script
            // started from entry 0.
            if (GameCanvas.menuSelection == 4) {
                setScreen(5);
                firstRun = true;
                scriptPlayer.begin("/5.hy");
                ScriptPlayer.jumpToScript(0);
                scriptPlayer.run();
                GameCanvas.loadingStep = 30;
                GameCanvas.stateTimer = 0L;
            }
            // Continue loads the save when the store exists, and otherwise starts a new game in
            // the same way as entry 4.
            if (GameCanvas.menuSelection == 5) {
                if (recordStoreExists("liu")) {
                    scriptPlayer.begin("/5.hy");
                    loadFromRecordStore();
                }
                else {
                    setScreen(5);
                    firstRun = true;
                    scriptPlayer.begin("/5.hy");
                    ScriptPlayer.jumpToScript(0);
                    scriptPlayer.run();
                    GameCanvas.loadingStep = 30;
                    GameCanvas.stateTimer = 0L;
                }
            }
            if (GameCanvas.menuSelection == 2) {
                GameCanvas.helpOpen = true;
                // The help text at helpPage is wrapped to 165 pixels in the small font.
                GameCanvas.detailLines = wrapText(BattleDataTables.helpTexts[GameCanvas.helpPage], 165, GameCanvas.smallFont, 'A');
                setScreen(6);
            }
            if (GameCanvas.menuSelection == 1) {
                GameCanvas.creditsOpen = true;
                // The credits start below the screen and scroll up.
                GameCanvas.creditsScroll = 180;
                setScreen(6);
            }
            if (GameCanvas.menuSelection == 3) {
                GameCanvas.settingsOpen = true;
                setScreen(6);
            }
            if (GameCanvas.menuSelection == 0) {
                // Ends the run loop, which then destroys the midlet.
                GameCanvas.running = false;
            }
        }
        GameCanvas.screenGraphics.setClip(0, 0, 176, 224);
        GameCanvas.screenGraphics.drawImage(GameCanvas.menuBackground, 0, 0, 0);
        // The cursor image is clipped to a 24-pixel column at x 18 + selection * 24, so only the
        // selected entry shows it; entry 5 sits at x 138.
        GameCanvas.screenGraphics.setClip(18 + GameCanvas.menuSelection * 24, 130, 24, 67);
        GameCanvas.screenGraphics.drawImage(GameCanvas.menuCursor, 16, 130, 0);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
        GameCanvas.screenGraphics.fillRect(0, 208, 176, 12);
    }
    
    // Scrolling story text: lines fade out towards the top and bottom edges
    private static void drawStory() {
        GameCanvas.screenGraphics.setFont(GameCanvas.smallFont);
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < GameCanvas.storyLines.length; ++i) {
            // Each test uses storyScroll + i * lineHeight, which is the line's y minus 185. Lines
            // above y 130 change colour in steps down to y 105, lines from y 130 to 150 keep the
            // base colour, and lines below y 150 change in steps down to y 185.
            if (GameCanvas.storyScroll + i * GameCanvas.lineHeight < -55) {
                GameCanvas.screenGraphics.setColor(14540253);
                if (GameCanvas.storyScroll + i * GameCanvas.lineHeight < -60) {
                    GameCanvas.screenGraphics.setColor(12303291);
                }
                if (GameCanvas.storyScroll + i * GameCanvas.lineHeight < -65) {
                    GameCanvas.screenGraphics.setColor(10066329);
                }
                if (GameCanvas.storyScroll + i * GameCanvas.lineHeight < -75) {
                    GameCanvas.screenGraphics.setColor(7829367);
                }
                if (GameCanvas.storyScroll + i * GameCanvas.lineHeight < -80) {
                    GameCanvas.screenGraphics.setColor(3355443);
                }
            }
            else {
                GameCanvas.screenGraphics.setColor(15658734);
                if (GameCanvas.storyScroll + i * GameCanvas.lineHeight > -35) {
                    GameCanvas.screenGraphics.setColor(12303291);
                }
                if (GameCanvas.storyScroll + i * GameCanvas.lineHeight > -30) {
                    GameCanvas.screenGraphics.setColor(10066329);
                }
                if (GameCanvas.storyScroll + i * GameCanvas.lineHeight > -25) {
                    GameCanvas.screenGraphics.setColor(7829367);
                }
                if (GameCanvas.storyScroll + i * GameCanvas.lineHeight > -20) {
                    GameCanvas.screenGraphics.setColor(5592405);
                }
                if (GameCanvas.storyScroll + i * GameCanvas.lineHeight > 0) {
                    GameCanvas.screenGraphics.setColor(1118481);
                }
            }
            GameCanvas.screenGraphics.drawString(GameCanvas.storyLines[i], 5, 185 + GameCanvas.storyScroll + i * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Order matters: input is handled first, then the game logic runs, then drawing. Credits,
     * the animation and the transition each draw a full screen and return early, skipping the map
     * and its overlays.
     */
    private void render() {
        handleInput();
        updateTurn();
        processScriptEvents();
        updateScroll();
        updateEffects();
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 176, 240);
        if (GameCanvas.storyScrolling) {
            drawStory();
            --GameCanvas.storyScroll;
            // The story stops when the last line's top reaches y 95. storyScroll drops by exactly
            // one each frame, so the equality is met once.
            if (185 + GameCanvas.storyScroll + (GameCanvas.storyLines.length - 1) * GameCanvas.lineHeight == 95) {
                GameCanvas.storyScrolling = false;
                GameCanvas.isAnimating = true;
                // storyScrolling was just cleared, so this starts a random transition with forward
                // false.
                setupTransition(GameCanvas.storyScrolling, -2);
                GameCanvas.stateTimer = 0L;
            }
            GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
            GameCanvas.screenGraphics.drawImage(GameCanvas.bgImage, 0, 0, 0);
            paintTransition(GameCanvas.screenGraphics);
            GameCanvas.screenGraphics.setClip(2, 210, 14, 12);
            GameCanvas.screenGraphics.drawImage(GameCanvas.arrowImage, -28, 210, 0);
            GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
            return;
        }
        if (GameCanvas.isAnimating) {
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(0, 0, 176, 220);
            // mapSelection is -1 when no transition is set, and the backdrop is then left out.
            if (GameCanvas.mapSelection != -1) {
                GameCanvas.screenGraphics.drawImage(GameCanvas.bgImage, 0, 0, 0);
            }
            paintTransition(GameCanvas.screenGraphics);
            return;
        }
        if (GameCanvas.isTransitioning) {
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(0, 0, 176, 220);
            GameCanvas.screenGraphics.drawImage(GameCanvas.portraitImage, 55, 20, 0);
            paintTransition(GameCanvas.screenGraphics);
            return;
        }
        // scriptResumePending is a one-shot flag. It is cleared before the scene is torn down so this runs
        // only once.
        if (GameCanvas.scriptResumePending) {
            GameCanvas.scriptResumePending = false;
            ScriptPlayer.resume();
            scriptPlayer.run();
        }
        // The camera is clamped to the map before drawMap uses it.
        clampCamera();
        drawMap(cameraX, cameraY);
        Renderer.setClipArea(GameCanvas.screenGraphics, 0, 0, 176, 220);
        // Every sprite updates before anything is drawn, so the map and the sprites are drawn from
        // the same frame's state.
        for (int i = 0; i < Sprite.spriteCount; ++i) {
            Sprite.sprites[i].advanceFrame();
        }
        paintScene();
        Sprite.drawAll(GameCanvas.screenGraphics, cameraX, cameraY);
        paintPanels();
        updateMessagePanel();
        drawDialog();
        updateActionResult();
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
        paintTransition(GameCanvas.screenGraphics);
        drawStatusScreen();
        drawPauseMenu();
        // Blacks out rows 220 and below, which the battle screen does not use.
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.setClip(0, 0, 176, 240);
        GameCanvas.screenGraphics.fillRect(0, 220, 176, 240);
    }
    
    /**
     * Pause menu over the battle. Cancel closes it, confirm (65568 or 131072) runs the highlighted
     * entry, and 16388 and 33024 move the highlight with wrap-around.
     */
    private void drawPauseMenu() {
        if (!GameCanvas.pauseMenuOpen) {
            return;
        }
        if (isKeyPressed(262144)) {
            GameCanvas.pauseMenuOpen = false;
            GameCanvas.stateTimer = 0L;
        }
        if (isKeyPressed(65568) || isKeyPressed(131072)) {
            if (GameCanvas.pauseSelection == 0) {
                GameCanvas.pauseMenuOpen = false;
                GameCanvas.stateTimer = 0L;
                // Entry 0 ends the player's turn at once.
                advanceTurnOrder();
            }
            if (GameCanvas.pauseSelection == 1) {
                GameCanvas.pauseMenuOpen = false;
                // Entry 1 saves the battle, and saveToRecordStore shows a dialog when it has
                // finished.
                saveToRecordStore();
            }
            if (GameCanvas.pauseSelection == 2) {
                try {
                    if (GameCanvas.musicOn) {
                        GameCanvas.musicOn = false;
                        GameCanvas.bgmPlayer.stop();
                        GameCanvas.menuLabels[2] = "音乐 关";
                    }
                    else {
                        GameCanvas.musicOn = true;
                        GameCanvas.bgmPlayer.start();
                        GameCanvas.menuLabels[2] = "音乐 开";
                    }
                }
                catch (MediaException ex) {}
            }
            if (GameCanvas.pauseSelection == 3) {
                GameCanvas.helpOpen = true;
                // Entry 3 opens help on screen 6, and statsFromMenu brings it back to the battle.
                GameCanvas.detailLines = wrapText(BattleDataTables.helpTexts[GameCanvas.helpPage], 165, GameCanvas.smallFont, 'A');
                GameCanvas.statsFromMenu = true;
                setScreen(6);
            }
            // releaseResources clears the layers and sprites, so nothing that reads them may run
            // before a new scene is loaded.
            if (GameCanvas.pauseSelection == 4) {
                GameCanvas.pauseMenuOpen = false;
                releaseResources();
                GameCanvas.statsFromMenu = false;
                setScreen(3);
            }
            if (GameCanvas.pauseSelection == 5) {
                // Entry 5 ends the run loop.
                GameCanvas.running = false;
            }
        }
        if (isKeyPressed(16388)) {
            --GameCanvas.pauseSelection;
            if (GameCanvas.pauseSelection < 0) {
                GameCanvas.pauseSelection = 5;
            }
        }
        if (isKeyPressed(33024)) {
            ++GameCanvas.pauseSelection;
            if (GameCanvas.pauseSelection > GameCanvas.menuLabels.length - 1) {
                GameCanvas.pauseSelection = 0;
            }
        }
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
        GameCanvas.screenGraphics.setColor(5141617);
        GameCanvas.screenGraphics.fillRect(40, 32, 96, 128);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 0, 40, 32);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 8192, 120, 32);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 16384, 40, 144);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 24576, 120, 144);
        for (int i = 1; i < 5; ++i) {
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, 40 + i * 16, 32);
        }
        for (int j = 1; j < 5; ++j) {
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, 40 + j * 16, 157);
        }
        for (int k = 1; k < 5; ++k) {
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, 40 + k * 16, 32);
        }
        for (int l = 1; l < 5; ++l) {
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, 40 + l * 16, 157);
        }
        for (int n = 1; n < 7; ++n) {
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 40, 32 + n * 16);
        }
        for (int n2 = 1; n2 < 7; ++n2) {
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 40 + 93, 32 + n2 * 16);
        }
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
        GameCanvas.screenGraphics.setColor(17465);
        // Entry k is highlighted at y 36 + k*20, behind its label drawn at 38 + k*20.
        GameCanvas.screenGraphics.fillRoundRect(56, 36 + GameCanvas.pauseSelection * 20, 72, 20, 7, 7);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.setFont(GameCanvas.smallFont);
        for (int n3 = 0; n3 < GameCanvas.menuLabels.length; ++n3) {
            GameCanvas.screenGraphics.drawString(GameCanvas.menuLabels[n3], 62, 38 + n3 * 20, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Full details of hoverUnit, shown until the cancel key is pressed. detailLines must already
     * hold its wrapped description.
     */
    private static void drawStatusScreen() {
        if (!GameCanvas.statusScreenOpen) {
            return;
        }
        if (isKeyPressed(262144)) {
            GameCanvas.statusScreenOpen = false;
            // resetKeys followed by updateKeys leaves keysPressed empty, so the same cancel press
            // is not seen again by code later in this frame, such as the pause menu.
            resetKeys();
            updateKeys();
            GameCanvas.stateTimer = 0L;
        }
        GameCanvas.screenGraphics.setColor(5141617);
        GameCanvas.screenGraphics.setClip(0, 32, 176, 188);
        GameCanvas.screenGraphics.fillRect(0, 0, 176, 220);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.setClip(0, 32, 176, 188);
        // Current values are shown over their maximums from getHp() and getMp(). Exp is shown out
        // of 100, the level-up threshold.
        GameCanvas.screenGraphics.drawString("生命  " + GameCanvas.hoverUnit.hp + "/" + GameCanvas.hoverUnit.getHp(), 10, 39, Graphics.TOP | Graphics.LEFT);
        GameCanvas.screenGraphics.drawString("技能  " + GameCanvas.hoverUnit.mp + "/" + GameCanvas.hoverUnit.getMp(), 10, 57, Graphics.TOP | Graphics.LEFT);
        GameCanvas.screenGraphics.drawString("格档  " + GameCanvas.hoverUnit.block + "/" + GameCanvas.hoverUnit.blockGain, 10, 75, Graphics.TOP | Graphics.LEFT);
        GameCanvas.screenGraphics.drawString("经验  " + GameCanvas.hoverUnit.exp + "/100", 10, 93, Graphics.TOP | Graphics.LEFT);
        // The shown attack and defence add the unit's level and a bonus field to the base stat.
        GameCanvas.screenGraphics.drawString("武力  " + (GameCanvas.hoverUnit.attack + GameCanvas.hoverUnit.level + GameCanvas.hoverUnit.bonus), 10, 111, Graphics.TOP | Graphics.LEFT);
        GameCanvas.screenGraphics.drawString("防御  " + (GameCanvas.hoverUnit.defense + GameCanvas.hoverUnit.level + GameCanvas.hoverUnit.extraStat), 10, 129, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < GameCanvas.detailLines.length; ++i) {
            GameCanvas.screenGraphics.setFont(GameCanvas.smallFont);
            // Description lines start at y 162, below the six stat lines.
            GameCanvas.screenGraphics.drawString(GameCanvas.detailLines[i], 10, 114 + i * GameCanvas.lineHeight + 48, Graphics.TOP | Graphics.LEFT);
        }
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 0, 0, 32);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 8192, 160, 32);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 16384, 0, 138);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 24576, 160, 138);
        for (int i = 1; i < 10; ++i) {
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, i * 16, 32);
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, i * 16, 151);
        }
        for (int j = 1; j < 7; ++j) {
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 0, 32 + j * 16);
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 173, 32 + j * 16);
        }
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 0, 0, 154);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 8192, 160, 154);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 16384, 0, 154 + 50);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 24576, 160, 154 + 50);
        for (int k = 1; k < 10; ++k) {
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, k * 16, 154);
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, k * 16, 217);
        }
        for (int l = 1; l < 3; ++l) {
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 0, 106 + l * 16 + 48);
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 173, 106 + l * 16 + 48);
        }
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 0, 188);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 173, 188);
        GameCanvas.screenGraphics.setColor(5141617);
        GameCanvas.screenGraphics.setClip(0, 0, 176, 32);
        GameCanvas.screenGraphics.fillRect(0, 0, 176, 32);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.setFont(GameCanvas.smallFont);
        GameCanvas.screenGraphics.drawString(GameCanvas.hoverUnit.name + "    等级" + "     " + GameCanvas.hoverUnit.level, 35, 6, Graphics.TOP | Graphics.LEFT);
        // portraitIndex counts from 1. Icon 3 is read from x 48 of the strip.
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.portraitStrip, GameCanvas.hoverUnit.portraitIndex * 24 - 24, 0, 24, 24, 0, 4, 4);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 0, 0, 0);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 8192, 160, 0);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 16384, 0, 16);
        Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 24576, 160, 16);
        for (int n = 1; n < 10; ++n) {
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, n * 16, 0);
            Renderer.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, n * 16, 29);
        }
    }
    
    /**
     * Binds a script row to a unit. The first unit with this scriptId, searched in activeLayer
     * before enemyLayer, gets slot set to the row index. With no match no unit changes.
     */
    public static void setUnitStateById(final int id, final int slot) {
        for (int i = 0; i < GameCanvas.activeLayer.size(); ++i) {
            final Figure unit = (Figure) GameCanvas.activeLayer.elementAt(i);
            if (unit.scriptId == id) {
                unit.slot = slot;
                return;
            }
        }
        for (int j = 0; j < GameCanvas.enemyLayer.size(); ++j) {
            final Figure unit2 = (Figure) GameCanvas.enemyLayer.elementAt(j);
            if (unit2.scriptId == id) {
                unit2.slot = slot;
                return;
            }
        }
    }
    
    // Draws the text in the outline colour shifted by one pixel each way, then in the main colour on top
    private static void drawOutlinedText(final Graphics graphics, final String s, final Font font, final int x, final int y, final int color, final int outlineColor, final int anchor) {
        graphics.setColor(outlineColor);
        graphics.setFont(font);
        // The outline colour is drawn at the centre and its four horizontal and vertical
        // neighbours, not at the diagonals.
        for (int dx = -1; dx < 2; ++dx) {
            graphics.drawString(s, x + dx, y, anchor);
        }
        for (int dy = -1; dy < 2; ++dy) {
            graphics.drawString(s, x, y + dy, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }
    
    /**
     * Fires round events. The first enabled row (column 0 non-zero) of kind 1 whose column 2
     * equals round runs the script named in column 3 and is then disabled. At most one fires per
     * frame, and none while a dialog is open.
     */
    private void processScriptEvents() {
        if (GameCanvas.dialogOpen) {
            return;
        }
        for (int i = 0; i < ScriptPlayer.optionTable.length; ++i) {
            if (ScriptPlayer.optionTable[i][0] != 0) {
                switch (ScriptPlayer.optionTable[i][1]) {
                    case 1: {
                        if (ScriptPlayer.optionTable[i][2] != GameCanvas.round) {
                            continue;
                        }
                        ScriptPlayer.jumpToScript(ScriptPlayer.optionTable[i][3]);
                        scriptPlayer.run();
                        ScriptPlayer.optionTable[i][0] = 0;
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Like findNearestUnit, but it also needs the unit not selected and its sprite active. It marks the
     * chosen unit selected so the next call picks a different one.
     */
    private static Figure findNearestFreeUnit() {
        Figure unit = null;
        int bestDistance = 1000;
        for (int i = 0; i < GameCanvas.activeLayer.size(); ++i) {
            final Figure unit2 = (Figure) GameCanvas.activeLayer.elementAt(i);
            if (!unit2.visited && unit2.active && Sprite.sprites[unit2.index].active) {
                final int n2 = distance(GameCanvas.cursorCol, unit2.col, GameCanvas.cursorRow, unit2.row);
                if (n2 < bestDistance && unit2.active) {
                    bestDistance = n2;
                    unit = unit2;
                }
            }
        }
        unit.visited = true;
        return unit;
    }
    
    /**
     * Picks a skill for the computer unit. Only the first learned, affordable index other than 1
     * is considered. It is returned when randomBetween(1, 10) exceeds 4, six chances in ten, and
     * otherwise 0 means a plain attack. For example, mp 40 against a first cost of 30 qualifies,
     * since 40 - 30 = 10 > 0.
     */
    private static int chooseSkill() {
        int skill = 0;
        for (int i = 0; i < BattleDataTables.skillCosts.length; ++i) {
            if (GameCanvas.currentUnit.mp - BattleDataTables.skillCosts[i] > 0 && GameCanvas.currentUnit.skillLevels[i] <= GameCanvas.currentUnit.level && i != 1) {
                if (4 < randomBetween(1, 10)) {
                    skill = BattleDataTables.skillIds[i];
                }
                return skill;
            }
        }
        return 0;
    }
    
    /**
     * Returns the active unit in activeLayer nearest the cursor, or null if none is active.
     * Distances of 1000 or more are never chosen.
     */
    private static Figure findNearestUnit() {
        Figure unit = null;
        int bestDistance = 1000;
        for (int i = 0; i < GameCanvas.activeLayer.size(); ++i) {
            final Figure unit2 = (Figure) GameCanvas.activeLayer.elementAt(i);
            if (unit2.active) {
                final int n2 = distance(GameCanvas.cursorCol, unit2.col, GameCanvas.cursorRow, unit2.row);
                if (n2 < bestDistance && unit2.active) {
                    bestDistance = n2;
                    unit = unit2;
                }
            }
        }
        return unit;
    }
    
    // Computer-controlled turn: pick a skill or attack target, otherwise move towards the nearest enemy
    private void updateTurn() {
        // A pending message holds back the computer's turn until the panel closes.
        if (GameCanvas.messagePending) {
            return;
        }
        // Only the computer side is driven here. handleInput returns during that side's turn.
        if (!GameCanvas.activeLayer.enemySide) {
            return;
        }
        // In this loop a unit that is not active has finished its part of the turn. finishedUnitCount
        // counts finished units, and once it passes the last index of activeLayer the turn goes to
        // the other side.
        if (!GameCanvas.currentUnit.active) {
            this.replanNeeded = true;
            ++this.finishedUnitCount;
            if (this.finishedUnitCount > GameCanvas.activeLayer.size() - 1) {
                // When the turn passes, the cursor and the info panel move to the first unit of
                // the player side.
                if (GameCanvas.enemyLayer.size() != 0) {
                    final Figure unit = (Figure) GameCanvas.enemyLayer.elementAt(0);
                    GameCanvas.cursorCol = unit.col;
                    GameCanvas.cursorRow = unit.row;
                    GameCanvas.lastPiece = unit;
                    GameCanvas.hasTarget = true;
                }
                if (this.path.size() != 0) {
                    this.path.removeAllElements();
                }
                this.finishedUnitCount = 0;
                advanceTurnOrder();
                ++GameCanvas.round;
                // setMessage opens the round banner, and player input waits until that dialog is
                // closed.
                setMessage("第 " + GameCanvas.round + " 回合");
                return;
            }
            // statusTurns only counts down while it is zero or more. Going below zero switches the
            // unit's moveRange once: to 5 for categories 3 and 6, to 4 for every other category.
            if (GameCanvas.currentUnit.statusTurns >= 0) {
                --GameCanvas.currentUnit.statusTurns;
                if (GameCanvas.currentUnit.statusTurns < 0) {
                    if (GameCanvas.currentUnit.category != 3 && GameCanvas.currentUnit.category != 6) {
                        GameCanvas.currentUnit.moveRange = 4;
                    }
                    else {
                        GameCanvas.currentUnit.moveRange = 5;
                    }
                }
            }
            // The next unit to act is the active unit nearest the cursor. It can be null once every
            // unit in activeLayer has acted.
            GameCanvas.currentUnit = findNearestUnit();
        }
        else {
            // Planning happens on one frame and then returns. Later frames carry out aiPlan until
            // the unit becomes inactive.
            if (this.replanNeeded) {
                this.replanNeeded = false;
                if (GameCanvas.candidates.size() > 0) {
                    GameCanvas.candidates.removeAllElements();
                }
                GameCanvas.actionType = 0;
                // Skill index 1 is tried first and marked with actionType 2. chooseSkill skips that
                // index so it is never picked twice. Here "affordable" means mp stays
                // above zero after paying the cost.
                if (GameCanvas.currentUnit.mp - BattleDataTables.skillCosts[1] > 0 && GameCanvas.currentUnit.skillLevels[1] <= GameCanvas.currentUnit.level) {
                    GameCanvas.actionType = 2;
                    // Heal search: scanForTargets(false) collects wounded allies within reach.
                    scanForTargets(false);
                }
                // The skill search is a fallback: it only runs when the skill-1 search found no
                // candidate tiles. actionType may be 0 here, which means a plain attack search.
                if (GameCanvas.candidates.size() == 0) {
                    GameCanvas.actionType = chooseSkill();
                    // scanForTargets(true) collects enemies within reach of the move plus the
                    // range of the chosen action.
                    scanForTargets(true);
                }
                if (GameCanvas.candidates.size() > 0) {
                    // A visionRange of 36 is widened to 400 the first time the unit finds a
                    // target, so it keeps chasing from then on.
                    if (GameCanvas.currentUnit.visionRange == 36) {
                        GameCanvas.currentUnit.visionRange = 400;
                    }
                    // Sets target and targetCol/targetRow from candidates.
                    chooseTargetUnit();
                    // A type-3 script event bound to this unit fires before it acts. The slot is
                    // marked -1 and unbound, and replanNeeded forces a fresh plan on the next
                    // frame, because the event may have changed the map.
                    if (GameCanvas.currentUnit.slot != -1 && ScriptPlayer.optionTable[GameCanvas.currentUnit.slot][1] == 3) {
                        ScriptPlayer.jumpToScript(ScriptPlayer.optionTable[GameCanvas.currentUnit.slot][3]);
                        scriptPlayer.run();
                        ScriptPlayer.optionTable[GameCanvas.currentUnit.slot][0] = -1;
                        GameCanvas.currentUnit.slot = -1;
                        this.replanNeeded = true;
                        return;
                    }
                    // Picks bestCol/bestRow among the cells of the action's pattern around the
                    // target.
                    chooseMoveTarget();
                    // aiPlan 2 attacks from the tile the unit stands on. aiPlan 3 moves to
                    // bestCol/bestRow first.
                    if (GameCanvas.bestCol == GameCanvas.currentUnit.col && GameCanvas.bestRow == GameCanvas.currentUnit.row) {
                        this.aiPlan = 2;
                    }
                    else {
                        this.aiPlan = 3;
                    }
                    return;
                }
                // No target could be reached this turn, so aiPlan 1 walks towards the nearest
                // enemy within visionRange. 500 is larger than any distance on the map.
                int n = 500;
                int col = GameCanvas.currentUnit.col;
                int row = GameCanvas.currentUnit.row;
                this.aiPlan = 1;
                for (int i = 0; i < GameCanvas.enemyLayer.size(); ++i) {
                    final Figure unit2 = (Figure) GameCanvas.enemyLayer.elementAt(i);
                    final int distance = distance(GameCanvas.currentUnit.col, unit2.col, GameCanvas.currentUnit.row, unit2.row);
                    // These two stage-specific rules cap visionRange at 200 after a set round. They
                    // are inside the loop, so they apply only when enemyLayer has at least one
                    // unit.
                    if (GameCanvas.stageIndex == 5 && GameCanvas.round > 5) {
                        GameCanvas.currentUnit.visionRange = 200;
                    }
                    if (GameCanvas.stageIndex == 11 && GameCanvas.round > 20) {
                        GameCanvas.currentUnit.visionRange = 200;
                    }
                    if (distance < GameCanvas.currentUnit.visionRange) {
                        if (GameCanvas.currentUnit.slot != -1 && ScriptPlayer.optionTable[GameCanvas.currentUnit.slot][1] == 3) {
                            ScriptPlayer.jumpToScript(ScriptPlayer.optionTable[GameCanvas.currentUnit.slot][3]);
                            scriptPlayer.run();
                            ScriptPlayer.optionTable[GameCanvas.currentUnit.slot][0] = -1;
                            GameCanvas.currentUnit.slot = -1;
                            this.replanNeeded = true;
                            return;
                        }
                        if (distance < n) {
                            n = distance;
                            col = unit2.col;
                            row = unit2.row;
                        }
                    }
                }
                int n2 = 500;
                // If no enemy is in range, the target stays at the unit's own tile and the walk in
                // aiPlan 1 goes nowhere.
                if (col == GameCanvas.currentUnit.col && row == GameCanvas.currentUnit.row) {
                    GameCanvas.bestRow = GameCanvas.currentUnit.row;
                    GameCanvas.bestCol = GameCanvas.currentUnit.col;
                    return;
                }
                if (GameCanvas.currentUnit.visionRange == 36) {
                    GameCanvas.currentUnit.visionRange = 400;
                }
                // Picks the open cell (rangeMap not -1 and not occupied) nearest the target. The
                // target's own cell is normally occupied by the enemy on it, so this lands next to
                // it. Ties keep the first cell in row-major order.
                for (int j = 0; j < GameCanvas.mapHeight; ++j) {
                    for (int k = 0; k < GameCanvas.mapWidth; ++k) {
                        if (GameCanvas.rangeMap[j][k] != -1) {
                            if (!GameCanvas.activeLayer.occupied[j][k]) {
                                final int distance2 = distance(k, col, j, row);
                                if (distance2 < n2) {
                                    n2 = distance2;
                                    GameCanvas.bestRow = j;
                                    GameCanvas.bestCol = k;
                                }
                            }
                        }
                    }
                }
                return;
            }
            switch (this.aiPlan) {
                case 1: {
                    updateAiMove(GameCanvas.bestCol, GameCanvas.bestRow);
                    break;
                }
                case 2: {
                    updateAiAttackInPlace();
                    break;
                }
                case 3: {
                    updateAiMoveAndAttack(GameCanvas.bestCol, GameCanvas.bestRow);
                    break;
                }
            }
        }
    }
    
    /**
     * Drops references to the map, layers, sprites and effects so they can be collected. Each
     * effect is released before its entry is cleared. Afterwards activeLayer and enemyLayer are
     * null, so updateTurn and render must not run until a scene is loaded again.
     */
    private static void releaseResources() {
        GameCanvas.bgImage = null;
        GameCanvas.effects = null;
        GameCanvas.candidates = null;
        GameCanvas.storyLines = null;
        GameCanvas.cellBytes = null;
        GameCanvas.rangeMap = null;
        GameCanvas.targetReach = null;
        GameCanvas.baseTiles = null;
        GameCanvas.overlayTiles = null;
        GameCanvas.freedIds = null;
        GameCanvas.hasTarget = false;
        for (int i = 0; i < GameCanvas.playerLayer.size(); ++i) {
            GameCanvas.playerLayer.elementAt(i);
        }
        for (int j = 0; j < GameCanvas.computerLayer.size(); ++j) {
            GameCanvas.computerLayer.elementAt(j);
        }
        GameCanvas.playerLayer = null;
        GameCanvas.computerLayer = null;
        GameCanvas.activeLayer = null;
        GameCanvas.enemyLayer = null;
        for (int k = 0; k < Sprite.spriteCount; ++k) {
            Sprite.sprites[k] = null;
            Sprite.drawOrder[k] = null;
        }
        for (int l = 0; l < Renderer.count; ++l) {
            if (Renderer.renderers[l] != null) {
                Renderer.renderers[l].release();
                Renderer.renderers[l] = null;
            }
        }
    }
    
    /**
     * Starts the other side's turn. Every unit on both layers is marked active, its sprite's flipY
     * cleared and looping set again and put into the move animation before the layers are swapped.
     */
    private void advanceTurnOrder() {
        Sprite.sprites[0].setAnimation(0, true);
        for (int i = 0; i < GameCanvas.activeLayer.size(); ++i) {
            final Figure unit = (Figure) GameCanvas.activeLayer.elementAt(i);
            unit.active = true;
            Sprite.sprites[unit.index].flipY = false;
            Sprite.sprites[unit.index].looping = true;
            setMoveAnimation(unit.index);
        }
        for (int j = 0; j < GameCanvas.enemyLayer.size(); ++j) {
            final Figure unit2 = (Figure) GameCanvas.enemyLayer.elementAt(j);
            unit2.active = true;
            Sprite.sprites[unit2.index].flipY = false;
            Sprite.sprites[unit2.index].looping = true;
            setMoveAnimation(unit2.index);
        }
        // A new currentUnit is only chosen when control passes to computerLayer. When control returns to
        // playerLayer, currentUnit is left as it was.
        if (GameCanvas.activeLayer == GameCanvas.playerLayer) {
            GameCanvas.activeLayer = GameCanvas.computerLayer;
            GameCanvas.enemyLayer = GameCanvas.playerLayer;
            GameCanvas.currentUnit = findNearestUnit();
        }
        else {
            GameCanvas.activeLayer = GameCanvas.playerLayer;
            GameCanvas.enemyLayer = GameCanvas.computerLayer;
        }
    }

    // ========== 战斗AI ==========

    /**
     * 在目标周围选择最佳的移动格子
     */
    private void chooseMoveTarget() {
        // Starts at 0 with a >= test, so any legal cell can win, even one that scores 0, and ties
        // go to the later offset. If no cell passes, bestCol/bestRow keep their old values.
        int bestScore = 0;
        for (int j = 0; j < neighborOffsets.length; j += 2) {
            // Bounds are checked before indexing rangeMap, so offsets that fall off the map
            // are skipped.
            if (targetRow + neighborOffsets[j + 1] >= 0 && targetCol + neighborOffsets[j] >= 0
                    && targetRow + neighborOffsets[j + 1] < mapHeight && targetCol + neighborOffsets[j] < mapWidth
                    && rangeMap[targetRow + neighborOffsets[j + 1]][targetCol + neighborOffsets[j]] > -1) {
                int score = 0;
                // distance here is called as distance(dy, 0, dx, 0), which for these small offsets
                // returns dx*dx + dy*dy. So any offset other than a straight neighbour earns 5,
                // for example (1, 1), which gives 2.
                if (distance(neighborOffsets[j + 1], 0, neighborOffsets[j], 0) > 1) {
                    score += 5;
                }
                // The target's cell goes first and the candidate cell second. Scores: exactly 100
                // adds 15, 51..69 adds 5 and 71..99 adds 6, while 50, 70 or anything below 50 adds
                // nothing.
                computeHitChance(targetCol, targetRow, targetCol + neighborOffsets[j], targetRow + neighborOffsets[j + 1]);
                if (hitChance == 100) {
                    score += 15;
                } else {
                    if (hitChance > 50 && hitChance < 70) {
                        score += 5;
                    }
                    if (hitChance > 70) {
                        score += 6;
                    }
                }
                // 只能停在空格子或自己原来的位置
                if (score >= bestScore && (targetRow + neighborOffsets[j + 1] == currentUnit.row
                        && targetCol + neighborOffsets[j] == currentUnit.col
                        || !activeLayer.occupied[targetRow + neighborOffsets[j + 1]][targetCol + neighborOffsets[j]])) {
                    bestScore = score;
                    bestCol = targetCol + neighborOffsets[j];
                    bestRow = targetRow + neighborOffsets[j + 1];
                }
            }
        }
    }

    /**
     * 计算两点之间的距离
     */
    private static int distance(int x1, int x2, int y1, int y2) {
        // integerSqrt returns its argument unchanged for inputs below 768, so small distances come
        // back squared. A 3 by 4 offset gives 25, and callers compare against limits such as 36
        // and 400 on that scale.
        return integerSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * 选择最佳攻击目标
     */
    private static void chooseTargetUnit() {
        // Starts at 0 and uses >=, so the last candidate among equal scores wins, and a target is
        // always set when candidates is not empty.
        int bestTargetScore = 0;
        for (int j = 0; j < candidates.size(); j++) {
            Figure candidate = (Figure) candidates.elementAt(j);
            int targetScore = 0;

            // 优先攻击HP低的目标
            if (candidate.hp < 50) {
                targetScore += 10;
            }
            if (candidate.hp < 100) {
                targetScore += 5;
            }

            // A candidate with characterId 1 gets its bonus only when randomBetween(1, 10) returns more
            // than 3.
            if (candidate.characterId == 1 && 3 < randomBetween(1, 10)) {
                targetScore += 10;
            }

            if (targetScore >= bestTargetScore) {
                bestTargetScore = targetScore;
                targetCol = candidate.col;
                targetRow = candidate.row;
                target = candidate;
            }
        }
    }

    /**
     * 找出移动后可作用到的单位
     * @param attackMode true 为寻找敌人，false 为寻找需要恢复的友军
     */
    private void scanForTargets(boolean attackMode) {
        // Attack mode looks at enemyLayer, and heal mode at activeLayer.
        Grid team = attackMode ? enemyLayer : activeLayer;
        // Clears targetReach before marking.
        for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
                targetReach[i][j] = false;
            }
        }
        // The move range comes first so that the loop below can test each reachable cell, and
        // neighborOffsets then follows the current actionType.
        computeMoveRange(currentUnit);
        selectRangeOffsets();
        for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
                // A cell counts if the unit can reach it and no unit of its own side stands there,
                // or if it is the unit's own cell. That cell and every in-bounds cell of the
                // pattern around it are marked.
                if (rangeMap[i][j] != -1
                        && (!activeLayer.occupied[i][j] || currentUnit.col == j && currentUnit.row == i)) {
                    targetReach[i][j] = true;
                    for (int u = 0; u < neighborOffsets.length; u += 2) {
                        if (i + neighborOffsets[u + 1] >= 0 && j + neighborOffsets[u] >= 0
                                && i + neighborOffsets[u + 1] < mapHeight && j + neighborOffsets[u] < mapWidth) {
                            targetReach[i + neighborOffsets[u + 1]][j + neighborOffsets[u]] = true;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
                if (targetReach[i][j]) {
                    for (int u = 0; u < team.size(); u++) {
                        Figure unit;
                        if ((unit = (Figure) team.elementAt(u)).col == j && unit.row == i
                                && Sprite.sprites[unit.index].active) {
                            if (attackMode) {
                                // Appends without clearing, so the caller must empty
                                // candidates first. Only the first living unit on each cell
                                // is taken.
                                candidates.addElement(unit);
                                break;
                            }
                            // An ally is a heal target only below two thirds of getHp() and below a
                            // random roll. For example, with getHp() 300 and hp 150, it is chosen
                            // only when the roll exceeds 150.
                            if (unit.hp < unit.getHp() * 2 / 3 && unit.hp < randomBetween(1, unit.getHp())) {
                                candidates.addElement(unit);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * AI：移动到指定格子后发动攻击
     */
    private void updateAiMoveAndAttack(int col, int row) {
        // Step 1, state 0: bring the cursor onto the unit and show the unit in the info panel.
        if (state == 0 && currentUnit.active && (cursorCol != currentUnit.col || cursorRow != currentUnit.row)) {
            cursorCol = currentUnit.col;
            cursorRow = currentUnit.row;
            lastPiece = currentUnit;
            hasTarget = true;
        }
        // Runs only after the anim and move pixel positions sit exactly on 24-pixel tile
        // boundaries, which means the camera has stopped sliding.
        if (state == 0 && currentUnit.active && cursorCol == currentUnit.col && cursorRow == currentUnit.row
                && animPixelX - animCol * 24 == 0 && animPixelY - animRow * 24 == 0
                && movePixelX - moveCol * 24 == 0 && movePixelY - moveRow * 24 == 0) {
            if (tapToggle) {
                tapToggle = false;
                return;
            }
            tapToggle = true;
            setSubState(1);
            lastCol = cursorCol;
            lastRow = cursorRow;
            computeMoveRange(currentUnit);
        }
        // Step 3, state 1: put the cursor on the destination. clampCursor builds the path to it.
        if (!awaitingMove && state == 1 && currentUnit.active && state != 2) {
            cursorCol = col;
            cursorRow = row;
            clampCursor();
            awaitingMove = true;
        }
        // Step 4: once the view has settled, start the walk in state 2. paintScene moves the unit
        // and, because this is the computer side, switches to state 4 and aims at target on
        // arrival.
        if (awaitingMove && state != 2 && currentUnit.active
                && animPixelX - animCol * 24 == 0 && animPixelY - animRow * 24 == 0
                && movePixelX - moveCol * 24 == 0 && movePixelY - moveRow * 24 == 0) {
            if (tapToggle) {
                tapToggle = false;
                return;
            }
            tapToggle = true;
            awaitingMove = false;
            cursorCol = currentUnit.col;
            cursorRow = currentUnit.row;
            pixelX = currentUnit.col * 24;
            pixelY = currentUnit.row * 24;
            setSubState(2);
            Sprite.sprites[0].active = false;
        }
        // Waits more than 1000 ms in state 4. Then it places the effect sprite (1 for a plain
        // attack, 2 for the rest) on the target and hides sprite 0.
        if (state == 4 && stateTimer > 1000L) {
            setSubState(5);
            stateTimer = 0L;
            int effectActor = actionType == 0 ? 1 : 2;
            Sprite.sprites[effectActor].active = true;
            Sprite.sprites[effectActor].looping = false;
            playActionEffect(effectActor);
            Sprite.sprites[effectActor].x = Sprite.sprites[target.index].x;
            Sprite.sprites[effectActor].y = Sprite.sprites[target.index].y;
            Sprite.sprites[currentUnit.index].looping = false;
            setActionAnimation(currentUnit.index);
            Sprite.sprites[0].active = false;
        }
    }

    /**
     * 按行动类型设置效果动画
     */
    private void playActionEffect(int actorId) {
        // Only a plain attack starts the hit effect. Types with no branch here keep the sprite's
        // current animation.
        if (actionType == 0) {
            Sprite.sprites[actorId].setAnimation(0, true);
            rollAttack();
        }
        if (actionType == 1) {
            Sprite.sprites[actorId].setAnimation(1, true);
        }
        if (actionType == 2 || actionType == 13 || actionType == 4 || actionType == 3) {
            Sprite.sprites[actorId].setAnimation(0, true);
        }
        if (actionType == 5) {
            Sprite.sprites[actorId].setAnimation(5, true);
        }
        if (actionType == 7) {
            Sprite.sprites[actorId].setAnimation(4, true);
        }
        if (actionType == 8) {
            Sprite.sprites[actorId].setAnimation(8, true);
        }
        if (actionType == 9) {
            Sprite.sprites[actorId].setAnimation(6, true);
        }
        if (actionType == 10) {
            Sprite.sprites[actorId].setAnimation(7, true);
        }
        if (actionType == 11) {
            Sprite.sprites[actorId].setAnimation(2, true);
        }
        if (actionType == 12) {
            Sprite.sprites[actorId].setAnimation(3, true);
        }
        if (actionType == 6) {
            Sprite.sprites[actorId].setAnimation(9, true);
        }
    }

    /**
     * AI：原地发动攻击
     */
    private void updateAiAttackInPlace() {
        // Step 1: bring the cursor onto the unit before anything else.
        if (state == 0 && currentUnit.active && (cursorCol != currentUnit.col || cursorRow != currentUnit.row)) {
            cursorCol = currentUnit.col;
            cursorRow = currentUnit.row;
        }
        // Step 2: once settled, go straight to aiming (state 4) at target from the current cell.
        if (state == 0 && currentUnit.active
                && animPixelX - animCol * 24 == 0 && animPixelY - animRow * 24 == 0
                && movePixelX - moveCol * 24 == 0 && movePixelY - moveRow * 24 == 0) {
            if (tapToggle) {
                tapToggle = false;
                return;
            }
            tapToggle = true;
            setSubState(4);
            cursorCol = target.col;
            cursorRow = target.row;
            lastPiece = target;
            hasTarget = true;
            // Type 2 always hits. Note that computeHitChance takes the target's cell first and the
            // attacker's cell second.
            if (actionType == 2) {
                Sprite.sprites[0].setAnimation(3, true);
                hitChance = 100;
            } else {
                Sprite.sprites[0].setAnimation(2, true);
                computeHitChance(target.col, target.row, currentUnit.col, currentUnit.row);
            }
            faceCursor();
            stateTimer = 0L;
        }
        // Step 3 is the same as the last step of updateAiMoveAndAttack: after 1000 ms the effect
        // plays on the target.
        if (state == 4 && stateTimer > 1000L) {
            setSubState(5);
            stateTimer = 0L;
            int effectActor = actionType == 0 ? 1 : 2;
            Sprite.sprites[effectActor].active = true;
            Sprite.sprites[effectActor].looping = false;
            playActionEffect(effectActor);
            Sprite.sprites[effectActor].x = Sprite.sprites[target.index].x;
            Sprite.sprites[effectActor].y = Sprite.sprites[target.index].y;
            Sprite.sprites[currentUnit.index].looping = false;
            setActionAnimation(currentUnit.index);
            Sprite.sprites[0].active = false;
        }
    }

    /**
     * AI：只移动到指定格子
     */
    private void updateAiMove(int col, int row) {
        // Moving to the unit's own cell ends its turn at once, unless scriptedMove is set (a scripted move).
        if (col == currentUnit.col && row == currentUnit.row && !scriptedMove) {
            currentUnit.active = false;
            Sprite.sprites[currentUnit.index].flipY = true;
            setIdleAnimation(currentUnit.index);
            setSubState(0);
            Sprite.sprites[0].setAnimation(0, true);
            moveLocked = false;
            Sprite.sprites[0].active = true;
        }
        // Brings the cursor onto the unit first, as the other plans do.
        if (state == 0 && (cursorCol != currentUnit.col || cursorRow != currentUnit.row)) {
            cursorCol = currentUnit.col;
            cursorRow = currentUnit.row;
            lastPiece = currentUnit;
            hasTarget = true;
        }
        // Once settled, enter state 1 with the move range computed and the cursor on the
        // destination, which builds the path.
        if (state == 0 && currentUnit.active && cursorCol == currentUnit.col && cursorRow == currentUnit.row
                && animPixelX - animCol * 24 == 0 && animPixelY - animRow * 24 == 0
                && movePixelX - moveCol * 24 == 0 && movePixelY - moveRow * 24 == 0) {
            if (tapToggle) {
                tapToggle = false;
                return;
            }
            tapToggle = true;
            setSubState(1);
            lastCol = cursorCol;
            lastRow = cursorRow;
            computeMoveRange(currentUnit);
            cursorCol = col;
            cursorRow = row;
            clampCursor();
            awaitingMove = true;
        }
        // Unlike the attack plan, the walk starts in the same call that set awaitingMove, without
        // waiting for the view to settle.
        if (awaitingMove && state != 2 && currentUnit.active) {
            awaitingMove = false;
            cursorCol = currentUnit.col;
            cursorRow = currentUnit.row;
            pixelX = currentUnit.col * 24;
            pixelY = currentUnit.row * 24;
            setSubState(2);
            Sprite.sprites[0].active = false;
        }
        // paintScene sets state 4 when the walk ends. A normal move ends the unit's turn. A
        // scripted move places the sprite on its cell, gives it animation 3 and asks render to
        // resume the script.
        if (state == 4) {
            if (!scriptedMove) {
                currentUnit.active = false;
                Sprite.sprites[currentUnit.index].flipY = true;
                setIdleAnimation(currentUnit.index);
                setSubState(0);
                Sprite.sprites[0].setAnimation(0, true);
                moveLocked = false;
            } else {
                setSubState(0);
                moveLocked = false;
                scriptedMove = false;
                Sprite.sprites[currentUnit.index].x = currentUnit.col * 24 + 12;
                Sprite.sprites[currentUnit.index].y = currentUnit.row * 24 + 24;
                Sprite.sprites[currentUnit.index].setAnimation(3, true);
                Sprite.sprites[0].setAnimation(0, true);
                scriptResumePending = true;
            }
            Sprite.sprites[0].active = true;
        }
    }

    /**
     * 结算并显示行动结果，处理击败与升级
     */
    private void updateActionResult() {
        if (messagePending) {
            // Nothing moves forward while messagePending is set.
            return;
        }
        if (state == 5) {
            // Effect sprite 1 plays plain attacks and sprite 2 everything else. Its finished flag
            // marks the end of the effect.
            int effectActor = actionType == 0 ? 1 : 2;
            // attackStarted makes sure the value is worked out only once, on the first call after
            // the effect animation ends.
            if (Sprite.sprites[effectActor].finished && !attackStarted) {
                attackStarted = true;
                Sprite.sprites[effectActor].active = false;
                stateTimer = 0L;
                if (actionType == 0) {
                    // In this mode the attack deals 0, wipes the target's block and gives exp to
                    // the target, not to the attacker.
                    if (attackMissed) {
                        damage = 0;
                        target.block = 0;
                        target.exp = target.exp + 4;
                        if (currentUnit.level > target.level) {
                            target.exp = target.exp + (currentUnit.level - target.level) * 2;
                        }
                    } else {
                        if (!attackFromBehind) {
                            // Integer division runs left to right, so a strength of 25 adds 25 /
                            // 10 * 3 / 2 = 3, and anything below 10 adds nothing.
                            target.block = target.block + target.strength / 10 * 3 / 2;
                        }
                        int power;
                        // Example: attack 30, level 2, attackGrowth 3, target defence 15 and
                        // defenseGrowth 2 give power 20 + 6 - (5 + 4) = 17, and damage 2 + 15 + 17
                        // * 2 / 3 = 28.
                        if ((power = currentUnit.attack * 2 / 3 + currentUnit.level * currentUnit.attackGrowth
                                - (target.defense / 3 + currentUnit.level * currentUnit.defenseGrowth)) < 0) {
                            power = 0;
                        }
                        damage = currentUnit.level + 15 + power * 2 / 3;
                        currentUnit.exp = currentUnit.exp + 6;
                        if (target.level > currentUnit.level) {
                            currentUnit.exp = currentUnit.exp + (target.level - currentUnit.level) * 2;
                        }
                    }
                } else {
                    // Any action other than the plain attack gives the user 6 exp, plus 2 for each
                    // level the target is above it.
                    currentUnit.exp = currentUnit.exp + 6;
                    if (target.level > currentUnit.level) {
                        currentUnit.exp = currentUnit.exp + (target.level - currentUnit.level) * 2;
                    }
                }
                // The checks below run in order and each overwrites damage. Plain attack
                // (type 0) matches none of them, so it keeps the value set above.
                if (actionType == 1) {
                    damage = currentUnit.level * currentUnit.intellectGrowth + 25;
                }
                if (actionType == 5 || actionType == 10 || actionType == 9 || actionType == 6 || actionType == 8) {
                    damage = currentUnit.level * 5 + 30;
                }
                if (actionType == 11) {
                    damage = 25;
                }
                if (actionType == 12) {
                    damage = 30;
                }
                if (actionType == 7) {
                    damage = currentUnit.level * 5;
                }
                if (actionType == 13) {
                    damage = currentUnit.getHp() * 2 / 3;
                }
                if (actionType == 2 || actionType == 4) {
                    damage = currentUnit.getHp() / 3;
                }
                if (actionType == 3) {
                    damage = currentUnit.getMp();
                }
            }
            // For the first 1000 ms the number floats up over the target. After that the value is
            // applied once.
            if (attackStarted) {
                int nextOffset;
                if (stateTimer < 1000L) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    String text = new StringBuffer().append(damage).toString();
                    screenGraphics.setFont(largeFont);
                    // Screen position: 3 px into the target's column and half a cell above its
                    // row, raised by damageTextRise.
                    int textX = target.col * 24 + 3 - cameraX;
                    int textY = (target.row - 1) * 24 + 12 + damageTextRise - cameraY;
                    // Types that harm the target use one colour pair and the other types use
                    // another.
                    if (actionType == 0 || actionType == 1 || actionType == 5 || actionType == 6 || actionType == 7
                            || actionType == 8 || actionType == 9 || actionType == 10 || actionType == 12) {
                        drawOutlinedText(screenGraphics, text, smallFont, textX, textY, 15724288, 13570064, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawOutlinedText(screenGraphics, text, smallFont, textX, textY, 6283247, 16191, Graphics.TOP | Graphics.LEFT);
                    }
                    nextOffset = damageTextRise - 1;
                } else {
                    if (actionType == 0 || actionType == 1 || actionType == 5 || actionType == 6 || actionType == 7
                            || actionType == 8 || actionType == 9 || actionType == 10) {
                        // Only these types lower hp. The damage has no floor here, so hp may go
                        // below 0.
                        target.hp = target.hp - damage;
                    }
                    if (actionType == 11) {
                        target.block = target.block + damage;
                    }
                    if (actionType == 12) {
                        target.block = target.block - damage;
                    }
                    // The block clamp to [-100, 100] runs for every action type, not only 11 and
                    // 12.
                    if (target.block > 100) {
                        target.block = 100;
                    }
                    if (target.block < -100) {
                        target.block = -100;
                    }
                    if (actionType == 7) {
                        target.statusTurns = 2;
                        target.moveRange = 2;
                    }
                    if (actionType == 2 || actionType == 13 || actionType == 4) {
                        // Healing is capped at getHp(), but damage has no floor here. Any hp of 0 or
                        // less counts as a defeat below.
                        target.hp = target.hp + damage;
                        if (target.hp > target.getHp()) {
                            target.hp = target.getHp();
                        }
                        // Type 4 uses itemCounts[0] and type 3 uses itemCounts[1]. Types 0, 3 and 4
                        // cost no MP.
                        if (actionType == 4) {
                            itemCounts[0] = itemCounts[0] - 1;
                        }
                    }
                    if (actionType == 3) {
                        target.mp = target.mp + damage;
                        if (target.mp > target.getMp()) {
                            target.mp = target.getMp();
                        }
                        itemCounts[1] = itemCounts[1] - 1;
                    }
                    if (actionType == 2 || actionType == 1 || actionType == 5 || actionType == 6 || actionType == 7
                            || actionType == 8 || actionType == 9 || actionType == 13 || actionType == 12
                            || actionType == 11 || actionType == 10) {
                        // Skill types pay the cost of the learned skill at selectedSkill, with mp
                        // floored at 0.
                        currentUnit.mp = currentUnit.mp - learnedSkillCost(selectedSkill);
                        if (currentUnit.mp < 0) {
                            currentUnit.mp = 0;
                        }
                    }
                    // On a defeat the unit leaves enemyLayer, its cell is freed and its sprite
                    // blinks out in state 8. The attacker gains 15 exp, plus 4 for each level the
                    // target is above it.
                    if (target.hp <= 0) {
                        hasTarget = false;
                        if (activeLayer.enemySide) {
                            // Each defeat recorded here uses three bytes: type, level and exp. The
                            // byte cast wraps values above 127, and the array needs three free
                            // slots per defeat by the enemy side.
                            saveBuffer[saveIndex] = (byte) target.characterId;
                            saveIndex++;
                            saveBuffer[saveIndex] = (byte) target.level;
                            saveIndex++;
                            saveBuffer[saveIndex] = (byte) target.exp;
                            saveIndex++;
                        }
                        if (target.characterId == 1) {
                            leaderKilled = true;
                        }
                        enemyLayer.removeElement(target);
                        // freedIds needs one free slot for every unit removed in a stage.
                        freedIds[freedCount] = target.index;
                        freedCount++;
                        // The cell is freed only after the unit leaves enemyLayer, so later
                        // scans see it as empty.
                        enemyLayer.occupied[target.row][target.col] = false;
                        defeatBlinking = true;
                        stateTimer = 0L;
                        currentUnit.exp = currentUnit.exp + 15;
                        if (target.level >= currentUnit.level) {
                            currentUnit.exp = currentUnit.exp + (target.level - currentUnit.level) * 4;
                        }
                        // 击败单位时触发的剧情事件
                        if (target.slot != -1 && ScriptPlayer.optionTable[target.slot][1] == 2) {
                            ScriptPlayer.jumpToScript(ScriptPlayer.optionTable[target.slot][3]);
                            scriptPlayer.run();
                            ScriptPlayer.optionTable[target.slot][0] = -1;
                            target.slot = -1;
                            setSubState(8);
                            attackStarted = false;
                            damageTextRise = 0;
                            return;
                        }
                    }
                    setSubState(8);
                    attackStarted = false;
                    nextOffset = 0;
                }
                damageTextRise = nextOffset;
            }
        }
        if (state == 8) {
            if (defeatBlinking) {
                if (stateTimer > 70L) {
                    Sprite blinkingActor;
                    boolean visible;
                    // Each toggle flips the target sprite's visibility.
                    if (!Sprite.sprites[target.index].active) {
                        blinkingActor = Sprite.sprites[target.index];
                        visible = true;
                    } else {
                        blinkingActor = Sprite.sprites[target.index];
                        visible = false;
                    }
                    // Toggles visibility once every 70 ms. The ninth toggle pushes blinkToggles past
                    // 8, so a sprite that starts visible ends hidden.
                    blinkingActor.active = visible;
                    blinkToggles++;
                    stateTimer = 0L;
                    if (blinkToggles > 8) {
                        defeatBlinking = false;
                        return;
                    }
                }
            } else {
                // Blinking is over: the action is cleared and the cursor shows again on the acting
                // unit.
                blinkToggles = 0;
                actionType = 0;
                Sprite.sprites[0].active = true;
                cursorCol = currentUnit.col;
                cursorRow = currentUnit.row;
                // Level-up needs exp above 100, not equal to it, and only one level is gained per
                // result. If both units level up, sprite 3 ends up on the target.
                if (currentUnit.exp > 100) {
                    currentUnit.level = currentUnit.level + 1;
                    currentUnit.exp = currentUnit.exp - 100;
                    currentUnit.recalculate();
                    Sprite.sprites[3].active = true;
                    Sprite.sprites[3].looping = false;
                    Sprite.sprites[3].setAnimation(0, true);
                    Sprite.sprites[3].x = Sprite.sprites[currentUnit.index].x;
                    Sprite.sprites[3].y = Sprite.sprites[currentUnit.index].y;
                }
                if (target.exp > 100) {
                    target.level = target.level + 1;
                    target.exp = target.exp - 100;
                    target.recalculate();
                    Sprite.sprites[3].active = true;
                    Sprite.sprites[3].looping = false;
                    Sprite.sprites[3].setAnimation(0, true);
                    Sprite.sprites[3].x = Sprite.sprites[target.index].x;
                    Sprite.sprites[3].y = Sprite.sprites[target.index].y;
                }
                // A computer unit ends its turn here. A player unit moves on to state 9 to pick
                // its facing.
                if (activeLayer.enemySide) {
                    stateTimer = 0L;
                    currentUnit.active = false;
                    Sprite.sprites[currentUnit.index].flipY = true;
                    setIdleAnimation(currentUnit.index);
                    setSubState(0);
                    moveLocked = false;
                    Sprite.sprites[0].setAnimation(0, true);
                    // On the enemy side, a defeated unit with characterId 1 ends the stage once the acting
                    // unit's turn has been closed. The other side moves on to state 9 with
                    // actionLocked set.
                    if (leaderKilled) {
                        setupTransition(false, 0);
                        returning = true;
                        stateTimer = 0L;
                        return;
                    }
                } else {
                    setSubState(9);
                    actionLocked = true;
                    Sprite.sprites[0].setAnimation(4, true);
                }
            }
        }
    }

    /**
     * 载入已学会技能中第 index 个的说明文字
     */
    private static void loadSkillDescription(int index) {
        int shown = 0;
        for (int i = 0; i < BattleDataTables.skillEffectTexts.length; i++) {
            // index counts only learned skills, those with skillLevels[i] <= level. If index is
            // past the last learned skill, detailLines is left as it was.
            if (currentUnit.skillLevels[i] <= currentUnit.level) {
                if (shown == index) {
                    // Skill 0 shows the same figure as action type 1, level * intellectGrowth + 25.
                    // Skills 2, 3, 5, 6 and 7 show level * 5 + 30. The rest use the fixed
                    // description.
                    detailLines = wrapText(i == 0
                            ? new StringBuffer("\u7ed9\u654c\u65b9").append(currentUnit.level * currentUnit.intellectGrowth + 25)
                            .append("\u70b9\u4f24\u5bb3").toString()
                            : i != 2 && i != 3 && i != 5 && i != 6 && i != 7 ? BattleDataTables.skillEffectTexts[i]
                            : new StringBuffer("\u7ed9\u654c\u65b9").append(currentUnit.level * 5 + 30)
                            .append("\u70b9\u4f24\u5bb3").toString(), 80, smallFont, 'A');
                    return;
                }
                shown++;
            }
        }
    }

    /**
     * Paints the overlays above the map: the unit info panel, the item and skill menus, the
     * hit-chance box and the action ring around currentUnit. Panels are placed away from the unit
     * being shown.
     */
    private void paintPanels() {
        // The info panel goes at the top (y0 0) and the hit box at the bottom (y1 188), unless the
        // cursor is in the view's top two rows, which swaps them. The hit box sits on the right (x
        // 144) unless the cursor is right of view column 4.
        int y0 = 0;
        int y1 = 188;
        int x = animCol > 4 ? 16 : 144;
        if (animRow < 2) {
            y0 = 170;
            y1 = 0;
        }
        if (hasTarget) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(5141617);
            screenGraphics.fillRect(0, y0, 176, 50);
            screenGraphics.setClip(0, 0, 176, 220);
            if (lastPiece != null) {
                Sprite.sprites[lastPiece.index].draw(
                    screenGraphics, 15, y0 + 32, 5
                );
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(16777215);
                screenGraphics.setFont(smallFont);
                screenGraphics.drawString(lastPiece.name, 30, y0 + 3, Graphics.TOP | Graphics.LEFT);
                drawBitmapText(
                    screenGraphics, 19, y0 + 19, String.valueOf(lastPiece.level), textImage
                );
            } else {
                // Without a lastPiece, sprite 2 is drawn in the portrait spot.
                Sprite.sprites[2].draw(screenGraphics, 15, y0 + 27, 5);
            }
            screenGraphics.setClip(0, 0, 176, 220);
            // The figures are those of lastPiece, so without one only the panel is drawn.
            if (lastPiece != null) {
                screenGraphics.drawString("格档", 105, y0 + 3, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawString(String.valueOf(lastPiece.block), 140, y0 + 5, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawString("生命", 30, y0 + 20, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawString(String.valueOf(lastPiece.hp), 65, y0 + 21, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawString("技能", 105, y0 + 20, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawString(String.valueOf(lastPiece.mp), 140, y0 + 21, Graphics.TOP | Graphics.LEFT);
                // The exp bar is 134 px at 100 exp, so exp 50 fills 67 px.
                int expWidth = (lastPiece.exp * 134) / 100;
                screenGraphics.setColor(11119017);
                screenGraphics.drawRect(30, y0 + 41, 135, 4);
                screenGraphics.setColor(2003199);
                screenGraphics.fillRect(31, y0 + 42, expWidth, 3);
            }
            Renderer.drawRegion(screenGraphics, panelImage, 0, 0, 16, 16, 0, 0, y0);
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 8192, 160, y0
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 16384, 0, y0 + 34
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 24576, 160, y0 + 34
            );
            for (int j = 1; j < 10; j++) {
                Renderer.drawRegion(
                    screenGraphics, panelImage, 16, 0, 16, 16, 0, j * 16, y0
                );
                Renderer.drawRegion(
                    screenGraphics, panelImage, 16, 0, 16, 16, 0, j * 16, y0 + 47
                );
            }
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 16, 16, 16, 0, 0, y0 + 10
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 16, 16, 16, 8192, 160, y0 + 10
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 16, 16, 16, 0, 0, y0 + 20
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 16, 16, 16, 8192, 160, y0 + 20
            );
        }
        // State 6 draws the skill menu unless a dialog, such as a refusal message, is open over
        // it.
        switch (state) {
            case 6:
                if (!dialogOpen) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(5141617);
                    screenGraphics.fillRect(70, 10, 96, 158);
                    Renderer.drawRegion(
                        screenGraphics, panelImage, 0, 0, 16, 16, 0, 70, 10
                    );
                    Renderer.drawRegion(
                        screenGraphics, panelImage, 0, 0, 16, 16, 8192, 150, 10
                    );
                    Renderer.drawRegion(
                        screenGraphics, panelImage, 0, 0, 16, 16, 16384, 70, 152
                    );
                    Renderer.drawRegion(
                        screenGraphics, panelImage, 0, 0, 16, 16, 24576, 150, 152
                    );
                    int k;
                    for (k = 1; k < 5; k++) {
                        Renderer.drawRegion(
                            screenGraphics, panelImage, 16, 0, 16, 16, 0, 48 + k * 16 + 22, 10
                        );
                        Renderer.drawRegion(
                            screenGraphics, panelImage, 16, 0, 16, 16, 0, 48 + k * 16 + 22, 165
                        );
                    }
                    for (k = 1; k < 5; k++) {
                        Renderer.drawRegion(
                            screenGraphics, panelImage, 16, 0, 16, 16, 0, 48 + k * 16 + 22, 10
                        );
                        Renderer.drawRegion(
                            screenGraphics, panelImage, 16, 0, 16, 16, 0, 48 + k * 16 + 22, 165
                        );
                    }
                    for (k = 1; k < 9; k++) {
                        Renderer.drawRegion(
                            screenGraphics, panelImage, 0, 16, 16, 16, 0, 70, 32 + (k * 16) - 22
                        );
                        Renderer.drawRegion(
                            screenGraphics, panelImage, 0, 16, 16, 16, 0, 163, 32 + (k * 16) - 22
                        );
                    }
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(17465);
                    // The highlight counts listed rows, not BattleDataTables entries. Row k is highlighted
                    // at 16 + k*20 and its text is drawn at 18 + k*20.
                    screenGraphics.fillRoundRect(82, 16 + selectedSkill * 20, 72, 20, 7, 7);
                    screenGraphics.setColor(16777215);
                    screenGraphics.setFont(smallFont);
                    k = 0;
                    // only items the unit's level allows are listed
                    for (int l = 0; l < BattleDataTables.skillNames.length; l++) {
                        if (currentUnit.skillLevels[l] > currentUnit.level) {
                            continue;
                        }
                        // Shows how many the unit can afford, using integer division: 250 mp at
                        // cost 60 shows 4. Every listed cost must be nonzero, or this division
                        // throws.
                        screenGraphics.drawString(
                            new StringBuffer()
                                .append(BattleDataTables.skillNames[l])
                                .append("     ")
                                .append(currentUnit.mp / BattleDataTables.skillCosts[l])
                                .toString(),
                            118, 40 + k * 20 - 22, Graphics.TOP | Graphics.HCENTER
                        );
                        k++;
                    }
                    loadSkillDescription(selectedSkill);
                    screenGraphics.setColor(2314573);
                    screenGraphics.fillRect(74, 120, 88, 40);
                    screenGraphics.setColor(16777215);
                    screenGraphics.setFont(smallFont);
                    for (k = 0; k < detailLines.length; k++) {
                        // Anchored bottom-left, line k ends at y 138 + k*lineHeight, inside
                        // the 120..160 detail box.
                        screenGraphics.drawString(
                            detailLines[k], 77, 160 + k * lineHeight - 22, Graphics.BOTTOM | Graphics.LEFT
                        );
                    }
                    Renderer.drawRegion(
                        screenGraphics,
                        arrowImage,
                        14, 0, 14, 12, 0, 161, 207
                    );
                }
                break;
        }
        switch (state) {
            case 7:
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(5141617);
                screenGraphics.fillRect(70, 10, 96, 144);
                Renderer.drawRegion(
                    screenGraphics, panelImage, 0, 0, 16, 16, 0, 70, 10
                );
                Renderer.drawRegion(
                    screenGraphics, panelImage, 0, 0, 16, 16, 8192, 150, 10
                );
                Renderer.drawRegion(
                    screenGraphics, panelImage, 0, 0, 16, 16, 16384, 70, 138
                );
                Renderer.drawRegion(
                    screenGraphics, panelImage, 0, 0, 16, 16, 24576, 150, 138
                );
                int j;
                for (j = 1; j < 5; j++) {
                    Renderer.drawRegion(
                        screenGraphics, panelImage, 16, 0, 16, 16, 0, 48 + j * 16 + 22, 10
                    );
                    Renderer.drawRegion(
                        screenGraphics, panelImage, 16, 0, 16, 16, 0, 48 + j * 16 + 22, 151
                    );
                }
                for (j = 1; j < 8; j++) {
                    Renderer.drawRegion(
                        screenGraphics, panelImage, 0, 16, 16, 16, 0, 70, 32 + (j * 16) - 22
                    );
                    Renderer.drawRegion(
                        screenGraphics, panelImage, 0, 16, 16, 16, 0, 163, 32 + (j * 16) - 22
                    );
                }
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setFont(smallFont);
                screenGraphics.setColor(17465);
                // 38 + m*20 - 22 equals 16 + m*20. This matches the rows drawn below at 18 + m*20
                // anchored at the top edge, horizontally centred at 118, the middle of the 82..154
                // highlight.
                screenGraphics.fillRoundRect(82, 38 + (itemIndex * 20) - 22, 72, 20, 7, 7);
                screenGraphics.setColor(16777215);
                screenGraphics.setFont(smallFont);
                for (j = 0; j < itemNames.length; j++) {
                    screenGraphics.drawString(
                        new StringBuffer()
                            .append(itemNames[j])
                            .append("       ")
                            .append(itemCounts[j])
                            .toString(),
                        118, 40 + j * 20 - 22, Graphics.TOP | Graphics.HCENTER
                    );
                }
                screenGraphics.setColor(2314573);
                screenGraphics.fillRect(74, 105, 88, 40);
                screenGraphics.setColor(16777215);
                screenGraphics.setFont(smallFont);
                screenGraphics.drawString(itemEffects[itemIndex], 118, 128, Graphics.BOTTOM | Graphics.HCENTER);
                Renderer.drawRegion(
                    screenGraphics,
                    arrowImage,
                    14, 0, 14, 12, 0, 161, 207
                );
                break;
        }
        // The box shows only while actionType is 0 and the move was not cancelled. With actionType 2 the
        // chance is fixed at 100 and not shown.
        if (state == 4 && !scriptedMove && actionType == 0) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(5141617);
            screenGraphics.fillRect(x - 16, y1, 48, 32);
            screenGraphics.setColor(16777215);
            screenGraphics.setFont(smallFont);
            screenGraphics.drawString(
                new StringBuffer()
                    .append(hitChance)
                    .append("%")
                    .toString(),
                x + 8, y1 + 6, Graphics.TOP | Graphics.HCENTER
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 16, 0, 16, 16, 0, x, y1
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 16, 0, 16, 16, 16384, x, y1 + 16
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 0, x - 16, y1
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 8192, x + 16, y1
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 16384, x - 16, y1 + 16
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 24576, x + 16, y1 + 16
            );
        }
        switch (state) {
            case 3:
                // The action ring opens over three frames. ringCellSize goes 0, 6, 12, then stays at
                // 18, so each 18x18 icon grows out from its corner.
                ringCellSize = ringCellSize < 18 ? ringCellSize + 6 : 18;
                // The ring shifts 24 px down on the top row and 24 px up on the bottom row, and 90
                // px left when the unit is in one of the last three columns.
                int i = currentUnit.row == mapHeight - 1 ? 24 : currentUnit.row == 0 ? -24 : 0;
                int i2 = currentUnit.col > mapWidth - 4 ? -90 : 0;
                
                // Each clip and draw pair reveals one 18x18 cell of actionRingImage. The negative
                // offsets in each draw pick the cell that shows through the clip, and moveLocked,
                // candidates and hasLearnedSkill each switch between two rows of the sheet.
                screenGraphics.setClip(
                    currentUnit.col * 24 + i2 - cameraX + 48,
                    currentUnit.row * 24 - i - cameraY,
                    ringCellSize, ringCellSize
                );
                if (!moveLocked) {
                    screenGraphics.drawImage(
                        actionRingImage,
                        currentUnit.col * 24 + i2 - cameraX + 48,
                        currentUnit.row * 24 - i - cameraY, 0
                    );
                } else {
                    screenGraphics.drawImage(
                        actionRingImage,
                        currentUnit.col * 24 + i2 - cameraX + 48,
                        currentUnit.row * 24 - i - cameraY - 18, 0
                    );
                }
                screenGraphics.setClip(
                    currentUnit.col * 24 + i2 - cameraX + 48,
                    currentUnit.row * 24 - i - cameraY - 18,
                    ringCellSize, ringCellSize
                );
                if (candidates.size() != 0) {
                    screenGraphics.drawImage(
                        actionRingImage,
                        currentUnit.col * 24 + i2 - cameraX + 48 - 18,
                        currentUnit.row * 24 - i - cameraY - 18, 0
                    );
                } else {
                    screenGraphics.drawImage(
                        actionRingImage,
                        currentUnit.col * 24 + i2 - cameraX + 48 - 18,
                        currentUnit.row * 24 - i - cameraY - 36, 0
                    );
                }
                screenGraphics.setClip(
                    currentUnit.col * 24 + i2 - cameraX + 48,
                    currentUnit.row * 24 - i - cameraY + 18,
                    ringCellSize, ringCellSize
                );
                screenGraphics.drawImage(
                    actionRingImage,
                    currentUnit.col * 24 + i2 - cameraX + 48 - 72,
                    currentUnit.row * 24 - i - cameraY + 18, 0
                );
                screenGraphics.setClip(
                    currentUnit.col * 24 + i2 - cameraX + 30,
                    currentUnit.row * 24 - i - cameraY,
                    ringCellSize, ringCellSize
                );
                if (hasLearnedSkill) {
                    screenGraphics.drawImage(
                        actionRingImage,
                        currentUnit.col * 24 + i2 - cameraX + 30 - 36,
                        currentUnit.row * 24 - i - cameraY, 0
                    );
                } else {
                    screenGraphics.drawImage(
                        actionRingImage,
                        currentUnit.col * 24 + i2 - cameraX + 30 - 36,
                        currentUnit.row * 24 - i - cameraY - 18, 0
                    );
                }
                screenGraphics.setClip(
                    currentUnit.col * 24 + i2 - cameraX + 66,
                    currentUnit.row * 24 - i - cameraY,
                    ringCellSize, ringCellSize
                );
                screenGraphics.drawImage(
                    actionRingImage,
                    currentUnit.col * 24 + i2 - cameraX + 66 - 54,
                    currentUnit.row * 24 - i - cameraY, 0
                );
                Renderer.drawRegion(
                    screenGraphics,
                    arrowImage,
                    14, 0, 14, 12, 0, 161, 207
                );
                break;
        }
    }

    /**
     * Draws the move range with growing markers during the walk in state 2. Once the walk has
     * ended and moveLocked is set, nothing is drawn.
     */
    private void paintTiles() {
        if (moveLocked) {
            return;
        }
        // markerSize steps through 8 and 16, then stays at 24. The clip is centred on the tile
        // centre (x*24 + 12), so the marker expands outward from the middle.
        markerSize = (markerSize < 24 ? markerSize + 8 : 24);
        for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
                if (rangeMap[i][j] != -1) {
                    screenGraphics.setClip(
                        j * 24 - cameraX + 12 - markerSize / 2,
                        i * 24 - cameraY + 12 - markerSize / 2, markerSize, markerSize
                    );
                    DirectUtils
                        .getDirectGraphics(screenGraphics)
                        .drawImage(moveMarkerImage, j * 24 - cameraX, i * 24 - cameraY, 0, 0);
                }
            }
        }
    }

    /**
     * Paints the overlays that depend on state: the planned path (1), the step-by-step walk (2),
     * the attack range (4), and hit effects. Nothing is drawn while statusScreenOpen.
     */
    private void paintScene() {
        if (statusScreenOpen) {
            return;
        }
        switch (state) {
            case 1:
                // The same growing range markers as paintTiles, but without the moveLocked check.
                if (!scriptedMove) {
                    markerSize = (markerSize < 24 ? markerSize + 8 : 24);
                    for (int i = 0; i < mapHeight; i++) {
                        for (int i2 = 0; i2 < mapWidth; i2++) {
                            if (rangeMap[i][i2] != -1) {
                                screenGraphics.setClip(
                                    i2 * 24 - cameraX + 12 - markerSize / 2,
                                    i * 24 - cameraY + 12 - markerSize / 2, markerSize, markerSize
                                );
                                DirectUtils
                                    .getDirectGraphics(screenGraphics)
                                    .drawImage(moveMarkerImage, i2 * 24 - cameraX, i * 24 - cameraY, 0, 0);
                            }
                        }
                    }
                }
                screenGraphics.setColor(16771487);
                screenGraphics.setClip(0, 0, 176, 220);
                // Each segment is an 8x30 or 30x8 bar that starts 9 px into a cell, so it reaches
                // the next cell's centre 24 px away. The trail image marks the first element, the
                // destination.
                for (int i = 1; i < path.size(); i++) {
                    byte[] current = (byte[]) path.elementAt(i);
                    byte[] previous = (byte[]) path.elementAt(i - 1);
                    if (!scriptedMove) {
                        if (current[1] == previous[1]) {
                            if (current[0] < previous[0]) {
                                screenGraphics.fillRect(
                                    current[1] * 24 + 9 - cameraX + offsetX,
                                    current[0] * 24 + 9 - cameraY + offsetY, 8, 30
                                );
                            } else {
                                screenGraphics.fillRect(
                                    current[1] * 24 + 9 - cameraX + offsetX,
                                    current[0] * 24 + 9 - 24 - cameraY + offsetY, 8, 30
                                );
                            }
                        } else if (current[1] > previous[1]) {
                            screenGraphics.fillRect(
                                current[1] * 24 + 9 - 24 - cameraX + offsetX,
                                current[0] * 24 + 9 - cameraY + offsetY, 30, 8
                            );
                        } else {
                            screenGraphics.fillRect(
                                current[1] * 24 + 9 - cameraX + offsetX,
                                current[0] * 24 + 9 - cameraY + offsetY, 30, 8
                            );
                        }
                        if (i == 1) {
                            screenGraphics.drawImage(
                                trailImage,
                                previous[1] * 24 - cameraX + offsetX,
                                previous[0] * 24 - cameraY + offsetY, 20
                            );
                        }
                    }
                }
                break;
            case 2:
                if (!scriptedMove) {
                    paintTiles();
                }
                // With no path there is nothing to walk, and the sprite keeps its last position.
                if (path == null || path.size() == 0) {
                    break;
                }
                // The last element is the next cell to walk to. The unit's own cell comes first,
                // is reached at once and is dropped.
                byte[] nextStep = (byte[]) path.lastElement();
                if (pixelX != nextStep[1] * 24) {
                    // 4 px per frame, so one 24-px cell takes 6 frames.
                    pixelX = (pixelX < nextStep[1] * 24 ? pixelX + 4 : pixelX - 4);
                }
                if (pixelY != nextStep[0] * 24) {
                    pixelY = (pixelY < nextStep[0] * 24 ? pixelY + 4 : pixelY - 4);
                }
                if (pixelX == nextStep[1] * 24 && pixelY == nextStep[0] * 24) {
                    cursorCol = nextStep[1];
                    cursorRow = nextStep[0];
                    path.removeElement(path.lastElement());
                    if (path.size() != 0) {
                        nextStep = (byte[]) path.lastElement();
                        if (pixelX != nextStep[1] * 24) {
                            // On reaching a cell the walk animation turns toward the next one: 5
                            // to the right, 7 to the left, 3 down and 1 up.
                            if (pixelX < nextStep[1] * 24) {
                                Sprite.sprites[currentUnit.index].setAnimation(5, true);
                            } else {
                                Sprite.sprites[currentUnit.index].setAnimation(7, true);
                            }
                        }
                        if (pixelY != nextStep[0] * 24) {
                            if (pixelY < nextStep[0] * 24) {
                                Sprite.sprites[currentUnit.index].setAnimation(3, true);
                            } else {
                                Sprite.sprites[currentUnit.index].setAnimation(1, true);
                            }
                        }
                    }
                }
                // Arrival commits the position. moveOccupancy must run before lastCol and lastRow are
                // overwritten below, because it clears the flag at the old cell.
                if (path.size() == 0) {
                    currentUnit.col = nextStep[1];
                    currentUnit.row = nextStep[0];
                    moveOccupancy();
                    // The computer side and scripted moves go to state 4 and aim at target if
                    // there is a candidate. A player unit gets its ring (state 3) with targets
                    // collected.
                    if (activeLayer.enemySide || scriptedMove) {
                        setSubState(4);
                        if (candidates.size() != 0) {
                            cursorCol = target.col;
                            cursorRow = target.row;
                            lastPiece = target;
                            hasTarget = true;
                            // With actionType 2 the attack always hits, so the aim calculation is
                            // skipped.
                            if (actionType == 2) {
                                Sprite.sprites[0].setAnimation(3, true);
                                hitChance = 100;
                            } else {
                                Sprite.sprites[0].setAnimation(2, true);
                                computeHitChance(
                                    target.col, target.row, currentUnit.col, currentUnit.row
                                );
                            }
                            faceCursor();
                        }
                        stateTimer = 0L;
                    } else {
                        collectTargets(true);
                        setSubState(3);
                    }
                    moveLocked = true;
                    Sprite.sprites[0].active = true;
                    lastCol = nextStep[1];
                    lastRow = nextStep[0];
                }
                // The sprite is anchored at the tile's horizontal middle and its bottom edge.
                Sprite.sprites[currentUnit.index].x = pixelX + 12;
                Sprite.sprites[currentUnit.index].y = pixelY + 24;
                break;
            case 4:
                markerSize = (markerSize < 24 ? markerSize + 8 : 24);
                // State 4 draws attack markers at every offset of the current range pattern around
                // the unit.
                for (int i = 0; i < neighborOffsets.length; i += 2) {
                    screenGraphics.setClip(
                        (currentUnit.col + neighborOffsets[i]) * 24 - cameraX + 12 - markerSize / 2,
                        (currentUnit.row + neighborOffsets[i + 1]) * 24 - cameraY + 12 - markerSize / 2,
                        markerSize, markerSize
                    );
                    DirectUtils
                        .getDirectGraphics(screenGraphics)
                        .drawImage(
                            attackMarkerImage,
                            (currentUnit.col + neighborOffsets[i]) * 24 - cameraX,
                            (currentUnit.row + neighborOffsets[i + 1]) * 24 - cameraY,
                            0, 0
                        );
                }
                break;
        }
        // Dust effects are 13x10 strips of hitImage chosen by frame. At frames -2 and -1 the image
        // lies right of the clip, so the first two ticks draw nothing.
        if (effects.size() != 0) {
            for (int i = 0; i < effects.size(); i++) {
                int[] effect = (int[]) effects.elementAt(i);
                screenGraphics.setClip(
                    effect[0] + offsetX + 6 - cameraX, effect[1] + offsetY + 6 - cameraY, 13, 10
                );
                screenGraphics.drawImage(
                    hitImage,
                    effect[0] + 6 - cameraX + offsetX - 13 * effect[2],
                    effect[1] + 6 - cameraY + offsetY, 20
                );
            }
        }
    }

    /**
     * Moves currentUnit's occupancy flag from (lastCol, lastRow) to its current cell on its side's
     * grid: side 0 uses playerLayer, any other side uses computerLayer. Setting after clearing keeps the
     * flag true when the unit did not move.
     */
    private static void moveOccupancy() {
        if (currentUnit.side == 0) {
            playerLayer.occupied[lastRow][lastCol] = false;
            playerLayer.occupied[currentUnit.row][currentUnit.col] = true;
        } else {
            computerLayer.occupied[lastRow][lastCol] = false;
            computerLayer.occupied[currentUnit.row][currentUnit.col] = true;
        }
    }

    /**
     * Runs the bottom message panel: slides it in, pages the text two lines per key press, slides
     * it out, then sets scriptResumePending. Does nothing unless panelOpen.
     */
    private static void updateMessagePanel() {
        if (!panelOpen) {
            return;
        }
        if (messagePending) {
            // A confirm press counts only once the text has finished scrolling to the current
            // page.
            if (
                isKeyDown(65568) && textScroll == messagePage * 2 * lineHeight
            ) {
                // messagePagesLeft is the number of pages left. Each press while pages remain advances
                // messagePage one page (two lines), and the press after the last page closes the
                // panel.
                if (messagePagesLeft > 0) {
                    messagePagesLeft--;
                    messagePage++;
                } else {
                    messagePage = 0;
                    panelClosing = true;
                }
            }
            if (!panelClosing) {
                // Slides in with a shrinking step: offset 64, 53, 43, 34 and so on, until it
                // reaches 0.
                if (panelOffset > 0) {
                    panelSlideStep--;
                    if (panelSlideStep <= 0) {
                        panelSlideStep = 1;
                    }
                    panelOffset -= panelSlideStep;
                } else {
                    panelOffset = 0;
                }
            } else if (panelOffset < 64) {
                panelSlideStep++;
                panelOffset += panelSlideStep;
            } else {
                // Fully closed: the slide is reset for next time and render is asked to resume the
                // script.
                panelOpen = false;
                messagePending = false;
                if (bonusRound) {
                    bonusRound = false;
                }
                panelSlideStep = 12;
                panelOffset = 64;
                panelClosing = false;
                scriptResumePending = true;
            }
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(5141617);
            screenGraphics.fillRect(0, 172 + panelOffset, 176, 220);
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 0, 0, 172 + panelOffset
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 8192, 160, 172 + panelOffset
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 16384, 0, 204 + panelOffset
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 24576, 160, 204 + panelOffset
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 16, 16, 16, 0, 0, 188 + panelOffset
            );
            Renderer.drawRegion(
                screenGraphics, panelImage, 0, 16, 16, 16, 0, 173, 188 + panelOffset
            );
            for (int i = 1; i < 10; i++) {
                Renderer.drawRegion(
                    screenGraphics, panelImage, 16, 0, 16, 16, 0, i * 16, 172 + panelOffset
                );
                Renderer.drawRegion(
                    screenGraphics, panelImage, 16, 0, 16, 16, 0, i * 16, 217 + panelOffset
                );
            }
            screenGraphics.setClip(0, 0, 176, 220);
            // The portrait shows the target in state 8 and currentUnit otherwise, and always the
            // currentUnit in a bonus round. portraitIndex is 1-based, so index 1 reads x 0 of portraitStrip.
            Figure unit = state == 8 ? target : currentUnit;
            if (bonusRound) {
                unit = currentUnit;
            }
            Renderer.drawRegion(
                screenGraphics,
                portraitStrip,
                unit.portraitIndex * 24 - 24, 0, 24, 24, 0, 8, 180 + panelOffset
            );
            screenGraphics.setColor(16777215);
            // Text is clipped to two lines beside the portrait.
            screenGraphics.setClip(40, 178, 115, 2 * lineHeight);
            // The text appears only once the panel has fully slid in.
            if (panelOffset != 0) {
                return;
            }
            // Scrolls 4 px per frame toward messagePage * 2 * lineHeight and snaps to it exactly,
            // so the key check above sees equality.
            textScroll = (
                textScroll < messagePage * 2 * lineHeight
                    ? textScroll + 4
                    : messagePage * 2 * lineHeight
            );
            for (int i2 = 0; i2 < detailLines.length; i2++) {
                screenGraphics.setFont(smallFont);
                screenGraphics.drawString(
                    detailLines[i2], 40, 178 + i2 * lineHeight - textScroll, Graphics.TOP | Graphics.LEFT
                );
            }
        }
    }

	// Sets up one of the transition patterns; mode -2 picks one of the first three at random.
	private static void setupTransition(boolean forward, int mode) {
		Random random = new Random();
		// Math.abs of nextInt() % 3 gives 0, 1 or 2.
		mapSelection = mode == -2 ? Math.abs(random.nextInt() % 3) : mode;
		switch (mapSelection) {
		// Pattern 0: nine vertical bars 20 px apart whose width moves between 0 and 20. Forward
		// starts covered and opens; otherwise the bars close.
		case 0:
			cellSize = 20;
			if (forward) { 
				targetX = 0; 
				curX = 20; 
			} else { 
				targetX = 20; 
				curX = 0; 
			}
			cellCount = 9;
			rowHeight = 0;
			curY = 0;
			stepSize2 = 1;
			break;

		// Pattern 1: ten horizontal bands 15 px apart whose height moves between 0 and 15.
		case 1:
			if (forward) { 
				targetY = 0; 
				curY = 15; 
			} else { 
				targetY = 15; 
				curY = 0; 
			}
			rowHeight = 15;
			cellCount = 10;
			curX = 0;
			cellSize = 0;
			stepRate = 1;
			break;

		// Pattern 2: a 10x10 grid of blocks 20 px apart that grow or shrink together.
		case 2:
			if (forward) { 
				targetX = 0; targetY = 0; curY = 20; curX = 20; 
			} else { 
				targetX = 20; targetY = 20; curY = 0; curX = 0; 
			}
			cellSize = 20;
			rowHeight = 20;
			cellCount = 10;
			stepSize2 = 1;
			stepRate = 1;
			break;

		// Pattern 3: 120 one-pixel rows that slide in from alternate sides, 10 px per frame.
		case 3:
			if (forward) { 
				curX = screenWidth; targetX = -5; 
			} else { 
				curX = 0; targetX = screenWidth + 5; 
			}
			cellSize = screenWidth;
			rowHeight = 1;
			rowCount = 120;
			stepSize2 = 10;
			break;

		// Pattern 4: 176 one-pixel columns that grow from the top and the bottom in turn, 5 px per
		// frame.
		case 4:
			if (forward) { 
				curY = screenHeight; targetY = -10; 
			} else { 
				curY = 0; targetY = screenHeight + 10; 
			}
			rowHeight = screenHeight;
			cellSize = 1;
			colCount = 176;
			stepRate = 5;
			break;
		}
	}

	/**
	 * Advances the transition phases once stateTimer passes the pattern's limit. isAnimating leads
	 * to returning, or first to isTransitioning when battleMode is set; isTransitioning leads to
	 * returning; and returning ends with the end-of-stage work.
	 */
	private void updateTransition(long i) {
		if (stateTimer > i && isAnimating) {
			isAnimating = false;
			if (!battleMode) {
				returning = true;
				setupTransition(returning, 0);
			} else {
				isTransitioning = true;
				setupTransition(isTransitioning, 4);
			}
			stateTimer = 0L;
		}
		if (stateTimer > i && isTransitioning) {
			isTransitioning = false;
			stateTimer = 0L;
			setupTransition(true, 0);
			returning = true;
		}
		if (stateTimer > i && returning) {
			returning = false;
			// mapSelection -1 stops paintTransition from drawing until a branch below sets a new
			// pattern.
			mapSelection = -1;
			stateTimer = 0L;
			// A lost leader tears down the stage and shows the retry prompt on screen 6 behind an
			// opening transition.
			if (leaderKilled) {
				leaderKilled = false;
				releaseResources();
				setupTransition(true, 0);
				setScreen(6);
				returning = true;
				retryPromptOpen = true;
			}
			// Runs after the leaderKilled branch. It also clears stageCleared, so the save step below
			// does not run in the same call.
			if (epiloguePending) {
				epiloguePending = false;
				releaseResources();
				setupTransition(true, 0);
				setScreen(6);
				returning = true;
				epilogueOpen = true;
				storyScroll = 0;
				storyLines = wrapText("  汉元年（前206）十月，沛公的军队到达霸上。秦王子婴驾白车白马，用丝绳系着脖子，封好皇帝的御玺和符节，在枳道旁投降，秦皇室至此正式亡国。 AA 不久，项羽也率领部队入关，将部队驻营在新丰鸿门附近，并邀请刘邦赴宴，实际上是准备乘机下毒手除掉刘邦……",
						165, smallFont, 'A');
				stageCleared = false;
			}
			if (stageCleared) {
				// Store three bytes per unit of the player's side
				for (int k = 0; k < playerLayer.size(); k++) {
					Figure unit = (Figure) playerLayer.elementAt(k);
					saveBuffer[saveIndex] = (byte) unit.characterId;
					saveIndex++;
					saveBuffer[saveIndex] = (byte) unit.level;
					saveIndex++;
					saveBuffer[saveIndex] = (byte) unit.exp;
					saveIndex++;
				}
				// The carry-over moves to loadBuffer for loading step 100 of the next stage.
				loadBuffer = saveBuffer;
				saveBuffer = null;
				saveIndex = 0;
				hasPendingLoad = true;
				releaseResources();
				// Reaching finalStage2 ends the game instead of loading the next scene from column
				// 3 of this team's ScriptPlayer.optionTable row.
				if (stageIndex == finalStage2) {
					setScreen(6);
					gameWon = true;
				} else {
					setScreen(5);
					ScriptPlayer.recordCount = 0;
					firstRun = true;
					ScriptPlayer.jumpToScript(ScriptPlayer.optionTable[stageEndRecord][3]);
					scriptPlayer.run();
					ScriptPlayer.optionTable[stageEndRecord][0] = 0;
					loadingStep = 30;
					stateTimer = 0L;
				}
				stageCleared = false;
			}
		}
	}

	/**
	 * Draws the current pattern one step further each frame and then checks its time limit: 1500
	 * ms for pattern 0 and 2500 ms for the others.
	 */
	private void paintTransition(Graphics g) {
		switch (mapSelection) {
		case 0:
			if (curX != targetX) {
				curX = curX > targetX ? curX - stepSize2 : curX + stepSize2;
				for (int row = cellCount; --row >= 0;) {
					g.setColor(0);
					g.fillRect(row * cellSize, 0, curX, screenHeight);
				}
			} else if (isAnimating || stageCleared || leaderKilled || epiloguePending) {
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
			}
			updateTransition(1500L);
			break;
		case 1:
			if (curY != targetY) {
				curY = curY > targetY ? curY - stepRate : curY + stepRate;
				for (int row = cellCount; --row >= 0;) {
					g.setColor(0);
					g.fillRect(0, row * rowHeight, screenWidth, curY);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			} else if (isAnimating) {
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
			}
			updateTransition(2500L);
			break;
		case 2:
			if (curY != targetX) {
				if (curY < targetY) {
					curY += stepRate;
					curX += stepSize2;
				} else {
					curY -= stepRate;
					curX -= stepSize2;
				}
				for (int a = cellCount; --a >= 0;) {
					for (int b = cellCount; --b >= 0;) {
						g.setColor(0);
						g.fillRect(b * cellSize, a * rowHeight, curX, curY);
					}
				}
			} else if (isAnimating) {
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
			}
			updateTransition(2500L);
			break;
		case 3:
			if (curX != targetX) {
				curX = curX < targetX ? curX + stepSize2 : curX - stepSize2;
				g.setColor(0);
				for (int row = rowCount; --row >= 0;) {
					if ((row & 1) == 0) {
						g.fillRect(0, row * rowHeight, curX, rowHeight);
					} else {
						g.fillRect(screenWidth - curX, row * rowHeight, curX, rowHeight);
					}
				}
			}
			updateTransition(2500L);
			break;
		case 4:
			if (curY != targetY) {
				curY = curY < targetY ? curY + stepRate : curY - stepRate;
				for (int col = colCount; --col >= 0;) {
					if ((col & 1) == 0) {
						g.fillRect(col * cellSize, 0, cellSize, curY);
					} else {
						g.fillRect(col * cellSize, rowHeight - curY, cellSize, curY);
					}
				}
			}
			updateTransition(2500L);
			break;
		}
	}

	// Splits text into lines no wider than lineWidth; the delimiter forces a line break.
	private static String[] wrapText(String text, int lineWidth, Font font, char delimiter) {
		Vector finalLines = new Vector();
		int startIdx = 0;
		int textLen = text.length();
		while (startIdx < textLen) {
			// A delimiter at the start of a line becomes an empty line. In the epilogue text, "AA"
			// therefore gives a line break followed by a blank line, and any other A in a text
			// also breaks the line.
			if (text.charAt(startIdx) == delimiter) {
				finalLines.addElement("");
				startIdx++;
				continue;
			}
			boolean split = false;
			for (int pos = 1; startIdx + pos < textLen; pos++) {
				if (text.charAt(startIdx + pos) == delimiter) {
					finalLines.addElement(text.substring(startIdx, startIdx + pos));
					startIdx += pos + 1;
					split = true;
					break;
				}
				// The width is measured over pos + 1 characters, and the line ends before the
				// character that overflows. Because pos starts at 1, each line keeps at least one
				// character.
				if (font.charsWidth(text.toCharArray(), startIdx, pos + 1) > lineWidth) {
					finalLines.addElement(text.substring(startIdx, startIdx + pos));
					startIdx += pos;
					split = true;
					break;
				}
			}
			if (!split) {
				// The rest fits, so it becomes the last line.
				finalLines.addElement(text.substring(startIdx));
				break;
			}
		}
		String[] output = new String[finalLines.size()];
		int i = 0;
		for (i = 0; i < output.length; i++) {
			output[i] = (String) finalLines.elementAt(i);
		}
		return output;
	}

	/**
	 * Handles the player's battle input for the current state. It returns early during a walk, a
	 * story, a transition, an overlay or the computer's turn, or when inputEnabled is off.
	 */
	private void handleInput() {
		// No input while a unit is walking.
		if (state == 2) {
			return;
		}
		if (storyScrolling) {
			// 131072 (codes -6 or 21) skips the story and starts a random transition.
			if (isKeyPressed(131072)) {
				storyScrolling = false;
				isAnimating = true;
				stateTimer = 0;
				// storyScrolling is cleared before this call, so the transition always starts with forward
				// false and draws the cover in over an open screen.
				setupTransition(storyScrolling, -2);
			}
			return;
		}
		if (isAnimating || isTransitioning || dialogOpen || statusScreenOpen || pauseMenuOpen) {
			return;
		}
		if (activeLayer.enemySide) {
			return;
		}
		if (!inputEnabled) {
			return;
		}
		// This is set when no unit of the active side is both active and visible (its sprite
		// active), and the turn then passes through advanceTurnOrder.
		noUnitCanAct = true;
		for (int idx = 0; idx < activeLayer.size(); idx++) {
			Figure p = (Figure) activeLayer.elementAt(idx);
			if (p.active && Sprite.sprites[p.index].active) {
				noUnitCanAct = false;
			}
		}
		// An empty enemy side ends the stage. stageCleared is picked up by updateTransition once a
		// returning transition times out.
		if (enemyLayer.size() == 0) {
			stageCleared = true;
			setMessage("本关结束");
			moveLocked = false;
			path.removeAllElements();
			return;
		}
		if (noUnitCanAct) {
			advanceTurnOrder();
		}
		Figure pe;
		// Cursor input is handled only on frames where updateScroll reported the view settled, and
		// arrived is cleared each time.
		if (arrived) {
			moveTicks = (byte) (moveTicks + 1);
			if (moveTicks > 1) {
				for (int idx = 0; idx < activeLayer.size(); idx++) {
					pe = (Figure) activeLayer.elementAt(idx);
					if (pe.col == cursorCol && pe.row == cursorRow && Sprite.sprites[pe.index].active) {
						lastPiece = pe;
						hasTarget = true;
					}
				}
				for (int idx = 0; idx < enemyLayer.size(); idx++) {
					pe = (Figure) enemyLayer.elementAt(idx);
					if (pe.col == cursorCol && pe.row == cursorRow && Sprite.sprites[pe.index].active) {
						lastPiece = pe;
						hasTarget = true;
					}
				}
			}
			// Animation 1 on the cursor sprite shows that it is over a unit, except while aiming
			// or choosing a facing.
			if (hasTarget && state != 4 && state != 9) {
				Sprite.sprites[0].setAnimation(1, true);
			}
			arrived = false;
			// heldFrames grows while a direction stays held, and updateScroll speeds up once it
			// passes 2.
			if (directionHeld) {
				heldFrames = (byte) (heldFrames + 1);
			} else {
				heldFrames = 0;
			}
			// Bit 1 is KEY_NUM0. It opens the status screen for the unit under the cursor, and an
			// enemy wins if both sides match.
			if (isKeyPressed(1) && hasTarget) {
				for (int idx = 0; idx < activeLayer.size(); idx++) {
					pe = (Figure) activeLayer.elementAt(idx);
					if (pe.col == cursorCol && pe.row == cursorRow && Sprite.sprites[pe.index].active) {
						hoverUnit = pe;
					}
				}
				for (int idx = 0; idx < enemyLayer.size(); idx++) {
					pe = (Figure) enemyLayer.elementAt(idx);
					if (pe.col == cursorCol && pe.row == cursorRow && Sprite.sprites[pe.index].active) {
						hoverUnit = pe;
					}
				}
				if (hoverUnit != null) {
					statusScreenOpen = true;
					detailLines = wrapText(hoverUnit.description, 165, smallFont, 'A');
				}
			}
			// 131072 in state 0 opens the pause menu and drops the rest of this frame's keys.
			if (isKeyPressed(131072) && state == 0) {
				pauseMenuOpen = true;
				hasTarget = false;
				resetKeys();
			}
			// Free cursor movement only outside of the menu and action states
			if (state != 3 && state != 4 && state != 6 && state != 7 && state != 8 && state != 5 && state != 9) {
				// After a state change, free movement waits until stateTimer passes 600 ms. Then
				// each settled frame moves one cell per held direction: 16388 up a row, 33024
				// down, 4112 left, 8256 right.
				if (stateTimer > 600L) {
					if (isKeyDown(16388)) {
						cursorRow = cursorRow - 1;
					}
					if (isKeyDown(33024)) {
						cursorRow = cursorRow + 1;
					}
					if (isKeyDown(4112)) {
						cursorCol = cursorCol - 1;
					}
					if (isKeyDown(8256)) {
						cursorCol = cursorCol + 1;
					}
					if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(4112) || isKeyDown(8256)) {
						directionHeld = true;
						Sprite.sprites[0].setAnimation(0, true);
						moveTicks = 0;
						hasTarget = false;
					}
				}
			}
			switch (state) {
			case 0:
				// 65568 on an active, visible unit of the player's side selects it: ring state 3,
				// move range and targets computed, and the path seeded with its cell.
				if (isKeyPressed(65568)) {
					for (int idx = 0; idx < activeLayer.size(); idx++) {
						pe = (Figure) activeLayer.elementAt(idx);
						if (pe.col == cursorCol && pe.row == cursorRow && pe.active && Sprite.sprites[pe.index].active) {
							setSubState(3);
							markerSize = 0;
							ringCellSize = 0;
							currentUnit = pe;
							computeMoveRange(pe);
							collectTargets(true);
							lastCol = cursorCol;
							lastRow = cursorRow;
							hasLearnedSkill = false;
							// hasLearnedSkill becomes true if any skill's required level is at or below the
							// unit's level. State 6 is only entered when it is set.
							for (int k = 0; k < currentUnit.skillLevels.length; k++) {
								if (currentUnit.skillLevels[k] <= currentUnit.level) {
									hasLearnedSkill = true;
								}
							}
							byte[] v = new byte[2];
							v[0] = (byte) cursorRow;
							v[1] = (byte) cursorCol;
							path.addElement(v);
							break;
						}
					}
				}
				// Holding the cancel key after 600 ms jumps the cursor to the nearest ready unit
				// not yet visited in this cycle.
				if (isKeyDown(262144) && stateTimer > 600L) {
					// Once the cycle count reaches the number of visible units, selected flags are
					// cleared so cycling starts over.
					if (cycleIndex >= countReadyUnits()) {
						for (int idx = 0; idx < activeLayer.size(); idx++) {
							pe = (Figure) activeLayer.elementAt(idx);
							pe.visited = false;
						}
						cycleIndex = 0;
					}
					pe = findNearestFreeUnit();
					cycleIndex++;
					if (pe == null) {
					} else {
						cursorCol = pe.col;
						cursorRow = pe.row;
						Sprite.sprites[0].setAnimation(0, true);
						moveTicks = 0;
						hasTarget = false;
					}
					return;
				}
				break;

			case 1:
				// Cancel returns to the ring, with the path reset to the unit's cell.
				if (isKeyPressed(262144)) {
					cursorCol = lastCol;
					cursorRow = lastRow;
					setSubState(3);
					path.removeAllElements();
					byte[] v = new byte[2];
					v[0] = (byte) cursorRow;
					v[1] = (byte) cursorCol;
					path.addElement(v);
					markerSize = 0;
					ringCellSize = 0;
				}
				// The direction keys moved the cursor above. clampCursor rebuilds the path and
				// faceCursor turns the unit toward the cursor.
				if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(4112) || isKeyDown(8256)) {
					clampCursor();
					faceCursor();
				}
				// A move is accepted onto a cell whose rangeMap is not -1 and that the active side
				// does not occupy, or onto the unit's own cell.
				if (isKeyPressed(65568) && (rangeMap[cursorRow][cursorCol] != -1 && !activeLayer.occupied[cursorRow][cursorCol]
						|| cursorRow == currentUnit.row && cursorCol == currentUnit.col)) {
					setSubState(2);
					Sprite.sprites[0].active = false;
					moveFromCol = currentUnit.col;
					moveFromRow = currentUnit.row;
					pixelX = currentUnit.col * 24;
					pixelY = currentUnit.row * 24;
					byte[] lastStep = (byte[]) path.lastElement();
					if (pixelX != lastStep[1] * 24) {
						if (pixelX < lastStep[1] * 24) {
							Sprite.sprites[currentUnit.index].setAnimation(7, true);
						} else {
							Sprite.sprites[currentUnit.index].setAnimation(5, true);
						}
					}
					if (pixelY != lastStep[0] * 24) {
						if (pixelY < lastStep[0] * 24) {
							Sprite.sprites[currentUnit.index].setAnimation(3, true);
						} else {
							Sprite.sprites[currentUnit.index].setAnimation(1, true);
						}
					}
				}
				return;

			// Ring keys: 65568 moves unless the unit already moved, 16388 attacks, 33024 waits
			// (state 9), 4112 opens skills, 8256 opens items, and cancel undoes.
			case 3:
				if (isKeyPressed(65568) && !moveLocked) {
					setSubState(1);
				}
				if (isKeyPressed(16388)) {
					// A plain attack needs at least one enemy at the unit's attack-range offsets;
					// otherwise the key does nothing.
					actionType = 0;
					collectTargets(true);
					if (candidates.size() == 0) {
					} else {
						setSubState(4);
						cursorCol = target.col;
						cursorRow = target.row;
						markerSize = 0;
						Sprite.sprites[0].setAnimation(2, true);
						faceCursor();
						actionType = 0;
						computeHitChance(target.col, target.row, currentUnit.col, currentUnit.row);
					}
				}
				if (isKeyPressed(33024)) {
					setSubState(9);
					Sprite.sprites[0].setAnimation(4, true);
				}
				if (isKeyPressed(4112)) {
					if (hasLearnedSkill) {
						setSubState(6);
					}
					selectedSkill = 0;
				}
				if (isKeyPressed(8256)) {
					setSubState(7);
				}
				if (!isKeyPressed(262144)) {
					return;
				}
				// Without a finished move, cancel returns to state 0. After a move, cancel undoes
				// it: the unit goes back to moveFromCol/moveFromRow and the cell it moved to is freed.
				if (!moveLocked) {
					setSubState(0);
					path.removeAllElements();
					markerSize = 0;
					ringCellSize = 0;
					stateTimer = 0;
					return;
				} else {
					moveLocked = false;
					setSubState(1);
					playerLayer.occupied[currentUnit.row][currentUnit.col] = false;
					playerLayer.occupied[moveFromRow][moveFromCol] = true;
					currentUnit.col = moveFromCol;
					currentUnit.row = moveFromRow;
					// Sprites are anchored at the cell's horizontal centre and bottom edge, so col
					// 3, row 2 gives x 84, y 72.
					Sprite.sprites[currentUnit.index].x = currentUnit.col * 24 + 12;
					Sprite.sprites[currentUnit.index].y = currentUnit.row * 24 + 24;
					path.removeAllElements();
					lastCol = moveFromCol;
					lastRow = moveFromRow;
					clampCursor();
					faceCursor();
					return;
				}

			case 4:
				// Cancel goes back to the ring and collects the plain-attack targets again.
				if (isKeyPressed(262144)) {
					setSubState(3);
					cursorCol = lastCol;
					cursorRow = lastRow;
					Sprite.sprites[0].setAnimation(0, true);
					ringCellSize = 0;
					actionType = 0;
					collectTargets(true);
				}
				if (isKeyPressed(65568)) {
					setSubState(5);
					stateTimer = 0;
					// actionType 0, a plain attack from state 3, uses effect sprite 1; any other value
					// uses sprite 2.
					int actorIndex = actionType == 0 ? 1 : 2;
					Sprite.sprites[actorIndex].active = true;
					Sprite.sprites[actorIndex].looping = false;
					playActionEffect(actorIndex);
					Sprite.sprites[actorIndex].x = Sprite.sprites[target.index].x;
					Sprite.sprites[actorIndex].y = Sprite.sprites[target.index].y;
					Sprite.sprites[currentUnit.index].looping = false;
					setActionAnimation(currentUnit.index);
					Sprite.sprites[0].active = false;
				}
				if (!(isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(4112)
						|| isKeyPressed(8256))) {
					return;
				}
				// Any direction key cycles to the next candidate and recomputes the hit chance.
				candidateIndex = candidateIndex + 1;
				if (candidateIndex > candidates.size() - 1) {
					candidateIndex = 0;
				}
				target = (Figure) candidates.elementAt(candidateIndex);
				lastPiece = target;
				hasTarget = true;
				cursorCol = target.col;
				cursorRow = target.row;
				computeHitChance(target.col, target.row, currentUnit.col, currentUnit.row);
				faceCursor();
				return;

			case 6:
				if (isKeyPressed(65568) || isKeyPressed(131072)) {
					// Skill id for the highlighted row. Skill types 2, 13 and 11 target the unit's
					// own side.
					actionType = learnedSkillId(selectedSkill);
					boolean targetEnemies = actionType != 2 && actionType != 13 && actionType != 11;
					collectTargets(targetEnemies);
					// When both checks fail, the second message replaces the first in the dialog.
					if (candidates.size() == 0 || currentUnit.mp - learnedSkillCost(selectedSkill) < 0) {
						if (candidates.size() == 0) {
							setMessage("敌人不在攻击范围内");
							stateTimer = 0;
						}
						if (currentUnit.mp - learnedSkillCost(selectedSkill) < 0) {
							setMessage("技能点数不足");
							stateTimer = 0;
						}
					} else {
						setSubState(4);
						cursorCol = target.col;
						cursorRow = target.row;
						markerSize = 0;
						Sprite.sprites[0].setAnimation(actionType != 2 && actionType != 13 && actionType != 11 ? 2 : 3, true);
						faceCursor();
					}
				}
				if (isKeyPressed(262144)) {
					setSubState(3);
					cursorCol = lastCol;
					cursorRow = lastRow;
					Sprite.sprites[0].setAnimation(0, true);
					ringCellSize = 0;
				}
				if (isKeyPressed(16388)) {
					// The skill list stops at both ends instead of wrapping.
					selectedSkill = selectedSkill - 1;
					if (selectedSkill < 0) {
						selectedSkill = 0;
					}
				}
				if (isKeyPressed(33024)) {
					selectedSkill = selectedSkill + 1;
					if (selectedSkill > countLearnedSkills() - 1) {
						selectedSkill = countLearnedSkills() - 1;
						return;
					}
				}
				return;

			case 7:
				if (isKeyPressed(16388)) {
					itemIndex = itemIndex - 1;
					if (itemIndex < 0) {
						itemIndex = 0;
					}
				}
				if (isKeyPressed(33024)) {
					itemIndex = itemIndex + 1;
					if (itemIndex > itemNames.length - 1) {
						itemIndex = itemNames.length - 1;
					}
				}
				if (isKeyPressed(262144)) {
					setSubState(3);
					cursorCol = lastCol;
					cursorRow = lastRow;
					Sprite.sprites[0].setAnimation(0, true);
					ringCellSize = 0;
				}
				if (!(isKeyPressed(65568) || isKeyPressed(131072))) {
					return;
				}
				// An entry whose itemCounts is 0 cannot be used. The count is not decremented here.
				if (itemCounts[itemIndex] == 0) {
					return;
				}
				// Items always target the unit's own side, within the range of the item's action
				// type.
				actionType = itemActions[itemIndex];
				collectTargets(false);
				if (candidates.size() == 0) {
					return;
				} else {
					setSubState(4);
					cursorCol = target.col;
					cursorRow = target.row;
					markerSize = 0;
					Sprite.sprites[0].setAnimation(3, true);
					faceCursor();
					return;
				}

			case 9:
				// Any direction key ends the unit's turn facing that way: the unit is marked not
				// active and its sprite's flipY (acted) is set, and input returns to state 0.
				if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(4112)
						|| isKeyPressed(8256)) {
					actionLocked = false;
					if (path.size() != 0) {
						path.removeAllElements();
					}
					if (isKeyPressed(16388)) {
						Sprite.sprites[currentUnit.index].setAnimation(0, true);
					}
					if (isKeyPressed(33024)) {
						Sprite.sprites[currentUnit.index].setAnimation(2, true);
					}
					if (isKeyPressed(4112)) {
						Sprite.sprites[currentUnit.index].setAnimation(6, true);
					}
					if (isKeyPressed(8256)) {
						Sprite.sprites[currentUnit.index].setAnimation(4, true);
					}
					stateTimer = 0;
					currentUnit.active = false;
					Sprite.sprites[currentUnit.index].flipY = true;
					setIdleAnimation(currentUnit.index);
					setSubState(0);
					moveLocked = false;
				}
				// Cancel goes back to the ring only when no action result has locked the choice.
				if (isKeyPressed(262144) && !actionLocked) {
					setSubState(3);
					Sprite.sprites[0].setAnimation(0, true);
				}
				return;
			}
		}
	}

    /**
     * Counts active figures in activeLayer whose sprite is active.
     */
    private static int countReadyUnits() {
        int itemCount = 0;
        for (int i = 0; i < activeLayer.size(); ++i) {
            Figure actor;
            if (!(actor = (Figure) activeLayer.elementAt(i)).active || !Sprite.sprites[actor.index].active) continue;
            ++itemCount;
        }
        return itemCount;
    }

    /**
     * Returns the n-th skillIds entry whose skillLevels fits level, or 0 when fewer qualify.
     */
    private static int learnedSkillId(int n) {
        int count = 0;
        for (int i = 0; i < BattleDataTables.skillIds.length; i++) {
            if (currentUnit.skillLevels[i] > currentUnit.level) continue;
            if (count == n)
                return BattleDataTables.skillIds[i];
            ++count;
        }
        return 0;
    }

    /**
     * Counts skillCosts entries whose skillLevels fits level.
     */
    private static int countLearnedSkills() {
        int count = 0;
        for (int i = 0; i < BattleDataTables.skillCosts.length; i++)
            if (currentUnit.skillLevels[i] <= currentUnit.level)
                count++;
        return count;
    }

    /**
     * Returns the n-th such skillCosts entry, or 0 when fewer qualify.
     */
    private static int learnedSkillCost(int n) {
        int count = 0;
        for (int i = 0; i < BattleDataTables.skillCosts.length; i++) {
            if (currentUnit.skillLevels[i] > currentUnit.level) continue;
            if (count == n)
                return BattleDataTables.skillCosts[i];
            ++count;
        }
        return 0;
    }

    /**
     * Hits when the roll from 1 to 100 is at most hitChance. At 65 the attack misses on rolls 66
     * to 100.
     */
    private static void rollAttack() {
        attackMissed = hitChance < randomBetween(1, 100);
    }

    // Hit chance depends on the attack direction relative to the target's facing.
    private static void computeHitChance(int targetCol, int targetRow, int fromCol, int fromRow) {
        attackFromBehind = false;
        // Facings 1, 3, 5 and 7 are the sprite's facing animations. Any other animId leaves
        // hitChance as the previous call set it.
        int targetFacing = Sprite.sprites[target.index].animId;
        if (fromCol < targetCol) {
            if (fromRow < targetRow) {
                if (targetFacing == 1) {
                    hitChance = 70 - target.block;
                }
                if (targetFacing == 3) {
                    hitChance = 90 - target.block;
                }
                if (targetFacing == 5) {
                    hitChance = 90 - target.block;
                }
                if (targetFacing == 7) {
                    hitChance = 70 - target.block;
                }
            } else {
                if (targetFacing == 1) {
                    hitChance = 90 - target.block;
                }
                if (targetFacing == 3) {
                    hitChance = 70 - target.block;
                }
                if (targetFacing == 5) {
                    hitChance = 90 - target.block;
                }
                if (targetFacing == 7) {
                    hitChance = 70 - target.block;
                }
            }
        } else if (currentUnit.row < target.row) {
            if (targetFacing == 1) {
                hitChance = 70 - target.block;
            }
            if (targetFacing == 3) {
                hitChance = 90 - target.block;
            }
            if (targetFacing == 5) {
                hitChance = 90 - target.block;
            }
            if (targetFacing == 7) {
                hitChance = 70 - target.block;
            }
        } else {
            if (targetFacing == 1) {
                hitChance = 90 - target.block;
            }
            if (targetFacing == 3) {
                hitChance = 70 - target.block;
            }
            if (targetFacing == 5) {
                hitChance = 90 - target.block;
            }
            if (targetFacing == 7) {
                hitChance = 70 - target.block;
            }
        }
        // These aligned cases run after the quadrant rules and overwrite them. When both fromCol == targetCol
        // and fromRow == targetRow hold, the block below wins. Only the values of exactly 100 set
        // attackFromBehind.
        if (fromCol == targetCol) {
            if (fromRow < targetRow) {
                if (targetFacing == 1) {
                    hitChance = 60 - target.block;
                }
                if (targetFacing == 3) {
                    hitChance = 100;
                    attackFromBehind = true;
                }
                if (targetFacing == 5) {
                    hitChance = 80 - target.block;
                }
                if (targetFacing == 7) {
                    hitChance = 80 - target.block;
                }
            } else {
                if (targetFacing == 1) {
                    hitChance = 100;
                    attackFromBehind = true;
                }
                if (targetFacing == 3) {
                    hitChance = 60 - target.block;
                }
                if (targetFacing == 5) {
                    hitChance = 80 - target.block;
                }
                if (targetFacing == 7) {
                    hitChance = 80 - target.block;
                }
            }
        }
        // Example: an attacker in the same row with fromCol < targetCol, against a target facing
        // 5, gets 100 and attackFromBehind.
        if (fromRow == targetRow) {
            if (fromCol < targetCol) {
                if (targetFacing == 1) {
                    hitChance = 80 - target.block;
                }
                if (targetFacing == 3) {
                    hitChance = 80 - target.block;
                }
                if (targetFacing == 5) {
                    hitChance = 100;
                    attackFromBehind = true;
                }
                if (targetFacing == 7) {
                    hitChance = 60 - target.block;
                }
            } else {
                if (targetFacing == 1) {
                    hitChance = 80 - target.block;
                }
                if (targetFacing == 3) {
                    hitChance = 80 - target.block;
                }
                if (targetFacing == 5) {
                    hitChance = 60 - target.block;
                }
                if (targetFacing == 7) {
                    hitChance = 100;
                    attackFromBehind = true;
                }
            }
        }
        // For example block 25 on a 90 case gives 65, while block 85 on a 70 case gives -15,
        // which is raised to 10.
        if (hitChance < 10) {
            hitChance = 10;
        }
        if (hitChance > 100) {
            hitChance = 100;
        }
    }

    /**
     * A vertical offset takes precedence over a horizontal one; the cursor on the figure's own cell
     * gives 5.
     */
    private static void faceCursor() {
        Sprite sprite;
        int n;
        if (cursorRow != currentUnit.row) {
            if (cursorRow < currentUnit.row) {
                sprite = Sprite.sprites[currentUnit.index];
                n = 1;
            } else {
                sprite = Sprite.sprites[currentUnit.index];
                n = 3;
            }
        } else if (cursorCol < currentUnit.col) {
            sprite = Sprite.sprites[currentUnit.index];
            n = 7;
        } else {
            sprite = Sprite.sprites[currentUnit.index];
            n = 5;
        }
        sprite.setAnimation(n, true);
    }

    /**
     * Picks the range pattern for actionType. Plain attacks and type 6 use the unit's attackRange,
     * and the others use fixed sizes. For example, actionType 0 with attackRange 2 selects
     * rangeRing2, and actionType 7 selects rangeLines5.
     */
    private static void selectRangeOffsets() {
        int n = 0;
        if (actionType == 0 || actionType == 6) {
            n = currentUnit.attackRange;
        }
        if (actionType == 2 || actionType == 4) {
            n = 4;
        }
        if (actionType == 3) {
            n = 4;
        }
        if (actionType == 11) {
            n = 4;
        }
        if (actionType == 12) {
            n = 4;
        }
        if (actionType == 1 || actionType == 10) {
            n = 3;
        }
        if (actionType == 5) {
            n = 5;
        }
        if (actionType == 13) {
            n = 5;
        }
        if (actionType == 8) {
            n = 5;
        }
        if (actionType == 7) {
            n = 6;
        }
        // Later tests in the chain above override earlier ones. Counter values not listed, or an attackRange
        // outside 1..6, leave neighborOffsets unchanged.
        switch (n) {
            case 1:
                neighborOffsets = BattleDataTables.rangeAdjacent;
                return;
            case 2:
                neighborOffsets = BattleDataTables.rangeRing2;
                return;
            case 3:
                neighborOffsets = BattleDataTables.rangeLines3;
                return;
            case 4:
                neighborOffsets = BattleDataTables.rangeSquare;
                return;
            case 5:
                neighborOffsets = BattleDataTables.rangeDiamond2;
                return;
            case 6:
                neighborOffsets = BattleDataTables.rangeLines5;
                return;
        }
    }

    /**
     * Collects figures from enemyLayer when bl is true, otherwise from activeLayer, at the (dx, dy)
     * pairs in neighborOffsets. They are ordered by table position first, then by grid order.
     */
    private void collectTargets(boolean bl) {
        int n;
        candidates.removeAllElements();
        candidateIndex = 0;
        selectRangeOffsets();
        Grid grid = bl ? enemyLayer : activeLayer;
        for (n = 0; n < neighborOffsets.length; n += 2) {
            int n3 = 0;
            while (n3 < grid.size()) {
                Figure actor = (Figure) grid.elementAt(n3);
                // A unit is added once for each pattern offset it matches.
                if (currentUnit.col + neighborOffsets[n] == actor.col && currentUnit.row + neighborOffsets[n + 1] == actor.row) {
                    candidates.addElement(actor);
                }
                n3++;
            }
        }
        // With no candidates, target keeps its previous value.
        if (candidates.size() != 0) {
            target = (Figure) candidates.elementAt(candidateIndex);
        }
    }

    /**
     * Turns a facing animation (1, 3, 5, 7) into the matching action animation (8, 9, 10, 11).
     * Other animations are left as they are.
     */
    private static void setActionAnimation(int n) {
        if (Sprite.sprites[n].animId == 7) {
            Sprite.sprites[n].setAnimation(11, true);
        }
        if (Sprite.sprites[n].animId == 5) {
            Sprite.sprites[n].setAnimation(10, true);
        }
        if (Sprite.sprites[n].animId == 1) {
            Sprite.sprites[n].setAnimation(8, true);
        }
        if (Sprite.sprites[n].animId == 3) {
            Sprite.sprites[n].setAnimation(9, true);
        }
    }

    /**
     * Maps a facing or action animation to the idle one for that direction; for example 7 or 11
     * gives 6.
     */
    private static void setIdleAnimation(int n) {
        if (Sprite.sprites[n].animId == 7 || Sprite.sprites[n].animId == 11) {
            Sprite.sprites[n].setAnimation(6, true);
        }
        if (Sprite.sprites[n].animId == 5 || Sprite.sprites[n].animId == 10) {
            Sprite.sprites[n].setAnimation(4, true);
        }
        if (Sprite.sprites[n].animId == 1 || Sprite.sprites[n].animId == 8) {
            Sprite.sprites[n].setAnimation(0, true);
        }
        if (Sprite.sprites[n].animId == 3 || Sprite.sprites[n].animId == 9) {
            Sprite.sprites[n].setAnimation(2, true);
        }
    }

    /**
     * Maps idle or action animations to the walking facing; for example 6 or 11 gives 7. With the
     * two helpers above this forms the cycle 7, 11, 6, 7.
     */
    private static void setMoveAnimation(int n) {
        if (Sprite.sprites[n].animId == 6 || Sprite.sprites[n].animId == 11) {
            Sprite.sprites[n].setAnimation(7, true);
        }
        if (Sprite.sprites[n].animId == 4 || Sprite.sprites[n].animId == 10) {
            Sprite.sprites[n].setAnimation(5, true);
        }
        if (Sprite.sprites[n].animId == 0 || Sprite.sprites[n].animId == 8) {
            Sprite.sprites[n].setAnimation(1, true);
        }
        if (Sprite.sprites[n].animId == 2 || Sprite.sprites[n].animId == 9) {
            Sprite.sprites[n].setAnimation(3, true);
        }
    }

    /**
     * Keeps the cursor on the map and, when its cell is reachable, rebuilds the path to it.
     * Outside the range the previous path stays.
     */
    private void clampCursor() {
        if (cursorCol < 0) {
            cursorCol = 0;
        }
        if (cursorCol > mapWidth - 1) {
            cursorCol = mapWidth - 1;
        }
        if (cursorRow < 0) {
            cursorRow = 0;
        }
        if (cursorRow > mapHeight - 1) {
            cursorRow = mapHeight - 1;
        }
        if (rangeMap[cursorRow][cursorCol] != -1) {
            this.buildPath();
        }
    }

    /**
     * Builds the path from the cursor back towards the figure as [row, column] byte pairs, with the
     * cursor cell first.
     */
    private void buildPath() {
        this.path.removeAllElements();
        byte[] byArray = new byte[2];
        byArray[0] = (byte) cursorRow;
        byArray[1] = (byte) cursorCol;
        this.path.addElement(byArray);
        // On (lastCol, lastRow) cost starts at moveRange, above the moveRange - 1 the fill writes without
        // scriptedMove, so no step is found and the path holds only the cursor cell. Otherwise
        // the first step may take any neighbour above 0.
        this.cost = cursorCol == lastCol && cursorRow == lastRow ? currentUnit.moveRange : 0;
        this.tracePath(cursorRow, cursorCol);
        for (int n = 0; n < this.path.size(); n++) {
            this.path.elementAt(n);
        }
    }

    // Walks uphill through the range map towards the starting cell, recording each step.
    private void tracePath(int n, int n2) {
        // Each step raises cost, so the recursion always ends, at the latest on the cell holding
        // the highest remaining budget.
        int n3 = 0;
        byte[] byArray = new byte[4];
        byte[] byArray2 = new byte[2];
        if (n - 1 >= 0) {
            byArray[0] = rangeMap[n - 1][n2];
        }
        if (n2 - 1 >= 0) {
            byArray[1] = rangeMap[n][n2 - 1];
        }
        if (n + 1 < mapHeight) {
            byArray[2] = rangeMap[n + 1][n2];
        }
        if (n2 + 1 < mapWidth) {
            byArray[3] = rangeMap[n][n2 + 1];
        }
        int n4 = 0;
        while (n4 < 4) {
            // Strictly greater, so on a tie the first of up, left, down, right wins. Off-map
            // neighbours stay 0 and unreachable ones hold -1, so neither can beat a cost of 0 or
            // more.
            if (byArray[n4] > this.cost) {
                this.dirty = true;
                this.cost = byArray[n4];
                n3 = n4;
            }
            n4++;
        }
        if (this.dirty) {
            if (this.dirty && n3 == 0) {
                byArray2[0] = (byte) (n - 1);
                byArray2[1] = (byte) n2;
                this.path.addElement(byArray2);
                this.dirty = false;
                this.tracePath(n - 1, n2);
                return;
            }
            if (this.dirty && n3 == 1) {
                byArray2[0] = (byte) n;
                byArray2[1] = (byte) (n2 - 1);
                this.path.addElement(byArray2);
                this.dirty = false;
                this.tracePath(n, n2 - 1);
                return;
            }
            if (this.dirty && n3 == 2) {
                byArray2[0] = (byte) (n + 1);
                byArray2[1] = (byte) n2;
                this.path.addElement(byArray2);
                this.dirty = false;
                this.tracePath(n + 1, n2);
                return;
            }
            if (this.dirty && n3 == 3) {
                byArray2[0] = (byte) n;
                byArray2[1] = (byte) (n2 + 1);
                this.path.addElement(byArray2);
                this.dirty = false;
                this.tracePath(n, n2 + 1);
            }
        }
    }

    /**
     * Resets rangeMap to -1 and floods it from the unit's cell. The start cell gets moveRange - 1,
     * so moveRange 4 over cost-1 cells reaches 3 steps, with budgets 3, 2, 1, 0. Scripted moves
     * use a budget of 20.
     */
    private void computeMoveRange(Figure actor) {
        int n2 = 0;
        while (n2 < mapHeight) {
            int n3 = 0;
            while (n3 < mapWidth) {
                rangeMap[n2][n3] = -1;
                n3++;
            }
            n2++;
        }
        byte by = !scriptedMove ? actor.moveRange : (byte) 20;
        this.fillMoveRange(rangeMap, actor.row, actor.col, (byte) (by - 1));
    }

    /**
     * Cells whose type is 63 take their cost from baseTileCosts, indexed by the baseTiles value; all others
     * use tileClasses.
     */
    private static int moveCostAt(int n, int n2) {
        if (overlayTiles[n][n2] == 63) {
            return baseTileCosts[baseTiles[n][n2]];
        }
        return tileClasses[overlayTiles[n][n2]];
    }

    /**
     * Stores the remaining move budget per cell and recurses only when it improves on the stored
     * value. Values therefore only rise, which bounds the recursion. A neighbour is entered only
     * if its cost leaves a budget of 0 or more and it is not blocked in enemyLayer.occupied.
     */
    private void fillMoveRange(byte[][] byArray, int n, int n2, int n3) {
        if (n3 > byArray[n][n2]) {
            byArray[n][n2] = (byte) n3;
            int n4;
            if (n - 1 >= 0 && (n4 = n3 - GameCanvas.moveCostAt(n - 1, n2)) >= 0 && !enemyLayer.occupied[n - 1][n2]) {
                this.fillMoveRange(byArray, n - 1, n2, n4);
            }
            if (n2 - 1 >= 0 && (n4 = n3 - GameCanvas.moveCostAt(n, n2 - 1)) >= 0 && !enemyLayer.occupied[n][n2 - 1]) {
                this.fillMoveRange(byArray, n, n2 - 1, n4);
            }
            if (n + 1 < mapHeight && (n4 = n3 - GameCanvas.moveCostAt(n + 1, n2)) >= 0 && !enemyLayer.occupied[n + 1][n2]) {
                this.fillMoveRange(byArray, n + 1, n2, n4);
            }
            if (n2 + 1 < mapWidth && (n4 = n3 - GameCanvas.moveCostAt(n, n2 + 1)) >= 0 && !enemyLayer.occupied[n][n2 + 1]) {
                this.fillMoveRange(byArray, n, n2 + 1, n4);
            }
            return;
        }
    }

    /**
     * Called when the canvas is hidden. The run loop stops painting until showNotify.
     */
    public final void hideNotify() {
        paused = true;
    }

    /**
     * Clears held keys, since releases that happened while hidden were not seen.
     */
    public final void showNotify() {
        paused = false;
        resetKeys();
    }

    // Keys that went down since the previous update.
    private static void updateKeys() {
        // Example: with 65536 held and keysPrevDown 0, keysPressed is 65536 on this paint and 0 on
        // the next.
        keysPressed = keysDown & ~keysPrevDown;
        keysPrevDown = keysDown;
    }

    public final void keyPressed(int n) {
        // Codes that are not mapped give bit 0, which leaves keysDown unchanged and times slot 0.
        int n2 = GameCanvas.keyCodeToBit(n);
        keysDown |= n2;
        n2 = log2Floor(n2);
        // Intervals are counted in frames, from elapsedTime.
        pressInterval[n2] = elapsedTime - lastPressTime[n2];
        lastPressTime[n2] = elapsedTime;
    }

    public final void keyReleased(int n) {
        keysDown &= ~GameCanvas.keyCodeToBit(n);
        // Any release clears directionHeld, including the release of a key that is not a
        // direction.
        directionHeld = false;
    }

    private static boolean isKeyPressed(int n) {
        if ((keysPressed & n) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyDown(int n) {
        // Counts this frame's new presses as well as held keys.
        if (((keysDown | keysPressed) & n) != 0) {
            return true;
        }
        return false;
    }

    private static void resetKeys() {
        keysDown = 0;
        keysPrevDown = 0;
        keysPressed = 0;
    }

    /**
     * Each key maps to one bit: the negative codes and their paired small positive codes to bits
     * 12..18, and KEY_NUM0..KEY_NUM9, KEY_POUND and KEY_STAR to bits 0..11. Masks elsewhere join
     * two bits; for example 16388 is codes -1/1 plus KEY_NUM2.
     */
    private static int keyCodeToBit(int n) {
        switch (n) {
            case -7: 
            case 22: {
                return 262144;
            }
            case -6: 
            case 21: {
                return 131072;
            }
            case -5: 
            case 20: {
                return 65536;
            }
            case -2: 
            case 6: {
                return 32768;
            }
            case -1: 
            case 1: {
                return 16384;
            }
            case -4: 
            case 5: {
                return 8192;
            }
            case -3: 
            case 2: {
                return 4096;
            }
            case KEY_STAR: {
                return 2048;
            }
            case KEY_POUND: {
                return 1024;
            }
            case KEY_NUM9: {
                return 512;
            }
            case KEY_NUM8: {
                return 256;
            }
            case KEY_NUM7: {
                return 128;
            }
            case KEY_NUM6: {
                return 64;
            }
            case KEY_NUM5: {
                return 32;
            }
            case KEY_NUM4: {
                return 16;
            }
            case KEY_NUM3: {
                return 8;
            }
            case KEY_NUM2: {
                return 4;
            }
            case KEY_NUM1: {
                return 2;
            }
            case KEY_NUM0: {
                return 1;
            }
        }
        return 0;
    }

    // Interleaves the first 8 bytes, then swaps bytes inside the 4-byte block starting at n - 8.
    public static void bytesToInt16(byte[] byArray, int n) {
        byte[] byArray2 = new byte[8];
        System.arraycopy(byArray, 0, byArray2, 0, 8);
        byArray[0] = byArray2[4];
        byArray[1] = byArray2[0];
        byArray[2] = byArray2[5];
        byArray[3] = byArray2[1];
        byArray[4] = byArray2[6];
        byArray[5] = byArray2[2];
        byArray[6] = byArray2[7];
        byArray[7] = byArray2[3];
        // The first 8 bytes now hold the old bytes 4,0,5,1,6,2,7,3. The block is counted from n,
        // which callers pass as the array length, so it sits 8 bytes before the end. With 100
        // bytes, 92 and 93 swap, then 94 and 95, then 92 and 95.
        byte by = byArray[n - 8];
        byArray[n - 8] = byArray[n - 8 + 1];
        byArray[n - 8 + 1] = by;
        by = byArray[n - 8 + 2];
        byArray[n - 8 + 2] = byArray[n - 8 + 3];
        byArray[n - 8 + 3] = by;
        by = byArray[n - 8];
        byArray[n - 8] = byArray[n - 8 + 3];
        byArray[n - 8 + 3] = by;
    }

    /**
     * Reads map segment n of /1.hy: a tileset name, a second string that is skipped, width and
     * height as unsigned shorts, tile width and height as bytes, then two bytes per cell. Any
     * exception leaves the earlier map fields as they were.
     */
    private void loadMap(int n) {
        try {
            DataInputStream dataInputStream = new DataInputStream("/1.hy".getClass().getResourceAsStream("/1.hy"));
            readSegmentSpan(dataInputStream, n);
            // The name picks tilesetA and the cost table used for cells whose overlay value is 63.
            if (dataInputStream.readUTF().equals("/map11.png")) {
                tilesetA = loadImageFromPack("1.dat", 29);
                baseTileCosts = terrainCost;
            } else {
                tilesetA = loadImageFromPack("1.dat", 38);
                baseTileCosts = tileBlocking;
            }
            dataInputStream.readUTF();
            tilesetB = loadImageFromPack("1.dat", 30);
            mapWidth = readUnsignedShort(dataInputStream);
            mapHeight = readUnsignedShort(dataInputStream);
            tileWidth = readUnsignedByte(dataInputStream);
            tileHeight = readUnsignedByte(dataInputStream);
            // Column counts assume 24-pixel cells in each sheet.
            tilesetAColumns = tilesetA.getWidth() / 24;
            tilesetBColumns = tilesetB.getWidth() / 24;
            cellBytes = new byte[mapWidth * mapHeight * 2];
            dataInputStream.readFully(cellBytes);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * 216 x 264 is 9 x 11 tiles, the most a 176 x 220 view can touch at once. At an x offset of 20
     * the view covers columns 0 to 8.
     */
    private static void createBuffer() {
        viewBufferWidth = 216;
        viewBufferHeight = 264;
        viewBuffer = Image.createImage(viewBufferWidth, viewBufferHeight);
        viewGraphics = viewBuffer.getGraphics();
        viewBufferStale = true;
    }

    // The buffer wraps around; only newly exposed tile rows/columns are redrawn into it.
    private static void drawMap(int n, int n2) {
        // Inclusive tile range of the view: columns n4..n6 and rows n5..n7.
        int n4 = n / 24;
        int n5 = n2 / 24;
        int n6 = (n + 176) / 24;
        int n7 = (n2 + 220) / 24;
        if (viewBufferStale) {
            viewBufferStale = false;
            GameCanvas.drawTiles(n4, n5, n6, n7);
            viewMinCol = n4;
            viewMinRow = n5;
            viewMaxCol = n6;
            viewMaxRow = n7;
        } else {
            int n8;
            int n9;
            // Only the columns just scrolled in are drawn. This relies on the view moving by less
            // than the buffer span since the last call; a larger jump needs viewBufferStale set
            // first.
            if (viewMinCol != n4 || viewMaxCol != n6) {
                if (viewMinCol >= n4 && viewMaxCol >= n6) {
                    n9 = n4;
                    n8 = viewMinCol - 1;
                } else {
                    n9 = viewMaxCol + 1;
                    n8 = n6;
                }
                GameCanvas.drawTiles(n9, n5, n8, n7);
                viewMinCol = n4;
                viewMaxCol = n6;
            }
            if (viewMinRow != n5 || viewMaxRow != n7) {
                if (viewMinRow >= n5 && viewMaxRow >= n7) {
                    n9 = n5;
                    n8 = viewMinRow - 1;
                } else {
                    n9 = viewMaxRow + 1;
                    n8 = n7;
                }
                GameCanvas.drawTiles(n4, n9, n6, n8);
                viewMinRow = n5;
                viewMaxRow = n7;
            }
        }
        // Buffer positions of the view's corners. When the far edge wraps below the near one, the
        // copy splits into two or four pieces. Example: x 200 gives near 200 and far 160, so 16 px
        // come from x 200 and 160 px from x 0.
        int n11 = n % viewBufferWidth;
        int n13 = n2 % viewBufferHeight;
        int n14 = (n + 176) % viewBufferWidth;
        int n15 = (n2 + 220) % viewBufferHeight;
        int srcX;
        int srcY;
        int width;
        int height;
        int destX;
        int destY;
        if (n14 > n11) {
            if (n15 > n13) {
                srcX = n11;
                srcY = n13;
                width = 176;
                height = 220;
                destX = 0;
                destY = 0;
            } else {
                Renderer.drawRegion(screenGraphics, viewBuffer, n11, n13, 176, 220 - n15, 0, 0, 0);
                srcX = n11;
                srcY = 0;
                width = 176;
                height = n15;
                destX = 0;
                destY = 220 - n15;
            }
        } else if (n15 > n13) {
            Renderer.drawRegion(screenGraphics, viewBuffer, n11, n13, 176 - n14, 220, 0, 0, 0);
            srcX = 0;
            srcY = n13;
            width = n14;
            height = 220;
            destX = 176 - n14;
            destY = 0;
        } else {
            Renderer.drawRegion(screenGraphics, viewBuffer, n11, n13, 176 - n14, 220 - n15, 0, 0, 0);
            Renderer.drawRegion(screenGraphics, viewBuffer, n11, 0, 176 - n14, n15, 0, 0, 220 - n15);
            Renderer.drawRegion(screenGraphics, viewBuffer, 0, n13, n14, 220 - n15, 0, 176 - n14, 0);
            srcX = 0;
            srcY = 0;
            width = n14;
            height = n15;
            destX = 176 - n14;
            destY = 220 - n15;
        }
        Renderer.drawRegion(screenGraphics, viewBuffer, srcX, srcY, width, height, 0, destX, destY);
    }

    /**
     * Draws the tiles in columns n..n3 and rows n2..n4 into the view buffer at their wrapped
     * positions.
     */
    private static void drawTiles(int n, int n2, int n3, int n4) {
        int n5 = (n2 * mapWidth + n) * 2;
        // After each row, n6 skips the rest of that map row and the start of the next. With
        // mapWidth 20 and columns 3..11, 18 bytes are read and 22 skipped, 40 per row.
        int n6 = (mapWidth - 1 - n3 + n) * 2;
        int n7 = n2 * 24 % viewBufferHeight;
        int n8 = n * 24 % viewBufferWidth;
        int n9 = n2;
        while (n9 <= n4) {
            int n10 = n;
            int n11 = n8;
            while (n10 <= n3) {
                int n12 = cellBytes[n5++] & 255;
                int n13 = cellBytes[n5++] & 255;
                // 255 means no tile for that layer. The two high bits go to Renderer.getTransform,
                // and the low six bits index the tile sheet.
                if (n12 != 255) {
                    int transform = Renderer.getTransform((n12 & 128) != 0, (n12 & 64) != 0);
                    int tile = n12 & 63;
                    int srcX = tile % tilesetAColumns * 24;
                    int srcY = tile / tilesetAColumns * 24;
                    Renderer.drawRegion(viewGraphics, tilesetA, srcX, srcY, tileWidth, tileHeight, transform, n11, n7);
                }
                if (n13 != 255) {
                    int transform = Renderer.getTransform((n13 & 128) != 0, (n13 & 64) != 0);
                    int tile = n13 & 63;
                    int srcX = tile % tilesetBColumns * 24;
                    int srcY = tile / tilesetBColumns * 24;
                    Renderer.drawRegion(viewGraphics, tilesetB, srcX, srcY, tileWidth, tileHeight, transform, n11, n7);
                }
                if ((n11 += tileWidth) >= viewBufferWidth) {
                    n11 -= viewBufferWidth;
                }
                n10++;
            }
            n5 += n6;
            if ((n7 += tileHeight) >= viewBufferHeight) {
                n7 -= viewBufferHeight;
            }
            n9++;
        }
    }

    /**
     * The largest offset keeps the view inside the map: mapWidth 20 gives 20*24 - 176 - 1 = 303.
     */
    private static void initCameraBounds() {
        scrollMinX = 0;
        scrollMinY = 0;
        scrollMaxX = mapWidth * 24 - 176 - 1;
        scrollMaxY = mapHeight * 24 - 220 - 1;
    }

    private static void clampCamera() {
        cameraX = clamp(cameraX, scrollMinX, scrollMaxX);
        cameraY = clamp(cameraY, scrollMinY, scrollMaxY);
    }

    public static int readInt(DataInputStream dataInputStream) throws Exception {
        return dataInputStream.readInt();
    }

    public static short readShort(DataInputStream dataInputStream) throws Exception {
        return dataInputStream.readShort();
    }

    public static int readUnsignedShort(DataInputStream dataInputStream) throws Exception {
        return dataInputStream.readUnsignedShort();
    }

    public static byte readByte(DataInputStream dataInputStream) throws Exception {
        return dataInputStream.readByte();
    }

    public static int readUnsignedByte(DataInputStream dataInputStream) throws Exception {
        return dataInputStream.readUnsignedByte();
    }

    // Values in -64..63 take one byte; larger ones take two, with bit 0x80 of the first byte set.
    public static short readPackedShort(DataInputStream dataInputStream) throws Exception {
        int n = dataInputStream.readUnsignedByte();
        // Example: 0x45 has bit 64 set and gives 65472 + 5, which is -59 as a short. 0x81 followed
        // by 0x10 gives 256 + 16 = 272.
        if ((n & 128) == 0) {
            if ((n & 64) == 0) {
                return (short) (n & 63);
            }
            return (short) (65472 + (n & 63));
        }
        return (short) (((n & 64) << 9) + ((n & 127) << 8) + GameCanvas.readUnsignedByte(dataInputStream));
    }

/**
 * Reads a compact length: one byte if the high bit is clear, otherwise two bytes.
 */
public static short readCompactShort(DataInputStream dis) throws Exception
{
	// Example: 0x82 followed by 0x05 reads as 0x205, which is 517.
	int b = dis.readUnsignedByte();
	if ((b & 0x80) == 0)
		return (short) (b & 0x7f);

	return (short) (((b & 0x7f) << 8) + readUnsignedByte(dis));
}

/**
 * Reads the size of one segment from an offset table and skips to its data.
 */
public static int readSegmentSpan(DataInputStream dis, int index) throws Exception
{
	// The table is read as segmentCount + 1 offsets, since two neighbouring entries are read. The
	// final skips therefore land just past the table, at the start of the segment data.
	int segmentCount = readCompactShort(dis);

	// Example: with 5 segments and index 2 it skips 4 bytes, reads offsets 2 and 3, skips the 4
	// bytes of offsets 4 and 5, and then skips start bytes into the data.
	dis.skip(index * 2);

	int start = readUnsignedShort(dis);
	int end = readUnsignedShort(dis);
	int size = end - start;
	dis.skip((segmentCount - index - 1) * 2);
	dis.skip(start);

	return size;
}

/**
 * max is checked before min.
 */
private static int clamp(int v, int min, int max)
{
	if (v > max)
	{
		return max;
	}
	if (v < min)
	{
		return min;
	}

	return v;
}

/**
 * [min, max]
 */
private static int randomBetween(int a, int b)
{
	if (b == a)
	{
		return a;
	}

	if (b < a)
	{
		int temp = a;
		a = b;
		b = temp;
	}

	// Example: (1, 10) takes the absolute value of nextInt() modulo 10 and adds 1, giving 1..10.
	int next = random.nextInt();
	if (next < 0)
		next = -next;

	next %= b - a + 1;

	return a + next;
}

/**
 * Integer base-2 logarithm found by binary search over powers of two.
 */
private static int log2Floor(int x)
{
	// Example: 262144 goes through 2^24, 2^20 and 2^18, adds 2 to 16 and returns 18. An input of 0
	// returns 0.
	int r;
	int y;
	if (x >= 65536)
	{
		r = 16;
		y = 16777216;
	}
	else
	{
		r = 0;
		y = 256;
	}

	if (x >= y)
	{
		r += 8;
		y = y << 4;
	}
	else
	{
		y = y >> 4;
	}

	if (x >= y)
	{
		r += 4;
		y = y << 2;
	}
	else
	{
		y = y >> 2;
	}

	if (x >= y)
	{
		r += 2;
		y = y << 1;
	}
	else
	{
		y = y >> 1;
	}

	if (x >= y)
	{
		r++;
	}
	return r;
}

// fixed-point square root (8 fractional bits) by Newton iteration
private static int integerSqrt(int x)
{
	// Returns r0, the estimate from before the last update. Below 768, x / x is 1, the first
	// update gives (x + 256) / 2 and the gap is under 256, so x comes back unchanged: x = 25 gives
	// r1 = 140, a gap of 115, and returns 25.
	if (x == 0)
	{
		return x;
	}

	int r0 = x;
	while (true)
	{
		int r1 = (r0 + (x / r0 << 8)) >> 1;
		if (((r0 >= r1) ? r0 - r1 : r1 - r0) < 1 << 8)
		{
			break;
		}

		r0 = r1;
	}

	return r0;
}

private static byte[] buildSaveData()
{
	// Layout: stageIndex, unit count, 12 bytes per unit (enemy units before active ones), itemCounts[0],
	// itemCounts[1], round, the free-id count and its ids, then the effect count and 4 bytes per effect.
	// Every value is cut to one byte.
	byte[] saveData = new byte[600];

	int saveData_index = 0;
	saveData[saveData_index++] = (byte) stageIndex;

	saveData[saveData_index++] = (byte) (enemyLayer.size() + activeLayer.size());					//成员数量

	// Each unit record is 12 bytes, in the order loading step 100 reads them back.
	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Figure ch = (Figure) enemyLayer.elementAt(i);

		saveData[saveData_index++] = (byte) ch.index;
		saveData[saveData_index++] = (ch.active) ? (byte) 1 : (byte) 0;
		saveData[saveData_index++] = (byte) ch.col;
		saveData[saveData_index++] = (byte) ch.row;
		saveData[saveData_index++] = (byte) ch.level;
		saveData[saveData_index++] = (byte) ch.exp;
		// hp is split in two bytes, so 1234 is stored as 12 and 34.
		saveData[saveData_index++] = (byte) (ch.hp / 100);
		saveData[saveData_index++] = (byte) (ch.hp % 100);
		saveData[saveData_index++] = (byte) ch.block;
		saveData[saveData_index++] = (byte) ch.mp;

		saveData[saveData_index++] = (byte) Sprite.sprites[ch.index].animId;
		saveData[saveData_index++] = (Sprite.sprites[ch.index].active) ? (byte) 1 : (byte) 0;
	}


	for (int i = 0; i < activeLayer.size(); i++)
	{
		Figure ch = (Figure) activeLayer.elementAt(i);

		saveData[saveData_index++] = (byte) ch.index;
		saveData[saveData_index++] = (ch.active) ? (byte) 1 : (byte) 0;
		saveData[saveData_index++] = (byte) ch.col;
		saveData[saveData_index++] = (byte) ch.row;
		saveData[saveData_index++] = (byte) ch.level;
		saveData[saveData_index++] = (byte) ch.exp;
		saveData[saveData_index++] = (byte) (ch.hp / 100);
		saveData[saveData_index++] = (byte) (ch.hp % 100);

		saveData[saveData_index++] = (byte) ch.block;
		saveData[saveData_index++] = (byte) ch.mp;
		saveData[saveData_index++] = (byte) Sprite.sprites[ch.index].animId;
		saveData[saveData_index++] = (Sprite.sprites[ch.index].active) ? (byte) 1 : (byte) 0;
	}



	saveData[saveData_index++] = (byte) itemCounts[0];
	saveData[saveData_index++] = (byte) itemCounts[1];
	saveData[saveData_index++] = (byte) round;

	saveData[saveData_index++] = (byte) freedCount;
	for (int i = 0; i < freedCount; i++)
	{
		saveData[saveData_index++] = (byte) freedIds[i];
	}

	// The count is not known until the loop ends, so its byte is reserved here and filled in
	// afterwards. optionTable rows whose first value is -1 are skipped.
	int effect_index = saveData_index++;
	int effectCount = 0;
	// Only rows up to recordCount are scanned.
	for (int i = 0; i < ScriptPlayer.recordCount; i++)
	{
		if (ScriptPlayer.optionTable[i][0] != -1)
		{
			saveData[saveData_index++] = (byte) ScriptPlayer.optionTable[i][0];
			saveData[saveData_index++] = (byte) ScriptPlayer.optionTable[i][1];
			saveData[saveData_index++] = (byte) ScriptPlayer.optionTable[i][2];
			saveData[saveData_index++] = (byte) ScriptPlayer.optionTable[i][3];

			effectCount++;
		}
	}
	saveData[effect_index] = (byte) effectCount;

	// The whole 600-byte array is returned, and bytes past the last field stay 0.
	return saveData;
}

/**
 * Deletes and recreates the store, so the save becomes its first record, record 1, which
 * loadFromRecordStore reads.
 */
private void saveToRecordStore()
{
	try
	{
		RecordStore.deleteRecordStore("liu");
	}
	catch (RecordStoreException rse) { }

	try
	{
		RecordStore rs = RecordStore.openRecordStore("liu", true);

		byte[] save = buildSaveData();

		rs.addRecord(save, 0, save.length);
		rs.closeRecordStore();

		// The dialog appears only after a successful write.
		GameCanvas.setMessage("存储完毕");
	}
	catch (RecordStoreException ex)
	{
	}
}

/**
 * Finds a unit by sprite index, activeLayer first. Returns null if neither layer has it.
 */
private static Figure findPieceByIndex(int spriteIndex)
{
	// active pieces
	for (int i = 0; i < activeLayer.size(); i++)
	{
		Figure ch = (Figure) activeLayer.elementAt(i);
		if (ch.index == spriteIndex)
		{
			return ch;
		}
	}

	// enemy pieces
	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Figure ch = (Figure) enemyLayer.elementAt(i);
		if (ch.index == spriteIndex)
		{
			return ch;
		}
	}

	return null;
}

/**
 * The same search by characterId, returning the first match.
 */
private static Figure findPieceByCharacterId(int characterId)
{
	// active pieces
	for (int i = 0; i < activeLayer.size(); i++)
	{
		Figure ch = (Figure) activeLayer.elementAt(i);
		if (ch.characterId == characterId)
		{
			return ch;
		}
	}

	// enemy pieces
	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Figure ch = (Figure) enemyLayer.elementAt(i);
		if (ch.characterId == characterId)
		{
			return ch;
		}
	}

	return null;
}

private void loadFromRecordStore()
{
	if (recordStoreExists("liu"))
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("liu", false);
			savedData = rs.getRecord(1);
			// Uses the loaded bytes as the snapshot and clears firstRun, so drawDialog does
			// not replace them with a fresh one.
			saveBuffer2 = savedData;
			firstRun = false;
			setScreen(5);
			hasProgress = true;
			// Byte 0 is the stageIndex, as written first by buildSaveData.
			stageIndex = savedData[0];
			pendingText = "";
			loadingStep = 30;
			stateTimer = 0L;
			hasStateData = true;
		}
		catch (RecordStoreException ex)
		{
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (RecordStoreException ex)
			{
			}
		}
	}
}

/**
 * listRecordStores returns null when the suite has no stores, which counts as not found.
 */
private static boolean recordStoreExists(String name)
{
	String[] names = RecordStore.listRecordStores();
	if (names != null)
	{
		for (byte i = 0; i < names.length; i++)
		{
			if (names[i].equals(name))
			{
				return true;
			}
		}
	}
	return false;
}

/**
 * Moves the cursor to the unit with this scriptId and makes it both currentUnit and the info
 * panel's unit. With no match nothing changes.
 */
private static void selectPieceById(int actorID)
{

	for (int i = 0; i < activeLayer.size(); i++)
	{
		Figure ch = (Figure) activeLayer.elementAt(i);

		if (ch.scriptId == actorID)
		{
			cursorCol = ch.col;
			cursorRow = ch.row;
			currentUnit = ch;
			lastPiece = currentUnit;
			return;
		}
	}

	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Figure ch = (Figure) enemyLayer.elementAt(i);

		if (ch.scriptId == actorID)
		{
			cursorCol = ch.col;
			cursorRow = ch.row;
			currentUnit = ch;
			lastPiece = currentUnit;
			return;
		}
	}
}

public static void showPieceMessage(int actorID, String s1)
{
	// In a bonus round the current selection is used instead of actorID, so currentUnit must
	// already be set.
	selectPieceById((!bonusRound) ? actorID : currentUnit.scriptId);

	if (bonusRound)
	{
		// Each item count grows by a roll of 1 to 6, and the message says how many.
		int huoTui = randomBetween(1, 6);
		int weapon2 = randomBetween(1, 6);
		s1 += (",得到火腿" + huoTui + "个" +
			", 老酒" + weapon2 + "瓶");

		itemCounts[0] += huoTui;
		itemCounts[1] += weapon2;
	}

	detailLines = wrapText(s1, 115, smallFont, 'A');
	// Pages after the first: 5 lines give (5 - 1) / 2 = 2.
	messagePagesLeft = (detailLines.length - 1) / 2;
	messagePending = (bonusRound || !dialogsOff);
}

/**
 * Opens the centred dialog box. drawDialog shows it until confirm or cancel after 100 ms, and
 * player input and round events wait while it is open.
 */
public static void setMessage(String message)
{
	dialogOpen = true;
	GameCanvas.message = message;
}

/**
 * Shows or hides a unit's sprite by scriptId. The last match wins, since enemyLayer is searched
 * after activeLayer, and the unit's own active flag is not changed.
 */
public static void setPieceActive(int pieceID, int pieceActive)
{
	Figure ch = null;
	for (int i = 0; i < activeLayer.size(); i++)
	{
		Figure ch2 = (Figure) activeLayer.elementAt(i);
		if (ch2.scriptId == pieceID)
		{
			ch = ch2;
		}
	}

	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Figure ch2 = (Figure) enemyLayer.elementAt(i);
		if (ch2.scriptId == pieceID)
		{
			ch = ch2;
		}
	}

	if (ch == null)
	{
		return;
	}

	Sprite.sprites[ch.index].active = (pieceActive != 0);
}

/**
 * Removes the unit with this scriptId from its layer. The last match wins, as in setPieceActive.
 */
public static void removePiece(int pieceID)
{
	Figure ch = null;
	Grid l = null;
	for (int i = 0; i < activeLayer.size(); i++)
	{
		Figure ch2 = (Figure) activeLayer.elementAt(i);
		if (ch2.scriptId == pieceID)
		{
			ch = ch2;
			l = activeLayer;
		}
	}

	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Figure ch2 = (Figure) enemyLayer.elementAt(i);
		if (ch2.scriptId == pieceID)
		{
			ch = ch2;
			l = enemyLayer;
		}
	}

	if (ch == null)
	{
		return;
	}

	Sprite.sprites[ch.index].active = false;
	l.removeElement(ch);
	// The freed sprite index goes back to the pool. Occupancy is cleared on the layer the piece
	// came from.
	freedIds[freedCount++] = ch.index;

	l.occupied[ch.row][ch.col] = false;
}

/**
 * Moves a unit straight to a new cell by scriptId, without a walk.
 */
public static void movePiece(int pieceID, int newCol, int newRow)
{
	Figure ch = null;
	Grid l = null;
	for (int i = 0; i < activeLayer.size(); i++)
	{
		Figure ch2 = (Figure) activeLayer.elementAt(i);
		if (ch2.scriptId == pieceID)
		{
			ch = ch2;
			l = activeLayer;
		}
	}

	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Figure ch2 = (Figure) enemyLayer.elementAt(i);
		if (ch2.scriptId == pieceID)
		{
			ch = ch2;
			l = enemyLayer;
		}
	}

	if (ch == null)
	{
		return;
	}

	// The old cell is kept in lastCol and lastRow before it is overwritten.
	lastCol = ch.col;
	lastRow = ch.row;
	ch.col = newCol;
	ch.row = newRow;
	l.occupied[lastRow][lastCol] = false;
	l.occupied[ch.row][ch.col] = true;

	// cells are 24 pixels; the sprite stands at the bottom centre of its cell
	Sprite.sprites[ch.index].x = ch.col * 24 + 12;
	// col 3, row 2 puts the sprite at pixel (84, 72).
	Sprite.sprites[ch.index].y = ch.row * 24 + 24;
}

/**
 * Changes one cell's overlay value and sets its second map byte to 191, which drawTiles reads as
 * tile 63 of tilesetB with bit 128 passed to getTransform.
 */
public static void setCell(int col, int row, int newTile)
{
	overlayTiles[row][col] = newTile;
	cellBytes[(row * mapWidth + col) * 2 + 1] = (byte) 191;
}

/**
 * Starts a scripted move. The unit with this scriptId becomes currentUnit, the destination goes to
 * bestCol/bestRow, and drawDialog drives updateAiMove from then on.
 */
public static void queuePieceMove(int pieceID, int newCol, int newRow)
{
	for (int i = 0; i < activeLayer.size(); i++)
	{
		Figure ch = (Figure) activeLayer.elementAt(i);
		if (ch.scriptId == pieceID)
		{
			currentUnit = ch;
		}
	}

	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Figure ch = (Figure) enemyLayer.elementAt(i);
		if (ch.scriptId == pieceID)
		{
			currentUnit = ch;
		}
	}

	bestRow = newRow;
	bestCol = newCol;
	scriptedMove = true;
}

/**
 * Carries out a queued scripted move each frame, then draws the dialog box and closes it on
 * confirm or cancel.
 */
private void drawDialog()
{
	if (scriptedMove)
	{
		updateAiMove(bestCol, bestRow);
	}

	if (dialogOpen)
	{
		// A snapshot is taken only the first time a dialog opens while firstRun is set.
		if (firstRun)
		{
			firstRun = false;
			saveBuffer2 = buildSaveData();
		}

		inputEnabled = true;

		// the box opens a little more each frame
		panelHeight = panelHeight < 10 ? panelHeight + 2 : 25;
		// The clip height steps through 2, 4, 6, 8, 10 and then 25 as the box opens.
		screenGraphics.setClip(0, 91, 176, panelHeight);
		screenGraphics.setColor(4530196);
		screenGraphics.fillRect(0, 91, 176, 2);
		screenGraphics.setColor(5141617);
		screenGraphics.fillRect(0, 93, 176, 1);
		screenGraphics.setColor(5141617);
		screenGraphics.fillRect(0, 94, 176, 20);
		screenGraphics.setColor(4530196);
		screenGraphics.fillRect(0, 114, 176, 2);
		screenGraphics.setColor(4530196);
		screenGraphics.fillRect(0, 92, 2, 7 + panelHeight);
		screenGraphics.setColor(4530196);
		screenGraphics.fillRect(174, 92, 2, 7 + panelHeight);
		screenGraphics.setColor(16777215);
		screenGraphics.setFont(smallFont);
		screenGraphics.drawString(message, 88, 95, Graphics.TOP | Graphics.HCENTER);

		if ((isKeyPressed(262144) || isKeyPressed(65568)) && stateTimer > 100L)
		{
			dialogOpen = false;
			// Closing the end-of-stage message starts the closing transition, and after stage 11
			// the epilogue follows.
			if (stageCleared)
			{
				if (stageIndex == 11)
				{
					epiloguePending = true;
				}
				setupTransition(false, 0);
				returning = true;
				stateTimer = 0L;
			}
		}
	}
}

/**
 * Adds a unit to playerLayer (0) or computerLayer (1). Any other index is ignored.
 */
public static void addPiece(int layerIndex, Figure piece)
{
	Grid layer;
	switch (layerIndex)
	{
		case 0:
			layer = playerLayer;
			break;
		case 1:
			layer = computerLayer;
			break;
		default:
			return;
	}
	layer.add(piece);
}

private static synchronized boolean sendSms(String aText, String sn)
{
	boolean ok = true;
	try
	{
		String url = "sms://" + sn;
		MessageConnection sc = (MessageConnection) Connector.open(url);
		TextMessage txt = (TextMessage) sc.newMessage("text");
		txt.setPayloadText(aText);
		sc.send(txt);
		sc.close();
	}
	catch (Exception e)
	{
		e.printStackTrace();
		ok = false;
	}
	return ok;
}

	
	// Draws the loading screen and performs one loading step per call; loadingStep doubles as the progress bar width.
	private void runLoadingStep() 
	{
		stopMusic();
		
		screenGraphics.setClip(0, 0, 176, 224);

		Renderer.drawRegion(screenGraphics, buttonImage, 0, 0, 16, 16, 0, 20, 185);
		Renderer.drawRegion(screenGraphics, buttonImage, 0, 0, 16, 16, 8192, 140, 185);
		Renderer.drawRegion(screenGraphics, buttonImageAlt, 0, 0, 16, 16, 8192, 20, 185);

		// The knob rides at the end of the bar, at x loadingStep + 36.
		Renderer.drawRegion(screenGraphics, buttonImageAlt, 0, 0, 16, 16, 0, (loadingStep + 20) + 16, 185);

		screenGraphics.setClip(0, 0, 176, 224);

		screenGraphics.setColor(0xFFEFA5);

		screenGraphics.drawString("楚汉之刘邦灭秦", 176 / 2, 110, Graphics.BOTTOM | Graphics.HCENTER);
				
		screenGraphics.setColor(0x373A18);
		screenGraphics.fillRect(36, 187, 104, 1);
		screenGraphics.setColor(0x939254);
		screenGraphics.fillRect(36, 188, 104, 1);

		screenGraphics.setColor(0x373A18);
		screenGraphics.fillRect(36, 198, 104, 1);
		screenGraphics.setColor(0x939254);
		screenGraphics.fillRect(36, 197, 104, 1);

		screenGraphics.setColor(0x1A3D05);
		// The bar fill is loadingStep pixels wide.
		screenGraphics.fillRect(36, 189, loadingStep, 1);
		screenGraphics.setColor(0x99D675);
		screenGraphics.fillRect(36, 190, loadingStep, 1);
		screenGraphics.setColor(0xB5EE92);
		screenGraphics.fillRect(36, 191, loadingStep, 2);
		screenGraphics.setColor(0x99D675);
		screenGraphics.fillRect(36, 193, loadingStep, 1);
		screenGraphics.setColor(0x719B58);
		screenGraphics.fillRect(36, 194, loadingStep, 3);
		screenGraphics.setColor(0x1A3D05);
		screenGraphics.fillRect(36, 196, loadingStep, 1);
		
		// loadingStep is both the loading step and the bar width. Each call runs only the step for
		// the current width and then sets the next one: 30, 50, 70, 100. Case 100 leaves it
		// unchanged.
		switch (loadingStep) 
		{
		case 30:
			// Step 30 resets per-stage state, wraps the story, and loads the stage backdrop, the
			// portrait and the music track.
			finishedUnitCount = 0;
			replanNeeded = true;
			bonusRound = false;
			path.removeAllElements();
			dialogOpen = false;
			message = "";
			storyScroll = 0;
			round = 1;
			mapSelection = -1;
			leaderKilled = false;
			retryPromptOpen = false;
			epilogueOpen = false;
			epiloguePending = false;
			freedCount = 0;
			effects = new Vector();
			candidates = new Vector();
			storyLines = wrapText(pendingText, 165, smallFont, 'A');
			stateTimer = 0;
			
			String trackPath = "";
			
			// Stages without a portrait here keep the previous portraitImage.
			switch (stageIndex) 
			{
			case 0:
				portraitImage = loadImageFromPack("1.dat", 10);
				bgImage = loadImageFromPack("1.dat", 14);
				trackPath = "/bgm1.mid";
				break;
			case 1:
				bgImage = loadImageFromPack("1.dat", 44);
				trackPath = "/bgm2.mid";
				break;
			case 2:
				bgImage = loadImageFromPack("1.dat", 44);
				trackPath = "/bgm3.mid";
				break;
			case 3:
				portraitImage = loadImageFromPack("1.dat", 45);
				bgImage = loadImageFromPack("1.dat", 46);
				trackPath = "/bgm4.mid";
				break;
			case 4:
				bgImage = loadImageFromPack("1.dat", 44);
				trackPath = "/bgm3.mid";
				break;
			case 5:
				bgImage = loadImageFromPack("1.dat", 44);
				trackPath = "/bgm2.mid";
				break;
			case 6:
				portraitImage = loadImageFromPack("1.dat", 47);
				bgImage = loadImageFromPack("1.dat", 49);
				trackPath = "/bgm1.mid";
				break;
			case 7:
				bgImage = loadImageFromPack("1.dat", 51);
				trackPath = "/bgm1.mid";
				break;
			case 8:
				bgImage = loadImageFromPack("1.dat", 44);
				trackPath = "/bgm3.mid";
				break;
			case 9:
				portraitImage = loadImageFromPack("1.dat", 48);
				bgImage = loadImageFromPack("1.dat", 50);
				trackPath = "/bgm4.mid";
				break;
			case 10:
				bgImage = loadImageFromPack("1.dat", 44);
				trackPath = "/bgm1.mid";
				break;
			case 11:
				bgImage = loadImageFromPack("1.dat", 44);
				endingImage = loadImageFromPack("1.dat", 15);
				trackPath = "/bgm4.mid";
				break;
			}
			
			try 
			{
				// The previous stage's player is closed before it is replaced. A loop count of -1
				// repeats the track indefinitely; it is only started at the last step if music is on.
				if (bgmPlayer != null)
				{
					bgmPlayer.close();
					bgmPlayer = null;
				}
				bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream(trackPath), "audio/midi");

				bgmPlayer.setLoopCount(-1);
			} 
			catch (IOException e) {} 
			catch (MediaException e) {}
			
			loadingStep = 50;
			break;
		case 50:
			// Step 50 reads the map and builds its per-cell arrays.
			loadMap(stageIndex);

			int index = 0;
			rangeMap = new byte[mapHeight][mapWidth];

			targetReach = new boolean[mapHeight][mapWidth];
			baseTiles = new int[mapHeight][mapWidth];
			overlayTiles = new int[mapHeight][mapWidth];
			
			for (int row = 0; row < mapHeight; row++) 
			{
				for (int col = 0; col < mapWidth; col++) 
				{
					rangeMap[row][col] = -1;


					// Each cell takes two consecutive bytes, baseTiles then overlayTiles, so cellBytes
					// must hold at least mapWidth * mapHeight * 2 bytes.
					baseTiles[row][col] = decodeSignedByte(cellBytes[index]);
					overlayTiles[row][col] = decodeSignedByte(cellBytes[index + 1]);
					index += 2;
				}
			}

			loadingStep = 70;
			break;
		case 70:
			// Step 70 creates both sides with the player side active, sets the camera bounds and
			// the view buffer, and loads the stage's sprites.
			playerLayer = new Grid(false, mapHeight, mapWidth);
			computerLayer = new Grid(true, mapHeight, mapWidth);

			activeLayer = playerLayer;
			enemyLayer = computerLayer;
			// computerLayer holds the enemy side and is the initial enemyLayer, while playerLayer starts
			// active.
			computerLayer.enemySide = true;

			
			initCameraBounds();
			createBuffer();

			

			Sprite.loadSpriteSet(stageIndex);

		
			// One slot for every unit in both layers, so each removed index can be recorded.
			freedIds = new int[playerLayer.size() + computerLayer.size()];
			Renderer.loadImages(Sprite.rendererMask);

			
			Figure ld;
			// The view starts on the first unit of the player side.
			centerCamera((ld = (Figure) activeLayer.elementAt(0)).col, ld.row);
			
			loadingStep = 100;

			break;
		case 100:
			

			// Step 100 starts the carry-over buffer, applies carried or saved data, switches to
			// the battle screen and starts the music.
			saveIndex = 0;


			setSubState(0);
			Sprite.linkAnimations();
			// Sized for one count byte plus three bytes per playerLayer unit, the same layout that
			// loadBuffer is read with.
			saveBuffer = new byte[playerLayer.size() * 3 + 1];
			saveBuffer[saveIndex] = (byte) playerLayer.size();
			saveIndex++;
			// When a story is scrolling, a random opening transition is prepared.
			if (storyScrolling)
				setupTransition(storyScrolling, -2);
			setScreen(4);
			hasProgress = false;

			
			if (hasPendingLoad) 
			{
				hasPendingLoad = false;

				int i = 0;
				// loadBuffer holds a count byte, then three bytes per unit: characterId, level,
				// exp. When no unit matches the characterId, its two remaining bytes are still
				// skipped so later entries stay aligned.
				byte count = loadBuffer[i];
				for (int j = 0; j < count; j++) 
				{
					i++;
					if ((ld = findPieceByCharacterId(loadBuffer[i])) != null) 
					{
						i++;
						ld.level = loadBuffer[i];
						ld.recalculate();
						

						i++;
						ld.exp = loadBuffer[i];
					} 
					else {
						i++;
						i++;
					}
				}
			}

			if (hasStateData) 
			{
				hasStateData = false;
				playerLayer.clearOccupancy(mapHeight, mapWidth);
				computerLayer.clearOccupancy(mapHeight, mapWidth);
				int i = 1;
				// savedData skips byte 0 and reads the unit count from byte 1. Each unit then
				// takes twelve bytes: index, active flag, column, row, level, exp, two hp
				// bytes, block, mp, animation and visibility. The offsets below must match
				// that order exactly.
				byte pieceCount = savedData[i];
				for (int j = 0; j < pieceCount; j++) 
				{
					i++;
					Figure unit = findPieceByIndex(savedData[i]);
					i++;
					if (savedData[i] == 0) {
						unit.active = false;
						Sprite.sprites[unit.index].flipY = true;
					} else {
						unit.active = true;
					}
					i++;
					unit.col = savedData[i];
					Sprite.sprites[unit.index].x = unit.col * 24 + 12;
					i++;
					unit.row = savedData[i];
					Sprite.sprites[unit.index].y = unit.row * 24 + 24;
					
					(unit.side == 0 ? playerLayer : computerLayer).occupied[savedData[i]][savedData[i - 1]] = true;
					i++;
					unit.level = savedData[i];
					i++;
					unit.exp = savedData[i];
					i++;
					// hp is split across two bytes as hundreds and remainder, e.g. 3 and 45
					// give 345.
					unit.hp = savedData[i] * 100 + savedData[i + 1];
					i++;
					i++;
					unit.block = savedData[i];
					i++;
					// stored as a signed byte, read back as 0..255
					unit.mp = savedData[i] >= 0 ? savedData[i] : savedData[i] + 256;
					i++;
					Sprite.sprites[unit.index].setAnimation(savedData[i], true);
					i++;
					if (savedData[i] == 0) 
					{
						Sprite.sprites[unit.index].active = false;
					} else 
					{
						Sprite.sprites[unit.index].active = true;
					}
				}
				// After the units come the two itemCounts values and the round, then a count of removed
				// unit indexes, then a count of four-byte records.
				i++;
				itemCounts[0] = savedData[i];
				i++;
				itemCounts[1] = savedData[i];
				i++;
				round = savedData[i];
				i++;
				byte count2 = savedData[i];

				for (int j = 0; j < count2; j++) 
				{
					i++;
					// Units removed before the save are removed again.
					removeUnit(savedData[i]);
				}
				i++;
				byte pieceCount2 = savedData[i];

				
				for (int j = 0; j < pieceCount2; j++) 
				{
					i++;
					byte recordFirst = savedData[i];
					i++;
					byte recordSecond = savedData[i];
					i++;
					byte recordThird = savedData[i];
					i++;
					byte recordFourth = savedData[i];

					
					// Rebuilds each saved script row and reloads its script section.
					addUnitRecord(recordFirst, recordSecond, recordThird, recordFourth);
				}
			}

			try 
			{
				if (musicOn)
					bgmPlayer.start();
				else
					bgmPlayer.stop();
			} catch (Exception e) {}
		}
	}
	
	// The pack holds entries of a five-digit ASCII length followed by that many bytes; skips count entries and decodes the next one.
	Image loadImageFromPack(String path, int count)
	{
		Image image = null;
		byte[] bytes = null;

		int length = 0;
		DataInputStream inputStream = null;
		byte[] countBuffer = new byte[5];

		try
		{
			inputStream = new DataInputStream(getClass().getResourceAsStream(path));
			for (int i = 0; i < count; i++)
			{
				inputStream.readFully(countBuffer);
				// Each skipped entry is a five-digit decimal length followed by that many bytes.
				inputStream.skip(Integer.parseInt(new String(countBuffer)));
			}
			inputStream.readFully(countBuffer);
			length = Integer.parseInt(new String(countBuffer));

			bytes = new byte[length];
			inputStream.readFully(bytes);
			// The bytes are rearranged by bytesToInt16 before Image.createImage decodes them.
			bytesToInt16(bytes, length);
			image = Image.createImage(bytes, 0, length);
			System.gc();
			inputStream.close();
		}
		catch (Exception exception)
		{

		}

		// null on any failure.
		return image;
	}
	
	

	/**
	 * Appends a script row {id, kind, value, extra} at recordCount. Kinds 2 and 3 bind to the unit
	 * whose scriptId is value, kind 4 becomes stageEndRecord, and the script section named by
	 * extra is loaded.
	 */
	private void addUnitRecord(int id, int kind, int value, int extra) {
		ScriptPlayer.optionTable[ScriptPlayer.recordCount][0] = id;
		ScriptPlayer.optionTable[ScriptPlayer.recordCount][1] = kind;
		ScriptPlayer.optionTable[ScriptPlayer.recordCount][2] = value;
		ScriptPlayer.optionTable[ScriptPlayer.recordCount][3] = extra;
		switch (kind) {
		case 2:
		case 3:
			setUnitStateById(value, ScriptPlayer.recordCount);
			break;
		case 4:
			stageEndRecord = ScriptPlayer.recordCount;
			break;
		}
		scriptPlayer.loadSection(ScriptPlayer.optionTable[ScriptPlayer.recordCount][3], true);
		ScriptPlayer.recordCount++;
	}

	/**
	 * Like removePiece, but finds the unit by sprite index. Used when a save is restored.
	 */
	private static void removeUnit(int id) {
		Figure unit = null;
		Grid layer = null;
		int i;
		for (i = 0; i < activeLayer.size(); i++) {
			Figure ld;
			if ((ld = (Figure) activeLayer.elementAt(i)).index == id) {
				unit = ld;
				layer = activeLayer;
			}
		}
		for (i = 0; i < enemyLayer.size(); i++) {
			Figure ld;
			if ((ld = (Figure) enemyLayer.elementAt(i)).index == id) {
				unit = ld;
				layer = enemyLayer;
			}
		}
		if (unit != null) {

			

			Sprite.sprites[unit.index].active = false;
			layer.removeElement(unit);
			freedIds[freedCount] = unit.index;
			freedCount++;
			layer.occupied[unit.row][unit.col] = false;
		}
	}

	// Maps a packed map byte to its cell value.
	private static int decodeSignedByte(byte value) {
		int result = 0;
		if (value > 64)
			result = value - 64;
		if (value < 0 && value > -64)
			result = 64 - -value;
		if (value < -64)
			result = 128 - -value;
		if (value > 0 && value < 64)
			result = value;
		return result;
	}

	/**
	 * Puts the cursor on a cell and places the view so the cursor sits in view column and row 3,
	 * or nearer the edge at the map's borders. Example: mapWidth 20 and column 10 give view column
	 * 7 with the cursor in column 3.
	 */
	private static void centerCamera(int x, int y) {
		cursorCol = x;
		cursorRow = y;
		animCol = 3;
		if (cursorCol < 3) {
			animCol = cursorCol;
		} else if (cursorCol > mapWidth - 4) {
			animCol = cursorCol - (mapWidth - 7);
		}
		animRow = 3;
		if (cursorRow < 3) {
			animRow = cursorRow;
		} else if (cursorRow > mapHeight - 4) {
			animRow = cursorRow - (mapHeight - 7);
		}
		animPixelX = animCol * 24;
		animPixelY = animRow * 24;
		if (cursorCol >= 3 && cursorCol <= mapWidth - 4) {
			moveCol = cursorCol - 3;
		}
		if (cursorRow >= 3 && cursorRow <= mapHeight - 4) {
			moveRow = cursorRow - 3;
		}
		movePixelX = moveCol * 24;
		movePixelY = moveRow * 24;
	}

	/**
	 * Keeps the cursor on the map and slides the on-screen cursor and the view toward their
	 * targets. The view is 7 cells wide and high and keeps the cursor in view column 3 except near
	 * edges: with mapWidth 20, cursor column 18 gives view column 13 and cursor column 5.
	 */
	private static void updateScroll() {
		if (storyScrolling || isAnimating || isTransitioning) {
			return;
		}
		
		{
			// Scroll speed depends on the state: cursorStep moves the cursor sprite and scrollStep moves
			// the map.
			if (state == 0)
			{
				// Holding a direction for more than 2 frames speeds the cursor to 8 px and the
				// view to 12 px per frame.
				if (heldFrames > 2) 
				{
					cursorStep = 8;
					scrollStep = 12;
				} else 
				{
					cursorStep = 4;
					scrollStep = 8;
				}
			}
			
			if (state == 2)
			{
				cursorStep = 12;
				scrollStep = 4;
			}
			
			if (state == 2 && scriptedMove)
			{
				cursorStep = 12;
				scrollStep = 4;
			}
		}
		
		
		if (state == 3)
		{
			cursorStep = 8;
			scrollStep = 8;
		}
		if (state == 4)
		{
			cursorStep = 24;
			scrollStep = 8;
		}
		
		
		
		
		if (cursorCol < 0)
			cursorCol = 0;
		if (cursorCol > mapWidth - 1)
			cursorCol = mapWidth - 1;
		if (cursorRow < 0)
			cursorRow = 0;
		if (cursorRow > mapHeight - 1)
			cursorRow = mapHeight - 1;
		animCol = 3;

		if (cursorCol < 3) 
		{
			animCol = cursorCol;
		} else if (cursorCol > mapWidth - 4) 
		{
			animCol = cursorCol - (mapWidth - 7);
		}

		animRow = 3;
		if (cursorRow < 3) 
		{
			animRow = cursorRow;
		} else if (cursorRow > mapHeight - 4) 
		{
			animRow = cursorRow - (mapHeight - 7);
		}
		// Snap to the target once within one step so a step that does not divide the remaining
		// distance cannot overshoot back and forth.
		if (Math.abs(moveCol * 24 - movePixelX) < scrollStep && Math.abs(moveRow * 24 - movePixelY) < scrollStep) {
			movePixelX = moveCol * 24;
			movePixelY = moveRow * 24;
		}
		if (Math.abs(animCol * 24 - animPixelX) < cursorStep && Math.abs(animRow * 24 - animPixelY) < cursorStep) {
			animPixelX = animCol * 24;
			animPixelY = animRow * 24;
		}
		if (animPixelX != animCol * 24) {
			animPixelX = animPixelX < animCol * 24 ? animPixelX + cursorStep : animPixelX - cursorStep;
		}
		if (animPixelY != animRow * 24) {
			animPixelY = animPixelY < animRow * 24 ? animPixelY + cursorStep : animPixelY - cursorStep;
		}
		if (cursorCol < 3)
			moveCol = 0;
		if (cursorCol > mapWidth - 4)
			moveCol = mapWidth - 7;
		if (cursorRow < 3)
			moveRow = 0;
		if (cursorRow > mapHeight - 4)
			moveRow = mapHeight - 7;
		if (cursorCol >= 3 && cursorCol <= mapWidth - 4) {
			moveCol = cursorCol - 3;
		}
		if (cursorRow >= 3 && cursorRow <= mapHeight - 4) {
			moveRow = cursorRow - 3;
		}
		if (movePixelX != moveCol * 24) {
			movePixelX = movePixelX < moveCol * 24 ? movePixelX + scrollStep : movePixelX - scrollStep;
		}
		if (movePixelY != moveRow * 24) {
			movePixelY = movePixelY < moveRow * 24 ? movePixelY + scrollStep : movePixelY - scrollStep;
		}
		// Both have arrived, so a pending message may now open and handleInput may act.
		if (animPixelX - animCol * 24 == 0 && animPixelY - animRow * 24 == 0 && movePixelX
				- moveCol * 24 == 0 && movePixelY - moveRow * 24 == 0) {
			if (messagePending) {
				panelOpen = true;
			}
			arrived = true;
		}

		cameraX = movePixelX + offsetX;

		cameraY = movePixelY + offsetY;

		// Sprite 0 follows the cursor: +12 centres it horizontally in the cell and +24 puts it on
		// the cell's bottom edge.
		Sprite.sprites[0].x = animPixelX + cameraX + 12;
		Sprite.sprites[0].y = animPixelY + cameraY + 24;
	}
	
	/**
	 * Hides the level-up sprite when its animation ends, and ticks the dust effects each time
	 * animTimer passes 60 ms.
	 */
	private void updateEffects()
	{		
		if (Sprite.sprites[3].finished == true)
			Sprite.sprites[3].active = false;
		
		animTimer += frameDelta;
		
		if (animTimer > 60)
		{
			animTimer = 0;
				
			// During a walk each tick drops a dust mark at the unit's pixel position, starting at
			// frame -2.
			if (state == 2)
			{
				effects.addElement(new int[] {pixelX, pixelY, -2});
			}

			animFrame++;

			// Every second tick moves all marks on one frame. A mark is removed on reaching 4, six
			// steps after it was added.
			if (animFrame == 2)
			{
				if (effects.size() > 0)
				{
					for (int i = 0; i < effects.size(); i++)
					{
						int[] effectDataArray = (int[]) effects.elementAt(i);
						effectDataArray[2]++;
						if (effectDataArray[2] == 4)
						{
							// The next effect moves into slot i, so i is stepped back to advance it too.
							effects.removeElementAt(i);
							i--;
						}
					}
				}
			}

			animFrame %= 2;
		}

	}
}
