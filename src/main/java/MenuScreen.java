import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
  Simple wrapper for menus.

  Can contain a message, menu items or scrolling text, and soft key labels.

  Menu items carry an integer value that is returned when the item is chosen.
 */

public final class MenuScreen{
    /**
     * Holds at most 32 items; a 33rd addItem throws. The margin, scroll layout and soft key codes
     * and heights are static, so the last MenuScreen to set them decides them for all instances.
     */
    private int width;
    private int height;
    private String[] itemLabels;

    private int[] itemTypes;
    private int[] itemPadding;
    private int[] itemHeights;
    int itemCount;

    private int topY; // Vertical position that we start drawing at.
    int selectedIndex;
    static Image backgroundImage;

    private String leftSoftKeyText;
    private String rightSoftKeyText;

    private  StringBuffer[] messageLines;
    private int lineHeight;

    private  StringBuffer[] scrollLines;
    private static int scrollLineHeight;
    private static int topMargin;          // top margin of the menu
    private static int scrollFont;
    public   int scrollOffset;
    private static int scrollStartRows;    // Number of lines of padding above the scrolling text
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int leftSoftKeyHeight;
    private static int rightSoftKeyHeight;

    private static GameCanvas renderer;
    public MenuScreen(GameCanvas view, int width, int height){
        this.width = width;
        this.height = height;

        renderer = view;
        this.itemLabels  = new String[32];
        this.itemTypes    = new int[32];
        this.itemPadding = new int[32];
        this.itemHeights = new int[32];
        this.itemCount = 0;

        this.topMargin = 30;
    }
	
    public final void addItem(String label, int type){
        this.itemLabels[itemCount] = label;
        this.itemTypes[itemCount] = type;
        this.itemPadding[itemCount] = 2;
        // Each item uses font 0's height with 2 pixels of padding below it.
        this.itemHeights[itemCount] = renderer.getLineHeight(0);
        itemCount += 1;
        // Recentres after every addition, so topY matches the current items.
        this.layoutItems();
    }

    /**
     * Relabels every item of type 1; loc is not read.
     */
    public final void setActionItemLabel(String label, int loc) {
        for(int i=0; i<itemCount; ++i) {
            if (itemTypes[i] == 1)
                this.itemLabels[i] = label;
        }
    }

    /** layoutItems
     *
     * Works out the vertical position at which the menu starts.
     */
    private void layoutItems(){
        // Centres the items plus any message, then shifts down by topMargin. Example: height 320
        // and two items of 16 plus 2 padding give 36, so topY = (320-36)/2 + 30 = 172. A message
        // adds one blank line after its lines.
        int totalheight = 0;
        int n;
        for(n=0;n<itemCount;n++){
            totalheight = totalheight + itemHeights[n] + itemPadding[n];
       }
        if(messageLines != null){
            totalheight += (messageLines.length + 1) * lineHeight;
        }
        topY = (height-totalheight)/2;

        topY += topMargin; // Add in the top margin.
    } 
	
	
    /** paint
     *
     * Paint the menu in the current state.
     */
    public final void paint(Graphics g) {
        int n;
        int starty;

        // Start drawing at the position worked out by layoutItems.
        starty = topY;

        if(backgroundImage != null){
            g.drawImage(backgroundImage, 0,0, Graphics.TOP|Graphics.LEFT );
        }else{
            g.setColor(0x000000);
            g.fillRect(0,0,width, height);
        }

        g.setColor(0x000000);
        // An exception here, such as scrollOffset past the text, silently ends this block, and the
        // soft key labels below are still drawn.
        try{
            if(this.scrollLines == null){
                if (messageLines != null){
                    for(n = 0; n < messageLines.length; n++){
                        renderer.drawText(0, g, messageLines[n].toString(), this.width/2, starty, 1);
                        starty += lineHeight;
                    }
                    starty += lineHeight;
                }
                // Draw the menu items, highlighting the selected one.
                for (n = 0; n < itemCount; n++){
                    if(selectedIndex == n){
                        g.setColor(0x30);
                        int xgap = 0;
                        // The highlight is inset 16 pixels each side and runs from one pixel above
                        // the label to one below its height.
                        g.fillRect(16+xgap, starty-1, (width-32)-xgap, 2 + itemHeights[n]);
                        g.setColor(0x11EE);
                        g.drawLine(16+xgap, starty-1, width-(16+xgap), starty-1);
                        g.drawLine(16+xgap, starty + 1 + itemHeights[n], width-(16+xgap), starty + 1 + itemHeights[n]);
                        g.drawLine(16+xgap, starty-1, 16+xgap, starty + 1 + itemHeights[n]);
                        g.drawLine((width-16)-xgap, starty-1, (width-16)-xgap, starty + 1 + itemHeights[n]);
                    }

                    renderer.drawText(0, g, itemLabels[n], this.width/2, starty, 1);

                    starty += itemHeights[n] + itemPadding[n];
                }
            }else{
                // Draw the scrolling text, as many rows as fit on the screen.
                int Lockrow = this.scrollLineHeight*this.scrollStartRows + this.topMargin;
                // Rows that fit between the text start and the right soft key, less one. Example:
                // height 320, line height 12, 4 start rows, margin 30 and key height 16 give
                // Lockrow 78 and (320-78-16)/12 - 1 = 17 rows.
                int rowcount = (this.height-Lockrow-this.rightSoftKeyHeight)/this.scrollLineHeight-1;

                if(this.scrollLines.length < rowcount){
                    rowcount = this.scrollLines.length;
                }

                for(n = this.scrollOffset; n < rowcount+this.scrollOffset; n++){
                    renderer.drawText(scrollFont, g, scrollLines[n].toString(), this.width/2, Lockrow, 1);
                    Lockrow += scrollLineHeight;
                }
            }
        }catch(Exception e){ // Drawing errors are ignored.
        }
                        // Drawing the key guides.
        if(this.leftSoftKeyText != null){
            renderer.drawText(0, g, this.leftSoftKeyText, 1, this.height - this.leftSoftKeyHeight, 0);
        }
        if(this.rightSoftKeyText != null){
            renderer.drawText(0, g, this.rightSoftKeyText, this.width, this.height - this.rightSoftKeyHeight, 3);
        }
    }
	
