/*
 * Builds the game's one screen on MediaGameCanvas: the constructor loads the sound clip and the
 * saved volume, binds key bits to numbered actions and opens the menu. onEvent handles those
 * actions, with 2 picking a menu item, 3 exiting and 6 going back from the help text to the menu.
 * drawScene paints mode 1 as a centred menu with a highlight bar and mode 2 as the wrapped help
 * text, with the soft-key label at bottom right.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's screen: a menu (Help, sound on/off, Exit), a scrolling help text and a soft-key command.
public class GameScreen extends MediaGameCanvas
{
    private static final String HELP = "Help";
    private static final String SOUND_ON = "Sound: on";
    private static final String SOUND_OFF = "Sound: off";
    private static final String EXIT = "Exit";
    private static final String HELP_TEXT = "UP and DOWN move through the menu and FIRE picks an item. The sound item switches the music on or off, and the setting is kept for the next start.<brk>In this text UP and DOWN scroll, and FIRE or the right soft key goes back to the menu. Exit or the right soft key in the menu ends the game.<brk>The number keys 2, 8 and 5 work as UP, DOWN and FIRE. While the phone shows another screen, or a call comes in, the game waits and its music stops.";
    private static final int UP = 1024;
    private static final int DOWN = 2048;
    private static final int FIRE = 16384;
    private static final int MARGIN = 4;
    private GameMIDlet midlet;
    private GameFont gameFont;

    public GameScreen(final GameMIDlet midlet) {
        super(midlet);
        this.midlet = midlet;
        this.gameFont = new GameFont(Font.getDefaultFont());
        try {
            this.loadSoundsFromResource("/sounds.bin", new int[] { 0 });
        }
        catch (IOException ex) {}
        final byte[] record = loadRecord(0);
        // loadRecord returns null when nothing was saved, and volume is then left unchanged.
        if (record != null) {
            this.volume = record[0];
        }
        // Actions 0, 1 and 2 move and pick in the menu; 4, 5 and 6 scroll the help text and close
        // it.
        this.queueEvent(UP, this.keyMaskHigh, 0);
        this.queueEvent(DOWN, this.keyMaskHigh, 1);
        this.queueEvent(FIRE, this.keyMaskHigh, 2);
        this.queueEvent(UP, this.keyMaskHigh, 4);
        this.queueEvent(DOWN, this.keyMaskHigh, 5);
        this.queueEvent(FIRE, this.keyMaskHigh, 6);
        this.queueEvent(0, this.keyMaskAlt, 3);
        this.queueEvent(0, this.keyMaskAlt, 6);
        this.setKeyMap(0, new int[] { 2 });
        this.updateActiveBits(new int[] { 0 });
        this.setScrollParams(0, 150, 400);
        this.showMenu();
    }
    
    private void showMenu() {
        // The sound label is chosen from the current volume, so calling showMenu again after a
        // toggle relabels the item.
        this.setItems(0, new String[] { HELP, (this.volume > 0) ? SOUND_ON : SOUND_OFF, EXIT }, this.gameFont, MARGIN, true);
    }
    
    public void drawScene(final Graphics graphics) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        if (this.mode == 1) {
            // Centres the menu block: with width 240 and maxItemWidth 80, x = (240 - 80) >> 1 =
            // 80.
            final int x = width - this.maxItemWidth >> 1;
            final int y = height - this.totalHeight >> 1;
            final int[] offsets = this.computeItemOffsets(this.selectedIndex, 1);
            graphics.setColor(0x3050a0);
            // The highlight covers the selected item's offsets, widened by MARGIN on each side.
            graphics.fillRect(x + offsets[0] - MARGIN, y + offsets[1], offsets[2] + 2 * MARGIN, offsets[3]);
            graphics.setColor(0xffffff);
            this.drawItems(graphics, x, y, Graphics.HCENTER);
        }
        else if (this.mode == 2) {
            graphics.setColor(0xffffff);
            this.drawText(graphics, MARGIN, MARGIN);
            // Resets the clip to the whole screen so the soft-key label below is drawn whatever
            // clip drawText leaves.
            graphics.setClip(0, 0, width, height);
        }
        graphics.setColor(0xffffff);
        this.gameFont.drawString(graphics, (this.mode == 2) ? "Back" : "Exit", width - MARGIN, height - this.gameFont.height, Graphics.RIGHT);
    }
    
    public void onEvent(final int action, final int id, final int index) {
        switch (action) {
            case 2: {
                final String item = this.itemTexts[index];
                // == compares references, so a match needs itemTexts to hold the very constant
                // objects passed to setItems.
                if (item == HELP) {
                    // Rows that fit between the margins above a reserved label row: height 320
                    // with font height and spacing 16 gives (320 - 8 - 16) / 16 = 18.
                    final int rows = (this.getHeight() - 2 * MARGIN - this.gameFont.height) / this.gameFont.lineSpacing;
                    this.setText(0, HELP_TEXT, new int[256], this.gameFont, this.getWidth() - 2 * MARGIN, rows);
                }
                else if (item == EXIT) {
                    this.midlet.exit();
                }
                else {
                    // Flips 100 to 0 and 0 to 100; either value fits the byte saved below.
                    this.volume = 100 - this.volume;
                    saveRecord(0, new byte[] { (byte)this.volume });
                    if (this.volume > 0) {
                        this.playSound(0, 1);
                    }
                    this.showMenu();
                    // Selects the sound item again in the rebuilt list, looked up by the label now
                    // at that index.
                    this.selectItem(this.itemTexts[index]);
                }
                break;
            }
            case 3: {
                this.midlet.exit();
                break;
            }
            case 6: {
                this.showMenu();
                break;
            }
        }
    }
    
    public void onPause() {
        this.pauseAudio();
    }
    
    public void onResume() {
    }
    
    public void onBitsChanged() {
    }
    
    public void onKeyChange(final int command) {
    }
}
