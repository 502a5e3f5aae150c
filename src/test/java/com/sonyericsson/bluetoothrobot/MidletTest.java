/*
 * The tests run sorted by name, because each starts from the state the one before left and the
 * last one destroys the MIDlet; whether frames are still being drawn is judged from the loop's
 * frameTime field.
 */
package com.sonyericsson.bluetoothrobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start, scroll, pause and exit jobs, in that order, on one MIDlet run by MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {

    private static BluetoothRobot midlet;
    private static RobotCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
        canvas = Phone.canvas(midlet);
    }

    /**
     * True when frameTime changes within one second, that is, when at least one new frame starts.
     */
    private static boolean animates() throws Exception {
        // The loop sets frameTime to the clock at the start of every frame.
        Object before = Phone.get(canvas, "frameTime");
        return Phone.within(1000, () -> !Phone.get(canvas, "frameTime").equals(before));
    }

    @Test
    public void test1StartDrawsTheSceneAndTheRobotTurns() throws Exception {
        assertTrue(animates());
        // The robot must turn away and then back, each turn within five seconds.
        boolean facing = (Boolean) Phone.get(canvas, "facingRight");
        assertTrue(Phone.within(5000, () -> (Boolean) Phone.get(canvas, "facingRight") != facing));
        assertTrue(Phone.within(5000, () -> (Boolean) Phone.get(canvas, "facingRight") == facing));
        Image screen = (Image) Phone.get(canvas, "offscreenBuffer");
        int[] pixel = new int[1];
        // Alpha is masked off below, since only the colour is compared.
        screen.getRGB(pixel, 0, 1, 230, 5, 1, 1);
        assertEquals(0x203040, pixel[0] & 0xFFFFFF); // back.png
        screen.getRGB(pixel, 0, 1, 5, 310, 1, 1);
        assertEquals(0x305020, pixel[0] & 0xFFFFFF); // front.png, from y 271
    }

    @Test
    public void test2UpAndDownKeysScrollWithinTheScene() throws Exception {
        // The scroll limits below hold for this 320-pixel height.
        assertEquals(320, canvas.getHeight());
        // Twenty down presses are more than enough, so scrolling stops at its limit of 112; one up
        // press then shows a step of 8 pixels, and twenty more clamp at 0.
        for (int i = 0; i < 20; i++) {
            Phone.key(midlet, -2);
        }
        assertTrue(Phone.within(2000, () -> RobotCanvas.getScrollY(canvas) == 112));
        Phone.key(midlet, -1);
        assertTrue(Phone.within(2000, () -> RobotCanvas.getScrollY(canvas) == 104));
        for (int i = 0; i < 20; i++) {
            Phone.key(midlet, -1);
        }
        assertTrue(Phone.within(2000, () -> RobotCanvas.getScrollY(canvas) == 0));
    }

    @Test
    public void test3HideNotifyPausesTheLoopAndShowNotifyResumesIt() throws Exception {
        canvas.hideNotify();
        // Gives a frame in progress time to finish before frames are sampled.
        Thread.sleep(200);
        assertFalse(animates());
        canvas.showNotify();
        assertTrue(animates());
    }

    @Test
    public void test4RightSoftKeyDestroysTheMidlet() throws Exception {
        // Once the MIDlet is destroyed, MicroEmulator holds no context for it; the canvas must
        // also be marked finished and its loop thread must end.
        Phone.key(midlet, -7);
        assertTrue(Phone.within(2000, () -> MIDletBridge.getMIDletContext(midlet) == null));
        assertTrue((Boolean) Phone.get(canvas, "finished"));
        Thread loop = (Thread) Phone.get(canvas, "thread");
        loop.join(2000);
        assertFalse(loop.isAlive());
    }
}
