import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
    public ScreenManager app;
    public static boolean running = true;
    public static boolean paused = false;

    public static long elapsedTime;

    
    private long frameDelta; // how many milliseconds elapsed from last frame
    private static long stateTimer;// state持续时间

    // 主绘画类
    public static Graphics screenGraphics;
    ////////////////////////////////////////////////////////////绘画//////////////
    public static int difficulty = 2; // 当前屏幕
    public static int state = 0;// 子屏幕状态
    public static int counter = 0;
    public static int counter2 = 0;// 主屏幕时间计数器

    private static Image tileImage;
    private static Image effectImage;
    private static Image trailImage;
    private static Image hitImage;

    private static Image bgImage;


    private static Image arrowImage;
    private static Image restartImage;
    private static Image iconImage;

    private static Image sceneImage;
    private static Image panelImage;
    private static Image buttonImage;
    private static Image buttonImageAlt;
    private static Image iconImage2;
    private static Image menuBackground;
    private static Image menuCursor;
    private static Image portraitImage;
    private static Image textImage;

    public static boolean busy2 = false;

    private static String[] creditLines;

    private static int menuSelection = 5;
    /**
     * Face 64, style 0 and size 8 are Font.FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
     * largeFont uses STYLE_BOLD (1) and SIZE_LARGE (16).
     */
    public static final Font smallFont = Font.getFont(64, 0, 8);
    public static final Font largeFont = Font.getFont(64, 1, 16);
    public static int fontHeight = smallFont.getHeight();

    private static boolean helpOpen = false; // true 游戏设置界面
    private static boolean statusOpen = false; // true 查看制作群
    private static boolean statsOpen = false; // true 查看游戏帮助
    private static int helpScroll = 0; // 滚动条
    private static String dialogLabel = "对话 开";

    public static boolean loaded = false;  // 对话开关

    public static boolean musicOn = false;
    public static Player musicPlayer; // 音乐

    public static Player bgmPlayer = null; // 背景音乐

    private static int menuIndex = 0;

    private static boolean isAnimating = false;
    private static boolean isTransitioning = false;

    public static boolean battleMode = false;
    /**
     * lineHeight is copied from the small font once, at class load. Detail pages are spaced by it.
     */
    private static int lineHeight = fontHeight;

    public static boolean gameOver = false;
    public static boolean pendingUpdate = false;
    public static boolean gameOver2 = false;

    public int currentTeam = 0;

    private static String[] menuLabels = {"回合结束", "保存游戏", "音乐 关 ", "游戏帮助", "主菜单", "退出游戏"};
    private static int pauseSelection = 0;
    private static int pauseIndex = 0;
    private static int unitIndex = 0;
    private static boolean statsFromMenu = false;
    private int phase2 = 0;
    private int waitTimer = 0;
    private boolean redrawNeeded = true;

    public static int bestCol = -1;
    public static int bestRow = -1;

    public static int cursorTarget = -1;

    public static int hoverZ = -1;
    private static int stage = 1;
    private static boolean[][] occupied;


    private boolean tapToggle = true;

    private boolean awaitingMove = false;
    private static int shakeStep = 12;
    private static int panelOffset = 64;
    private static boolean fadeDone = false;
    private static int textScroll = 0;
    private static int gridSize = 0;
    private static int clipSize = 0;
    private static int damage = 0;
    private static boolean attackStarted = false;
    private static int effectOffset = 0;
    private static byte[] saveBuffer;
    private static byte[] loadBuffer;
    private static int saveIndex;
    private static boolean hasPendingLoad = false;
    private static boolean actionLocked = false;
    private static boolean bossKilled = false;

    private static boolean isLocked = false;

    private static int waitCount = 0;
    private static boolean pendingReward = false;
    private boolean moveLocked = false;


    private static int mapSelection;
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
        private static int screenWidth = 176;
        private static int screenHeight = 220;
       private static boolean returning = false;
    private static boolean confirmMode = false;
    private static boolean noEnemiesLeft = false;
    private static boolean hasMoved;
    private static int blinkCount = 0;
    private static Unit player;
    private static Unit lastPiece = null;
    private static Unit hoverUnit = null;
    private static int cycleIndex = 0;
    public static boolean inputEnabled = true;
    public static boolean busy = false;

    public static boolean muted = false;
    private static boolean canAct = false;
    private static boolean canFire = true;
    private static boolean defenseBonus = false;
    private static int hitChance;
    private static int menuIndex2 = 0;
    private static int selectedSkill = 0;

    private static String[] skillNames = {"火腿 ", "老酒 "};

    private static int[] ammo = {3, 3};
    private static String[] reviveNames = {"回复生命", "回复技能"};
    private static int[] skillTargets = {4, 3};

    private static int[] neighborOffsets;
    private static Vector candidates;
    private static Unit target;

    private int candidateIndex = 0;
    public int cost = 0;
    public boolean dirty = false;
    public Vector path = new Vector();
    public static byte[][] terrain;
    public static int[][] elevation;
    public static int[][] grid;
    public static byte[] rawMapData;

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

    public static int phase = 1;

    public static int stepSize = 1;

    public static int cursorCol;
    public static int cursorRow;
    public static int lastX;
    public static int lastY;

    public static int animCol;
    public static int animPixelX;
    public static int animRow;
    public static int animPixelY;
    public static int offsetX;
    public static int offsetY;


    public static int movingCol;
    public static int movingRow;
    public static int pixelX;
    public static int pixelY;
    public static int moveCol;
    public static int moveRow;
    public static int movePixelX;
    public static int movePixelY;
    private static byte playerLevel;


    private static byte moveTicks = 0;
    private static boolean hasTarget = false;
    private static long[] lastPressTime = new long[19];
    private static long[] pressInterval = new long[19];
    private static int keysDown = 0;
    private static int keysPrevDown = 0;
    private static int keysPressed = 0;

    private static byte[] cellBytes;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static Image tilesetA;
    private static int tilesetAColumns;
    private static Image tilesetB;
    private static int tilesetBColumns;
    private static Image viewBuffer;
    private static Graphics viewGraphics;
    private static int viewBufferWidth;
    private static int viewBufferHeight;
    private static int viewMinCol;
    private static int viewMinRow;
    private static int viewMaxCol;
    private static int viewMaxRow;
    private static int cameraX;
    private static int cameraY;
    private static int scrollMinX;
    private static int scrollMaxX;
    private static int scrollMinY;
    private static int scrollMaxY;

    private static Random random = new Random();

    private static byte[] savedData;

    private static boolean hasStateData = false;

    private static String[] detailLines;
    private static String message;
    private static int holdCounter;
    private static boolean fading = false;
    private static boolean dialogOpen = false;
    private static boolean cancelMove = false;

    public static boolean bonusRound = false;

    public static boolean viewBufferStale;
    private static int panelHeight = 0;
    private static boolean firstRun = true;

    private static byte[] saveBuffer2;
    public static Grid layerA;
    public static Grid fogLayer;
    public static Grid activeLayer;
    public static Grid enemyLayer;
    private static int finalStage2 = 0;

    ///////////////////////////////////////////////////计费相关/////////////////////////////////////////////////

    private String smsNumber = "10000000"; // 通讯号码
    private String smsCommand = "SMS_COMMAND_PLACEHOLDER";//短信命令
    private static boolean gameWon;
    private static boolean purchaseFailed;
    public String pendingText;
    public static boolean hasProgress = false;
    public static int stageIndex;
    public static int frameDelay = 30;



    private static int[] freedIds;
    private static int freedCount = 0;
    private static boolean active = false;


    public long animTimer = 0L;
    public int animFrame = 0;

    private static Vector effects;

    public GameCanvas(ScreenManager app)
    {
        setFullScreenMode(true);
        this.app = app;
        // The manager keeps a back-reference to this canvas.
        app.canvas = this;

        Actor.setup(0, 4);
        DrawUtil.loadImages(Actor.assets);
        Actor.clear();
    }


    public final void run()
    {
        long now;

        // init the frame cap
        long lastTime = now = System.currentTimeMillis();
        while (GameCanvas.running != false)
        {
            // While paused the loop spins on yield without painting or advancing any timer.
            if (paused)
            {
                Thread.yield();
                continue;
            }
            // frameDelta is real milliseconds since the last frame. Paused frames leave lastTime
            // unchanged, so the whole paused span lands in the first delta after resuming, and
            // stateTimer jumps by it.
            frameDelta = System.currentTimeMillis() - lastTime;
            lastTime += frameDelta;
            stateTimer += frameDelta;
            // the update loop
            long frameEnd = lastTime + 50L;
            repaint();

            serviceRepaints();
            while (System.currentTimeMillis() < frameEnd)
                Thread.yield();
            // elapsedTime counts frames, not milliseconds.
            elapsedTime++;
        }
        // Reached only after running is set false. The midlet is destroyed from this thread, after
        // the last frame.
        Liu.midlet.destroyApp(true);
        Liu.midlet = null;
    }

    /**
     * Switches the top-level screen that paint() dispatches on. counter2 is zeroed so each
     * screen's frame counter starts from 0.
     */
    private static void setState(int i)
    {
        difficulty = i;
        counter2 = 0;

        // back to the main menu: stop bgm, restart the title music
        if (i == 3)
        {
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
                // Catching Exception rather than MediaException also absorbs the
                // NullPointerException raised when the title music failed to load in state 2.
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

    public final void paint(Graphics g)
    {
        // screenGraphics is refreshed on every paint because a Graphics passed to paint is only
        // valid during that call.
        g = (screenGraphics = g);
        // Key edges are refreshed once per paint, before any screen reads them, so every screen in
        // this frame sees the same key state.
        updateKeyEdges();
        switch (difficulty)
        {
        case 1: // level1: ask if will enable music
        {
            g.setClip(0, 0, 176, 224);
            g.setColor(0);
            g.fillRect(0, 0, 176, 224);
            g.setColor(16773029);
            g.drawString("打开声音", 88, 110, 33);
            g.drawString("是", 15, 205, 33);
            g.drawString("否", 156, 205, 33);
            // In every yes/no prompt here, 131072 takes the '是' branch drawn at the left and
            // 262144 the '否' branch drawn at the right.
            if (wasKeyPressed(131072))
            {
                GameCanvas.musicOn = true;
                try
                {
                    GameCanvas.musicPlayer.start();
                }
                catch (MediaException ignored)
                {
                }
                menuLabels[2] = "音乐 开";
                setState(3);
            }
            if (wasKeyPressed(262144))
            {
                GameCanvas.musicOn = false;
                try
                {
                    GameCanvas.musicPlayer.stop();
                }
                catch (MediaException ignored)
                {
                }
                setState(3);
            }
            break;
        }
        case 2: // level2: logo and resource loading
        {
            g.setClip(0, 0, 176, 224);
            g.setColor(0);
            g.fillRect(0, 0, 176, 224);
            Actor.actors[0].update();
            // The logo uses variant -1 while counter2 is 11–21, 55–65 or 88–98, and variant 0
            // otherwise.
            if (counter2 / 11 == 5 || counter2 / 11 == 1 || counter2 / 11 == 8)
            {
                Actor.actors[0].draw(g, 88, 120, -1);
            }
            else
            {
                Actor.actors[0].draw(g, 88, 120, 0);
            }
            g.setClip(0, 0, 176, 224);
            // The bar colour drifts from (50,130,0) at counter2 0 to (160,20,0) at 110. Its width
            // stops growing at 96 px.
            g.setColor(counter2 + 50, 130 - counter2, 0);
            g.fillRect(40, 200, Math.min(counter2, 96), 4);
            // Resources load in batches, one every 11 frames. The bar keeps advancing between
            // batches, and case 110 ends this screen.
            switch (counter2)
            {
            case 11:
            {
                tileImage = loadImageFromPack("1.dat", 0);
                break;
            }
            case 22:
            {
                GameCanvas.effectImage = loadImageFromPack("1.dat", 1);
                GameCanvas.menuBackground = loadImageFromPack("1.dat", 2);
                break;
            }
            case 33:
            {
                GameCanvas.menuCursor = loadImageFromPack("1.dat", 3);
                GameCanvas.iconImage2 = loadImageFromPack("1.dat", 4);
                break;
            }
            case 44:
            {
                GameCanvas.panelImage = loadImageFromPack("1.dat", 5);
                GameCanvas.sceneImage = loadImageFromPack("1.dat", 6);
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
            case 66:
            {
                try
                {
                    RecordStore rms;
                    // Store "sc" keeps one record, id 1, holding finalStage2 as a single byte. An
                    // empty store is seeded with the current value so later setRecord(1, ...)
                    // calls find record 1.
                    if ((rms = RecordStore.openRecordStore("sc", true)).getNumRecords() == 0)
                    {
                        byte[] buf = new byte[1];
                        buf[0] = (byte)finalStage2;
                        rms.addRecord(buf, 0, buf.length);
                    }
                    else
                    {
                        byte[] buf = rms.getRecord(1);
                        finalStage2 = buf[0];
                    }
                    rms.closeRecordStore();
                }
                catch (RecordStoreException rse)
                {
                    // On a store failure finalStage2 keeps its in-memory value and loading carries
                    // on.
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
            case 99:
            {
                try
                {
                    GameCanvas.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/title.mid"), "audio/midi");
                    // A loop count of -1 repeats the title music indefinitely.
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
                // This must run after case 99. State 1 starts musicPlayer when '是' is picked and
                // catches only MediaException there, so the player has to exist by then.
                setState(1);
                int j = 0;
                // The logo actors and drawables are released once loading ends. State 1 does not
                // draw them.
                while (j < Actor.actorCount)
                {
                    Actor.actors[j] = null;
                    Actor.sprites[j] = null;
                    ++j;
                }
                int k = 0;
                while (k < DrawUtil.drawableCount)
                {
                    if (DrawUtil.drawables[k] != null)
                    {
                        DrawUtil.drawables[k].release();
                        DrawUtil.drawables[k] = null;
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
        // counter2 advances once per painted frame, after the current screen has used it.
        ++counter2;
    }

    private void renderLoadingScreen()
    {
        // stateTimer is in real milliseconds (see run()). After a reset, nothing is drawn for at
        // least 100 ms, which is two or more 50 ms frames.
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
            // Characters outside a–z, A–Z and 0–9 keep glyph 0 and draw as the first cell. Space
            // is the exception: it only advances.
            int glyph = 0;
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

            // Example: '5' is glyph 31, read from column 7, row 2, which is source position (56,
            // 18).
            int srcX = glyph % 12 * 8;
            int srcY = glyph / 12 * 9;
            // Rows above -9 or below 220 are not drawn but still advance the layout.
            if (ch != ' ' && drawY >= -9 && drawY <= 220)
            {
                // Clipping to one 8x9 cell and offsetting the whole sheet shows only the wanted
                // glyph.
                mg.setClip(drawX, drawY, 8, 9);
                mg.drawImage(font, drawX - srcX, drawY - srcY, 0);
            }
            // The advance is 6 px, narrower than the 8 px cell, so neighbouring glyph cells
            // overlap by 2 px.
            drawX += 6;
            // Wraps after every 100 characters, whatever their width.
            if (++count == 100)
            {
                drawX = x;
                drawY += 9;
                count = 0;
            }
        }
    }

    /**
     * Screen 6 draws a framed panel with overlays stacked on it. Each active flag below clears the
     * whole screen, so when several are set the last one drawn is what shows. paintTransition
     * draws last, except on a frame where a failed purchase returns early.
     */
    private void renderMenu()
    {
        this.screenGraphics.setColor(5141617);
        this.screenGraphics.setClip(0, 0, 176, 220);
        this.screenGraphics.fillRect(0, 0, 176, 220);
       
        DrawUtil.drawRegion(this.screenGraphics, this.panelImage, 0, 0, 16, 16, 0, 0, 0);
        DrawUtil.drawRegion(this.screenGraphics, this.panelImage, 0, 0, 16, 16, 8192, 160, 0);
        DrawUtil.drawRegion(this.screenGraphics, this.panelImage, 0, 0, 16, 16, 16384, 0, 204);
        DrawUtil.drawRegion(this.screenGraphics, this.panelImage, 0, 0, 16, 16, 24576, 160, 204);
        for (int i = 1; i < 10; i++)
        {
            DrawUtil.drawRegion(this.screenGraphics, this.panelImage, 16, 0, 16, 16, 0, i * 16, 0);
            DrawUtil.drawRegion(this.screenGraphics, this.panelImage, 16, 0, 16, 16, 0, i * 16, 217);
        }
        for (int i = 1; i < 13; i++)
        {
            DrawUtil.drawRegion(this.screenGraphics, this.panelImage, 0, 16, 16, 16, 0, 0, i * 16);
            DrawUtil.drawRegion(this.screenGraphics, this.panelImage, 0, 16, 16, 16, 0, 173, i * 16);
        }

        DrawUtil.drawRegion(this.screenGraphics, this.arrowImage, 14, 0, 14, 12, 0, 158, 204);
        // Held direction keys move helpScroll every frame. While the credits scroll by -1 per
        // frame, holding 16388 stops them and holding 33024 doubles the speed.
        if (isKeyDown(16388))
        {
            GameCanvas.helpScroll++;
        }
        if (isKeyDown(33024))
        {
            GameCanvas.helpScroll--;
        }
        if (this.gameWon)
        {
            this.screenGraphics.setColor(0);
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.fillRect(0, 0, 176, 220);
            this.screenGraphics.setColor(16773029);
            String s;
            // stageIndex 2 and 0 get an offer line; any other value shows only the price and
            // choice lines. For 0, the line names levels 2 and 3.
            if (stageIndex == 2)
            {
                this.screenGraphics.drawString("是否继续定购剩余关卡(4-12关)?", 88, 100, 33);
            }
            else if (stageIndex == 0)
            {
                s = new StringBuffer("是否继续定购第").append(stageIndex + 2).append(",").append(stageIndex + 3).append("关?").toString();
                this.screenGraphics.drawString(s, 88, 100, 33);
            }
            this.screenGraphics.drawString("资费2元/条,不含通讯费", 88, 135, 33);
            this.screenGraphics.drawString("是", 15, 205, 33);
            this.screenGraphics.drawString("否", 156, 205, 33);
            if (wasKeyPressed(131072))
            {
                this.gameWon = false;
                // A failed send returns before finalStage2 or the store changes, and also skips
                // paintTransition for this frame.
                if (!this.sendSms(this.smsCommand, this.smsNumber))
                {
                	purchaseFailed = true;
                    return;
                }
                // finalStage2 goes from 0 to 2 on the first purchase and adds 13 after that, for
                // example 2 to 15.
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
                    // Stored as one byte, so values above 127 come back negative when state 2
                    // reads them.
                    buf[0] = (byte) finalStage2;
                    // Needs record 1, which the state 2 load creates at counter2 66.
                    rms.setRecord(1, buf, 0, 1);
                    rms.closeRecordStore();
                }
                catch (RecordStoreException rse)
                {
                }
                // Restarts through the loading screen. stateTimer is zeroed so renderLoadingScreen
                // waits its 100 ms again.
                setState(5);
                this.app.levelIndex = 0;
                firstRun = true;
                this.app.selectLevel(app.levels[currentTeam][3]);
                this.app.restart();
                app.levels[currentTeam][0] = 0;
                frameDelay = 30;
                stateTimer = 0L;
                confirmMode = false;
            }
            if (wasKeyPressed(262144))
            {
                this.gameWon = false;
                GameCanvas.setState(3);
            }
        }
        
        if (this.purchaseFailed)
        {
            this.screenGraphics.setColor(0);
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.fillRect(0, 0, 176, 220);
            this.screenGraphics.setColor(16773029);
            this.screenGraphics.drawString("定购失败再次定购?", 88, 110, 33);
            this.screenGraphics.drawString("是", 15, 205, 33);
            this.screenGraphics.drawString("否", 156, 205, 33);
            if (wasKeyPressed(131072))
            {
                this.purchaseFailed = false;
                // Retrying sets gameWon again, which shows the purchase prompt on the next frame
                // rather than sending at once.
                this.gameWon = true;
            }
            if (wasKeyPressed(262144))
            {
                this.purchaseFailed = false;
                GameCanvas.setState(3);
            }
        }
        if (this.isLocked)
        {
            this.screenGraphics.setColor(0);
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.fillRect(0, 0, 176, 220);
            this.screenGraphics.drawImage(this.restartImage, 0, 0, 0);
            this.screenGraphics.setColor(16773029);
            this.screenGraphics.drawString("重 玩 本 关?", 88, 145, 33);
            this.screenGraphics.drawString("是", 15, 205, 33);
            this.screenGraphics.drawString("否", 156, 205, 33);
            if (wasKeyPressed(131072))
            {
                this.app.loadScene("/5.hy");
                this.startGame();
            }
            if (wasKeyPressed(262144))
            {
                this.isLocked = false;
                GameCanvas.setState(3);
            }
        }

        if (this.gameOver2)
        {
            this.screenGraphics.setColor(0);
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.fillRect(0, 0, 176, 220);
            this.screenGraphics.setColor(16777215);
            this.drawCredits();
            menuIndex--;
            this.screenGraphics.drawImage(this.iconImage, 0, 0, 0);
            // Any of these keys leaves for the main menu. The direction keys count while held, not
            // only on the press.
            if (wasKeyPressed(65568) || wasKeyPressed(262144) || isKeyDown(16388) || isKeyDown(33024) || isKeyDown(4112) || isKeyDown(8256))
            {
                this.gameOver2 = false;
                    GameCanvas.setState(3);
            }
        }
        if (GameCanvas.statusOpen)
        {
            // The credits move up 1 px per frame and wrap from -190 back to 180, so the block
            // leaves the top and re-enters from below.
            if (GameCanvas.helpScroll <= -190)
            {
                GameCanvas.helpScroll = 180;
            }
            GameCanvas.helpScroll--;
            if (wasKeyPressed(262144))
            {
                GameCanvas.statusOpen = false;
                GameCanvas.setState(3);
            }
            this.screenGraphics.setColor(0);
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.fillRect(0, 0, 176, 220);
            this.screenGraphics.setColor(16777215);
            // Anchor 17 centres the text on x=88. Anchors 24 and 20 put each role right-aligned
            // and each name left-aligned on either side of x=88.
            this.screenGraphics.drawString("制作群:", 88, 18 + GameCanvas.helpScroll, 17);
            this.screenGraphics.drawString("监制:", 88, 36 + GameCanvas.helpScroll, 24);
            this.screenGraphics.drawString("陈东", 88, 36 + GameCanvas.helpScroll, 20);
            this.screenGraphics.drawString("程序:", 88, 54 + GameCanvas.helpScroll, 24);
            this.screenGraphics.drawString("周南", 88, 54 + GameCanvas.helpScroll, 20);
            this.screenGraphics.drawString("移植:", 88, 72 + GameCanvas.helpScroll, 24);
            this.screenGraphics.drawString("吴西", 88, 72 + GameCanvas.helpScroll, 20);
            this.screenGraphics.drawString("策划:", 88, 90 + GameCanvas.helpScroll, 24);
            this.screenGraphics.drawString("郑北", 88, 90 + GameCanvas.helpScroll, 20);
            this.screenGraphics.drawString("美术:", 88, 108 + GameCanvas.helpScroll, 24);
            this.screenGraphics.drawString("孙中", 88, 108 + GameCanvas.helpScroll, 20);
            this.screenGraphics.drawString("钱山", 88, 126 + GameCanvas.helpScroll, 20);
            this.screenGraphics.drawString("音乐:", 88, 144 + GameCanvas.helpScroll, 24);
            this.screenGraphics.drawString("Sora", 88, 144 + GameCanvas.helpScroll, 20);
            this.screenGraphics.drawString("示例游戏荣誉出品", 88, 166 + GameCanvas.helpScroll, 17);
            this.screenGraphics.drawString("网址:www.studio.example", 88, 182 + GameCanvas.helpScroll, 17);
            DrawUtil.drawRegion(this.screenGraphics, this.arrowImage, 14, 0, 14, 12, 0, 158, 204);
        }
        if (GameCanvas.helpOpen)
        {
            if (wasKeyPressed(262144))
            {
                GameCanvas.helpScroll = 0;
                GameCanvas.helpOpen = false;
                GameCanvas.setState(3);
            }
            // Both direction keys step pauseIndex through 0 and 1 with wrap-around. 0 is the music
            // row and 1 the dialog row.
            if (wasKeyPressed(16388))
            {
                GameCanvas.pauseIndex--;
                if (GameCanvas.pauseIndex < 0)
                {
                    GameCanvas.pauseIndex = 1;
                }
            }
            if (wasKeyPressed(33024))
            {
                GameCanvas.pauseIndex++;
                if (GameCanvas.pauseIndex > 1)
                {
                    GameCanvas.pauseIndex = 0;
                }
            }
            if (GameCanvas.pauseIndex == 0 && wasKeyPressed(65568))
            {
                try
                {
                    if (GameCanvas.musicOn)
                    {
                        GameCanvas.musicOn = false;
                        GameCanvas.musicPlayer.stop();
                        menuLabels[2] = "音乐 关";
                    }
                    else
                    {
                        GameCanvas.musicOn = true;
                        GameCanvas.musicPlayer.start();
                        menuLabels[2] = "音乐 开";
                    }
                }
                catch (MediaException ignored)
                {
                }
            }
            if (GameCanvas.pauseIndex == 1 && wasKeyPressed(65568))
            {
                // loaded and dialogLabel flip together; loaded true pairs with the label "对话 关".
                if (GameCanvas.loaded)
                {
                    GameCanvas.loaded = false;
                    GameCanvas.dialogLabel = "对话 开";
                }
                else
                {
                    GameCanvas.loaded = true;
                    GameCanvas.dialogLabel = "对话 关";
                }
            }
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.setColor(17465);
            // The highlight top is at 90 for row 0 and 110 for row 1. The music label is
            // bottom-anchored at 109 and the dialog label top-anchored at 111, so each sits inside
            // its box.
            this.screenGraphics.fillRoundRect(56, 110 + (GameCanvas.pauseIndex - 1) * 20, 64, 20, 7, 7);
            this.screenGraphics.setColor(16777215);
            this.screenGraphics.drawString("游戏设置:", 7, 5, 20);
            this.screenGraphics.drawString(GameCanvas.menuLabels[2], 88, 109, 33);
            this.screenGraphics.drawString(GameCanvas.dialogLabel, 88, 111, 17);
        }
        if (GameCanvas.statsOpen)
        {
            // Any direction key turns the page, cycling unitIndex through 0–3 and rewrapping that
            // entry to 165 px.
            if (wasKeyPressed(16388) || wasKeyPressed(33024) || wasKeyPressed(4112) || wasKeyPressed(8256))
            {
                GameCanvas.unitIndex++;
                if (GameCanvas.unitIndex > 3)
                {
                    GameCanvas.unitIndex = 0;
                }
                GameCanvas.detailLines = wrapText(Catalog.entries[GameCanvas.unitIndex], 165, GameCanvas.smallFont, 'A');
            }
            if (wasKeyPressed(262144))
            {
                GameCanvas.helpScroll = 0;
                GameCanvas.unitIndex = 0;
                GameCanvas.statsOpen = false;
                // Leaving returns to the game (state 4) only when the page was opened from there;
                // otherwise it goes to the main menu.
                if (GameCanvas.statsFromMenu)
                {
                    GameCanvas.setState(4);
                    GameCanvas.statsFromMenu = false;
                }
                else
                {
                    GameCanvas.setState(3);
                }
            }
            this.screenGraphics.setClip(0, 0, 176, 220);
            this.screenGraphics.setColor(16777215);
            this.screenGraphics.drawString("按任意方向键翻页", 84, 200, 17);
            // detailLines must be filled before statsOpen is set. The text is clipped to y 5–190
            // so it stays clear of the hint at y 200.
            this.screenGraphics.setClip(0, 5, 176, 185);
            for (int j = 0; j < GameCanvas.detailLines.length; j++)
            {
                this.screenGraphics.setFont(GameCanvas.smallFont);
                this.screenGraphics.drawString(GameCanvas.detailLines[j], 10, 10 + j * GameCanvas.lineHeight, 20);
            }
        }
        paintTransition(this.screenGraphics);
    }

    /**
     * Starts a saved game from saveBuffer2. Its first byte becomes stageIndex, so saveBuffer2 must
     * be non-null and non-empty. The loading screen then runs runLoadingStep once stateTimer
     * passes 100 ms.
     */
    private void startGame()
    {
        savedData = saveBuffer2;
        setState(5);
        hasProgress = true;
        stageIndex = savedData[0];
        pendingText = "";
        frameDelay = 30;
        stateTimer = 0L;
        hasStateData = true;
    }
	
}
