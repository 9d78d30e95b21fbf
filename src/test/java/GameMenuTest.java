/*
 * Drives the running game through a new game, the in-game command menu, saving and continuing, and
 * a pause and resume, checking canvas states and menu highlights. The tests run in name order and
 * each starts where the one before stopped. Test a ends on the command menu, and test b saves from
 * there. Test b then goes back to the main menu and continues into play. Test c pauses from play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game and continue, the in-game command menu, saving, and pause and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest extends MidletHarness {
    /**
     * Returns the canvas's live interpreter, read by reflection, so writing its memory changes the
     * running game.
     */
    static ScriptVm script() throws Exception {
        return (ScriptVm) get("script");
    }

    @Test
    public void a_commandMenuOpensItsScreensAndComesBack() throws Exception {
        MenusTest.toMainMenu();
        MenusTest.choose("mainMenu", 0);
        // On an empty record store the play menu opens on item 0; after a save it opens on item 1,
        // as test b checks.
        assertEquals(0, MenusTest.menu("playMenu").selectedIndex); // no save yet
        MenusTest.choose("playMenu", 0);
        waitForState(1);
        // From play (state 1) both the right soft key and the '0' key open the command menu (state
        // 2).
        press(SOFT_RIGHT);
        assertEquals(2, canvas.state);
        MenusTest.choose("actionMenu", 0); // Resume
        assertEquals(1, canvas.state);
        press('0');
        assertEquals(2, canvas.state);
        // Command items 1 and 2 lead to states 7 and 6, so screens[item - 1] maps 1 to 7 and 2 to
        // 6; each screen closes back to state 2.
        int[] screens = {7, 6};
        for (int item = 1; item <= 2; item++) {
            MenusTest.choose("actionMenu", item);
            assertEquals(screens[item - 1], canvas.state);
            press(SOFT_RIGHT);
            assertEquals(2, canvas.state);
        }
        // Item 3 opens the save prompt (state 9). Answering No leaves nothing saved and keeps
        // state 2, where test b begins.
        MenusTest.choose("actionMenu", 3);
        assertEquals(9, canvas.state);
        MenusTest.choose("saveMenu", 0); // No
        assertEquals(2, canvas.state);
    }

    @Test
    public void b_savedVariablesAndStageComeBackOnContinue() throws Exception {
        // Slot 0 gets a marker before saving. It is zeroed after the save, so a 7 read after
        // Continue can only come from the saved record.
        script().memory[0] = 7;
        MenusTest.choose("actionMenu", 3);
        MenusTest.choose("saveMenu", 1); // Yes
        // Saving with Yes lands on the main menu with the music playing.
        assertEquals(3, canvas.state);
        assertEquals(Player.STARTED, MidiPlayer.player.getState());
        script().memory[0] = 0;
        MenusTest.choose("mainMenu", 0);
        // After a save the play menu highlights Continue at item 1, so FIRE alone picks it.
        assertEquals(1, MenusTest.menu("playMenu").selectedIndex); // Continue
        press(FIRE);
        waitForState(1);
        assertEquals(7, script().memory[0]);
        assertEquals(0, get("stageIndex"));
    }

    @Test
    public void c_pauseAndResumeOpenTheCommandMenuAndStopTheMusic() throws Exception {
        // Test b left the game in play, and this test depends on that.
        assertEquals(1, canvas.state);
        // Pause then start stands for the device suspending the game. The resume is finished by
        // the run loop, so the checks wait for resumePending to clear.
        AdvMain.instance.pauseApp();
        AdvMain.instance.startApp();
        waitUntil(() -> !(Boolean) get("resumePending"));
        assertEquals(2, canvas.state);
        assertFalse((Boolean) get("musicOn"));
        assertNull(MidiPlayer.player);
        // Item 2 opens the sound screen. Its label matches the one MenusTest sees after turning
        // the music off.
        MenusTest.choose("actionMenu", 2);
        assertEquals(text(23) + text(26), MenusTest.soundLabel());
    }
}
