/*
 * Builds the game canvas through GameHarness and checks that it starts in state 2 with six
 * main-menu texts, none null or empty.
 */
package trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsToTheMainMenuWithItsTexts() throws Exception {
        GameHarness.canvas();
        assertEquals(2, GameHarness.startState);
        String[] menu = (String[]) GameHarness.get("mainMenuItems");
        assertEquals(6, menu.length);
        for (int i = 0; i < menu.length; i++) {
            assertTrue(menu[i] != null && menu[i].length() > 0);
        }
    }
}
