/*
 * Runs as a background task that sweeps every customer's devices, calling checkDSP on each with
 * the current time, then sleeps ten seconds and repeats until ROS.keepRunning turns false.
 */
package ros;

import java.util.Iterator;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class CDeviceCleanerThread implements Runnable {

        ROS ros;

        private final static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(CDeviceCleanerThread.class.getSimpleName());

        public CDeviceCleanerThread(ROS ros) {
                this.ros = ros;
        }

        @Override
        public void run() {
                while (ROS.keepRunning) {
                        for (Iterator<CCustomerData> it = ros.customers.values().iterator(); it.hasNext();) {
                                CCustomerData c = it.next();
                                Iterator<CDevice> elements = c.devices.values().iterator();
                                while (elements.hasNext()) {

                                        // Rechecked for each device so a shutdown stops the sweep
                                        // partway through a customer's devices; the outer loop
                                        // still walks the remaining customers, but each inner loop
                                        // breaks on its first check.
                                        if (ros.keepRunning) {
                                                CDevice thisDevice = elements.next();
                                                thisDevice.checkDSP(System.currentTimeMillis());
                                        } else {
                                                break;
                                        }
                                }
                        }
                        // Skips the 10000 ms sleep once shutdown has begun; an interrupt is logged
                        // and the loop carries on.
                        if (ROS.keepRunning) {
                                try {
                                        Thread.sleep(10000);
                                } catch (InterruptedException ex) {
                                        java.util.logging.Logger.getLogger(CDatabaseManager.class.getName()).log(Level.SEVERE, null, ex);
                                }
                        }
                }
        }

}
