/*
 * Draws and drives a tabbed menu screen made of a titled header, an image bar and a row of tabs.
 * In wrap mode the tab row is up to six images instead of text. Below the tabs sit a scrolling
 * area of wrapped text, a footer with two labels and a pop-up list of the items in the chosen
 * tab's group. Callers fill the panel with reset, addClass, addItem and addImage, then pass keys
 * to handleKey, which only changes selection and scroll state and sets dirty flags. Each paint
 * method redraws one region and clears its flag. paintTabs stores where the selected tab sits in
 * cursorX and cursorY, and paintMenu opens its pop-up there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel {
    boolean wrapNavigation = false;
    int footerHeight;
    public static GameCanvas renderer;
    boolean showIcon;
    int iconOffsetX;
    int iconOffsetY;
    Image icon;
    private int width;
    int height;
    int padding;
    int barHeight;
    String title;
    Image centerImage;
    private int imageCount = 0;
    Image[] images;
    private int totalWidth;
    private int itemCount;
    private int scrollbarWidth = 8;
    private int firstVisible;
    /**
     * itemOffsets[i] is where tab i starts across the whole strip, and itemOffsets[itemCount]
     * equals totalWidth.
     */
    private int[] itemOffsets;
    /**
     * Static, so all panels share the selection; reset leaves it unchanged.
     */
    private static int selectedIndex;
    private static String[] classNames;
    private int scrollOffset;
    public static StringBuffer[] wrappedLines;
    private int visibleCount;
    int[] groupSizes;
    int[] groupMaxWidths;
    /**
     * Set to 1 when a pop-up opens, either by key 0 on a non-empty group or by loadExtra; reset
     * sets it back to 0.
     */
    int hasSelection;
    int selectedSub;
    int selectedGroup;
    int[][] groupValues;
    int cursorX;
    int cursorY;
    /**
     * Indexed [group][item]. reset gives 32-slot rows only to groups 0 to 6, and group 6 is the
     * one loadExtra fills.
     */
    static String[][] groupNames;
    int subScroll;
    boolean dirtyTabs;
    boolean dirtyHeader;
    boolean dirtyList;
    boolean dirtyFooter;
    boolean dirtyImageBar;
    boolean dirtyCursor;
    /**
     * The y position of every region below is derived from lineHeight and barHeight.
     */
    int lineHeight;
    public boolean cleared;
    boolean dirtyAll;
    public static String leftLabel;
    public static String rightLabel;
    public static String hintText;
    static String[] allNames;
    static String extraLabel;
    static int[] extraValues;
    static int extraCount;
    static int extraMax;
    public boolean extraLoaded;
    String lookLabel;
    String useLabel;
    public int lookValue;
    public int useValue;
    public boolean lookOrUseOpen = false;

    public MenuPanel(int width, int height, int padding, int barHeight, boolean wrapNavigation) {
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.barHeight = barHeight;
        groupSizes = new int[7];
        groupMaxWidths = new int[7];
        allNames = new String[32];
        extraValues = new int[32];
        images = new Image[8];
        extraCount = 0;
        this.wrapNavigation = wrapNavigation;
        imageCount = 0;
        reset();
    }

    /**
     * Nulling the arrays and calling System.gc before reallocating lets the old arrays be
     * reclaimed before the new ones are allocated. selectedIndex, wrappedLines and the images are
     * kept.
     */
    public final void reset() {
        classNames = null;
        itemOffsets = null;
        groupNames = null;
        groupValues = null;
        System.gc();
        Thread.yield();
        classNames = new String[7];
        itemOffsets = new int[10];
        groupNames = new String[16][];
        groupValues = new int[16][];
        itemOffsets[0] = 0;
        itemCount = 0;
        firstVisible = 0;
        totalWidth = 0;
        hasSelection = 0;

        for (int i = 0; i < 7; ++i) {
            groupSizes[i] = 0;
            groupNames[i] = new String[32];
            groupValues[i] = new int[32];
        }

        dirtyFooter = true;
        dirtyHeader = true;
        dirtyTabs = true;
        dirtyImageBar = true;
        dirtyList = true;
    }

    public final int addClass(String name) {
        try {
            // Each tab takes its measured width plus 3 px. For tabs measuring 20 and 30 px,
            // totalWidth goes 0, 23, 56, and so does itemOffsets. An eighth tab overflows
            // classNames and is rethrown naming it.
            int textWidth = GameCanvas.measureText(name, 1) + 3;
            classNames[itemCount] = name;
            itemOffsets[itemCount + 1] = totalWidth += textWidth;
            groupMaxWidths[itemCount] = 0;
            ++itemCount;
            return itemCount - 1;
        } catch (Exception e) {
            throw new RuntimeException("AddClass failed: " + name);
        }
    }

    public final int addItem(int group, String name, int value) {
        try {
            // A 33rd item, or a group above 6 whose row is null, fails here and is rethrown with
            // all three arguments.
            groupNames[group][groupSizes[group]] = name;
            groupValues[group][groupSizes[group]] = value;
            ++groupSizes[group];
            int textWidth = GameCanvas.measureText(name, 1) + 1;
            if (groupMaxWidths[group] < textWidth) {
                groupMaxWidths[group] = textWidth;
            }

            return groupSizes[group] - 1;
        } catch (Exception e) {
            throw new RuntimeException("AddItem failed: " + group + " " + name + " " + value);
        }
    }

    public final void addImage(Image image) {
        // There is no bounds check, so a ninth image throws ArrayIndexOutOfBoundsException to the
        // caller.
        images[imageCount] = image;
        ++imageCount;
    }

    // Moves the tab selection (keys 3 and 4), scrolls the text (keys 1 and 2) and opens the menu (key 0).
    public final void handleKey(int key) {
        if (!wrapNavigation) {
            if (key == 4 && selectedIndex < itemCount - 1) {
                ++selectedIndex;
                // The strip scrolls only when it is wider than the screen and the new tab's right
                // edge, measured from the first visible tab, passes the width less two scrollbar
                // widths. For example, width 176 leaves 160 px for tabs.
                if (totalWidth > width && itemOffsets[selectedIndex + 1] - itemOffsets[firstVisible] > width - (scrollbarWidth << 1)) {
                    ++firstVisible;
                    // When more tabs follow the new first visible one, the selection steps back,
                    // so this press scrolls the strip instead of moving the highlight.
                    if (firstVisible + 1 < itemCount) {
                        --selectedIndex;
                    }
                }
            }

            if (key == 3 && selectedIndex > 0) {
                --selectedIndex;
                if (selectedIndex < firstVisible) {
                    --firstVisible;
                }
            }

            dirtyTabs = true;
        } else {
            // Forcing itemCount to 5 makes the selection run from 0 to 5 with wrap-around. These
            // are six positions, matching the six image slots paintTabs draws.
            itemCount = 5;
            if (key == 4) {
                if (selectedIndex < itemCount) {
                    ++selectedIndex;
                } else {
                    selectedIndex = 0;
                }
            }

            if (key == 3) {
                if (selectedIndex > 0) {
                    --selectedIndex;
                } else {
                    selectedIndex = itemCount;
                }
            }

            dirtyTabs = true;
        }

        if (wrappedLines != null) {
            if (key == 2 && scrollOffset <= wrappedLines.length - visibleCount) {
                ++scrollOffset;
            }

            if (key == 1 && scrollOffset > 0) {
                --scrollOffset;
            }

            dirtyList = true;
        }

        if (key == 0) {
            // A pop-up opens only on a non-empty group. dirtyCursor is set either way, so
            // paintMenu still draws for the current selectedGroup.
            if (groupSizes[selectedIndex] != 0) {
                hasSelection = 1;
                selectedGroup = selectedIndex;
                selectedSub = 0;
                subScroll = 0;
            }

            dirtyCursor = true;
        }
    }

    public final void setText(String text) {
        try {
            scrollOffset = 0;
            if (text != null) {
                StringBuffer buffer = new StringBuffer(text);
                wrappedLines = renderer.wrapText(buffer, 1, width - scrollbarWidth + 1);
                int lineSpacing = GameCanvas.getLineHeight(1);
                // Takes away the header and tab rows, the image bar, the footer and 2 px, then
                // counts whole lines plus one. For height 160, spacing 12, bar 40 and footer 14:
                // (160 - 88) / 12 + 1 = 7.
                visibleCount = (height - ((lineSpacing + 4 << 1) + barHeight + footerHeight + 2)) / lineSpacing + 1;
                if (visibleCount <= 0) {
                    visibleCount = 1;
                }
            }

            dirtyList = true;
        } catch (Exception e) {
        }

    }

    final void paintHeader(Graphics g) {
        g.setColor(4733489);
        g.fillRect(0, 0, width, lineHeight + 4);
        if (title != null) {
            renderer.drawText(1, g, title, width / 2, 2, 1);
        }

        dirtyHeader = false;
    }

    final void paintFooter(Graphics g) {
        g.setColor(4733489);
        // The y expression reduces to height - lineHeight - 1, the same y the two labels below
        // use.
        g.fillRect(0, (lineHeight << 1) + 2 + barHeight + 4 + (height - ((lineHeight << 1) + 2 + barHeight + 3) - lineHeight - 2), width,
                lineHeight + 2);
        renderer.drawText(1, g, leftLabel, 2, height - lineHeight - 1, 0);
        renderer.drawText(1, g, rightLabel, width - 1, height - lineHeight - 1, 3);
        dirtyFooter = false;
    }

    public final void clearIcon() {
        showIcon = false;
        dirtyImageBar = true;
    }

    final void paintImageBar(Graphics g) {
        g.setColor(3417629);
        g.fillRect(0, lineHeight + 3 + 1, width, barHeight - 1);
        if (centerImage != null) {
            // Anchor 20 is Graphics.TOP | LEFT; the image is centred in the bar both ways.
            g.drawImage(centerImage, (width - centerImage.getWidth()) / 2, lineHeight + 2 + 2 + (barHeight - centerImage.getHeight()) / 2,
                    20);
        }

        if (icon != null && showIcon) {
            // The icon is placed from the centred image's top-left corner, shifted by iconOffsetX
            // and iconOffsetY.
            g.drawImage(icon, (width - centerImage.getWidth()) / 2 + iconOffsetX,
                    lineHeight + 2 + 2 + (barHeight - centerImage.getHeight()) / 2 + iconOffsetY, 20);
        }

        dirtyImageBar = false;
    }

    final void paintTabs(Graphics g) {
        // A pending cleared flag blacks out the tab row once instead of drawing the tabs.
        if (cleared) {
            g.setColor(0);
            g.fillRect(0, lineHeight + 2 + barHeight, width, footerHeight + 2);
            cleared = false;
            dirtyTabs = false;
        } else if (!wrapNavigation) {
            g.setColor(7864320);
            g.drawLine(0, lineHeight + 2 + barHeight, width, lineHeight + 2 + barHeight);
            g.setColor(11141120);
            g.fillRect(0, lineHeight + 2 + barHeight + 1, width, lineHeight + 2);
            g.setColor(7864320);
            g.drawLine(0, (lineHeight << 1) + 2 + barHeight + 3, width, (lineHeight << 1) + 2 + barHeight + 3);
            int x;
            // An overflowing strip starts after a scrollbarWidth margin. The box drawn after the
            // loop covers tabs that run past the right end.
            if (totalWidth > width) {
                x = scrollbarWidth;
                g.drawLine(x, lineHeight + 2 + barHeight, x, (lineHeight << 1) + 2 + barHeight + 3);
                x += 2;
            } else {
                x = 1;
            }

            for (int tab = firstVisible; tab < itemCount; ++tab) {
                int textWidth = GameCanvas.measureText(classNames[tab], 1);
                if (selectedIndex == tab) {
                    g.setColor(16660022);
                    g.fillRect(x - 1, lineHeight + 2 + 1 + barHeight, textWidth + 2, lineHeight + 2);
                    g.setColor(7864320);
                    // Stores the selected tab's left edge and the y just below the tab row, where
                    // paintMenu opens the pop-up.
                    cursorX = x;
                    cursorY = lineHeight + 2 + 1 + barHeight + lineHeight + 3;
                }

                renderer.drawText(1, g, classNames[tab], x, lineHeight + 2 + 1 + barHeight, 0);
                g.drawLine(x = x + textWidth + 1, lineHeight + 2 + barHeight, x, (lineHeight << 1) + 2 + barHeight + 3);
                x += 2;
                if (x > width) {
                    break;
                }
            }

            if (totalWidth > width) {
                g.setColor(11141120);
                g.fillRect(width - scrollbarWidth, lineHeight + 2 + barHeight + 1, scrollbarWidth, lineHeight + 2);
                g.setColor(7864320);
                g.drawLine(width - scrollbarWidth - 1, lineHeight + 2 + barHeight, width - scrollbarWidth - 1,
                        (lineHeight << 1) + 2 + barHeight + 3);
            }
        } else {
            g.setColor(4733489);
            g.fillRect(0, lineHeight + 2 + barHeight, width, footerHeight + 2);
            // Centres six slots as wide as the first image, with 2 px gaps. Width 176 and 24 px
            // images give (176 - 154) / 2 = 11.
            int x = (width - ((images[0].getWidth() + 2) * 6 - 2)) / 2;

            for (int index = 0; index < 6; ++index) {
                if (selectedIndex == index && images[index] != null) {
                    g.setColor(15317264);
                    g.fillRect(x - 1, lineHeight + 2 + 2 + barHeight - 1, images[index].getWidth() + 2, images[index].getHeight() + 2);
                    g.setColor(10053888);
                    cursorX = x;
                    cursorY = lineHeight + 2 + 1 + barHeight + lineHeight + 3;
                }

                if (images[index] != null) {
                    g.drawImage(images[index], x, lineHeight + 2 + 2 + barHeight, 20);
                    x += images[index].getWidth() + 2;
                }
            }
        }

        dirtyTabs = false;
    }

    final void paintList(Graphics g) {
        int areaHeight = height - ((lineHeight << 1) + 2 + barHeight + 3) - footerHeight;
        g.setColor(0);
        g.fillRect(0, lineHeight + footerHeight + barHeight + 4, width, areaHeight);
        if (wrappedLines != null) {
            int lineSpacing = GameCanvas.getLineHeight(1);
            // Draws visibleCount - 1 lines, or every line when they all fit.
            int lines = visibleCount - 1;
            if (wrappedLines != null && visibleCount > wrappedLines.length) {
                lines = wrappedLines.length;
            }

            if (wrappedLines != null) {
                int textY = lineHeight + footerHeight + barHeight + 5;

                for (int line = scrollOffset; line < lines + scrollOffset; ++line) {
                    if (wrappedLines[line] != null) {
                        renderer.drawText(1, g, wrappedLines[line].toString(), scrollbarWidth / 2, textY, 0);
                        textY += lineSpacing;
                    }
                }
            }

            g.setColor(4733489);
            g.fillRect(width - scrollbarWidth, lineHeight + footerHeight + barHeight + 4, scrollbarWidth, areaHeight);
            if (wrappedLines != null && visibleCount <= wrappedLines.length) {
                g.setColor(7690052);
                // thumb size and position in 1/16 pixel units
                int thumbSize = (areaHeight * visibleCount << 4) / wrappedLines.length;
                // With areaHeight 80, visibleCount 7 and 14 lines, thumbSize is 640 (40 px, drawn
                // 36 tall). Each scroll step moves the thumb (1280 - 640) / 8 = 80 units, which is
                // 5 px.
                g.fillRect(width - scrollbarWidth + 2,
                        lineHeight + footerHeight + barHeight + 4 + 2 + (((areaHeight << 4) - thumbSize) / (wrappedLines.length - visibleCount + 1) * scrollOffset >> 4),
                        scrollbarWidth - 4, (thumbSize >> 4) - 4);
            }

            dirtyList = false;
        }
    }

    final void paintBar(Graphics g, int x, int w, int h) {
        g.setColor(4733489);
        // The y expression reduces to height - lineHeight.
        g.fillRect(x, (lineHeight << 1) + 2 + barHeight + 4 + (height - ((lineHeight << 1) + 2 + barHeight + 3) - lineHeight - 2) + 1, w, h);
    }

    final void paintMenu(Graphics g) {
        // The pop-up is painted once for each time handleKey or markAllDirty sets dirtyCursor.
        if (dirtyCursor) {
            dirtyCursor = false;
            // Lifts the pop-up when its rows, each lineHeight + 4 tall, would pass the footer.
            // With height 160, lineHeight 12, cursorY 80 and 5 items, 160 exceeds 144 by 16, so
            // cursorY becomes 62.
            if (cursorY + groupSizes[selectedGroup] * (lineHeight + 4) > height - (lineHeight + 4)) {
                if (groupSizes[selectedGroup] * (lineHeight + 4) > height - lineHeight * 3) {
                    // Reduces to 3 * lineHeight - scrollbarWidth - 6, which is 22 for lineHeight
                    // 12 and scrollbarWidth 8.
                    cursorY = height - (lineHeight + 4) - (height - (lineHeight << 2)) - scrollbarWidth - 2;
                } else {
                    int overflow = cursorY + groupSizes[selectedGroup] * (lineHeight + 4) - (height - (lineHeight + 4));
                    cursorY -= overflow + 2;
                }
            }

            int maxWidth = 0;
            int rows = groupSizes[selectedGroup];

            try {
                for (int index = 0; index < groupSizes[selectedGroup]; ++index) {
                    int textWidth = GameCanvas.measureText(groupNames[selectedGroup][index], 1);
                    if (maxWidth < textWidth) {
                        maxWidth = textWidth;
                    }
                }
            } catch (Exception e) {
            }

            // Moves the pop-up left so its right edge sits 4 px inside the panel. For cursorX 150,
            // maxWidth 40 and width 176, cursorX becomes 128.
            if (cursorX + maxWidth + 4 > width) {
                cursorX -= cursorX + maxWidth + 4 - width + 4;
            }

            int offsetY = 0;
            int row;
            // a list too tall for the screen gets scroll arrow boxes above and below
            if (groupSizes[selectedGroup] * (lineHeight + 4) > height - lineHeight * 3) {
                g.setColor(10974291);
                g.fillRect(cursorX, cursorY, maxWidth + 4, scrollbarWidth);
                g.setColor(5325368);
                g.drawLine(cursorX, cursorY, cursorX + maxWidth + 4, cursorY);
                g.drawLine(cursorX, cursorY, cursorX, cursorY + scrollbarWidth);
                g.drawLine(cursorX, cursorY + scrollbarWidth, cursorX + maxWidth + 4, cursorY + scrollbarWidth);
                g.drawLine(cursorX + maxWidth + 4, cursorY, cursorX + maxWidth + 4, cursorY + scrollbarWidth);
                offsetY += scrollbarWidth;
                // Only the rows that fit in height - 4 * lineHeight are shown: 7 rows for height
                // 160 and lineHeight 12.
                rows = (height - (lineHeight << 2)) / (lineHeight + 4);
            }

            for (row = subScroll; row < rows + subScroll; ++row) {
                if (selectedSub == row) {
                    g.setColor(10974291);
                } else {
                    g.setColor(7690052);
                }

                g.fillRect(cursorX, cursorY + offsetY, maxWidth + 4, lineHeight + 4);
                g.setColor(5325368);
                g.drawLine(cursorX, cursorY + offsetY, cursorX + maxWidth + 4, cursorY + offsetY);
                g.drawLine(cursorX, cursorY + offsetY, cursorX, cursorY + lineHeight + 4 + offsetY);
                g.drawLine(cursorX, cursorY + lineHeight + 4 + offsetY, cursorX + maxWidth + 4, cursorY + lineHeight + 4 + offsetY);
                g.drawLine(cursorX + maxWidth + 4, cursorY + offsetY, cursorX + maxWidth + 4, cursorY + lineHeight + 4 + offsetY);
                renderer.drawText(1, g, groupNames[selectedGroup][row], cursorX + 2, cursorY + 2 + offsetY, 0);
                offsetY += lineHeight + 4;
            }

            if (groupSizes[selectedGroup] * (lineHeight + 4) > height - lineHeight * 3) {
                g.setColor(10974291);
                g.fillRect(cursorX, cursorY + offsetY, maxWidth + 4, scrollbarWidth);
                g.setColor(5325368);
                g.drawLine(cursorX, cursorY + offsetY, cursorX + maxWidth + 4, cursorY + offsetY);
                g.drawLine(cursorX, cursorY + offsetY, cursorX, cursorY + scrollbarWidth + offsetY);
                g.drawLine(cursorX, cursorY + scrollbarWidth + offsetY, cursorX + maxWidth + 4, cursorY + scrollbarWidth + offsetY);
                g.drawLine(cursorX + maxWidth + 4, cursorY + offsetY, cursorX + maxWidth + 4, cursorY + scrollbarWidth + offsetY);
                int arrowOffset = (maxWidth + 4) / 2 - GameCanvas.getImageWidth(13) + 1;
                int arrowY = cursorY + scrollbarWidth / 2 - 1;
                int arrowX = cursorX + arrowOffset + 2;
                int halfGlyph = GameCanvas.getImageHeight(13) / 2;
                // The clip keeps only the upper half of glyph 13 in the top box. The second draw,
                // moved down by offsetY, shows only its lower half in the bottom box.
                g.setClip(cursorX + arrowOffset, 0, arrowX, arrowY + halfGlyph);
                GameCanvas.drawIcon(g, 13, arrowX, arrowY);
                arrowY -= 3;
                arrowY += offsetY;
                g.setClip(cursorX + arrowOffset, arrowY + halfGlyph, arrowX, arrowY + halfGlyph);
                GameCanvas.drawIcon(g, 13, arrowX, arrowY);
            }

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    public final void markAllDirty() {
        dirtyAll = true;
        dirtyCursor = true;
        dirtyHeader = true;
        dirtyFooter = true;
        dirtyImageBar = true;
        dirtyList = true;
        dirtyTabs = true;
    }

    /**
     * Does nothing while extraLabel is null. Otherwise it fills group 6 with extraCount entries,
     * each labelled extraLabel plus its index. It then opens a pop-up on that group, 10 px left of
     * and 20 px above the last cursor.
     */
    public final void loadExtra() {
        if (extraLabel != null) {
            for (int i = 0; i < extraCount; ++i) {
                groupNames[6][i] = extraLabel + " " + i;
                groupValues[6][i] = extraValues[i];
            }

            groupSizes[6] = extraCount;
            groupMaxWidths[6] = extraMax;
            cursorX -= 10;
            cursorY -= 20;
            hasSelection = 1;
            selectedGroup = 6;
            selectedSub = 0;
            subScroll = 0;
            extraLoaded = true;
            lookOrUseOpen = false;
        }
    }
}
