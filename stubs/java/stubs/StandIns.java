/*
 * Starts the stand-ins of stubs/ once per JVM, on loopback: the account server, the update server
 * and one robot (LAN and WAN). It also makes /sdcard, the device's external storage, where the app
 * has the speech recognizer keep its recording (/sdcard/wavremote.pcm): under Robolectric that is
 * a real folder of this machine, missing on most (making it needs write access to /).
 */
package stubs;

import java.io.File;

public class StandIns {
    /** The robot of every run: LAN on Robot.ADDRESS, WAN under its custom id. */
    public static final Robot ROBOT = new Robot("T100A0001", "T100B0001", "robot1", "T100ROBOT0001");

    private static boolean sStarted = false;

    private StandIns() {}

    public static synchronized void start() {
        if (sStarted) {
            return;
        }
        sStarted = true;

        new File("/sdcard").mkdirs();

        AccountServer.start();
        // the maker's record of the robot: what dlogin does not send
        AccountServer.registerRobot(ROBOT.devId, ROBOT.devId2, ROBOT.devName);

        UpdateServer.start();

        ROBOT.start();
    }
}
