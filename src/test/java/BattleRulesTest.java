import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The battle's rules, called on the paused stage-0 map. Cells are (col,row). Units: 刘邦 (1,7) sprite 5,
 * 樊哙 (4,3) sprite 6; enemies 匪兵 (3,3) sprite 7, 二头目 (6,3) sprite 8, 力士 (6,6), 匪兵 (6,8).
 */
public class BattleRulesTest {
	private Emulator game;
	private Object liu, fan, bandit, chief, bandit2;

	@Before
	public void startBattle() throws Exception {
		game = Emulator.toBattle();
		game.set("GameCanvas", "paused", true);
		Thread.sleep(100);
		Vector<?> own = (Vector<?>) game.gc("playerLayer"), foe = (Vector<?>) game.gc("computerLayer");
		liu = own.get(0);
		fan = own.get(1);
		bandit = foe.get(0);
		chief = foe.get(1);
		bandit2 = foe.get(3);
	}

	@After
	public void stopGame() {
		if (game != null) {
			game.stop();
		}
	}

	private int num(Object target, String field) {
		return ((Number) game.get(target, field)).intValue();
	}

	private Object sprite(int i) {
		return ((Object[]) game.get("Sprite", "sprites"))[i];
	}

	private Object call(String method, Object... args) {
		return game.call(game.canvas(), method, args);
	}

	/** Fixes the game's random: randomBetween(a, b) then gives a + value % (b - a + 1). */
	private void roll(int value) {
		game.set("GameCanvas", "random", new Random() {
			@Override
			public int nextInt() {
				return value;
			}
		});
	}

	/** updateActionResult from state 5 (effect over), then past the value's 1000 ms popup. */
	private void resolve(int action, Object actor, Object target) throws Throwable {
		game.set("GameCanvas", "currentUnit", actor);
		game.set("GameCanvas", "target", target);
		game.set("GameCanvas", "actionType", action);
		game.set("GameCanvas", "state", 5);
		game.put(sprite(action == 0 ? 1 : 2), "finished", true);
		call("updateActionResult");
		game.set("GameCanvas", "stateTimer", 1001L);
		call("updateActionResult");
	}

	/** A plain attack; rollAttack hits for every roll at hitChance 100 and misses at 0. */
	private void attack(int hitChance, Object actor, Object target) throws Throwable {
		game.set("GameCanvas", "hitChance", hitChance);
		call("rollAttack");
		resolve(0, actor, target);
	}

	/** updateTurn on the computer's turn with the given unit, planning afresh. */
	private void plan(Object actor) throws Throwable {
		game.set("GameCanvas", "activeLayer", game.gc("computerLayer"));
		game.set("GameCanvas", "enemyLayer", game.gc("playerLayer"));
		game.set("GameCanvas", "currentUnit", actor);
		game.put(game.canvas(), "replanNeeded", true);
		call("updateTurn");
	}

	private void assertPlan(int aiPlan, int bestCol, int bestRow) {
		assertEquals(aiPlan, num(game.canvas(), "aiPlan"));
		assertEquals(bestCol, game.num("bestCol"));
		assertEquals(bestRow, game.num("bestRow"));
	}

	@Test
	public void hitChanceFollowsTheTargetsFacingAndBlock() throws Throwable {
		game.set("GameCanvas", "currentUnit", liu);
		game.set("GameCanvas", "target", chief);
		int[][] cases = { // attacker's offset from 二头目 (6,3), its walk animation (1 up 3 down 5 right 7 left), block, hit, rear
			{0, -1, 3, 0, 100, 1}, {0, -1, 3, 25, 100, 1}, {0, -1, 1, 0, 60, 0}, {0, -1, 5, 0, 80, 0},
			{0, 1, 1, 0, 100, 1}, {0, 1, 7, 0, 80, 0}, {-1, 0, 5, 0, 100, 1}, {-1, 0, 7, 0, 60, 0},
			{-1, 0, 1, 0, 80, 0}, {1, 0, 7, 0, 100, 1}, {1, 0, 5, 0, 60, 0}, {-1, -1, 3, 0, 90, 0},
			{-1, -1, 1, 0, 70, 0}, {-1, 1, 1, 0, 90, 0}, {-1, 1, 3, 0, 70, 0},
			{0, -1, 1, 25, 35, 0}, {0, -1, 1, 60, 10, 0}, {0, -1, 5, -50, 100, 0}, // minus block, within 10..100
		};
		for (int[] c : cases) {
			game.put(chief, "block", c[3]);
			game.put(sprite(8), "animId", c[2]);
			call("computeHitChance", 6, 3, 6 + c[0], 3 + c[1]);
			assertEquals(Arrays.toString(c), c[4], game.num("hitChance"));
			assertEquals(Arrays.toString(c), c[5] == 1, game.flag("attackFromBehind"));
		}
	}

