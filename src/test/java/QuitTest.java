/*
 * Choosing Yes on the quit prompt ends the MIDlet. The canvas state goes to 0, AdvMain.instance is
 * cleared, and the playing player is closed. The "SHERLOCK" record store then holds one record, so
 * quitting also saves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class QuitTest extends MidletHarness {
    @Test
    public void yesSavesStopsTheMusicAndEndsTheMidlet() throws Exception {
        MenusTest.toMainMenu();
        Player playing = MidiPlayer.player;
        MenusTest.choose("mainMenu", 4);
        MenusTest.choose("quitMenu", 1); // Yes
        assertEquals(0, canvas.state);
        assertNull(AdvMain.instance);
        assertEquals(Player.CLOSED, playing.getState());
        assertEquals(1, javax.microedition.rms.RecordStore.openRecordStore("SHERLOCK", false).getNumRecords());
    }
}
