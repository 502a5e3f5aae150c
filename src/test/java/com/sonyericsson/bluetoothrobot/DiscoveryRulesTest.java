/*
 * Checks, on a canvas whose loop never runs, what RobotCanvas makes of discovery callbacks: which
 * classes and names it keeps and as which person type, when it sets inquiryState to 1, how many
 * devices it holds, and what inquiryCompleted leaves behind. Each test reports devices through
 * found and reads private fields back through Phone.
 */
package com.sonyericsson.bluetoothrobot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/** The rules that discovery rests on, on a canvas of the MIDlet whose loop is not started. */
public class DiscoveryRulesTest {

    private static BluetoothRobot midlet;
    private RobotCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer(); // RemoteDevice needs a stack
        midlet = Phone.start();
    }

    @Before
    public void newCanvas() {
        // A fresh canvas per test, so its lists and counters start empty.
        canvas = new RobotCanvas(midlet);
    }

    /**
     * Reports a device as the stack would, with the friendly name forced to the given value, null
     * included; every report carries the same address, yet the canvas keeps each one as a separate
     * entry.
     */
    private void found(final String name, int deviceClass) {
        canvas.deviceDiscovered(new RemoteDevice("0B1000000099") {
            public String getFriendlyName(boolean alwaysAsk) {
                return name;
            }
        }, new DeviceClass(deviceClass));
    }

    @Test
    public void majorAndMinorClassesGivePersonTypes() throws Exception {
        // By the Bluetooth class-of-device layout these are computer desktop and handheld, phone
        // smartphone and cellular, LAN access point and audio/video headset.
        found("desktop", 0x000104);
        found("handheld", 0x000110);
        found("smartphone", 0x00020C);
        found("cellular", 0x000204);
        found("", 0x000300);
        found("headset", 0x000404);
        assertEquals(6, Phone.get(canvas, "deviceCount"));
        assertArrayEquals(new int[] {0, 2, 2, 1, 4, 3}, Arrays.copyOf((int[]) Phone.get(canvas, "deviceTypes"), 6));
        assertEquals("smartphone", ((String[]) Phone.get(canvas, "deviceNames"))[2]);
        assertEquals(0, Phone.get(canvas, "inquiryState"));
    }

    @Test
    public void anUnlistedClassOrANamelessDeviceLetsTheUfoFly() throws Exception {
        // A peripheral class has no person type, so inquiryState goes to 1; it is reset by hand
        // before each following case so that each shows its own effect.
        found("mouse", 0x000580);
        assertEquals(1, Phone.get(canvas, "inquiryState"));
        Phone.set(canvas, "inquiryState", 0);
        found(null, 0x00020C);
        assertEquals(1, Phone.get(canvas, "inquiryState"));
        assertEquals(0, Phone.get(canvas, "deviceCount"));
        Phone.set(canvas, "inquiryState", 0);
        found(null, 0x000300); // a nameless LAN device is kept, with an empty name
        assertEquals(0, Phone.get(canvas, "inquiryState"));
        assertEquals("", ((String[]) Phone.get(canvas, "deviceNames"))[0]);
    }

    @Test
    public void atMostTwentyDevicesAreKept() throws Exception {
        // Only the first 20 reports are kept, so index 19 holds "phone 19" and the last five are
        // dropped.
        for (int i = 0; i < 25; i++) {
            found("phone " + i, 0x000204);
        }
        assertEquals(20, Phone.get(canvas, "deviceCount"));
        assertEquals("phone 19", ((String[]) Phone.get(canvas, "deviceNames"))[19]);
    }

    @Test
    public void inquiryCompletedSavesTheListRelinksPeopleAndSchedulesTheNextInquiry() throws Exception {
        found("Alpha", 0x000204);
        found("Bravo", 0x000404);
        Speaker[] people = (Speaker[]) Phone.get(canvas, "probes");
        people[0].start("Bravo", 3);
        people[1].start("Gone", 1);
        people[2].start("Robot", 1);
        // Links for the three people, who show Bravo, a name that was not found, and the local
        // name.
        Phone.set(canvas, "probeTargets", new int[] {7, 4, 666});
        long now = System.currentTimeMillis();
        // Expected afterwards: the found list moves to the saved list and is emptied, Bravo's
        // person is relinked to saved index 1, the unfound name's link becomes 24 while Robot's
        // keeps 666, one person is matched, and the next inquiry is due 20 seconds on.
        canvas.inquiryCompleted(DiscoveryListener.INQUIRY_COMPLETED);
        assertEquals(2, Phone.get(canvas, "savedCount"));
        assertEquals("Bravo", ((String[]) Phone.get(canvas, "savedNames"))[1]);
        assertEquals(3, ((int[]) Phone.get(canvas, "savedTypes"))[1]);
        assertEquals(0, Phone.get(canvas, "deviceCount"));
        assertArrayEquals(new int[] {1, 24, 666}, (int[]) Phone.get(canvas, "probeTargets"));
        assertEquals(1, Phone.get(canvas, "matchedCount"));
        long deadline = (Long) Phone.get(canvas, "deadline");
        assertTrue(deadline >= now + 20000 && deadline <= System.currentTimeMillis() + 20000);
        assertTrue((Boolean) Phone.get(canvas, "retryDiscovery"));
        assertFalse((Boolean) Phone.get(canvas, "nameScanEnabled"));
    }
}
