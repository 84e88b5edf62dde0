/*
 * Tests for the tutorial mode, run through Phone. topic loads mode 2 and opens a topic. In each
 * lesson the text scrolls, a demo plays (helpPhase 1), then the player has a turn (helpPhase 2) or
 * the game waits for select (helpPhase 0). The helpers wait on those fields so that presses land
 * between steps. The tests check the map, cursor, view and text index at each step, and that
 * leaving a lesson at any point lets basic rules start over fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 教学模式 (mode 2): the three tutorials with their demos, and the practice levels. */
public class TutorialTest {

	/** The tutorial topic menu with the cursor on topic (0 basic ... 3 practice) selected. */
	static PuzzleCanvas topic(Phone phone, int topic) {
		PuzzleCanvas game = phone.load(2);
		// The topic menu opens on its first entry, so topic DOWNs select index topic.
		for (int i = 0; i < topic; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.SELECT);
		return game;
	}

	/** Waits until the guide's text has scrolled to its end, then presses select to go on. */
	static void next(Phone phone, final PuzzleCanvas game) {
		waitForText(phone, game);
		phone.press(Phone.SELECT);
	}

	static void waitForText(Phone phone, final PuzzleCanvas game) {
		phone.waitFor("the text to scroll", new Phone.Condition() {
			public boolean holds() {
				// A line is taken as 8 characters and 20 px tall, with two lines visible. A
				// 40-character text has 5 lines and must reach scroll -60; a text of 2 lines or
				// fewer needs no scrolling.
				int lines = game.texts[game.textIndex].length() / 8;
				return lines <= 2 || game.textScroll == -(lines - 2) * 20;
			}
		});
	}

	static void waitForPhase(Phone phone, final PuzzleCanvas game, final int phase) {
		phone.waitFor("help phase " + phase, new Phone.Condition() {
			public boolean holds() {
				return game.helpPhase == phase;
			}
		});
	}

	static void waitForWin(Phone phone, final PuzzleCanvas game) {
		phone.waitFor("the win", new Phone.Condition() {
			public boolean holds() {
				return game.won;
			}
		});
	}

	/** 基本规则 just opened: its cursor demo moves the cursor up and the lesson is not lost. */
	static void basicRulesOpensFresh(Phone phone, final PuzzleCanvas game) {
		next(phone, game);
		next(phone, game);
		phone.waitFor("the demo's first move, or its end", new Phone.Condition() {
			public boolean holds() {
				// The second test ends the wait if the demo finishes without moving the cursor, so
				// the assert that follows fails instead of timing out.
				return game.cursorRow != 3 || game.helpPhase == 0;
			}
		});
		assertEquals("the demo moved the cursor up", 2, game.cursorRow);
		waitForPhase(phone, game, 0);
		assertFalse(game.lost);
	}

	/** From the start cell (3, 3) of map 102 to (4, 4), then the basic demo's path. */
	static final int[] PATH_102 = { Phone.RIGHT, Phone.DOWN, Phone.SELECT, Phone.LEFT, Phone.DOWN,
			Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT, Phone.SELECT };

	@Test
	public void basicRulesDemoWinsMap102AndThePlayerWinsItToo() {
		Phone phone = Phone.start();
		PuzzleCanvas game = topic(phone, 0);
		assertEquals(102, phone.midlet.mapNumber);
		assertEquals(7, game.rows);
		assertEquals(6, game.cols);
		next(phone, game);
		next(phone, game);
		// Two selects through the opening text start the first demo.
		assertEquals("the first demo moves the cursor", 1, game.helpPhase);
		waitForPhase(phone, game, 0);
		next(phone, game);
		assertEquals("the player's turn", 2, game.helpPhase);
		waitForText(phone, game);
		// The player's turn in this lesson is won once the cursor reaches 4, 4.
		phone.play(game, new int[] { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN });
		assertEquals(4, game.cursorCol);
		assertEquals(4, game.cursorRow);
		waitForWin(phone, game);
		waitForPhase(phone, game, 0);
		next(phone, game);
		// Select after the win moves on to text 8 with a fresh, unwon board.
		assertEquals(8, game.textIndex);
		assertFalse(game.won);
		waitForText(phone, game);
		phone.play(game, PATH_102);
		waitForWin(phone, game);
		phone.press(Phone.SELECT);
		assertEquals("the closing tip", 9, game.textIndex);
	}

	@Test
	public void viewSwitchDemoTogglesTheViewAndFourPressesOfKeyZeroGoOn() {
		Phone phone = Phone.start();
		final PuzzleCanvas game = topic(phone, 1);
		assertEquals(110, phone.midlet.mapNumber);
		// The map is wider than the screen at 15 px, so the view switch visibly changes something.
		assertTrue("wider than the 15-px view", game.cols * 15 > game.getWidth());
		next(phone, game);
		phone.waitFor("the demo's small view", new Phone.Condition() {
			public boolean holds() {
				return game.viewMode == 1 && game.tileSize == 12;
			}
		});
		waitForPhase(phone, game, 0);
		assertEquals(0, game.viewMode);
		next(phone, game);
		next(phone, game);
		assertEquals(2, game.helpPhase);
		// In the player's turn each KEY_0 toggles the view. After the fourth press the view is
		// back at 0 and the lesson moves on to text 4.
		phone.press(Phone.KEY_0);
		assertEquals(1, game.viewMode);
		assertEquals(12, game.tileSize);
		phone.press(new int[] { Phone.KEY_0, Phone.KEY_0, Phone.KEY_0 });
		assertEquals(0, game.viewMode);
		assertEquals(4, game.textIndex);
		assertEquals(0, game.helpPhase);
		next(phone, game);
		next(phone, game);
		// The second round must play its demo as well, so the check waits for either the small
		// view or the demo's end.
		phone.waitFor("the second round's small view, or its end", new Phone.Condition() {
			public boolean holds() {
				return game.viewMode == 1 || game.helpPhase == 0;
			}
		});
		assertEquals("the second round plays its demo too", 1, game.viewMode);
	}

