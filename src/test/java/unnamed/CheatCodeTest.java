package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtatec.wcp2010.WCP2010;

import org.junit.BeforeClass;
import org.junit.Test;

public class CheatCodeTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
	}

	private static void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			WCP2010.game.keyPressed(keys.charAt(i));
			WCP2010.game.keyReleased(keys.charAt(i));
		}
	}

	@Test
	public void overlayCodesToggleTheirFlags() {
		GameCanvas2.debugFlags = 0;
		type("#7377");
		assertEquals(0x2, GameCanvas2.debugFlags);
		type("#2006");
		assertEquals(0x12, GameCanvas2.debugFlags);
		type("#7468");
		assertEquals(0x1012, GameCanvas2.debugFlags);
		type("#7377#2006#7468");
		assertEquals(0, GameCanvas2.debugFlags);
	}
}
