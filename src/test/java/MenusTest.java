/*
 * Walks the main menu, sound, help and quit screens by key presses, checking canvas states,
 * highlights, scroll offsets and the music player. The static helpers menu, choose, soundLabel and
 * toMainMenu are also used by GameMenuTest and QuitTest. Tests run in name order, and each begins
 * with toMainMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus as a player uses them; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends MidletHarness {
    /**
     * Reads the canvas's named MenuScreen field by reflection.
     */
    static MenuScreen menu(String name) throws Exception {
        return (MenuScreen) get(name);
    }

    /** Moves the highlight of the shown menu down to the item and selects it. */
    static void choose(String menuName, int item) throws Exception {
        // This only presses DOWN, so reaching an item above the highlight relies on the menu
        // wrapping. The item must exist or the loop never ends.
        while (menu(menuName).selectedIndex != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Entry 0 of the sound menu's private itemLabels is the music on/off label compared in the
     * tests.
     */
    static String soundLabel() throws Exception {
        return ((String[]) field(menu("soundMenu"), "itemLabels"))[0];
    }

    static void toMainMenu() throws Exception {
        // State 11 occurs at launch, and FIRE leaves it. From any other state the wait then fails
        // unless the game is already on the main menu (state 3).
        if (canvas.state == 11) {
            press(FIRE);
        }
        waitForState(3);
    }

    @Test
    public void a_mainMenuWrapsAndOpensEachScreen() throws Exception {
        toMainMenu();
        // The menu has five items: UP from 0 wraps to 4, and DOWN from 4 wraps back to 0.
        press(UP);
        assertEquals(4, menu("mainMenu").selectedIndex);
        press(DOWN);
        assertEquals(0, menu("mainMenu").selectedIndex);
        // Items 0 to 4 open states 5, 6, 7, 8 and 4. Item 4 is the quit prompt, answered with No;
        // the other screens close with the right soft key.
        int[] screens = {5, 6, 7, 8, 4};
        for (int item = 0; item < screens.length; item++) {
            choose("mainMenu", item);
            assertEquals(screens[item], canvas.state);
            if (item == 4) {
                choose("quitMenu", 0); // No
            } else {
                press(SOFT_RIGHT);
            }
            assertEquals(3, canvas.state);
        }
        // On the main menu the right soft key also opens the quit prompt (state 4), and pressing
        // it again there returns to state 3.
        press(SOFT_RIGHT);
        assertEquals(4, canvas.state);
        press(SOFT_RIGHT);
        assertEquals(3, canvas.state);
    }

    @Test
    public void b_soundTogglesTheLabelAndTheMusic() throws Exception {
        toMainMenu();
        choose("mainMenu", 1);
        assertEquals(Player.STARTED, MidiPlayer.player.getState());
        // Keeps the playing Player so it can be checked as closed after turning the music off.
        Player playing = MidiPlayer.player;
        // Each FIRE toggles the music. Off closes the player, clears MidiPlayer.player and ends
        // the label with text 26; on starts a new player and ends it with text 25.
        press(FIRE);
        assertFalse((Boolean) get("musicOn"));
        assertEquals(text(23) + text(26), soundLabel());
        assertNull(MidiPlayer.player);
        assertEquals(Player.CLOSED, playing.getState());
        press(FIRE);
        assertEquals(text(23) + text(25), soundLabel());
        assertEquals(Player.STARTED, MidiPlayer.player.getState());
        press(SOFT_RIGHT);
        assertEquals(3, canvas.state);
        // A missing resource makes loadAndRealize return false. The finally block restores the
        // real path so later loads still work.
        MidiPlayer.resourcePath = "/Data/missing.dat";
        try {
            assertFalse(MidiPlayer.loadAndRealize()); // a missing music file is a failed load
        } finally {
            MidiPlayer.resourcePath = "/Data/midi0.dat";
        }
    }

    @Test
    public void c_helpScrollsAndStopsAtItsEnds() throws Exception {
        toMainMenu();
        choose("mainMenu", 3);
        MenuScreen help = menu("helpMenu");
        // UP at the top keeps offset 0. DOWN is pressed until the offset stops changing, which
        // finds the bottom.
        press(UP);
        assertEquals(0, help.scrollOffset);
        int last = -1;
        while (help.scrollOffset != last) {
            last = help.scrollOffset;
            press(DOWN);
        }
        // A bottom offset above 0 shows the help is taller than the screen; one UP then moves back
        // exactly one step.
        assertTrue(last > 0);
        press(UP);
        assertEquals(last - 1, help.scrollOffset);
        press(SOFT_RIGHT);
        assertEquals(3, canvas.state);
    }
}
