package com.sonyericsson.bluetoothrobot;

final class Trig
{
	/** angle in whole degrees */
	public static double cos(int angle)
	{
		// Math.cos takes radians; cos(90) gives about 6e-17, not exactly 0.
		return Math.cos(Math.toRadians(angle));
	}
	
	/** angle in whole degrees */
	public static double sin(int angle)
	{
		return Math.sin(Math.toRadians(angle));
	}

}
