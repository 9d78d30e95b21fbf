/*
 * Checks that launch reaches state 11 and that FIRE opens the main menu. It also checks that
 * getText reads a three-byte offset: index {1, 0, 0} reaches 0x10000, and the text ends at the
 * newline.
 */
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

    @Test
    public void aTextAt64KbOrMoreIsReadFromItsFullThreeByteOffset() throws Exception {
        Object index = get("stringIndex"), data = get("stringData");
        byte[] bigData = new byte[0x10002];
        bigData[0x10000] = 'X';
        bigData[0x10001] = '\n';
        set("stringIndex", new byte[] {1, 0, 0});
        set("stringData", bigData);
        // The finally block restores the canvas's own tables so later texts still read correctly.
        try {
            assertEquals("X", text(0));
        } finally {
            set("stringIndex", index);
            set("stringData", data);
        }
    }
}
