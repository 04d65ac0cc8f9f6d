import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas
extends Canvas
implements Runnable
{
    public ScreenManager app;
    public static boolean running=true;
    public static boolean paused=false;
    public static long now=0L;
    private static long timerA=0L;
    public static Graphics screenGraphics;
    public static int difficulty=2;
    public static int counter=0;
    public static int counter2;
    private static Image bgImage;
    private static Image arrowImage;
    private static Image panelImage;
    private static Image iconImage2;
    private static Image menuBackground;
    private static Image menuCursor;
    private static Image portraitImage;
    public static boolean busy2;
    private static String[] creditLines;
    private static int menuSelection;
    public static final Font smallFont;
    public static final Font largeFont;
    public static int fontHeight;
    private static boolean helpOpen;
    private static boolean statusOpen;
    private static boolean statsOpen;
    private static int helpScroll;
    public static boolean loaded;
    public static boolean musicOn;
    public static Player musicPlayer;
    public static Player bgmPlayer;
    private static int menuIndex;
    private static boolean isAnimating;
    private static boolean isTransitioning;
    public static boolean battleMode;
    private static int lineHeight;
    public static boolean gameOver;
    public static boolean pendingUpdate;
    private static String[] menuLabels;
    private static int pauseSelection;
    private static int unitIndex;
    private static boolean fromPauseMenu;
    public int mode;
    private int turnPhase = 0;
    private int turnStep = 0;
    private boolean redrawNeeded = true;
    public static int bestCol;
    public static int bestRow;
    public static int cursorTarget;
    private static int stage;
    private static boolean[][] occupied;
    private static int mapSelection;
    private static Unit player;
    private static Unit lastPiece;
    private static Unit hoverUnit;
    public static boolean statusScreenOpen;
    public static boolean pauseMenuOpen;
    private static Vector candidates;
    public int cost = 0;
    public boolean dirty = false;
    public Vector path = new Vector();
    public static byte[][] terrain;
    public static int[][] elevation;
    public static int[][] grid;
    public static final byte[] terrainCost;
    public static boolean arrived;
    public static int phase2;
    public static int cursorCol;
    public static int cursorRow;
    private static boolean hasTarget;
    private static byte[] cellBytes;
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    private static String[] detailLines;
    private static boolean fading;
    private static boolean dialogOpen;
    private static boolean firstRun;
    public static Grid layerA;
    public static Grid fogLayer;
    public static Grid activeLayer;
    public static Grid enemyLayer;
    public static int stageIndex;
    public static int frameDelay;
    private static int[] freedIds;
    private static Vector effects;
    
    static {
        GameCanvas.menuSelection = 5;
        smallFont = Font.getFont(64, 0, 8);
        largeFont = Font.getFont(64, 1, 16);
        // fontHeight must be set after smallFont, and lineHeight copies it later. Credit and
        // detail line spacing therefore follow the small font's height.
        GameCanvas.fontHeight = GameCanvas.smallFont.getHeight();
        GameCanvas.helpOpen = false;
        GameCanvas.statusOpen = false;
        GameCanvas.statsOpen = false;
        GameCanvas.helpScroll = 0;
        GameCanvas.loaded = false;
        GameCanvas.musicOn = false;
        GameCanvas.bgmPlayer = null;
        GameCanvas.menuIndex = 0;
        GameCanvas.isAnimating = false;
        GameCanvas.isTransitioning = false;
        GameCanvas.battleMode = false;
        GameCanvas.lineHeight = GameCanvas.fontHeight;
        GameCanvas.gameOver = false;
        GameCanvas.pendingUpdate = false;
        GameCanvas.menuLabels = new String[] { "回合结束", "保存游戏", "音乐 关 ", "游戏帮助", "主菜单", "退出游戏" };
        GameCanvas.pauseSelection = 0;
        GameCanvas.unitIndex = 0;
        GameCanvas.fromPauseMenu = false;
        GameCanvas.bestCol = -1;
        GameCanvas.bestRow = -1;
        GameCanvas.cursorTarget = -1;
        GameCanvas.stage = 1;
        GameCanvas.lastPiece = null;
        GameCanvas.hoverUnit = null;
        GameCanvas.statusScreenOpen = false;
        GameCanvas.pauseMenuOpen = false;
        terrainCost = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 8, 8, 8, 8, 8, 2, 2, 2, 2, 2, 2, 1 };
        GameCanvas.arrived = false;
        GameCanvas.phase2 = 1;
        GameCanvas.hasTarget = false;
        GameCanvas.fading = false;
        GameCanvas.dialogOpen = false;
        GameCanvas.firstRun = true;
        GameCanvas.frameDelay = 30;
    }
    
    /**
     * Reads the main-menu keys, then draws the menu. menuSelection wraps within 0..5 in both
     * directions.
     */
    private void handleMenuInput() {
        if (wasKeyPressed(4112)) {
            GameCanvas.menuSelection--;
            if (GameCanvas.menuSelection < 0) {
                GameCanvas.menuSelection = 5;
            }
        }
        if (wasKeyPressed(8256)) {
            GameCanvas.menuSelection++;
            if (GameCanvas.menuSelection > 5) {
                GameCanvas.menuSelection = 0;
            }
        }
        if (wasKeyPressed(65568)) {
            if (GameCanvas.menuSelection == 4) {
                setState(5);
                firstRun = true;
                app.loadScene("/5.hy");
                ScreenManager.runEvent(0);
                app.refresh();
                GameCanvas.frameDelay = 30;
                GameCanvas.timerA = 0L;
            }
            // Choice 5 continues from the "liu" record store if it exists. Otherwise it starts a
            // new game exactly as choice 4 does.
            if (GameCanvas.menuSelection == 5) {
                if (recordStoreExists("liu")) {
                    app.loadScene("/5.hy");
                    loadSaveData();
                }
                else {
                    setState(5);
                    firstRun = true;
                    app.loadScene("/5.hy");
                    ScreenManager.runEvent(0);
                    app.refresh();
                    GameCanvas.frameDelay = 30;
                    GameCanvas.timerA = 0L;
                }
            }
            if (GameCanvas.menuSelection == 2) {
                GameCanvas.statsOpen = true;
                // Text for the unit at unitIndex is wrapped to 165 pixels in the small font.
                GameCanvas.detailLines = wrapText(Catalog.texts[GameCanvas.unitIndex], 165, GameCanvas.smallFont, 'A');
                setState(6);
            }
            if (GameCanvas.menuSelection == 1) {
                GameCanvas.statusOpen = true;
                GameCanvas.helpScroll = 180;
                setState(6);
            }
            if (GameCanvas.menuSelection == 3) {
                GameCanvas.helpOpen = true;
                setState(6);
            }
            // Clearing running ends the game loop.
            if (GameCanvas.menuSelection == 0) {
                GameCanvas.running = false;
            }
        }
        GameCanvas.screenGraphics.setClip(0, 0, 176, 224);
        GameCanvas.screenGraphics.drawImage(GameCanvas.menuBackground, 0, 0, 0);
        // The clip shows one 24-pixel-wide column of the cursor image. For selection 5 that is x
        // 138 to 162.
        GameCanvas.screenGraphics.setClip(18 + GameCanvas.menuSelection * 24, 130, 24, 67);
        GameCanvas.screenGraphics.drawImage(GameCanvas.menuCursor, 16, 130, 0);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
        GameCanvas.screenGraphics.fillRect(0, 208, 176, 12);
    }
    
    // Scrolling credits: lines fade out towards the top and bottom edges
    private static void drawCredits() {
        GameCanvas.screenGraphics.setFont(GameCanvas.smallFont);
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < GameCanvas.creditLines.length; ++i) {
            if (GameCanvas.menuIndex + i * GameCanvas.lineHeight < -55) {
                GameCanvas.screenGraphics.setColor(14540253);
                if (GameCanvas.menuIndex + i * GameCanvas.lineHeight < -60) {
                    GameCanvas.screenGraphics.setColor(12303291);
                }
                if (GameCanvas.menuIndex + i * GameCanvas.lineHeight < -65) {
                    GameCanvas.screenGraphics.setColor(10066329);
                }
                if (GameCanvas.menuIndex + i * GameCanvas.lineHeight < -75) {
                    GameCanvas.screenGraphics.setColor(7829367);
                }
                if (GameCanvas.menuIndex + i * GameCanvas.lineHeight < -80) {
                    GameCanvas.screenGraphics.setColor(3355443);
                }
            }
            else {
                GameCanvas.screenGraphics.setColor(15658734);
                if (GameCanvas.menuIndex + i * GameCanvas.lineHeight > -35) {
                    GameCanvas.screenGraphics.setColor(12303291);
                }
                if (GameCanvas.menuIndex + i * GameCanvas.lineHeight > -30) {
                    GameCanvas.screenGraphics.setColor(10066329);
                }
                if (GameCanvas.menuIndex + i * GameCanvas.lineHeight > -25) {
                    GameCanvas.screenGraphics.setColor(7829367);
                }
                if (GameCanvas.menuIndex + i * GameCanvas.lineHeight > -20) {
                    GameCanvas.screenGraphics.setColor(5592405);
                }
                if (GameCanvas.menuIndex + i * GameCanvas.lineHeight > 0) {
                    GameCanvas.screenGraphics.setColor(1118481);
                }
            }
            GameCanvas.screenGraphics.drawString(GameCanvas.creditLines[i], 5, 185 + GameCanvas.menuIndex + i * GameCanvas.lineHeight, 20);
        }
    }
    
    /**
     * Order matters: key edges are read first, then the game logic runs, then drawing. Credits,
     * the animation and the transition each draw a full screen and return early, skipping the map
     * and its overlays.
     */
    private void render() {
        updateKeyEdges();
        updateTurn();
        processScriptEvents();
        updateCursor();
        updateAnimation();
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 176, 240);
        if (GameCanvas.busy2) {
            drawCredits();
            --GameCanvas.menuIndex;
            if (185 + GameCanvas.menuIndex + (GameCanvas.creditLines.length - 1) * GameCanvas.lineHeight == 95) {
                GameCanvas.busy2 = false;
                GameCanvas.isAnimating = true;
                setupTransition(GameCanvas.busy2, -2);
                GameCanvas.timerA = 0L;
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
        // gameOver is a one-shot flag. It is cleared before the scene is torn down so this runs
        // only once.
        if (GameCanvas.gameOver) {
            GameCanvas.gameOver = false;
            ScreenManager.clearScene();
            app.refresh();
        }
        clampScroll();
        scrollViewTo(cameraX, cameraY);
        DrawUtil.fillArea(GameCanvas.screenGraphics, 0, 0, 176, 220);
        // Every actor updates before anything is drawn, so the map and the actors are drawn from
        // the same frame's state.
        for (int i = 0; i < Actor.count; ++i) {
            Actor.list[i].update();
        }
        paintScene();
        Actor.drawAll(GameCanvas.screenGraphics, cameraX, cameraY);
        paintPanels();
        updateFade();
        drawMessagePanel();
        updateBattle();
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
        paintTransition(GameCanvas.screenGraphics);
        // The status screen and the pause menu are drawn last so they cover the map. Both also
        // read keys, and only while they are open.
        drawStatusScreen();
        drawPauseMenu();
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.setClip(0, 0, 176, 240);
        // Fills the strip below the 220-pixel play area with black every frame.
        GameCanvas.screenGraphics.fillRect(0, 220, 176, 240);
    }
    
    /**
     * Keys are handled before drawing, so the highlight already shows this frame's choice. Both
     * key masks 65568 and 131072 confirm.
     */
    private void drawPauseMenu() {
        if (!GameCanvas.pauseMenuOpen) {
            return;
        }
        if (wasKeyPressed(262144)) {
            GameCanvas.pauseMenuOpen = false;
            GameCanvas.timerA = 0L;
        }
        if (wasKeyPressed(65568) || wasKeyPressed(131072)) {
            if (GameCanvas.pauseSelection == 0) {
                GameCanvas.pauseMenuOpen = false;
                GameCanvas.timerA = 0L;
                advanceTurnOrder();
            }
            if (GameCanvas.pauseSelection == 1) {
                GameCanvas.pauseMenuOpen = false;
                saveToRecordStore();
            }
            if (GameCanvas.pauseSelection == 2) {
                try {
                    // musicOn flips before start or stop is called. A MediaException is dropped,
                    // and the label text is updated only if the call returns.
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
                GameCanvas.statsOpen = true;
                GameCanvas.detailLines = wrapText(Catalog.texts[GameCanvas.unitIndex], 165, GameCanvas.smallFont, 'A');
                GameCanvas.fromPauseMenu = true;
                setState(6);
            }
            // releaseResources clears the layers and actors, so nothing that reads them may run
            // before a new scene is loaded.
            if (GameCanvas.pauseSelection == 4) {
                GameCanvas.pauseMenuOpen = false;
                releaseResources();
                GameCanvas.fromPauseMenu = false;
                setState(3);
            }
            if (GameCanvas.pauseSelection == 5) {
                GameCanvas.running = false;
            }
        }
        // Moving up wraps to the fixed value 5, while moving down wraps by menuLabels.length. Both
        // assume six labels.
        if (wasKeyPressed(16388)) {
            --GameCanvas.pauseSelection;
            if (GameCanvas.pauseSelection < 0) {
                GameCanvas.pauseSelection = 5;
            }
        }
        if (wasKeyPressed(33024)) {
            ++GameCanvas.pauseSelection;
            if (GameCanvas.pauseSelection > GameCanvas.menuLabels.length - 1) {
                GameCanvas.pauseSelection = 0;
            }
        }
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
        GameCanvas.screenGraphics.setColor(5141617);
        GameCanvas.screenGraphics.fillRect(40, 32, 96, 128);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 0, 40, 32);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 8192, 120, 32);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 16384, 40, 144);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 24576, 120, 144);
        for (int i = 1; i < 5; ++i) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, 40 + i * 16, 32);
        }
        for (int j = 1; j < 5; ++j) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, 40 + j * 16, 157);
        }
        for (int k = 1; k < 5; ++k) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, 40 + k * 16, 32);
        }
        for (int l = 1; l < 5; ++l) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, 40 + l * 16, 157);
        }
        for (int n = 1; n < 7; ++n) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 40, 32 + n * 16);
        }
        for (int n2 = 1; n2 < 7; ++n2) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 40 + 93, 32 + n2 * 16);
        }
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
        GameCanvas.screenGraphics.setColor(17465);
        // The highlight sits 2 pixels above its label. Both step 20 pixels per row: row 3 has its
        // highlight at y 96 and its label at y 98.
        GameCanvas.screenGraphics.fillRoundRect(56, 36 + GameCanvas.pauseSelection * 20, 72, 20, 7, 7);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.setFont(GameCanvas.smallFont);
        for (int n3 = 0; n3 < GameCanvas.menuLabels.length; ++n3) {
            GameCanvas.screenGraphics.drawString(GameCanvas.menuLabels[n3], 62, 38 + n3 * 20, 20);
        }
    }
    
    /**
     * Needs hoverUnit and detailLines to be set before statusScreenOpen is turned on. Both are
     * read without a null check.
     */
    private static void drawStatusScreen() {
        if (!GameCanvas.statusScreenOpen) {
            return;
        }
        if (wasKeyPressed(262144)) {
            GameCanvas.statusScreenOpen = false;
            resetKeys();
            releaseKeys();
            GameCanvas.timerA = 0L;
        }
        GameCanvas.screenGraphics.setColor(5141617);
        GameCanvas.screenGraphics.setClip(0, 32, 176, 188);
        GameCanvas.screenGraphics.fillRect(0, 0, 176, 220);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.setClip(0, 32, 176, 188);
        GameCanvas.screenGraphics.drawString("生命  " + GameCanvas.hoverUnit.hp + "/" + GameCanvas.hoverUnit.maxHp(), 10, 39, 20);
        GameCanvas.screenGraphics.drawString("技能  " + GameCanvas.hoverUnit.skillPoints + "/" + GameCanvas.hoverUnit.maxSkill(), 10, 57, 20);
        GameCanvas.screenGraphics.drawString("格档  " + GameCanvas.hoverUnit.rank + "/" + GameCanvas.hoverUnit.rankLimit, 10, 75, 20);
        GameCanvas.screenGraphics.drawString("经验  " + GameCanvas.hoverUnit.exp + "/100", 10, 93, 20);
        // The shown attack and defence are each base plus level plus bonus. For example, base 10,
        // level 3 and bonus 2 show 15.
        GameCanvas.screenGraphics.drawString("武力  " + (GameCanvas.hoverUnit.baseAttack + GameCanvas.hoverUnit.level + GameCanvas.hoverUnit.attackBonus), 10, 111, 20);
        GameCanvas.screenGraphics.drawString("防御  " + (GameCanvas.hoverUnit.baseDefense + GameCanvas.hoverUnit.level + GameCanvas.hoverUnit.defenseBonus), 10, 129, 20);
        for (int i = 0; i < GameCanvas.detailLines.length; ++i) {
            GameCanvas.screenGraphics.setFont(GameCanvas.smallFont);
            // Detail lines start at y 162 and move down one lineHeight per line.
            GameCanvas.screenGraphics.drawString(GameCanvas.detailLines[i], 10, 114 + i * GameCanvas.lineHeight + 48, 20);
        }
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 0, 0, 32);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 8192, 160, 32);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 16384, 0, 138);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 24576, 160, 138);
        for (int i = 1; i < 10; ++i) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, i * 16, 32);
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, i * 16, 151);
        }
        for (int j = 1; j < 7; ++j) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 0, 32 + j * 16);
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 173, 32 + j * 16);
        }
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 0, 0, 154);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 8192, 160, 154);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 16384, 0, 154 + 50);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 24576, 160, 154 + 50);
        for (int k = 1; k < 10; ++k) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, k * 16, 154);
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, k * 16, 217);
        }
        for (int l = 1; l < 3; ++l) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 0, 106 + l * 16 + 48);
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 173, 106 + l * 16 + 48);
        }
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 0, 188);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 16, 16, 16, 0, 173, 188);
        GameCanvas.screenGraphics.setColor(5141617);
        GameCanvas.screenGraphics.setClip(0, 0, 176, 32);
        GameCanvas.screenGraphics.fillRect(0, 0, 176, 32);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.setFont(GameCanvas.smallFont);
        GameCanvas.screenGraphics.drawString(String.valueOf(GameCanvas.hoverUnit.unitClass) + "    等级" + "     " + GameCanvas.hoverUnit.level, 35, 6, 20);
        // iconIndex counts from 1. Icon 3 is read from x 48 of the strip.
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.iconImage2, GameCanvas.hoverUnit.iconIndex * 24 - 24, 0, 24, 24, 0, 4, 4);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 0, 0, 0);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 8192, 160, 0);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 16384, 0, 16);
        DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 0, 0, 16, 16, 24576, 160, 16);
        for (int n = 1; n < 10; ++n) {
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, n * 16, 0);
            DrawUtil.drawRegion(GameCanvas.screenGraphics, GameCanvas.panelImage, 16, 0, 16, 16, 0, n * 16, 29);
        }
    }
    
    /**
     * Sets the slot on the first unit with this id, searching activeLayer before enemyLayer. An
     * unknown id changes nothing.
     */
    public static void setUnitStateById(final int id, final int slot) {
        for (int i = 0; i < GameCanvas.activeLayer.size(); ++i) {
            final Unit unit = (Unit) GameCanvas.activeLayer.elementAt(i);
            if (unit.id == id) {
                unit.eventSlot = slot;
                return;
            }
        }
        for (int j = 0; j < GameCanvas.enemyLayer.size(); ++j) {
            final Unit unit2 = (Unit) GameCanvas.enemyLayer.elementAt(j);
            if (unit2.id == id) {
                unit2.eventSlot = slot;
                return;
            }
        }
    }
    
    // Draws the text in the outline colour shifted by one pixel each way, then in the main colour on top
    private static void drawOutlinedText(final Graphics graphics, final String s, final Font font, final int x, final int y, final int color, final int outlineColor, final int anchor) {
        graphics.setColor(outlineColor);
        graphics.setFont(font);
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
     * Fires at most one event per frame. Only rows with a non-zero first field and type 1 whose
     * stage matches the current round qualify. The row is then set to 0 so it does not fire again.
     */
    private void processScriptEvents() {
        if (GameCanvas.dialogOpen) {
            return;
        }
        for (int i = 0; i < ScreenManager.scriptEvents.length; ++i) {
            if (ScreenManager.scriptEvents[i][0] != 0) {
                switch (ScreenManager.scriptEvents[i][1]) {
                    case 1: {
                        if (ScreenManager.scriptEvents[i][2] != GameCanvas.stage) {
                            continue;
                        }
                        ScreenManager.runEvent(ScreenManager.scriptEvents[i][3]);
                        app.refresh();
                        ScreenManager.scriptEvents[i][0] = 0;
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Like findNearestUnit, but it also needs the unit unclaimed and its actor ready. It marks the
     * chosen unit claimed so the next call picks a different one.
     */
    private static Unit findNearestFreeUnit() {
        Unit unit = null;
        int bestDistance = 1000;
        for (int i = 0; i < GameCanvas.activeLayer.size(); ++i) {
            final Unit unit2 = (Unit) GameCanvas.activeLayer.elementAt(i);
            if (!unit2.claimed && unit2.alive && Actor.list[unit2.actorIndex].ready) {
                final int n2 = distance(GameCanvas.cursorCol, unit2.col, GameCanvas.cursorRow, unit2.row);
                if (n2 < bestDistance && unit2.alive) {
                    bestDistance = n2;
                    unit = unit2;
                }
            }
        }
        unit.claimed = true;
        return unit;
    }
    
    /**
     * Only the first skill in table order that the unit can afford (points stay above zero) and
     * has the level for is considered. Index 1 is never considered here. That skill is used when
     * randomBetween(1, 10) returns more than 4. Otherwise 0 is returned and no later skill is
     * tried.
     */
    private static int chooseSkill() {
        int skill = 0;
        for (int i = 0; i < Catalog.skillCosts.length; ++i) {
            if (GameCanvas.player.skillPoints - Catalog.skillCosts[i] > 0 && GameCanvas.player.requirements[i] <= GameCanvas.player.level && i != 1) {
                if (4 < randomBetween(1, 10)) {
                    skill = Catalog.skillIds[i];
                }
                return skill;
            }
        }
        return 0;
    }
    
    /**
     * Returns the alive unit in activeLayer nearest the cursor, or null if none is alive.
     * Distances of 1000 or more are never chosen.
     */
    private static Unit findNearestUnit() {
        Unit unit = null;
        int bestDistance = 1000;
        for (int i = 0; i < GameCanvas.activeLayer.size(); ++i) {
            final Unit unit2 = (Unit) GameCanvas.activeLayer.elementAt(i);
            if (unit2.alive) {
                final int n2 = distance(GameCanvas.cursorCol, unit2.col, GameCanvas.cursorRow, unit2.row);
                if (n2 < bestDistance && unit2.alive) {
                    bestDistance = n2;
                    unit = unit2;
                }
            }
        }
        return unit;
    }
    
    // Computer-controlled turn: pick a skill or attack target, otherwise move towards the nearest enemy
    private void updateTurn() {
        if (GameCanvas.fading) {
            return;
        }
        if (!GameCanvas.activeLayer.ready) {
            return;
        }
        // In this loop a unit that is not alive has finished its part of the turn. turnPhase
        // counts finished units, and once it passes the last index of activeLayer the turn goes to
        // the other side.
        if (!GameCanvas.player.alive) {
            this.redrawNeeded = true;
            ++this.turnPhase;
            if (this.turnPhase > GameCanvas.activeLayer.size() - 1) {
                if (GameCanvas.enemyLayer.size() != 0) {
                    final Unit unit = (Unit) GameCanvas.enemyLayer.elementAt(0);
                    GameCanvas.cursorCol = unit.col;
                    GameCanvas.cursorRow = unit.row;
                    GameCanvas.lastPiece = unit;
                    GameCanvas.hasTarget = true;
                }
                if (this.path.size() != 0) {
                    this.path.removeAllElements();
                }
                this.turnPhase = 0;
                // advanceTurnOrder swaps activeLayer and enemyLayer, so the cursor and lastPiece
                // are taken from enemyLayer before the swap. After the swap, enemyLayer is the
                // side that just finished.
                advanceTurnOrder();
                ++GameCanvas.stage;
                setMessage("第 " + GameCanvas.stage + " 回合");
                return;
            }
            // turnsLeft only counts down while it is zero or more. Going below zero switches the
            // unit's action once: to 5 for kinds 3 and 6, to 4 for every other kind.
            if (GameCanvas.player.turnsLeft >= 0) {
                --GameCanvas.player.turnsLeft;
                if (GameCanvas.player.turnsLeft < 0) {
                    if (GameCanvas.player.kind != 3 && GameCanvas.player.kind != 6) {
                        GameCanvas.player.action = 4;
                    }
                    else {
                        GameCanvas.player.action = 5;
                    }
                }
            }
            // The next unit to act is the alive unit nearest the cursor. It can be null once every
            // unit in activeLayer has acted.
            GameCanvas.player = findNearestUnit();
        }
        else {
            if (this.redrawNeeded) {
                this.redrawNeeded = false;
                if (GameCanvas.candidates.size() > 0) {
                    GameCanvas.candidates.removeAllElements();
                }
                GameCanvas.counter = 0;
                // Skill index 1 is tried first and marked with counter 2. chooseSkill skips that
                // index so it is never picked twice. Here "affordable" means skillPoints stays
                // above zero after paying the cost.
                if (GameCanvas.player.skillPoints - Catalog.skillCosts[1] > 0 && GameCanvas.player.requirements[1] <= GameCanvas.player.level) {
                    GameCanvas.counter = 2;
                    buildReachableTiles(false);
                }
                // The skill search is a fallback: it only runs when the skill-1 search found no
                // candidate tiles. counter may be 0 here, which means a plain attack search.
                if (GameCanvas.candidates.size() == 0) {
                    GameCanvas.counter = chooseSkill();
                    buildReachableTiles(true);
                }
                if (GameCanvas.candidates.size() > 0) {
                    // An aggroRange of 36 is widened to 400 the first time the unit finds a
                    // target, so it keeps chasing from then on.
                    if (GameCanvas.player.aggroRange == 36) {
                        GameCanvas.player.aggroRange = 400;
                    }
                    chooseTargetUnit();
                    // A type-3 script event bound to this unit fires before it acts. The slot is
                    // marked -1 and unbound, and redrawNeeded forces a fresh plan on the next
                    // frame, because the event may have changed the map.
                    if (GameCanvas.player.eventSlot != -1 && ScreenManager.scriptEvents[GameCanvas.player.eventSlot][1] == 3) {
                        ScreenManager.runEvent(ScreenManager.scriptEvents[GameCanvas.player.eventSlot][3]);
                        app.refresh();
                        ScreenManager.scriptEvents[GameCanvas.player.eventSlot][0] = -1;
                        GameCanvas.player.eventSlot = -1;
                        this.redrawNeeded = true;
                        return;
                    }
                    chooseBestMove();
                    int turnStep;
                    // turnStep 2 attacks from the tile the unit stands on. turnStep 3 moves to
                    // bestCol/bestRow first.
                    if (GameCanvas.bestCol == GameCanvas.player.col && GameCanvas.bestRow == GameCanvas.player.row) {
                        turnStep = 2;
                    }
                    else {
                        turnStep = 3;
                    }
                    this.turnStep = turnStep;
                    return;
                }
                // No target could be reached this turn, so turnStep 1 walks towards the nearest
                // enemy within aggroRange. 500 is larger than any distance on the map.
                int n = 500;
                int col = GameCanvas.player.col;
                int row = GameCanvas.player.row;
                this.turnStep = 1;
                for (int i = 0; i < GameCanvas.enemyLayer.size(); ++i) {
                    final Unit unit2 = (Unit) GameCanvas.enemyLayer.elementAt(i);
                    final int distance = distance(GameCanvas.player.col, unit2.col, GameCanvas.player.row, unit2.row);
                    // These two stage-specific rules cap aggroRange at 200 after a set round. They
                    // are inside the loop, so they apply only when enemyLayer has at least one
                    // unit.
                    if (GameCanvas.stageIndex == 5 && GameCanvas.stage > 5) {
                        GameCanvas.player.aggroRange = 200;
                    }
                    if (GameCanvas.stageIndex == 11 && GameCanvas.stage > 20) {
                        GameCanvas.player.aggroRange = 200;
                    }
                    if (distance < GameCanvas.player.aggroRange) {
                        if (GameCanvas.player.eventSlot != -1 && ScreenManager.scriptEvents[GameCanvas.player.eventSlot][1] == 3) {
                            ScreenManager.runEvent(ScreenManager.scriptEvents[GameCanvas.player.eventSlot][3]);
                            app.refresh();
                            ScreenManager.scriptEvents[GameCanvas.player.eventSlot][0] = -1;
                            GameCanvas.player.eventSlot = -1;
                            this.redrawNeeded = true;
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
                // turnStep 1 goes nowhere.
                if (col == GameCanvas.player.col && row == GameCanvas.player.row) {
                    GameCanvas.bestRow = GameCanvas.player.row;
                    GameCanvas.bestCol = GameCanvas.player.col;
                    return;
                }
                if (GameCanvas.player.aggroRange == 36) {
                    GameCanvas.player.aggroRange = 400;
                }
                // Picks the open cell (terrain not -1 and not blocked) nearest the target. The
                // target's own cell is normally blocked by the enemy on it, so this lands next to
                // it. Ties keep the first cell in row-major order.
                for (int j = 0; j < GameCanvas.mapHeight; ++j) {
                    for (int k = 0; k < GameCanvas.mapWidth; ++k) {
                        if (GameCanvas.terrain[j][k] != -1) {
                            if (!GameCanvas.activeLayer.blocked[j][k]) {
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
            switch (this.turnStep) {
                case 1: {
                    handleTouch(GameCanvas.bestCol, GameCanvas.bestRow);
                    break;
                }
                case 2: {
                    handleAttackSelection();
                    break;
                }
                case 3: {
                    updateSelection(GameCanvas.bestCol, GameCanvas.bestRow);
                    break;
                }
            }
        }
    }
    
    /**
     * Drops references to the map, layers, actors and effects so they can be collected. Each
     * effect is released before its entry is cleared. Afterwards activeLayer and enemyLayer are
     * null, so updateTurn and render must not run until a scene is loaded again.
     */
    private static void releaseResources() {
        GameCanvas.bgImage = null;
        GameCanvas.effects = null;
        GameCanvas.candidates = null;
        GameCanvas.creditLines = null;
        GameCanvas.cellBytes = null;
        GameCanvas.terrain = null;
        GameCanvas.occupied = null;
        GameCanvas.elevation = null;
        GameCanvas.grid = null;
        GameCanvas.freedIds = null;
        GameCanvas.hasTarget = false;
        for (int i = 0; i < GameCanvas.layerA.size(); ++i) {
            GameCanvas.layerA.elementAt(i);
        }
        for (int j = 0; j < GameCanvas.fogLayer.size(); ++j) {
            GameCanvas.fogLayer.elementAt(j);
        }
        GameCanvas.layerA = null;
        GameCanvas.fogLayer = null;
        GameCanvas.activeLayer = null;
        GameCanvas.enemyLayer = null;
        for (int k = 0; k < Actor.count; ++k) {
            Actor.list[k] = null;
            Actor.extras[k] = null;
        }
        for (int l = 0; l < DrawUtil.effectCount; ++l) {
            if (DrawUtil.effectList[l] != null) {
                DrawUtil.effectList[l].release();
                DrawUtil.effectList[l] = null;
            }
        }
    }
    
    /**
     * Starts the other side's turn. Every unit on both layers is marked alive, unlocked and active
     * again and put into the retreat pose before the layers are swapped.
     */
    private void advanceTurnOrder() {
        Actor.list[0].setFlag(0, true);
        for (int i = 0; i < GameCanvas.activeLayer.size(); ++i) {
            final Unit unit = (Unit) GameCanvas.activeLayer.elementAt(i);
            unit.alive = true;
            Actor.list[unit.actorIndex].locked = false;
            Actor.list[unit.actorIndex].active = true;
            setRetreatPose(unit.actorIndex);
        }
        for (int j = 0; j < GameCanvas.enemyLayer.size(); ++j) {
            final Unit unit2 = (Unit) GameCanvas.enemyLayer.elementAt(j);
            unit2.alive = true;
            Actor.list[unit2.actorIndex].locked = false;
            Actor.list[unit2.actorIndex].active = true;
            setRetreatPose(unit2.actorIndex);
        }
        // A new player is only chosen when control passes to fogLayer. When control returns to
        // layerA, player is left as it was.
        if (GameCanvas.activeLayer == GameCanvas.layerA) {
            GameCanvas.activeLayer = GameCanvas.fogLayer;
            GameCanvas.enemyLayer = GameCanvas.layerA;
            GameCanvas.player = findNearestUnit();
        }
        else {
            GameCanvas.activeLayer = GameCanvas.layerA;
            GameCanvas.enemyLayer = GameCanvas.fogLayer;
        }
    }
}
