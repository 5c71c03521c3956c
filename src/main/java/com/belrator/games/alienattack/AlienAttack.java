/*
 * Runs the game as a MIDlet that shows a single AlienAttackCanvas, stops it on pause, restarts it
 * when resumed after a pause, and shuts it down on destroy.
 */
package com.belrator.games.alienattack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AlienAttack extends MIDlet {
	private AlienAttackCanvas gameCanvas;
	
	private boolean paused;
	private static AlienAttack instance;
	
	public AlienAttack() {
	  instance = this;
		gameCanvas = new AlienAttackCanvas();
		System.gc();
	}
	
	public final void startApp() {
		if(gameCanvas!=null)
		{
			Display.getDisplay(this).setCurrent(gameCanvas);
			// On the first startApp, paused is still false, so the canvas is only restarted once
			// pauseApp has run.
			if (paused)
			{
	    			gameCanvas.restart();
			}
		}
	}
	
	public final void pauseApp() {
		gameCanvas.stop();
		paused=true;
	}	
	
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		gameCanvas.shutdown();
		notifyDestroyed();
	}
	
	static final AlienAttack getInstance() { return instance; }
	
}
