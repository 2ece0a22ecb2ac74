/*
 * Starts the stand-ins of stubs/ once per JVM, on loopback: the account server, the update server
 * and one robot (LAN and WAN).
 */
package stubs;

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

        AccountServer.start();
        // the maker's record of the robot: what dlogin does not send
        AccountServer.registerRobot(ROBOT.devId, ROBOT.devId2, ROBOT.devName);

        UpdateServer.start();

        ROBOT.start();
    }
}
