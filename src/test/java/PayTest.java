/*
 * Tests for the pay prompt that the menu shows before a mode not yet bought. choose starts a fresh
 * midlet, reveals the menu and selects a mode. prompt waits until the prompt's text names that
 * mode. The tests then send, go back or scroll, and check purchaseFlags in memory and after
 * Phone.restart, which also turns message acceptance off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PayTest {

	/** From a fresh start, picks menu item index (0 教学模式 ... 3 编辑模式) with the cursor on 1. */
	static Phone choose(int index) {
		Phone phone = Phone.start();
		// This DOWN only reveals the menu; the loop moves from item 1 to the index, so 3 takes two
		// more DOWNs.
		phone.press(Phone.DOWN);
		for (int i = 1; i < index; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.SELECT);
		return phone;
	}

	/** Waits for the pay prompt to lay out its text, which names the chosen mode. */
	static PayPromptCanvas prompt(final Phone phone, final String modeName) {
		// Checking the current screen alone is not enough, because the text is laid out after the
		// screen appears.
		phone.waitFor("the prompt for " + modeName, new Phone.Condition() {
			public boolean holds() {
				return phone.current() instanceof PayPromptCanvas
						&& phone.midlet.lastText.indexOf(modeName) >= 0;
			}
		});
		return (PayPromptCanvas) phone.current();
	}

	@Test
	public void anUnpaidSendKeepsThePromptAndTheFlags() {
		Phone phone = choose(1);
		PayPromptCanvas pay = prompt(phone, "迷图模式");
		// No message is accepted here, so the send must leave the flags at 1, both in memory and
		// in storage.
		phone.press(new int[] { Phone.SOFT_RIGHT, Phone.SELECT });
		assertSame(pay, phone.current());
		assertEquals(1, phone.midlet.purchaseFlags);
		assertEquals(1, Phone.restart().midlet.purchaseFlags);
	}

	@Test
	public void theLeftSoftKeyGoesBackToTheMenu() {
		Phone phone = choose(1);
		prompt(phone, "迷图模式");
		phone.press(Phone.SOFT_LEFT);
		assertTrue(phone.current() instanceof MainMenuCanvas);
	}

	@Test
	public void upAndDownScrollThePromptsText() {
		Phone phone = choose(3);
		prompt(phone, "编辑模式");
		GameMidlet midlet = phone.midlet;
		assertTrue("the whole text fits one page", midlet.textLines.length <= midlet.linesPerPage);
		phone.press(Phone.DOWN);
		assertEquals("no scrolling past the last line", 0, midlet.scrollOffset);
		// The offset is set by hand, since this text is too short to scroll. UP then lowers it by
		// one, from 2 to 1.
		midlet.scrollOffset = 2; // as a longer text scrolled down
		phone.press(Phone.UP);
		assertEquals(1, midlet.scrollOffset);
	}

	@Test
	public void anAcceptedSendUnlocksSavesAndStartsTheMode() {
		final Phone phone = choose(1);
		prompt(phone, "迷图模式");
		// With acceptance on, the SOFT2 button's send sets bit 1, giving 3, and the mode starts.
		org.microemu.cldc.sms.Connection.setAccepting(true);
		phone.press(Phone.deviceKey("SOFT2"));
		assertEquals(1 | 2, phone.midlet.purchaseFlags);
		phone.waitFor("the maze mode", new Phone.Condition() {
			public boolean holds() {
				return phone.current() instanceof PuzzleCanvas;
			}
		});
		assertEquals(1, phone.midlet.mode);
		assertEquals("a new run reads the flags back", 1 | 2, Phone.restart().midlet.purchaseFlags);
	}

	@Test
	public void aFirstRunStoresBitZeroOnlySoTimedAndEditorModesAskToPay() {
		Phone phone = choose(2);
		prompt(phone, "计时模式");
		assertEquals(1, phone.midlet.purchaseFlags);
		// A first run stores flags 1, so timed and editor modes both show the prompt.
		assertEquals(1, new Prefs().loadFlags());
		phone.press(new int[] { Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT });
		prompt(phone, "编辑模式");
	}
}
