/*
 * Shares one AWT Robot, created when the class is first used; if creation fails, the error is
 * logged and getRobot returns null.
 */
package de.brataLio.platform;

import java.awt.AWTException;
import java.awt.Robot;

import org.apache.logging.log4j.LogManager;

public class MyRobot {
    protected static Robot robot;

    // creates the robot
    static {
        try {
            robot = new Robot();
        } catch (AWTException e) {
            LogManager.getLogger(MyRobot.class).error("Error creating robot", e);
        }
    }

    /**
     * @return the robot
     */
    public static Robot getRobot() {
        return robot;
    }
}