	@Test
	public void plainAttackDamageBlockAndMiss() throws Throwable {
		// 刘邦 attack 70, level 2, attackGrowth 15, defenseGrowth 11 on 匪兵 defense 70, strength 65:
		// power = 70*2/3 + 2*15 - (70/3 + 2*11) = 31, damage = level + 15 + power*2/3 = 37
		game.set("GameCanvas", "attackFromBehind", false);
		attack(100, liu, bandit);
		assertEquals(70 - 37, num(bandit, "hp"));
		assertEquals("block + strength/10*3/2", 9, num(bandit, "block"));
		assertEquals(6, num(liu, "exp"));
		game.put(bandit, "hp", 70);
		game.put(sprite(7), "animId", 3);
		call("computeHitChance", 3, 3, 3, 2);
		attack(100, liu, bandit);
		assertEquals(70 - 37, num(bandit, "hp"));
		assertEquals("no block gained from behind", 9, num(bandit, "block"));
		game.put(bandit, "defense", 300);
		attack(100, liu, bandit);
		assertEquals("power clamped at 0", 2 + 15, game.num("damage"));
		// A miss deals 0, resets the block and gives the target 4 + (2 - 0) * 2 exp.
		attack(0, liu, bandit);
		assertTrue(game.flag("attackMissed"));
		assertEquals(33 - 17, num(bandit, "hp"));
		assertEquals(0, num(bandit, "block"));
		assertEquals(8, num(bandit, "exp"));
	}

	@Test
	public void healBlockSkillsAndSlow() throws Throwable {
		// 回复 (2) heals 刘邦's getHp()/3 = (100 + 15*2)/3 = 43, up to 樊哙's getHp() 120 + 10*2,
		// for 12 mp (刘邦's first learned skill).
		game.put(fan, "hp", 50);
		resolve(2, liu, fan);
		assertEquals(93, num(fan, "hp"));
		assertEquals(62 - 12, num(liu, "mp"));
		game.put(fan, "hp", 120);
		resolve(2, liu, fan);
		assertEquals(140, num(fan, "hp"));
		// 激励 (11) +25, 混乱 (12) -30 block, within -100..100
		resolve(11, liu, fan);
		assertEquals(25, num(fan, "block"));
		game.put(fan, "block", 90);
		resolve(11, liu, fan);
		assertEquals(100, num(fan, "block"));
		resolve(12, liu, bandit);
		assertEquals(-30, num(bandit, "block"));
		game.put(bandit, "block", -80);
		resolve(12, liu, bandit);
		assertEquals(-100, num(bandit, "block"));
		// 迟缓 (7): damage level*5, move 2; each of the unit's turn ends counts statusTurns down,
		// below 0 its moveRange comes back (4 for category 9).
		resolve(7, liu, bandit);
		assertEquals(70 - 10, num(bandit, "hp"));
		assertEquals(2, num(bandit, "moveRange"));
		assertEquals(2, num(bandit, "statusTurns"));
		for (int end = 1; end <= 3; end++) {
			game.put(bandit, "active", false); // its turn is over
			plan(bandit);
			assertEquals(2 - end, num(bandit, "statusTurns"));
			assertEquals(end < 3 ? 2 : 4, num(bandit, "moveRange"));
		}
	}

	@Test
	public void moveRangeCostsAndBlocking() throws Throwable {
		assertEquals(1, call("moveCostAt", 7, 1));
		assertEquals("forest", 2, call("moveCostAt", 9, 1));
		assertEquals("rock", 8, call("moveCostAt", 8, 0));
		// 刘邦 moveRange 5: 4 left at (1,7), minus each entered cell's cost
		call("computeMoveRange", liu);
		byte[][] range = (byte[][]) game.gc("rangeMap");
		assertEquals(4, range[7][1]);
		assertEquals(0, range[7][5]);
		assertEquals(-1, range[7][6]);
		assertEquals(0, range[9][3]);
		assertEquals("forest", 1, range[9][1]);
		assertEquals("a second forest", -1, range[10][1]);
		assertEquals("rock", -1, range[8][0]);
		// 刘邦 moved to (4,2): 樊哙 (moveRange 4, 3 left at (4,3)) passes him, but not the enemies
		// at (3,3) and (6,3).
		game.put(liu, "col", 4);
		game.put(liu, "row", 2);
		((boolean[][]) game.get(game.gc("playerLayer"), "occupied"))[2][4] = true;
		call("computeMoveRange", fan);
		range = (byte[][]) game.gc("rangeMap");
		assertEquals(2, range[2][4]);
		assertEquals(1, range[1][4]);
		assertEquals(-1, range[3][3]);
		assertEquals("4 steps around the enemy", -1, range[3][2]);
		assertEquals(2, range[3][5]);
		assertEquals(-1, range[3][6]);
	}

