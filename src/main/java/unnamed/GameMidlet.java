package unnamed;

import javax.microedition.midlet.MIDlet;

// MIDlet entry point.
public class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	
	// The first start creates the game; later starts resume it
    protected void startApp () {
    	// startApp runs again after each pause, so only the first call creates the canvas, loads
    	// properties and starts the engine.
    	if (null == instance) {
           	instance = this;
        	GameScreen2.createCanvas();
        	GameEngine.loadAppProperties();
            GameEngine.start();
            return;
    	}
        GameScreen2.resume();
    }

    protected void pauseApp() {
        GameScreen2.pause ();
    }

    protected void destroyApp (boolean unconditional) {
        GameEngine.exitGame();
    }
}