    public final void setLeftSoftKeyText(String text){
        this.leftSoftKeyText = text;
        // The left soft key reports 10 once a label is set, and 0 before that.
        leftKeyCode=10;
        leftSoftKeyHeight = this.renderer.getLineHeight(0);

    }

    public final void setRightSoftKeyText(String text){
        this.rightSoftKeyText = text;
        rightKeyCode=11;
        rightSoftKeyHeight = this.renderer.getLineHeight(0);
    }
	
    public final void setMessage(String text){
        // A leading space is added before wrapping. Layout is recomputed, so message and items can
        // be set in either order.
        messageLines = renderer.wrapText(new StringBuffer(" "+text), 0, width);
        lineHeight = renderer.getLineHeight(0);
        layoutItems();
    }

    public final void setScrollText(String text, int offset){
        // The offset parameter is not used.

        scrollLines = renderer.wrapText(new StringBuffer(text), 1, (width-22));
        // Scroll text uses font 1, 22 pixels narrower than the screen, and starts four lines below
        // the margin. Layout is not recomputed.
        scrollLineHeight = renderer.getLineHeight(1); // small text
        scrollFont = 1;
        scrollStartRows = 4;
    }

    /** handleKey
     *
     * Handles a user's key event.
     *
     * Simply returns an action number if the user does something to generate a new action.
     * Otherwise handles the keys itself.
     * @param key - The key action code.
     * @return int value of action number or -1 if no action.
     */
    public final int handleKey(int key){
        // Soft keys always return their key codes.
        if (key == 6) return rightKeyCode;
        if (key == 5) return leftKeyCode;

        if (scrollLines == null){
            switch (key) {
                case 1:
                    // Up and down wrap around the item list.
                    selectedIndex = selectedIndex - 1;
                    if (selectedIndex < 0) selectedIndex = itemCount - 1;
                    break;
                case 2:
                    selectedIndex = selectedIndex + 1;
                    if (selectedIndex > itemCount - 1) selectedIndex = 0;
                    break;
                case 0:
                    return itemTypes[selectedIndex];
                case 5:
                    return leftKeyCode;
            }
        }else{
            // Scrolling menu mode - Use event keys to scroll

            switch (key) {
                case 1:
                    if(this.scrollOffset > 0){
                        this.scrollOffset = this.scrollOffset - 1;
                    }
                    break;
                case 2:
                    // The offset may grow until the last line sits on the bottom drawn row.
                    // Example: 30 lines with room for 18 rows (17 drawn) stop at 13, showing lines
                    // 13 to 29.
                    if(this.scrollOffset < this.scrollLines.length - (this.height-(this.scrollLineHeight*this.scrollStartRows + this.topMargin)-this.rightSoftKeyHeight)/this.scrollLineHeight +1 ){
                        this.scrollOffset += 1;
                    }
                    break;
                case 0:
                    // In scroll mode the select key acts as the left soft key.
                    return leftKeyCode;
            }
        }
        return -1;
    }

}
