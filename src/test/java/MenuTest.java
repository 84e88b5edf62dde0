import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void splashHandsOverToThePaintedMenuAndTheFirstKeyRevealsIt() {
		final Phone phone = Phone.start();
		final GameMidlet midlet = phone.midlet;
		phone.waitFor("the menu to paint", new Phone.Condition() {
			public boolean holds() {
				return phone.pixel(5, 5) == 0;
			}
		});
		assertFalse(midlet.menuShown);
		phone.press(Phone.DOWN);
		assertTrue(midlet.menuShown);
		assertNull(midlet.firstImage);
		assertEquals("the revealing key moves nothing", 1, ((MainMenuCanvas) phone.current()).selectedIndex);
	}
}
