import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The panel's tab row in the mode and sizes that the scene does not use. The panels made here
 * replace the scene's shared names, so this class keeps to itself.
 */
public class MenuPanelTest extends MidletHarness {
    static int selected(MenuPanel panel) throws Exception {
        return (Integer) field(panel, "selectedIndex");
    }

    @Test
    public void textTabsOnAWidePanelReachAndDrawAllSevenTabs() throws Exception {
        MenuPanel tabs = new MenuPanel(320, 100, 0, 20, false);
        tabs.lineHeight = GameCanvas.getLineHeight(1);
        String[] names = {"Look", "Take", "Use", "Go", "Talk", "Items", "Notes"};
        int lastX = 1;
        for (int i = 0; i < names.length; i++) {
            tabs.addClass(names[i]);
        }
        for (int i = 0; i < 6; i++) {
            lastX += GameCanvas.measureText(names[i], 1) + 3;
        }
        for (int i = 0; i < 2 * names.length; i++) {
            tabs.handleKey(i < names.length ? 3 : 4);
        }
        assertEquals(6, selected(tabs));
        tabs.paintTabs(Image.createImage(320, 100).getGraphics());
        assertEquals(lastX, tabs.cursorX); // the pop-up opens under the last tab
    }

    @Test
    public void iconsPaintWithTheSelectionOnAnEmptySlot() throws Exception {
        MenuPanel icons = new MenuPanel(240, 320, 0, 20, true);
        icons.lineHeight = GameCanvas.getLineHeight(1);
        for (int i = 0; i < 3; i++) {
            icons.addImage(Image.createImage(16, 16));
        }
        while (selected(icons) != 4) {
            icons.handleKey(4);
        }
        icons.paintTabs(Image.createImage(240, 320).getGraphics());
    }
}
