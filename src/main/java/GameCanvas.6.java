import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /* ===== Application state ===== */
    public static boolean paused = false;
    public static long elapsedTime = 0L;
    public static Graphics g;
    public static int gameSpeed = 2;
    public static int state = 0;
    public static int stateParam;
    public static boolean stateFlag;
    /**
     * Font constants for proportional face, plain or bold style, and small or large size.
     */
    public static final Font SMALL_FONT = Font.getFont((int) 64, (int) 0, (int) 8);
    public static final Font LARGE_FONT = Font.getFont((int) 64, (int) 1, (int) 16);
    public static int smallFontHeight = SMALL_FONT.getHeight();
    public static boolean redrawNeeded = false;
    public static boolean musicOn = false;
    public static boolean effectsOn = false;
    public int frameCount;
    public static int selectedIndex = -1;
    private static boolean keyHeld;
    private static Actor currentActor;
    public static boolean inputEnabled = true, busy = false, muted = false;
    private static boolean attackMissed = true;
    private static boolean guaranteedHit = false;
    private static int hitChance;
    private static int[] rangeOffsets;
    private static Vector targets;
    private static Actor targetActor;
    private int targetIndex = 0;
    public int execT = 0;
    public boolean stepFound = false;
    public Vector path = new Vector();
    public static byte[][] Enemies;
    public static int[][] Items;
    public static int[][] cursorTerT;
    public static byte[] bexmap;
    /**
     * Move cost per cell index: 28..34 cost 8, 35..40 cost 2, and all others cost 1.
     */
    public static final byte[] defaultMoveCosts = new byte[]{(byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 8, (byte) 8, (byte) 8, (byte) 8, (byte) 8, (byte) 8, (byte) 8, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 1};
    public static int bsx;
    public static int bsy;
    public static int bpx;
    public static int bpy;
    /**
     * Sized 19, one slot per key bit from keyCodeToBit.
     */
    private static long[] keyPressTimes = new long[19];
    private static long[] keyPressIntervals = new long[19];
    private static int keysDown = 0;
    private static int keysPrev = 0;
    private static int keysPressed = 0;
    private static byte[] mapData;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static Image tileSheet;
    private static int tileSheetColumns;
    private static Image tileSheet2;
    private static int tileSheet2Columns;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    public static boolean bufferInvalid;
    private static int drawnLeft;
    private static int drawnTop;
    private static int drawnRight;
    private static int drawnBottom;
    private static int cameraX;
    private static int cameraY;
    private static int cameraMinX;
    private static int cameraMaxX;
    private static int cameraMinY;
    private static int cameraMaxY;
    private static boolean unlimitedMove = false;
    public static Grid activeGrid;
    public static Grid enemyGrid;

    /**
     * Counts living actors in activeGrid whose sprite is visible.
     */
    private static int vec() {
        int itemCount = 0;
        for (int i = 0; i < activeGrid.size(); ++i) {
            Actor actor;
            if (!(actor = (Actor) activeGrid.elementAt(i)).alive || !Sprite.sprites[actor.TypeID].visible) continue;
            ++itemCount;
        }
        return itemCount;
    }

    /**
     * Returns the n-th ATTKs entry whose TerCosts fits TerAMOV, or 0 when fewer qualify.
     */
    private static int Unused(int n) {
        int count = 0;
        for (int i = 0; i < Catalog.ATTKs.length; i++) {
            if (currentActor.TerCosts[i] > currentActor.TerAMOV) continue;
            if (count == n)
                return Catalog.ATTKs[i];
            ++count;
        }
        return 0;
    }

    /**
     * Counts ARMORs entries whose TerCosts fits TerAMOV.
     */
    private static int dvec() {
        int count = 0;
        for (int i = 0; i < Catalog.ARMORs.length; i++)
            if (currentActor.TerCosts[i] <= currentActor.TerAMOV)
                count++;
        return count;
    }

    /**
     * Returns the n-th such ARMORs entry, or 0 when fewer qualify.
     */
    private static int vA(int n) {
        int count = 0;
        for (int i = 0; i < Catalog.ARMORs.length; i++) {
            if (currentActor.TerCosts[i] > currentActor.TerAMOV) continue;
            if (count == n)
                return Catalog.ARMORs[i];
            ++count;
        }
        return 0;
    }

    private static void rollAttack() {
        // The attack misses when the roll is above hitChance.
        attackMissed = hitChance < randomRange(1, 100);
    }

    // Hit chance depends on the attack direction relative to the target's facing.
    private static void computeHitChance(int n, int n2, int n3, int n4) {
        guaranteedHit = false;
        // Only the walking facings 1, 3, 5 and 7 assign hitChance; any other animation keeps the
        // value from the previous call before the clamp.
        int n5 = Sprite.sprites[targetActor.TypeID].animation;
        if (n3 < n) {
            if (n4 < n2) {
                if (n5 == 1) {
                    hitChance = 70 - targetActor.Defsns;
                }
                if (n5 == 3) {
                    hitChance = 90 - targetActor.Defsns;
                }
                if (n5 == 5) {
                    hitChance = 90 - targetActor.Defsns;
                }
                if (n5 == 7) {
                    hitChance = 70 - targetActor.Defsns;
                }
            } else {
                if (n5 == 1) {
                    hitChance = 90 - targetActor.Defsns;
                }
                if (n5 == 3) {
                    hitChance = 70 - targetActor.Defsns;
                }
                if (n5 == 5) {
                    hitChance = 90 - targetActor.Defsns;
                }
                if (n5 == 7) {
                    hitChance = 70 - targetActor.Defsns;
                }
            }
        } else if (currentActor.gy < targetActor.gy) {
            if (n5 == 1) {
                hitChance = 70 - targetActor.Defsns;
            }
            if (n5 == 3) {
                hitChance = 90 - targetActor.Defsns;
            }
            if (n5 == 5) {
                hitChance = 90 - targetActor.Defsns;
            }
            if (n5 == 7) {
                hitChance = 70 - targetActor.Defsns;
            }
        } else {
            if (n5 == 1) {
                hitChance = 90 - targetActor.Defsns;
            }
            if (n5 == 3) {
                hitChance = 70 - targetActor.Defsns;
            }
            if (n5 == 5) {
                hitChance = 90 - targetActor.Defsns;
            }
            if (n5 == 7) {
                hitChance = 70 - targetActor.Defsns;
            }
        }
        // These aligned cases run after the quadrant rules and overwrite them. When both n3 == n
        // and n4 == n2 hold, the block below wins. Only the values of exactly 100 set
        // guaranteedHit.
        if (n3 == n) {
            if (n4 < n2) {
                if (n5 == 1) {
                    hitChance = 60 - targetActor.Defsns;
                }
                if (n5 == 3) {
                    hitChance = 100;
                    guaranteedHit = true;
                }
                if (n5 == 5) {
                    hitChance = 80 - targetActor.Defsns;
                }
                if (n5 == 7) {
                    hitChance = 80 - targetActor.Defsns;
                }
            } else {
                if (n5 == 1) {
                    hitChance = 100;
                    guaranteedHit = true;
                }
                if (n5 == 3) {
                    hitChance = 60 - targetActor.Defsns;
                }
                if (n5 == 5) {
                    hitChance = 80 - targetActor.Defsns;
                }
                if (n5 == 7) {
                    hitChance = 80 - targetActor.Defsns;
                }
            }
        }
        if (n4 == n2) {
            if (n3 < n) {
                if (n5 == 1) {
                    hitChance = 80 - targetActor.Defsns;
                }
                if (n5 == 3) {
                    hitChance = 80 - targetActor.Defsns;
                }
                if (n5 == 5) {
                    hitChance = 100;
                    guaranteedHit = true;
                }
                if (n5 == 7) {
                    hitChance = 60 - targetActor.Defsns;
                }
            } else {
                if (n5 == 1) {
                    hitChance = 80 - targetActor.Defsns;
                }
                if (n5 == 3) {
                    hitChance = 80 - targetActor.Defsns;
                }
                if (n5 == 5) {
                    hitChance = 60 - targetActor.Defsns;
                }
                if (n5 == 7) {
                    hitChance = 100;
                    guaranteedHit = true;
                }
            }
        }
        // For example Defsns 25 on a 90 case gives 65, while Defsns 85 on a 70 case gives -15,
        // which is raised to 10.
        if (hitChance < 10) {
            hitChance = 10;
        }
        if (hitChance > 100) {
            hitChance = 100;
        }
    }

    /**
     * A vertical offset takes precedence over a horizontal one; the cursor on the actor's own cell
     * gives 5.
     */
    private static void faceCursor() {
        Sprite sprite;
        int n;
        if (bsy != currentActor.gy) {
            if (bsy < currentActor.gy) {
                sprite = Sprite.sprites[currentActor.TypeID];
                n = 1;
            } else {
                sprite = Sprite.sprites[currentActor.TypeID];
                n = 3;
            }
        } else if (bsx < currentActor.gx) {
            sprite = Sprite.sprites[currentActor.TypeID];
            n = 7;
        } else {
            sprite = Sprite.sprites[currentActor.TypeID];
            n = 5;
        }
        sprite.setAnimation(n, true);
    }

    private static void selectRangeOffsets() {
        int n = 0;
        if (state == 0 || state == 6) {
            n = currentActor.AType;
        }
        if (state == 2 || state == 4) {
            n = 4;
        }
        if (state == 3) {
            n = 4;
        }
        if (state == 11) {
            n = 4;
        }
        if (state == 12) {
            n = 4;
        }
        if (state == 1 || state == 10) {
            n = 3;
        }
        if (state == 5) {
            n = 5;
        }
        if (state == 13) {
            n = 5;
        }
        if (state == 8) {
            n = 5;
        }
        if (state == 7) {
            n = 6;
        }
        // Later tests in the chain above override earlier ones. States not listed, or an AType
        // outside 1..6, leave rangeOffsets unchanged.
        switch (n) {
            case 1:
                rangeOffsets = Catalog.TYPEA;
                return;
            case 2:
                rangeOffsets = Catalog.TYPEB;
                return;
            case 3:
                rangeOffsets = Catalog.TYPEC;
                return;
            case 4:
                rangeOffsets = Catalog.TYPED;
                return;
            case 5:
                rangeOffsets = Catalog.TYPEE;
                return;
            case 6:
                rangeOffsets = Catalog.TYPEF;
                return;
        }
    }

    /**
     * Collects actors from enemyGrid when bl is true, otherwise from activeGrid, at the (dx, dy)
     * pairs in rangeOffsets. They are ordered by table position first, then by grid order.
     */
    private void collectTargets(boolean bl) {
        int n;
        targets.removeAllElements();
        targetIndex = 0;
        selectRangeOffsets();
        Grid grid = bl ? enemyGrid : activeGrid;
        for (n = 0; n < rangeOffsets.length; n += 2) {
            int n3 = 0;
            while (n3 < grid.size()) {
                Actor actor = (Actor) grid.elementAt(n3);
                if (currentActor.gx + rangeOffsets[n] == actor.gx && currentActor.gy + rangeOffsets[n + 1] == actor.gy) {
                    targets.addElement(actor);
                }
                n3++;
            }
        }
        // With no targets, targetActor keeps its previous value.
        if (targets.size() != 0) {
            targetActor = (Actor) targets.elementAt(targetIndex);
        }
    }

    /**
     * Facing groups: idle 0/2/4/6, walk 1/3/5/7, action 8/9/10/11. A branch's result never matches
     * a later test, so at most one change happens per call.
     */
    private static void setActionAnimation(int n) {
        if (Sprite.sprites[n].animation == 7) {
            Sprite.sprites[n].setAnimation(11, true);
        }
        if (Sprite.sprites[n].animation == 5) {
            Sprite.sprites[n].setAnimation(10, true);
        }
        if (Sprite.sprites[n].animation == 1) {
            Sprite.sprites[n].setAnimation(8, true);
        }
        if (Sprite.sprites[n].animation == 3) {
            Sprite.sprites[n].setAnimation(9, true);
        }
    }

    /**
     * Returns a walking or action facing to the idle frame of the same direction.
     */
    private static void setIdleAnimation(int n) {
        if (Sprite.sprites[n].animation == 7 || Sprite.sprites[n].animation == 11) {
            Sprite.sprites[n].setAnimation(6, true);
        }
        if (Sprite.sprites[n].animation == 5 || Sprite.sprites[n].animation == 10) {
            Sprite.sprites[n].setAnimation(4, true);
        }
        if (Sprite.sprites[n].animation == 1 || Sprite.sprites[n].animation == 8) {
            Sprite.sprites[n].setAnimation(0, true);
        }
        if (Sprite.sprites[n].animation == 3 || Sprite.sprites[n].animation == 9) {
            Sprite.sprites[n].setAnimation(2, true);
        }
    }

    /**
     * Switches an idle or action facing to the walking frame of the same direction.
     */
    private static void setMoveAnimation(int n) {
        if (Sprite.sprites[n].animation == 6 || Sprite.sprites[n].animation == 11) {
            Sprite.sprites[n].setAnimation(7, true);
        }
        if (Sprite.sprites[n].animation == 4 || Sprite.sprites[n].animation == 10) {
            Sprite.sprites[n].setAnimation(5, true);
        }
        if (Sprite.sprites[n].animation == 0 || Sprite.sprites[n].animation == 8) {
            Sprite.sprites[n].setAnimation(1, true);
        }
        if (Sprite.sprites[n].animation == 2 || Sprite.sprites[n].animation == 9) {
            Sprite.sprites[n].setAnimation(3, true);
        }
    }

    /**
     * Keeps the cursor on the map and rebuilds the path only when the cell is reachable.
     */
    private void clampCursor() {
        if (bsx < 0) {
            bsx = 0;
        }
        if (bsx > mapWidth - 1) {
            bsx = mapWidth - 1;
        }
        if (bsy < 0) {
            bsy = 0;
        }
        if (bsy > mapHeight - 1) {
            bsy = mapHeight - 1;
        }
        if (Enemies[bsy][bsx] != -1) {
            this.buildPath();
        }
    }

    /**
     * Builds the path from the cursor back towards the actor as [row, column] byte pairs, with the
     * cursor cell first.
     */
    private void buildPath() {
        this.path.removeAllElements();
        byte[] byArray = new byte[2];
        byArray[0] = (byte) bsy;
        byArray[1] = (byte) bsx;
        this.path.addElement(byArray);
        // On (bpx, bpy) execT starts at moveRange, above the moveRange - 1 the fill writes without
        // unlimitedMove, so no step is found and the path holds only the cursor cell. Otherwise
        // the first step may take any neighbour above 0.
        this.execT = bsx == bpx && bsy == bpy ? currentActor.moveRange : 0;
        this.tracePath(bsy, bsx);
        for (int n = 0; n < this.path.size(); n++) {
            this.path.elementAt(n);
        }
    }

    // Walks uphill through the range map towards the starting cell, recording each step.
    private void tracePath(int n, int n2) {
        // Each step raises execT, so the recursion always ends, at the latest on the cell holding
        // the highest remaining budget.
        int n3 = 0;
        byte[] byArray = new byte[4];
        byte[] byArray2 = new byte[2];
        if (n - 1 >= 0) {
            byArray[0] = Enemies[n - 1][n2];
        }
        if (n2 - 1 >= 0) {
            byArray[1] = Enemies[n][n2 - 1];
        }
        if (n + 1 < mapHeight) {
            byArray[2] = Enemies[n + 1][n2];
        }
        if (n2 + 1 < mapWidth) {
            byArray[3] = Enemies[n][n2 + 1];
        }
        int n4 = 0;
        while (n4 < 4) {
            // Strictly greater, so on a tie the first of up, left, down, right wins. Off-map
            // neighbours stay 0 and unreachable ones hold -1, so neither can beat an execT of 0 or
            // more.
            if (byArray[n4] > this.execT) {
                this.stepFound = true;
                this.execT = byArray[n4];
                n3 = n4;
            }
            n4++;
        }
        if (this.stepFound) {
            if (this.stepFound && n3 == 0) {
                byArray2[0] = (byte) (n - 1);
                byArray2[1] = (byte) n2;
                this.path.addElement(byArray2);
                this.stepFound = false;
                this.tracePath(n - 1, n2);
                return;
            }
            if (this.stepFound && n3 == 1) {
                byArray2[0] = (byte) n;
                byArray2[1] = (byte) (n2 - 1);
                this.path.addElement(byArray2);
                this.stepFound = false;
                this.tracePath(n, n2 - 1);
                return;
            }
            if (this.stepFound && n3 == 2) {
                byArray2[0] = (byte) (n + 1);
                byArray2[1] = (byte) n2;
                this.path.addElement(byArray2);
                this.stepFound = false;
                this.tracePath(n + 1, n2);
                return;
            }
            if (this.stepFound && n3 == 3) {
                byArray2[0] = (byte) n;
                byArray2[1] = (byte) (n2 + 1);
                this.path.addElement(byArray2);
                this.stepFound = false;
                this.tracePath(n, n2 + 1);
            }
        }
    }

    private void computeMoveRange(Actor actor) {
        int n2 = 0;
        while (n2 < mapHeight) {
            int n3 = 0;
            while (n3 < mapWidth) {
                Enemies[n2][n3] = -1;
                n3++;
            }
            n2++;
        }
        byte by = !unlimitedMove ? actor.moveRange : (byte) 20;
        // The start cell gets moveRange - 1, and -1 marks unreachable cells. For example moveRange
        // 4 puts 3 on the start cell, 2 on a cost-1 neighbour and 0 on a cost-2 cell after that. A
        // cost-8 cell is never entered.
        this.addSet(Enemies, actor.gy, actor.gx, (byte) (by - 1));
    }

    /**
     * Cells whose type is 63 take their cost from bexmap, indexed by the Items value; all others
     * use TerMoveC.
     */
    private static int getAt(int n, int n2) {
        if (cursorTerT[n][n2] == 63) {
            return bexmap[Items[n][n2]];
        }
        return TerMoveC[cursorTerT[n][n2]];
    }

    /**
     * Stores the remaining move budget per cell and recurses only when it improves on the stored
     * value. Values therefore only rise, which bounds the recursion. A neighbour is entered only
     * if its cost leaves a budget of 0 or more and it is not blocked in enemyGrid.BlObs.
     */
    private void addSet(byte[][] byArray, int n, int n2, int n3) {
        if (n3 > byArray[n][n2]) {
            byArray[n][n2] = (byte) n3;
            int n4;
            if (n - 1 >= 0 && (n4 = n3 - GameCanvas.getAt(n - 1, n2)) >= 0 && !enemyGrid.BlObs[n - 1][n2]) {
                this.addSet(byArray, n - 1, n2, n4);
            }
            if (n2 - 1 >= 0 && (n4 = n3 - GameCanvas.getAt(n, n2 - 1)) >= 0 && !enemyGrid.BlObs[n][n2 - 1]) {
                this.addSet(byArray, n, n2 - 1, n4);
            }
            if (n + 1 < mapHeight && (n4 = n3 - GameCanvas.getAt(n + 1, n2)) >= 0 && !enemyGrid.BlObs[n + 1][n2]) {
                this.addSet(byArray, n + 1, n2, n4);
            }
            if (n2 + 1 < mapWidth && (n4 = n3 - GameCanvas.getAt(n, n2 + 1)) >= 0 && !enemyGrid.BlObs[n][n2 + 1]) {
                this.addSet(byArray, n, n2 + 1, n4);
            }
            return;
        }
    }

    public final void hideNotify() {
        paused = true;
    }

    public final void showNotify() {
        paused = false;
        // Clearing the masks means a key held when the canvas was hidden cannot stay down
        // afterwards.
        resetKeys();
    }

    // Keys that went down since the previous update.
    private static void updateKeys() {
        // Edge detection: a previous mask of 0110 and a current mask of 0011 give 0001.
        keysPressed = keysDown & (keysPrev ^ -1);
        keysPrev = keysDown;
    }

    public final void keyPressed(int n) {
        int n2 = GameCanvas.keyCodeToBit(n);
        keysDown |= n2;
        n2 = bitIndex(n2);
        keyPressIntervals[n2] = elapsedTime - keyPressTimes[n2];
        keyPressTimes[n2] = elapsedTime;
    }

    public final void keyReleased(int n) {
        int n2 = GameCanvas.keyCodeToBit(n);
        keysDown &= n2 ^ -1;
        keyHeld = false;
    }

    private static boolean isKeyPressed(int n) {
        if ((keysPressed & n) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyDown(int n) {
        // Also counts keysPressed, so a tap released before the next update still reads as down
        // for that frame.
        if (((keysDown | keysPressed) & n) != 0) {
            return true;
        }
        return false;
    }

    private static void resetKeys() {
        keysDown = 0;
        keysPrev = 0;
        keysPressed = 0;
    }

    /**
     * Each pair of codes shares one of 19 distinct bits, from 1 up to 1 << 18, and unknown codes
     * give 0. Codes 48..57, 35 and 42 are the Canvas KEY_NUM0..9, KEY_POUND and KEY_STAR
     * constants.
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
            case 42: {
                return 2048;
            }
            case 35: {
                return 1024;
            }
            case 57: {
                return 512;
            }
            case 56: {
                return 256;
            }
            case 55: {
                return 128;
            }
            case 54: {
                return 64;
            }
            case 53: {
                return 32;
            }
            case 52: {
                return 16;
            }
            case 51: {
                return 8;
            }
            case 50: {
                return 4;
            }
            case 49: {
                return 2;
            }
            case 48: {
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
        // Precondition: the array holds at least 8 bytes and n - 8 .. n - 5 are valid indices. The
        // three swaps turn a block [a, b, c, d] into [c, a, d, b], using the already interleaved
        // bytes.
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

    private void loadMap(int n) {
        try {
            // The leading slash makes the path absolute, so resolving it through String's class
            // works.
            DataInputStream dataInputStream = new DataInputStream("/1.hy".getClass().getResourceAsStream("/1.hy"));
            readSegmentSpan(dataInputStream, n);
            // The first name read picks both the tile sheet and the move-cost table.
            if (dataInputStream.readUTF().equals("/map11.png")) {
                tileSheet = loadImage("1.dat", 29);
                bexmap = defaultMoveCosts;
            } else {
                tileSheet = loadImage("1.dat", 38);
                bexmap = altMoveCosts;
            }
            dataInputStream.readUTF();
            tileSheet2 = loadImage("1.dat", 30);
            // Header: width and height as unsigned shorts, then tile width and height as unsigned
            // bytes.
            mapWidth = readUnsignedShort(dataInputStream);
            mapHeight = readUnsignedShort(dataInputStream);
            tileWidth = readUnsignedByte(dataInputStream);
            tileHeight = readUnsignedByte(dataInputStream);
            tileSheetColumns = tileSheet.getWidth() / 24;
            tileSheet2Columns = tileSheet2.getWidth() / 24;
            // Two bytes per cell, one for each tile layer.
            mapData = new byte[mapWidth * mapHeight * 2];
            dataInputStream.readFully(mapData);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static void createBuffer() {
        // 216 = 9 x 24 and 264 = 11 x 24 are the most tile columns and rows a 176 x 220 view can
        // touch. For example x = 23 spans columns 0..8, so wrapped tiles never land on visible
        // ones.
        bufferWidth = 216;
        bufferHeight = 264;
        bufferImage = Image.createImage((int) bufferWidth, (int) bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
        bufferInvalid = true;
    }

    // The buffer wraps around; only newly exposed tile rows/columns are redrawn into it.
    private static void drawMap(int n, int n2) {
        int n4 = n / 24;
        int n5 = n2 / 24;
        int n6 = (n + 176) / 24;
        int n7 = (n2 + 220) / 24;
        if (bufferInvalid) {
            bufferInvalid = false;
            GameCanvas.drawTiles(n4, n5, n6, n7);
            drawnLeft = n4;
            drawnTop = n5;
            drawnRight = n6;
            drawnBottom = n7;
        } else {
            int n8;
            int n9;
            // Only the columns just scrolled in are drawn. This relies on the view moving by less
            // than the buffer span since the last call; a larger jump needs bufferInvalid set
            // first.
            if (drawnLeft != n4 || drawnRight != n6) {
                if (drawnLeft >= n4 && drawnRight >= n6) {
                    n9 = n4;
                    n8 = drawnLeft - 1;
                } else {
                    n9 = drawnRight + 1;
                    n8 = n6;
                }
                GameCanvas.drawTiles(n9, n5, n8, n7);
                drawnLeft = n4;
                drawnRight = n6;
            }
            if (drawnTop != n5 || drawnBottom != n7) {
                if (drawnTop >= n5 && drawnBottom >= n7) {
                    n9 = n5;
                    n8 = drawnTop - 1;
                } else {
                    n9 = drawnBottom + 1;
                    n8 = n7;
                }
                GameCanvas.drawTiles(n4, n9, n6, n8);
                drawnTop = n5;
                drawnBottom = n7;
            }
        }
        // Positions inside the wrapping buffer. For example x = 200 gives n11 = 200 and n14 = 160,
        // so the view wraps horizontally.
        int n11 = n % bufferWidth;
        int n13 = n2 % bufferHeight;
        int n14 = (n + 176) % bufferWidth;
        int n15 = (n2 + 220) % bufferHeight;
        int srcX;
        int srcY;
        int width;
        int height;
        int destX;
        int destY;
        // Four cases, depending on whether the view wraps in x, in y, in both or in neither. Each
        // wrapped piece is drawn to the screen edge it belongs to.
        if (n14 > n11) {
            if (n15 > n13) {
                srcX = n11;
                srcY = n13;
                width = 176;
                height = 220;
                destX = 0;
                destY = 0;
            } else {
                DrawUtil.drawRegion(g, bufferImage, n11, n13, 176, 220 - n15, 0, 0, 0);
                srcX = n11;
                srcY = 0;
                width = 176;
                height = n15;
                destX = 0;
                destY = 220 - n15;
            }
        } else if (n15 > n13) {
            DrawUtil.drawRegion(g, bufferImage, n11, n13, 176 - n14, 220, 0, 0, 0);
            srcX = 0;
            srcY = n13;
            width = n14;
            height = 220;
            destX = 176 - n14;
            destY = 0;
        } else {
            DrawUtil.drawRegion(g, bufferImage, n11, n13, 176 - n14, 220 - n15, 0, 0, 0);
            DrawUtil.drawRegion(g, bufferImage, n11, 0, 176 - n14, n15, 0, 0, 220 - n15);
            DrawUtil.drawRegion(g, bufferImage, 0, n13, n14, 220 - n15, 0, 176 - n14, 0);
            srcX = 0;
            srcY = 0;
            width = n14;
            height = n15;
            destX = 176 - n14;
            destY = 220 - n15;
        }
        DrawUtil.drawRegion(g, bufferImage, srcX, srcY, width, height, 0, destX, destY);
    }

    private static void drawTiles(int n, int n2, int n3, int n4) {
        int n5 = (n2 * mapWidth + n) * 2;
        // Cells to skip from the end of one drawn row to the start of the next: mapWidth minus the
        // (n3 - n + 1) cells drawn.
        int n6 = (mapWidth - 1 - n3 + n) * 2;
        int n7 = n2 * 24 % bufferHeight;
        int n8 = n * 24 % bufferWidth;
        int n9 = n2;
        while (n9 <= n4) {
            int n10 = n;
            int n11 = n8;
            while (n10 <= n3) {
                int n12 = mapData[n5++] & 255;
                int n13 = mapData[n5++] & 255;
                // 255 means an empty layer. Bits 7 and 6 are flip flags for getTransform and the
                // low 6 bits are the tile index.
                if (n12 != 255) {
                    int transform = DrawUtil.getTransform((n12 & 128) != 0, (n12 & 64) != 0);
                    int tile = n12 & 63;
                    int srcX = tile % tileSheetColumns * 24;
                    int srcY = tile / tileSheetColumns * 24;
                    DrawUtil.drawRegion(bufferGraphics, tileSheet, srcX, srcY, tileWidth, tileHeight, transform, n11, n7);
                }
                if (n13 != 255) {
                    int transform = DrawUtil.getTransform((n13 & 128) != 0, (n13 & 64) != 0);
                    int tile = n13 & 63;
                    int srcX = tile % tileSheet2Columns * 24;
                    int srcY = tile / tileSheet2Columns * 24;
                    DrawUtil.drawRegion(bufferGraphics, tileSheet2, srcX, srcY, tileWidth, tileHeight, transform, n11, n7);
                }
                // A single tile step is smaller than the buffer, so one subtraction wraps the
                // position.
                if ((n11 += tileWidth) >= bufferWidth) {
                    n11 -= bufferWidth;
                }
                n10++;
            }
            n5 += n6;
            if ((n7 += tileHeight) >= bufferHeight) {
                n7 -= bufferHeight;
            }
            n9++;
        }
    }

    private static void initCameraBounds() {
        cameraMinX = 0;
        cameraMinY = 0;
        // The -1 keeps (x + 176) / 24 below mapWidth, so drawTiles never reads past a row. For
        // example a 20-tile-wide map gives 303.
        cameraMaxX = mapWidth * 24 - 176 - 1;
        cameraMaxY = mapHeight * 24 - 220 - 1;
    }

    private static void clampCamera() {
        cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
        cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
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
        if ((n & 128) == 0) {
            if ((n & 64) == 0) {
                return (short) (n & 63);
            }
            // One-byte form with bit 6 set is negative: 65472 is 0xFFC0, so 0x45 gives 0xFFC5,
            // which is -59 once narrowed to short.
            return (short) (65472 + (n & 63));
        }
        // Two-byte form: bit 6 of the first byte is the sign and its low 6 bits are the high bits
        // of a 14-bit value, so the range is -16384..16383. For example 0x81 0x2C gives (1 << 8) +
        // 44 = 300, and 0xC1 0x00 gives 0xC100, which is -16128.
        return (short) (((n & 64) << 9) + ((n & 127) << 8) + GameCanvas.readUnsignedByte(dataInputStream));
    }
}
