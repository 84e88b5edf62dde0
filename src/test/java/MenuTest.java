/*
 * Tests for the main menu and the screens it opens, run through Phone. Each test starts a fresh
 * midlet, and most reveal the menu with one DOWN through menu(). From there they move the cursor
 * by counted UP or DOWN presses over the nine wrapping items, starting from item 1. The tests then
 * read the menu's fields, the midlet's flags, the current screen or the painted pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest {

	/** Starts the game and reveals the menu; the cursor is on item 1, 迷图模式. */
	static Phone menu() {
		Phone phone = Phone.start();
		// The first key only reveals the menu and leaves the cursor where it is.
		phone.press(Phone.DOWN);
		return phone;
	}

	@Test
	public void splashHandsOverToThePaintedMenuAndTheFirstKeyRevealsIt() {
		final Phone phone = Phone.start();
		GameMidlet midlet = phone.midlet;
		phone.waitFor("the menu to paint over the white splash", new Phone.Condition() {
			public boolean holds() {
				// The check looks for black at 5,5, which only appears once the menu has painted
				// over the splash.
				return phone.pixel(5, 5) == 0;
			}
		});
		assertFalse(midlet.menuShown);
		phone.press(Phone.DOWN);
		assertTrue(midlet.menuShown);
		assertNull(midlet.pressKeyImage);
		assertEquals("the revealing key moves nothing", 1, ((MainMenuCanvas) phone.current()).selectedIndex);
	}

	@Test
	public void upAndDownWrapOverTheNineItems() {
		Phone phone = menu();
		MainMenuCanvas menu = (MainMenuCanvas) phone.current();
		// From item 1, two UPs wrap past 0 to item 8. The neighbours kept for drawing are 7 and 0.
		phone.press(new int[] { Phone.UP, Phone.UP });
		assertEquals(8, menu.selectedIndex);
		assertEquals(7, menu.prevIndex);
		assertEquals(0, menu.nextIndex);
		phone.press(Phone.DOWN);
		assertEquals(0, menu.selectedIndex);
		assertEquals(8, menu.prevIndex);
		assertEquals(1, menu.nextIndex);
	}

	@Test
	public void itemFiveTogglesTheSoundAndItsLabelAndStopsTheMusic() {
		Phone phone = menu();
		MainMenuCanvas menu = (MainMenuCanvas) phone.current();
		// Four DOWNs from item 1 reach item 5. Select turns sound off, swaps the label and closes
		// the music player.
		phone.press(new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT });
		assertFalse(GameMidlet.soundEnabled);
		assertSame(menu.soundOffText, menu.soundLabel);
		assertEquals(Player.CLOSED, GameMidlet.musicPlayer.getState());
		// The right soft key turns sound back on, and the menu stays the current screen.
		phone.press(Phone.SOFT_RIGHT);
		assertTrue(GameMidlet.soundEnabled);
		assertSame(menu.soundOnText, menu.soundLabel);
		assertSame("the sound item does not leave the menu", menu, phone.current());
	}

	@Test
	public void helpPagesTurnAndScrollAndTheLeftSoftKeyGoesBack() {
		Phone phone = menu();
		// Three DOWNs reach item 4, which opens help (view mode 1).
		phone.press(new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT });
		HelpCanvas help = (HelpCanvas) phone.current();
		assertEquals(1, help.viewMode);
		phone.press(Phone.RIGHT);
		assertEquals(2, phone.field(help, "subPage"));
		phone.press(Phone.RIGHT);
		assertEquals("pages wrap", 1, phone.field(help, "subPage"));
		// Two DOWNs stop at offset 60; a further DOWN would not scroll on.
		phone.press(new int[] { Phone.DOWN, Phone.DOWN });
		assertEquals("the scroll stops at its second position", 60, phone.field(help, "scrollOffset"));
		phone.press(Phone.LEFT);
		assertEquals(2, phone.field(help, "subPage"));
		assertEquals("a new page starts at its top", 0, phone.field(help, "scrollOffset"));
		// DOWN then UP brings the offset back to 0.
		phone.press(new int[] { Phone.DOWN, Phone.UP });
		assertEquals(0, phone.field(help, "scrollOffset"));
		phone.press(Phone.SOFT_LEFT);
		assertTrue(phone.current() instanceof MainMenuCanvas);
		assertFalse("back on the menu, the press-key prompt shows again", phone.midlet.menuShown);
		// The first DOWN only reveals the menu again, and the second moves the cursor from 4 to 5.
		phone.press(new int[] { Phone.DOWN, Phone.DOWN });
		assertEquals("the menu's keys work again", 5, ((MainMenuCanvas) phone.current()).selectedIndex);
	}

	@Test
	public void aboutShowsTheAboutPageAndGoesBack() {
		Phone phone = menu();
		// Three UPs from item 1 wrap to item 7, which shows the about page (view mode 0).
		phone.press(new int[] { Phone.UP, Phone.UP, Phone.UP, Phone.SELECT });
		HelpCanvas about = (HelpCanvas) phone.current();
		assertEquals(0, about.viewMode);
		// The key code comes from the emulated device's SOFT1 button instead of the constant used
		// elsewhere.
		phone.press(Phone.deviceKey("SOFT1"));
		assertTrue(phone.current() instanceof MainMenuCanvas);
	}

	@Test
	public void moreDownloadsHandsTheRequestToTheHostAndTheMenuStaysUsable() {
		// The listener keeps only host messages that carry the download address, so the test can
		// tell when the request has left the midlet.
		final Vector requests = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				if (text.indexOf("http://wap.mobilegames.example") >= 0) {
					requests.addElement(text);
				}
			}
		});
		Phone phone = menu();
		MainMenuCanvas menu = (MainMenuCanvas) phone.current();
		// Four UPs from item 1 wrap to item 6.
		phone.press(new int[] { Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.SELECT });
		phone.waitFor("the host to get the request", new Phone.Condition() {
			public boolean holds() {
				return !requests.isEmpty();
			}
		});
		assertSame(menu, phone.current());
		phone.press(Phone.DOWN);
		assertEquals(7, menu.selectedIndex);
	}

	@Test
	public void exitEndsTheMidlet() {
		final Phone phone = menu();
		// Two UPs from item 1 wrap to item 8, the exit.
		phone.press(new int[] { Phone.UP, Phone.UP });
		// no barrier: the display of the ended MIDlet runs no more events
		phone.displayAccess().keyPressed(Phone.SELECT);
		// The check runs on the test thread, since waitFor would need the ended display to run an
		// event.
		Phone.poll("the MIDlet to end", new Phone.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != phone.midlet;
			}
		});
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void tutorialModeLoadsIntoThePuzzleCanvas() {
		final Phone phone = menu();
		// UP from item 1 reaches item 0. The loading canvas shows first, then the puzzle canvas
		// replaces it in mode 2.
		phone.press(new int[] { Phone.UP, Phone.SELECT });
		assertTrue(phone.current() instanceof LoadingCanvas);
		phone.waitFor("the puzzle canvas", new Phone.Condition() {
			public boolean holds() {
				return phone.current() instanceof PuzzleCanvas;
			}
		});
		assertEquals(2, phone.midlet.mode);
		assertSame(phone.midlet.puzzleCanvas, phone.current());
		assertTrue(phone.midlet.menuShown);
	}
}