	@Test
	public void specialRulesPlaysItsFirstDemoAfterTheViewLessonAndAfterLeavingItsOwnIdle() {
		Phone phone = Phone.start();
		final PuzzleCanvas game = topic(phone, 1);
		next(phone, game);
		waitForPhase(phone, game, 0);
		// Special rules is opened twice, each time after leaving the view lesson or the previous
		// opening. Both times the obstacle demo must move the cursor to column 4, row 1.
		for (int open = 0; open < 2; open++) {
			phone.press(new int[] { Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.SELECT });
			assertEquals(105, phone.midlet.mapNumber);
			phone.waitFor("the demo's idle", new Phone.Condition() {
				public boolean holds() {
					// The demo is idle once demoEnd is set and the cursor has stopped moving.
					return game.demoEnd != 0 && game.moveStep == 0 && !game.moveStarted;
				}
			});
			assertEquals("opening " + open + ": the demo moved the cursor", 4, game.cursorCol);
			assertEquals(1, game.cursorRow);
		}
	}

	@Test
	public void aLessonLeftWhileItsPathTurnsOverLeavesBasicRulesFreshWhenOpened() {
		Phone phone = Phone.start();
		final PuzzleCanvas game = topic(phone, 2);
		waitForPhase(phone, game, 0);
		next(phone, game);
		waitForPhase(phone, game, 0);
		next(phone, game);
		waitForPhase(phone, game, 0);
		next(phone, game);
		assertEquals(110, phone.midlet.mapNumber);
		// The lesson is left while its cards are falling, which is what the later reopenings must
		// recover from.
		phone.waitFor("the cards to fall", new Phone.Condition() {
			public boolean holds() {
				return game.fallFrames > 0;
			}
		});
		phone.press(new int[] { Phone.SOFT_LEFT, Phone.SELECT });
		assertEquals(102, phone.midlet.mapNumber);
		// Round 0 leaves while the path turns over, and round 1 leaves while it sweeps. After
		// each, basic rules must open as new.
		for (int step = 0; step < 2; step++) {
			basicRulesOpensFresh(phone, game);
			next(phone, game);
			waitForText(phone, game);
			phone.play(game, new int[] { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN });
			final boolean sweep = step == 1;
			phone.waitFor("the path to turn over, or to sweep", new Phone.Condition() {
				public boolean holds() {
					if (sweep) {
						return game.sweeping;
					} else {
						return game.swapping;
					}
				}
			});
			phone.press(new int[] { Phone.SOFT_LEFT, Phone.SELECT });
		}
		basicRulesOpensFresh(phone, game);
	}

	@Test
	public void specialRulesDemosMeetObstaclesPortalsRandomCardsAndFallingCards() {
		Phone phone = Phone.start();
		PuzzleCanvas game = topic(phone, 2);
		assertEquals(105, phone.midlet.mapNumber);
		waitForPhase(phone, game, 0);
		// The demo ends with the cursor at column 4, row 1, where the obstacles stopped it.
		assertEquals("obstacles stop the cursor", 4, game.cursorCol);
		assertEquals(1, game.cursorRow);
		next(phone, game);
		assertEquals(106, phone.midlet.mapNumber);
		waitForPhase(phone, game, 0);
		assertEquals("the portal carries the cursor", 3, game.cursorCol);
		assertEquals(1, game.cursorRow);
		next(phone, game);
		assertEquals(107, phone.midlet.mapNumber);
		// Map 107 has random tiles, and its demo must still end in a win.
		assertTrue(game.hasRandomTiles);
		waitForWin(phone, game);
		waitForPhase(phone, game, 0);
		next(phone, game);
		assertEquals(110, phone.midlet.mapNumber);
		waitForWin(phone, game);
		waitForPhase(phone, game, 0);
		next(phone, game);
		assertEquals("the closing tip", 4, game.textIndex);
	}

	@Test
	public void practiceLevelIsPickedPlayedAndPausedBackToThePicker() {
		Phone phone = Phone.start();
		final PuzzleCanvas game = topic(phone, 3);
		// helpState 4 is the practice picker, starting on map 101, and 5 is a practice level being
		// played.
		assertEquals(4, game.helpState);
		assertEquals(101, phone.midlet.mapNumber);
		phone.press(new int[] { Phone.RIGHT, Phone.SELECT });
		assertEquals(5, game.helpState);
		assertEquals(102, phone.midlet.mapNumber);
		phone.play(game, PATH_102);
		waitForWin(phone, game);
		// After a win, practice returns to the picker by itself.
		phone.waitFor("the practice picker", new Phone.Condition() {
			public boolean holds() {
				return game.helpState == 4;
			}
		});
		// A new level is started and paused, and the second pause entry returns to the picker with
		// the pause menu closed.
		phone.press(new int[] { Phone.SELECT, Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT });
		assertEquals(4, game.helpState);
		assertFalse(game.pauseMenu);
	}
}
