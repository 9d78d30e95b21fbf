import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends MidletHarness {
    @Test
    public void reachesTitleScreenAndKeyOpensMainMenu() throws Exception {
        assertEquals(11, canvas.state);
        press(FIRE);
        waitForState(3);
        assertEquals("Play", text(0));
    }
}
