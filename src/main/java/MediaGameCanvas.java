/*
 * Abstract full-screen MIDP canvas that a game extends to get key input, one-at-a-time sound
 * playback, a vertical menu, a scrolling box of wrapped text, resource readers and record-store
 * saving. It reports back through onEvent, onKeyChange, onBitsChanged, onPause, onResume and
 * drawScene. Key callbacks only set bit masks. Nothing acts on them until tick is called, which
 * turns new and held keys into actions through the bindings added with queueEvent. The field mode
 * picks which widget those actions drive: setItems selects the menu (1), setText the text box (2)
 * and deactivate neither (0). Sounds must be loaded with loadSounds before playSound can prepare,
 * cache and start them.
 */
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
    /**
     * Read only by the constructor to size the binding arrays, so changing it later has no effect
     * and at most this many queueEvent bindings fit.
     */
    public int eventCapacity;
    /**
     * Tag value 1<<24 marking a binding keyed by a raw key bit; dispatchEvent compares keyBit |
     * keyMaskHigh with the stored key.
     */
    public int keyMaskHigh;
    /**
     * Tag value 1<<25 marking a binding keyed by a command index from findActiveKey; dispatchEvent
     * compares command | keyMaskAlt with the stored key.
     */
    public int keyMaskAlt;
    /**
     * 0 means no widget, 1 the menu set by setItems, 2 the text box set by setText; actions are
     * ignored when it does not match.
     */
    public int mode;
    /**
     * One flag per action, cleared at the start of each tick and set when handleKeyAction fires
     * that action, so it fires at most once per tick. Actions index it directly and so must stay
     * below 8.
     */
    private boolean[] firedFlags;
    private int eventCount;
    /**
     * Parallel to eventActions: entry i binds the tagged key eventKeys[i] to action
     * eventActions[i]; eventCount entries are in use.
     */
    private int[] eventKeys;
    private int[] eventActions;
    /**
     * Indexed by the values in soundTypes, so a type must be 0, 1 or 2.
     */
    private static final String[] mimeTypes = { "audio/midi", "audio/amr", "audio/x-wav" };
    public int clipCount;
    public int[] soundTypes;
    public byte[][] soundData;
    public Player[] players;
    public Player currentPlayer;
    public int currentIndex;
    /**
     * Loop count last given to the current player, after preparePlayer turns 0 into -1; any value
     * at or below 0 marks an endless loop.
     */
    public int loopCount;
    public boolean isPlaying;
    /**
     * When 0, startPlayback returns without starting anything.
     */
    public int volume;
    /**
     * Set to 1 by playSound and counted down by tick, so a second playSound in the same tick is
     * ignored.
     */
    private int cooldown;
    /**
     * Set while an endless clip lost the audio device, so DEVICE_AVAILABLE knows to restart it.
     */
    public boolean deviceBusy;
    public boolean paused;
    private static final int[] keyCodes;
    private static final int[] keyBits;
    /**
     * Bits of keys now down; set by keyPressed, cleared by keyReleased, and turned into held-key
     * actions by tick.
     */
    public int heldKeys;
    /**
     * Bits pressed since last read; only nextPressedKey clears them, one at a time.
     */
    public int pressedKeys;
    /**
     * Bits pressed since the last tick; tick clears each one as it handles it.
     */
    public int newKeys;
    private int pendingKey;
    private static final int[] keyMap;
    /**
     * Bit i set means command index i is enabled; findActiveKey searches it from bit 0 upward.
     */
    private int activeMask;
    private int[] keyIndexMap;
    private int rowCount;
    /**
     * Each row is a sequence of key masks; rowPositions holds how far each row has been matched.
     */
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
    /**
     * Font height plus the extra gap given to setItems: the distance between the tops of two
     * items.
     */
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
    /**
     * With scrollMode 0, the interval added to repeatTimer between held-key steps; otherwise, how
     * much scrollVelocity moves toward 0 per tick.
     */
    private int scrollAccel;
    private int repeatTimer;
    private int repeatDelay;
    /**
     * Pixels of slide still to show: drawText adds it to the drawn position, and tick moves it
     * toward 0 by scrollAccel.
     */
    private int scrollVelocity;
    private static Random random;

    /**
     * Starts paused so keyPressed ignores keys until showNotify, and with no current clip
     * (currentIndex -1).
     */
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
    
    /**
     * serviceRepaints blocks until the queued repaint has been painted, so drawScene has run by
     * the time this returns.
     */
    public final void refreshScreen() {
        Thread.yield();
        this.repaint();
        this.serviceRepaints();
    }
    
    public abstract void drawScene(final Graphics graphics);
    
    /**
     * mask should be keyMaskHigh or keyMaskAlt and kind a key bit or command index to match what
     * dispatchEvent looks for. Bindings are searched newest first.
     */
    public final void queueEvent(final int mask, final int kind, final int action) {
        this.eventKeys[this.eventCount] = mask | kind;
        this.eventActions[this.eventCount] = action;
        ++this.eventCount;
    }
    
    /**
     * elapsed is subtracted from repeatTimer, so it must use the same unit as repeatDelay and
     * scrollAccel.
     */
    public final void tick(final int elapsed) {
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        if (this.repeatTimer >= 0) {
            this.repeatTimer -= elapsed;
        }
        // Mode at the start of the tick; a new key's onKeyChange is skipped once a handler
        // switched mode during this tick.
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
        // Row sequences advance once per tick in which any new key arrived, using every new bit
        // together.
        if (this.newKeys != 0) {
            this.advanceRows(this.newKeys);
        }
        // The shift walks bits 0 to 30 and stops when 1<<31 turns negative.
        int mask = 1;
        while (mask > 0) {
            if ((this.newKeys & mask) != 0) {
                int command = -1;
                // Bits 15 (32768) and 16 (65536) also look up the first enabled command on side 0
                // or 1 of keyMap, so bindings made with keyMaskAlt can match.
                if (mask == 32768) {
                    command = this.findActiveKey(0);
                }
                if (mask == 65536) {
                    command = this.findActiveKey(1);
                }
                if (this.mode != 0) {
                    this.dispatchEvent(mask, command, true);
                }
                if (this.mode == mode) {
                    this.onKeyChange(command);
                }
                this.newKeys &= ~mask;
            }
            mask <<= 1;
        }
        // Held keys are sent after new keys; an action a press already fired this tick is skipped
        // by firedFlags, so a new press never scrolls twice in its first tick.
        int mask2 = 1;
        while (mask2 > 0) {
            if ((this.heldKeys & mask2) != 0) {
                this.dispatchEvent(mask2, -1, false);
            }
            mask2 <<= 1;
        }
        // Smooth scrolling: velocity decays toward 0 each tick, raising a scroll event (5 down, 4
        // up) for the text box on every decaying tick.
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
    
    /**
     * Walks the bindings newest first and stops as soon as a handler changes mode, so later
     * bindings never act on a widget that has been left.
     */
    private void dispatchEvent(final int keyBit, final int command, final boolean pressed) {
        final int mode = this.mode;
        int i = this.eventCount;
        while (--i >= 0 && mode == this.mode) {
            // Either the command index or the raw key bit can match; a negative command never
            // matches a command binding.
            final boolean bound = (command >= 0 && (command | this.keyMaskAlt) == this.eventKeys[i]) || (keyBit | this.keyMaskHigh) == this.eventKeys[i];
            if (bound) {
                final int action = this.eventActions[i];
                if (this.firedFlags[action]) {
                    continue;
                }
                if (pressed) {
                    this.handleKeyAction(action);
                }
                else {
                    this.handleHeldKey(action);
                }
            }
        }
    }
    
    /**
     * Auto-repeat for a held scroll key (4 up, 5 down) in text mode, only after repeatTimer has
     * run out and only while getScrollFlags allows that direction.
     */
    private void handleHeldKey(final int action) {
        switch (action) {
            case 4: {
                if (this.mode != 2) {
                    break;
                }
                if (this.repeatTimer <= 0 && (this.getScrollFlags() & 0x1) > 0) {
                    // Stepped mode: move one line, wait scrollAccel more before the next repeat,
                    // and report the move.
                    if (this.scrollMode == 0) {
                        this.scrollOffset -= this.scrollStep;
                        this.repeatTimer += this.scrollAccel;
                        this.onEvent(4, this.textId, 0);
                        return;
                    }
                    // Smooth mode: offset and velocity move by the same step, so the drawn
                    // position does not jump; tick then slides it. With step 12 and accel 4,
                    // offset 24 becomes 12 and velocity -12, and the text moves 4 pixels per tick
                    // over three ticks. A new step is taken only when at most scrollAccel of slide
                    // is left.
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
    
    /**
     * Turns a new key's action into an onEvent call with an id and index, or sets action to -1 to
     * drop it. Actions 0 to 3 need menu mode, 4 to 6 text mode; other actions pass through with id
     * and index 0.
     */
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
                    // Moving up from item 0 wraps to the last item, or without wrapping stays at 0
                    // and sends no event; moving down past the end mirrors this.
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
                    // A first press moves one line and arms repeatTimer with repeatDelay, so a
                    // held key waits that long before auto-repeat. While a slide is in progress
                    // the event still fires but the offset stays.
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
            // Reports the text box's id with index 0.
            case 6: {
                if (this.mode != 2) {
                    action = -1;
                    break;
                }
                id = this.textId;
                break;
            }
        }
        // Dropped actions are neither reported nor marked fired, so another binding can still fire
        // the same action in this tick.
        if (action >= 0) {
            this.onEvent(action, id, index);
            this.firedFlags[action] = true;
        }
    }
    
    public abstract void onEvent(final int action, final int id, final int value);
    
    /**
     * Reads count length-prefixed clips into slots first onward and makes a Player for each. The
     * arrays are created only on the first call and sized by that call's types.length. On
     * MediaException clipCount becomes 0, which makes playSound and preparePlayer refuse every
     * index.
     */
    public final void loadSounds(final DataInputStream dataInputStream, final int[] types, final int first, final int count) throws IOException {
        this.clipCount = types.length;
        if (this.players == null) {
            this.players = new Player[this.clipCount];
        }
        if (this.soundTypes == null) {
            this.soundTypes = new int[this.clipCount];
        }
        if (this.soundData == null) {
            this.soundData = new byte[this.clipCount][];
        }
        for (int i = count, index = first; --i >= 0; ++index) {
            this.soundTypes[index] = types[index];
            this.soundData[index] = this.readByteArray(dataInputStream);
            try {
                // The clip's type selects the MIME type: 0 MIDI, 1 AMR, 2 WAV.
                final Player player = Manager.createPlayer(new ByteArrayInputStream(this.soundData[index]), MediaGameCanvas.mimeTypes[this.soundTypes[index]]);
                player.addPlayerListener(this);
                this.players[index] = player;
            }
            catch (MediaException ex) {
                this.clipCount = 0;
                return;
            }
        }
    }
    
    /**
     * Loads every clip in types from one resource, slots 0 onward.
     */
    public final void loadSoundsFromResource(final String name, final int[] types) throws IOException {
        final DataInputStream dataInputStream = openResource(name);
        this.loadSounds(dataInputStream, types, 0, types.length);
        dataInputStream.close();
    }
    
    /**
     * Starts clip index, replacing any other clip; loopCount 0 means loop without end, as
     * preparePlayer turns it into -1.
     */
    public final void playSound(final int index, final int loopCount) {
        if (this.cooldown > 0) {
            return;
        }
        // A clip already looping without end is left running when the same endless request comes
        // again, instead of being restarted.
        if (this.isPlaying && loopCount <= 0 && this.currentIndex == index && this.loopCount <= 0) {
            return;
        }
        if (index < 0 || index >= this.clipCount) {
            return;
        }
        this.preparePlayer(index, loopCount);
        if (this.currentPlayer == null) {
            return;
        }
        this.startPlayback();
        this.cooldown = 1;
    }
    
    /**
     * Makes the clip at index the current player and brings it to PREFETCHED with the given loop
     * count. Failures from the player are swallowed, so the player may stay unprefetched.
     */
    public final void preparePlayer(final int index, int loopCount) {
        if (this.soundData == null) {
            return;
        }
        if (index < 0 || index >= this.clipCount) {
            return;
        }
        // Player.setLoopCount takes -1 for endless looping and rejects 0, so 0 is mapped to -1.
        if (loopCount == 0) {
            --loopCount;
        }
        // An already prefetched current clip returns at once and keeps its earlier loop count.
        final boolean prefetched = this.currentPlayer != null && index == this.currentIndex && this.currentPlayer.getState() == Player.PREFETCHED;
        try {
            if (prefetched) {
                return;
            }
            // The same clip is only stopped and reused; a different clip first releases the old
            // one, then takes the cached Player or builds a new one.
            if (this.currentPlayer != null && this.currentIndex == index) {
                this.stopPlayback();
            }
            else {
                this.releasePlayer();
                if (this.players[index] == null) {
                    this.currentPlayer = Manager.createPlayer(new ByteArrayInputStream(this.soundData[index]), MediaGameCanvas.mimeTypes[this.soundTypes[index]]);
                    this.currentPlayer.addPlayerListener(this);
                }
                else {
                    this.currentPlayer = this.players[index];
                }
            }
            if (this.currentPlayer == null) {
                return;
            }
            // Caches the player so a later preparePlayer for this index reuses it.
            this.players[index] = this.currentPlayer;
            this.currentIndex = index;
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
        catch (IllegalStateException ex) {}
        catch (MediaException ex) {}
    }
    
    /**
     * Starts the current clip, preparing it again if it was released or is not yet prefetched.
     */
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
        catch (MediaException ex) {}
    }
    
    public final void releasePlayer() {
        if (this.currentPlayer == null) {
            return;
        }
        // Read before stopping, to decide whether the player is also closed; a player still held
        // in players is only deallocated so it can be prefetched again later.
        final boolean uncached = this.players[this.currentIndex] == null;
        this.stopPlayback();
        try {
            this.currentPlayer.deallocate();
            if (uncached) {
                this.currentPlayer.close();
            }
        }
        catch (IllegalStateException ex) {}
        // Clearing the field makes the next startPlayback call preparePlayer with currentIndex.
        this.currentPlayer = null;
    }
    
    public final void stopPlayback() {
        if (this.currentPlayer == null) {
            return;
        }
        try {
            // The flag is cleared before stop, so it is false even when stop throws.
            this.isPlaying = false;
            this.currentPlayer.stop();
        }
        catch (IllegalStateException ex) {}
        catch (MediaException ex) {}
    }
    
    public final void pauseAudio() {
        this.stopPlayback();
    }
    
    /**
     * When the device is lost during an endless clip, the clip is marked busy; when the device
     * returns, it is released and started again with the same index and loop count.
     */
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event == PlayerListener.DEVICE_UNAVAILABLE && !this.deviceBusy) {
            if (this.isPlaying && this.loopCount <= 0) {
                this.deviceBusy = true;
            }
        }
        else if (event == PlayerListener.DEVICE_AVAILABLE && this.deviceBusy) {
            this.releasePlayer();
            this.startPlayback();
            this.deviceBusy = false;
        }
    }
    
    /**
     * Dropping input state here keeps keys that were down when the canvas was hidden from staying
     * held.
     */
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
    
    /**
     * Keys are ignored while paused; one key code can set several bits through keyToMask.
     */
    public void keyPressed(final int keyCode) {
        if (this.paused) {
            return;
        }
        final int mask = keyToMask(keyCode);
        this.heldKeys |= mask;
        this.pressedKeys |= mask;
        this.newKeys |= mask;
    }
    
    /**
     * Not gated by paused, so releases always clear held bits.
     */
    public final void keyReleased(final int keyCode) {
        this.heldKeys &= ~keyToMask(keyCode);
    }
    
    /**
     * keyBits[j] has bit i set when keyCodes[i] should raise game bit j. For example keyBits[0] is
     * 1, so code index 0 (KEY_NUM0) sets bit 0. Unknown key codes give 0.
     */
    private static int keyToMask(final int keyCode) {
        int mask = 0;
        int i = MediaGameCanvas.keyCodes.length;
        while (--i >= 0) {
            if (keyCode == MediaGameCanvas.keyCodes[i]) {
                final int codeBit = 1 << i;
                int j = MediaGameCanvas.keyBits.length;
                while (--j >= 0) {
                    if ((MediaGameCanvas.keyBits[j] & codeBit) > 0) {
                        mask |= 1 << j;
                    }
                }
            }
        }
        return mask;
    }
    
    /**
     * Returns the lowest pending pressed bit and clears it, or 0 if none; pressedKeys 0b1010 gives
     * 2 and leaves 0b1000.
     */
    public final int nextPressedKey() {
        int key = 0;
        int bit = 1;
        while (this.pressedKeys != 0) {
            if ((this.pressedKeys & bit) > 0) {
                key = bit;
                this.pressedKeys &= ~bit;
                break;
            }
            bit <<= 1;
        }
        return key;
    }
    
    public final void clearInputState() {
        this.newKeys = 0;
        this.pressedKeys = 0;
        this.heldKeys = 0;
        this.pendingKey = -1;
    }
    
    /**
     * The first argument is not used; keyIndexMap maps a command index to an index into keyMap.
     */
    public final void setKeyMap(final int n, final int[] keyIndexMap) {
        this.keyIndexMap = keyIndexMap;
    }
    
    /**
     * Makes the enabled command indexes equal the list: each enabled bit not listed is disabled,
     * then each listed index of 0 or more is enabled. onBitsChanged runs once per single change,
     * not once per call.
     */
    public final void updateActiveBits(final int[] active) {
        for (int bit = 1, i = 0; bit >= 0; bit <<= 1, ++i) {
            if ((this.activeMask & bit) > 0) {
                boolean listed = false;
                int j = active.length;
                while (--j >= 0) {
                    if (active[j] == i) {
                        listed = true;
                        break;
                    }
                }
                if (!listed) {
                    this.disableBit(i);
                }
            }
        }
        int k = active.length;
        while (--k >= 0) {
            final int index = active[k];
            if (index >= 0) {
                this.enableBit(index);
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
    
    /**
     * Returns the lowest enabled command index whose keyMap side equals side, or -1; only bits 0
     * to 30 are checked.
     */
    public final int findActiveKey(final int side) {
        int command = -1;
        int bit = 1;
        for (int i = 0; bit >= 0; bit <<= 1, ++i) {
            if ((this.activeMask & bit) > 0 && side == MediaGameCanvas.keyMap[this.keyIndexMap[i]]) {
                command = i;
                break;
            }
        }
        return command;
    }
    
    public abstract void onBitsChanged();
    
    public abstract void onKeyChange(final int command);
    
    /**
     * Starts every row at position 0.
     */
    public final void setRows(final int[][] rowKeys) {
        this.rowCount = rowKeys.length;
        this.rowKeys = rowKeys;
        this.rowPositions = new int[this.rowCount];
    }
    
    /**
     * Each row moves one step when keys contain its next mask. Finishing a row raises action 7
     * with the row number and the keys, then restarts it. A miss resets the row to 0 without
     * testing the same keys against its first mask.
     */
    private void advanceRows(final int keys) {
        int row = this.rowCount;
        while (--row >= 0) {
            final int[] sequence = this.rowKeys[row];
            final int position = this.rowPositions[row];
            if ((keys & sequence[position]) > 0) {
                if (position + 1 == sequence.length) {
                    this.onEvent(7, row, keys);
                    this.rowPositions[row] = 0;
                }
                else {
                    ++this.rowPositions[row];
                }
            }
            else {
                this.rowPositions[row] = 0;
            }
        }
    }
    
    /**
     * The lookup goes through String's Class object; Class.getResourceAsStream reads a name
     * beginning with '/' from the archive root.
     */
    public static DataInputStream openResource(final String name) {
        return new DataInputStream(name.getClass().getResourceAsStream(name));
    }
    
    /**
     * Decodes an image from a length-prefixed block of bytes.
     */
    public final Image readImage(final DataInputStream dataInputStream) throws IOException {
        final byte[] byteArray = this.readByteArray(dataInputStream);
        return Image.createImage(byteArray, 0, byteArray.length);
    }
    
    /**
     * Reads an int count followed by that many modified-UTF strings; returns null when the
     * resource does not exist.
     */
    public String[] readStringArray(final String name) throws IOException {
        String[] strings = null;
        final InputStream resourceAsStream = name.getClass().getResourceAsStream(name);
        if (resourceAsStream != null) {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final int count = dataInputStream.readInt();
            strings = new String[count];
            for (int i = 0; i < count; ++i) {
                strings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        return strings;
    }
    
    /**
     * Format: an int count, then that many shorts.
     */
    public static short[] readShortArray(final DataInputStream dataInputStream) throws IOException {
        final int count = dataInputStream.readInt();
        final short[] shorts = new short[count];
        for (int i = 0; i < count; ++i) {
            shorts[i] = dataInputStream.readShort();
        }
        return shorts;
    }
    
    /**
     * Format: an int length, then that many bytes; DataInputStream.readFully throws EOFException
     * if the stream ends early.
     */
    public final byte[] readByteArray(final DataInputStream dataInputStream) throws IOException {
        final byte[] bytes = new byte[dataInputStream.readInt()];
        readFully(dataInputStream, bytes);
        return bytes;
    }
    
    public static void readFully(final DataInputStream dataInputStream, final byte[] bytes) throws IOException {
        dataInputStream.readFully(bytes);
    }
    
    /**
     * Each pass rebuilds the string around the first match and searches again from the start, so
     * text put in by replacement is searched too. For example "a-b-c" with "-" to "+" becomes
     * "a+b-c", then "a+b+c".
     */
    public static String replaceAll(String text, final String target, final String replacement) {
        int index;
        while ((index = text.indexOf(target)) >= 0) {
            final StringBuffer sb = new StringBuffer();
            sb.append(text.substring(0, index));
            sb.append(replacement);
            sb.append(text.substring(index + target.length()));
            text = sb.toString();
        }
        return text;
    }
    
    /**
     * Reads slot index of store "RS", creating the store if needed; returns null when the slot
     * does not exist or any step fails.
     */
    public static byte[] loadRecord(int index) {
        byte[] record = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("RS", true);
            if (recordStore.getNumRecords() > index) {
                // Record ids start at 1, so slot n is record id n+1, which assumes records were
                // only ever appended in order.
                record = recordStore.getRecord(index + 1);
            }
        }
        catch (Exception ex) {}
        // Closed in its own try so a failed read still closes the store.
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        collectGarbage();
        return record;
    }
    
    /**
     * Overwrites an existing slot or else appends a record. An append gets the next id whatever
     * index was asked for: with 2 records, saveRecord(5, ...) writes id 3, which loadRecord(2)
     * returns. Returns false on any failure.
     */
    public static boolean saveRecord(final int index, final byte[] data) {
        boolean saved = false;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("RS", true);
            if (recordStore.getNumRecords() > index) {
                recordStore.setRecord(index + 1, data, 0, data.length);
                saved = true;
            }
            if (!saved) {
                if (recordStore.getSizeAvailable() >= data.length) {
                    recordStore.addRecord(data, 0, data.length);
                    saved = true;
                }
            }
        }
        catch (Exception ex) {}
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        collectGarbage();
        return saved;
    }
    
    /**
     * Switches to menu mode with selection 0 and caches each item's width and the widest one.
     */
    public final void setItems(final int menuId, final String[] itemTexts, final GameFont font, final int spacing, final boolean wrapItems) {
        this.menuId = menuId;
        this.itemTexts = itemTexts;
        this.font = font;
        this.wrapItems = wrapItems;
        this.itemCount = itemTexts.length;
        this.itemWidths = new int[this.itemCount];
        this.maxItemWidth = 0;
        int i = this.itemCount;
        while (--i >= 0) {
            final int width = font.stringWidth(itemTexts[i]);
            if (width > this.maxItemWidth) {
                this.maxItemWidth = width;
            }
            this.itemWidths[i] = width;
        }
        this.itemSpacing = font.height + spacing;
        // No gap after the last item: 3 items, font height 10, spacing 4 give itemSpacing 14 and
        // totalHeight 38; an empty list gives -spacing.
        this.totalHeight = this.itemCount * this.itemSpacing - spacing;
        this.selectedIndex = 0;
        this.mode = 1;
    }
    
    public final void deactivate() {
        this.mode = 0;
    }
    
    /**
     * Returns x offset within the menu block, y offset, width and height of one item. anchor is
     * compared exactly, so only HCENTER or RIGHT alone change x.
     */
    public final int[] computeItemOffsets(final int index, final int anchor) {
        final int[] offsets = new int[4];
        switch (anchor) {
            case Graphics.HCENTER: {
                // Shift binds looser than minus, so this is (max - width) >> 1: max 60 and width
                // 40 give 10 centred and 20 right-aligned.
                offsets[0] = this.maxItemWidth - this.itemWidths[index] >> 1;
                break;
            }
            case Graphics.RIGHT: {
                offsets[0] = this.maxItemWidth - this.itemWidths[index];
                break;
            }
            default: {
                offsets[0] = 0;
                break;
            }
        }
        offsets[1] = this.itemSpacing * index;
        offsets[2] = this.itemWidths[index];
        offsets[3] = this.font.height;
        return offsets;
    }
    
    /**
     * x and y are the menu block's top-left corner; x moves to the block's right edge or centre so
     * each item is drawn with the same anchor bits plus TOP.
     */
    public final void drawItems(final Graphics graphics, int x, int y, final int anchor) {
        if ((anchor & Graphics.RIGHT) > 0) {
            x += this.maxItemWidth;
        }
        else if ((anchor & Graphics.HCENTER) > 0) {
            x += this.maxItemWidth >> 1;
        }
        final int itemAnchor = anchor | Graphics.TOP;
        for (int i = 0; i < this.itemCount; ++i, y += this.itemSpacing) {
            this.font.drawString(graphics, this.itemTexts[i], x, y, itemAnchor);
        }
    }
    
    /**
     * Compares references, not equals, so text must be the same String object held in itemTexts;
     * with no match, or a match at 0, the selection becomes 0.
     */
    public final void selectItem(final String text) {
        this.selectedIndex = this.itemTexts.length;
        while (--this.selectedIndex > 0 && text != this.itemTexts[this.selectedIndex]) {}
    }
    
    /**
     * scrollMode 0 steps a line at a time; any other value slides through scrollVelocity.
     */
    public final void setScrollParams(final int scrollMode, final int scrollAccel, final int repeatDelay) {
        this.scrollMode = scrollMode;
        this.scrollAccel = scrollAccel;
        this.repeatDelay = repeatDelay;
    }
    
    /**
     * Switches to text mode at the top. A null layout keeps the previous line layout and
     * contentHeight.
     */
    public final void setText(final int textId, final String textBody, final int[] layout, final GameFont textFont, final int clipWidth, final int rows) {
        this.textId = textId;
        this.textBody = textBody;
        this.textFont = textFont;
        if (layout != null) {
            this.textLines = wrapText(textFont, textBody, clipWidth, layout, 0);
            this.contentHeight = layout[0];
        }
        this.scrollStep = textFont.lineSpacing;
        this.clipWidth = clipWidth;
        // Window height fits rows lines: 4 rows, line spacing 12 and font height 10 give 46.
        this.clipHeight = (rows - 1) * this.scrollStep + textFont.height;
        this.scrollOffset = 0;
        this.scrollVelocity = 0;
        this.mode = 2;
    }
    
    public final void drawText(final Graphics graphics, final int x, final int y) {
        graphics.setClip(x, y, this.clipWidth, this.clipHeight);
        // Sets the clip without restoring it. Subtracting scrollOffset moves the text up; adding
        // scrollVelocity keeps an unfinished slide where it was.
        drawWrappedText(graphics, this.textFont, this.textBody, this.textLines, 0, x, y + this.scrollVelocity - this.scrollOffset, true);
    }
    
    /**
     * Bit 1 means the text can scroll up, bit 2 down. Content height 100, window 46 and offset 54
     * give only bit 1.
     */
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
    
    public final void drawTextLines(final Graphics graphics, final GameFont gameFont, final String text, final int[] layout, final int x, final int y) {
        drawWrappedText(graphics, gameFont, text, layout, 0, x, y, false);
    }
    
    // Draws the lines laid out by wrapText; returns the index of the first line that did not fit, or -1.
    public static int drawWrappedText(final Graphics graphics, final GameFont gameFont, final String text, final int[] layout, final int firstLine, final int left, final int top, final boolean visibleOnly) {
        // Lines wholly above the clip are skipped; with visibleOnly false, lines cut by the clip
        // are skipped or stop drawing, so only whole lines are drawn.
        final int clipY = graphics.getClipY();
        int returnValue = -1;
        final int visibleBottom = clipY + graphics.getClipHeight();
        int i;
        for (i = firstLine; i < layout.length; ) {
            // Slot 0 of layout holds the height, so a firstLine of 0 or less starts at the first
            // line entry.
            if (i <= 0) {
                i = 1;
            }
            final int x = left + layout[i++];
            final int y = top + layout[i++];
            // The -1 terminator that wrapText writes makes x less than left, which ends the loop.
            if (x < left) {
                break;
            }
            final int textOffset = layout[i++];
            final int length = layout[i++];
            final int bottom = y + gameFont.height;
            if (bottom < clipY) {
                continue;
            }
            if (!visibleOnly && y < clipY) {
                continue;
            }
            if (y >= visibleBottom || (!visibleOnly && bottom >= visibleBottom)) {
                // i has already moved past this line's four values, so i - 4 is the line's own
                // start in layout and can be passed back as firstLine to draw the next page.
                returnValue = i - 4;
                break;
            }
            gameFont.drawSubstring(graphics, text, textOffset, length, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return returnValue;
    }
    
    /**
     * Finds name between fromIndex and the next '>' and returns the text from the following '=' up
     * to the next ';'; in "<hal=1;>" it returns "1". Returns null when the name is not inside the
     * tag.
     */
    private static String findAttribute(final String str, final String name, final int fromIndex) {
        String value = null;
        final int tagEnd = str.indexOf(">", fromIndex);
        final int nameIndex = str.indexOf(name, fromIndex);
        if (nameIndex >= 0 && nameIndex < tagEnd) {
            final int valueStart = str.indexOf('=', nameIndex) + 1;
            value = str.substring(valueStart, str.indexOf(';', valueStart));
        }
        return value;
    }
    
    /**
     * Returns 0 when the attribute is absent; Integer.parseInt throws NumberFormatException for a
     * non-numeric value.
     */
    private int parseIntAttribute(final String str, final String name, final int fromIndex) {
        int value = 0;
        final String attribute = findAttribute(str, name, fromIndex);
        if (attribute != null) {
            value = Integer.parseInt(attribute);
        }
        return value;
    }
    
    // Fills layout with the text height at index 0, then x, y, start and length of each line, ended by -1.
    public final int[] wrapText(final GameFont font, final String str, final int maxWidth, final int[] layout, int hAlign) {
        // Slot 0 is kept for the total height, so line entries start at 1; layout must hold 4 ints
        // per line plus 2.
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
            // Writes one line entry, then starts again from the first character of the next line.
            if (emitLine) {
                emitLine = false;
                if (lineEnd <= lineStart) {
                    // no whole word fits, so the line is broken inside the word
                    lineEnd = pos - 1;
                    nextLineStart = pos;
                }
                // Alignment 1 centres and 2 right-aligns within maxWidth; with maxWidth 20 and
                // line width 9, centred x is 11 >> 1 = 5.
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
                layout[writePos++] = x;
                layout[writePos++] = y;
                layout[writePos++] = lineStart;
                layout[writePos++] = 1 + lineEnd - lineStart;
                lineStart = nextLineStart;
                final int bottom = y + font.height;
                if (bottom > maxBottom) {
                    maxBottom = bottom;
                }
                y += font.lineSpacing;
                startLine = true;
                continue;
            }
            // Rescans from the new line's first character with widths reset to 0.
            if (startLine) {
                startLine = false;
                pos = lineStart;
                width = 0;
                lineWidth = 0;
            }
            if (finished) {
                layout[0] = maxBottom;
                layout[writePos] = -1;
                return layout;
            }
            final char c = charArray[pos];
            // The character gap is added before every character except the first on the line.
            if (lineStart != pos) {
                width += font.charSpacing;
            }
            if (c == '<') {
                // Any tag ends the current line; the tag is then read again as the first thing on
                // a new line.
                if (lineStart < pos) {
                    emitLine = true;
                    nextLineStart = pos;
                    lineEnd = lastCharPos;
                    lineWidth = width;
                    continue;
                }
                final String tag = new String(charArray, pos + 1, 3);
                // The extra line step after the line break leaves one blank line: in "ab<brk>cd"
                // with spacing s, "ab" is at 0 and "cd" at 2s.
                if (tag.equals("brk")) {
                    y += font.lineSpacing;
                }
                else if (tag.equals("hal")) {
                    hAlign = parseIntAttribute(str, "hal", pos);
                }
                // Skips to the tag's closing '>' so the tag's characters are never drawn.
                while (charArray[pos] != '>') {
                    ++pos;
                }
                lineStart = pos + 1;
            }
            else if (c == ' ') {
                // A space ends a word, so the last character and its width become the break point;
                // the gap added before the space is taken back off.
                if (lineEnd != lastCharPos) {
                    lineEnd = lastCharPos;
                    lineWidth = width - font.charSpacing;
                }
                // A space at the start of a line is dropped by moving the line start past it.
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
                // Overflow breaks after the last whole word. With maxWidth 20, chars 4 wide, gap 1
                // and space 3, "ab cd" reaches 23 at 'd', so "ab" (width 9) is emitted and the
                // next line starts at the space, which is then dropped.
                if ((width += charWidth) > maxWidth) {
                    emitLine = true;
                    nextLineStart = lineEnd + 1;
                    // With no word break on this line, the width up to the previous character is
                    // used and the emit step breaks inside the word.
                    if (lineEnd <= lineStart) {
                        lineWidth = width - charWidth;
                    }
                    continue;
                }
            }
            ++pos;
            // Reaching the end emits the remaining text as the last line and then finishes.
            if (pos >= charArray.length) {
                emitLine = true;
                finished = true;
                lineEnd = lastCharPos;
                lineWidth = width;
            }
        }
    }
    
    /**
     * Seeds the shared generator from the clock on first use; a bound of 0 returns 0.
     */
    public static int randomInt(final int bound) {
        if (MediaGameCanvas.random == null) {
            MediaGameCanvas.random = new Random(System.currentTimeMillis());
        }
        if (bound == 0) {
            return 0;
        }
        // Negative draws are negated before the modulo: -17 with bound 5 gives 17 % 5 = 2.
        int value = MediaGameCanvas.random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % bound;
    }
    
    public static void collectGarbage() {
        System.gc();
    }
    
    static {
        // Key code table; the position of a code is the bit number used in keyBits.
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
        // keyBits[j] is a mask over keyCodes positions that raise game bit j, so one key can raise
        // several bits and several keys one bit.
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
        // Gives each keyMap index a side, 0 or 1, that findActiveKey matches.
        keyMap = new int[] { 0, 0, 1, 1, 0, 1, 1, 1, 0 };
    }
}
