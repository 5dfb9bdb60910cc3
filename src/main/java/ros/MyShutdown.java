/*
 * Runnable that logs around a call to ros.shutdown2(0). The constructor logs that a shutdown hook
 * is being added.
 */
package ros;

import org.apache.log4j.Logger;

class MyShutdown implements Runnable {

    private static Logger log = Logger.getLogger(MyShutdown.class.getSimpleName());
    ROS ros;

    public MyShutdown(ROS ros) {
        log.warn("Adding shudown hook");
        this.ros = ros;
    }

    @Override
    public void run() {
        log.warn("Shutdown Start");
        ros.shutdown2(0);
        log.warn("Shutdown Done");
    }

}
