package trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsToTheMainMenuWithItsTexts() throws Exception {
        assertTrue(GameHarness.waitFor(0xFF, 2));
        String[] menu = (String[]) GameHarness.get("commandList");
        assertEquals(6, menu.length);
        for (int i = 0; i < menu.length; i++) {
            assertTrue(menu[i] != null && menu[i].length() > 0);
        }
    }
}
