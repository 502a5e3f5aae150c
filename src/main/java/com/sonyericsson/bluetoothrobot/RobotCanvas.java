/*
 * Animates a robot on a full-screen game canvas while up to three Speaker probes show names found
 * by Bluetooth device inquiry. The constructor loads and composites every image, and startGame
 * runs run() on its own thread. That loop starts an inquiry, then steps the animation, hands names
 * to idle probes and draws one frame about every frameDelay milliseconds. The Bluetooth stack
 * calls deviceDiscovered to fill the current device list and inquiryCompleted to move it into the
 * saved list that probes draw from; run() restarts the inquiry once a deadline passes. pause,
 * resume and stop work with the loop through the canvas lock and wait/notify.
 */
package com.sonyericsson.bluetoothrobot;

import java.util.Random;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * This is the canvas for displaying graphics on screen
 */

public final class RobotCanvas extends GameCanvas implements Runnable, DiscoveryListener {

    /**
     * Created by the first startGame call; later calls only resume the loop.
     */
    private Thread thread = null;

    /**
     * Set by stop; ends the run loop and breaks the pause wait.
     */
    private boolean finished = false;

    private boolean paused = false;

    private BluetoothRobot app;

    /**
     * True only when the flip property exists and is not "-1"; run() then polls it while the flip
     * reads as closed.
     */
    private boolean flipOpen = false;

    private long frameTime;

    /**
     * Target length of one loop pass in milliseconds.
     */
    private long frameDelay = 50;

    private Graphics graphics;

    private static String[] locales = {
            "en-UK", "de-DE", "es-ES", "fr-FR", "it-IT",
            "zh-ZS", "zh-ZH", "zh-ZT", "zh-CN", "zh-HK", "zh-TW"
    };

    private static String[] exits = {
            "Exit", "Beenden", "Salir", "Quitter", "Esci", "\u9000\u51fa", "\u7d50\u675f", "\u7d50\u675f",
            "\u9000\u51fa", "\u7d50\u675f", "\u7d50\u675f"
    };

    private int scrollY = 0;

    private int[] sequence = null;

    /**
     * Frame indices into bodyImages and legImages. Each entry is held for frameLimit frames, so
     * this idle cycle lasts 4 * 4 = 16 counted frames.
     */
    private int[] defaultSequence = {1, 1, 0, 0};

    /**
     * Walk cycle of 8 entries (32 frames at frameLimit 4), started when the first queued Hit
     * reaches position 0.
     */
    private int[] walkSequence = {1, 2, 3, 4, 3, 2, 1, 0};

    private int sequenceIndex = 0;

    /**
     * Twelve angles 30 degrees apart, wrapping past 360; this class only exposes them through
     * getAngles.
     */
    private int[] angles = {255, 285, 315, 345, 15, 45, 75, 105, 135, 165, 195, 225};

    /**
     * Per frame: leg x when not mirrored, then leg y. A mirrored leg is always drawn at x 0.
     */
    private static final int[][] legOffsets = {{0, 131}, {0, 130}, {98, 130}, {93, 131}, {90, 133}};

    /**
     * Per frame: column and row in the body image where the arm image is pasted.
     */
    private static final int[][] armOffsets = {{2, 2}, {2, 2}, {3, 2}, {2, 3}, {2, 2}};

    /**
     * Per frame: body x when not mirrored, body x when mirrored, then body y, all before the
     * scroll offset.
     */
    private static final int[][] bodyOffsets = {
            {46, 48, 105}, {47, 0, 105}, {44, 1, 107}, {42, 37, 109}, {41, 51, 112}
    };

    private Image backImage;

    private Image frontImage;

    private Image exitImage;

    private Image[] bodyImages;

    private Image[] ufoFrames;

    private Image[] legImages;

    private Image[][] personFrames;

    private int frameCounter = 0;

    /**
     * Frames per sequence entry. frameLimit << 2, which is 16, is also how close a queued Hit must
     * be to hold off new idle cycles.
     */
    int frameLimit = 4;

    /**
     * Counted down once per animated frame to zero; other classes reach it only through
     * getCooldown and setCooldown.
     */
    private int cooldown = 0;

    /**
     * Frames left before an idle probe may be given a new name.
     */
    private int searchDelay = 0;

    private boolean facingRight = true;

    private Speaker[] probes = new Speaker[3];

