package com.sonyericsson.bluetoothrobot;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet as MicroEmulator does, headless, on a 240x320 screen with the suite's JAD
 * properties; surefire gives each test class a JVM of its own.
 */
final class Phone {

    /** Starts the MIDlet and returns it once its canvas is shown. */
    static BluetoothRobot start() throws Exception {
        // The system class loader makes the MIDlet's classes the tests' own, so the cast below and
        // reflective field access work on them.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", "src/main/jad/BluetoothRobot.jad", BluetoothRobot.class.getName()});
        BluetoothRobot midlet = (BluetoothRobot) MIDletBridge.getCurrentMIDlet();
        // Waits up to 5 s for the canvas to become the current display.
        within(5000, () -> canvas(midlet) != null);
        return midlet;
    }

    static RobotCanvas canvas(BluetoothRobot midlet) {
        return (RobotCanvas) Display.getDisplay(midlet).getCurrent();
    }

    static void key(BluetoothRobot midlet, int keyCode) {
        // Goes through the display as the emulator's own key input does, so the canvas gets the
        // key on its event thread.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    static Object get(Object object, String name) throws Exception {
        return field(object, name).get(object);
    }

    static void set(Object object, String name, Object value) throws Exception {
        field(object, name).set(object, value);
    }

    private static Field field(Object object, String name) throws NoSuchFieldException {
        // Walks up through superclasses so inherited private fields are found; a subclass field
        // hides a superclass field of the same name.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits up to the given time for the condition, and says whether it came true. */
    static boolean within(long millis, Callable<Boolean> condition) throws Exception {
        // The condition is always checked at least once, even for 0 ms. It is polled every 20 ms,
        // so 1000 ms gives about 50 checks.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
