/*
 * Each test builds a fresh logging MediaGameCanvas subclass, binds key bits to numbered actions
 * with queueEvent where needed, and drives it with key presses and ticks, comparing the logged
 * callbacks with expected strings. Drawing tests render with GameFont into white images and check
 * where dark pixels land; the rest cover sound, records and the stream readers.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// Runs MediaGameCanvas and GameFont inside MicroEmulator's headless device, as a game joins them.
public class MediaGameCanvasTest
{
    /**
     * Key codes the tests pass to keyPressed for the arrow, select and left and right soft keys.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The key-code test expects these bits from UP, DOWN and FIRE, 1 << 15 and 1 << 16 from the
     * soft keys, and 1 << n from digit key n.
     */
    static final int UP_BIT = 1 << 10, DOWN_BIT = 1 << 11, FIRE_BIT = 1 << 14;
    static GameFont font;
    TestCanvas canvas;

    static class TestCanvas extends MediaGameCanvas
    {
        /**
         * Each callback appends one entry ending in ';', so a run of callbacks compares as one
         * string; an event reads 'event action id value'.
         */
        final StringBuffer log = new StringBuffer();

        TestCanvas() {
            super(new MIDlet() {
                public void startApp() {}
                public void pauseApp() {}
                public void destroyApp(final boolean unconditional) {}
            });
        }

        public void drawScene(final Graphics graphics) {}
        public void onEvent(final int action, final int id, final int value) { this.log.append("event " + action + " " + id + " " + value + ";"); }
        public void onKeyChange(final int command) { this.log.append("key " + command + ";"); }
        public void onBitsChanged() { this.log.append("bits;"); }
        public void onPause() { this.log.append("pause;"); }
        public void onResume() { this.log.append("resume;"); }

        /**
         * Clears the log so the result holds only this press's callbacks; the 50 ms tick between
         * press and release is when the canvas is expected to dispatch.
         */
        String press(final int code) {
            this.log.setLength(0);
            this.keyPressed(code);
            this.tick(50);
            this.keyReleased(code);
            return this.log.toString();
        }
    }

    @BeforeClass
    public static void startDevice() {
        // Starts the emulated device before any LCDUI class such as Font or Image is used; the
        // font is shared by all tests.
        Headless.main(new String[0]);
        font = new GameFont(Font.getDefaultFont());
    }

    @Before
    public void showCanvas() {
        this.canvas = new TestCanvas();
        // showNotify marks the canvas shown, which presses need in order to register; the log is
        // then cleared of its resume entry.
        this.canvas.showNotify();
        this.canvas.log.setLength(0);
    }

    void menu(final boolean wrap) {
        // Items A, BB and CCC under id 7 with 2 pixels between rows; wrap decides whether moving
        // past either end jumps to the other.
        this.canvas.setItems(7, new String[] { "A", "BB", "CCC" }, font, 2, wrap);
        this.canvas.queueEvent(UP_BIT, this.canvas.keyMaskHigh, 0);
        this.canvas.queueEvent(DOWN_BIT, this.canvas.keyMaskHigh, 1);
        this.canvas.queueEvent(FIRE_BIT, this.canvas.keyMaskHigh, 2);
        this.canvas.queueEvent(1, this.canvas.keyMaskHigh, 3);
    }

    static int[] pixels(final Image image) {
        final int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    // the first and last column (or row) that holds a dark pixel on a white image, -1 when none does
    static int[] ink(final Image image, final boolean rows) {
        final int[] rgb = pixels(image);
        final int[] span = { -1, -1 };
        for (int i = 0; i < rgb.length; ++i) {
            final int at = rows ? i / image.getWidth() : i % image.getWidth();
            // Only the low byte, the blue channel, is tested; black ink gives 0 and the white fill
            // 255.
            if ((rgb[i] & 0xff) < 128) {
                span[0] = (span[0] < 0 || at < span[0]) ? at : span[0];
                span[1] = Math.max(span[1], at);
            }
        }
        return span;
    }

    static Graphics blackOnWhite(final Image image) {
        final Graphics graphics = image.getGraphics();
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(0);
        return graphics;
    }

    // a clip in readByteArray's layout: a type 0 MIDI file holding one note of two seconds
    static DataInputStream midiClip() throws IOException {
        final byte[] track = { 0, (byte)0x90, 60, 64, (byte)0x83, 0, (byte)0x80, 60, 64, 0, (byte)0xff, 0x2f, 0 };
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // Length prefix: a 14-byte header chunk (id, length and 6 data bytes) plus the 8-byte
        // track chunk header plus the track bytes.
        out.writeInt(14 + 8 + track.length);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Header data: format 0, one track, 96 ticks per quarter note.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void keyCodesSetKeyBitsOnlyWhileShown() {
        this.canvas.keyPressed(Canvas.KEY_NUM2);
        this.canvas.keyPressed(UP);
        // Digit key 2 sets its own bit 1 << 2 = 4 next to UP_BIT from the UP key; releasing it is
        // expected to leave nothing held.
        assertEquals(4 | UP_BIT, this.canvas.heldKeys);
        this.canvas.keyReleased(Canvas.KEY_NUM2);
        assertEquals(0, this.canvas.heldKeys);
        this.canvas.keyPressed(FIRE);
        this.canvas.keyPressed(RIGHT_SOFT);
        // nextPressedKey is expected to hand out new presses one bit at a time from the lowest, 4,
        // 1 << 10, 1 << 14, 1 << 16, and then 0.
        assertEquals(4, this.canvas.nextPressedKey());
        assertEquals(UP_BIT, this.canvas.nextPressedKey());
        assertEquals(FIRE_BIT, this.canvas.nextPressedKey());
        assertEquals(1 << 16, this.canvas.nextPressedKey());
        assertEquals(0, this.canvas.nextPressedKey());
        // Hiding calls onPause and clears held and new keys, and a press while hidden sets nothing
        // until showNotify.
        this.canvas.hideNotify();
        assertEquals("pause;", this.canvas.log.toString());
        assertEquals(0, this.canvas.heldKeys | this.canvas.newKeys);
        this.canvas.keyPressed(LEFT_SOFT);
        assertEquals(0, this.canvas.heldKeys);
        this.canvas.showNotify();
        this.canvas.keyPressed(LEFT_SOFT);
        assertEquals(1 << 15, this.canvas.heldKeys);
        assertEquals("pause;resume;", this.canvas.log.toString());
    }

    @Test
    public void boundKeyFiresItsActionOnceAFrame() {
        this.menu(true);
        this.canvas.queueEvent(1 << 5, this.canvas.keyMaskHigh, 2);
        // Digit 5's bit is bound to action 2, which menu() also binds to FIRE_BIT; one press must
        // log action 2 only once.
        assertEquals("event 2 7 0;key -1;key -1;", this.canvas.press(Canvas.KEY_NUM5));
    }

    @Test
    public void menuMovesWrapsOrClampsAndSelects() {
        this.menu(true);
        // With wrap on, UP at index 0 goes to the last index, 2, and DOWN from 2 goes to 0; the
        // event's value is the new index.
        assertEquals("event 0 7 2;key -1;", this.canvas.press(UP));
        assertEquals("event 1 7 0;key -1;", this.canvas.press(DOWN));
        assertEquals("event 1 7 1;key -1;", this.canvas.press(DOWN));
        // FIRE sends action 2 with the selected index, 1 after the two DOWN presses; code 48
        // raises bit 1, bound to action 3.
        assertEquals("event 2 7 1;key -1;", this.canvas.press(FIRE));
        assertEquals("event 3 7 0;key -1;", this.canvas.press(48));
        this.menu(false);
        // Without wrap, UP at index 0 and DOWN at the last index send nothing and leave the
        // selection in place.
        assertEquals("key -1;", this.canvas.press(UP));
        this.canvas.selectItem(this.canvas.itemTexts[2]);
        assertEquals(2, this.canvas.selectedIndex);
        assertEquals("key -1;", this.canvas.press(DOWN));
        assertEquals(2, this.canvas.selectedIndex);
        this.canvas.deactivate();
        assertEquals("key -1;", this.canvas.press(FIRE));
    }

    @Test
    public void menuItemsAreLaidOutAndDrawnByAlignment() {
        this.menu(true);
        final int max = font.stringWidth("CCC");
        final int a = font.stringWidth("A");
        // computeItemOffsets returns {x, y, width, height}; alignment 0 keeps x at 0, HCENTER (1)
        // gives (max - a) >> 1, so widths 18 and 6 give 6, and RIGHT (8) gives max - width.
        assertArrayEquals(new int[] { 0, 0, a, font.height }, this.canvas.computeItemOffsets(0, 0));
        assertArrayEquals(new int[] { max - a >> 1, 0, a, font.height }, this.canvas.computeItemOffsets(0, 1));
        assertArrayEquals(new int[] { max - font.stringWidth("BB"), font.height + 2, font.stringWidth("BB"), font.height }, this.canvas.computeItemOffsets(1, 8));
        final int[] anchors = { 0, Graphics.HCENTER, Graphics.RIGHT };
        for (int i = 0; i < anchors.length; ++i) {
            final Image image = Image.createImage(100, this.canvas.totalHeight);
            this.canvas.drawItems(blackOnWhite(image), 10, 0, anchors[i]);
            final int[] span = ink(image, false);
            // For every anchor the ink stays between x = 10 and 10 + max, so the anchor places
            // items inside the block rather than around x.
            assertTrue(span[0] >= 10 && span[1] < 10 + max);
        }
    }

    @Test
    public void wrapTextBreaksLinesAtWordsBreaksAndAlignment() {
        final int lineSpacing = font.lineSpacing;
        // The result holds the total height, then x, y, start and length for each line, then -1;
        // two lines give font.height + lineSpacing.
        assertArrayEquals(new int[] { font.height + lineSpacing, 0, 0, 0, 7, 0, lineSpacing, 8, 3, -1 },
                this.canvas.wrapText(font, "aaa bbb ccc", font.stringWidth("aaa bbb"), new int[10], 0));
        // A <brk> tag ends a line and leaves an empty one, so the second line sits at 2 *
        // lineSpacing and starts at 7, after the 5-character tag.
        assertArrayEquals(new int[] { font.height + 2 * lineSpacing, 0, 0, 0, 2, 0, 2 * lineSpacing, 7, 2, -1 },
                this.canvas.wrapText(font, "aa<brk>bb", 100, new int[10], 0));
        // A <hal=1;> tag centres the line at x = (100 - width of "ab") >> 1, and the text starts
        // at 8, past the tag.
        assertArrayEquals(new int[] { font.height, 100 - font.stringWidth("ab") >> 1, 0, 8, 2, -1 },
                this.canvas.wrapText(font, "<hal=1;>ab", 100, new int[6], 0));
        // A word wider than the box is cut at the width, and the second line starts at 4 with no
        // character skipped.
        assertArrayEquals(new int[] { font.height + lineSpacing, 0, 0, 0, 4, 0, lineSpacing, 4, 4, -1 },
                this.canvas.wrapText(font, "abcdefgh", font.stringWidth("abcd"), new int[10], 0));
    }

    @Test
    public void drawWrappedTextDrawsOnlyTheLinesInsideTheClip() {
        final int[] lines = this.canvas.wrapText(font, "aaa bbb ccc", font.stringWidth("aaa"), new int[14], 0);
        final boolean[] visibleOnly = { true, false };
        for (int i = 0; i < 2; ++i) {
            final Image image = Image.createImage(60, 3 * font.lineSpacing);
            final Graphics graphics = blackOnWhite(image);
            // Pass 0 clips exactly the second line; pass 1 clips from row 1 to 2 * lineSpacing +
            // 1, reaching into both neighbours, yet both passes expect ink only in the second
            // line's rows.
            graphics.setClip(0, font.lineSpacing * (1 - i) + i, 60, font.lineSpacing * (1 + i));
            assertEquals(9, MediaGameCanvas.drawWrappedText(graphics, font, "aaa bbb ccc", lines, 0, 0, 0, visibleOnly[i]));
            final int[] rows = ink(image, true);
            assertTrue(rows[0] >= font.lineSpacing && rows[1] < 2 * font.lineSpacing);
        }
    }

    @Test
    public void textBoxScrollsWithKeysAndCloses() {
        this.canvas.queueEvent(UP_BIT, this.canvas.keyMaskHigh, 4);
        this.canvas.queueEvent(DOWN_BIT, this.canvas.keyMaskHigh, 5);
        this.canvas.queueEvent(FIRE_BIT, this.canvas.keyMaskHigh, 6);
        this.canvas.setScrollParams(0, 100, 300);
        this.canvas.setText(3, "one two three four", new int[30], font, font.stringWidth("three"), 2);
        // getScrollFlags is expected to read 2 at the top, 3 after one step down and 1 after the
        // held key scrolls on.
        assertEquals(2, this.canvas.getScrollFlags());
        final Image before = Image.createImage(60, 60);
        this.canvas.drawText(blackOnWhite(before), 0, 0);
        assertEquals("key -1;", this.canvas.press(UP));
        this.canvas.log.setLength(0);
        this.canvas.keyPressed(DOWN);
        this.canvas.tick(50);
        assertEquals(3, this.canvas.getScrollFlags());
        final Image after = Image.createImage(60, 60);
        this.canvas.drawText(blackOnWhite(after), 0, 0);
        assertFalse(Arrays.equals(pixels(before), pixels(after)));
        // Two more ticks with DOWN still held produce a second action-5 event.
        this.canvas.tick(50);
        this.canvas.tick(300);
        assertEquals("event 5 0 0;key -1;event 5 3 0;", this.canvas.log.toString());
        this.canvas.keyReleased(DOWN);
        assertEquals(1, this.canvas.getScrollFlags());
        assertEquals("event 6 3 0;key -1;", this.canvas.press(FIRE));
    }

    @Test
    public void softKeysSendTheActiveCommandOnTheirSide() {
        this.menu(true);
        this.canvas.setKeyMap(0, new int[] { 0, 2 });
        this.canvas.queueEvent(1, this.canvas.keyMaskAlt, 3);
        this.canvas.log.setLength(0);
        // The expectations show action 3 and key 1 from the right soft key while active bits are
        // {1}, and key 0 from the left one once they are {0}; the other side reports -1.
        this.canvas.updateActiveBits(new int[] { 1 });
        assertEquals("bits;", this.canvas.log.toString());
        assertEquals("event 3 7 0;key 1;", this.canvas.press(RIGHT_SOFT));
        assertEquals("key -1;", this.canvas.press(LEFT_SOFT));
        this.canvas.updateActiveBits(new int[] { 0 });
        assertEquals("key -1;", this.canvas.press(RIGHT_SOFT));
        assertEquals("key 0;", this.canvas.press(LEFT_SOFT));
    }

    @Test
    public void keySequenceSendsActionSevenAndRestartsOnAWrongKey() {
        // Digits 1, 2 and 3 raise bits 2, 4 and 8, the row's entries in order; completing it sends
        // action 7 with value 8.
        this.canvas.setRows(new int[][] { { 2, 4, 8 } });
        this.canvas.press(Canvas.KEY_NUM1);
        this.canvas.press(Canvas.KEY_NUM2);
        assertEquals("event 7 0 8;key -1;", this.canvas.press(Canvas.KEY_NUM3));
        this.canvas.press(Canvas.KEY_NUM1);
        this.canvas.press(Canvas.KEY_NUM2);
        // A wrong key, 9, restarts the sequence, so the later 3 completes nothing.
        this.canvas.press(Canvas.KEY_NUM9);
        assertEquals("key -1;", this.canvas.press(Canvas.KEY_NUM3));
    }

    @Test
    public void soundPlaysStopsAndComesBackWithTheDevice() throws IOException {
        this.canvas.loadSounds(midiClip(), new int[] { 0 }, 0, 1);
        assertEquals(1, this.canvas.clipCount);
        this.canvas.playSound(0, 1);
        assertTrue(this.canvas.isPlaying);
        assertEquals(Player.STARTED, this.canvas.currentPlayer.getState());
        this.canvas.playerUpdate(this.canvas.currentPlayer, PlayerListener.DEVICE_UNAVAILABLE, null);
        assertFalse(this.canvas.deviceBusy);
        // stopPlayback is expected to clear isPlaying and leave the player PREFETCHED.
        this.canvas.stopPlayback();
        assertFalse(this.canvas.isPlaying);
        assertEquals(Player.PREFETCHED, this.canvas.currentPlayer.getState());
        this.canvas.releasePlayer();
        this.canvas.tick(50);
        this.canvas.playSound(0, 0);
        // While this player is active, DEVICE_UNAVAILABLE sets deviceBusy, and DEVICE_AVAILABLE
        // clears it and starts playback again.
        this.canvas.playerUpdate(this.canvas.currentPlayer, PlayerListener.DEVICE_UNAVAILABLE, null);
        assertTrue(this.canvas.deviceBusy);
        this.canvas.playerUpdate(this.canvas.currentPlayer, PlayerListener.DEVICE_AVAILABLE, null);
        assertFalse(this.canvas.deviceBusy);
        assertTrue(this.canvas.isPlaying);
        assertEquals(Player.STARTED, this.canvas.currentPlayer.getState());
        this.canvas.releasePlayer();
        this.canvas.tick(50);
        this.canvas.volume = 0;
        // With volume 0, playSound is expected not to start the player.
        this.canvas.playSound(0, 1);
        assertFalse(this.canvas.isPlaying);
        assertTrue(this.canvas.currentPlayer.getState() != Player.STARTED);
    }

    @Test
    public void recordsAreSavedOverwrittenAndMissing() {
        // A record never saved loads as null; saving the same index again replaces the bytes, even
        // with a new length.
        assertNull(MediaGameCanvas.loadRecord(5));
        assertTrue(MediaGameCanvas.saveRecord(0, new byte[] { 1 }));
        assertArrayEquals(new byte[] { 1 }, MediaGameCanvas.loadRecord(0));
        assertTrue(MediaGameCanvas.saveRecord(0, new byte[] { 2, 3 }));
        assertArrayEquals(new byte[] { 2, 3 }, MediaGameCanvas.loadRecord(0));
    }

    @Test
    public void streamsAndHelpers() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // Each block is an int count followed by its data: 2 bytes, 2 shorts, then the PNG's size
        // and bytes.
        out.writeInt(2);
        out.write(new byte[] { 5, 6 });
        out.writeInt(2);
        out.writeShort(-2);
        out.writeShort(300);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        out.writeInt(png.size());
        out.write(png.toByteArray());
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new byte[] { 5, 6 }, this.canvas.readByteArray(in));
        assertArrayEquals(new short[] { -2, 300 }, MediaGameCanvas.readShortArray(in));
        final Image image = this.canvas.readImage(in);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        assertEquals("a+b+c", MediaGameCanvas.replaceAll("a-b-c", "-", "+"));
        // randomInt(0) is expected to return 0, and randomInt(3) a value from 0 to 2 over 100
        // draws.
        assertEquals(0, MediaGameCanvas.randomInt(0));
        for (int i = 0; i < 100; ++i) {
            final int n = MediaGameCanvas.randomInt(3);
            assertTrue(n >= 0 && n < 3);
        }
    }
}
