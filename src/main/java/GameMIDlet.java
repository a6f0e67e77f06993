/*
 * Creates the game screen on the first startApp, shows it, and drives it from one background
 * thread that ticks it with the elapsed milliseconds and repaints until running is cleared.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the host starts: it shows the game screen and runs its frame loop until destroyApp.
public class GameMIDlet extends MIDlet implements Runnable
{
    private GameScreen screen;
    /**
     * Volatile because destroyApp clears it on the host's thread while run reads it on the loop
     * thread.
     */
    private volatile boolean running;

    public void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(this.screen);
        // startApp can run again after a pause; the flag keeps it from starting a second loop
        // thread.
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(final boolean unconditional) {
        this.running = false;
        if (this.screen != null) {
            this.screen.releasePlayer();
        }
    }
    
    public final void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
    
    public void run() {
        long last = System.currentTimeMillis();
        while (this.running) {
            final long now = System.currentTimeMillis();
            this.screen.tick((int)(now - last));
            last = now;
            this.screen.refreshScreen();
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {}
        }
    }
}
