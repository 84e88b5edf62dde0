/*
 * Tests for the map editor, run on the real game through Phone, which presses keys and waits for
 * the display to finish handling each one. Each test loads mode 4 and walks the editor's menus by
 * key, then reads PuzzleCanvas fields such as editorState, grid and the confirm flags, and the
 * midlet's slotPresent and customMaps. The static helpers must be called from the editor's menu.
 * saveNewMap and saveRandomCardMap build a map and save it. playsToAWin plays the challenge that
 * saveRandomCardMap leads into. Phone.restart keeps the record stores, so tests use it to check
 * what a save or a delete left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 编辑模式 (mode 4): new maps, viewing, challenging and deleting the ten saved maps. */
public class EditorTest {

	/**
	 * From the editor's menu, makes a new map of four columns and the given rows in the slot (0-9)
	 * and saves it; each inner row is 6 5. Ends on the editor's menu.
	 */
	static void saveNewMap(Phone phone, PuzzleCanvas game, int slot, int rows) {
		// Select on the menu's first entry opens the slot picker, where each RIGHT moves one slot
		// on.
		phone.press(Phone.SELECT);
		for (int i = 0; i < slot; i++) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.SELECT);
		// The size choice opens at three rows and each RIGHT adds one row at once, so rows 3 needs
		// no press and rows 4 needs one.
		for (int i = 3; i < rows; i++) {
			phone.press(Phone.RIGHT);
		}
		// The two selects leave the size choice for the grid, and the right soft key asks whether
		// to save.
		phone.press(new int[] { Phone.SELECT, Phone.SELECT, Phone.SOFT_RIGHT });
		assertTrue(game.saveConfirm);
		// Select answers yes and leaves the editor in state 2; the left soft key then returns to
		// the menu, state 0.
		phone.press(new int[] { Phone.SELECT, Phone.SOFT_LEFT });
		assertTrue(phone.midlet.slotPresent[slot]);
		assertEquals(0, game.editorState);
	}

	/**
	 * From the editor's menu, saves a map of one inner row 6 7 5 in the slot (0-9) and opens the
	 * challenge picker on slot 1.
	 */
	static void saveRandomCardMap(Phone phone, int slot) {
		phone.press(Phone.SELECT);
		for (int i = 0; i < slot; i++) {
			phone.press(Phone.RIGHT);
		}
		// Starting from three rows by four columns, DOWN then RIGHT adds a column, giving 3 by 5:
		// one inner row of three cells. The following selects edit it, and the right soft key and
		// select save it.
		phone.press(new int[] { Phone.SELECT, Phone.DOWN, Phone.RIGHT, Phone.SELECT, Phone.SELECT, Phone.SELECT,
				Phone.SELECT, Phone.SOFT_RIGHT, Phone.SELECT });
		assertEquals("the inner row reads 6 7 5", 7, phone.midlet.customMaps[slot][1][2]);
		// Back on the menu, two DOWNs reach the third entry, which opens the challenge picker.
		phone.press(new int[] { Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.SELECT });
	}

	/**
	 * In a challenge of that map, traces the path over the whole row and answers whether it is
	 * won once the result shows.
	 */
	static boolean playsToAWin(Phone phone, final PuzzleCanvas game) {
		// State 9 is a running challenge.
		assertEquals(9, game.editorState);
		phone.play(game, new int[] { Phone.LEFT, Phone.SELECT, Phone.UP, Phone.SELECT });
		// Either flag ends the wait, so a loss returns false instead of timing out.
		phone.waitFor("the result", new Phone.Condition() {
			public boolean holds() {
				return game.won || game.lost;
			}
		});
		return game.won;
	}

	@Test
	public void aNewMapIsSizedResizedEditedAndSavedOnYes() {
		Phone phone = Phone.start();
		PuzzleCanvas game = phone.load(4);
		// Two selects from the menu: the slot picker, then the size choice for slot 0.
		phone.press(new int[] { Phone.SELECT, Phone.SELECT });
		assertEquals("the size choice", 1, game.editorState);
		// From 3 by 4, one row and one column are added.
		phone.press(new int[] { Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.SELECT });
		assertEquals(4, game.rows);
		assertEquals(5, game.cols);
		// The grid ends 5 by 6, so its walls belong on row 4 and column 5. Column 6 lies past the
		// right wall and must read 0.
		phone.press(new int[] { Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.LEFT });
		assertEquals(5, game.rows);
		assertEquals(6, game.cols);
		assertEquals("the bottom wall moved down", 1, game.grid[4][2]);
		assertEquals("the last inner row grew by a copy", 5, game.grid[3][2]);
		assertEquals("the right wall moved back", 1, game.grid[2][5]);
		assertEquals(0, game.grid[2][6]);
		// Select enters the grid; state 7 is the edit grid.
		phone.press(new int[] { Phone.SELECT, Phone.UP, Phone.SELECT });
		assertEquals(7, game.editorState);
		assertEquals("select cycles the cell", 6, game.grid[1][3]);
		phone.press(Phone.SOFT_RIGHT);
		assertTrue(game.saveConfirm);
		phone.press(Phone.SELECT);
		assertEquals(2, game.editorState);
		assertTrue(phone.midlet.slotPresent[0]);
		// A new midlet reads the saved maps back from the record stores.
		GameMidlet next = Phone.restart().midlet;
		assertTrue("record 2 holds the map", next.slotPresent[0]);
		assertEquals(6, next.customMaps[0][1][3]);
		// Cell 4,5 is the corner wall of the 5 by 6 map, and row 5 lies past it, so it must read
		// 0.
		assertEquals(1, next.customMaps[0][4][5]);
		assertEquals(0, next.customMaps[0][5][0]);
	}

	@Test
	public void aMapWithARowThatAlreadyMatchesIsRefused() {
		Phone phone = Phone.start();
		PuzzleCanvas game = phone.load(4);
		phone.press(new int[] { Phone.SELECT, Phone.SELECT, Phone.SELECT, Phone.SELECT });
		assertEquals(7, game.editorState);
		// The select cycles the cell left of the cursor, so the inner row no longer needs any
		// change and the save is refused.
		phone.press(new int[] { Phone.LEFT, Phone.SELECT });
		assertEquals("6 becomes a random card, so the row reads 7 5", 7, game.grid[1][1]);
		phone.press(Phone.SOFT_RIGHT);
		assertTrue("地图不符合要求", game.invalidConfirm);
		assertFalse(game.saveConfirm);
		// RIGHT moves the prompt's choice to 否, and select keeps the map open for editing.
		phone.press(new int[] { Phone.RIGHT, Phone.SELECT });
		assertFalse("否 keeps editing", game.invalidConfirm);
		assertEquals(7, game.editorState);
		// A second refusal, answered with LEFT to 是, drops the map, and slot 0 stays empty.
		phone.press(new int[] { Phone.SOFT_RIGHT, Phone.LEFT, Phone.SELECT });
		assertEquals("是 leaves without saving", 2, game.editorState);
		assertFalse(phone.midlet.slotPresent[0]);
	}

	@Test
	public void aSavedMapIsViewed() {
		Phone phone = Phone.start();
		PuzzleCanvas game = phone.load(4);
		saveNewMap(phone, game, 0, 3);
		// The second menu entry opens the view picker, and select shows slot 0 in state 8.
		phone.press(new int[] { Phone.DOWN, Phone.SELECT, Phone.SELECT });
		assertEquals(8, game.editorState);
		assertEquals(3, game.rows);
		assertEquals(4, game.cols);
		// The left soft key steps back one level at a time: to the picker (state 4), then to the
		// menu.
		phone.press(Phone.SOFT_LEFT);
		assertEquals(4, game.editorState);
		phone.press(Phone.SOFT_LEFT);
		assertEquals(0, game.editorState);
	}

	@Test
	public void aSavedMapIsChallengedWithItsPauseMenu() {
		Phone phone = Phone.start();
		final PuzzleCanvas game = phone.load(4);
		// Slot 0, saved last, has three rows and slot 1 has four, so the two can be told apart.
		saveNewMap(phone, game, 1, 4);
		saveNewMap(phone, game, 0, 3);
		// The third entry opens the challenge picker, and RIGHT then select starts slot 1.
		phone.press(new int[] { Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.RIGHT, Phone.SELECT });
		assertEquals(9, game.editorState);
		// On the pause menu, the first entry resumes and the second returns to the picker.
		phone.press(new int[] { Phone.SOFT_RIGHT, Phone.SELECT });
		assertFalse("resume", game.pauseMenu);
		assertEquals(9, game.editorState);
		phone.press(new int[] { Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT });
		assertEquals("back to the challenge picker", 5, game.editorState);
		// In slot 1's four-row map, row 2 is an inner row that holds 6. In slot 0's three-row map,
		// row 2 is the bottom wall, so it reads 1.
		assertEquals("it shows the map just played, not the one last edited", 6, game.grid[2][1]);
		phone.press(Phone.SELECT);
		phone.play(game, new int[] { Phone.SELECT, Phone.UP, Phone.SELECT });
		phone.waitFor("the win", new Phone.Condition() {
			public boolean holds() {
				return game.won;
			}
		});
		// After a win, the game returns to the picker by itself.
		phone.waitFor("the challenge picker", new Phone.Condition() {
			public boolean holds() {
				return game.editorState == 5;
			}
		});
		// A new challenge is started and paused, and the third pause entry leaves for the main
		// menu.
		phone.press(new int[] { Phone.SELECT, Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.SELECT });
		assertTrue(phone.current() instanceof MainMenuCanvas);
	}

	@Test
	public void backFromAPickerTheMenuSelectsTheEntryItCameFrom() {
		Phone phone = Phone.start();
		PuzzleCanvas game = phone.load(4);
		// Six RIGHTs move the picker to slot 7 before leaving it.
		phone.press(new int[] { Phone.DOWN, Phone.DOWN, Phone.SELECT });
		for (int i = 0; i < 6; i++) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.SOFT_LEFT);
		assertEquals(0, game.editorState);
		assertEquals("挑战谜图 is highlighted", 2, game.menuIndex);
		// If the picker's slot had stayed in menuIndex, this select would start slot 7.
		phone.press(Phone.SELECT);
		assertEquals("the challenge picker, not a challenge of slot 7", 5, game.editorState);
		// DOWN to the next entry and select must still reach state 6.
		phone.press(new int[] { Phone.SOFT_LEFT, Phone.DOWN, Phone.SELECT });
		assertEquals("the game still answers keys", 6, game.editorState);
	}

	@Test
	public void theSizeChoiceStartsOnItsFirstLineAndThePickerEditsTheSlotItShows() {
		Phone phone = Phone.start();
		PuzzleCanvas game = phone.load(4);
		// Four RIGHTs pick slot 5, which is index 4.
		phone.press(new int[] { Phone.SELECT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT });
		assertEquals(1, game.editorState);
		phone.press(Phone.RIGHT);
		assertEquals("RIGHT adds a row at once", 4, game.editRows);
		// This select must reopen slot 5, not the first slot.
		phone.press(new int[] { Phone.DOWN, Phone.SOFT_LEFT, Phone.SELECT });
		assertEquals("back from the size choice, select opens slot 5 again", 4, game.editSlot);
		phone.press(new int[] { Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.LEFT, Phone.SELECT, Phone.SOFT_RIGHT });
		assertTrue(game.invalidConfirm);
		// 是 on the refused map returns to the size choice with the same slot.
		phone.press(new int[] { Phone.SELECT, Phone.SELECT });
		assertEquals("after 是 on a refused map", 1, game.editorState);
		assertEquals(4, game.editSlot);
		phone.press(new int[] { Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.SOFT_RIGHT, Phone.SELECT });
		assertTrue(phone.midlet.slotPresent[4]);
		// Once a map is saved, select on the menu goes straight to editing slot 5 (state 7).
		phone.press(Phone.SELECT);
		assertEquals("after saving, select edits slot 5", 7, game.editorState);
		assertEquals(4, game.editSlot);
	}

	@Test
	public void aMapWithARandomCardIsWonTwiceWithTheSamePath() {
		Phone phone = Phone.start();
		final PuzzleCanvas game = phone.load(4);
		saveRandomCardMap(phone, 0);
		// The same path must win both times, so the random card has to resolve the same way each
		// time the challenge starts.
		for (int round = 0; round < 2; round++) {
			phone.press(Phone.SELECT);
			assertTrue("round " + round + ": the 7 turns to 5", playsToAWin(phone, game));
			phone.waitFor("the challenge picker", new Phone.Condition() {
				public boolean holds() {
					return game.editorState == 5;
				}
			});
		}
	}

	@Test
	public void aMapWithARandomCardReachedByHoldingRightIsWon() {
		Phone phone = Phone.start();
		final PuzzleCanvas game = phone.load(4);
		saveRandomCardMap(phone, 9);
		// The key is pressed but not released, so the display's key repeat moves the picker up to
		// index 9.
		phone.displayAccess().keyPressed(Phone.RIGHT);
		phone.waitFor("the held key to repeat up to slot 10", new Phone.Condition() {
			public boolean holds() {
				return game.menuIndex == 9;
			}
		});
		// Released only after index 9 is reached; the press then starts the challenge from the
		// tenth slot.
		phone.displayAccess().keyReleased(Phone.RIGHT);
		phone.press(Phone.SELECT);
		assertTrue("the 7 turns to 5", playsToAWin(phone, game));
	}

	@Test
	public void aMapIsDeletedBySelectingTwiceAndYes() {
		Phone phone = Phone.start();
		PuzzleCanvas game = phone.load(4);
		saveNewMap(phone, game, 0, 3);
		// The fourth entry opens the delete picker, and select on slot 0 asks for confirmation.
		phone.press(new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT });
		assertTrue(game.deleteConfirm);
		// RIGHT then select answers 否.
		phone.press(new int[] { Phone.RIGHT, Phone.SELECT });
		assertTrue("否 keeps the map", phone.midlet.slotPresent[0]);
		// The second request is answered with LEFT to 是.
		phone.press(new int[] { Phone.SELECT, Phone.LEFT, Phone.SELECT });
		assertFalse(phone.midlet.slotPresent[0]);
		assertFalse("record 2 no longer holds it", Phone.restart().midlet.slotPresent[0]);
	}
}
