import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * 游戏主画布
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ========== 全局对象 ==========
    public ScreenManager app;
    public static boolean isPaused = false;
    public static long gameTime = 0L;
    private static long stateTimer = 0L;             // 状态计时器（毫秒）
    public static Graphics g;                        // 图形上下文

    // ========== 资源管理 ==========
    public static int currentChapter = 2;
    public static int gameState = 0;                 // 游戏状态
    public static int actionType = 0;                // 当前行动类型（0=普通攻击，其余为技能/道具）
    public static int subAnimFrame;
    /**
     * Face 64, style 0 and size 8 are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
     */
    public static final Font FONT_SMALL = Font.getFont(64, 0, 8);        // 小号普通字体
    /**
     * Face 64, style 1 and size 16 are FACE_PROPORTIONAL, STYLE_BOLD and SIZE_LARGE.
     */
    public static final Font FONT_LARGE_BOLD = Font.getFont(64, 1, 16);  // 大号粗体
    public static Player musicManager;               // 音乐播放器
    public static Player currentBGM = null;          // 当前BGM

    // ========== 游戏数据 ==========
    public static boolean isBattleMode = false;
    public static boolean isGameOver = false;
    public static int moveTargetX = -1;              // AI 移动目标格X
    public static int moveTargetY = -1;              // AI 移动目标格Y
    public static int targetX = -1;                  // 攻击目标格X
    public static int targetY = -1;                  // 攻击目标格Y
    /**
     * Indexed [row][col] and sized mapRows by mapCols.
     */
    private static boolean[][] reachable;            // 可以作用到的格子
    private boolean waitOneFrame = true;             // 状态切换前多等一帧
    private boolean isMoving = false;                // 单位是否正在移动
    private static int actionValue = 0;              // 伤害/回复数值
    private static boolean showingResult = false;    // 是否正在显示行动结果
    private static int popupOffset = 0;              // 数值飘字的Y偏移
    private static byte[] defeatedRecord;            // 被击败单位的记录
    private static int defeatedRecordIndex;
    private static boolean counterAttack = false;
    private static boolean bossDefeated = false;
    private static int blinkCount = 0;               // 闪烁次数
    private static boolean isBlinking = false;       // 被击败单位是否正在闪烁
    private boolean actionMenuShown = false;
    private static boolean stageEnding = false;
    private static Unit selectedUnit;                // 当前行动的单位
    private static Unit cameraUnit = null;           // 镜头跟随的单位
    public static boolean eventFlag = false;
    public static boolean dialogFlag = false;
    private static boolean noDamageMode = true;
    private static boolean noMoraleGain = false;
    private static int hitRate;                      // 命中率
    private static int selectedSkill = 0;
    private static int[] itemStock = {3, 3};         // 道具剩余数量
    /**
     * Even entries are column offsets and odd entries are row offsets.
     */
    private static int[] rangeOffsets;               // 作用范围偏移（x, y 成对）
    private static Vector targetCandidates;          // 候选目标
    private static Unit targetUnit;                  // 行动目标
    public int selectedIndex = 0;
    public Vector pendingItems = new Vector();
    public static byte[][] moveRangeMap;             // 移动范围（-1 为不可到达）
    public static int cursorCol;
    public static int cursorRow;
    public static int savedCursorCol;
    public static int savedCursorRow;
    public static int scrollCol;
    public static int scrollX;
    public static int scrollRow;
    public static int scrollY;
    public static int unitPixelX;
    public static int unitPixelY;
    public static int cursorTargetCol;
    public static int cursorTargetRow;
    public static int cursorPixelX;
    public static int cursorPixelY;
    private static boolean cameraFollow = false;
    private static int mapCols;
    private static int mapRows;
    private static int cameraX;
    private static int cameraY;
    private static String[] skillTextLines;          // 技能说明（已换行）
    private static boolean actionLocked = false;
    private static boolean escapeMode = false;
    public static GridUnit actingTeam;               // 行动方
    public static GridUnit opposingTeam;             // 对立方
    private static int[] freedActors;                // 已释放的角色索引
    private static int freedActorCount = 0;

    // ========== 战斗AI ==========

    /**
     * 在目标周围选择最佳的移动格子
     */
    private void chooseMoveTarget() {
        // Starts at 0 with a >= test, so any legal cell can win, even one that scores 0, and ties
        // go to the later offset. If no cell passes, moveTargetX/Y keep their old values.
        int bestScore = 0;
        for (int j = 0; j < rangeOffsets.length; j += 2) {
            // Bounds are checked before indexing moveRangeMap, so offsets that fall off the map
            // are skipped.
            if (targetY + rangeOffsets[j + 1] >= 0 && targetX + rangeOffsets[j] >= 0
                    && targetY + rangeOffsets[j + 1] < mapRows && targetX + rangeOffsets[j] < mapCols
                    && moveRangeMap[targetY + rangeOffsets[j + 1]][targetX + rangeOffsets[j]] > -1) {
                int score = 0;
                // Arguments are passed as (dy, 0, dx, 0), so this is the length of the offset
                // itself. For example, (1, 1) gives a squared distance of 2.
                if (distance(rangeOffsets[j + 1], 0, rangeOffsets[j], 0) > 1) {
                    score += 5;
                }
                computeHitRate(targetX, targetY, targetX + rangeOffsets[j], targetY + rangeOffsets[j + 1]);
                if (hitRate == 100) {
                    score += 15;
                } else {
                    // A hit rate of exactly 70, or of 50 or less, adds nothing.
                    if (hitRate > 50 && hitRate < 70) {
                        score += 5;
                    }
                    if (hitRate > 70) {
                        score += 6;
                    }
                }
                // 只能停在空格子或自己原来的位置
                if (score >= bestScore && (targetY + rangeOffsets[j + 1] == selectedUnit.row
                        && targetX + rangeOffsets[j] == selectedUnit.col
                        || !actingTeam.blocked[targetY + rangeOffsets[j + 1]][targetX + rangeOffsets[j]])) {
                    bestScore = score;
                    moveTargetX = targetX + rangeOffsets[j];
                    moveTargetY = targetY + rangeOffsets[j + 1];
                }
            }
        }
    }

    /**
     * 计算两点之间的距离
     */
    private static int distance(int x1, int x2, int y1, int y2) {
        int result = 0;
        result = integerSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        return result;
    }

    /**
     * 选择最佳攻击目标
     */
    private static void chooseTargetUnit() {
        // The >= test makes the last candidate with the top score win. An empty vector leaves the
        // target fields unchanged.
        int bestTargetScore = 0;
        for (int j = 0; j < targetCandidates.size(); j++) {
            Unit candidate = (Unit) targetCandidates.elementAt(j);
            int targetScore = 0;

            // 优先攻击HP低的目标
            if (candidate.hp < 50) {
                targetScore += 10;
            }
            if (candidate.hp < 100) {
                targetScore += 5;
            }

            // A unitType 1 candidate gets its bonus only when randomBetween(1, 10) returns more
            // than 3.
            if (candidate.unitType == 1 && 3 < randomBetween(1, 10)) {
                targetScore += 10;
            }

            if (targetScore >= bestTargetScore) {
                bestTargetScore = targetScore;
                targetX = candidate.col;
                targetY = candidate.row;
                targetUnit = candidate;
            }
        }
    }

    /**
     * 找出移动后可作用到的单位
     * @param attackMode true 为寻找敌人，false 为寻找需要恢复的友军
     */
    private void scanForTargets(boolean attackMode) {
        // Attack mode looks at the opposing team, and heal mode at the acting team.
        GridUnit team = attackMode ? opposingTeam : actingTeam;
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                reachable[i][j] = false;
            }
        }
        computeMoveRange(selectedUnit);
        markMoveArea();
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                // A cell counts only if it is in move range and not held by an ally, except the
                // unit's own cell. Each such cell also marks every cell its range offsets reach.
                if (moveRangeMap[i][j] != -1
                        && (!actingTeam.blocked[i][j] || selectedUnit.col == j && selectedUnit.row == i)) {
                    reachable[i][j] = true;
                    for (int u = 0; u < rangeOffsets.length; u += 2) {
                        if (i + rangeOffsets[u + 1] >= 0 && j + rangeOffsets[u] >= 0
                                && i + rangeOffsets[u + 1] < mapRows && j + rangeOffsets[u] < mapCols) {
                            reachable[i + rangeOffsets[u + 1]][j + rangeOffsets[u]] = true;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                if (reachable[i][j]) {
                    for (int u = 0; u < team.size(); u++) {
                        Unit unit;
                        if ((unit = (Unit) team.elementAt(u)).col == j && unit.row == i
                                && Actor.actor[unit.actorIndex].exist) {
                            if (attackMode) {
                                // Appends without clearing, so the caller must empty
                                // targetCandidates first. Only the first living unit on each cell
                                // is taken.
                                targetCandidates.addElement(unit);
                                break;
                            }
                            // An ally is a heal target only below two thirds of MaxHP and below a
                            // random roll. For example, with MaxHP 300 and hp 150, it is chosen
                            // only when the roll exceeds 150.
                            if (unit.hp < unit.MaxHP() * 2 / 3 && unit.hp < randomBetween(1, unit.MaxHP())) {
                                targetCandidates.addElement(unit);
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
        if (gameState == 0 && selectedUnit.canAct && (cursorCol != selectedUnit.col || cursorRow != selectedUnit.row)) {
            cursorCol = selectedUnit.col;
            cursorRow = selectedUnit.row;
            cameraUnit = selectedUnit;
            cameraFollow = true;
        }
        // Runs only after the scroll and cursor pixel positions sit exactly on 24-pixel tile
        // boundaries, which means the camera has stopped sliding.
        if (gameState == 0 && selectedUnit.canAct && cursorCol == selectedUnit.col && cursorRow == selectedUnit.row
                && scrollX - scrollCol * 24 == 0 && scrollY - scrollRow * 24 == 0
                && cursorPixelX - cursorTargetCol * 24 == 0 && cursorPixelY - cursorTargetRow * 24 == 0) {
            // Skips one more call once things are aligned, so the settled frame is drawn before
            // the state changes.
            if (waitOneFrame) {
                waitOneFrame = false;
                return;
            }
            waitOneFrame = true;
            setGameState(1);
            savedCursorCol = cursorCol;
            savedCursorRow = cursorRow;
            computeMoveRange(selectedUnit);
        }
        if (!isMoving && gameState == 1 && selectedUnit.canAct && gameState != 2) {
            cursorCol = col;
            cursorRow = row;
            startMovePath();
            isMoving = true;
        }
        if (isMoving && gameState != 2 && selectedUnit.canAct
                && scrollX - scrollCol * 24 == 0 && scrollY - scrollRow * 24 == 0
                && cursorPixelX - cursorTargetCol * 24 == 0 && cursorPixelY - cursorTargetRow * 24 == 0) {
            if (waitOneFrame) {
                waitOneFrame = false;
                return;
            }
            waitOneFrame = true;
            isMoving = false;
            cursorCol = selectedUnit.col;
            cursorRow = selectedUnit.row;
            unitPixelX = selectedUnit.col * 24;
            unitPixelY = selectedUnit.row * 24;
            setGameState(2);
            Actor.actor[0].exist = false;
        }
        // Waits more than 1000 ms in state 4. Then it places the effect actor (1 for a plain
        // attack, 2 for the rest) on the target and hides actor 0.
        if (gameState == 4 && stateTimer > 1000L) {
            setGameState(5);
            stateTimer = 0L;
            int effectActor = actionType == 0 ? 1 : 2;
            Actor.actor[effectActor].exist = true;
            Actor.actor[effectActor].mirror = false;
            playActionEffect(effectActor);
            Actor.actor[effectActor].posX = Actor.actor[targetUnit.actorIndex].posX;
            Actor.actor[effectActor].posY = Actor.actor[targetUnit.actorIndex].posY;
            Actor.actor[selectedUnit.actorIndex].mirror = false;
            refreshActor(selectedUnit.actorIndex);
            Actor.actor[0].exist = false;
        }
    }

    /**
     * 按行动类型设置效果动画
     */
    private void playActionEffect(int actorId) {
        // Only a plain attack starts the hit effect. Types with no branch here keep the actor's
        // current sequence.
        if (actionType == 0) {
            Actor.actor[actorId].setSequence(0, true);
            startHitEffect();
        }
        if (actionType == 1) {
            Actor.actor[actorId].setSequence(1, true);
        }
        if (actionType == 2 || actionType == 13 || actionType == 4 || actionType == 3) {
            Actor.actor[actorId].setSequence(0, true);
        }
        if (actionType == 5) {
            Actor.actor[actorId].setSequence(5, true);
        }
        if (actionType == 7) {
            Actor.actor[actorId].setSequence(4, true);
        }
        if (actionType == 8) {
            Actor.actor[actorId].setSequence(8, true);
        }
        if (actionType == 9) {
            Actor.actor[actorId].setSequence(6, true);
        }
        if (actionType == 10) {
            Actor.actor[actorId].setSequence(7, true);
        }
        if (actionType == 11) {
            Actor.actor[actorId].setSequence(2, true);
        }
        if (actionType == 12) {
            Actor.actor[actorId].setSequence(3, true);
        }
        if (actionType == 6) {
            Actor.actor[actorId].setSequence(9, true);
        }
    }

    /**
     * AI：原地发动攻击
     */
    private void updateAiAttackInPlace() {
        if (gameState == 0 && selectedUnit.canAct && (cursorCol != selectedUnit.col || cursorRow != selectedUnit.row)) {
            cursorCol = selectedUnit.col;
            cursorRow = selectedUnit.row;
        }
        if (gameState == 0 && selectedUnit.canAct
                && scrollX - scrollCol * 24 == 0 && scrollY - scrollRow * 24 == 0
                && cursorPixelX - cursorTargetCol * 24 == 0 && cursorPixelY - cursorTargetRow * 24 == 0) {
            if (waitOneFrame) {
                waitOneFrame = false;
                return;
            }
            waitOneFrame = true;
            setGameState(4);
            cursorCol = targetUnit.col;
            cursorRow = targetUnit.row;
            cameraUnit = targetUnit;
            cameraFollow = true;
            // Type 2 always hits. Note that computeHitRate takes the target's cell first and the
            // attacker's cell second.
            if (actionType == 2) {
                Actor.actor[0].setSequence(3, true);
                hitRate = 100;
            } else {
                Actor.actor[0].setSequence(2, true);
                computeHitRate(targetUnit.col, targetUnit.row, selectedUnit.col, selectedUnit.row);
            }
            startAttackEffect();
            stateTimer = 0L;
        }
        if (gameState == 4 && stateTimer > 1000L) {
            setGameState(5);
            stateTimer = 0L;
            int effectActor = actionType == 0 ? 1 : 2;
            Actor.actor[effectActor].exist = true;
            Actor.actor[effectActor].mirror = false;
            playActionEffect(effectActor);
            Actor.actor[effectActor].posX = Actor.actor[targetUnit.actorIndex].posX;
            Actor.actor[effectActor].posY = Actor.actor[targetUnit.actorIndex].posY;
            Actor.actor[selectedUnit.actorIndex].mirror = false;
            refreshActor(selectedUnit.actorIndex);
            Actor.actor[0].exist = false;
        }
    }

    /**
     * AI：只移动到指定格子
     */
    private void updateAiMove(int col, int row) {
        // Moving to the unit's own cell ends its turn at once, unless it is escaping.
        if (col == selectedUnit.col && row == selectedUnit.row && !escapeMode) {
            selectedUnit.canAct = false;
            Actor.actor[selectedUnit.actorIndex].finished = true;
            markActorDone(selectedUnit.actorIndex);
            setGameState(0);
            Actor.actor[0].setSequence(0, true);
            actionMenuShown = false;
            Actor.actor[0].exist = true;
        }
        if (gameState == 0 && (cursorCol != selectedUnit.col || cursorRow != selectedUnit.row)) {
            cursorCol = selectedUnit.col;
            cursorRow = selectedUnit.row;
            cameraUnit = selectedUnit;
            cameraFollow = true;
        }
        if (gameState == 0 && selectedUnit.canAct && cursorCol == selectedUnit.col && cursorRow == selectedUnit.row
                && scrollX - scrollCol * 24 == 0 && scrollY - scrollRow * 24 == 0
                && cursorPixelX - cursorTargetCol * 24 == 0 && cursorPixelY - cursorTargetRow * 24 == 0) {
            if (waitOneFrame) {
                waitOneFrame = false;
                return;
            }
            waitOneFrame = true;
            setGameState(1);
            savedCursorCol = cursorCol;
            savedCursorRow = cursorRow;
            computeMoveRange(selectedUnit);
            cursorCol = col;
            cursorRow = row;
            startMovePath();
            isMoving = true;
        }
        // This branch has no alignment check, so it runs in the same call that started the path.
        if (isMoving && gameState != 2 && selectedUnit.canAct) {
            isMoving = false;
            cursorCol = selectedUnit.col;
            cursorRow = selectedUnit.row;
            unitPixelX = selectedUnit.col * 24;
            unitPixelY = selectedUnit.row * 24;
            setGameState(2);
            Actor.actor[0].exist = false;
        }
        if (gameState == 4) {
            if (!escapeMode) {
                selectedUnit.canAct = false;
                Actor.actor[selectedUnit.actorIndex].finished = true;
                markActorDone(selectedUnit.actorIndex);
                setGameState(0);
                Actor.actor[0].setSequence(0, true);
                actionMenuShown = false;
            } else {
                setGameState(0);
                actionMenuShown = false;
                escapeMode = false;
                // Bottom-centre anchor of the tile. For example, col 3 and row 2 give (84, 72).
                Actor.actor[selectedUnit.actorIndex].posX = selectedUnit.col * 24 + 12;
                Actor.actor[selectedUnit.actorIndex].posY = selectedUnit.row * 24 + 24;
                Actor.actor[selectedUnit.actorIndex].setSequence(3, true);
                Actor.actor[0].setSequence(0, true);
                isGameOver = true;
            }
            Actor.actor[0].exist = true;
        }
    }

    /**
     * 结算并显示行动结果，处理击败与升级
     */
    private void updateActionResult() {
        if (actionLocked) {
            // Nothing moves forward while the result is locked.
            return;
        }
        if (gameState == 5) {
            int effectActor = actionType == 0 ? 1 : 2;
            // showingResult makes sure the value is worked out only once, on the first call after
            // the effect animation ends.
            if (Actor.actor[effectActor].animationDone && !showingResult) {
                showingResult = true;
                Actor.actor[effectActor].exist = false;
                stateTimer = 0L;
                if (actionType == 0) {
                    // In this mode the attack deals 0, wipes the target's morale and gives exp to
                    // the target, not to the attacker.
                    if (noDamageMode) {
                        actionValue = 0;
                        targetUnit.morale = 0;
                        targetUnit.exp = targetUnit.exp + 4;
                        if (selectedUnit.level > targetUnit.level) {
                            targetUnit.exp = targetUnit.exp + (selectedUnit.level - targetUnit.level) * 2;
                        }
                    } else {
                        if (!noMoraleGain) {
                            // Integer division runs left to right, so a moraleGain of 25 adds 25 /
                            // 10 * 3 / 2 = 3, and anything below 10 adds nothing.
                            targetUnit.morale = targetUnit.morale + targetUnit.moraleGain / 10 * 3 / 2;
                        }
                        int power;
                        if ((power = selectedUnit.attack * 2 / 3 + selectedUnit.level * selectedUnit.attackGrowth
                                - (targetUnit.defense / 3 + selectedUnit.level * selectedUnit.defenseGrowth)) < 0) {
                            power = 0;
                        }
                        // Worked example: attack 30, level 2, attackGrowth 3, target defense 12,
                        // defenseGrowth 1 gives power 20 + 6 - (4 + 2) = 20, so the value is 2 +
                        // 15 + 13 = 30. Because power is clamped at 0, a plain attack never does
                        // less than level + 15.
                        actionValue = selectedUnit.level + 15 + power * 2 / 3;
                        selectedUnit.exp = selectedUnit.exp + 6;
                        if (targetUnit.level > selectedUnit.level) {
                            selectedUnit.exp = selectedUnit.exp + (targetUnit.level - selectedUnit.level) * 2;
                        }
                    }
                } else {
                    selectedUnit.exp = selectedUnit.exp + 6;
                    if (targetUnit.level > selectedUnit.level) {
                        selectedUnit.exp = selectedUnit.exp + (targetUnit.level - selectedUnit.level) * 2;
                    }
                }
                // The checks below run in order and each overwrites actionValue. Plain attack
                // (type 0) matches none of them, so it keeps the value set above.
                if (actionType == 1) {
                    actionValue = selectedUnit.level * selectedUnit.skillGrowth + 25;
                }
                if (actionType == 5 || actionType == 10 || actionType == 9 || actionType == 6 || actionType == 8) {
                    actionValue = selectedUnit.level * 5 + 30;
                }
                if (actionType == 11) {
                    actionValue = 25;
                }
                if (actionType == 12) {
                    actionValue = 30;
                }
                if (actionType == 7) {
                    actionValue = selectedUnit.level * 5;
                }
                if (actionType == 13) {
                    actionValue = selectedUnit.MaxHP() * 2 / 3;
                }
                if (actionType == 2 || actionType == 4) {
                    actionValue = selectedUnit.MaxHP() / 3;
                }
                if (actionType == 3) {
                    actionValue = selectedUnit.maxMp();
                }
            }
            // For the first 1000 ms of stateTimer the number is drawn and floats up 1 pixel per
            // call. After that the effect is applied once, and the state moves to 8.
            if (showingResult) {
                int nextOffset;
                if (stateTimer < 1000L) {
                    // Resets the clip to the whole 176x220 screen so the popup is not cut off by
                    // an earlier clip.
                    g.setClip(0, 0, 176, 220);
                    String text = new StringBuffer().append(actionValue).toString();
                    g.setFont(FONT_LARGE_BOLD);
                    int textX = targetUnit.col * 24 + 3 - cameraX;
                    // The text is drawn one tile above the target, 12 pixels down, in screen
                    // space. The camera offset is subtracted.
                    int textY = (targetUnit.row - 1) * 24 + 12 + popupOffset - cameraY;
                    if (actionType == 0 || actionType == 1 || actionType == 5 || actionType == 6 || actionType == 7
                            || actionType == 8 || actionType == 9 || actionType == 10 || actionType == 12) {
                        // 20 equals Graphics.TOP | LEFT.
                        drawOutlinedText(g, text, FONT_SMALL, textX, textY, 15724288, 13570064, 20);
                    } else {
                        drawOutlinedText(g, text, FONT_SMALL, textX, textY, 6283247, 16191, 20);
                    }
                    nextOffset = popupOffset - 1;
                } else {
                    if (actionType == 0 || actionType == 1 || actionType == 5 || actionType == 6 || actionType == 7
                            || actionType == 8 || actionType == 9 || actionType == 10) {
                        targetUnit.hp = targetUnit.hp - actionValue;
                    }
                    if (actionType == 11) {
                        targetUnit.morale = targetUnit.morale + actionValue;
                    }
                    if (actionType == 12) {
                        targetUnit.morale = targetUnit.morale - actionValue;
                    }
                    // The morale clamp to [-100, 100] runs for every action type, not only 11 and
                    // 12.
                    if (targetUnit.morale > 100) {
                        targetUnit.morale = 100;
                    }
                    if (targetUnit.morale < -100) {
                        targetUnit.morale = -100;
                    }
                    if (actionType == 7) {
                        targetUnit.statusTurns = 2;
                        targetUnit.statusKind = 2;
                    }
                    if (actionType == 2 || actionType == 13 || actionType == 4) {
                        // Healing is capped at MaxHP, but damage has no floor here. Any hp of 0 or
                        // less counts as a defeat below.
                        targetUnit.hp = targetUnit.hp + actionValue;
                        if (targetUnit.hp > targetUnit.MaxHP()) {
                            targetUnit.hp = targetUnit.MaxHP();
                        }
                        // Type 4 uses itemStock[0] and type 3 uses itemStock[1]. Types 0, 3 and 4
                        // cost no MP.
                        if (actionType == 4) {
                            itemStock[0] = itemStock[0] - 1;
                        }
                    }
                    if (actionType == 3) {
                        targetUnit.mp = targetUnit.mp + actionValue;
                        if (targetUnit.mp > targetUnit.maxMp()) {
                            targetUnit.mp = targetUnit.maxMp();
                        }
                        itemStock[1] = itemStock[1] - 1;
                    }
                    if (actionType == 2 || actionType == 1 || actionType == 5 || actionType == 6 || actionType == 7
                            || actionType == 8 || actionType == 9 || actionType == 13 || actionType == 12
                            || actionType == 11 || actionType == 10) {
                        selectedUnit.mp = selectedUnit.mp - skillMpCost(selectedSkill);
                        if (selectedUnit.mp < 0) {
                            selectedUnit.mp = 0;
                        }
                    }
                    if (targetUnit.hp <= 0) {
                        cameraFollow = false;
                        if (actingTeam.isPlayerSide) {
                            // Each defeat recorded here uses three bytes: type, level and exp. The
                            // byte cast wraps values above 127, and the array needs three free
                            // slots per defeat on the player side.
                            defeatedRecord[defeatedRecordIndex] = (byte) targetUnit.unitType;
                            defeatedRecordIndex++;
                            defeatedRecord[defeatedRecordIndex] = (byte) targetUnit.level;
                            defeatedRecordIndex++;
                            defeatedRecord[defeatedRecordIndex] = (byte) targetUnit.exp;
                            defeatedRecordIndex++;
                        }
                        if (targetUnit.unitType == 1) {
                            bossDefeated = true;
                        }
                        opposingTeam.removeElement(targetUnit);
                        // freedActors needs one free slot for every unit removed in a stage.
                        freedActors[freedActorCount] = targetUnit.actorIndex;
                        freedActorCount++;
                        // The cell is freed only after the unit leaves opposingTeam, so later
                        // scans see it as empty.
                        opposingTeam.blocked[targetUnit.row][targetUnit.col] = false;
                        isBlinking = true;
                        stateTimer = 0L;
                        selectedUnit.exp = selectedUnit.exp + 15;
                        if (targetUnit.level >= selectedUnit.level) {
                            selectedUnit.exp = selectedUnit.exp + (targetUnit.level - selectedUnit.level) * 4;
                        }
                        // 击败单位时触发的剧情事件
                        if (targetUnit.eventIndex != -1 && ScreenManager.events[targetUnit.eventIndex][1] == 2) {
                            ScreenManager.loadScript(ScreenManager.events[targetUnit.eventIndex][3]);
                            app.runScript();
                            ScreenManager.events[targetUnit.eventIndex][0] = -1;
                            targetUnit.eventIndex = -1;
                            setGameState(8);
                            showingResult = false;
                            popupOffset = 0;
                            return;
                        }
                    }
                    setGameState(8);
                    showingResult = false;
                    nextOffset = 0;
                }
                popupOffset = nextOffset;
            }
        }
        if (gameState == 8) {
            if (isBlinking) {
                if (stateTimer > 70L) {
                    Actor blinkingActor;
                    boolean visible;
                    if (!Actor.actor[targetUnit.actorIndex].exist) {
                        blinkingActor = Actor.actor[targetUnit.actorIndex];
                        visible = true;
                    } else {
                        blinkingActor = Actor.actor[targetUnit.actorIndex];
                        visible = false;
                    }
                    // Toggles visibility once every 70 ms. The ninth toggle pushes blinkCount past
                    // 8, so an actor that starts visible ends hidden.
                    blinkingActor.exist = visible;
                    blinkCount++;
                    stateTimer = 0L;
                    if (blinkCount > 8) {
                        isBlinking = false;
                        return;
                    }
                }
            } else {
                blinkCount = 0;
                actionType = 0;
                Actor.actor[0].exist = true;
                cursorCol = selectedUnit.col;
                cursorRow = selectedUnit.row;
                // Level-up needs exp above 100, not equal to it, and only one level is gained per
                // result. If both units level up, actor 3 ends up on the target.
                if (selectedUnit.exp > 100) {
                    selectedUnit.level = selectedUnit.level + 1;
                    selectedUnit.exp = selectedUnit.exp - 100;
                    selectedUnit.levelUp();
                    Actor.actor[3].exist = true;
                    Actor.actor[3].mirror = false;
                    Actor.actor[3].setSequence(0, true);
                    Actor.actor[3].posX = Actor.actor[selectedUnit.actorIndex].posX;
                    Actor.actor[3].posY = Actor.actor[selectedUnit.actorIndex].posY;
                }
                if (targetUnit.exp > 100) {
                    targetUnit.level = targetUnit.level + 1;
                    targetUnit.exp = targetUnit.exp - 100;
                    targetUnit.levelUp();
                    Actor.actor[3].exist = true;
                    Actor.actor[3].mirror = false;
                    Actor.actor[3].setSequence(0, true);
                    Actor.actor[3].posX = Actor.actor[targetUnit.actorIndex].posX;
                    Actor.actor[3].posY = Actor.actor[targetUnit.actorIndex].posY;
                }
                if (actingTeam.isPlayerSide) {
                    stateTimer = 0L;
                    selectedUnit.canAct = false;
                    Actor.actor[selectedUnit.actorIndex].finished = true;
                    markActorDone(selectedUnit.actorIndex);
                    setGameState(0);
                    actionMenuShown = false;
                    Actor.actor[0].setSequence(0, true);
                    // On the player side, a defeated unitType 1 ends the stage once the acting
                    // unit's turn has been closed. The other side moves on to state 9 with
                    // counterAttack set.
                    if (bossDefeated) {
                        finishStage(false, 0);
                        stageEnding = true;
                        stateTimer = 0L;
                        return;
                    }
                } else {
                    setGameState(9);
                    counterAttack = true;
                    Actor.actor[0].setSequence(4, true);
                }
            }
        }
    }

    /**
     * 载入已学会技能中第 index 个的说明文字
     */
    private static void loadSkillDescription(int index) {
        int shown = 0;
        for (int i = 0; i < SkillInfo.descriptions.length; i++) {
            // index counts only learned skills, those with skillLevels[i] <= level. If index is
            // past the last learned skill, skillTextLines is left as it was.
            if (selectedUnit.skillLevels[i] <= selectedUnit.level) {
                if (shown == index) {
                    String text;
                    // Skill 0 shows the same figure as action type 1, level * skillGrowth + 25.
                    // Skills 2, 3, 5, 6 and 7 show level * 5 + 30. The rest use the fixed
                    // description.
                    skillTextLines = wrapText(text = i == 0
                            ? new StringBuffer("\u7ed9\u654c\u65b9").append(selectedUnit.level * selectedUnit.skillGrowth + 25)
                            .append("\u70b9\u4f24\u5bb3").toString()
                            : i != 2 && i != 3 && i != 5 && i != 6 && i != 7 ? SkillInfo.descriptions[i]
                            : new StringBuffer("\u7ed9\u654c\u65b9").append(selectedUnit.level * 5 + 30)
                            .append("\u70b9\u4f24\u5bb3").toString(), 80, FONT_SMALL, 'A');
                    return;
                }
                shown++;
            }
        }
    }
}
