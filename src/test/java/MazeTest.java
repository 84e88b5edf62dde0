/*
 * Tests for the maze mode, driven through Phone's key presses. The picker moves between levels,
 * select starts one, and a finished map returns to the picker (playState 0) by itself. The
 * midlet's passedFlags, level, gateBits and saved progress show what a win records. solution
 * builds the key path for a map from its rows alone, so every test that wins reuses it. WRONG
 * gives a loss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 迷图模式 (mode 1): the level picker, play, results, unlocking and the pause menu. */
public class MazeTest {

	/**
	 * The winning path of the shipped maps 1-100 (and 101, 103, 104, 108, 109): from the start
	 * cell, select, down to the last inner row, one step left, up to the first inner row, select.
	 */
	static int[] solution(PuzzleCanvas game) {
		// The path starts on the middle row, rows / 2, and runs down to the last inner row, rows -
		// 2. For 7 rows that is 7 - 2 - 3 = 2 downs. Coming back up to row 1 takes rows - 3, here
		// 4.
		int down = game.rows - 2 - game.rows / 2;
		int up = game.rows - 3;
		// Three single keys come on top of the moves: the opening select, the one LEFT and the
		// closing select. For 7 rows that makes 9 keys.
		int[] keys = new int[down + up + 3];
		int k = 0;
		keys[k++] = Phone.SELECT;
		for (int i = 0; i < down; i++) {
			keys[k++] = Phone.DOWN;
		}
		keys[k++] = Phone.LEFT;
		for (int i = 0; i < up; i++) {
			keys[k++] = Phone.UP;
		}
		keys[k++] = Phone.SELECT;
		return keys;
	}

	/** Select, select: a path of the start cell alone, which wins no shipped map. */
	static final int[] WRONG = { Phone.SELECT, Phone.SELECT };

	/**
	 * Returns once the game is back on its level picker, whether after a win or a loss.
	 */
	static void backToThePicker(Phone phone, final PuzzleCanvas game) {
		phone.waitFor("the level picker", new Phone.Condition() {
			public boolean holds() {
				return game.playState == 0;
			}
		});
	}

	@Test
	public void mapOneIsLostByAWrongPathAndWonByItsOwn() {
		Phone phone = Phone.start();
		final PuzzleCanvas game = phone.load(1);
		assertEquals(1, phone.midlet.mapNumber);
		phone.press(Phone.SELECT);
		assertEquals(1, game.playState);
		phone.play(game, WRONG);
		phone.waitFor("the loss", new Phone.Condition() {
			public boolean holds() {
				return game.lost;
			}
		});
		backToThePicker(phone, game);
		// A loss leaves the level's cleared flag unset.
		assertFalse(phone.midlet.passedFlags[0]);
		phone.press(Phone.SELECT);
		phone.play(game, solution(game));
		phone.waitFor("the win", new Phone.Condition() {
			public boolean holds() {
				return game.won;
			}
		});
		backToThePicker(phone, game);
		assertTrue("a win marks the level cleared", phone.midlet.passedFlags[0]);
	}

	@Test
	public void lockedLevelsDoNotStartAndTenClearedLevelsUnlockTheNextTen() {
		Phone phone = Phone.start();
		PuzzleCanvas game = phone.load(1);
		// Ten RIGHTs move to index 10, the first level of the second group.
		for (int i = 0; i < 10; i++) {
			phone.press(Phone.RIGHT);
		}
		assertEquals(10, phone.midlet.levelIndex);
		phone.press(Phone.SELECT);
		assertEquals("a locked level does not start", 0, game.playState);
		for (int i = 0; i < 10; i++) {
			phone.press(Phone.LEFT);
		}
		// The cursor moves on one level before each start after the first, so levels 1 to 10 are
		// cleared in order.
		for (int level = 0; level < 10; level++) {
			if (level > 0) {
				phone.press(Phone.RIGHT);
			}
			phone.press(Phone.SELECT);
			assertEquals(level + 1, phone.midlet.mapNumber);
			phone.play(game, solution(game));
			backToThePicker(phone, game);
		}
		// Index 19 now reads 1 and index 20 still reads 0, so exactly the next ten levels opened.
		assertEquals(1, phone.midlet.level[19]);
		assertEquals(0, phone.midlet.level[20]);
		assertEquals(2, phone.midlet.gateBits & 0xf);
		assertFalse("the group's cleared marks start again", phone.midlet.passedFlags[0]);
		// One RIGHT from level 10 now starts map 11.
		phone.press(new int[] { Phone.RIGHT, Phone.SELECT });
		assertEquals(1, game.playState);
		assertEquals(11, phone.midlet.mapNumber);
	}

	@Test
	public void thePauseMenuResumesGoesBackToThePickerAndSavesAndLeaves() {
		Phone phone = Phone.start();
		PuzzleCanvas game = phone.load(1);
		phone.press(new int[] { Phone.SELECT, Phone.SOFT_RIGHT });
		assertTrue(game.pauseMenu);
		phone.press(Phone.SELECT);
		assertFalse("resume", game.pauseMenu);
		assertEquals(1, game.playState);
		// The pause menu's second entry leaves the run for the picker.
		phone.press(new int[] { Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT });
		assertEquals("back to the picker", 0, game.playState);
		phone.press(Phone.SELECT);
		phone.play(game, solution(game));
		backToThePicker(phone, game);
		// The third pause entry leaves for the main menu, and the progress is written on the way
		// out.
		phone.press(new int[] { Phone.SELECT, Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.SELECT });
		assertTrue(phone.current() instanceof MainMenuCanvas);
		assertEquals("record 1 holds the unlocked group and level 1 cleared", 1 | 16,
				new LevelStore().loadProgress()[0]);
	}

	@Test
	public void keyZeroSwitchesBetweenTheLargeAndSmallView() {
		Phone phone = Phone.start();
		PuzzleCanvas game = phone.load(1);
		// KEY_0 toggles between view 0 with 15-px tiles and view 1 with 12-px tiles.
		phone.press(new int[] { Phone.SELECT, Phone.KEY_0 });
		assertEquals(1, game.viewMode);
		assertEquals(12, game.tileSize);
		phone.press(Phone.KEY_0);
		assertEquals(0, game.viewMode);
		assertEquals(15, game.tileSize);
	}
}
