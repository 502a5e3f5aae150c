/*
 * Animates one figure that walks in from the left, circles an ellipse, and then either sinks and
 * leaves or climbs back to circle again. update() moves it one tick through an integer state
 * machine and returns true once it has left and reset itself to idle. When it starts to sink, it
 * may queue a Hit on the canvas and move the canvas cooldown forward. draw() renders the current
 * state with the canvas's shared graphics, and start() only takes effect while the figure is idle.
 */
package com.sonyericsson.bluetoothrobot;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Speaker
{
	private int state;
	
	private String text;
	private int variant;
	
	/* absolute positioning: */
	
	private int posX;
	private int posY;
	
	/* relative positioning: */
	
	/** angle in degrees */
	public int angle;
	
	private int frameIndex;
	
	private int radiusX;
	private int radiusY;
	
	/* state-specific variables: */
	
	private int frame;
	
	private int hitCount;
	private int maxHits;
	private int targetAngle;
	private boolean pending;
	private int targetY;
	
	private final RobotCanvas canvas;
	
	public Speaker(RobotCanvas canvas)
	{
		this.canvas = canvas;
		
		pending = false;
		state = -1; // idle
		text = "";
		variant = 0;
		
		posX = -24;
		// The centre height is 63 plus a random remainder below 63.
		posY = 63 + (Math.abs(canvas.random.nextInt()) % 63);
		
		maxHits = 1 + (Math.abs(canvas.random.nextInt()) % 2);
		// Angles start at 270 and advance() adds 4, so angle is always 2 mod 4. targetAngle, 90,
		// 270, 122 and 62 are also 2 mod 4, so the exact equality checks below are always reached.
		// For example, a remainder of 30 gives (270 + 120) % 360 = 30.
		targetAngle = (270 + 4 * (Math.abs(canvas.random.nextInt()) % 90)) % 360;
		hitCount = 0;
		angle = 270; 
		
		frameIndex = 0;
	}
	
	public final String getText()
	{
		return text;
	}
	
	public final boolean update()
	{
		switch (state)
		{
			
			
/* entering */	case 0:
			{
				posX += 6;
				
				// posX starts at -24 and steps by 6, so it lands exactly on 120 after 24 ticks. A
				// start or step that skips 120 would leave the figure entering forever.
				if (posX == 120)
				{
					state = 1;

					angle = 270;
					posY -= 30;
					
					frame = 0;
					
					radiusX = 90;
					radiusY = radiusX / 3;
				}
			}
			
			break;
			
			
/* circling */	case 1:
			{
				advance();
				
				/* entering hit state ? */
	
				if (angle == targetAngle)
				{
					hitCount += 1;
					
					if (hitCount == maxHits)
					{
						if (state == 1)
						{
							state = 2;
							
							frame = 0;
							
							int projectedAngle;
							int theta;
							boolean flipped;
							int x;
							
							// theta is 10 waiting ticks plus the pixels left to sink to 158, one
							// per tick. projectedAngle is the angle when the sinking ends, and x
							// is the number of ticks until the exit angle (122 when flipped,
							// otherwise 62) ends pre-leaving. For example, posY 63 and angle 30
							// give theta 105, projectedAngle 90 and x = 105 + 332 / 4 = 188.
							theta = 168 - posY;
							projectedAngle = (angle + theta * 4) % 360;
							
							System.out.println(" " + projectedAngle);
							
							if (projectedAngle >= 270)
							{
								flipped = true;
								x = theta + (482 - projectedAngle) / 4;
							}
							else
							{
								if (projectedAngle >= 90)
								{
									flipped = false;
									x = theta + (422 - projectedAngle) / 4;
								}
								else
								{
									flipped = true;
									x = theta + (122 - projectedAngle) / 4;
								}
							}
							
							x -= 5 * canvas.frameLimit;
							
							// If no slot fits after the cooldown, no Hit is queued. pending then
							// makes states 3 and 5 send the figure back up to a new random height
							// to circle again.
							if (x < RobotCanvas.getCooldown(canvas) || x <= 0)
							{
								pending = true;
								targetY = 63 + (Math.abs(canvas.random.nextInt()) % 63);
								
								break;
							}
							
							// Moving the cooldown past this hit means a later hit is queued only
							// after x + 16 * frameLimit.
							RobotCanvas.setCooldown(canvas, x + 16 * canvas.frameLimit);
							
							RobotCanvas.getEvents(canvas).addElement(new Hit(canvas, x, flipped));
							
							pending = false;
						}
					}
				}			
			}
			
			break;
			
		
/* hitting */	case 2:
			{
				advance();
				
				// The figure waits 10 ticks, then sinks one pixel per tick to 158, and then waits
				// for angle 90 or 270.
				if (posY >= 158)
				{
					if (angle == 270 || angle == 90)
					{
						if (!pending)
						{
							System.out.println(angle);
						}
						
						state = 3;
					}
				}
				else
				{
					if (frame > 10)
					{
						posY += 1;
					}
				}
				
			}
			
			break;
		
		
/* pre-leaving */	case 3:
			{
				advance();
				
				if (angle == 122 || angle == 62)
				{
					frame = 0;
					if (pending)
					{
						state = 5;
					}
					else
					{
						state = 4;
					}
				}
			}
			
			break;
		
			
/* leaving */	case 4:
			{
				// The exit animation uses frames 0 to 4. At frame 5 the figure is reset to idle
				// with a fresh height, lap target and maxHits of 1 to 3.
				if (frame == 5)
				{
					state = -1;
					
					posX = -24;
					posY = 63 + (Math.abs(canvas.random.nextInt()) % 63);
					
					maxHits = 1 + (Math.abs(canvas.random.nextInt()) % 3);
					targetAngle = (270 + 4 * (Math.abs(canvas.random.nextInt()) % 90)) % 360;
					hitCount = 0;
					angle = 270; 
					
					frameIndex = 0;
					
					text = "";
					
					return true;
				}
			}
			
			break;
			
			
/* hit-leaving */	case 5:
			{
				advance();
				
				// Mirrors the sinking: after 10 ticks the figure climbs one pixel per tick, then
				// circles again with a new lap target.
				if (posY <= targetY)
				{
					state = 1;
					
					maxHits = 1 + (Math.abs(canvas.random.nextInt()) % 3);
					targetAngle = (270 + 4 * (Math.abs(canvas.random.nextInt()) % 90)) % 360;
					hitCount = 0;
					frame = 0;
				}
				else
				{
					if (frame > 10)
					{
						posY -= 1;
					}
				}
			}
			
			break;
			
			
		}
		
		// frame counts ticks since it was last set to 0. The move from 2 to 3 does not reset it.
		frame += 1;
		
		return false;
	}
	
	
	private void drawLabel(int personX, int personY)
	{
		// An empty text means no label box is drawn.
		if (text.equalsIgnoreCase(""))
		{
			return;
		}
		
		final Image frameImage = RobotCanvas.getPersonFrames(canvas)[variant][frameIndex];
		final int frameImageHeight = frameImage.getHeight();
		
		final int stringWidth = RobotCanvas.getFont(canvas).stringWidth(text);
		final int stringHeight = RobotCanvas.getFont(canvas).getHeight();
		
		int boxX, boxY, boxWidth, boxHeight;
		
		boxWidth = stringWidth + 1;
		boxHeight = stringHeight + 1;
		boxX = personX - boxWidth;
		// The box's right edge sits at the figure's x, and its bottom is 8 pixels above the top
		// half of the frame image.
		boxY = personY - boxHeight - frameImageHeight / 2 - 8;
		
		RobotCanvas.getDrawGraphics(canvas).setColor(0x000000);
		RobotCanvas.getDrawGraphics(canvas).fillRect(boxX, boxY, boxWidth + 1, boxHeight + 1);
		RobotCanvas.getDrawGraphics(canvas).setColor(0xffffff);
		RobotCanvas.getDrawGraphics(canvas).drawRect(boxX - 1, boxY - 1, boxWidth + 3, boxHeight + 3);
		
		RobotCanvas.getDrawGraphics(canvas).setFont(RobotCanvas.getFont(canvas));
		
		RobotCanvas.getDrawGraphics(canvas).drawString(text, personX - stringWidth, personY - stringHeight - frameImageHeight / 2 - 8, Graphics.TOP | Graphics.LEFT);
	}
	
	
	public final void draw()
	{
		int x;
		int y;
		
		switch (state)
		{
		
			
/* entering */	case 0:
			{
				x = posX;
				y = posY - RobotCanvas.getScrollY(canvas);
				
				RobotCanvas.getDrawGraphics(canvas).drawImage(RobotCanvas.getPersonFrames(canvas)[variant][0], x, y, Graphics.HCENTER | Graphics.VCENTER);
				
				drawLabel(x, y);
			}
			
			break;
			
			
/* circling */	case 1:
			{
				// Offsets the ellipse centre by the radii scaled by Trig values of angle, then
				// subtracts the canvas scroll.
				x = posX + (int)(radiusX * Trig.cos(angle));
				y = posY - (int)(radiusY * Trig.sin(angle)) - RobotCanvas.getScrollY(canvas);
				
				RobotCanvas.getDrawGraphics(canvas).drawImage(RobotCanvas.getPersonFrames(canvas)[variant][frameIndex], x, y, Graphics.HCENTER | Graphics.VCENTER);
				
				drawLabel(x, y);
			}
			
			break;
			
			
/* hitting */	case 2:
		// Labels are drawn only while entering and circling.
		case 3:
		case 5:
			{
				x = posX + (int)(radiusX * Trig.cos(angle));
				y = posY - (int)(radiusY * Trig.sin(angle)) - RobotCanvas.getScrollY(canvas);
				
				RobotCanvas.getDrawGraphics(canvas).drawImage(RobotCanvas.getPersonFrames(canvas)[variant][frameIndex], x, y, Graphics.HCENTER | Graphics.VCENTER);
			}
			
			break;
		
		
/* leaving */	case 4:
			{
				x = posX + (int)(radiusX * Trig.cos(angle));
				y = posY - (int)(radiusY * Trig.sin(angle)) - RobotCanvas.getScrollY(canvas);
				
				// Frame 1 draws the exit image under the figure, and frames 2 and 3 fall through
				// to draw it over the figure. Frame 4 shows only the exit image and frame 0 shows
				// nothing.
				switch (frame)
				{
				
					
					case 0:
						break;
						
						
					case 1:
						{
							RobotCanvas.getDrawGraphics(canvas).drawImage(RobotCanvas.getExitImage(canvas), x, y, Graphics.HCENTER | Graphics.VCENTER);
							RobotCanvas.getDrawGraphics(canvas).drawImage(RobotCanvas.getPersonFrames(canvas)[variant][frameIndex], x, y, Graphics.HCENTER | Graphics.VCENTER);
						}
						
						break;
						
						
					case 2:
					case 3:
						{
							RobotCanvas.getDrawGraphics(canvas).drawImage(RobotCanvas.getPersonFrames(canvas)[variant][frameIndex], x, y, Graphics.HCENTER | Graphics.VCENTER);
						}
						
					case 4:
						{
							RobotCanvas.getDrawGraphics(canvas).drawImage(RobotCanvas.getExitImage(canvas), x, y, Graphics.HCENTER | Graphics.VCENTER);
						}
						
						break;
						
						
				}
			}
			
			break;
		
			
		}
	}
	
	
	/**
	 * Calls while the figure is busy are ignored. A null message keeps the current text, which is
	 * empty after construction or a reset, and longer messages are cut to 20 characters.
	 */
	public final void start(String labelMessage, int imageVariant)
	{
		if (state == -1)
		{
			state = 0;
			
			frame = 0;
			
			variant = imageVariant;
			
			if (null != labelMessage)
			{
				if (labelMessage.length() > 20)
				{
					text = labelMessage.substring(0, 20);
				}
				else
				{
					text = labelMessage;
				}				
			}
		}
	}
	
	public final boolean isIdle()
	{
		if (state == -1)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Steps the angle 4 degrees and picks the sprite by walking the canvas angle table cyclically
	 * from index 4. Starting at frame 3, it adds one for each threshold the angle meets and stops
	 * at the first one it misses, so frameIndex stays within 0 to 11.
	 */
	private void advance()
	{
		angle += 4;
		angle %= 360;
		
		frameIndex = 3;
		
		int i = 4;
		
		for (int j = 0; j < 12; j++)
		{
			if (angle >= RobotCanvas.getAngles(canvas)[i])
			{
				frameIndex += 1;
				frameIndex %= 12;
				i += 1;
				i %= 12;
			}
			else
			{
				break;
			}
		}
	}

}
