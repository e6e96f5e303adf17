/*
 * Checks InputUtil's key mapping. The negative device codes and the digits 2, 8, 4, 6 and 5 count
 * as the directions and select, -6 counts as OK, and -7 and -8 count as back. A pressed key can be
 * taken only once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputUtilTest {

    @Test
    public void directionsSoftKeysAndTheLastKey() throws Exception {
        GameHost.start();
        GameHost.waitForScreen(GameHost.LANGUAGES);
        assertTrue(InputUtil.isUp(-1) && InputUtil.isUp('2') && !InputUtil.isUp(-2));
        assertTrue(InputUtil.isDown(-2) && InputUtil.isDown('8') && !InputUtil.isDown(-1));
        assertTrue(InputUtil.isLeft(-3) && InputUtil.isLeft('4') && !InputUtil.isLeft(-4));
        assertTrue(InputUtil.isRight(-4) && InputUtil.isRight('6') && !InputUtil.isRight(-3));
        assertTrue(InputUtil.isSelect(-5) && InputUtil.isSelect('5') && !InputUtil.isSelect(-6));
        assertTrue(InputUtil.isOk(-6) && !InputUtil.isOk(-7) && !InputUtil.isOk(-5));
        assertTrue(InputUtil.isBack(-7) && InputUtil.isBack(-8) && !InputUtil.isBack(-6));
        // Other digits, the star key and code 0 match no direction and no select.
        assertFalse(InputUtil.isUp('1') || InputUtil.isSelect('*') || InputUtil.isSelect(0));

        InputUtil.pressKey(-3);
        // takeKey returns the pending key and clears it, so the second call gives 0.
        assertEquals(-3, InputUtil.takeKey());
        assertEquals(0, InputUtil.takeKey());
    }
}
