/*
 * Runs as a background task that, when ROS.doRiot is set, fills a Properties object with Kafka
 * producer settings and then walks the customer's devices every two seconds while ROS.keepRunning
 * stays true. The settings name the riotserver running argument as bootstrap server, with string
 * keys and byte-array values. Device and queue state come from the shared ROS statics customerData
 * and summaryManager.
 */
package ros.riotmessenger;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.log4j.Logger;

import ros.CDevice;
import ros.ROS;

public class CMessageKafkaClient implements Runnable {

    private static final Logger log = Logger.getLogger(
            "CMessageKafkaClient");

    ROS ros;

    public CMessageKafkaClient(ROS r) {
        ros = r;
    }

    @Override
    public void run() {

        // When doRiot is false, run returns at once, so setup never runs and props stays empty.
        if (ROS.doRiot) {
            setup();

            while (ROS.keepRunning) {
                checkDevices();

                try {
                    // The two-second pause sets the polling rate; an interrupt is logged and the
                    // loop goes on, ending only once keepRunning turns false.
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(CMessageKafkaClient.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

    }
    String topicName = "riot";

    Properties props = new Properties();

    public void setup() {

        // The riotserver argument must be in runningargs before run starts, because Properties
        // rejects a null value with a NullPointerException.
        props.put("bootstrap.servers", ros.runningargs.get("riotserver"));
        props.put("acks", "all");
        props.put("retries", 0);
        props.put("batch.size", 16384);
        props.put("linger.ms", 1);
        props.put("compression.type", "snappy");
        props.put("buffer.memory", 10240000);
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");

    }
    int Messagecount = 0;
    byte[] data;

    public void test() {
        log.debug("Message Test");
        for (int i = 0; i < 10; i++) {
        }
        Messagecount++;
        log.debug("Message sent successfully");
    }

    public void push(byte[] data) {
    }
    CDevice device = null;
    Iterator<CDevice> elements;
    int tosendcount = 0;

    private void checkDevices() {
        // elements, device and tosendcount are fields rather than locals, so after each pass they
        // still hold the last device and queue size seen.
        elements = ROS.customerData.devices.values().iterator();

        while (elements.hasNext()) {
            device = elements.next();
            tosendcount = ROS.summaryManager.toSend.size();

            for (int i = 0; i < tosendcount; i++) {
            }
        }
    }
}
