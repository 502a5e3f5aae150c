/*
 * Runs discovery end to end: Neighbourhood, started in a child JVM, brings up emulated BlueCove
 * devices on a free loopback port. Only after it prints its listening line does this JVM point its
 * own emulator stack at the same registry and start the MIDlet, whose people's labels are then
 * collected.
 */
package com.sonyericsson.bluetoothrobot;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.bluetooth.LocalDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/** Discovery end to end: the stand-in neighbourhood in its own JVM, the MIDlet in this one. */
public class DiscoveryTest {

    private static Process neighbourhood;

    @BeforeClass
    public static void startNeighbourhood() throws Exception {
        String port;
        // Port 0 lets the system pick a free port; the socket is closed before the number is
        // passed on, so the child can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = String.valueOf(free.getLocalPort());
        }
        String classPath = jar(LocalDevice.class) + File.pathSeparator + jar(EmulatorTestsHelper.class);
        // Errors are merged into standard output, so the loop below echoes them as well.
        neighbourhood = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classPath, "stubs/Neighbourhood.java", port, "stubs/neighbourhood.properties")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(neighbourhood.getInputStream()));
        for (String line = out.readLine(); !line.startsWith("listening"); line = out.readLine()) {
            System.out.println(line);
        }
        // Set only after the neighbours exist, so the MIDlet's device, created later by
        // Phone.start, comes after theirs and takes the last address.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
    }

    private static String jar(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    @AfterClass
    public static void stopNeighbourhood() {
        neighbourhood.destroy();
    }

    @Test
    public void foundNamesAndTheLocalNameReachThePeoplesLabels() throws Exception {
        List<String> neighbours = Arrays.asList("Smartphone of Ada", "Old phone", "Office desktop",
                "Handheld organiser", "Car stereo in the st", "Access point");
        RobotCanvas canvas = Phone.canvas(Phone.start());
        Speaker[] people = (Speaker[]) Phone.get(canvas, "probes");
        Set<String> labels = new HashSet<String>();
        // The set keeps every label seen across the polls, since a person's text changes as the
        // person comes and goes.
        assertTrue(Phone.within(60000, () -> {
            for (Speaker person : people) {
                labels.add(person.getText());
            }
            return labels.contains("Robot") && labels.size() > 3
                    && (Integer) Phone.get(canvas, "inquiryState") == 1;
        }));
        // Idle people show an empty label and the robot shows its own name; every remaining label
        // must be a neighbour's name, the long one already cut to twenty characters.
        labels.remove("");
        labels.remove("Robot");
        assertTrue(labels.toString(), neighbours.containsAll(labels));
    }
}