    /**
     * Filled entries of deviceNames and deviceTypes for the running inquiry, capped at 20.
     */
    private int deviceCount = 0;

    private String[] deviceNames = new String[20];

    private int[] deviceTypes = new int[20];

    /**
     * Size of the list copied at the last completed inquiry; probes try this list first.
     */
    private int savedCount = 0;

    private String[] savedNames = new String[20];

    private int[] savedTypes = new int[20];

    /**
     * Probes whose target is a saved index from 0 to 19. A saved name is picked only while this is
     * below savedCount.
     */
    private int matchedCount = 0;

    /**
     * Names taken from the running inquiry list. A name scan runs only while deviceCount exceeds
     * it, and inquiryCompleted resets it.
     */
    private int namedCount = 0;

    /**
     * Per probe: -1 for none, 0 to 19 for a saved index, 666 for the local name, and 20 or more
     * for a saved target the next inquiry did not find again.
     */
    private int[] probeTargets = {-1, -1, -1};

    /**
     * Time after which run() may restart an inquiry. It stays Long.MAX_VALUE until
     * inquiryCompleted or resume sets it.
     */
    private long deadline;

    private LocalDevice localDevice;

    private String localName;

    private DiscoveryAgent discoveryAgent;

    /**
     * True when no inquiry is running and one should be started, after a failed start or after
     * inquiryCompleted.
     */
    private boolean retryDiscovery = false;

    private boolean matching = false;

    /**
     * Set by pause when it cancels an inquiry, so that resume starts a new one.
     */
    private boolean restartPending = false;

    private boolean localNameUsed = false;

    private Font font;

    /**
     * Lets probes take names from the running inquiry list. The first completed inquiry clears it,
     * and this class sets it nowhere else.
     */
    private boolean nameScanEnabled;

    private boolean scrollable;

    /**
     * Reset to 0 when an inquiry starts. deviceDiscovered sets it to 1 for a nameless or
     * unclassified device, which lets the UFO appear.
     */
    private int inquiryState;

    /**
     * -1 when no UFO is shown; otherwise the step of its 74-frame pass.
     */
    private int ufoFrame;

    Random random;

    /**
     * Queue of Hit objects. Each has a position that run() lowers by one per animated frame.
     */
    private Vector events;

    private boolean animating;

