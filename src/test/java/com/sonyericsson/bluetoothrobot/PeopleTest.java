/*
 * Tests Speaker and the RobotCanvas loop, each on a new canvas of the same MIDlet. Some tests step
 * a person by calling update directly; others run the canvas as a Runnable on a thread of their
 * own and end it with stop and join. Fields are read and written through Phone's reflection, and
 * canvas.random is replaced wherever a name pick must be fixed.
 */
package com.sonyericsson.bluetoothrobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.DiscoveryListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The people's rules, the fight and the loop's locks, on canvases of the MIDlet that MicroEmulator
 * runs.
 */
public class PeopleTest {

    private static BluetoothRobot midlet;
    private RobotCanvas canvas;
    private Speaker[] people;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
    }

    @Before
    public void newCanvas() throws Exception {
        canvas = new RobotCanvas(midlet);
        people = (Speaker[]) Phone.get(canvas, "probes");
    }

    /**
     * Tests that start the loop this way end it with canvas.stop and a join.
     */
    private Thread runLoop() {
        Thread loop = new Thread(canvas);
        loop.start();
        return loop;
    }

    private int state(Speaker person) throws Exception {
        return (Integer) Phone.get(person, "state");
    }

    /** Updates the person as the loop does until it reaches the state; true when it got there. */
    private boolean updateUntil(Speaker person, int state) throws Exception {
        // Capped at 2000 updates, so a state that is never reached fails the test instead of
        // hanging it.
        for (int i = 0; i < 2000 && state(person) != state; i++) {
            person.update();
        }
        return state(person) == state;
    }

    /**
     * Swaps the canvas's Graphics for one that records, for each drawImage, the type whose first
     * frame was drawn. Person i gets type i, state 1 and the i-th angle, so the list gives the
     * order in which the private drawProbes draws the people.
     */
    private List<Integer> drawOrder(boolean behind, int... angles) throws Exception {
        final Image[][] frames = RobotCanvas.getPersonFrames(canvas);
        final List<Integer> order = new ArrayList<Integer>();
        Phone.set(canvas, "graphics", new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                for (int type = 0; type < 5; type++) {
                    if (frames[type][0] == image) {
                        order.add(type);
                    }
                }
            }
        });
        for (int i = 0; i < 3; i++) {
            people[i].start("", i);
            Phone.set(people[i], "state", 1);
            people[i].angle = angles[i];
        }
        Method draw = RobotCanvas.class.getDeclaredMethod("drawProbes", boolean.class);
        draw.setAccessible(true);
        draw.invoke(canvas, behind);
        return order;
    }

    @Test
    public void eachLayerIsDrawnFarToNear() throws Exception {
        // Angles below 180 are drawn under the robot, the farthest (nearest to 90) first.
        assertEquals(Arrays.asList(1, 0, 2), drawOrder(false, 80, 90, 120));
        // A fresh canvas between cases, so earlier people and the recording Graphics do not carry
        // over.
        newCanvas();
        // Angles from 180 are drawn over it, the nearest (nearest to 270) last; 100 is not in it.
        assertEquals(Arrays.asList(0, 2, 1), drawOrder(true, 200, 270, 300));
        newCanvas();
        // Here 100 is left out, and 190 comes before 260 because 260 is nearer to 270.
        assertEquals(Arrays.asList(2, 0), drawOrder(true, 260, 100, 190));
    }

    @Test
    public void theNameScanPicksNoNameThatAPersonShows() throws Exception {
        people[0].start("Alpha", 0);
        people[1].start("Zulu", 0);
        Phone.set(canvas, "deviceNames", new String[] {"Alpha", "Zulu", "Mike"});
        Phone.set(canvas, "deviceCount", 3);
        // Picks 1 and 0 land on Zulu and Alpha, which people already show, so the scan moves on to
        // 2 and person 2 gets Mike; after that every pick is 0.
        canvas.random = new Random() {
            private int[] picks = {1, 0, 2};
            private int next = 0;

            public int nextInt() {
                return next < picks.length ? picks[next++] : 0;
            }
        };
        Thread loop = runLoop();
        assertTrue(Phone.within(2000, () -> !people[2].isIdle()));
        canvas.stop();
        loop.join(2000);
        assertEquals("Mike", people[2].getText());
    }

    @Test
    public void theNameScanGoesOnWhenEveryNameIsShown() throws Exception {
        // A nameless LAN or audio/video device is kept as "", the text of a person not yet out.
        Phone.set(canvas, "deviceNames", new String[] {""});
        Phone.set(canvas, "deviceCount", 1);
        // With the default random, every pick lands on that empty name, so person 0 is given the
        // local name instead, and the loop must still stop.
        Phone.set(canvas, "localName", "Robot");
        Thread loop = runLoop();
        assertTrue(Phone.within(2000, () -> !people[0].isIdle()));
        assertEquals("Robot", people[0].getText());
        canvas.stop();
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void anInquiryEndingWhileANameIsPickedWaitsForThePick() throws Exception {
        ((String[]) Phone.get(canvas, "deviceNames"))[0] = "Alpha";
        Phone.set(canvas, "deviceCount", 1);
        canvas.random = new Random() {
            private boolean ended = false;

            // On its first call, during the pick, this runs inquiryCompleted on a second thread
            // and waits up to 500 ms for it; the pick then returns 0, meaning Alpha, and the saved
            // list must still receive Alpha afterwards.
            public int nextInt() {
                if (!ended) {
                    ended = true;
                    Thread bluetooth = new Thread(
                            () -> canvas.inquiryCompleted(DiscoveryListener.INQUIRY_COMPLETED));
                    bluetooth.start();
                    try {
                        bluetooth.join(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return 0;
            }
        };
        Thread loop = runLoop();
        assertTrue(Phone.within(2000, () -> !people[0].isIdle()));
        assertEquals("Alpha", people[0].getText());
        assertTrue(Phone.within(2000, () -> Phone.get(canvas, "savedCount").equals(1)));
        canvas.stop();
        loop.join(2000);
    }

    @Test
    public void stoppingAPausedLoopEndsIt() throws Exception {
        Thread loop = runLoop();
        // Waiting for retryDiscovery makes sure the loop is running before it is paused.
        assertTrue(Phone.within(2000, () -> (Boolean) Phone.get(canvas, "retryDiscovery")));
        canvas.pause();
        Thread.sleep(200);
        canvas.stop();
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void aPersonWalksInCirclesIsHitAndLeavesFree() throws Exception {
        Speaker person = people[0];
        // State 1 is circling and state 2 is the hit, which must queue exactly one Hit; for a hit
        // at position p, the cooldown then becomes p plus 16 times frameLimit.
        person.start("Alpha", 2);
        assertTrue(updateUntil(person, 1));
        assertTrue(updateUntil(person, 2));
        Vector events = RobotCanvas.getEvents(canvas);
        assertEquals(1, events.size());
        Hit hit = (Hit) events.firstElement();
        assertTrue(hit.position > 0);
        assertEquals(hit.position + 16 * canvas.frameLimit, RobotCanvas.getCooldown(canvas));
        assertTrue(updateUntil(person, 4)); // the exit flash
        boolean free = false;
        // update returns true once the person is free, within ten calls of the exit flash; the
        // person is then idle with an empty label.
        for (int i = 0; i < 10 && !free; i++) {
            free = person.update();
        }
        assertTrue(free);
        assertTrue(person.isIdle());
        assertEquals("", person.getText());
    }

    @Test
    public void aHitThatCannotBeQueuedSendsThePersonBackToCircle() throws Exception {
        // A cooldown of 10000 leaves no room to queue the hit, so none is queued and the person
        // climbs back (state 5) to circling.
        RobotCanvas.setCooldown(canvas, 10000);
        Speaker person = people[0];
        person.start("Alpha", 2);
        assertTrue(updateUntil(person, 2));
        assertTrue(RobotCanvas.getEvents(canvas).isEmpty());
        assertTrue(updateUntil(person, 5)); // climbing back
        assertTrue(updateUntil(person, 1));
        assertFalse(person.isIdle());
    }

    @Test
    public void theRobotWalksAndFacesTheHitsSideWhenItComesDue() throws Exception {
        boolean flipped = !(Boolean) Phone.get(canvas, "facingRight");
        // A Hit at 60 on the side the robot does not face; once the loop consumes it, the walk
        // sequence must be current and the robot must face that side.
        RobotCanvas.getEvents(canvas).addElement(new Hit(canvas, 60, flipped));
        Phone.set(canvas, "searchDelay", Integer.MAX_VALUE); // no person walks in to queue hits
        Thread loop = runLoop();
        assertTrue(Phone.within(10000, () -> RobotCanvas.getEvents(canvas).isEmpty()));
        assertSame(Phone.get(canvas, "walkSequence"), Phone.get(canvas, "sequence"));
        assertEquals(flipped, Phone.get(canvas, "facingRight"));
        canvas.stop();
        loop.join(2000);
    }

    @Test
    public void labelsAreCutToTwentyCharacters() {
        people[0].start("Car stereo in the street", 3);
        // The 24-character name is cut to its first 20 characters.
        assertEquals("Car stereo in the st", people[0].getText());
    }
}
