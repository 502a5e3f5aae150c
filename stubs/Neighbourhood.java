/*
 * Stand-in for the nearby Bluetooth devices, which this project cannot have here: it starts
 * BlueCove's emulator service on a loopback port and brings up one discoverable emulated device
 * for each address in the properties file but the last, which is the robot's own (the MIDlet's
 * JVM creates that device after these). The service reads the names and classes from the file.
 *
 * java -cp 'target/lib/*' stubs/Neighbourhood.java PORT stubs/neighbourhood.properties
 */
import java.io.FileInputStream;
import java.util.Properties;
import java.util.TreeSet;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.rmi.Server;

public class Neighbourhood {

    public static void main(String[] args) throws Exception {
        String port = args[0];
        System.setProperty("bluecove.emulator.properties", args[1]);
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(args[1])) {
            properties.load(in);
        }
        TreeSet<String> addresses = new TreeSet<>();
        for (String key : properties.stringPropertyNames()) {
            addresses.add(key.substring(0, key.indexOf('.')));
        }
        addresses.remove(addresses.last());
        Server.start(port);
        // Devices are created one after another, so that each gets the address of its entry.
        for (String address : addresses) {
            Object created = new Object();
            synchronized (created) {
                EmulatorTestsHelper.runNewEmulatorStack(() -> {
                    try {
                        LocalDevice device = LocalDevice.getLocalDevice();
                        device.setDiscoverable(DiscoveryAgent.GIAC);
                        System.out.println("neighbour " + device.getBluetoothAddress() + " " + device.getFriendlyName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    synchronized (created) {
                        created.notify();
                    }
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                        // the stand-in is stopped
                    }
                });
                created.wait();
            }
        }
        System.out.println("listening on " + port);
    }
}