	@Test
	public void levelUpAfterExpAbove100() throws Throwable {
		// Against a higher level a hit gives 6 + (4 - 2) * 2 exp and a kill 15 + (4 - 2) * 4 more.
		game.put(bandit, "level", 4);
		game.put(bandit, "slot", -1); // no defeat event: its panel would hold state 8
		game.put(liu, "exp", 90);
		attack(100, liu, bandit);
		assertEquals(100, num(liu, "exp"));
		assertEquals("100 is not above 100", 2, num(liu, "level"));
		assertFalse((Boolean) game.get(sprite(3), "active"));
		attack(100, liu, bandit);
		Object foe = game.gc("computerLayer");
		assertFalse("killed", ((Vector<?>) foe).contains(bandit));
		assertFalse(((boolean[][]) game.get(foe, "occupied"))[3][3]);
		assertEquals(133, num(liu, "exp"));
		game.set("GameCanvas", "defeatBlinking", false); // skips the defeated unit's blinking
		call("updateActionResult");
		assertEquals(3, num(liu, "level"));
		assertEquals(33, num(liu, "exp"));
		assertEquals("100 + 15*3", 145, num(liu, "hp"));
		assertEquals("75*2/3 + 6*3", 68, num(liu, "mp"));
		assertTrue((Boolean) game.get(sprite(3), "active"));
		assertEquals(num(sprite(5), "x"), num(sprite(3), "x"));
		assertEquals(num(sprite(5), "y"), num(sprite(3), "y"));
	}

	@Test
	public void aiHealsAnAllyOrPicksItsFirstAffordableSkill() throws Throwable {
		roll(69); // randomBetween(1, 70) = 70 is above the ally's hp, randomBetween(1, 10) = 10 above 4
		// 二头目 (mp 38) knows 回复 (cost 12) and 落石 (id 5, cost 15); its ally 匪兵 has getHp() 70.
		// Next to 匪兵 it reaches (4,4) and (4,2), diagonal (5 points), same hit chance: the later wins.
		game.put(bandit, "hp", 45);
		plan(chief);
		assertPlan(3, 4, 2);
		assertEquals("heal below 70*2/3", 2, game.num("actionType"));
		assertEquals(Arrays.asList(bandit), game.gc("candidates"));
		game.put(bandit, "hp", 46);
		plan(chief);
		assertEquals("落石, not the heal", 5, game.num("actionType"));
		assertEquals(Arrays.asList(fan), game.gc("candidates"));
		game.put(bandit, "hp", 45);
		game.put(chief, "mp", 12);
		plan(chief);
		assertEquals("mp must exceed the cost", 0, game.num("actionType"));
		// 樊哙 (table K): level 2 knows 强袭 (id 10); level 4 also 落石 (id 5), first in table order.
		game.set("GameCanvas", "currentUnit", fan);
		roll(4);
		assertEquals(10, call("chooseSkill"));
		game.put(fan, "level", 4);
		assertEquals(5, call("chooseSkill"));
		roll(3);
		assertEquals("roll 4 is not above 4", 0, call("chooseSkill"));
		roll(4);
		game.put(fan, "mp", 15);
		assertEquals(0, call("chooseSkill"));
	}

	@Test
	public void aiAttacksInPlaceMovesToAttackOrWalks() throws Throwable {
		// 匪兵 (3,3) next to 樊哙 (4,3): with 樊哙 facing right (5) it hits his back, 100 scores 15.
		game.put(sprite(6), "animId", 5);
		plan(bandit);
		assertPlan(2, 3, 3);
		assertEquals(Arrays.asList(fan), game.gc("candidates"));
		// Facing left (7): his front scores 0, his sides (4,2) and (4,4) 80, 6; (5,3) is out of reach.
		game.put(sprite(6), "animId", 7);
		plan(bandit);
		assertPlan(3, 4, 4);
		// 匪兵 (6,8) reaches no one and walks; squared distances 刘邦 26, 樊哙 29, both under vision 36.
		game.put(bandit2, "slot", -1); // no approach event: its panel would come first
		plan(bandit2);
		assertPlan(1, 3, 8);
		assertEquals("vision widened", 400, num(bandit2, "visionRange"));
		// 刘邦 moved to (0,7) (37): 樊哙 is nearest; (6,5) lies beyond the own 力士 at (6,6).
		game.put(liu, "col", 0);
		boolean[][] own = (boolean[][]) game.get(game.gc("playerLayer"), "occupied");
		own[7][1] = false;
		own[7][0] = true;
		plan(bandit2);
		assertPlan(1, 6, 5);
		// None under vision 29: it stays, and its next step ends its turn.
		game.put(bandit2, "visionRange", 29);
		plan(bandit2);
		assertPlan(1, 6, 8);
		call("updateTurn");
		assertFalse((Boolean) game.get(bandit2, "active"));
	}
}
