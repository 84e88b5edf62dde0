import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: the real GameMidlet in MicroEmulator's headless emulator, driven by key codes as
 * a phone sends them. Keys go through the display's event queue; barrier() waits until every
 * queued event has run.
 */
public class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
	static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, KEY_0 = 48;
	static final long TIMEOUT = 60000;

	static boolean started;

	GameMidlet midlet;

	/** A condition to wait on. */
	interface Condition {
		boolean holds();
	}

	/** Starts a fresh GameMidlet on empty record stores and waits for the main menu. */
	static Phone start() {
		if (started) {
			((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
		}
		return restart();
	}

	/** Starts a new GameMidlet, keeping the record stores, as a phone does on the next run. */
	static Phone restart() {
		GameMidlet.soundEnabled = true;
		org.microemu.cldc.sms.Connection.setAccepting(false);
		if (!started) {
			started = true;
			Headless.main(new String[] { "--device", "org/microemu/device/default/softkeys.xml",
					"--appclassloader", "system", "GameMidlet" });
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		final Phone phone = new Phone();
		phone.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		phone.waitFor("the main menu", new Condition() {
			public boolean holds() {
				return phone.current() instanceof MainMenuCanvas;
			}
		});
		return phone;
	}

	/**
	 * Starts a game mode as the menu does once its purchase check has passed: the "loading"
	 * command with the mode set. Returns the game canvas.
	 */
	PuzzleCanvas load(final int mode) {
		midlet.display.callSerially(new Runnable() {
			public void run() {
				midlet.mode = mode;
				midlet.changeScreen(midlet, null, "loading");
			}
		});
		waitFor("the game canvas", new Condition() {
			public boolean holds() {
				return current() instanceof PuzzleCanvas;
			}
		});
		return (PuzzleCanvas) current();
	}

	/**
	 * Presses each key once the cursor of the game canvas stands still, as a player would.
	 */
	void play(final PuzzleCanvas game, int[] keys) {
		final Condition still = new Condition() {
			public boolean holds() {
				return game.moveStep == 0 && !game.moveStarted && game.portalFrames == 0;
			}
		};
		for (int i = 0; i < keys.length; i++) {
			waitFor("the cursor to stand still", still);
			press(keys[i]);
		}
	}

	/** Evaluates the condition on the event thread, between two events. */
	boolean betweenEvents(final Condition condition) {
		final boolean[] result = new boolean[2];
		midlet.display.callSerially(new Runnable() {
			public void run() {
				result[0] = condition.holds();
				result[1] = true;
			}
		});
		poll("the event queue", new Condition() {
			public boolean holds() {
				return result[1];
			}
		});
		return result[0];
	}

	Displayable current() {
		return midlet.display.getCurrent();
	}

	DisplayAccess displayAccess() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases each key in turn, waiting until the current screen has handled it. */
	void press(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			displayAccess().keyPressed(keys[i]);
			displayAccess().keyReleased(keys[i]);
			barrier();
		}
	}

	void press(int key) {
		press(new int[] { key });
	}

	/** Waits until the events queued so far, keys and paints, have run. */
	void barrier() {
		betweenEvents(new Condition() {
			public boolean holds() {
				return true;
			}
		});
	}

	/** Waits until the condition holds between two events of the game's display. */
	void waitFor(String what, final Condition condition) {
		poll(what, new Condition() {
			public boolean holds() {
				return betweenEvents(condition);
			}
		});
	}

	/** Waits until the condition holds, checked from this thread. */
	static void poll(String what, Condition condition) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.yield();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A field of a screen that the screen keeps private. */
	Object field(Object screen, String name) {
		try {
			java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(screen);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The key code that a button of the emulated device sends, as a user pressing it. */
	static int deviceKey(String button) {
		for (java.util.Iterator it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext();) {
			J2SEButton candidate = (J2SEButton) it.next();
			if (candidate.getName().equals(button)) {
				return candidate.getKeyCode();
			}
		}
		throw new AssertionError("no button " + button);
	}

	/** The colour last painted at x, y of the screen, as 0xRRGGBB. */
	int pixel(int x, int y) {
		int[] rgb = new int[1];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
				.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
