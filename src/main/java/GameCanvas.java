/*
 * Runs a script-driven adventure game on a full-screen canvas. The constructor loads the text
 * index and font tables and starts a thread on run(). run() first moves through loading phases 0
 * to 5, which bring in splash images, the script, saved progress and the MenuPanel scene. After
 * that, every 50 ms it passes the one buffered key from keyPressed to the handler for the current
 * state and asks for a repaint. paint() draws whichever menu or scene matches state. The ScriptVm
 * calls back into executeOp to fill the scene and switch stages, and saveGame/loadGame keep
 * progress in a record store; images, menus, fonts and the script sit in static fields that all
 * these methods share.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as both the display and the game loop: the Runnable thread does all loading, input handling
 * and repaint scheduling, while the platform's key callbacks only buffer one key for it.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    /**
     * Image slots indexed by resource id: 0 and 1 are the small and large font strips, 2 to 14 are
     * interface images, and ids from 15 up are picked by script ops. Only executeOp op 11 creates
     * this array; until then it is null and loadImage stores nothing.
     */
    private static Image[] images;
    /**
     * Selects what paint draws and which handler the run loop uses for a key: 1 scene, 2 command
     * menu, 3 main menu, 4 quit, 5 play, 6 sound, 7 about, 8 help, 9 save, 10 loading splash, 11
     * title, 12 end screen, 13 busy animation.
     */
    public int state;
    /**
     * The constructor reads the real canvas size into this and screenHeight, then replaces both
     * with a fixed 240 by 320 layout that every painter uses.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Passed with originY to the MenuPanel constructor when the scene is built in loading phase 3.
     */
    private static int originX;
    private static int originY;
    /**
     * 1 when saved progress exists (or the player has just saved), otherwise 0; the play menu uses
     * it as its preselected item index.
     */
    private static int loaded;
    /**
     * Resource offset of the icon loaded by op 17; the image id is this plus 15, and 0 means there
     * is no earlier icon to unload.
     */
    private static int lastIconIndex;
    /**
     * Fill colour for the one-shot screen clear that paint performs when clearPending is set.
     */
    private static int clearColor;
    /**
     * Handed to the MenuPanel constructor; nothing in this class changes it.
     */
    private static boolean sound = true;
    /**
     * True from construction until loading phase 4 finishes; while set, the splash screen can show
     * a caption in the system font.
     */
    private static boolean loading = false;
    private static boolean clearPending;
    private static int idleTicks;
    /**
     * Gates everything in paint except the one-shot clear, and paint resets it. The run loop also
     * treats it as a request to repaint on its current turn.
     */
    private static boolean needsRepaint;
    /**
     * Holds up to ten text ids gathered by op 20 for op 21 to pick from. An eleventh id throws
     * inside executeOp, which swallows the error, so the id is dropped and choiceCount stays at
     * ten.
     */
    private static int[] choiceIds = new int[10];
    private static ScriptVm script;
    private static AdvMain midlet;
    /**
     * When true, the constructor loads the whole of Text.dat into stringData. Otherwise getText
     * reopens the resource and skips to the entry on every call.
     */
    private boolean useDataFile = false;
    private static MidiPlayer midi;
    /**
     * Player's music setting. It is written into the save data and toggled from the sound menu;
     * playMusic does nothing while it is false.
     */
    private static boolean musicOn;
    /**
     * Timestamp for pacing the busy animation in state 13, which moves one frame at most every 300
     * ms.
     */
    private static long lastFrameTime;
    /**
     * Loading step the run loop performs next: 0 through 4 are loading steps, and 5 means loading
     * is finished and only input and repaint work remains.
     */
    private static int phase = 0;
    private static int frameCounter = 0;
    /**
     * Counts run-loop turns after a hide or show notification; once it passes idleLimit the game
     * is paused.
     */
    private static int hintTimer = 0;
    /**
     * Number of 50 ms loop turns between forced repaints when nothing asked for one; 200 turns is
     * about ten seconds.
     */
    private static int repaintInterval;
    /**
     * Turns to wait after a visibility change before pausing: with 5, the sixth turn (around 300
     * ms) triggers the pause.
     */
    private static int idleLimit;
    /**
     * Set by hideNotify and showNotify and cleared by the run loop once it has switched to the
     * command menu and silenced the music.
     */
    private static boolean resumePending = false;
    /**
     * keyPressed stores this and softRightKey in place of the platform codes -6 and -7, and
     * mapKeyToAction compares against them.
     */
    private static int softLeftKey = 90;
    private static int softRightKey = 91;
    private static boolean imagesAllocated;
    /**
     * Single-slot key buffer filled by keyPressed and drained by the run loop; a second press
     * before the loop runs overwrites pendingKey, so only the latest key is handled.
     */
    private boolean inputPending = false;
    private int pendingKey;
    /**
     * Index 0 to 3 into the rotation list of the state 13 animation; it wraps back to 0 after 3.
     */
    private static int animFrame;
    /**
     * Chooses the state 13 drawing: 1 rotates the busy image, 2 only paints a wider background bar
     * over it. The pause path sets 2.
     */
    public int animMode;
    public int savedState;
    /**
     * Splash image id shown in state 10; it falls back to 0 when the requested image failed to
     * load.
     */
    private int resourceId;
    /**
     * Makes the state 10 splash paint once: paint sets it after drawing, and each loading phase
     * clears it to show its new image.
     */
    private boolean drawn = false;
    private int backgroundColor = 0;
    /**
     * Id of the current centre image set by op 10, so the next op 10 can unload it; ids below 15
     * are never unloaded.
     */
    private int loadedImageId;
    /**
     * While true, ops 2 and 3 leave the scene title and text alone, so a stage can be rebuilt
     * without its opening text.
     */
    private boolean quietMode = false;
    /**
     * One-entry text caches for ops 0, 1, 7, 14 and 15: each keeps the last text id and string so
     * repeated ids skip getText; restartStage clears all of them.
     */
    private static String cachedLabel;
    private static String cachedTitle;
    private static String cachedCaption;
    private static String cachedItem;
    private static String cachedName;
    private static int cachedLabelKey;
    private static int cachedTitleKey;
    private static int cachedCaptionKey;
    private static int cachedItemKey;
    private static int cachedNameKey;
    /**
     * Menu screens built on demand. clearMenus drops all of them except soundMenu, so at most one
     * of the others exists at a time.
     */
    private static MenuScreen saveMenu;
    private static MenuScreen quitMenu;
    private static MenuScreen endMenu;
    private static MenuScreen aboutMenu;
    private static MenuScreen helpMenu;
    private static MenuScreen mainMenu;
    private static MenuScreen actionMenu;
    private static MenuScreen playMenu;
    private static MenuScreen soundMenu;
    /**
     * Records where the sound menu was opened from; its back key returns there, and music starts
     * or stops at once only when this is true.
     */
    private static boolean soundFromMainMenu;
    /**
     * Set by openAboutMenu so the about screen's back key returns to the command menu instead of
     * the main menu.
     */
    private static boolean aboutFromCommandMenu = false;
    private static MenuPanel scene;
    /**
     * Value of the last item chosen through the Use or Inv groups; the group 6 pop-up combines it
     * with the second choice.
     */
    private int selectedItem;
    /**
     * Current stage number. It is appended to script entry names such as "Init" + stage and "Look"
     * + stage, and it is written into the save data.
     */
    private int stageIndex = 0;
    /**
     * Number of ids in choiceIds; the play menu resets it before a game starts.
     */
    private int choiceCount = 0;
    /**
     * Each row lists the character codes on one row of the small font strip (image 0), left to
     * right; codes 33 to 126 appear.
     */
    private static int[][] smallFontIndex = {
            {33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50},
            {51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65},
            {66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79},
            {80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93},
            {94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110},
            {111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126}};
    /**
     * Row 0 holds {row count, line height}, here 6 rows of 16 pixels; row r+1 holds the pixel
     * widths of the characters in smallFontIndex row r, in the same order.
     */
    private static final char[][] smallFontMetrics = {
            {6, 16},
            {3, 4, 10, 8, 13, 11, 2, 5, 5, 8, 9, 4, 5, 3, 6, 8, 7, 9},
            {8, 9, 8, 8, 8, 8, 8, 3, 4, 9, 9, 9, 7, 12, 11},
            {9, 9, 10, 8, 8, 10, 10, 3, 5, 10, 8, 12, 10, 10},
            {9, 10, 9, 8, 9, 9, 11, 15, 11, 11, 9, 5, 6, 5},
            {9, 8, 5, 8, 9, 7, 9, 8, 6, 9, 8, 3, 5, 9, 3, 13, 8},
            {8, 9, 9, 6, 7, 6, 8, 9, 12, 9, 9, 7, 7, 2, 7, 9}};
    /**
     * Same layout as smallFontIndex, for the large font strip in image 1.
     */
    private static int[][] largeFontIndex = {
            {33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56},
            {57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77},
            {78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97},
            {98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120},
            {121, 122, 123, 124, 125, 126}};
    /**
     * Same layout as smallFontMetrics for the large font: 5 rows, each 12 pixels high.
     */
    private static final char[][] largeFontMetrics = {
            {5, 12},
            {2, 4, 8, 6, 9, 8, 2, 3, 3, 6, 8, 2, 4, 2, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6},
            {6, 2, 2, 7, 7, 7, 5, 10, 8, 6, 7, 7, 6, 5, 7, 7, 2, 4, 7, 6, 8},
            {7, 7, 6, 7, 7, 6, 6, 7, 8, 10, 7, 8, 7, 3, 4, 3, 7, 6, 3, 6},
            {6, 5, 6, 6, 5, 6, 6, 2, 3, 6, 2, 10, 6, 6, 6, 6, 4, 5, 5, 6, 6, 8, 6},
            {7, 5, 5, 2, 5, 7}};
    /**
     * 256 glyph entries indexed by a character's low byte, each holding the strip x offset
     * (first), the row's y offset (second) and the width (third); characters missing from the
     * index tables stay null.
     */
    private static ByteTriplet[] smallGlyphs;
    private static ByteTriplet[] largeGlyphs;
    /**
     * Three bytes per text id giving a big-endian 24-bit offset into the text data, where the
     * entry runs until a newline.
     */
    private static byte[] stringIndex;
    /**
     * Whole of Text.dat when useDataFile is set; getText reads an entry from it byte by byte up to
     * a newline.
     */
    private static byte[] stringData;
    /**
     * Resource path getText reopens for each lookup when stringData was not loaded.
     */
    private static String stringDataPath;
    private static InputStream stringStream;
    /**
     * Result array of the most recent splitWords call. Each call replaces it with a fresh array,
     * so earlier results are not changed afterwards.
     */
    private static StringBuffer[] wrappedLines;
    private static String recordStoreName = "SHERLOCK";
    /**
     * Bytes of the last save written or read; saveGame and loadGame both go through this field.
     */
    private static byte[] saveData;
    private static String platformName;
    /**
     * Key-layout variant 0 to 4 chosen from the platform name; mapKeyToAction uses it to decide
     * which digit keys act as directions.
     */
    private static int platformType;

    /**
     * Sets the canvas as the current display, fixes the layout, loads fonts and the text index,
     * then starts the loop thread with state 10 so the first paint shows the splash.
     */
    public GameCanvas(AdvMain advMain) {
        // Passing false leaves key events unsuppressed, so keyPressed is called for every key.
        super(false);
        setFullScreenMode(true);
        try {
            this.state = 0;
            midlet = advMain;
            Display.getDisplay(advMain).setCurrent(this);
            screenWidth = getWidth();
            screenHeight = getHeight();
            resumePending = false;
            imagesAllocated = false;
            loading = true;
            hintTimer = 0;
            this.state = 0;
            // Forced repaints run every 200 loop turns, and the pause check waits 5 turns after a
            // visibility change.
            repaintInterval = 200;
            idleLimit = 5;
            try {
                platformName = new String(System.getProperty("microedition.platform"));
            } catch (Exception e) {
            }
            // Key layout depends on the handset model
            int i2 = 0;
            // Substring matches on the platform name pick platformType; a name that matches none
            // of the checks leaves the type at 0.
            if (platformName.indexOf("3660") != -1) {
                i2 = 2;
            } else if (platformName.indexOf("3650") != -1) {
                i2 = 1;
            } else if (platformName.indexOf("7650") != -1) {
                i2 = 3;
            } else if (platformName.indexOf("") != -1) {
                i2 = 4;
            }
            platformType = i2;
            // From here on, all layout uses 240 by 320 whatever size the canvas reported.
            screenWidth = 240;
            screenHeight = 320;
            this.useDataFile = true;
            originX = 209;
            originY = 94;
            // Must run before any text is measured or drawn, since measureText and drawGlyphs read
            // the glyph tables it builds.
            loadFontTables();
            // Gives MenuPanel its text renderer before the scene is created in loading phase 3.
            MenuPanel.renderer = this;
            boolean z = this.useDataFile;
            String stringStream2 = "/Data/Text.idx";
            String stringStream3 = "/Data/Text.dat";
            GameCanvas gameCanvas = this;
            stringDataPath = stringStream3;
            // The index is always loaded; the data is loaded only in data-file mode, and
            // stringDataPath remains set for the streaming lookup otherwise.
            stringIndex = gameCanvas.readResource(stringStream2);
            if (z) {
                stringData = gameCanvas.readResource(stringStream3);
            }
            // State 10 with a white background is set before the thread starts, so the first paint
            // draws the loading splash and not a blank state.
            gameCanvas.state = 10;
            gameCanvas.backgroundColor = 16777215;
            clearColor = 16777215;
            Thread thread = new Thread(this);
            thread.start();
        } catch (Exception exc) {
            // If startup throws, the midlet is asked to exit and the images are dropped before an
            // error form describing the exception is shown.
            AdvMain.exitApp();
            images = null;
            System.gc();
            Thread.yield();
            showError(exc, "StartGame failed");
        }
    }

    /**
     * Never returns. Each turn does at most one loading step, then handles at most one buffered
     * key, checks for a pending pause, schedules a repaint, sleeps 50 ms and waits for painting to
     * finish.
     */
    public final void run() {
        while (true) {
            try {
                GameCanvas canvas = this;
                // Each phase advances only at the end of its own branch, so a step that throws
                // keeps its phase and is attempted again on the next turn.
                if (phase != 5) {
                    try {
                        if (phase == 0) {
                            canvas.drawn = false;
                            needsRepaint = true;
                            phase = 1;
                        } else if (phase == 1) {
                            // The script is created and GlobalInit runs before anything reads save
                            // data, because loadGame sizes its reads by script.variableCount.
                            // GlobalInit is also where op 11 can allocate the image array used by
                            // the next line.
                            canvas.initScript();
                            lastFrameTime = System.currentTimeMillis();
                            // Splash 8 is shown while the script loads; id 0 is the fallback when
                            // image 8 is missing.
                            canvas.resourceId = 8;
                            loadImage(canvas.resourceId);
                            if (images[canvas.resourceId] == null) {
                                canvas.resourceId = 0;
                            }
                            canvas.drawn = false;
                            needsRepaint = true;
                            phase = 2;
                        } else if (phase == 2) {
                            // Soft-key labels and the empty-combination hint come from text ids 5,
                            // 6 and 32.
                            MenuPanel.leftLabel = canvas.getText(5);
                            MenuPanel.rightLabel = canvas.getText(6);
                            MenuPanel.hintText = canvas.getText(32);
                            // With no save, music defaults to on and the play menu preselects item
                            // 0. With a save, loaded becomes 1 and the second play-menu item is
                            // preselected.
                            if (!canvas.loadGame(true)) {
                                musicOn = true;
                                loaded = 0;
                            } else {
                                loaded = 1;
                            }
                            // The two font strips are loaded here; until then only the splash
                            // screen is drawn, and it uses the system font.
                            loadImage(0);
                            loadImage(1);
                            lastFrameTime = System.currentTimeMillis();
                            canvas.resourceId = 9;
                            loadImage(canvas.resourceId);
                            if (images[canvas.resourceId] == null) {
                                canvas.resourceId = 0;
                            }
                            canvas.drawn = false;
                            canvas.backgroundColor = 16777215;
                            needsRepaint = true;
                            // The previous splash is released only after the next one has been
                            // loaded and marked for drawing.
                            unloadImage(8);
                            phase = 3;
                        } else if (phase == 3) {
                            lastFrameTime = System.currentTimeMillis();
                            canvas.resourceId = 10;
                            loadImage(canvas.resourceId);
                            if (images[canvas.resourceId] == null) {
                                canvas.resourceId = 0;
                            }
                            canvas.drawn = false;
                            needsRepaint = true;
                            unloadImage(9);
                            // The scene needs the final screen size and origin, so it is built
                            // only once the constants above are set.
                            scene = new MenuPanel(screenWidth, screenHeight, originX, originY, sound);
                            phase = 4;
                        } else if (phase == 4) {
                            // Images 2 to 7 are handed to the scene in the order 2, 3, 4, 6, 5, 7;
                            // the panel's internal image indexes follow this order, not the
                            // resource ids.
                            loadImage(2);
                            loadImage(3);
                            loadImage(4);
                            loadImage(5);
                            loadImage(6);
                            loadImage(7);
                            scene.addImage(images[2]);
                            scene.addImage(images[3]);
                            scene.addImage(images[4]);
                            scene.addImage(images[6]);
                            scene.addImage(images[5]);
                            scene.addImage(images[7]);
                            // Image 12 is the title picture drawn in state 11, and image 14 is the
                            // busy animation drawn in state 13.
                            loadImage(12);
                            loadImage(13);
                            loadImage(14);
                            // Loading ends on the title screen (state 11). The menus are cleared
                            // first so the first key press builds a fresh main menu.
                            clearMenus();
                            loading = false;
                            canvas.state = 11;
                            canvas.drawn = true;
                            needsRepaint = true;
                            unloadImage(10);
                            canvas.inputPending = false;
                            // This starts music only if the script created the MIDI player (op 13)
                            // and musicOn is set; otherwise it does nothing.
                            playMusic();
                            resumePending = false;
                            hintTimer = 0;
                            phase = 5;
                        }
                    } catch (Exception exc) {
                    }
                }
                try {
                    // The key is taken and the flag cleared before handling, so a press that
                    // arrives during handling is kept for the next turn.
                    if (canvas.inputPending) {
                        GameCanvas canvas2 = this;
                        int i = canvas2.pendingKey;
                        canvas2.inputPending = false;
                        GameCanvas canvas3 = canvas2;
                        // State 10 (loading) leaves the repaint flag untouched
                        handled: {
                            switch (canvas3.state) {
                                case 1: {
                                    int[] handleKey = null;
                                    int action;
                                    // Action 6 (right soft key or key '0') always opens the
                                    // command menu from the scene, whatever pop-up is open.
                                    if ((action = canvas3.mapKeyToAction(i)) == 6) {
                                        canvas3.openCommandMenu();
                                        break;
                                    }
                                    // With no pop-up open, the panel handles navigation itself.
                                    // With a pop-up (hasSelection 1), this code moves through its
                                    // entries and returns a {group, value} pair on select.
                                    if (action != -1) {
                                        MenuPanel panel = scene;
                                        int[] result = null;
                                        panel.dirtyCursor = true;
                                        switch (panel.hasSelection) {
                                            case 0:
                                                panel.handleKey(action);
                                                break;
                                            case 1: {
                                                // Index of the last entry in the pop-up's group;
                                                // navigation wraps at both ends.
                                                int last = panel.groupSizes[panel.selectedGroup] - 1;
                                                // Action 2 (down) moves to the next entry and wraps
                                                // to the top after the last one.
                                                if (action == 2) {
                                                    if (panel.selectedSub < last) {
                                                        panel.selectedSub++;
                                                        // Visible rows are (height - 4 * lineHeight) /
                                                        // (lineHeight + 4). With height 200 and lineHeight
                                                        // 12 that gives 152 / 16 = 9 rows. For a 12-entry
                                                        // list (12 * 16 = 192 > 164), moving to entry 9
                                                        // (above 8) while subScroll 0 < 12 - 9 raises
                                                        // subScroll to 1.
                                                        if ((last + 1) * (panel.lineHeight + 4) > panel.height - panel.lineHeight * 3
                                                                && panel.selectedSub
                                                                > (panel.height - (panel.lineHeight << 2)) / (panel.lineHeight + 4) - 1
                                                                && panel.subScroll < last + 1
                                                                - (panel.height - (panel.lineHeight << 2)) / (panel.lineHeight + 4)) {
                                                            panel.subScroll++;
                                                        }
                                                    } else {
                                                        // Wrapping to the first entry resets the scroll to
                                                        // the top.
                                                        panel.selectedSub = 0;
                                                        if (panel.subScroll >= 1) {
                                                            panel.subScroll = 0;
                                                        }
                                                        if ((last + 1) * (panel.lineHeight + 4) > panel.height - panel.lineHeight * 3
                                                                && panel.selectedSub < panel.subScroll) {
                                                            panel.subScroll--;
                                                        }
                                                    }
                                                }
                                                // Action 1 (up) moves back one entry, scrolling when
                                                // it goes above the first visible row.
                                                if (action == 1) {
                                                    if (panel.selectedSub > 0) {
                                                        panel.selectedSub--;
                                                        if ((last + 1) * (panel.lineHeight + 4) > panel.height - panel.lineHeight * 3
                                                                && panel.selectedSub < panel.subScroll) {
                                                            panel.subScroll--;
                                                        }
                                                    } else {
                                                        // Wrapping to the last entry puts it on the bottom
                                                        // row. With the example above, last 11 minus 9 rows
                                                        // gives subScroll 2, and the next check raises it to
                                                        // 3, the same limit scrolling down reaches.
                                                        panel.subScroll = last - (panel.height - (panel.lineHeight << 2)) / (panel.lineHeight + 4);
                                                        if (panel.subScroll < 0) {
                                                            panel.subScroll = 0;
                                                        }
                                                        panel.selectedSub = last;
                                                        if ((last + 1) * (panel.lineHeight + 4) > panel.height - panel.lineHeight * 3
                                                                && panel.selectedSub
                                                                > (panel.height - (panel.lineHeight << 2)) / (panel.lineHeight + 4) - 1
                                                                && panel.subScroll < last + 1
                                                                - (panel.height - (panel.lineHeight << 2)) / (panel.lineHeight + 4)) {
                                                            panel.subScroll++;
                                                        }
                                                    }
                                                }
                                                // Right (4), left (3) and select (0) close the
                                                // pop-up and mark every part of the panel for
                                                // repainting; right and left are then passed on to
                                                // the panel.
                                                if (action == 4 || action == 3 || action == 0) {
                                                    panel.hasSelection = 0;
                                                    panel.dirtyImageBar = true;
                                                    panel.dirtyList = true;
                                                    panel.dirtyTabs = true;
                                                    panel.dirtyFooter = true;
                                                    panel.dirtyHeader = true;
                                                    panel.dirtyCursor = true;
                                                    if (action != 0) {
                                                        panel.handleKey(action);
                                                    }
                                                }
                                                // Select returns the pop-up's group and the value
                                                // stored for the highlighted entry, not its
                                                // position.
                                                if (action == 0) {
                                                    result = new int[2];
                                                    result[0] = panel.selectedGroup;
                                                    result[1] = panel.groupValues[panel.selectedGroup][panel.selectedSub];
                                                    break;
                                                }
                                                result = null;
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        handleKey = result;
                                    }
                                    // Groups 0 to 5 call the script entry named verb plus stage,
                                    // with the group and value as arguments; for example, group 3
                                    // at stage 2 calls "Goto2".
                                    if (handleKey != null) {
                                        try {
                                            switch (handleKey[0]) {
                                                case 0:
                                                    script.callWithArgs(new StringBuffer().append("Look").append(canvas3.stageIndex).toString(), handleKey[0], handleKey[1]);
                                                    break;
                                                case 1:
                                                    script.callWithArgs(new StringBuffer().append("Take").append(canvas3.stageIndex).toString(), handleKey[0], handleKey[1]);
                                                    scene.markAllDirty();
                                                    needsRepaint = true;
                                                    break;
                                                case 2:
                                                    script.callWithArgs(new StringBuffer().append("Use").append(canvas3.stageIndex).toString(), handleKey[0], handleKey[1]);
                                                    // The chosen Use or Inv item is remembered so a
                                                    // follow-up pop-up in group 6 can combine it.
                                                    canvas3.selectedItem = handleKey[1];
                                                    break;
                                                case 3:
                                                    script.callWithArgs(new StringBuffer().append("Goto").append(canvas3.stageIndex).toString(), handleKey[0], handleKey[1]);
                                                    break;
                                                case 4:
                                                    script.callWithArgs(new StringBuffer().append("Talk").append(canvas3.stageIndex).toString(), handleKey[0], handleKey[1]);
                                                    break;
                                                case 5:
                                                    script.callWithArgs(new StringBuffer().append("Inv").append(canvas3.stageIndex).toString(), handleKey[0], handleKey[1]);
                                                    canvas3.selectedItem = handleKey[1];
                                                    break;
                                                case 6:
                                                    // A look/use pop-up built by op 8 is open: its look
                                                    // value runs LookGlobal on the remembered item, and
                                                    // its use value runs the stage's Use entry on it.
                                                    if (scene.lookOrUseOpen) {
                                                        if (handleKey[1] == scene.lookValue) {
                                                            script.callWithArgs("LookGlobal", handleKey[0], canvas3.selectedItem);
                                                            scene.markAllDirty();
                                                            needsRepaint = true;
                                                        } else if (handleKey[1] == scene.useValue) {
                                                            script.callWithArgs(new StringBuffer().append("Use").append(canvas3.stageIndex).toString(), handleKey[0], canvas3.selectedItem);
                                                            scene.markAllDirty();
                                                            needsRepaint = true;
                                                        }
                                                        scene.lookOrUseOpen = false;
                                                        break;
                                                    } else {
                                                        // Otherwise the pop-up is either the extra list
                                                        // (Book) or a combination list from op 6.
                                                        if (scene.extraLoaded) {
                                                            script.callWithArgs("Book", canvas3.selectedItem, handleKey[1]);
                                                            scene.markAllDirty();
                                                            needsRepaint = true;
                                                        } else if (canvas3.selectedItem < handleKey[1]) {
                                                            // UseWith always gets the smaller value first, so
                                                            // item 5 with 2 and item 2 with 5 both call
                                                            // UseWith(2, 5).
                                                            script.callWithArgs("UseWith", canvas3.selectedItem, handleKey[1]);
                                                            scene.markAllDirty();
                                                            needsRepaint = true;
                                                        } else {
                                                            script.callWithArgs("UseWith", handleKey[1], canvas3.selectedItem);
                                                            scene.markAllDirty();
                                                            needsRepaint = true;
                                                        }
                                                        // Whichever branch ran, the pop-up mode is reset so
                                                        // the next group 6 pop-up starts clean.
                                                        scene.extraLoaded = false;
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                        } catch (Exception exc2) {
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                    // Command menu results: 1 or back (11) returns to the scene, 2
                                    // opens about, 3 opens sound, and 4 opens the save
                                    // confirmation.
                                    switch (actionMenu.handleKey(canvas3.mapKeyToAction(i))) {
                                        case 1:
                                        case 11:
                                            scene.markAllDirty();
                                            scene.hasSelection = 0;
                                            canvas3.state = 1;
                                            // Leaving the menus frees the cursor/background image,
                                            // which getCursorImage will reload when a menu is
                                            // opened again.
                                            unloadImage(11);
                                            needsRepaint = true;
                                            clearMenus();
                                            break;
                                        case 2:
                                            canvas3.openAboutMenu(true);
                                            soundFromMainMenu = false;
                                            break;
                                        case 3:
                                            canvas3.openSoundMenu(false);
                                            soundFromMainMenu = false;
                                            break;
                                        case 4:
                                            // Builds the save confirmation with two items (texts
                                            // 17 and 16) and shows it in state 9.
                                            try {
                                                clearMenus();
                                                if (saveMenu == null) {
                                                    saveMenu = new MenuScreen(canvas3, screenWidth, screenHeight);
                                                    saveMenu.addItem(canvas3.getText(17), 1);
                                                    saveMenu.addItem(canvas3.getText(16), 2);
                                                    saveMenu.setMessage(canvas3.getText(31));
                                                    saveMenu.setLeftSoftKeyText(canvas3.getText(5));
                                                    saveMenu.setRightSoftKeyText(canvas3.getText(21));
                                                }
                                                MenuScreen.backgroundImage = getCursorImage();
                                                loaded = 1;
                                                if (playMenu != null) {
                                                    playMenu.selectedIndex = 1;
                                                }
                                                canvas3.state = 9;
                                                break;
                                            } catch (Exception exc3) {
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    // Main menu results: 1 opens the play menu, 2 sound, 3 about,
                                    // 4 help, and 5 or back (11) the quit confirmation.
                                    switch (mainMenu.handleKey(canvas3.mapKeyToAction(i))) {
                                        case 1:
                                            try {
                                                clearMenus();
                                                if (playMenu == null) {
                                                    playMenu = new MenuScreen(canvas3, screenWidth, screenHeight);
                                                    playMenu.addItem(canvas3.getText(18), 1);
                                                    playMenu.addItem(canvas3.getText(19), 2);
                                                    playMenu.setMessage(canvas3.getText(20));
                                                    playMenu.setLeftSoftKeyText(canvas3.getText(5));
                                                    playMenu.setRightSoftKeyText(canvas3.getText(21));
                                                }
                                                MenuScreen.backgroundImage = getCursorImage();
                                                // The play menu preselects item 0 (new) when no save
                                                // exists, or item 1 when one does.
                                                playMenu.selectedIndex = loaded;
                                                canvas3.state = 5;
                                                break;
                                            } catch (Exception exc4) {
                                                break;
                                            }
                                        case 2:
                                            // Coming from the main menu, the sound toggle takes
                                            // effect on the music at once.
                                            canvas3.openSoundMenu(false);
                                            soundFromMainMenu = true;
                                            break;
                                        case 3:
                                            canvas3.openAboutMenu(false);
                                            break;
                                        case 4:
                                            try {
                                                clearMenus();
                                                if (helpMenu == null) {
                                                    helpMenu = new MenuScreen(canvas3, screenWidth, screenHeight);
                                                    helpMenu.setScrollText(canvas3.getText(15), 4);
                                                    helpMenu.scrollOffset = 0;
                                                    helpMenu.setRightSoftKeyText(canvas3.getText(21));
                                                }
                                                MenuScreen.backgroundImage = getCursorImage();
                                                canvas3.state = 8;
                                                break;
                                            } catch (Exception exc5) {
                                                break;
                                            }
                                        case 5:
                                        case 11:
                                            try {
                                                clearMenus();
                                                if (quitMenu == null) {
                                                    quitMenu = new MenuScreen(canvas3, screenWidth, screenHeight);
                                                    quitMenu.addItem(canvas3.getText(17), 1);
                                                    quitMenu.addItem(canvas3.getText(16), 2);
                                                    quitMenu.setMessage(canvas3.getText(22));
                                                    quitMenu.setLeftSoftKeyText(canvas3.getText(5));
                                                    quitMenu.setRightSoftKeyText(canvas3.getText(21));
                                                }
                                                MenuScreen.backgroundImage = getCursorImage();
                                                canvas3.state = 4;
                                                break;
                                            } catch (Exception exc6) {
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    break;
                                case 4:
                                    // Item 2 saves, sets state 0 and stops the music before asking
                                    // the midlet to exit; item 1 or back returns to the main menu.
                                    switch (quitMenu.handleKey(canvas3.mapKeyToAction(i))) {
                                        case 1:
                                        case 11:
                                            canvas3.openMainMenu();
                                            break;
                                        case 2:
                                            canvas3.saveGame();
                                            canvas3.state = 0;
                                            stopMusic();
                                            AdvMain.exitApp();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 5:
                                    // Before either start, the combination choices are reset and
                                    // the screen is cleared to black synchronously, so the old
                                    // menu disappears before the script loads.
                                    canvas3.choiceCount = 0;
                                    clearColor = 0;
                                    clearPending = true;
                                    canvas3.refresh();
                                    switch (playMenu.handleKey(canvas3.mapKeyToAction(i))) {
                                        case 1:
                                            stopMusic();
                                            // A new game resets the scene, restarts the script
                                            // with GlobalInit and enters stage 0, whose
                                            // restartStage saves at once.
                                            canvas3.startNewGame();
                                            canvas3.initScript();
                                            canvas3.restartStage(0);
                                            break;
                                        case 2:
                                            stopMusic();
                                            canvas3.startNewGame();
                                            canvas3.initScript();
                                            // Continuing loads the saved variables after
                                            // GlobalInit so they are not overwritten, but keeps
                                            // the current music setting instead of the saved one.
                                            boolean z = musicOn;
                                            canvas3.loadGame(true);
                                            musicOn = z;
                                            canvas3.restartStage(canvas3.stageIndex);
                                            break;
                                        case 11:
                                            canvas3.openMainMenu();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 6:
                                    switch (soundMenu.handleKey(canvas3.mapKeyToAction(i))) {
                                        case 1:
                                            // Toggling rebuilds the sound menu so its label shows
                                            // the new on/off text.
                                            musicOn = !musicOn;
                                            canvas3.openSoundMenu(true);
                                            if (soundFromMainMenu) {
                                                if (!musicOn) {
                                                    stopMusic();
                                                    break;
                                                } else {
                                                    playMusic();
                                                    break;
                                                }
                                            }
                                            break;
                                        case 11:
                                            // Back returns to wherever the sound menu was opened
                                            // from.
                                            if (soundFromMainMenu) {
                                                canvas3.openMainMenu();
                                                break;
                                            } else {
                                                canvas3.openCommandMenu();
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    break;
                                case 7:
                                    switch (aboutMenu.handleKey(canvas3.mapKeyToAction(i))) {
                                        case 11:
                                            if (aboutFromCommandMenu) {
                                                canvas3.openCommandMenu();
                                                break;
                                            } else {
                                                canvas3.openMainMenu();
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    break;
                                case 8:
                                    switch (helpMenu.handleKey(canvas3.mapKeyToAction(i))) {
                                        case 11:
                                            canvas3.openMainMenu();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 9:
                                    switch (saveMenu.handleKey(canvas3.mapKeyToAction(i))) {
                                        case 1:
                                        case 11:
                                            canvas3.openCommandMenu();
                                            break;
                                        case 2:
                                            canvas3.saveGame();
                                            canvas3.openMainMenu();
                                            playMusic();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // Keys pressed on the loading splash are dropped without
                                // requesting a repaint.
                                case 10:
                                    break handled;
                                // Any key on the title screen opens the main menu and frees the
                                // title image.
                                case 11:
                                    canvas3.openMainMenu();
                                    unloadImage(12);
                                    break;
                                case 12:
                                    // Back from the end screen returns to the main menu and
                                    // restarts music if it is on.
                                    switch (endMenu.handleKey(canvas3.mapKeyToAction(i))) {
                                        case 11:
                                            canvas3.openMainMenu();
                                            playMusic();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Every handled key except those in state 10 requests a repaint, even
                            // when nothing visible changed.
                            needsRepaint = true;
                        }
                    }
                } catch (Exception exc7) {
                }
                // A visibility change pauses the game on the sixth turn after it. A game in
                // progress (state 1 or 13) switches to the command menu, music is stopped and
                // turned off, and the sound label is updated; if the sound menu does not exist
                // yet, the relabel throws and is ignored.
                if (resumePending && ++hintTimer > idleLimit) {
                    GameCanvas canvas4 = this;
                    try {
                        if (canvas4.state == 1 || canvas4.state == 13) {
                            canvas4.animMode = 2;
                            canvas4.openCommandMenu();
                        }
                        stopMusic();
                        musicOn = false;
                        try {
                            soundMenu.setActionItemLabel(new StringBuffer().append(canvas4.getText(23)).append(musicOn ? canvas4.getText(25) : canvas4.getText(26)).toString(), 1);
                        } catch (Exception exc8) {
                        }
                    } catch (Exception exc9) {
                    }
                    // The scene is marked dirty in every pause case, so it redraws fully when play
                    // resumes.
                    scene.markAllDirty();
                    needsRepaint = true;
                    resumePending = false;
                }
                // A pending repaint pushes the counter past the interval so the next check
                // repaints on this same turn.
                if (needsRepaint) {
                    frameCounter = repaintInterval + 1;
                }
                // With no requests, the counter reaches 201 every 201 turns (about ten seconds)
                // and forces a full repaint.
                if (++frameCounter > repaintInterval) {
                    frameCounter = 0;
                    needsRepaint = true;
                    repaint();
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                // Waits for the queued paint to finish, so paint never runs at the same time as
                // the next turn's state changes.
                serviceRepaints();
            } catch (Exception exc10) {
                // Errors in a turn show the error form, but the loop carries on with the next
                // turn.
                showError(exc10, "RUN Failed");
            }
        }
    }

    /**
     * Replaces the platform soft-key codes -7 and -6 with softRightKey and softLeftKey and leaves
     * the key for the run loop; nothing else happens on the event thread.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == -7) {
            this.pendingKey = softRightKey;
        } else if (keyCode == -6) {
            this.pendingKey = softLeftKey;
        } else {
            this.pendingKey = keyCode;
        }
        // Only the latest key survives until the loop takes it; releases and repeats are ignored.
        this.inputPending = true;
        idleTicks = 0;
    }

    protected final void keyReleased(int keyCode) {
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * Loads image 11 lazily; every menu screen uses it as its shared background, and it is
     * unloaded when play returns to the scene.
     */
    private static Image getCursorImage() {
        Image image = images[11];
        if (image == null) {
            loadImage(11);
            image = images[11];
        }
        return image;
    }

    /**
     * Maps a buffered key to 6 (menu), 1 (up), 2 (down), 3 (left), 4 (right), 0 (select) or -1
     * (none), checked in that order so the first match wins. For example, key 56 ('8') on
     * platformType 0 gives 2.
     */
    private int mapKeyToAction(int i) {
        boolean z = true;
        // The right soft key and key '0' (code 48) always mean menu, before any direction is
        // considered.
        byte b = i == softRightKey ? (byte) 1 : i == 48 ? (byte) 1 : (byte) 0;
        if (b != 0) {
            return 6;
        }
        int i2 = i;
        Canvas canvas = this;
        // Soft keys and key code 0 are never directions. Otherwise the platform type decides: type
        // 2 uses digit keys only, type 1 uses game actions only, types 0 and 3 accept either, and
        // type 4 uses its own digit layout.
        if ((i2 == softRightKey ? (byte) 1 : i2 == softLeftKey ? (byte) 1 : i2 == 0 ? (byte) 1 : (byte) 0) != 0) {
            z = false;
        } else if (platformType == 2) {
            z = i2 == 50;
        } else if (platformType == 1) {
            z = canvas.getGameAction(i2) == 1;
        } else if (platformType == 0 || platformType == 3) {
            if (canvas.getGameAction(i2) != 1) {
                z = i2 == 50;
            }
        } else if (platformType == 4) {
            if (canvas.getGameAction(i2) != 1) {
                z = i2 == 51;
            }
        } else {
            z = false;
        }
        byte b2 = z ? (byte) 1 : (byte) 0;
        if (b2 != 0) {
            return 1;
        }
        int i3 = i;
        Canvas canvas2 = this;
        // Down is game action 6, or key '8' (56), except on type 4, which uses '4' (52).
        boolean z2 = (i3 == softRightKey ? (byte) 1 : i3 == softLeftKey ? (byte) 1 : i3 == 0 ? (byte) 1 : (byte) 0) != 0;
        if (z2) {
            z2 = false;
        } else if (platformType == 2) {
            z2 = i3 == 56;
        } else if (platformType == 1) {
            z2 = canvas2.getGameAction(i3) == 6;
        } else if (platformType == 0 || platformType == 3) {
            z2 = canvas2.getGameAction(i3) == 6 || i3 == 56;
        } else if (platformType == 4) {
            z2 = canvas2.getGameAction(i3) == 6 || i3 == 52;
        } else {
            z2 = false;
        }
        byte b3 = z2 ? (byte) 1 : (byte) 0;
        if (b3 != 0) {
            return 2;
        }
        int i4 = i;
        Canvas canvas3 = this;
        // Left is game action 2, or key '4' (52), except on type 4, which uses '2' (50).
        boolean z3 = (i4 == softRightKey ? (byte) 1 : i4 == softLeftKey ? (byte) 1 : i4 == 0 ? (byte) 1 : (byte) 0) != 0;
        if (z3) {
            z3 = false;
        } else if (platformType == 2) {
            z3 = i4 == 52;
        } else if (platformType == 1) {
            z3 = canvas3.getGameAction(i4) == 2;
        } else if (platformType == 0 || platformType == 3) {
            z3 = canvas3.getGameAction(i4) == 2 || i4 == 52;
        } else if (platformType == 4) {
            z3 = canvas3.getGameAction(i4) == 2 || i4 == 50;
        } else {
            z3 = false;
        }
        byte b4 = z3 ? (byte) 1 : (byte) 0;
        if (b4 != 0) {
            return 3;
        }
        int i5 = i;
        Canvas canvas4 = this;
        // Right is game action 5, or key '6' (54), except on type 4, which uses '7' (55).
        boolean z4 = (i5 == softRightKey ? (byte) 1 : i5 == softLeftKey ? (byte) 1 : i5 == 0 ? (byte) 1 : (byte) 0) != 0;
        if (z4) {
            z4 = false;
        } else if (platformType == 2) {
            z4 = i5 == 54;
        } else if (platformType == 1) {
            z4 = canvas4.getGameAction(i5) == 5;
        } else if (platformType == 0 || platformType == 3) {
            z4 = canvas4.getGameAction(i5) == 5 || i5 == 54;
        } else if (platformType == 4) {
            z4 = canvas4.getGameAction(i5) == 5 || i5 == 55;
        } else {
            z4 = false;
        }
        byte b5 = z4 ? (byte) 1 : (byte) 0;
        if (b5 != 0) {
            return 4;
        }
        int i6 = i;
        Canvas canvas5 = this;
        // The left soft key, key '5' (53), key code -5 and game action FIRE (8) all mean select on
        // every platform type.
        boolean z5 = i6 == softLeftKey || i6 == 53 || i6 == -5 || canvas5.getGameAction(i6) == 8;
        if (!z5) {
            if (platformType == 2) {
                if (i6 == 53 || i6 == softLeftKey) {
                    z5 = true;
                }
                z5 = canvas5.getGameAction(i6) == 8 ? i6 == 35 ? z5 : true : z5;
            } else if (platformType == 1) {
                if (canvas5.getGameAction(i6) != 8) {
                    z5 = i6 == softLeftKey ? true : i6 == 53;
                }
            } else if (platformType == 0 || platformType == 3) {
                if (canvas5.getGameAction(i6) != 8) {
                    z5 = i6 == softLeftKey;
                }
            } else if (platformType == 4) {
                if (canvas5.getGameAction(i6) != 8) {
                    z5 = i6 == 53;
                }
            } else {
                z5 = false;
            }
        }
        // A key that matched nothing returns -1, which the scene and menus treat as no action.
        return (z5 ? (byte) 1 : (byte) 0) != 0 ? 0 : -1;
    }

    /**
     * Paints immediately instead of on the loop's next turn; the menu openers and the play menu
     * use it so a change appears before any slow work that follows.
     */
    public final void refresh() {
        try {
            needsRepaint = true;
            repaint();
            serviceRepaints();
        } catch (Exception exc) {
        }
    }

    /**
     * Resets the scene for a fresh start: the screen is cleared to black, wrapped text is dropped,
     * the title becomes the loading text (id 34) and state 1 shows the scene.
     */
    private void startNewGame() {
        unloadImage(11);
        clearColor = 0;
        clearPending = true;
        MenuPanel.wrappedLines = null;
        scene.title = getText(34);
        scene.centerImage = null;
        scene.cleared = true;
        scene.dirtyFooter = true;
        this.state = 1;
        scene.dirtyAll = true;
        needsRepaint = true;
    }

    /**
     * Draws only when needsRepaint is set, then clears it; the one-shot clear runs first so a
     * screen can be blanked before its content is drawn.
     */
    public final void paint(Graphics graphics) {
        try {
            if (clearPending) {
                int i = screenHeight;
                graphics.setColor(clearColor);
                graphics.setClip(0, 0, screenWidth, i);
                graphics.fillRect(0, 0, screenWidth, i);
                clearPending = false;
            }
            if (needsRepaint) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                switch (this.state) {
                    case 1:
                        Graphics graphics2 = graphics;
                        MenuPanel menuPanel = scene;
                        MenuPanel menuPanel2 = menuPanel;
                        // The scene always uses the large font's 12-pixel line height. The footer
                        // is sized to the first panel image when navigation wraps, otherwise to
                        // one text line plus 2.
                        menuPanel.lineHeight = getLineHeight(1);
                        if (menuPanel2.wrapNavigation) {
                            menuPanel2.footerHeight = menuPanel2.images[0].getHeight() + 2;
                        } else {
                            menuPanel2.footerHeight = menuPanel2.lineHeight + 2;
                        }
                        // Each painter runs on its own flag, or all on a full repaint; an open pop-up is drawn last.
                        boolean all = menuPanel2.dirtyAll;
                        if (all || menuPanel2.dirtyHeader) {
                            menuPanel2.paintHeader(graphics2);
                        }
                        if (all || menuPanel2.dirtyImageBar) {
                            menuPanel2.paintImageBar(graphics2);
                        }
                        if (all || menuPanel2.dirtyTabs) {
                            menuPanel2.paintTabs(graphics2);
                        }
                        if (all || menuPanel2.dirtyList) {
                            menuPanel2.paintList(graphics2);
                        }
                        if (all || menuPanel2.dirtyFooter) {
                            menuPanel2.paintFooter(graphics2);
                        }
                        // An open pop-up is drawn after the parts under it, so it stays on top.
                        if (menuPanel2.hasSelection == 1) {
                            menuPanel2.paintMenu(graphics2);
                        }
                        // The panel's own dirty flags are cleared by its painters, while the
                        // full-repaint flag is cleared here once everything has been drawn.
                        menuPanel2.dirtyAll = false;
                        break;
                    case 2:
                        actionMenu.paint(graphics);
                        break;
                    case 3:
                        mainMenu.paint(graphics);
                        break;
                    case 4:
                        quitMenu.paint(graphics);
                        break;
                    case 5:
                        playMenu.paint(graphics);
                        break;
                    case 6:
                        soundMenu.paint(graphics);
                        break;
                    case 7:
                        aboutMenu.paint(graphics);
                        break;
                    case 8:
                        helpMenu.paint(graphics);
                        break;
                    case 9:
                        saveMenu.paint(graphics);
                        break;
                    case 10:
                        // The splash is painted once per image. The caption, drawn with the system
                        // font because the strip fonts may not be loaded yet, appears only while
                        // loading with the fallback image below 8.
                        GameCanvas canvas = this;
                        if (!canvas.drawn) {
                            graphics.setColor(canvas.backgroundColor);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            if (loading && canvas.resourceId < 8) {
                                graphics.setColor(0);
                                graphics.drawString(canvas.getText(34), 10, screenHeight - 30, 20);
                            }
                            // Centres the splash. For example, a 100 by 50 image on 240 by 320
                            // lands at (70, 135); a missing image measures 0 and draws nothing.
                            drawIcon(graphics, canvas.resourceId, (screenWidth - getImageWidth(canvas.resourceId)) / 2, (screenHeight - getImageHeight(canvas.resourceId)) / 2);
                            canvas.drawn = true;
                        }
                        break;
                    // Title screen: black background, image 12 centred, and text 33 centred in the
                    // large font 16 pixels above the bottom (y 304).
                    case 11:
                        graphics.setColor(0);
                        int i = screenWidth / 2;
                        int i2 = screenHeight - smallFontMetrics[0][1];
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawIcon(graphics, 12, (screenWidth - getImageWidth(12)) / 2, (screenHeight - getImageHeight(12)) / 2);
                        drawAlignedText(graphics, getText(33), i, i2, 1, 1);
                        break;
                    case 12:
                        endMenu.paint(graphics);
                        break;
                    // Busy animation over the scene. The image sits centred horizontally, 4 pixels
                    // above the bottom; a 20 by 20 image goes at (109, 296).
                    case 13:
                        try {
                            Image image = images[14];
                            if (image != null) {
                                int x = (screenWidth - getImageWidth(14) - 1) / 2;
                                int y = screenHeight - getImageHeight(14) - 2;
                                y -= 2;
                                int width = image.getWidth();
                                int height = image.getHeight();
                                switch (this.animMode) {
                                    case 1:
                                        // Mode 1 advances at most every 300 ms: it repaints the
                                        // bar behind the image, then draws it with the next of
                                        // four rotations, cycling 0, 90, 180, 270 degrees.
                                        if (System.currentTimeMillis() > lastFrameTime + 300L) {
                                            lastFrameTime = System.currentTimeMillis();
                                            int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
                                            scene.paintBar(graphics, x - 2, width + 4, height + 5);
                                            graphics.drawRegion(image, 0, 0, width, height, transforms[animFrame], x, y, 0);
                                            if (++animFrame > 3) {
                                                animFrame = 0;
                                            }
                                        }
                                        break;
                                    // Mode 2 covers the image with a bar 5 pixels wider on each
                                    // side, erasing the animation.
                                    case 2:
                                        scene.paintBar(graphics, x - 5, width + 10, height + 5);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (Exception exc) {
                            break;
                        }
                        break;
                    default:
                        break;
                }
                needsRepaint = false;
            }
            // idleTicks counts paints, and keyPressed resets it.
            idleTicks++;
        } catch (Exception exc2) {
        }
    }

    /**
     * Visibility changes before or during loading (state 0 or 10) are ignored. Otherwise the run
     * loop is asked to pause the game a few turns later.
     */
    private void onPauseResume() {
        if (this.state == 0) {
            return;
        }
        if (this.state == 10) {
            return;
        }
        resumePending = true;
        hintTimer = 0;
    }

    public final void hideNotify() {
        onPauseResume();
    }

    protected final void showNotify() {
        onPauseResume();
    }

    /**
     * Host call from the script VM: i is the opcode, and i2 and i3 are its arguments. It always
     * returns 0, and any exception inside an op is swallowed so the script keeps running.
     */
    public final int executeOp(int i, int i2, int i3) {
        try {
            // During the busy animation, each host call also paints a frame, so long script runs
            // keep it moving.
            if (this.state == 13) {
                refresh();
            }
            switch (i) {
                // Op 0 adds a class heading with text i2 to the scene.
                case 0:
                    if (cachedLabelKey != i2 || cachedLabel == null) {
                        cachedLabelKey = i2;
                        cachedLabel = getText(i2);
                    }
                    scene.addClass(cachedLabel);
                    break;
                case 1:
                    // Op 1 adds to group i2 an item whose text id and value are both i3.
                    if (cachedTitleKey != i3 || cachedTitle == null) {
                        cachedTitleKey = i3;
                        cachedTitle = getText(i3);
                    }
                    scene.addItem(i2, cachedTitle, i3);
                    break;
                case 2:
                    // Ops 2 and 3 set the scene title and body text, unless quietMode is set.
                    if (!this.quietMode) {
                        scene.title = getText(i2);
                        scene.dirtyHeader = true;
                        break;
                    }
                    break;
                case 3:
                    if (!this.quietMode) {
                        scene.setText(getText(i2));
                        break;
                    }
                    break;
                // Op 5 removes value i3 from group i2, then recomputes that group's widest label
                // in the large font for pop-up sizing.
                case 5:
                    MenuPanel menuPanel3 = scene;
                    int i4 = i3;
                    int i5 = i2;
                    MenuPanel menuPanel4 = menuPanel3;
                    int i6 = 0;
                    // Remove the first entry with this value from the group
                    while (i6 < menuPanel4.groupSizes[i5]) {
                        if (menuPanel4.groupValues[i5][i6] == i4) {
                            for (int i7 = i6; i7 < menuPanel4.groupSizes[i5] - 1; i7++) {
                                MenuPanel.groupNames[i5][i7] = MenuPanel.groupNames[i5][i6 + 1];
                                menuPanel4.groupValues[i5][i7] = menuPanel4.groupValues[i5][i6 + 1];
                                i6++;
                            }
                            menuPanel4.groupSizes[i5] = menuPanel4.groupSizes[i5] - 1;
                            break;
                        } else {
                            i6++;
                        }
                    }
                    // The width is recomputed from scratch, so removing the widest item narrows
                    // the pop-up.
                    menuPanel4.groupMaxWidths[i5] = 0;
                    for (int i8 = 0; i8 < menuPanel4.groupSizes[i5]; i8++) {
                        String str = MenuPanel.groupNames[i5][i8];
                        int measureText = measureText(str, 1);
                        if (menuPanel4.groupMaxWidths[i5] < measureText) {
                            menuPanel4.groupMaxWidths[i5] = measureText;
                        }
                    }
                    break;
                // Op 6 builds the combination pop-up in group 6 from every entry of group i2 and
                // group 5 except value i3, so an item is never offered with itself.
                case 6:
                    MenuPanel menuPanel5 = scene;
                    int i10 = i3;
                    int i11 = i2;
                    MenuPanel menuPanel6 = menuPanel5;
                    int i12 = 0;
                    for (int i13 = 0; i13 < menuPanel6.groupSizes[i11]; i13++) {
                        if (menuPanel6.groupValues[i11][i13] != i10) {
                            MenuPanel.groupNames[6][i12] = MenuPanel.groupNames[i11][i13];
                            menuPanel6.groupValues[6][i12] = menuPanel6.groupValues[i11][i13];
                            i12++;
                        }
                    }
                    for (int i14 = 0; i14 < menuPanel6.groupSizes[5]; i14++) {
                        if (menuPanel6.groupValues[5][i14] != i10) {
                            MenuPanel.groupNames[6][i12] = MenuPanel.groupNames[5][i14];
                            menuPanel6.groupValues[6][i12] = menuPanel6.groupValues[5][i14];
                            i12++;
                        }
                    }
                    menuPanel6.groupSizes[6] = i12;
                    // If nothing is left to combine with, the hint text (id 32) is shown and no
                    // pop-up opens.
                    if (i12 == 0) {
                        menuPanel6.setText(MenuPanel.hintText);
                        break;
                    } else {
                        // The pop-up is as wide as the wider of its two source groups; it opens 10
                        // pixels up and left of the cursor with the first entry selected.
                        if (menuPanel6.groupMaxWidths[i11] > menuPanel6.groupMaxWidths[5]) {
                            menuPanel6.groupMaxWidths[6] = menuPanel6.groupMaxWidths[i11];
                        } else {
                            menuPanel6.groupMaxWidths[6] = menuPanel6.groupMaxWidths[5];
                        }
                        menuPanel6.cursorX -= 10;
                        menuPanel6.cursorY -= 10;
                        menuPanel6.hasSelection = 1;
                        menuPanel6.lookOrUseOpen = false;
                        menuPanel6.extraLoaded = false;
                        menuPanel6.selectedGroup = 6;
                        menuPanel6.subScroll = 0;
                        menuPanel6.selectedSub = 0;
                    }
                    break;
                // Op 7 stores the look caption and value (i2 0) or the use caption and value (any
                // other i2) for the pop-up that op 8 builds.
                case 7:
                    if (cachedCaptionKey != i3 || cachedCaption == null) {
                        cachedCaptionKey = i3;
                        cachedCaption = getText(i3);
                    }
                    if (i2 == 0) {
                        scene.lookLabel = cachedCaption;
                        scene.lookValue = i3;
                        break;
                    } else {
                        scene.useLabel = cachedCaption;
                        scene.useValue = i3;
                        break;
                    }
                // Op 8 opens a two-entry pop-up offering the stored look and use choices; the key
                // handler dispatches on its values.
                case 8:
                    MenuPanel menuPanel9 = scene;
                    menuPanel9.lookOrUseOpen = true;
                    menuPanel9.extraLoaded = false;
                    MenuPanel.groupNames[6][0] = menuPanel9.lookLabel;
                    MenuPanel.groupNames[6][1] = menuPanel9.useLabel;
                    menuPanel9.groupValues[6][0] = menuPanel9.lookValue;
                    menuPanel9.groupValues[6][1] = menuPanel9.useValue;
                    menuPanel9.groupSizes[6] = 2;
                    // The width is fixed at 40 pixels instead of measured, and this pop-up opens
                    // 10 pixels below the cursor instead of above.
                    menuPanel9.groupMaxWidths[6] = 40;
                    menuPanel9.cursorX -= 10;
                    menuPanel9.cursorY += 10;
                    menuPanel9.hasSelection = 1;
                    menuPanel9.selectedGroup = 6;
                    menuPanel9.selectedSub = 0;
                    menuPanel9.subScroll = 0;
                    break;
                // Op 9 moves to stage i2; restartStage runs its Init entry and saves.
                case 9:
                    System.gc();
                    Thread.yield();
                    restartStage(i2);
                    break;
                // Op 10 shows image i2 + 15 in the scene centre, first unloading the previous
                // centre image. Ids below 15 (including the initial 0) are never unloaded.
                case 10:
                    if (loadedImageId >= 15) {
                        unloadImage(loadedImageId);
                    }
                    loadImage(i2 + 15);
                    scene.centerImage = images[i2 + 15];
                    loadedImageId = i2 + 15;
                    break;
                // Op 11 allocates the image array once, with size i2 + 16 so that id i2 + 15 fits.
                // It must run in GlobalInit before any image is loaded, and later calls are
                // ignored.
                case 11:
                    if (!imagesAllocated) {
                        images = new Image[i2 + 15 + 1];
                        imagesAllocated = true;
                        break;
                    }
                    break;
                // Op 13 creates the MIDI player once and loads the music resource; playMusic and
                // stopMusic do nothing until this has run.
                case 13:
                    try {
                        if (midi == null) {
                            midi = new MidiPlayer();
                            MidiPlayer.playerStatus = 0;
                            MidiPlayer.resourcePath = "/Data/midi0.dat";
                            if (MidiPlayer.playerStatus == 0) {
                                MidiPlayer.loadAndRealize();
                                break;
                            }
                        }
                        break;
                    } catch (Exception exc) {
                    }
                    break;
                // Op 14 appends text i2, with value i2, to the extra list; there is no bound check
                // here, so the list size is set in MenuPanel.
                case 14:
                    if (cachedItemKey != i2 || cachedItem == null) {
                        cachedItemKey = i2;
                        cachedItem = getText(i2);
                    }
                    MenuPanel.allNames[MenuPanel.extraCount] = cachedItem;
                    MenuPanel.extraValues[MenuPanel.extraCount] = i2;
                    MenuPanel.extraCount++;
                    break;
                // Op 15 sets the extra list's heading and measures it with " 99" appended, which
                // reserves room for two extra digits.
                case 15:
                    if (cachedNameKey != i2 || cachedName == null) {
                        cachedNameKey = i2;
                        cachedName = getText(i2);
                    }
                    MenuPanel.extraLabel = cachedName;
                    String stringBuffer = new StringBuffer().append(cachedName).append(" 99").toString();
                    MenuPanel.extraMax = measureText(stringBuffer, 1);
                    break;
                case 16:
                    scene.loadExtra();
                    break;
                case 17:
                    // Only one op 17 icon is kept: the previous one is unloaded and the new one
                    // stays hidden until op 18 positions it.
                    if (lastIconIndex != 0) {
                        unloadImage(lastIconIndex + 15);
                    }
                    loadImage(i2 + 15);
                    lastIconIndex = i2;
                    scene.icon = images[i2 + 15];
                    scene.showIcon = false;
                    break;
                case 18:
                    // Op 18 places the icon at a fraction of the panel: i2 and i3 are in 1/256
                    // units, so with padding 100 and i2 128 the x offset is 100 * 256 * 128 >> 16
                    // = 50.
                    scene.iconOffsetX = (scene.padding << 8) * i2 >> 16;
                    scene.iconOffsetY = (scene.barHeight << 8) * i3 >> 16;
                    scene.dirtyImageBar = true;
                    scene.showIcon = true;
                    break;
                case 19:
                    scene.clearIcon();
                    break;
                case 20:
                    choiceIds[this.choiceCount] = i2;
                    this.choiceCount++;
                    break;
                // Op 21 picks one gathered choice by the clock: for example, 3 choices and a time
                // ending in ...7 give index 1. With no choices, the division by zero is caught and
                // nothing is shown.
                case 21:
                    String text2 = getText(choiceIds[(int) (System.currentTimeMillis() % choiceCount)]);
                    scene.setText(text2);
                    break;
                // Op 22 resets the scene and reruns the stage's Init entry with title and text
                // changes suppressed, rebuilding lists while keeping what is on screen.
                case 22:
                    this.quietMode = true;
                    scene.reset();
                    script.callEntry(new StringBuffer().append("Init").append(this.stageIndex).toString());
                    this.quietMode = false;
                    break;
                // Op 23 ends the game: the script is reset to GlobalInit, stage 0 is saved so
                // Continue starts fresh, and the end screen shows scrolling text i2.
                case 23:
                    int i22 = i2;
                    GameCanvas canvas2 = this;
                    try {
                        clearMenus();
                        try {
                            script.reset();
                            script.callEntry("GlobalInit");
                            canvas2.stageIndex = 0;
                            loaded = 0;
                            canvas2.saveGame();
                        } catch (Exception exc2) {
                        }
                        if (endMenu == null) {
                            endMenu = new MenuScreen(canvas2, screenWidth, screenHeight);
                            endMenu.setScrollText(canvas2.getText(i22), 4);
                            endMenu.setRightSoftKeyText(canvas2.getText(21));
                        }
                        MenuScreen.backgroundImage = getCursorImage();
                        canvas2.state = 12;
                        break;
                    } catch (Exception exc3) {
                        break;
                    }
                case 24:
                    // Op 24 resets the scene and repaints it, leaving quietMode set; only op 22
                    // clears it again.
                    this.quietMode = true;
                    scene.reset();
                    refresh();
                    break;
                default:
                    break;
            }
        } catch (Exception exc4) {
        }
        return 0;
    }

    /**
     * Creates the script VM from Script.sqc on first use and registers this canvas for host calls;
     * later calls reset the existing VM. GlobalInit runs every time, and errors are ignored.
     */
    private void initScript() {
        try {
            ScriptVm.engine = this;
            if (script == null) {
                script = new ScriptVm("/Data/Script.sqc");
                ScriptVm.hostCalls = this;
            } else {
                script.reset();
            }
            script.callEntry("GlobalInit");
        } catch (Exception exc) {
        }
    }

    /**
     * Enters a stage: clears the text caches, resets the scene, runs Init followed by the stage
     * number, and saves. Every stage change is therefore an autosave.
     */
    private void restartStage(int stage) {
        scene.markAllDirty();
        // Each cache key is set to 0 along with a null string, so the next op of each kind reloads
        // its text even when the id matches.
        cachedName = null;
        cachedItem = null;
        cachedCaption = null;
        cachedTitle = null;
        cachedLabel = null;
        cachedNameKey = 0;
        cachedItemKey = 0;
        cachedCaptionKey = 0;
        cachedTitleKey = 0;
        cachedLabelKey = 0;
        this.stageIndex = stage;
        scene.clearIcon();
        scene.reset();
        try {
            script.callEntry(new StringBuffer().append("Init").append(stage).toString());
        } catch (Exception exc) {
        }
        // The save happens after Init, so the stored variables include whatever the stage's Init
        // changed.
        saveGame();
        scene.markAllDirty();
        scene.hasSelection = 0;
        needsRepaint = true;
    }

    /**
     * Replaces the display with a form listing the message, the exception, its class and text, the
     * app version, the state, and free and total memory in kilobytes.
     */
    private void showError(Exception exc, String str) {
        String str2 = "\n";
        String property = System.getProperty("microedition.platform");
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        // A shift by 10 converts bytes to kilobytes, for example 2097152 bytes to 2048.
        long j = freeMemory >> 10;
        long j2 = totalMemory >> 10;
        Form form = new Form("Error!");
        Display display = Display.getDisplay(midlet);
        form.append(new StringBuffer().append(str).append(str2).toString());
        form.append(new StringBuffer().append("Exeption:").append(str2).toString());
        form.append(new StringBuffer().append("\"").append(exc.toString()).append("\"").append(str2).toString());
        form.append(new StringBuffer().append("Thrown from:").append(str2).toString());
        form.append(new StringBuffer().append("\"").append(exc.getClass()).append("\"").append(str2).toString());
        form.append(new StringBuffer().append("Reason:").append(str2).toString());
        form.append(new StringBuffer().append("\"").append(exc.getMessage()).append("\"").append(str2).toString());
        form.append(new StringBuffer().append("MIDlet Info:").append(str2).toString());
        form.append(new StringBuffer().append(midlet.appVersion).append(str2).toString());
        form.append(new StringBuffer().append("State: ").append(this.state).append(str2).toString());
        form.append(new StringBuffer().append("Memory info:").append(str2).toString());
        form.append(new StringBuffer().append("").append(j).append(str2).toString());
        form.append(new StringBuffer().append("").append(j2).append(str2).toString());
        form.append(new StringBuffer().append("").append(property).append(str2).toString());
        display.setCurrent(form);
    }

    /**
     * Loads /Resource/Res plus the id, padded to two digits: id 7 loads Res07 and id 15 loads
     * Res15. On failure the slot keeps its previous value.
     */
    private static void loadImage(int id) {
        try {
            images[id] = Image.createImage(id < 10 ? new StringBuffer().append("/Resource/Res0").append(id).append("").toString() : new StringBuffer().append("/Resource/Res").append(id).append("").toString());
        } catch (NullPointerException e) {
        } catch (Exception e2) {
        }
    }

    /**
     * Drops the slot and asks for garbage collection so the image memory can be reclaimed before
     * the next load.
     */
    private static void unloadImage(int id) {
        images[id] = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Draws nothing for a missing image; the size getters below likewise return 0, so centring
     * code stays valid.
     */
    public static void drawIcon(Graphics graphics, int id, int x, int y) {
        Image image = images[id];
        if (image != null) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int getImageWidth(int id) {
        Image image = images[id];
        if (image != null) {
            return image.getWidth();
        }
        return 0;
    }

    public static int getImageHeight(int id) {
        Image image = images[id];
        if (image != null) {
            return image.getHeight();
        }
        return 0;
    }

    /**
     * Clears every menu except soundMenu, so each opener below rebuilds its menu from text and
     * only one such menu is held at a time.
     */
    private static void clearMenus() {
        mainMenu = null;
        playMenu = null;
        quitMenu = null;
        actionMenu = null;
        saveMenu = null;
        aboutMenu = null;
        endMenu = null;
        helpMenu = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Rebuilds the main menu with items 1 to 5 (texts 0 to 4) and shows it in state 3; the right
     * soft key shows the quit text (id 4).
     */
    private void openMainMenu() {
        try {
            clearMenus();
            if (mainMenu == null) {
                mainMenu = new MenuScreen(this, screenWidth, screenHeight);
                mainMenu.addItem(getText(0), 1);
                mainMenu.addItem(getText(1), 2);
                mainMenu.addItem(getText(2), 3);
                mainMenu.addItem(getText(3), 4);
                mainMenu.addItem(getText(4), 5);
                mainMenu.setLeftSoftKeyText(getText(5));
                mainMenu.setRightSoftKeyText(getText(4));
            }
            MenuScreen.backgroundImage = getCursorImage();
            this.state = 3;
        } catch (Exception exc) {
        }
    }

    /**
     * Rebuilds the command menu with resume, about, sound and save items and shows it at once.
     * Besides key handling, it is also called from the pause path in the run loop.
     */
    private void openCommandMenu() {
        try {
            clearMenus();
            if (actionMenu == null) {
                actionMenu = new MenuScreen(this, screenWidth, screenHeight);
                actionMenu.addItem(getText(28), 1);
                actionMenu.addItem(getText(2), 2);
                actionMenu.addItem(getText(1), 3);
                actionMenu.addItem(getText(29), 4);
                actionMenu.setMessage(getText(30));
                actionMenu.setLeftSoftKeyText(getText(5));
                actionMenu.setRightSoftKeyText(getText(28));
            }
            MenuScreen.backgroundImage = getCursorImage();
            this.state = 2;
            refresh();
        } catch (Exception exc) {
        }
    }

    /**
     * Builds the sound menu on first use. With relabel set, it drops the other menus and replaces
     * its one item. In both cases the item label becomes text 23 followed by the on or off text.
     */
    private void openSoundMenu(boolean relabel) {
        try {
            if (soundMenu == null || relabel) {
                clearMenus();
                if (soundMenu == null) {
                    soundMenu = new MenuScreen(this, screenWidth, screenHeight);
                    soundMenu.setMessage(getText(27));
                    soundMenu.setLeftSoftKeyText(getText(5));
                    soundMenu.setRightSoftKeyText(getText(21));
                } else {
                    // Resetting the item count before adding keeps the rebuilt menu at a single
                    // toggle item.
                    soundMenu.itemCount = 0;
                }
                soundMenu.addItem(new StringBuffer().append(getText(23)).append(musicOn ? getText(25) : getText(26)).toString(), 1);
            }
            soundMenu.setActionItemLabel(new StringBuffer().append(getText(23)).append(musicOn ? getText(25) : getText(26)).toString(), 1);
            MenuScreen.backgroundImage = getCursorImage();
            this.state = 6;
        } catch (Exception exc) {
        }
    }

    /**
     * Rebuilds the about screen with scrolling text 14; the flag chooses where its back key
     * returns.
     */
    private void openAboutMenu(boolean fromCommandMenu) {
        try {
            clearMenus();
            if (aboutMenu == null) {
                aboutMenu = new MenuScreen(this, screenWidth, screenHeight);
                aboutMenu.setScrollText(getText(14), 4);
                aboutMenu.setRightSoftKeyText(getText(21));
                aboutMenu.scrollOffset = 0;
            }
            MenuScreen.backgroundImage = getCursorImage();
            aboutFromCommandMenu = fromCommandMenu;
            this.state = 7;
        } catch (Exception exc) {
        }
    }

    /**
     * Stops, deallocates and closes the player, then drops it, so the next playMusic has to load
     * and realize it again.
     */
    private static void stopMusic() {
        try {
            if (midi != null && MidiPlayer.playerStatus == 0 && MidiPlayer.player != null) {
                if (MidiPlayer.player.getState() == Player.STARTED) {
                    try {
                        MidiPlayer.player.stop();
                    } catch (MediaException e) {
                    }
                }
                if (MidiPlayer.player.getState() != Player.CLOSED) {
                    MidiPlayer.player.deallocate();
                    MidiPlayer.player.close();
                }
                MidiPlayer.player = null;
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Starts looping music only when music is on, the script created the MIDI player and its
     * status is 0. A closed player is left alone, and an already started one is not restarted.
     */
    private static void playMusic() {
        try {
            if (!musicOn) {
                return;
            }
            if (midi != null && MidiPlayer.playerStatus == 0) {
                // A missing player is loaded first; loadAndRealize returning false skips starting.
                if ((MidiPlayer.player != null || MidiPlayer.loadAndRealize()) && MidiPlayer.player.getState() != Player.CLOSED) {
                    try {
                        if (MidiPlayer.player.getState() == Player.STARTED) {
                            return;
                        }
                        if (MidiPlayer.player.getState() == Player.PREFETCHED) {
                            // A loop count of -1 repeats the track forever.
                            MidiPlayer.player.setLoopCount(-1);
                            MidiPlayer.player.start();
                        }
                    } catch (IllegalArgumentException e) {
                        new StringBuffer().append(e.getMessage()).append("");
                    } catch (NullPointerException e2) {
                        new StringBuffer().append(e2.getMessage()).append("").append(" m_Player : ").append(MidiPlayer.player);
                    } catch (ArithmeticException e3) {
                        new StringBuffer().append(e3.getMessage()).append(" are");
                    } catch (Exception e4) {
                        new StringBuffer().append(e4.getMessage()).append("");
                    }
                }
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Returns the text for id i, or an empty string when the lookup fails.
     */
    private String getText(int i) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            // The three index bytes form a big-endian offset; bytes 0x00, 0x01, 0x2C give 300.
            int i2 = (((stringIndex[i * 3] << 16) & 16711680) | ((stringIndex[(i * 3) + 1] << 8) & 65280) | (stringIndex[(i * 3) + 2] & 255)) & 16777215;
            // Bytes are appended as chars up to the newline, with no charset decoding; the glyph
            // code later uses only each char's low byte.
            if (stringData != null) {
                int i3 = i2;
                while (true) {
                    char c = (char) stringData[i3];
                    if (c == '\n') {
                        break;
                    }
                    stringBuffer.append(c);
                    i3++;
                }
            } else {
                try {
                    // Streaming mode reopens the text resource and skips to the offset on each
                    // call.
                    stringStream = getClass().getResourceAsStream(stringDataPath);
                    stringStream.skip(i2);
                    char read;
                    while ((read = (char) stringStream.read()) != '\n') {
                        stringBuffer.append(read);
                    }
                    stringStream.close();
                } catch (IOException e) {
                }
            }
        } catch (Exception exc) {
        }
        return stringBuffer.toString();
    }

    /**
     * Argument-order adapter for callers such as MenuPanel, which pass the font first.
     */
    public final void drawText(int font, Graphics graphics, String text, int x, int y, int align) {
        drawAlignedText(graphics, text, x, y, align, font);
    }

    /**
     * 16 pixels for font 0 (small), 12 for any other font (large).
     */
    public static int getLineHeight(int font) {
        return font == 0 ? smallFontMetrics[0][1] : largeFontMetrics[0][1];
    }

    /**
     * Sums glyph widths from the chosen table. A space adds 8 in the small font or 5 in the large
     * one, characters without a glyph add nothing, and a null string returns 0. In the small font,
     * "! !" measures 3 + 8 + 3 = 14.
     */
    static int measureText(String str, int i) {
        try {
            int length = str.length();
            int i2 = 0;
            if (i == 0) {
                for (int i3 = 0; i3 < length; i3++) {
                    if (str.charAt(i3) != ' ') {
                        if (smallGlyphs[str.charAt(i3) & 255] != null) {
                            i2 += smallGlyphs[str.charAt(i3) & 255].third;
                        }
                    } else {
                        i2 += 8;
                    }
                }
            } else {
                for (int i4 = 0; i4 < length; i4++) {
                    if (str.charAt(i4) != ' ') {
                        if (largeGlyphs[str.charAt(i4) & 255] != null) {
                            i2 += largeGlyphs[str.charAt(i4) & 255].third;
                        }
                    } else {
                        i2 += 5;
                    }
                }
            }
            return i2;
        } catch (Exception exc) {
            return 0;
        }
    }

    /**
     * Same measurement as measureText, for a StringBuffer; splitWords uses it on words that still
     * carry their trailing space.
     */
    private static int measureBuffer(StringBuffer stringBuffer, int i) {
        try {
            int length = stringBuffer.length();
            int i2 = 0;
            if (i == 0) {
                for (int i3 = 0; i3 < length; i3++) {
                    if (stringBuffer.charAt(i3) != ' ') {
                        if (smallGlyphs[stringBuffer.charAt(i3) & 255] != null) {
                            i2 += smallGlyphs[stringBuffer.charAt(i3) & 255].third;
                        }
                    } else {
                        i2 += 8;
                    }
                }
            } else {
                for (int i4 = 0; i4 < length; i4++) {
                    if (stringBuffer.charAt(i4) != ' ') {
                        if (largeGlyphs[stringBuffer.charAt(i4) & 255] != null) {
                            i2 += largeGlyphs[stringBuffer.charAt(i4) & 255].third;
                        }
                    } else {
                        i2 += 5;
                    }
                }
            }
            return i2;
        } catch (Exception exc) {
            return 0;
        }
    }

    /**
     * Builds both glyph tables from the index and metric arrays. Within a strip row, each glyph's
     * x is the sum of the widths before it, and its y is the row number times the line height.
     */
    private void loadFontTables() {
        try {
            smallGlyphs = new ByteTriplet[256];
            for (int i = 0; i < smallFontMetrics[0][0]; i++) {
                int x = 0;
                for (int i2 = 0; i2 < smallFontMetrics[i + 1].length; i2++) {
                    smallGlyphs[smallFontIndex[i][i2]] = new ByteTriplet();
                    smallGlyphs[smallFontIndex[i][i2]].first = (byte) x;
                    // Small row 0 gives code 33 x 0 width 3, code 34 x 3 width 4, and code 35 x 7;
                    // row 2 starts at y 32.
                    smallGlyphs[smallFontIndex[i][i2]].second = (byte) (i * smallFontMetrics[0][1]);
                    smallGlyphs[smallFontIndex[i][i2]].third = (byte) smallFontMetrics[i + 1][i2];
                    x += smallFontMetrics[i + 1][i2];
                }
            }
        } catch (Exception exc) {
        }
        try {
            largeGlyphs = new ByteTriplet[256];
            for (int i3 = 0; i3 < largeFontMetrics[0][0]; i3++) {
                int x = 0;
                for (int i4 = 0; i4 < largeFontMetrics[i3 + 1].length; i4++) {
                    largeGlyphs[largeFontIndex[i3][i4]] = new ByteTriplet();
                    largeGlyphs[largeFontIndex[i3][i4]].first = (byte) x;
                    largeGlyphs[largeFontIndex[i3][i4]].second = (byte) (i3 * largeFontMetrics[0][1]);
                    largeGlyphs[largeFontIndex[i3][i4]].third = (byte) largeFontMetrics[i3 + 1][i4];
                    x += largeFontMetrics[i3 + 1][i4];
                }
            }
            // The large font's entry for code 34 is then replaced with x 2, y 0 and width 4,
            // overriding the computed cell.
            largeGlyphs[34].first = 2;
            largeGlyphs[34].second = 0;
            largeGlyphs[34].third = 4;
        } catch (Exception exc2) {
        }
    }

    /**
     * Draws text from a font strip image: for each glyph it clips to a cell at the pen position
     * and draws the whole strip shifted so that only that glyph shows. Spaces only advance the
     * pen.
     */
    private void drawGlyphs(Graphics graphics, String str, int i, int i2, ByteTriplet[] byteTripletArr, int i3, int i4, int i5) {
        try {
            int i7 = 0;
            int length = str.length();
            for (int i8 = 0; i8 < length; i8++) {
                // Characters are compared by their low byte, matching how getText stores text
                // bytes as chars.
                if ((str.charAt(i8) & 255) != ' ') {
                    char charAt = (char) (str.charAt(i8) & 255);
                    if (byteTripletArr[charAt] != null) {
                        byte b = byteTripletArr[charAt].first;
                        byte b2 = byteTripletArr[charAt].second;
                        int i9 = byteTripletArr[charAt].third + byteTripletArr[charAt].first;
                        int i10 = i4 + byteTripletArr[charAt].second;
                        int i11 = i9;
                        byte b3 = b2;
                        byte b4 = b;
                        int i12 = i2;
                        int i13 = i + i7;
                        int i14 = i3;
                        Graphics graphics2 = graphics;
                        int clipX = graphics.getClipX();
                        int clipY = graphics2.getClipY();
                        int clipWidth = graphics2.getClipWidth();
                        int clipHeight = graphics2.getClipHeight();
                        int i15 = i13;
                        int i16 = i12;
                        // The clip is the glyph's width by the full line height, at the current
                        // pen position.
                        int i17 = i11 - b4;
                        int i18 = i10 - b3;
                        // Clip to the glyph cell inside the font strip
                        if (i15 < screenWidth) {
                            // A glyph starting at or beyond the screen's right edge is not drawn,
                            // but the pen still advances past it.
                            if (i17 > screenWidth) {
                                i17 = screenWidth;
                            }
                            graphics2.setClip(i15, i16, i17, i18);
                            graphics2.drawImage(images[i14], i13 - b4, i2 - b3, 20);
                        }
                        // The caller's clip is restored after every glyph, whether or not it was
                        // drawn.
                        graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
                        i7 += byteTripletArr[charAt].third;
                    }
                } else {
                    // A space advances by the font's space width (8 small, 5 large), matching
                    // measureText so measured and drawn widths agree.
                    i7 += i5;
                }
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Align 1 centres the text on x and 3 right-aligns it to x; any other value starts at x.
     * Centring a 60-pixel text on x 120 starts it at 90.
     */
    private void drawAlignedText(Graphics graphics, String text, int x, int y, int align, int font) {
        try {
            if (align == 1) {
                x -= measureText(text, font) / 2;
            } else if (align == 3) {
                x -= measureText(text, font);
            }
            // Font 0 draws from strip image 0 with 16-pixel rows; any other font value draws from
            // image 1 with 12-pixel rows.
            if (font == 0) {
                drawGlyphs(graphics, text, x, y, smallGlyphs, 0, smallFontMetrics[0][1], 8);
            } else {
                drawGlyphs(graphics, text, x, y, largeGlyphs, 1, largeFontMetrics[0][1], 5);
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Wraps text to width i2 in font i: each backslash starts a new line, each segment is
     * word-wrapped on its own, and the line arrays are joined in order.
     */
    final StringBuffer[] wrapText(StringBuffer stringBuffer, int i, int i2) {
        int i3 = 0;
        for (int i4 = 0; i4 < stringBuffer.length(); i4++) {
            if (stringBuffer.charAt(i4) == '\\') {
                i3++;
            }
        }
        // A backslash forces a line break
        if (i3 != 0) {
            // Text with n backslashes makes n + 1 segments, so "AB\CD" yields "AB" and "CD".
            StringBuffer[] stringBufferArr = new StringBuffer[i3 + 1];
            int i5 = 0;
            for (int i6 = 0; i6 < i3 + 1; i6++) {
                int i7 = 0;
                char[] cArr = new char[stringBuffer.length() + 1];
                try {
                    // At the end of the buffer, charAt throws before the length check runs; the
                    // catch ends the last segment there.
                    while (stringBuffer.charAt(i5) != '\\' && i5 < stringBuffer.length()) {
                        cArr[i7] = stringBuffer.charAt(i5);
                        i5++;
                        i7++;
                    }
                    cArr[i7] = 0;
                    i5++;
                } catch (StringIndexOutOfBoundsException e) {
                    cArr[i7] = 0;
                }
                stringBufferArr[i6] = new StringBuffer();
                stringBufferArr[i6].append(cArr, 0, i7);
            }
            StringBuffer[][] stringBufferArr2 = new StringBuffer[i3 + 1][];
            int i10 = 0;
            // splitWords allocates a new array on each call, so the arrays kept per segment are
            // not overwritten by later segments.
            for (int i11 = 0; i11 < i3 + 1; i11++) {
                stringBufferArr2[i11] = splitWords(stringBufferArr[i11], i, i2);
                i10 += stringBufferArr2[i11].length;
            }
            StringBuffer[] stringBufferArr3 = new StringBuffer[i10];
            int i12 = 0;
            for (int i13 = 0; i13 < i3 + 1; i13++) {
                for (int i14 = 0; i14 < stringBufferArr2[i13].length; i14++) {
                    stringBufferArr3[i12] = stringBufferArr2[i13][i14];
                    i12++;
                }
            }
            return stringBufferArr3;
        }
        // Text without backslashes is wrapped as a single segment.
        return splitWords(stringBuffer, i, i2);
    }

    /**
     * Greedy word wrap: splits on single spaces, adds a trailing space to each word, counts the
     * lines in one pass and fills them in a second, returning the shared wrappedLines array.
     */
    private StringBuffer[] splitWords(StringBuffer stringBuffer, int i, int i2) {
        try {
            int i3 = 0;
            // Word count is spaces plus one, so two spaces in a row produce an empty word that
            // still takes up a space's width.
            for (int i4 = 0; i4 < stringBuffer.length(); i4++) {
                if (stringBuffer.charAt(i4) == ' ') {
                    i3++;
                }
            }
            StringBuffer[] stringBufferArr = new StringBuffer[i3 + 1];
            for (int i5 = 0; i5 < i3 + 1; i5++) {
                stringBufferArr[i5] = new StringBuffer();
            }
            int i6 = 0;
            for (int i7 = 0; i7 < stringBuffer.length(); i7++) {
                if (stringBuffer.charAt(i7) != ' ') {
                    stringBufferArr[i6].append(stringBuffer.charAt(i7));
                } else {
                    i6++;
                }
            }
            for (int i8 = 0; i8 < stringBufferArr.length; i8++) {
                stringBufferArr[i8].append(" ");
            }
            int i9 = 0;
            int i10 = 0;
            int i11 = 0;
            while (i11 < i3 + 1) {
                int measureBuffer = measureBuffer(stringBufferArr[i11], i);
                // A word stays on the current line if it fits, or if it alone is at least the line
                // width, which prevents endless new lines for a word that never fits. For example,
                // widths 40, 50 and 30 with a limit of 100 give "w1 w2" (90), then a new line for
                // w3.
                if (i9 + measureBuffer <= i2 || measureBuffer >= i2) {
                    i9 += measureBuffer;
                    i11++;
                } else {
                    i10++;
                    i9 = 0;
                }
            }
            // The line count from the first pass sizes the array; the second pass below must make
            // the same decisions, so both use the same test.
            wrappedLines = new StringBuffer[i10 + 1];
            for (int i12 = 0; i12 < i10 + 1; i12++) {
                wrappedLines[i12] = new StringBuffer();
            }
            int i13 = 0;
            int i14 = 0;
            int i15 = 0;
            while (i15 < i3 + 1) {
                int measureBuffer2 = measureBuffer(stringBufferArr[i15], i);
                if (i13 + measureBuffer2 <= i2 || measureBuffer2 >= i2) {
                    wrappedLines[i14].append((Object) stringBufferArr[i15]);
                    i13 += measureBuffer2;
                    i15++;
                } else {
                    i14++;
                    i13 = 0;
                }
            }
        } catch (Exception exc) {
        }
        return wrappedLines;
    }

    /**
     * Writes the script variables, then the stage, then the music flag, as one record. For
     * example, 50 variables make 50 * 4 + 4 + 1 = 205 bytes. It then replaces record 1, or adds it
     * to an empty store.
     */
    public final void saveGame() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // The variable count comes from the script, so a save is only readable by a script
            // with the same count; loadGame reads the fields back in this same order.
            for (int i = 0; i < script.variableCount; i++) {
                dataOutputStream.writeInt(script.memory[i]);
            }
            dataOutputStream.writeInt(this.stageIndex);
            dataOutputStream.writeBoolean(musicOn);
            saveData = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
        } finally {
            try {
                dataOutputStream.close();
            } catch (IOException e) {
            }
        }
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(recordStoreName, true);
            // The store only ever holds this one record, so record 1 is always the save.
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(saveData, 0, saveData.length);
            } else {
                openRecordStore.setRecord(1, saveData, 0, saveData.length);
            }
        } catch (RecordStoreException e5) {
        } catch (Exception e6) {
        } finally {
            try {
                openRecordStore.closeRecordStore();
            } catch (Exception e7) {
            }
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Fills the script variables, stageIndex and musicOn from the stored record. It returns false
     * when no save data is available or the data ends early; variables read before the end keep
     * their new values.
     */
    private boolean loadGame(boolean flag) {
        try {
            RecordStore openRecordStore = RecordStore.openRecordStore(recordStoreName, true);
            if (openRecordStore.getNumRecords() != 0) {
                saveData = openRecordStore.getRecord(1);
            }
            openRecordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (Exception e2) {
        }
        // saveData is static, so when the store is empty, data from an earlier save in this
        // session is used.
        if (saveData == null) {
            return false;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(saveData);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            for (int i = 0; i < script.variableCount; i++) {
                script.memory[i] = dataInputStream.readInt();
            }
            this.stageIndex = dataInputStream.readInt();
            musicOn = dataInputStream.readBoolean();
            dataInputStream.close();
        } catch (IOException e) {
            return false;
        }
        System.gc();
        Thread.yield();
        return true;
    }

    /**
     * Reads a whole resource one byte at a time into a byte array; a read error returns null.
     */
    public final byte[] readResource(String str) {
        InputStream resourceAsStream = getClass().getResourceAsStream(str);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            int read;
            while ((read = resourceAsStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
        } catch (IOException e) {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e2) {
            }
            return null;
        }
        try {
            resourceAsStream.close();
        } catch (IOException e3) {
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (IOException e4) {
        }
        System.gc();
        Thread.yield();
        return byteArray;
    }
}
