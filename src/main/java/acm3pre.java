/*
 * Entry point of the application. The constructor creates the GameCanvas and calls initGame.
 * startApp shows the canvas and starts its run loop on a new thread. The null check on gameThread
 * means a later startApp call, such as after a pause, never starts a second loop. pauseApp and
 * destroyApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class acm3pre extends MIDlet {
    private Display display = null;
    private GameCanvas canvas = null;
    private Thread gameThread = null;

    public acm3pre() {
        super();
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
        canvas.initGame();

    }

    protected void startApp() throws MIDletStateChangeException {
        if (gameThread == null) {
            display.setCurrent(canvas);
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }

    protected void pauseApp() {
        
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        
    }
}
