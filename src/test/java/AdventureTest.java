/*
 * Plays the scripted case through key presses and checks the scene panel, the script VM, the
 * canvas and the saved record after each step. The tests run in name order and share one running
 * game, so each starts where the one before stopped and `a_` must come first to start the game.
 * `open` moves across the action icons and fires, `pick` walks down the open pop-up to an entry,
 * and `act` does both. `panelText`, `lists` and `savedRecord` read back what the player would see
 * or what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The case played through the real script, one job a test, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdventureTest extends MidletHarness {
    /**
     * Each constant is both an icon position in `selectedIndex` and a row of `groupNames` and
     * `groupSizes`, so `lists(TAKE, ...)` reads the pop-up of the Take icon.
     */
    static final int LOOK = 0, TAKE = 1, USE = 2, GO = 3, TALK = 4, ITEMS = 5;

    static MenuPanel scene() throws Exception {
        return (MenuPanel) get("scene");
    }

    static int icon() throws Exception {
        return (Integer) field(scene(), "selectedIndex");
    }

    static String panelText() {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < MenuPanel.wrappedLines.length; i++) {
            all.append(MenuPanel.wrappedLines[i]);
        }
        // Wrapped lines can hold NUL padding, so NULs become spaces, runs of spaces collapse and
        // the ends are trimmed, which lets tests compare whole sentences however they wrapped; for
        // example "the\0\0drawer " becomes "the drawer".
        return all.toString().replace('\0', ' ').replaceAll(" +", " ").trim();
    }

    static boolean lists(int group, String name) throws Exception {
        // Only the first `groupSizes[group]` names count, so a name left past the current size is
        // not reported as listed.
        return Arrays.asList(MenuPanel.groupNames[group]).subList(0, scene().groupSizes[group]).contains(name);
    }

    /** Opens the pop-up of an action icon. */
    static void open(int action) throws Exception {
        // Loops until the icon matches, so an unreachable action never ends; this relies on RIGHT
        // wrapping past the last icon.
        while (icon() != action) {
            press(RIGHT);
        }
        press(FIRE);
        // A pop-up that failed to open would make the following `pick` press DOWN on the wrong
        // thing.
        assertEquals(1, scene().hasSelection);
    }

    /** Moves down the open pop-up to the named entry and selects it. */
    static void pick(String name) throws Exception {
        MenuPanel scene = scene();
        // Relies on DOWN wrapping back to the first entry; a name that is not in the open group
        // keeps this loop running.
        while (!name.equals(MenuPanel.groupNames[scene.selectedGroup][scene.selectedSub])) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void act(int action, String name) throws Exception {
        open(action);
        pick(name);
    }

    /** Repaints the whole scene into an image, as the run loop would, and reads one pixel. */
    static int pixelAfterFullRepaint(int x, int y) throws Exception {
        // Starting at white makes the loop run at least once, and the mask drops the alpha byte
        // before comparing.
        int[] rgb = {0xFFFFFF};
        // The run loop may paint in between and clear the flags, leaving the new image blank: retry.
        for (int attempt = 0; attempt < 3 && (rgb[0] & 0xFFFFFF) == 0xFFFFFF; attempt++) {
            Image image = Image.createImage(240, 320);
            scene().markAllDirty();
            set("needsRepaint", true);
            canvas.paint(image.getGraphics());
            image.getRGB(rgb, 0, 1, x, y, 1, 1);
        }
        return rgb[0] & 0xFFFFFF;
    }

    static int[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SHERLOCK", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record holds one int per script variable plus one more after them, which the stage
        // test reads as the stage just entered.
        int[] values = new int[((ScriptVm) get("script")).variableCount + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    @Test
    public void a_newGameShowsStageZeroAndMovesAlongTheIcons() throws Exception {
        MenusTest.toMainMenu();
        MenusTest.choose("mainMenu", 0);
        MenusTest.choose("playMenu", 0);
        waitForState(1);
        assertEquals("The Study", scene().title);
        assertSame(((Image[]) get("images"))[15], scene().centerImage);
        assertTrue(panelText().startsWith("Lord Ashby's jewel"));
        assertEquals(0, icon());
        press(RIGHT);
        assertEquals(1, icon());
        // From icon 1, two LEFT presses land on icon 5, so the six icons wrap around.
        press(LEFT, LEFT);
        assertEquals(5, icon());
    }

    @Test
    public void b_popUpWrapsScrollsClosesAndLooks() throws Exception {
        assertEquals(0x6B4A2C, pixelAfterFullRepaint(100, 31)); // the picture, no pop-up
        open(LOOK);
        assertEquals(10974291, pixelAfterFullRepaint(100, 31)); // the pop-up's highlighted row, drawn last
        MenuPanel scene = scene();
        assertEquals(18, scene.groupSizes[LOOK]);
        // UP on the first entry wraps to the last of the 18, and the list scrolls by one to show
        // it.
        press(UP);
        assertEquals(17, scene.selectedSub);
        assertEquals(1, scene.subScroll);
        press(DOWN);
        assertEquals(0, scene.selectedSub);
        assertEquals(0, scene.subScroll);
        // LEFT closes the pop-up without choosing anything.
        press(LEFT);
        assertEquals(0, scene.hasSelection);
        act(LOOK, "Desk");
        assertEquals(0, scene.hasSelection);
        assertEquals("The drawer where the jewel was kept has been forced open.", panelText());
    }

    @Test
    public void c_lookingAtTheWindowShowsThenClearsTheIcon() throws Exception {
        act(LOOK, "Window");
        assertTrue(scene().showIcon);
        assertSame(((Image[]) get("images"))[17], scene().icon);
        // A second look at the window hides the icon that the first look showed.
        act(LOOK, "Window");
        assertFalse(scene().showIcon);
    }

    @Test
    public void d_usingWithNothingToUseItWithShowsTheHint() throws Exception {
        act(USE, "Lamp");
        assertEquals(0, scene().hasSelection);
        assertEquals(text(32), panelText());
    }

    @Test
    public void e_takingMovesTheItemToTheInventory() throws Exception {
        act(TAKE, "Notebook");
        assertFalse(lists(TAKE, "Notebook"));
        assertTrue(lists(ITEMS, "Notebook"));
        assertEquals("You pocket your notebook.", panelText());
        assertEquals("The Study", scene().title);
    }

    @Test
    public void f_useOffersWhatToUseItWith() throws Exception {
        act(TAKE, "Letter");
        act(USE, "Lamp");
        // Group 6 is not an action icon; it is the second pop-up that asks what to use the lamp
        // with, listing the items taken so far.
        assertEquals(6, scene().selectedGroup);
        assertTrue(lists(6, "Letter") && lists(6, "Notebook"));
        pick("Letter");
        assertTrue(panelText().startsWith("By the lamp you read the letter"));
    }

    @Test
    public void g_itemsOfferLookOrUseAndTheNotebookItsPages() throws Exception {
        act(ITEMS, "Letter");
        assertTrue(scene().lookOrUseOpen);
        pick("Look at");
        assertEquals("A letter: 'Meet me by the shed at midnight. G.'", panelText());
        // Looking at the portrait comes before opening the notebook, whose page then describes a
        // note behind it.
        act(LOOK, "Portrait");
        act(ITEMS, "Notebook");
        assertTrue(scene().extraLoaded);
        assertEquals(2, scene().groupSizes[6]);
        pick("Page 1");
        assertTrue(panelText().startsWith("Page 1: a note behind the portrait"));
    }

    @Test
    public void ga_aPopUpClosedWithoutAChoiceDoesNotStealTheNextChoice() throws Exception {
        // The notebook pop-up is opened and then closed with RIGHT without a choice, so the next
        // Use must still ask for its own item and read the letter instead of a page.
        act(ITEMS, "Notebook");
        press(RIGHT);
        act(USE, "Lamp");
        pick("Letter");
        assertTrue(panelText().startsWith("By the lamp you read the letter"));
        act(LOOK, "Desk");
        act(ITEMS, "Letter");
        press(RIGHT);
        act(USE, "Lamp");
        pick("Letter");
        assertTrue(panelText().startsWith("By the lamp you read the letter"));
    }

    @Test
    public void h_talkGivesOneOfTheReplies() throws Exception {
        act(TALK, "Housekeeper");
        assertTrue(panelText().startsWith("\"I heard") || panelText().startsWith("\"The master")
                || panelText().startsWith("\"Someone"));
    }

    @Test
    public void i_gotoStartsTheOtherStageWithTheSpinnerAndSaves() throws Exception {
        set("lastFrameTime", 0L);
        // With `lastFrameTime` set to 0, the change of stage should advance the spinner by exactly
        // one frame, checked below modulo 4, so frame 3 becomes 0.
        int frame = (Integer) get("animFrame");
        act(GO, "Garden");
        assertEquals(1, get("stageIndex"));
        assertEquals("The Garden", scene().title);
        assertSame(((Image[]) get("images"))[16], scene().centerImage);
        assertTrue(lists(LOOK, "Footprints") && lists(ITEMS, "Letter"));
        // The slot after the variables holds 1, the same value as `stageIndex` after going to the
        // garden.
        assertEquals(1, savedRecord()[((ScriptVm) get("script")).variableCount]);
        assertEquals((frame + 1) % 4, get("animFrame"));
        assertEquals(2, canvas.animMode);
        assertEquals(1, canvas.state);
    }

    @Test
    public void j_solvingTheCaseEndsItAndResetsTheSave() throws Exception {
        act(TAKE, "Spade");
        act(USE, "Flowerbed");
        pick("Spade");
        waitForState(12);
        // Ending the case resets the save, so every saved int equals the zeros of a fresh array of
        // the same length.
        assertTrue(Arrays.equals(new int[savedRecord().length], savedRecord()));
        press(SOFT_RIGHT);
        assertEquals(3, canvas.state);
    }
}
