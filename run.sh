#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in neighbourhood (stubs/) and then the MIDlet in
# MicroEmulator's window, on BlueCove's emulated stack; needs a display (e.g. xvfb-run -a).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
port=${ROBOT_EMU_PORT:-8390}
java -cp 'target/lib/*' stubs/Neighbourhood.java "$port" stubs/neighbourhood.properties > target/neighbourhood.log 2>&1 &
neighbourhood=$!
trap 'kill $neighbourhood' EXIT
until grep -q '^listening' target/neighbourhood.log; do
    kill -0 $neighbourhood || { cat target/neighbourhood.log; exit 1; }
    sleep 0.5
done
java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort="$port" \
    -cp 'target/lib/*' org.microemu.app.Main --resizableDevice 240 320 \
    --propertiesjad target/BluetoothRobot.jad --classpath target/BluetoothRobot.jar com.sonyericsson.bluetoothrobot.BluetoothRobot
