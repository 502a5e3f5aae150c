/*
 * Holds a hit's position and flipped flag; Speaker queues these on the canvas event list.
 */
package com.sonyericsson.bluetoothrobot;

final class Hit
{
	public int position;
	public boolean flipped;
	
	public Hit(RobotCanvas canvas, int position, boolean flipped)
	{
		this.position = position;
		this.flipped = flipped;
	}	
}
