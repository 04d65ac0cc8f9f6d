import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the battle map, its overlays and the sliding message panel on a 176x220 screen. Nearly all
 * state is in static fields, so every instance shares one board, cursor and menu.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean paused = false;
    public static long elapsedTime = 0L;
    private static long stateTimer = 0L;
    public static Graphics screenGraphics;
    public static int difficulty = 2;
    public static int state = 0;
    public static int counter = 0;
    private static Image tileImage;
    private static Image effectImage;
    private static Image trailImage;
    private static Image hitImage;
    private static Image arrowImage;
    private static Image sceneImage;
    private static Image panelImage;
    private static Image iconImage2;
    private static Image textImage;
    /**
     * The Font.getFont arguments are face, style and size: proportional, plain and small here. The
     * next line is proportional, bold and large.
     */
    public static final Font smallFont = Font.getFont(64, 0, 8);
    public static final Font largeFont = Font.getFont(64, 1, 16);
    private static int lineHeight = fontHeight;
    public static boolean gameOver = false;
    public static boolean pendingUpdate = false;
    public static boolean gameOver2 = false;
    public int currentTeam;
    public static int bestCol = -1;
    public static int bestRow = -1;
    private static int shakeStep = 12;
    private static int panelOffset = 64;
    private static boolean fadeDone = false;
    private static int textScroll = 0;
    private static int gridSize = 0;
    private static int clipSize = 0;
    private boolean moveLocked = false;
    private static int blinkCount = 0;
    private static Unit player;
    private static Unit lastPiece = null;
    public static boolean busy = false;
    public static boolean muted = false;
    private static boolean canAct = false;
    private static int hitChance;
    private static int menuIndex2 = 0;
    private static int selectedSkill = 0;
    private static String[] skillNames = {"火腿 ", "老酒 "};
    private static int[] ammo = {3, 3};
    private static String[] reviveNames = {"回复生命", "回复技能"};
    private static int[] neighborOffsets;
    private static Vector candidates;
    private static Unit target;
    public Vector path = new Vector();
    /**
     * Indexed [row][col]. Only cells not equal to -1 get a move marker.
     */
    public static byte[][] terrain;
    public static int cursorCol;
    public static int cursorRow;
    public static int lastX;
    public static int lastY;
    public static int animCol;
    public static int animRow;
    public static int offsetX;
    public static int offsetY;
    public static int pixelX;
    public static int pixelY;
    private static boolean hasTarget = false;
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    private static String[] detailLines;
    private static int holdCounter;
    private static boolean fading = false;
    private static boolean dialogOpen = false;
    private static boolean cancelMove = false;
    public static boolean bonusRound = false;
    public static Grid layerA;
    public static Grid fogLayer;
    public static Grid activeLayer;
    private static boolean active = false;
    private static Vector effects;

    /**
     * Paints the overlays above the map: the unit info panel, the item and skill menus, the
     * hit-chance box and the action ring around the player. Panels are placed away from the unit
     * being shown.
     */
    private void paintPanels() {
        int y0 = 0;
        int y1 = 188;
        // The hit-chance box goes on the side opposite the animated unit. Columns 5 and up put it
        // at x 16, lower columns put it at x 144.
        int x = animCol > 4 ? 16 : 144;
        // Near the top rows the info panel moves to the bottom (y 170) and the hit-chance box
        // moves to the top, so neither covers the unit.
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
                Actor.actors[lastPiece.actorIndex].draw(
                    screenGraphics, 15, y0 + 32, 5
                );
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(16777215);
                screenGraphics.setFont(smallFont);
                screenGraphics.drawString(lastPiece.name, 30, y0 + 3, 20);
                String levelStr = new StringBuffer().append(lastPiece.level).toString();
                drawLabel(
                    screenGraphics, 19, y0 + 19, levelStr, textImage
                );
            } else {
                Actor.actors[2].draw(screenGraphics, 15, y0 + 27, 5);
            }
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawString("格档", 105, y0 + 3, 20);
            String hpStr = new StringBuffer().append(lastPiece.hp).toString();
            screenGraphics.drawString(hpStr, 140, y0 + 5, 20);
            screenGraphics.drawString("生命", 30, y0 + 20, 20);
            String mpStr = new StringBuffer().append(lastPiece.mp).toString();
            screenGraphics.drawString(mpStr, 65, y0 + 21, 20);
            screenGraphics.drawString("技能", 105, y0 + 20, 20);
            String goldStr = new StringBuffer().append(lastPiece.gold).toString();
            screenGraphics.drawString(goldStr, 140, y0 + 21, 20);
            // Scales the percentage to 134 px, one less than the 135 px outline it fills. 50 gives
            // 67 px and 100 gives the full 134.
            int expWidth = (lastPiece.expPercent * 134) / 100;
            screenGraphics.setColor(11119017);
            screenGraphics.drawRect(30, y0 + 41, 135, 4);
            screenGraphics.setColor(2003199);
            screenGraphics.fillRect(31, y0 + 42, expWidth, 3);
            DrawUtil.drawRegion(screenGraphics, panelImage, 0, 0, 16, 16, 0, 0, y0);
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 8192, 160, y0
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 16384, 0, y0 + 34
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 24576, 160, y0 + 34
            );
            // Edge pieces fill x 16 through 144 between the corner pieces at 0 and 160. The top
            // row sits at y0 and the bottom row at y0 + 47 of the 50 px panel.
            for (int j = 1; j < 10; j++) {
                DrawUtil.drawRegion(
                    screenGraphics, panelImage, 16, 0, 16, 16, 0, j * 16, y0
                );
                DrawUtil.drawRegion(
                    screenGraphics, panelImage, 16, 0, 16, 16, 0, j * 16, y0 + 47
                );
            }
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 16, 16, 16, 0, 0, y0 + 10
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 16, 16, 16, 8192, 160, y0 + 10
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 16, 16, 16, 0, 0, y0 + 20
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 16, 16, 16, 8192, 160, y0 + 20
            );
        }
        switch (state) {
            case 6:
                if (!dialogOpen) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(5141617);
                    screenGraphics.fillRect(70, 10, 96, 158);
                    DrawUtil.drawRegion(
                        screenGraphics, panelImage, 0, 0, 16, 16, 0, 70, 10
                    );
                    DrawUtil.drawRegion(
                        screenGraphics, panelImage, 0, 0, 16, 16, 8192, 150, 10
                    );
                    DrawUtil.drawRegion(
                        screenGraphics, panelImage, 0, 0, 16, 16, 16384, 70, 152
                    );
                    DrawUtil.drawRegion(
                        screenGraphics, panelImage, 0, 0, 16, 16, 24576, 150, 152
                    );
                    int k;
                    for (k = 1; k < 5; k++) {
                        DrawUtil.drawRegion(
                            screenGraphics, panelImage, 16, 0, 16, 16, 0, 48 + k * 16 + 22, 10
                        );
                        DrawUtil.drawRegion(
                            screenGraphics, panelImage, 16, 0, 16, 16, 0, 48 + k * 16 + 22, 165
                        );
                    }
                    for (k = 1; k < 5; k++) {
                        DrawUtil.drawRegion(
                            screenGraphics, panelImage, 16, 0, 16, 16, 0, 48 + k * 16 + 22, 10
                        );
                        DrawUtil.drawRegion(
                            screenGraphics, panelImage, 16, 0, 16, 16, 0, 48 + k * 16 + 22, 165
                        );
                    }
                    for (k = 1; k < 9; k++) {
                        DrawUtil.drawRegion(
                            screenGraphics, panelImage, 0, 16, 16, 16, 0, 70, 32 + (k * 16) - 22
                        );
                        DrawUtil.drawRegion(
                            screenGraphics, panelImage, 0, 16, 16, 16, 0, 163, 32 + (k * 16) - 22
                        );
                    }
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(17465);
                    // The highlight counts listed rows, not Catalog entries. Row k is highlighted
                    // at 16 + k*20 and its text is drawn at 18 + k*20.
                    screenGraphics.fillRoundRect(82, 16 + selectedSkill * 20, 72, 20, 7, 7);
                    screenGraphics.setColor(16777215);
                    screenGraphics.setFont(smallFont);
                    k = 0;
                    // only items the unit's level allows are listed
                    for (int l = 0; l < Catalog.names.length; l++) {
                        if (player.requiredLevels[l] > player.level) {
                            continue;
                        }
                        // Shows how many the unit can afford, using integer division: 250 gold at
                        // price 60 shows 4. Every listed price must be nonzero, or this division
                        // throws.
                        screenGraphics.drawString(
                            new StringBuffer()
                                .append(Catalog.names[l])
                                .append("     ")
                                .append(player.gold / Catalog.prices[l])
                                .toString(),
                            118, 40 + k * 20 - 22, 17
                        );
                        // k only advances for listed items, so the rows stay packed and
                        // selectedSkill must count listed rows.
                        k++;
                    }
                    showDamageText(selectedSkill);
                    screenGraphics.setColor(2314573);
                    screenGraphics.fillRect(74, 120, 88, 40);
                    screenGraphics.setColor(16777215);
                    screenGraphics.setFont(smallFont);
                    for (k = 0; k < detailLines.length; k++) {
                        // Anchor 36 is bottom-left, so line k ends at y 138 + k*lineHeight, inside
                        // the 120..160 detail box.
                        screenGraphics.drawString(
                            detailLines[k], 77, 160 + k * lineHeight - 22, 36
                        );
                    }
                    DrawUtil.drawRegion(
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
                DrawUtil.drawRegion(
                    screenGraphics, panelImage, 0, 0, 16, 16, 0, 70, 10
                );
                DrawUtil.drawRegion(
                    screenGraphics, panelImage, 0, 0, 16, 16, 8192, 150, 10
                );
                DrawUtil.drawRegion(
                    screenGraphics, panelImage, 0, 0, 16, 16, 16384, 70, 138
                );
                DrawUtil.drawRegion(
                    screenGraphics, panelImage, 0, 0, 16, 16, 24576, 150, 138
                );
                int j;
                for (j = 1; j < 5; j++) {
                    DrawUtil.drawRegion(
                        screenGraphics, panelImage, 16, 0, 16, 16, 0, 48 + j * 16 + 22, 10
                    );
                    DrawUtil.drawRegion(
                        screenGraphics, panelImage, 16, 0, 16, 16, 0, 48 + j * 16 + 22, 151
                    );
                }
                for (j = 1; j < 8; j++) {
                    DrawUtil.drawRegion(
                        screenGraphics, panelImage, 0, 16, 16, 16, 0, 70, 32 + (j * 16) - 22
                    );
                    DrawUtil.drawRegion(
                        screenGraphics, panelImage, 0, 16, 16, 16, 0, 163, 32 + (j * 16) - 22
                    );
                }
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setFont(smallFont);
                screenGraphics.setColor(17465);
                // 38 + m*20 - 22 equals 16 + m*20. This matches the rows drawn below at 18 + m*20
                // with anchor 17: top edge, horizontally centred at 118, the middle of the 82..154
                // highlight.
                screenGraphics.fillRoundRect(82, 38 + (menuIndex2 * 20) - 22, 72, 20, 7, 7);
                screenGraphics.setColor(16777215);
                screenGraphics.setFont(smallFont);
                for (j = 0; j < skillNames.length; j++) {
                    screenGraphics.drawString(
                        new StringBuffer()
                            .append(skillNames[j])
                            .append("       ")
                            .append(ammo[j])
                            .toString(),
                        118, 40 + j * 20 - 22, 17
                    );
                }
                screenGraphics.setColor(2314573);
                screenGraphics.fillRect(74, 105, 88, 40);
                screenGraphics.setColor(16777215);
                screenGraphics.setFont(smallFont);
                // Anchor 33 is bottom with horizontal centring.
                screenGraphics.drawString(reviveNames[menuIndex2], 118, 128, 33);
                DrawUtil.drawRegion(
                    screenGraphics,
                    arrowImage,
                    14, 0, 14, 12, 0, 161, 207
                );
                break;
        }
        // The box shows only while counter is 0 and the move was not cancelled. With counter 2 the
        // chance is fixed at 100 and not shown.
        if (state == 4 && !cancelMove && counter == 0) {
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
                x + 8, y1 + 6, 17
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 16, 0, 16, 16, 0, x, y1
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 16, 0, 16, 16, 16384, x, y1 + 16
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 0, x - 16, y1
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 8192, x + 16, y1
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 16384, x - 16, y1 + 16
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 24576, x + 16, y1 + 16
            );
        }
        switch (state) {
            case 3:
                // The action ring opens over three frames. clipSize goes 0, 6, 12, then stays at
                // 18, so each 18x18 icon grows out from its corner.
                clipSize = clipSize < 18 ? clipSize + 6 : 18;
                // On the bottom row the ring is drawn 24 px higher, and on the top row 24 px
                // lower, to keep it on screen. Near the right edge it shifts 90 px left.
                int i = player.row == mapHeight - 1 ? 24 : player.row == 0 ? -24 : 0;
                int i2 = player.col > mapWidth - 4 ? -90 : 0;
                
                // Each clip and draw pair reveals one 18x18 cell of sceneImage. The negative
                // offsets in each draw pick the cell that shows through the clip, and moveLocked,
                // candidates and canAct each switch between two rows of the sheet.
                screenGraphics.setClip(
                    player.col * 24 + i2 - cameraX + 48,
                    player.row * 24 - i - cameraY,
                    clipSize, clipSize
                );
                if (!moveLocked) {
                    screenGraphics.drawImage(
                        sceneImage,
                        player.col * 24 + i2 - cameraX + 48,
                        player.row * 24 - i - cameraY, 0
                    );
                } else {
                    screenGraphics.drawImage(
                        sceneImage,
                        player.col * 24 + i2 - cameraX + 48,
                        player.row * 24 - i - cameraY - 18, 0
                    );
                }
                screenGraphics.setClip(
                    player.col * 24 + i2 - cameraX + 48,
                    player.row * 24 - i - cameraY - 18,
                    clipSize, clipSize
                );
                if (candidates.size() != 0) {
                    screenGraphics.drawImage(
                        sceneImage,
                        player.col * 24 + i2 - cameraX + 48 - 18,
                        player.row * 24 - i - cameraY - 18, 0
                    );
                } else {
                    screenGraphics.drawImage(
                        sceneImage,
                        player.col * 24 + i2 - cameraX + 48 - 18,
                        player.row * 24 - i - cameraY - 36, 0
                    );
                }
                screenGraphics.setClip(
                    player.col * 24 + i2 - cameraX + 48,
                    player.row * 24 - i - cameraY + 18,
                    clipSize, clipSize
                );
                screenGraphics.drawImage(
                    sceneImage,
                    player.col * 24 + i2 - cameraX + 48 - 72,
                    player.row * 24 - i - cameraY + 18, 0
                );
                screenGraphics.setClip(
                    player.col * 24 + i2 - cameraX + 30,
                    player.row * 24 - i - cameraY,
                    clipSize, clipSize
                );
                if (canAct) {
                    screenGraphics.drawImage(
                        sceneImage,
                        player.col * 24 + i2 - cameraX + 30 - 36,
                        player.row * 24 - i - cameraY, 0
                    );
                } else {
                    screenGraphics.drawImage(
                        sceneImage,
                        player.col * 24 + i2 - cameraX + 30 - 36,
                        player.row * 24 - i - cameraY - 18, 0
                    );
                }
                screenGraphics.setClip(
                    player.col * 24 + i2 - cameraX + 66,
                    player.row * 24 - i - cameraY,
                    clipSize, clipSize
                );
                screenGraphics.drawImage(
                    sceneImage,
                    player.col * 24 + i2 - cameraX + 66 - 54,
                    player.row * 24 - i - cameraY, 0
                );
                DrawUtil.drawRegion(
                    screenGraphics,
                    arrowImage,
                    14, 0, 14, 12, 0, 161, 207
                );
                break;
        }
    }

    /**
     * Grows the reachable-tile markers in from their centres. Does nothing once the move is
     * locked.
     */
    private void paintTiles() {
        if (moveLocked) {
            return;
        }
        // gridSize steps through 8 and 16, then stays at 24. The clip is centred on the tile
        // centre (x*24 + 12), so the marker expands outward from the middle.
        gridSize = (gridSize < 24 ? gridSize + 8 : 24);
        for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
                if (terrain[i][j] != -1) {
                    screenGraphics.setClip(
                        j * 24 - cameraX + 12 - gridSize / 2,
                        i * 24 - cameraY + 12 - gridSize / 2, gridSize, gridSize
                    );
                    DirectUtils
                        .getDirectGraphics(screenGraphics)
                        .drawImage(tileImage, j * 24 - cameraX, i * 24 - cameraY, 0, 0);
                }
            }
        }
    }

    /**
     * Paints the overlays that depend on state: the planned path (1), the step-by-step walk (2),
     * the attack range (4), and hit effects. Nothing is drawn while busy.
     */
    private void paintScene() {
        if (busy) {
            return;
        }
        switch (state) {
            case 1:
                if (!cancelMove) {
                    gridSize = (gridSize < 24 ? gridSize + 8 : 24);
                    for (int i = 0; i < mapHeight; i++) {
                        for (int i2 = 0; i2 < mapWidth; i2++) {
                            if (terrain[i][i2] != -1) {
                                screenGraphics.setClip(
                                    i2 * 24 - cameraX + 12 - gridSize / 2,
                                    i * 24 - cameraY + 12 - gridSize / 2, gridSize, gridSize
                                );
                                DirectUtils
                                    .getDirectGraphics(screenGraphics)
                                    .drawImage(tileImage, i2 * 24 - cameraX, i * 24 - cameraY, 0, 0);
                            }
                        }
                    }
                }
                screenGraphics.setColor(16771487);
                screenGraphics.setClip(0, 0, 176, 220);
                // Path entries are {row, col}. Each step draws an 8 px bar, 30 px long, from the
                // current cell toward the previous one, so consecutive bars overlap and join.
                // Starting at 1 pairs every cell with its predecessor.
                for (int i = 1; i < path.size(); i++) {
                    byte[] current = (byte[]) path.elementAt(i);
                    byte[] previous = (byte[]) path.elementAt(i - 1);
                    if (!cancelMove) {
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
                        // The start marker is drawn once, at path element 0.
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
                if (!cancelMove) {
                    paintTiles();
                }
                // With no path there is nothing to walk, and the actor keeps its last position.
                if (path == null || path.size() == 0) {
                    break;
                }
                // The walk consumes the path from its end, so the last element is the next cell to
                // reach.
                byte[] First = (byte[]) path.lastElement();
                // Moves 4 px per frame, which is 6 frames per 24 px tile. pixelX and pixelY must
                // stay multiples of 4; otherwise they never equal the target and the unit
                // oscillates around it.
                if (pixelX != First[1] * 24) {
                    pixelX = (pixelX < First[1] * 24 ? pixelX + 4 : pixelX - 4);
                }
                if (pixelY != First[0] * 24) {
                    pixelY = (pixelY < First[0] * 24 ? pixelY + 4 : pixelY - 4);
                }
                // On reaching a cell, the cursor follows, the cell is dropped, and the walking
                // animation turns toward the next cell.
                if (pixelX == First[1] * 24 && pixelY == First[0] * 24) {
                    cursorCol = First[1];
                    cursorRow = First[0];
                    path.removeElement(path.lastElement());
                    if (path.size() != 0) {
                        First = (byte[]) path.lastElement();
                        if (pixelX != First[1] * 24) {
                            if (pixelX < First[1] * 24) {
                                Actor.actors[player.actorIndex].setAnimation(5, true);
                            } else {
                                Actor.actors[player.actorIndex].setAnimation(7, true);
                            }
                        }
                        if (pixelY != First[0] * 24) {
                            if (pixelY < First[0] * 24) {
                                Actor.actors[player.actorIndex].setAnimation(3, true);
                            } else {
                                Actor.actors[player.actorIndex].setAnimation(1, true);
                            }
                        }
                    }
                }
                // Arrival commits the position. updateBoard must run before lastX and lastY are
                // overwritten below, because it clears the flag at the old cell.
                if (path.size() == 0) {
                    player.col = First[1];
                    player.row = First[0];
                    updateBoard();
                    if (activeLayer.ready || cancelMove) {
                        setSubState(4);
                        if (candidates.size() != 0) {
                            cursorCol = target.col;
                            cursorRow = target.row;
                            lastPiece = target;
                            hasTarget = true;
                            // With counter 2 the attack always hits, so the aim calculation is
                            // skipped.
                            if (counter == 2) {
                                Actor.actors[0].setAnimation(3, true);
                                hitChance = 100;
                            } else {
                                Actor.actors[0].setAnimation(2, true);
                                computeAimPower(
                                    target.col, target.row, player.col, player.row
                                );
                            }
                            clearTargetState();
                        }
                        stateTimer = 0L;
                    } else {
                        rebuildCandidates(true);
                        setSubState(3);
                    }
                    // Locking stops paintTiles from redrawing the move range and switches the
                    // action ring to its alternate icon row.
                    moveLocked = true;
                    Actor.actors[0].moving = true;
                    lastX = First[1];
                    lastY = First[0];
                }
                // The actor is anchored at the tile's horizontal middle and its bottom edge.
                Actor.actors[player.actorIndex].x = pixelX + 12;
                Actor.actors[player.actorIndex].y = pixelY + 24;
                break;
            case 4:
                gridSize = (gridSize < 24 ? gridSize + 8 : 24);
                // neighborOffsets holds (dx, dy) pairs, hence the step of 2. Its length must be
                // even.
                for (int i = 0; i < neighborOffsets.length; i += 2) {
                    screenGraphics.setClip(
                        (player.col + neighborOffsets[i]) * 24 - cameraX + 12 - gridSize / 2,
                        (player.row + neighborOffsets[i + 1]) * 24 - cameraY + 12 - gridSize / 2,
                        gridSize, gridSize
                    );
                    DirectUtils
                        .getDirectGraphics(screenGraphics)
                        .drawImage(
                            effectImage,
                            (player.col + neighborOffsets[i]) * 24 - cameraX,
                            (player.row + neighborOffsets[i + 1]) * 24 - cameraY,
                            0, 0
                        );
                }
                break;
        }
        if (effects.size() != 0) {
            for (int i = 1; i < effects.size(); i++) {
                int[] effect = (int[]) effects.elementAt(i);
                // Each effect is {x, y, frame}. The image shifts 13 px left per frame so the 13x10
                // clip shows that frame; frame 2 shifts it by 26.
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
     * Moves the player's occupancy flag from (lastX, lastY) to its current cell on its team's
     * grid: team 0 uses layerA, any other team uses fogLayer. Setting after clearing keeps the
     * flag true when the unit did not move.
     */
    private static void updateBoard() {
        if (player.team == 0) {
            layerA.cells[lastY][lastX] = false;
            layerA.cells[player.row][player.col] = true;
        } else {
            fogLayer.cells[lastY][lastX] = false;
            fogLayer.cells[player.row][player.col] = true;
        }
    }

    /**
     * Runs the bottom message panel: slides it in, pages the text two lines per key press, slides
     * it out, then sets gameOver. Does nothing unless active.
     */
    private static void updateFade() {
        if (!active) {
            return;
        }
        if (fading) {
            // A key press counts only once the text has finished scrolling to the current page, so
            // fast presses cannot skip text.
            if (
                isKeyDown(65568) && textScroll == blinkCount * 2 * lineHeight
            ) {
                // holdCounter is the number of pages left. Each press while pages remain advances
                // blinkCount one page (two lines), and the press after the last page closes the
                // panel.
                if (holdCounter > 0) {
                    holdCounter--;
                    blinkCount++;
                } else {
                    blinkCount = 0;
                    fadeDone = true;
                }
            }
            if (!fadeDone) {
                // The slide-in decelerates. The step is decremented before use, so from 64 the
                // offsets are 53, 43, 34, 26, 19, 13, 8, 4, 1, then -1, which the next frame
                // clamps to 0. The step never drops below 1.
                if (panelOffset > 0) {
                    shakeStep--;
                    if (shakeStep <= 0) {
                        shakeStep = 1;
                    }
                    panelOffset -= shakeStep;
                } else {
                    panelOffset = 0;
                }
            } else if (panelOffset < 64) {
                shakeStep++;
                panelOffset += shakeStep;
            } else {
                active = false;
                fading = false;
                if (bonusRound) {
                    bonusRound = false;
                }
                // Restores the starting step, offset and flag so the next panel slides in the same
                // way.
                shakeStep = 12;
                panelOffset = 64;
                fadeDone = false;
                gameOver = true;
            }
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(5141617);
            screenGraphics.fillRect(0, 172 + panelOffset, 176, 220);
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 0, 0, 172 + panelOffset
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 8192, 160, 172 + panelOffset
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 16384, 0, 204 + panelOffset
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 0, 16, 16, 24576, 160, 204 + panelOffset
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 16, 16, 16, 0, 0, 188 + panelOffset
            );
            DrawUtil.drawRegion(
                screenGraphics, panelImage, 0, 16, 16, 16, 0, 173, 188 + panelOffset
            );
            for (int i = 1; i < 10; i++) {
                DrawUtil.drawRegion(
                    screenGraphics, panelImage, 16, 0, 16, 16, 0, i * 16, 172 + panelOffset
                );
                DrawUtil.drawRegion(
                    screenGraphics, panelImage, 16, 0, 16, 16, 0, i * 16, 217 + panelOffset
                );
            }
            screenGraphics.setClip(0, 0, 176, 220);
            // The portrait shows the target in state 8 and the player otherwise, and always the
            // player in a bonus round. iconIndex is 1-based, so index 1 reads x 0 of iconImage2.
            Unit unit = state == 8 ? target : player;
            if (bonusRound) {
                unit = player;
            }
            DrawUtil.drawRegion(
                screenGraphics,
                iconImage2,
                unit.iconIndex * 24 - 24, 0, 24, 24, 0, 8, 180 + panelOffset
            );
            screenGraphics.setColor(16777215);
            // The clip is two lines tall, so only the current page shows. The text is not drawn at
            // all until the panel has fully slid in.
            screenGraphics.setClip(40, 178, 115, 2 * lineHeight);
            if (panelOffset != 0) {
                return;
            }
            // Scrolls 4 px per frame toward blinkCount * 2 * lineHeight and snaps to it exactly,
            // so the key check above sees equality.
            textScroll = (
                textScroll < blinkCount * 2 * lineHeight
                    ? textScroll + 4
                    : blinkCount * 2 * lineHeight
            );
            for (int i2 = 0; i2 < detailLines.length; i2++) {
                screenGraphics.setFont(smallFont);
                screenGraphics.drawString(
                    detailLines[i2], 40, 178 + i2 * lineHeight - textScroll, 20
                );
            }
        }
    }
}