    public RobotCanvas(BluetoothRobot robotMidlet) {
        // Passing false keeps key events flowing to keyPressed.
        super(false);

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        nameScanEnabled = true;
        scrollable = false;
        inquiryState = 0;
        ufoFrame = -1;
        events = new Vector(3);
        animating = true;
        app = robotMidlet;
        if ((System.getProperty("com.sonyericsson.flipopen") != null)
                && (!System.getProperty("com.sonyericsson.flipopen").equalsIgnoreCase("-1"))) {
            flipOpen = true;
        }

        // Scrolling is turned on only by a Scrollable application property of Y, in either case.
        if ((app.getAppProperty("Scrollable") != null)
                && (app.getAppProperty("Scrollable").equalsIgnoreCase("Y"))) {
            scrollable = true;
        }
        setFullScreenMode(true);
        graphics = getGraphics();

        random = new Random(System.currentTimeMillis());

        sequence = defaultSequence;

        // Any failed load is printed and ends loading at that point, so later image fields stay
        // null.
        try {
            frontImage = Image.createImage("/front.png");
            backImage = Image.createImage("/back.png");
            exitImage = Image.createImage("/ex.png");
            bodyImages = new Image[5];
            // Each of the five body frames is its /r1/f image with the matching /r1/r image pasted
            // over it, rebuilt as an RGB image with alpha.
            for (int i = 0; i < 5; i++) {
                Image frame = Image.createImage("/r1/f" + i + ".png");
                int width = frame.getWidth();
                int height = frame.getHeight();
                int[] rgbData = new int[width * height];
                frame.getRGB(rgbData, 0, width, 0, 0, width, height);
                Image arm = Image.createImage("/r1/r" + i + ".png");
                int armWidth = arm.getWidth();
                int armHeight = arm.getHeight();
                int[] armRGBData = new int[armWidth * armHeight];
                arm.getRGB(armRGBData, 0, armWidth, 0, 0, armWidth, armHeight);
                // Arm pixels are written into the body frame starting at column
                // armOffsets[i][0], row armOffsets[i][1]. The stride between rows is the body
                // width, so offset = x + y * width; for frame 2 that is 3 + 2 * width.
                int offset = armOffsets[i][0] + armOffsets[i][1] * width;
                for (int j = 0; j < armRGBData.length; j++) {
                    // Only arm pixels with nonzero alpha overwrite the body; fully transparent
                    // ones let the body show through.
                    if ((armRGBData[j] & 0xFF000000) != 0) {
                        rgbData[offset] = armRGBData[j];
                    }
                    // At the last column of an arm row, offset moves on to the same starting
                    // column in the next body row. The step is width + 1 - armWidth because the
                    // increment for this pixel is folded into it.
                    if (j % armWidth == armWidth - 1) {
                        offset += width + 1 - armWidth;
                    } else {
                        offset++;
                    }
                }
                bodyImages[i] = Image.createRGBImage(rgbData, width, height, true);
                System.gc();
            }
            legImages = new Image[5];
            for (int i = 0; i < 5; i++) {
                Image leg = Image.createImage("/r1/l" + i + ".png");
                int legWidth = leg.getWidth();
                int legHeight = leg.getHeight();
                int[] lRGBData = new int[legWidth * legHeight];
                leg.getRGB(lRGBData, 0, legWidth, 0, 0, legWidth, legHeight);
                // Each pixel keeps only its lowest byte, moved into alpha, over the fixed RGB
                // 0x6D0000. For example 0xFF808080 becomes 0x806D0000, so the source brightness
                // becomes opacity.
                for (int j = 0; j < lRGBData.length; j++) {
                    lRGBData[j] = ((lRGBData[j] & 0x000000FF) << 24) | 0x006D0000;
                }
                legImages[i] = Image.createRGBImage(lRGBData, legWidth, legHeight, true);
                System.gc();
            }
            // Twelve UFO images; run() shows each for two animated frames.
            ufoFrames = new Image[12];
            for (int i = 0; i < 12; i++) {
                ufoFrames[i] = Image.createImage("/UFO/p" + i + ".png");
            }

            // Five sets of twelve images, exposed only through getPersonFrames.
            personFrames = new Image[5][12];
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 12; j++) {
                    personFrames[i][j] = Image.createImage("/p" + i + "/p" + j + ".png");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The three probes are created once and reused: run() restarts them with start and steps
        // them with update.
        probes[0] = new Speaker(this);
        probes[1] = new Speaker(this);
        probes[2] = new Speaker(this);

    }

    /**
     * Draws the active probes for one depth layer. With behind false it takes angles below 180,
     * keyed by |90 - angle|; with behind true it takes angles of 180 or more, keyed by 90 - |270 -
     * angle|. Lower keys are drawn first, so higher ones overlap them. Angle 90 (key 0) is drawn
     * before 15 (key 75), and 195 (key 15) before 270 (key 90).
     */
    private void drawProbes(boolean behind) {
        // 9999 marks an empty slot and is larger than any key.
        int[] probeAngles = {9999, 9999, 9999};
        int[] probeIndices = {-1, -1, -1};
        for (int i = 0; i < 3; i++) {
            if (!probes[i].isIdle() && (probes[i].angle < 180 ^ behind)) {
                int angle = behind ? 90 - Math.abs(270 - probes[i].angle)
                        : Math.abs(90 - probes[i].angle);
                // Insertion into three sorted slots: j moves down past larger keys and later slots
                // shift up. Equal keys keep their arrival order.
                int j = 2;
                while ((j > 0) && (angle < probeAngles[j - 1])) {
                    j--;
                }
                for (int k = 2; k > j; k--) {
                    probeAngles[k] = probeAngles[k - 1];
                    probeIndices[k] = probeIndices[k - 1];
                }
                probeAngles[j] = angle;
                probeIndices[j] = i;
            }
        }
        // Slots fill from the front, so the first -1 means no more probes.
        for (int i = 0; i < 3; i++) {
            if (probeIndices[i] != -1) {
                probes[probeIndices[i]].draw();
            } else {
                return;
            }
        }
    }

    /**
     * Runs under the canvas lock. Key -7 asks the midlet to quit. When scrolling is on and the
     * screen is shorter than the 432-pixel scene, -2 scrolls down and -1 scrolls up by 8 pixels.
     * On a 320-pixel screen, scrollY runs from 0 to 112 in 14 steps.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (keyCode == -7) {
            app.quit();
        }
        if (scrollable && (getHeight() < 432)) {
            if ((keyCode == -2) && (scrollY < 432 - getHeight())) {
                scrollY += 8;
            } else if ((keyCode == -1) && (scrollY > 0)) {
                scrollY -= 8;
            }
        }
    }

    public final void run() {
        // While the deadline is Long.MAX_VALUE the retry check below never fires, so a failed
        // first start is retried by resume.
        deadline = Long.MAX_VALUE;
        try {
            localDevice = LocalDevice.getLocalDevice();
            try {
                localName = localDevice.getFriendlyName();
                // A missing friendly name becomes an empty string, so the local-name probe still
                // gets text.
                if (localName == null) {
                    localName = "";
                }
            } catch (Exception e) {
                localName = "";
            }
            discoveryAgent = localDevice.getDiscoveryAgent();
            System.out.println("starting discovery");
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e) {
            retryDiscovery = true;
            e.printStackTrace();
        }
        while (!finished) {
            synchronized (this) {
                // wait() releases the lock; resume and stop call notify to wake it.
                while (paused && !finished) {
                    try {
                        wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (flipOpen) {
                    // While the flip property starts with '0' the loop polls it every 500 ms and
                    // draws nothing.
                    char flipState = System.getProperty("com.sonyericsson.flipopen").charAt(0);
                    while (flipState == '0') {
                        try {
                            wait(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        flipState = System.getProperty("com.sonyericsson.flipopen").charAt(0);
                    }
                }
            }
            frameTime = System.currentTimeMillis();
            // Restarts discovery once the deadline passes, for example 20 seconds after
            // inquiryCompleted. Resetting inquiryState stops new UFO passes until the new inquiry
            // meets a nameless or unclassified device.
            if (retryDiscovery && (frameTime > deadline)) {
                retryDiscovery = false;
                try {
                    System.out.println("starting discovery");
                    inquiryState = 0;
                    discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
                } catch (Exception e) {
                    retryDiscovery = true;
                    e.printStackTrace();
                }
            }
            if (animating) {
                // A running sequence advances one entry every frameLimit frames. Passing its end
                // sets it to null, so frame 0 is drawn until the next branch picks a sequence.
                if (sequence != null) {
                    frameCounter++;
                    if (frameCounter == frameLimit) {
                        sequenceIndex++;
                        if (sequenceIndex >= sequence.length) {
                            sequenceIndex = 0;
                            sequence = null;
                        }
                        frameCounter = 0;
                    }
                } else if (!events.isEmpty()
                        && (((Hit) events.firstElement()).position <= (frameLimit << 2))) {
                    // A Hit within 16 frames keeps the robot still. When its position reaches
                    // exactly 0 the walk starts, facing the Hit's flipped value, and the Hit
                    // leaves the queue.
                    if (((Hit) events.firstElement()).position == 0) {
                        sequence = walkSequence;
                        facingRight = ((Hit) events.firstElement()).flipped;
                        events.removeElementAt(0);
                    }
                } else {
                    // With nothing queued nearby, the robot turns around and replays the idle
                    // cycle.
                    facingRight = !facingRight;
                    sequence = defaultSequence;
                }

                // Every queued Hit moves one frame closer, including ones not yet in range.
                for (int i = 0; i < events.size(); i++) {
                    Hit hit = (Hit) events.elementAt(i);
                    hit.position--;
                }
                if (cooldown > 0) {
                    cooldown--;
                }
                // While inquiryState is 1, each frame without a UFO has about a 1 in 100 chance to
                // start one. A pass covers steps 0 to 73.
                if ((inquiryState == 1) && (ufoFrame == -1)) {
                    if (Math.abs(random.nextInt() % 100) == 0) {
                        ufoFrame = 0;
                    }
                } else if (ufoFrame >= 0) {
                    ufoFrame++;
                    if (ufoFrame > 73) {
                        ufoFrame = -1;
                    }
                }
                // The lock keeps inquiryCompleted from rebuilding the lists while probes pick
                // from them or give their picks back.
                synchronized (this) {
                    for (int i = 0; i < 3; i++) {
                        // An idle probe gets a name only when searchDelay is 0 and targets are not
                        // being remapped. Any other probe, including an idle one while searchDelay
                        // runs, is stepped with update.
                        if ((searchDelay == 0) && probes[i].isIdle()) {
                            if (!matching) {
                                boolean found = false;
                                String name = null;
                                int type = 0;
                                // A random saved index not held by any probe is drawn repeatedly
                                // until free. With savedCount 5 and targets {3, -1, -1}, drawing 3
                                // is rejected and drawing 1 is kept.
                                if (matchedCount < savedCount) {
                                    int selected = -1;
                                    while ((selected == -1) || (selected == probeTargets[0])
                                            || (selected == probeTargets[1])
                                            || (selected == probeTargets[2])) {
                                        selected = Math.abs(random.nextInt()) % savedCount;
                                    }
                                    probeTargets[i] = selected;
                                    name = savedNames[selected];
                                    type = savedTypes[selected];
                                    found = true;
                                    matchedCount++;
                                }
                                // Next, a name from the running inquiry that no probe currently
                                // shows is tried. When both lists yield a name, this one replaces
                                // the saved name, while probeTargets[i] keeps the saved index.
                                if (nameScanEnabled && (deviceCount > namedCount)) {
                                    int selected = Math.abs(random.nextInt()) % deviceCount;
                                    int tries = 0;
                                    // From a random start, the names are tried in turn while the
                                    // name is one that a probe shows. When every name is shown,
                                    // none is picked.
                                    while ((tries < deviceCount)
                                            && ((deviceNames[selected].compareTo(probes[0].getText()) == 0)
                                            || (deviceNames[selected].compareTo(probes[1].getText()) == 0)
                                            || (deviceNames[selected].compareTo(probes[2].getText()) == 0))) {
                                        selected = (selected + 1) % deviceCount;
                                        tries++;
                                    }
                                    if (tries < deviceCount) {
                                        name = deviceNames[selected];
                                        type = deviceTypes[selected];
                                        found = true;
                                        namedCount++;
                                    }
                                }
                                // The local device name is the fallback. It is marked with target
                                // 666 and type 1 and shown by one probe at a time.
                                if (!found && !localNameUsed) {
                                    probeTargets[i] = 666;
                                    name = localName;
                                    type = 1;
                                    found = true;
                                    localNameUsed = true;
                                }
                                if (found) {
                                    probes[i].start(name, type);
                                    // After each start, the next start waits 40 to 100 frames.
                                    searchDelay = 40 + (Math.abs(random.nextInt()) % 61);
                                }
                            }
                        } else {
                            // When update returns true the probe is done. A saved target from 0 to
                            // 19 is released, while a target of 20 or more is not counted. Target
                            // 666 frees the local name. A new wait of 20 to 60 frames starts only
                            // if none is running.
                            if (probes[i].update()) {
                                if ((probeTargets[i] > -1) && (probeTargets[i] < 20)) {
                                    matchedCount--;
                                } else if (probeTargets[i] == 666) {
                                    localNameUsed = false;
                                }
                                probeTargets[i] = -1;
                                if (searchDelay == 0) {
                                    searchDelay = 20 + (Math.abs(random.nextInt()) % 41);
                                }
                            }
                        }
                    }
                }
                if (searchDelay > 0) {
                    searchDelay--;
                }
                // Drawing order gives depth: background, probes below 180 degrees, UFO, body,
                // legs, probes at 180 or more, then the front image. All are shifted up by
                // scrollY.
                graphics.drawImage(backImage, 0, -scrollY, 0);
                int sequenceFrame;
                if (sequence == null) {
                    sequenceFrame = 0;
                } else {
                    sequenceFrame = sequence[sequenceIndex];
                }
                drawProbes(false);
                if (ufoFrame >= 0) {
                    // The UFO moves 4 pixels left per step, from x 240 at step 0 to x -52 at step
                    // 73.
                    graphics.drawImage(ufoFrames[(ufoFrame / 2) % 12], 240 - (4 * ufoFrame), 10, 0);
                }
                // Facing right mirrors the body and takes the mirrored x column of bodyOffsets.
                graphics.drawRegion(
                        bodyImages[sequenceFrame], 0, 0, bodyImages[sequenceFrame].getWidth(),
                        bodyImages[sequenceFrame].getHeight(),
                        (facingRight ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE),
                        bodyOffsets[sequenceFrame][facingRight ? 1 : 0],
                        bodyOffsets[sequenceFrame][2] - scrollY, 0);
                graphics.drawRegion(
                        legImages[sequenceFrame], 0, 0, legImages[sequenceFrame].getWidth(),
                        legImages[sequenceFrame].getHeight(),
                        (facingRight ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE),
                        facingRight ? 0 : legOffsets[sequenceFrame][0],
                        legOffsets[sequenceFrame][1] - scrollY, 0);
                drawProbes(true);
                graphics.drawImage(frontImage, 0, 271 - scrollY, 0);
                flushGraphics();
            }
            // The loop sleeps the rest of frameDelay; 30 ms of work gives a 20 ms sleep. A pass of
            // 50 ms or more, or one measured as 0 ms, still sleeps 10 ms.
            frameTime = System.currentTimeMillis() - frameTime;
            try {
                if ((frameTime < frameDelay) && (frameTime > 0)) {
                    Thread.sleep(frameDelay - frameTime);
                } else {
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void startGame() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        } else {
            resume();
        }
    }

    /**
     * Under the lock, clears paused and wakes run(). If pause cancelled an inquiry, the deadline
     * has passed or none was ever set, discovery is handled here. With retryDiscovery set, a new
     * inquiry starts at once; otherwise the deadline only moves one second ahead.
     */
    private synchronized void resume() {
        if (paused) {
            String locale = System.getProperty("microedition.locale");
            if (locale != null) {
                int localeIndex = 0;
                if (locale.length() == 2) {
                    while ((localeIndex < locales.length)
                            && (!locale.equalsIgnoreCase(locales[localeIndex].substring(0, 2)))) {
                        localeIndex++;
                    }
                } else {
                    while ((localeIndex < locales.length)
                            && (!locale.equalsIgnoreCase(locales[localeIndex]))) {
                        localeIndex++;
                    }
                }
            }
            paused = false;
            if (restartPending || (System.currentTimeMillis() > deadline)
                    || (deadline == Long.MAX_VALUE)) {
                if (!retryDiscovery) {
                    deadline = System.currentTimeMillis() + 1000;
                } else {
                    retryDiscovery = false;
                    try {
                        System.out.println("starting discovery");
                        inquiryState = 0;
                        discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
                    } catch (Exception e) {
                        retryDiscovery = true;
                        e.printStackTrace();
                    }
                    restartPending = false;
                }
            } else {
                restartPending = false;
            }
            notify();
        }
    }

    /**
     * Sets paused, which run() checks under the lock, and cancels a running inquiry. When the
     * stack reports that cancellation to inquiryCompleted, retryDiscovery is set, and
     * restartPending then makes resume start a new inquiry at once.
     */
    public final void pause() {
        paused = true;
        if (!retryDiscovery) {
            discoveryAgent.cancelInquiry(this);
            restartPending = true;
        }
    }

    /**
     * Marks the loop finished, cancels a running inquiry and wakes a paused run() so that the
     * thread can end.
     */
    public final synchronized void stop() {
        if (!finished) {
            finished = true;
            if (!retryDiscovery) {
                discoveryAgent.cancelInquiry(this);
            }
            notify();
        }
    }

    /**
     * Visibility changes are routed through the midlet instead of acting on this canvas directly.
     */
    public final void showNotify() {
        app.resumeCanvas();
    }

    public final void hideNotify() {
        app.pauseApp();
    }

    /**
     * Stores a device in the current list until 20 entries are held; later devices are ignored.
     * Its type comes from the device class: 256 gives 0, or 2 for a minor class of 16 or more. 512
     * gives 1, or 2 for minor class 12. 768 gives 4 and 1024 gives 3. Other classes are not stored
     * and set inquiryState to 1.
     */
    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        try {
            String name = remoteDevice.getFriendlyName(false);
            // A nameless device of major class 768 or 1024 is kept with an empty name. Any other
            // nameless device only sets inquiryState, which allows the UFO to appear.
            if ((name == null)
                    && ((deviceClass.getMajorDeviceClass() == 768)
                    || (deviceClass.getMajorDeviceClass() == 1024))) {
                name = "";
            }
            if (name == null) {
                inquiryState = 1;
                System.out.println("nameless");
                return;
            }
            if (deviceCount < 20) {
                int majorClass = deviceClass.getMajorDeviceClass();
                int minorClass = deviceClass.getMinorDeviceClass();
                boolean skip = false;
                switch (majorClass) {
                    case 256:
                        if (minorClass < 16) {
                            deviceTypes[deviceCount] = 0;
                        } else {
                            deviceTypes[deviceCount] = 2;
                        }
                        break;
                    case 512:
                        if (minorClass == 12) {
                            deviceTypes[deviceCount] = 2;
                        } else {
                            deviceTypes[deviceCount] = 1;
                        }
                        break;
                    case 768:
                        deviceTypes[deviceCount] = 4;
                        break;
                    case 1024:
                        deviceTypes[deviceCount] = 3;
                        break;
                    default:
                        skip = true;
                        inquiryState = 1;
                        System.out.println("deviceless");
                        break;
                }
                if (!skip) {
                    deviceNames[deviceCount] = name;
                    deviceCount++;
                }
                System.out.println("found: " + name);
            }
        } catch (Exception e) {
            System.out.println("nameless found");
        }
    }

