/*
 * Shows one RobotCanvas and passes the MIDlet lifecycle on to it. The first startApp builds the
 * canvas and makes it current, pauseApp and destroyApp forward to it, and quit runs destroyApp
 * before notifying the platform.
 */
package com.sonyericsson.bluetoothrobot;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BluetoothRobot extends MIDlet 
{
	
	private RobotCanvas canvas;
	private boolean started;
	
	public BluetoothRobot() 
	{
		canvas = null;
		started = false;
	}
	
	protected void destroyApp(boolean unconditional) 
	{
		if (canvas != null)
		{
			canvas.stop();
		}
	}
	
	protected void pauseApp() 
	{
		if (canvas != null)
		{
			canvas.pause();
		}
	}
	
	protected final void resumeCanvas()
	{
		if (canvas != null)
		{
			canvas.startGame();
		}
	}
	
	protected void startApp() 
	{
		// startApp runs again after each pause, so the flag keeps the first canvas instead of
		// building a new one.
		if (!started)
		{
			canvas = new RobotCanvas(this);
			
			Display.getDisplay(this).setCurrent(canvas);
			
			started = true;
		}
	}
	
	public final void quit()
	{
		try
		{
			destroyApp(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		notifyDestroyed();
	}
	
}
