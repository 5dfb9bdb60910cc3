/*
 * Schedules device polling. While ROS.keepRunning is true, it walks the first customer's devices
 * once a second. Each device that is not running, whose poll reports it is due and that has no
 * unfinished earlier task is submitted to a fixed pool sized by ros.devicethreads. The device
 * itself is the task, and its thisFuture and queueWaitStart fields record the pending run and when
 * it was queued.
 */
package ros.servers;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import ros.CCustomerData;
import ros.CDevice;
import ros.ROS;

public class CCollectionManager implements Runnable {

    ROS ros;

    private static final Logger log
            = Logger.getLogger("CCollectionManager");

    CCustomerData cd;
    ExecutorService deviceExecutor;
    long now;
    CDevice thisDevice;

    public CCollectionManager(ROS ros) {
        this.ros = ros;
        cd = ros.getCustomer(0);
        deviceExecutor = Executors.newFixedThreadPool(ros.devicethreads);
    }

    /**
     * Parses the devicethreads argument anew on each call and throws NumberFormatException if it
     * is absent or not a number; the pool size comes from ros.devicethreads instead.
     */
    public int getThreads() {
        return Integer.parseInt(
                ros.runningargs.get(
                        "devicethreads"));
    }

    private void processDeviceThreads() {
        Iterator<CDevice> elements = cd.devices.values().iterator();
        while (elements.hasNext()) {
            thisDevice = elements.next();
            if (!thisDevice.isRunning) {
                now = System.currentTimeMillis();
                if (thisDevice.poll(
                        now)) {
                    // The future check keeps a device from being queued twice while an earlier
                    // submission is still waiting or running.
                    if (thisDevice.thisFuture == null || thisDevice.thisFuture.isDone()) {
                        thisDevice.queueWaitStart = System.currentTimeMillis();
                        thisDevice.thisFuture = deviceExecutor.submit(thisDevice);
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        log.warn(
                "processDeviceThreads start");
        while (ROS.keepRunning) {
            processDeviceThreads();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                log.warn(ex, ex.fillInStackTrace());
            }

        }

        log.warn(
                "processDeviceThreads done");
    }

    public void init() {

        log.warn(
                "init");

    }

}
