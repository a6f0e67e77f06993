import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class MediaGameCanvas extends Canvas implements CommandListener, PlayerListener
{
    public long timestamp;
    public int eventCapacity;
    public int keyMaskHigh;
    public int keyMaskAlt;
    public int mode;
    private boolean[] firedFlags;
    private int eventCount;
    private int[] eventKeys;
    private int[] eventActions;
    private static final String[] mimeTypes = { "audio/midi", "audio/amr", "audio/x-wav" };
    public int clipCount;
    public int[] soundTypes;
    public byte[][] soundData;
    public Player[] players;
    public Player currentPlayer;
    public int currentIndex;
    public int loopCount;
    public boolean isPlaying;
    public int volume;
    private int cooldown;
    public boolean deviceBusy;
    public boolean paused;
    private static final int[] keyCodes;
    private static final int[] keyBits;
    public int heldKeys;
    public int pressedKeys;
    public int newKeys;
    private int pendingKey;
    private static final int[] keyMap;
    private int activeMask;
    private int[] keyIndexMap;
    private int rowCount;
    private int[][] rowKeys;
    private int[] rowPositions;
    public int menuId;
    public int maxItemWidth;
    public int totalHeight;
    public int itemCount;
    public String[] itemTexts;
    public int selectedIndex;
    public GameFont font;
    private boolean wrapItems;
    private int[] itemWidths;
    private int itemSpacing;
    public int textId;
    public int clipWidth;
    public int clipHeight;
    public int contentHeight;
    public int scrollStep;
    private String textBody;
    private GameFont textFont;
    public int[] textLines;
    private int scrollOffset;
    private int scrollMode;
    private int scrollAccel;
    private int repeatTimer;
    private int repeatDelay;
    private int scrollVelocity;
    private static Random random;

    public MediaGameCanvas(final MIDlet midlet) {
        this.eventCapacity = 16;
        this.keyMaskHigh = 16777216;
        this.keyMaskAlt = 33554432;
        this.mode = 0;
        this.firedFlags = new boolean[8];
        this.eventKeys = new int[this.eventCapacity];
        this.eventActions = new int[this.eventCapacity];
        this.currentIndex = -1;
        this.volume = 100;
        this.paused = true;
        this.pendingKey = -1;
        Display.getDisplay(midlet);
        this.setFullScreenMode(true);
    }
    
    public final void paint(final Graphics g) {
        this.drawScene(g);
    }
    
    public final void refreshScreen() {
        Thread.yield();
        this.repaint();
        this.serviceRepaints();
    }
    
    public abstract void drawScene(final Graphics p0);
    
    public final void queueEvent(final int mask, final int mode, final int n) {
        this.eventKeys[this.eventCount] = mask | mode;
        this.eventActions[this.eventCount] = n;
        ++this.eventCount;
    }
    
    public final void tick(final int n) {
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        if (this.repeatTimer >= 0) {
            this.repeatTimer -= n;
        }
        final int mode = this.mode;
        int i = this.firedFlags.length;
        while (--i >= 0) {
            this.firedFlags[i] = false;
        }
        if (this.pendingKey >= 0) {
            this.onKeyChange(this.pendingKey);
            if (this.mode != 0) {
                this.dispatchEvent(0, this.pendingKey, true);
            }
            this.pendingKey = -1;
        }
        if (this.newKeys != 0) {
            this.advanceRows(this.newKeys);
        }
        int mask = 1;
        while (mask > 0) {
            if ((this.newKeys & mask) != 0) {
                int n2 = -1;
                if (mask == 32768) {
                    n2 = this.findActiveKey(0);
                }
                if (mask == 65536) {
                    n2 = this.findActiveKey(1);
                }
                if (this.mode != 0) {
                    this.dispatchEvent(mask, n2, true);
                }
                if (this.mode == mode) {
                    this.onKeyChange(n2);
                }
                this.newKeys &= ~mask;
            }
            mask <<= 1;
        }
        int mask2 = 1;
        while (mask2 > 0) {
            if ((this.heldKeys & mask2) != 0) {
                this.dispatchEvent(mask2, -1, false);
            }
            mask2 <<= 1;
        }
        if (this.scrollVelocity > 0) {
            this.scrollVelocity -= this.scrollAccel;
            if (this.scrollVelocity < 0) {
                this.scrollVelocity = 0;
            }
            this.onEvent(5, this.textId, 0);
        }
        if (this.scrollVelocity < 0) {
            this.scrollVelocity += this.scrollAccel;
            if (this.scrollVelocity > 0) {
                this.scrollVelocity = 0;
            }
            this.onEvent(4, this.textId, 0);
        }
    }
    
    private void dispatchEvent(final int n, final int n2, final boolean b) {
        final int mode = this.mode;
        int i = this.eventCount;
        while (--i >= 0 && mode == this.mode) {
            final boolean b2 = (n2 >= 0 && (n2 | this.keyMaskAlt) == this.eventKeys[i]) || (n | this.keyMaskHigh) == this.eventKeys[i];
            if (b2) {
                final int n3 = this.eventActions[i];
                if (this.firedFlags[n3]) {
                    continue;
                }
                if (b) {
                    this.handleKeyAction(n3);
                }
                else {
                    this.handleHeldKey(n3);
                }
            }
        }
    }
    
    private void handleHeldKey(final int n) {
        switch (n) {
            case 4: {
                if (this.mode != 2) {
                    break;
                }
                if (this.repeatTimer <= 0 && (this.getScrollFlags() & 0x1) > 0) {
                    if (this.scrollMode == 0) {
                        this.scrollOffset -= this.scrollStep;
                        this.repeatTimer += this.scrollAccel;
                        this.onEvent(4, this.textId, 0);
                        return;
                    }
                    if (this.scrollVelocity >= -this.scrollAccel) {
                        this.scrollOffset -= this.scrollStep;
                        this.scrollVelocity -= this.scrollStep;
                        return;
                    }
                    break;
                }
                break;
            }
            case 5: {
                if (this.mode != 2) {
                    break;
                }
                if (this.repeatTimer <= 0 && (this.getScrollFlags() & 0x2) > 0) {
                    if (this.scrollMode == 0) {
                        this.scrollOffset += this.scrollStep;
                        this.repeatTimer += this.scrollAccel;
                        this.onEvent(5, this.textId, 0);
                        return;
                    }
                    if (this.scrollVelocity <= this.scrollAccel) {
                        this.scrollOffset += this.scrollStep;
                        this.scrollVelocity += this.scrollStep;
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }
    
    private void handleKeyAction(int action) {
        int index = 0;
        int id = 0;
        switch (action) {
            case 0: {
                if (this.mode != 1) {
                    action = -1;
                    break;
                }
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    if (this.wrapItems) {
                        this.selectedIndex = this.itemCount - 1;
                    }
                    else {
                        this.selectedIndex = 0;
                        action = -1;
                    }
                }
                index = this.selectedIndex;
                id = this.menuId;
                break;
            }
            case 1: {
                if (this.mode != 1) {
                    action = -1;
                    break;
                }
                ++this.selectedIndex;
                if (this.selectedIndex >= this.itemCount) {
                    if (this.wrapItems) {
                        this.selectedIndex = 0;
                    }
                    else {
                        this.selectedIndex = this.itemCount - 1;
                        action = -1;
                    }
                }
                index = this.selectedIndex;
                id = this.menuId;
                break;
            }
            case 2: {
                if (this.mode != 1) {
                    action = -1;
                    break;
                }
                index = this.selectedIndex;
                id = this.menuId;
                break;
            }
            case 3: {
                if (this.mode != 1) {
                    action = -1;
                    break;
                }
                id = this.menuId;
                break;
            }
            case 4: {
                if (this.mode != 2) {
                    action = -1;
                    break;
                }
                if ((this.getScrollFlags() & 0x1) > 0) {
                    if (this.scrollVelocity == 0) {
                        this.scrollOffset -= this.scrollStep;
                        this.repeatTimer = this.repeatDelay;
                        break;
                    }
                    break;
                }
                else {
                    action = -1;
                    break;
                }
            }
            case 5: {
                if (this.mode != 2) {
                    action = -1;
                    break;
                }
                if ((this.getScrollFlags() & 0x2) > 0) {
                    if (this.scrollVelocity == 0) {
                        this.scrollOffset += this.scrollStep;
                        this.repeatTimer = this.repeatDelay;
                        break;
                    }
                    break;
                }
                else {
                    action = -1;
                    break;
                }
            }
            case 6: {
                if (this.mode != 2) {
                    action = -1;
                    break;
                }
                id = this.textId;
                break;
            }
        }
        if (action >= 0) {
            this.onEvent(action, id, index);
            this.firedFlags[action] = true;
        }
    }
    
    public abstract void onEvent(final int action, final int id, final int value);
    
    public final void loadSounds(final DataInputStream dataInputStream, final int[] array, final int n, final int n2) throws IOException {
        this.clipCount = array.length;
        if (this.players == null) {
            this.players = new Player[this.clipCount];
        }
        if (this.soundTypes == null) {
            this.soundTypes = new int[this.clipCount];
        }
        if (this.soundData == null) {
            this.soundData = new byte[this.clipCount][];
        }
        for (int i = n2, n3 = n; --i >= 0; ++n3) {
            this.soundTypes[n3] = array[n3];
            this.soundData[n3] = this.readByteArray(dataInputStream);
            try {
                final Player player = Manager.createPlayer(new ByteArrayInputStream(this.soundData[n3]), MediaGameCanvas.mimeTypes[this.soundTypes[n3]]);
                player.addPlayerListener(this);
                this.players[n3] = player;
            }
            catch (MediaException ex) {
                this.clipCount = 0;
                return;
            }
        }
    }
    
    public final void loadSoundsFromResource(final String s, final int[] array) throws IOException {
        final DataInputStream openResource = openResource(s);
        this.loadSounds(openResource, array, 0, array.length);
        openResource.close();
    }
    
    public final void playSound(final int n, final int n2) {
        if (this.cooldown > 0) {
            return;
        }
        if (this.isPlaying && n2 <= 0 && this.currentIndex == n && this.loopCount <= 0) {
            return;
        }
        if (n < 0 || n >= this.clipCount) {
            return;
        }
        this.preparePlayer(n, n2);
        if (this.currentPlayer == null) {
            return;
        }
        this.startPlayback();
        this.cooldown = 1;
    }
    
    public final void preparePlayer(final int n, int loopCount) {
        if (this.soundData == null) {
            return;
        }
        if (n < 0 || n >= this.clipCount) {
            return;
        }
        if (loopCount == 0) {
            --loopCount;
        }
        final boolean b = this.currentPlayer != null && n == this.currentIndex && this.currentPlayer.getState() == Player.PREFETCHED;
        try {
            if (b) {
                return;
            }
            if (this.currentPlayer != null && this.currentIndex == n) {
                this.stopPlayback();
            }
            else {
                this.releasePlayer();
                if (this.players[n] == null) {
                    this.currentPlayer = Manager.createPlayer(new ByteArrayInputStream(this.soundData[n]), MediaGameCanvas.mimeTypes[this.soundTypes[n]]);
                    this.currentPlayer.addPlayerListener(this);
                }
                else {
                    this.currentPlayer = this.players[n];
                }
            }
            if (this.currentPlayer == null) {
                return;
            }
            this.players[n] = this.currentPlayer;
            this.currentIndex = n;
            if (this.currentPlayer.getState() == Player.UNREALIZED) {
                this.currentPlayer.realize();
            }
            if (this.currentPlayer.getState() == Player.REALIZED) {
                this.currentPlayer.prefetch();
            }
            this.currentPlayer.setLoopCount(loopCount);
            this.loopCount = loopCount;
        }
        catch (IOException ex) {}
        catch (IllegalStateException ex2) {}
        catch (MediaException ex3) {}
    }
    
    public final void startPlayback() {
        if (this.volume == 0) {
            return;
        }
        if (this.currentPlayer == null) {
            this.preparePlayer(this.currentIndex, this.loopCount);
        }
        if (this.currentPlayer.getState() == Player.STARTED) {
            return;
        }
        if (this.currentPlayer.getState() != Player.PREFETCHED) {
            this.preparePlayer(this.currentIndex, this.loopCount);
        }
        try {
            this.currentPlayer.start();
            this.isPlaying = true;
        }
        catch (IllegalStateException ex) {}
        catch (MediaException ex2) {}
    }
    
    public final void releasePlayer() {
        if (this.currentPlayer == null) {
            return;
        }
        final boolean cooldown = this.players[this.currentIndex] == null;
        this.stopPlayback();
        try {
            this.currentPlayer.deallocate();
            if (cooldown) {
                this.currentPlayer.close();
            }
        }
        catch (IllegalStateException ex) {}
        this.currentPlayer = null;
    }
    
    public final void stopPlayback() {
        if (this.currentPlayer == null) {
            return;
        }
        try {
            this.isPlaying = false;
            this.currentPlayer.stop();
        }
        catch (IllegalStateException ex) {}
        catch (MediaException ex2) {}
    }
    
    public final void pauseAudio() {
        this.stopPlayback();
    }
    
    public final void playerUpdate(final Player player, final String anObject, final Object o) {
        if (anObject == PlayerListener.DEVICE_UNAVAILABLE && !this.deviceBusy) {
            if (this.isPlaying && this.loopCount <= 0) {
                this.deviceBusy = true;
            }
        }
        else if (anObject == PlayerListener.DEVICE_AVAILABLE && this.deviceBusy) {
            this.releasePlayer();
            this.startPlayback();
            this.deviceBusy = false;
        }
    }
    
    public final void hideNotify() {
        this.clearInputState();
        this.onPause();
        this.paused = true;
    }
    
    public final void showNotify() {
        this.paused = false;
        this.clearInputState();
        this.onResume();
    }
    
    public abstract void onPause();
    
    public abstract void onResume();
    
    public void keyPressed(final int n) {
        if (this.paused) {
            return;
        }
        final int keyToMask = keyToMask(n);
        this.heldKeys |= keyToMask;
        this.pressedKeys |= keyToMask;
        this.newKeys |= keyToMask;
    }
    
    public final void keyReleased(final int n) {
        this.heldKeys &= ~keyToMask(n);
    }
    
    private static int keyToMask(final int n) {
        int n2 = 0;
        int i = MediaGameCanvas.keyCodes.length;
        while (--i >= 0) {
            if (n == MediaGameCanvas.keyCodes[i]) {
                final int n3 = 1 << i;
                int j = MediaGameCanvas.keyBits.length;
                while (--j >= 0) {
                    if ((MediaGameCanvas.keyBits[j] & n3) > 0) {
                        n2 |= 1 << j;
                    }
                }
            }
        }
        return n2;
    }
    
    public final int nextPressedKey() {
        int n = 0;
        int n2 = 1;
        while (this.pressedKeys != 0) {
            if ((this.pressedKeys & n2) > 0) {
                n = n2;
                this.pressedKeys &= ~n2;
                break;
            }
            n2 <<= 1;
        }
        return n;
    }
    
    public final void clearInputState() {
        this.newKeys = 0;
        this.pressedKeys = 0;
        this.heldKeys = 0;
        this.pendingKey = -1;
    }
    
    public final void setKeyMap(final int n, final int[] keyIndexMap) {
        this.keyIndexMap = keyIndexMap;
    }
    
    public final void updateActiveBits(final int[] array) {
        for (int n = 1, i = 0; n >= 0; n <<= 1, ++i) {
            if ((this.activeMask & n) > 0) {
                boolean b = false;
                int j = array.length;
                while (--j >= 0) {
                    if (array[j] == i) {
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    this.disableBit(i);
                }
            }
        }
        int k = array.length;
        while (--k >= 0) {
            final int n2 = array[k];
            if (n2 >= 0) {
                this.enableBit(n2);
            }
        }
    }
    
    public final void enableBit(final int index) {
        this.activeMask |= 1 << index;
        this.onBitsChanged();
    }
    
    public final void disableBit(final int index) {
        this.activeMask &= ~(1 << index);
        this.onBitsChanged();
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
    }
    
    public final int findActiveKey(final int n) {
        int n2 = -1;
        int n3 = 1;
        for (int i = 0; n3 >= 0; n3 <<= 1, ++i) {
            if ((this.activeMask & n3) > 0 && n == MediaGameCanvas.keyMap[this.keyIndexMap[i]]) {
                n2 = i;
                break;
            }
        }
        return n2;
    }
    
    public abstract void onBitsChanged();
    
    public abstract void onKeyChange(final int p0);
    
    public final void setRows(final int[][] rowKeys) {
        this.rowCount = rowKeys.length;
        this.rowKeys = rowKeys;
        this.rowPositions = new int[this.rowCount];
    }
    
    private void advanceRows(final int n) {
        int length = this.rowCount;
        while (--length >= 0) {
            final int[] array = this.rowKeys[length];
            final int n2 = this.rowPositions[length];
            if ((n & array[n2]) > 0) {
                if (n2 + 1 == array.length) {
                    this.onEvent(7, length, n);
                    this.rowPositions[length] = 0;
                }
                else {
                    ++this.rowPositions[length];
                }
            }
            else {
                this.rowPositions[length] = 0;
            }
        }
    }
    
    public static DataInputStream openResource(final String s) {
        return new DataInputStream(s.getClass().getResourceAsStream(s));
    }
    
    public final Image readImage(final DataInputStream dataInputStream) throws IOException {
        final byte[] byteArray = this.readByteArray(dataInputStream);
        return Image.createImage(byteArray, 0, byteArray.length);
    }
    
    public String[] readStringArray(final String s) throws IOException {
        String[] array = null;
        final InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
        if (resourceAsStream != null) {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final int int1 = dataInputStream.readInt();
            array = new String[int1];
            for (int i = 0; i < int1; ++i) {
                array[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        return array;
    }
    
    public static short[] readShortArray(final DataInputStream dataInputStream) throws IOException {
        final int int1 = dataInputStream.readInt();
        final short[] array = new short[int1];
        for (int i = 0; i < int1; ++i) {
            array[i] = dataInputStream.readShort();
        }
        return array;
    }
    
    public final byte[] readByteArray(final DataInputStream dataInputStream) throws IOException {
        final byte[] array = new byte[dataInputStream.readInt()];
        readFully(dataInputStream, array);
        return array;
    }
    
    public static void readFully(final DataInputStream dataInputStream, final byte[] b) throws IOException {
        dataInputStream.readFully(b);
    }
    
    public static String replaceAll(String s, final String s2, final String s3) {
        int index;
        while ((index = s.indexOf(s2)) >= 0) {
            final StringBuffer sb = new StringBuffer();
            sb.append(s.substring(0, index));
            sb.append(s3);
            sb.append(s.substring(index + s2.length()));
            s = sb.toString();
        }
        return s;
    }
    
    public static byte[] loadRecord(int n) {
        byte[] record = null;
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("RS", true);
            if (openRecordStore.getNumRecords() > n) {
                record = openRecordStore.getRecord(n + 1);
            }
        }
        catch (Exception ex) {}
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        collectGarbage();
        return record;
    }
    
    public static boolean saveRecord(final int n, final byte[] array) {
        boolean b = false;
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("RS", true);
            if (openRecordStore.getNumRecords() > n) {
                openRecordStore.setRecord(n + 1, array, 0, array.length);
                b = true;
            }
            if (!b) {
                if (openRecordStore.getSizeAvailable() >= array.length) {
                    openRecordStore.addRecord(array, 0, array.length);
                    b = true;
                }
            }
        }
        catch (Exception ex) {}
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        collectGarbage();
        return b;
    }
    
    public final void setItems(final int menuId, final String[] itemTexts, final GameFont font, final int n, final boolean wrapItems) {
        this.menuId = menuId;
        this.itemTexts = itemTexts;
        this.font = font;
        this.wrapItems = wrapItems;
        this.itemCount = itemTexts.length;
        this.itemWidths = new int[this.itemCount];
        this.maxItemWidth = 0;
        int n2 = this.itemCount;
        while (--n2 >= 0) {
            final int width = font.stringWidth(itemTexts[n2]);
            if (width > this.maxItemWidth) {
                this.maxItemWidth = width;
            }
            this.itemWidths[n2] = width;
        }
        this.itemSpacing = font.height + n;
        this.totalHeight = this.itemCount * this.itemSpacing - n;
        this.selectedIndex = 0;
        this.mode = 1;
    }
    
    public final void deactivate() {
        this.mode = 0;
    }
    
    public final int[] computeItemOffsets(final int n, final int n2) {
        final int[] array = new int[4];
        switch (n2) {
            case Graphics.HCENTER: {
                array[0] = this.maxItemWidth - this.itemWidths[n] >> 1;
                break;
            }
            case Graphics.RIGHT: {
                array[0] = this.maxItemWidth - this.itemWidths[n];
                break;
            }
            default: {
                array[0] = 0;
                break;
            }
        }
        array[1] = this.itemSpacing * n;
        array[2] = this.itemWidths[n];
        array[3] = this.font.height;
        return array;
    }
    
    public final void drawItems(final Graphics graphics, int n, int itemSpacing, final int n2) {
        if ((n2 & Graphics.RIGHT) > 0) {
            n += this.maxItemWidth;
        }
        else if ((n2 & Graphics.HCENTER) > 0) {
            n += this.maxItemWidth >> 1;
        }
        final int n3 = n2 | Graphics.TOP;
        for (int i = 0; i < this.itemCount; ++i, itemSpacing += this.itemSpacing) {
            this.font.drawString(graphics, this.itemTexts[i], n, itemSpacing, n3);
        }
    }
    
    public final void selectItem(final String s) {
        this.selectedIndex = this.itemTexts.length;
        while (--this.selectedIndex > 0 && s != this.itemTexts[this.selectedIndex]) {}
    }
    
    public final void setScrollParams(final int scrollMode, final int scrollAccel, final int repeatDelay) {
        this.scrollMode = scrollMode;
        this.scrollAccel = scrollAccel;
        this.repeatDelay = repeatDelay;
    }
    
    public final void setText(final int textId, final String textBody, final int[] array, final GameFont textFont, final int clipWidth, final int n) {
        this.textId = textId;
        this.textBody = textBody;
        this.textFont = textFont;
        if (array != null) {
            this.textLines = wrapText(textFont, textBody, clipWidth, array, 0);
            this.contentHeight = array[0];
        }
        this.scrollStep = textFont.lineSpacing;
        this.clipWidth = clipWidth;
        this.clipHeight = (n - 1) * this.scrollStep + textFont.height;
        this.scrollOffset = 0;
        this.scrollVelocity = 0;
        this.mode = 2;
    }
    
    public final void drawText(final Graphics graphics, final int n, final int n2) {
        graphics.setClip(n, n2, this.clipWidth, this.clipHeight);
        drawWrappedText(graphics, this.textFont, this.textBody, this.textLines, 0, n, n2 + this.scrollVelocity - this.scrollOffset, true);
    }
    
    public final int getScrollFlags() {
        int flags = 0;
        if (this.scrollOffset > 0) {
            flags = 1;
        }
        if (this.scrollOffset + this.clipHeight < this.contentHeight) {
            flags |= 0x2;
        }
        return flags;
    }
    
    public final void drawTextLines(final Graphics graphics, final GameFont gameFont, final String s, final int[] array, final int n, final int n2) {
        drawWrappedText(graphics, gameFont, s, array, 0, n, n2, false);
    }
    
    // Draws the lines laid out by wrapText; returns the index of the first line that did not fit, or -1.
    public static int drawWrappedText(final Graphics graphics, final GameFont gameFont, final String s, final int[] array, final int n, final int left, final int top, final boolean visibleOnly) {
        final int clipY = graphics.getClipY();
        int returnValue = -1;
        final int visibleBottom = clipY + graphics.getClipHeight();
        int i;
        for (i = n; i < array.length; ) {
            if (i <= 0) {
                i = 1;
            }
            final int x = left + array[i++];
            final int y = top + array[i++];
            if (x < left) {
                break;
            }
            final int textOffset = array[i++];
            final int length = array[i++];
            final int bottom = y + gameFont.height;
            if (bottom < clipY) {
                continue;
            }
            if (!visibleOnly && y < clipY) {
                continue;
            }
            if (y >= visibleBottom || (!visibleOnly && bottom >= visibleBottom)) {
                returnValue = i - 4;
                break;
            }
            gameFont.drawSubstring(graphics, s, textOffset, length, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return returnValue;
    }
    
    private static String findAttribute(final String str, final String str2, final int fromIndex) {
        String value = null;
        final int index2 = str.indexOf(">", fromIndex);
        final int index3 = str.indexOf(str2, fromIndex);
        if (index3 >= 0 && index3 < index2) {
            final int n = str.indexOf('=', index3) + 1;
            value = str.substring(n, str.indexOf(';', n));
        }
        return value;
    }
    
    private int parseIntAttribute(final String s, final String s2, final int n) {
        int int1 = 0;
        final String attribute = findAttribute(s, s2, n);
        if (attribute != null) {
            int1 = Integer.parseInt(attribute);
        }
        return int1;
    }
    
    // Fills array with the text height at index 0, then x, y, start and length of each line, ended by -1.
    public final int[] wrapText(final GameFont font, final String str, final int maxWidth, final int[] array, int hAlign) {
        int writePos = 1;
        final char[] charArray = str.toCharArray();
        boolean emitLine = false;
        boolean finished = false;
        boolean startLine = false;
        int lineStart = 0;
        int nextLineStart = 0;
        int lineEnd = 0;
        int lastCharPos = 0;
        int lineWidth = 0;
        int maxBottom = 0;
        int width = 0;
        int y = 0;
        int pos = 0;
        while (true) {
            if (emitLine) {
                emitLine = false;
                if (lineEnd <= lineStart) {
                    // no whole word fits, so the line is broken inside the word
                    lineEnd = pos - 1;
                    nextLineStart = pos;
                }
                int x;
                switch (hAlign) {
                    case 1: {
                        x = maxWidth - lineWidth >> 1;
                        break;
                    }
                    case 2: {
                        x = maxWidth - lineWidth;
                        break;
                    }
                    default: {
                        x = 0;
                        break;
                    }
                }
                array[writePos++] = x;
                array[writePos++] = y;
                array[writePos++] = lineStart;
                array[writePos++] = 1 + lineEnd - lineStart;
                lineStart = nextLineStart;
                final int bottom = y + font.height;
                if (bottom > maxBottom) {
                    maxBottom = bottom;
                }
                y += font.lineSpacing;
                startLine = true;
                continue;
            }
            if (startLine) {
                startLine = false;
                pos = lineStart;
                width = 0;
                lineWidth = 0;
            }
            if (finished) {
                array[0] = maxBottom;
                array[writePos] = -1;
                return array;
            }
            final char c = charArray[pos];
            if (lineStart != pos) {
                width += font.charSpacing;
            }
            if (c == '<') {
                if (lineStart < pos) {
                    emitLine = true;
                    nextLineStart = pos;
                    lineEnd = lastCharPos;
                    lineWidth = width;
                    continue;
                }
                final String s = new String(charArray, pos + 1, 3);
                if (s.equals("brk")) {
                    y += font.lineSpacing;
                }
                else if (s.equals("hal")) {
                    hAlign = parseIntAttribute(str, "hal", pos);
                }
                while (charArray[pos] != '>') {
                    ++pos;
                }
                lineStart = pos + 1;
            }
            else if (c == ' ') {
                if (lineEnd != lastCharPos) {
                    lineEnd = lastCharPos;
                    lineWidth = width - font.charSpacing;
                }
                if (lineStart == pos) {
                    ++lineStart;
                    lineEnd = lineStart;
                }
                else {
                    width += font.spaceWidth;
                }
            }
            else {
                lastCharPos = pos;
                final int charWidth = font.charWidth(c);
                if ((width += charWidth) > maxWidth) {
                    emitLine = true;
                    nextLineStart = lineEnd + 1;
                    if (lineEnd <= lineStart) {
                        lineWidth = width - charWidth;
                    }
                    continue;
                }
            }
            ++pos;
            if (pos >= charArray.length) {
                emitLine = true;
                finished = true;
                lineEnd = lastCharPos;
                lineWidth = width;
            }
        }
    }
    
    public static int randomInt(final int n) {
        if (MediaGameCanvas.random == null) {
            MediaGameCanvas.random = new Random(System.currentTimeMillis());
        }
        if (n == 0) {
            return 0;
        }
        int n2 = MediaGameCanvas.random.nextInt();
        if (n2 < 0) {
            n2 = -n2;
        }
        return n2 % n;
    }
    
    public static void collectGarbage() {
        System.gc();
    }
    
    static {
        keyCodes = new int[17];
        MediaGameCanvas.keyCodes[0] = Canvas.KEY_NUM0;
        MediaGameCanvas.keyCodes[1] = Canvas.KEY_NUM1;
        MediaGameCanvas.keyCodes[2] = Canvas.KEY_NUM2;
        MediaGameCanvas.keyCodes[3] = Canvas.KEY_NUM3;
        MediaGameCanvas.keyCodes[4] = Canvas.KEY_NUM4;
        MediaGameCanvas.keyCodes[5] = Canvas.KEY_NUM5;
        MediaGameCanvas.keyCodes[6] = Canvas.KEY_NUM6;
        MediaGameCanvas.keyCodes[7] = Canvas.KEY_NUM7;
        MediaGameCanvas.keyCodes[8] = Canvas.KEY_NUM8;
        MediaGameCanvas.keyCodes[9] = Canvas.KEY_NUM9;
        MediaGameCanvas.keyCodes[10] = -1;
        MediaGameCanvas.keyCodes[11] = -2;
        MediaGameCanvas.keyCodes[12] = -3;
        MediaGameCanvas.keyCodes[13] = -4;
        MediaGameCanvas.keyCodes[14] = -6;
        MediaGameCanvas.keyCodes[15] = -7;
        MediaGameCanvas.keyCodes[16] = -5;
        keyBits = new int[17];
        MediaGameCanvas.keyBits[0] = 1;
        MediaGameCanvas.keyBits[1] = 2;
        MediaGameCanvas.keyBits[2] = 4;
        MediaGameCanvas.keyBits[3] = 8;
        MediaGameCanvas.keyBits[4] = 16;
        MediaGameCanvas.keyBits[5] = 32;
        MediaGameCanvas.keyBits[6] = 64;
        MediaGameCanvas.keyBits[7] = 128;
        MediaGameCanvas.keyBits[8] = 256;
        MediaGameCanvas.keyBits[9] = 512;
        MediaGameCanvas.keyBits[10] = 1028;
        MediaGameCanvas.keyBits[11] = 2304;
        MediaGameCanvas.keyBits[12] = 4112;
        MediaGameCanvas.keyBits[13] = 8256;
        MediaGameCanvas.keyBits[14] = 65568;
        MediaGameCanvas.keyBits[15] = 16384;
        MediaGameCanvas.keyBits[16] = 32768;
        keyMap = new int[] { 0, 0, 1, 1, 0, 1, 1, 1, 0 };
    }
}
