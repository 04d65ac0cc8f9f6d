import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	
    public static GameMidlet instance;
	public GameCanvas canvas;
    public ScriptPlayer scriptPlayer;
	public GameMidlet() {
		this.instance = this;
	}

	public void startApp() {
		// startApp runs again on every resume; this check keeps the canvas and its thread from
		// being created twice. The host calls no showNotify on a resume, so it is done here.
		if (this.canvas == null) {
			this.scriptPlayer = new ScriptPlayer(this.canvas);
			this.canvas = new GameCanvas(scriptPlayer);
			Display.getDisplay(this).setCurrent(this.canvas);
			new Thread(this.canvas).start();
		} else {
			this.canvas.showNotify();
		}
	}

	public void pauseApp() {
		GameCanvas.paused = true;
		if (GameCanvas.musicOn) {
			this.canvas.stopMusic();
		}
	}

	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		this.notifyDestroyed();
		this.canvas = null;
	}
}
