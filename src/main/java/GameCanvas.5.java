import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Almost all fields are static, so every instance shares the same game state.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public ScreenManager app;
	public static boolean paused = false;
	public static long elapsedTime = 0;
	private static long stateTimer = 0;
	public static int difficulty = 2;
	public static int state = 0;

	public static int counter = 0, counter2;
	public static boolean busy2;
	private static String[] lines;
	/**
	 * MIDP constants give a proportional face, plain style and small size. The bold font uses bold
	 * style and large size.
	 */
	public static final Font fontNormal = Font.getFont(64, 0, 8);
	public static final Font fontBold = Font.getFont(64, 1, 16);
	
	/**
	 * Measured once, at class load.
	 */
	public static int fh = fontNormal.getHeight();

	public static boolean loaded = false;
	public static boolean musicOn = false;
	public static Player bgmPlayer = null;
	private static int menuIndex = 0;

	private static boolean isAnimating = false;
	private static boolean isTransitioning = false;
	public static boolean battleMode = false;
	public static boolean pendingUpdate = false;
	public static boolean gameOver2 = false;
	public int currentTeam;
	public static int bestRow = -1;
	public static int cursorTarget = -1;
	public static int hoverZ = -1;

	private static int gridSize = 0;
	private static int clipSize = 0;
	private static byte[] saveBuffer;
	private static byte[] loadBuffer;
	private static int saveIndex;
	private static boolean hasPendingLoad = false;
	private static boolean actionLocked = false;
	private static boolean bossKilled = false;
	private static boolean isLocked = false;

	private boolean moveLocked = false;
	// ── Screen transition state ──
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
	private static Unit player;
	private static Unit lastPiece = null;
	private static Unit hoverUnit = null;
	private static int cycleIndex = 0;
	public static boolean inputEnabled = true;
	public static boolean busy = false;
	public static boolean muted = false;
	private static boolean canAct = false;
	private static int menuIndex2 = 0;
	private static int selectedSkill = 0;
	/**
	 * skillNames, ammo and skillTargets are parallel arrays indexed by menuIndex2.
	 */
	private static String[] skillNames = { "火腿 ", "老酒 " };
	private static int[] ammo = { 3, 3 };
	private static int[] skillTargets = { 4, 3 };

	private static Vector candidates;
	private static Unit target;
	private int candidateIndex = 0;
	public int cost = 0;
	public boolean dirty = false;
	public Vector path = new Vector();

	/**
	 * Indexed [row][col]. A value of -1 marks a cell a unit cannot move onto.
	 */
	public static byte[][] terrain;

	public static int[][] elevation;

	public static boolean arrived = false;
	public static int cursorCol;
	public static int cursorRow;
	public static int lastX;
	public static int lastY;
	public static int movingCol;
	public static int movingRow;
	public static int pixelX;
	public static int pixelY;
	private static byte playerLevel;
	private static byte moveTicks = 0;
	private static boolean hasTarget = false;
	private static String[] detailLines;
	private static boolean dialogOpen = false;
	private static boolean firstRun = true;

	public static UnitGroup layerA;
	public static UnitGroup activeLayer;
	public static UnitGroup enemyLayer;

	private static int finalStage = 0;
	private static boolean gameWon;
	public static int stageIndex;
	public static int frameDelay = 30;

	// Sets up one of the transition patterns; mode -2 picks one of the first three at random.
	private static void setupTransition(boolean forward, int mode) {
		Random random = new Random();
		// Math.abs is needed because % keeps the sign of a negative nextInt(), which keeps the
		// result at 0, 1 or 2.
		mapSelection = mode == -2 ? Math.abs(random.nextInt() % 3) : mode;
		switch (mapSelection) {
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
	 * Advances the transition chain one step once stateTimer passes the given duration. An
	 * animating phase leads to a second phase: pattern 4 in battle mode, otherwise straight to
	 * returning with pattern 0. The returning phase ends the transition and runs any queued
	 * stage-end work. Each step resets stateTimer to 0, so at most one step fires per call.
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
			// mapSelection -1 matches no case in paintTransition, so the transition stops being
			// drawn and timed here unless a branch below starts a new one.
			mapSelection = -1;
			stateTimer = 0L;
			if (bossKilled) {
				bossKilled = false;
				releaseResources();
				setupTransition(true, 0);
				setState(6);
				returning = true;
				isLocked = true;
			}
			// Runs after the bossKilled branch. It also clears confirmMode, so the save step below
			// does not run in the same call.
			if (pendingUpdate) {
				pendingUpdate = false;
				releaseResources();
				setupTransition(true, 0);
				setState(6);
				returning = true;
				gameOver2 = true;
				menuIndex = 0;
				// The double delimiter here produces one blank line between the two paragraphs.
				lines = wrapText("  汉元年（前206）十月，沛公的军队到达霸上。秦王子婴驾白车白马，用丝绳系着脖子，封好皇帝的御玺和符节，在枳道旁投降，秦皇室至此正式亡国。 AA 不久，项羽也率领部队入关，将部队驻营在新丰鸿门附近，并邀请刘邦赴宴，实际上是准备乘机下毒手除掉刘邦……",
						165, fontNormal, 'A');
				confirmMode = false;
			}
			if (confirmMode) {
				// Store three bytes per unit of the player's side
				for (int k = 0; k < layerA.size(); k++) {
					Unit playerDummy = (Unit) layerA.elementAt(k);
					saveBuffer[saveIndex] = (byte) playerDummy.unitId;
					saveIndex++;
					saveBuffer[saveIndex] = (byte) playerDummy.level;
					saveIndex++;
					saveBuffer[saveIndex] = (byte) playerDummy.experience;
					saveIndex++;
				}
				// The filled buffer moves to loadBuffer, and hasPendingLoad marks it for the next
				// stage. saveIndex restarts at 0.
				loadBuffer = saveBuffer;
				saveBuffer = null;
				saveIndex = 0;
				hasPendingLoad = true;
				releaseResources();
				// Reaching finalStage ends the game instead of loading the next scene from column
				// 3 of this team's stageTable row.
				if (stageIndex == finalStage) {
					setState(6);
					gameWon = true;
				} else {
					setState(5);
					ScreenManager.progress = 0;
					firstRun = true;
					ScreenManager.loadScene(ScreenManager.stageTable[currentTeam][3]);
					app.start();
					ScreenManager.stageTable[currentTeam][0] = 0;
					frameDelay = 30;
					stateTimer = 0L;
				}
				confirmMode = false;
			}
		}
	}

	/**
	 * Called once per paint. Each call moves the cover by one step, so the cover speed follows the
	 * frame rate, while phase changes follow stateTimer.
	 */
	private void paintTransition(Graphics g) {
		switch (mapSelection) {
		case 0:
			if (curX != targetX) {
				curX = curX > targetX ? curX - stepSize2 : curX + stepSize2;
				for (int row = cellCount; --row >= 0;) {
					g.setColor(0);
					// Nine columns of 20 px span 180 px, which covers the 176 px screen width.
					g.fillRect(row * cellSize, 0, curX, screenHeight);
				}
			} else if (isAnimating || confirmMode || bossKilled || pendingUpdate) {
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
						// Even rows grow from the left edge and odd rows from the right, which
						// gives an interleaved wipe.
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
					// Even columns grow down from the top and odd columns up from rowHeight.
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
			// A delimiter at the start of a line yields an empty line, so "xAAy" gives "x", "",
			// "y".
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
				// Width is measured over pos + 1 characters, and the line is cut before the
				// character that made it too wide.
				if (font.charsWidth(text.toCharArray(), startIdx, pos + 1) > lineWidth) {
					finalLines.addElement(text.substring(startIdx, startIdx + pos));
					startIdx += pos;
					split = true;
					break;
				}
			}
			if (!split) {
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

	private void handleInput() {
		if (state == 2) {
			return;
		}
		if (busy2) {
			if (wasKeyPressed(131072)) {
				busy2 = false;
				isAnimating = true;
				stateTimer = 0;
				// busy2 is cleared before this call, so the transition always starts with forward
				// false and draws the cover in over an open screen.
				setupTransition(busy2, -2);
			}
			return;
		}
		if (isAnimating || isTransitioning || dialogOpen || busy || muted) {
			return;
		}
		if (activeLayer.locked) {
			return;
		}
		if (!inputEnabled) {
			return;
		}
		// This is set when no unit of the active side is both ready and visible, and the turn then
		// passes through advanceTurnOrder.
		noEnemiesLeft = true;
		for (int idx = 0; idx < activeLayer.size(); idx++) {
			Unit p = (Unit) activeLayer.elementAt(idx);
			if (p.ready && Actor.actors[p.actorIndex].visible) {
				noEnemiesLeft = false;
			}
		}
		// An empty enemy side ends the stage. confirmMode is picked up by updateTransition once a
		// returning transition times out.
		if (enemyLayer.size() == 0) {
			confirmMode = true;
			setMessage("本关结束");
			moveLocked = false;
			path.removeAllElements();
			return;
		}
		if (noEnemiesLeft) {
			advanceTurnOrder();
		}
		Unit pe;
		if (arrived) {
			moveTicks = (byte) (moveTicks + 1);
			// A unit under the cursor is looked up only from the second arrival on, since cursor
			// movement resets moveTicks to 0. The enemy side is scanned last, so an enemy on the
			// same cell as an active unit is the one kept.
			if (moveTicks > 1) {
				for (int idx = 0; idx < activeLayer.size(); idx++) {
					pe = (Unit) activeLayer.elementAt(idx);
					if (pe.col == cursorCol && pe.row == cursorRow && Actor.actors[pe.actorIndex].visible) {
						lastPiece = pe;
						hasTarget = true;
					}
				}
				for (int idx = 0; idx < enemyLayer.size(); idx++) {
					pe = (Unit) enemyLayer.elementAt(idx);
					if (pe.col == cursorCol && pe.row == cursorRow && Actor.actors[pe.actorIndex].visible) {
						lastPiece = pe;
						hasTarget = true;
					}
				}
			}
			if (hasTarget && state != 4 && state != 9) {
				Actor.actors[0].setAnimation(1, true);
			}
			arrived = false;
			if (hasMoved) {
				playerLevel = (byte) (playerLevel + 1);
			} else {
				playerLevel = 0;
			}
			if (wasKeyPressed(1) && hasTarget) {
				for (int idx = 0; idx < activeLayer.size(); idx++) {
					pe = (Unit) activeLayer.elementAt(idx);
					if (pe.col == cursorCol && pe.row == cursorRow && Actor.actors[pe.actorIndex].visible) {
						hoverUnit = pe;
					}
				}
				for (int idx = 0; idx < enemyLayer.size(); idx++) {
					pe = (Unit) enemyLayer.elementAt(idx);
					if (pe.col == cursorCol && pe.row == cursorRow && Actor.actors[pe.actorIndex].visible) {
						hoverUnit = pe;
					}
				}
				if (hoverUnit != null) {
					busy = true;
					detailLines = wrapText(hoverUnit.description, 165, fontNormal, 'A');
				}
			}
			if (wasKeyPressed(131072) && state == 0) {
				muted = true;
				hasTarget = false;
				resetKeys();
			}
			// Free cursor movement only outside of the menu and action states
			if (state != 3 && state != 4 && state != 6 && state != 7 && state != 8 && state != 5 && state != 9) {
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
						hasMoved = true;
						Actor.actors[0].setAnimation(0, true);
						moveTicks = 0;
						hasTarget = false;
					}
				}
			}
			switch (state) {
			case 0:
				if (wasKeyPressed(65568)) {
					for (int idx = 0; idx < activeLayer.size(); idx++) {
						pe = (Unit) activeLayer.elementAt(idx);
						if (pe.col == cursorCol && pe.row == cursorRow && pe.ready && Actor.actors[pe.actorIndex].visible) {
							setPhase(3);
							gridSize = 0;
							clipSize = 0;
							player = pe;
							loadLevel(pe);
							rebuildCandidates(true);
							lastX = cursorCol;
							lastY = cursorRow;
							canAct = false;
							// canAct becomes true if any skill's required level is at or below the
							// unit's level. State 6 is only entered when it is set.
							for (int k = 0; k < player.skillLevels.length; k++) {
								if (player.skillLevels[k] <= player.level) {
									canAct = true;
								}
							}
							// Path entries are byte[2] of {row, col}, and the first entry is the
							// unit's starting cell.
							byte[] v = new byte[2];
							v[0] = (byte) cursorRow;
							v[1] = (byte) cursorCol;
							path.addElement(v);
							break;
						}
					}
				}
				if (isKeyDown(262144) && stateTimer > 600L) {
					// Once the cycle count reaches the number of visible units, visited flags are
					// cleared so cycling starts over.
					if (cycleIndex >= countVisibleUnits()) {
						for (int idx = 0; idx < activeLayer.size(); idx++) {
							pe = (Unit) activeLayer.elementAt(idx);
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
						Actor.actors[0].setAnimation(0, true);
						moveTicks = 0;
						hasTarget = false;
					}
					return;
				}
				break;

			case 1:
				if (wasKeyPressed(262144)) {
					cursorCol = lastX;
					cursorRow = lastY;
					setPhase(3);
					path.removeAllElements();
					byte[] v = new byte[2];
					v[0] = (byte) cursorRow;
					v[1] = (byte) cursorCol;
					path.addElement(v);
					gridSize = 0;
					clipSize = 0;
				}
				if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(4112) || isKeyDown(8256)) {
					clampCursor();
					faceTargetUnit();
				}
				// A move is accepted onto a cell whose terrain is not -1 and that the active side
				// does not occupy, or onto the unit's own cell.
				if (wasKeyPressed(65568) && (terrain[cursorRow][cursorCol] != -1 && !activeLayer.occupied[cursorRow][cursorCol]
						|| cursorRow == player.row && cursorCol == player.col)) {
					setPhase(2);
					Actor.actors[0].visible = false;
					movingCol = player.col;
					movingRow = player.row;
					pixelX = player.col * 24;
					pixelY = player.row * 24;
					byte[] lastStep = (byte[]) path.lastElement();
					if (pixelX != lastStep[1] * 24) {
						if (pixelX < lastStep[1] * 24) {
							Actor.actors[player.actorIndex].setAnimation(7, true);
						} else {
							Actor.actors[player.actorIndex].setAnimation(5, true);
						}
					}
					// The vertical check runs after the horizontal one, so when both differ the
					// vertical animation is the one left set.
					if (pixelY != lastStep[0] * 24) {
						if (pixelY < lastStep[0] * 24) {
							Actor.actors[player.actorIndex].setAnimation(3, true);
						} else {
							Actor.actors[player.actorIndex].setAnimation(1, true);
						}
					}
				}
				return;

			case 3:
				if (wasKeyPressed(65568) && !moveLocked) {
					setPhase(1);
				}
				if (wasKeyPressed(16388)) {
					counter = 0;
					rebuildCandidates(true);
					if (candidates.size() == 0) {
					} else {
						setPhase(4);
						cursorCol = target.col;
						cursorRow = target.row;
						gridSize = 0;
						Actor.actors[0].setAnimation(2, true);
						faceTargetUnit();
						counter = 0;
						computeAimPower(target.col, target.row, player.col, player.row);
					}
				}
				if (wasKeyPressed(33024)) {
					setPhase(9);
					Actor.actors[0].setAnimation(4, true);
				}
				if (wasKeyPressed(4112)) {
					if (canAct) {
						setPhase(6);
					}
					selectedSkill = 0;
				}
				if (wasKeyPressed(8256)) {
					setPhase(7);
				}
				if (!wasKeyPressed(262144)) {
					return;
				}
				// Without a finished move, cancel returns to state 0. After a move, cancel undoes
				// it: the unit goes back to movingCol/movingRow and the cell it moved to is freed.
				if (!moveLocked) {
					setPhase(0);
					path.removeAllElements();
					gridSize = 0;
					clipSize = 0;
					stateTimer = 0;
					return;
				} else {
					moveLocked = false;
					setPhase(1);
					layerA.occupied[player.row][player.col] = false;
					layerA.occupied[movingRow][movingCol] = true;
					player.col = movingCol;
					player.row = movingRow;
					// Actors are anchored at the cell's horizontal centre and bottom edge, so col
					// 3, row 2 gives posX 84, posY 72.
					Actor.actors[player.actorIndex].posX = player.col * 24 + 12;
					Actor.actors[player.actorIndex].posY = player.row * 24 + 24;
					path.removeAllElements();
					lastX = movingCol;
					lastY = movingRow;
					clampCursor();
					faceTargetUnit();
					return;
				}

			case 4:
				if (wasKeyPressed(262144)) {
					setPhase(3);
					cursorCol = lastX;
					cursorRow = lastY;
					Actor.actors[0].setAnimation(0, true);
					clipSize = 0;
					counter = 0;
					rebuildCandidates(true);
				}
				if (wasKeyPressed(65568)) {
					setPhase(5);
					stateTimer = 0;
					// counter 0, a plain attack from state 3, uses effect actor 1; any other value
					// uses actor 2.
					int actorIndex = counter == 0 ? 1 : 2;
					Actor.actors[actorIndex].visible = true;
					Actor.actors[actorIndex].looping = false;
					setUnitAction(actorIndex);
					Actor.actors[actorIndex].posX = Actor.actors[target.actorIndex].posX;
					Actor.actors[actorIndex].posY = Actor.actors[target.actorIndex].posY;
					Actor.actors[player.actorIndex].looping = false;
					setAttackPose(player.actorIndex);
					Actor.actors[0].visible = false;
				}
				if (!(wasKeyPressed(16388) || wasKeyPressed(33024) || wasKeyPressed(4112)
						|| wasKeyPressed(8256))) {
					return;
				}
				candidateIndex = candidateIndex + 1;
				// Any direction key moves to the next candidate, wrapping to the first after the
				// last.
				if (candidateIndex > candidates.size() - 1) {
					candidateIndex = 0;
				}
				target = (Unit) candidates.elementAt(candidateIndex);
				lastPiece = target;
				hasTarget = true;
				cursorCol = target.col;
				cursorRow = target.row;
				computeAimPower(target.col, target.row, player.col, player.row);
				faceTargetUnit();
				return;

			case 6:
				if (wasKeyPressed(65568) || wasKeyPressed(131072)) {
					counter = getAvailableValue(selectedSkill);
					// Counter values 2, 13 and 11 build candidates with false and use animation 3.
					// All other values pass true and use animation 2.
					boolean rangedMode = counter != 2 && counter != 13 && counter != 11;
					rebuildCandidates(rangedMode);
					if (candidates.size() == 0 || player.skillPoints - getAvailableWeight(selectedSkill) < 0) {
						if (candidates.size() == 0) {
							setMessage("敌人不在攻击范围内");
							stateTimer = 0;
						}
						// When both checks fail, this message is set after the range message.
						if (player.skillPoints - getAvailableWeight(selectedSkill) < 0) {
							setMessage("技能点数不足");
							stateTimer = 0;
						}
					} else {
						setPhase(4);
						cursorCol = target.col;
						cursorRow = target.row;
						gridSize = 0;
						Actor.actors[0].setAnimation(counter != 2 && counter != 13 && counter != 11 ? 2 : 3, true);
						faceTargetUnit();
					}
				}
				if (wasKeyPressed(262144)) {
					setPhase(3);
					cursorCol = lastX;
					cursorRow = lastY;
					Actor.actors[0].setAnimation(0, true);
					clipSize = 0;
				}
				if (wasKeyPressed(16388)) {
					selectedSkill = selectedSkill - 1;
					if (selectedSkill < 0) {
						selectedSkill = 0;
					}
				}
				if (wasKeyPressed(33024)) {
					selectedSkill = selectedSkill + 1;
					if (selectedSkill > countAvailable() - 1) {
						selectedSkill = countAvailable() - 1;
						return;
					}
				}
				return;

			case 7:
				if (wasKeyPressed(16388)) {
					menuIndex2 = menuIndex2 - 1;
					if (menuIndex2 < 0) {
						menuIndex2 = 0;
					}
				}
				if (wasKeyPressed(33024)) {
					menuIndex2 = menuIndex2 + 1;
					if (menuIndex2 > skillNames.length - 1) {
						menuIndex2 = skillNames.length - 1;
					}
				}
				if (wasKeyPressed(262144)) {
					setPhase(3);
					cursorCol = lastX;
					cursorRow = lastY;
					Actor.actors[0].setAnimation(0, true);
					clipSize = 0;
				}
				if (!(wasKeyPressed(65568) || wasKeyPressed(131072))) {
					return;
				}
				// An entry whose ammo is 0 cannot be used. Ammo is not decremented here.
				if (ammo[menuIndex2] == 0) {
					return;
				}
				counter = skillTargets[menuIndex2];
				rebuildCandidates(false);
				if (candidates.size() == 0) {
					return;
				} else {
					setPhase(4);
					cursorCol = target.col;
					cursorRow = target.row;
					gridSize = 0;
					Actor.actors[0].setAnimation(3, true);
					faceTargetUnit();
					return;
				}

			case 9:
				// Any direction key ends the unit's turn facing that way: the unit is marked not
				// ready and done, and input returns to state 0.
				if (wasKeyPressed(16388) || wasKeyPressed(33024) || wasKeyPressed(4112)
						|| wasKeyPressed(8256)) {
					actionLocked = false;
					if (path.size() != 0) {
						path.removeAllElements();
					}
					if (wasKeyPressed(16388)) {
						Actor.actors[player.actorIndex].setAnimation(0, true);
					}
					if (wasKeyPressed(33024)) {
						Actor.actors[player.actorIndex].setAnimation(2, true);
					}
					if (wasKeyPressed(4112)) {
						Actor.actors[player.actorIndex].setAnimation(6, true);
					}
					if (wasKeyPressed(8256)) {
						Actor.actors[player.actorIndex].setAnimation(4, true);
					}
					stateTimer = 0;
					player.ready = false;
					Actor.actors[player.actorIndex].done = true;
					setWalkPose(player.actorIndex);
					setPhase(0);
					moveLocked = false;
				}
				if (wasKeyPressed(262144) && !actionLocked) {
					setPhase(3);
					Actor.actors[0].setAnimation(0, true);
				}
				return;
			}
		}
	}
}