    public final void serviceSearchCompleted(int transID, int exitCode) {
        System.out.println("serviceSearchCompleted");
    }

    /**
     * Prints attribute 256 of each record as a trimmed string; nothing is stored.
     */
    public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecord) {
        for (int i = 0; i < serviceRecord.length; i++) {
            String name =
                    (String) (serviceRecord[i].getAttributeValue(256).getValue());
            System.out.println(name.trim());
        }
    }

    /**
     * Runs under the canvas lock when an inquiry ends in any of the three listed ways. It moves
     * the current list into the saved list and empties the current one. It then re-links each
     * probe's saved target by the text the probe shows. Finally it schedules a new inquiry 20
     * seconds later through deadline and retryDiscovery.
     */
    public final synchronized void inquiryCompleted(int discType) {
        if ((discType == DiscoveryListener.INQUIRY_COMPLETED)
                || (discType == DiscoveryListener.INQUIRY_ERROR)
                || (discType == DiscoveryListener.INQUIRY_TERMINATED)) {
            System.out.println("inquiryCompleted");
            nameScanEnabled = false;
            namedCount = 0;
            deadline = System.currentTimeMillis() + 20000;
            matching = true;
            // All 20 slots are copied, but only the first savedCount are read afterwards.
            for (int i = 0; i < 20; i++) {
                savedNames[i] = deviceNames[i];
                savedTypes[i] = deviceTypes[i];
            }
            savedCount = deviceCount;
            matchedCount = 0;
            deviceCount = 0;
            // A probe still showing a saved name is re-linked to that name's new index and
            // counted; text at old index 3 found at new index 7 becomes target 7. If the name is
            // not found, the target is raised by 20 (3 becomes 23), so that probe's end leaves
            // matchedCount unchanged.
            for (int i = 0; i < 3; i++) {
                if ((probeTargets[i] != -1) && (probeTargets[i] != 666)) {
                    boolean found = false;
                    for (int j = 0; j < savedCount; j++) {
                        if (probes[i].getText().compareTo(savedNames[j]) == 0) {
                            found = true;
                            probeTargets[i] = j;
                            matchedCount++;
                            break;
                        }
                    }
                    if (!found) {
                        probeTargets[i] += 20;
                    }
                }
            }
            matching = false;
            retryDiscovery = true;
        }
    }

    // Package-level accessors used by the helper classes sharing this canvas.

    static Font getFont(RobotCanvas canvas) {
        return canvas.font;
    }

    static Graphics getDrawGraphics(RobotCanvas canvas) {
        return canvas.graphics;
    }

    static Image[][] getPersonFrames(RobotCanvas canvas) {
        return canvas.personFrames;
    }

    static int getScrollY(RobotCanvas canvas) {
        return canvas.scrollY;
    }

    static Image getExitImage(RobotCanvas canvas) {
        return canvas.exitImage;
    }

    static int getCooldown(RobotCanvas canvas) {
        return canvas.cooldown;
    }

    /**
     * Returns the value it stores, so a caller can set and use it in one expression.
     */
    static int setCooldown(RobotCanvas canvas, int value) {
        canvas.cooldown = value;
        return value;
    }

    /**
     * Returns the queue itself, so Hits that callers add are counted down and consumed by run().
     */
    static Vector getEvents(RobotCanvas canvas) {
        return canvas.events;
    }

    /**
     * Returns the array itself, so changes made through it affect this canvas.
     */
    static int[] getAngles(RobotCanvas canvas) {
        return canvas.angles;
    }

}
