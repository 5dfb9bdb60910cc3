/*
 * Sends Kafka records for one endpoint. Callers queue records with addToSend, and run, on its own
 * thread, takes each batch from the queue, sends it record by record and tracks throughput per
 * second. The static configure methods write broker settings into ROS's static KAFKA fields, then
 * rebuild the producer of every endpoint in ROS.kafkaEndpoints. ROS.KAFKA_CONFIGURED ends up
 * holding the result of the last endpoint rebuilt. Each instance keeps one Properties object that
 * createProducer rewrites in place.
 */
package ros.viavi;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.log4j.Logger;

import ros.MyVectorProducer;
import ros.ROS;

public class CKafkaTarget implements Runnable {

    private static final Logger log = Logger.getLogger("CKafkaTarget");
    /**
     * Reused by every createProducer and by test, so SSL keys set by an earlier call have to be
     * removed when the truststore is later cleared.
     */
    Properties props = new Properties();

    /**
     * Records sent in the last completed window of just over a second; maxfps is the highest value
     * fps has reached.
     */
    public long fps = 0;
    public long maxfps = 0;

    public long getMaxfps() {
        return maxfps;
    }
    public long recordCount = 0;
    public long recordCountTime = 0;

    public Producer<String, byte[]> producer;

    /**
     * Clears KAFKA_CONFIGURED first, so that with no registered endpoints it stays false.
     * Otherwise each endpoint's update overwrites it in turn.
     */
    public static void configure(String aKAFKA_BROKERS, String aKAFKA_TRUSTSTORE, String aKAFKA_TRUSTSTOREPASS, Integer aMESSAGE_COUNT, String aTOPIC_NAME, String aGROUP_ID_CONFIG, Integer aMAX_NO_MESSAGE_FOUND_COUNT, String aOFFSET_RESET_LATEST, String aOFFSET_RESET_EARLIER, Integer aMAX_POLL_RECORDS) {
        ROS.KAFKA_CONFIGURED = false;

        ROS.KAFKA_BROKERS = aKAFKA_BROKERS;
        ROS.KAFKA_TRUSTSTORE = aKAFKA_TRUSTSTORE;
        ROS.KAFKA_TRUSTSTOREPASS = aKAFKA_TRUSTSTOREPASS;
        ROS.KAFKA_MESSAGE_COUNT = aMESSAGE_COUNT;
        ROS.KAFKA_TOPIC_NAME = aTOPIC_NAME;
        ROS.KAFKA_GROUP_ID_CONFIG = aGROUP_ID_CONFIG;
        ROS.KAFKA_MAX_NO_MESSAGE_FOUND_COUNT = aMAX_NO_MESSAGE_FOUND_COUNT;
        ROS.KAFKA_OFFSET_RESET_LATEST = aOFFSET_RESET_LATEST;
        ROS.KAFKA_OFFSET_RESET_EARLIER = aOFFSET_RESET_EARLIER;
        ROS.KAFKA_MAX_POLL_RECORDS = aMAX_POLL_RECORDS;

        Enumeration<CKafkaTarget> e = ROS.kafkaEndpoints.elements();
        while (e.hasMoreElements()) {
            CKafkaTarget t = e.nextElement();
            t.update();
        }

        log.warn("configure " + toDisplay());

    }

    /**
     * Rebuilds every endpoint from the KAFKA settings already held in ROS.
     */
    public static void configure() {
        log.warn("configure");
        ROS.KAFKA_CONFIGURED = false;

        Enumeration<CKafkaTarget> e = ROS.kafkaEndpoints.elements();
        while (e.hasMoreElements()) {
            CKafkaTarget t = e.nextElement();
            t.update();
        }

        log.warn("configure " + toDisplay());

    }

    /**
     * Closes the current producer before replacing it. A new producer is built only when a broker
     * list is set.
     */
    private void update() {
        if (producer != null) {
            producer.close();
        }
        if (ROS.KAFKA_BROKERS != null && !ROS.KAFKA_BROKERS.isEmpty()) {
            producer = createProducer();
            ROS.KAFKA_CONFIGURED = true;
        } else {
            ROS.KAFKA_CONFIGURED = false;
        }
    }

    public static boolean isConfigured() {
        return ROS.KAFKA_CONFIGURED;
    }

    public Producer<String, byte[]> getProducer() {
        return producer;
    }

    public String CLIENT_ID = "valletia";

    /**
     * Each endpoint gets its own client id, e.g. 3 gives ValleTiaPart3.
     */
    public CKafkaTarget(int i) {
        CLIENT_ID = "ValleTiaPart" + i;
        if (ROS.KAFKA_BROKERS != null && !ROS.KAFKA_BROKERS.isEmpty()) {
            producer = createProducer();
            ROS.KAFKA_CONFIGURED = true;
        } else {
            ROS.KAFKA_CONFIGURED = false;
        }
    }

    /**
     * The truststore password is left out of this text.
     */
    static public String toDisplay() {
        return "KAFKA_BROKERS:" + ROS.KAFKA_BROKERS + " KAFKA_TRUSTSTORE:" + ROS.KAFKA_TRUSTSTORE + " MESSAGE_COUNT:" + ROS.KAFKA_MESSAGE_COUNT + " TOPIC_NAME:" + ROS.KAFKA_TOPIC_NAME + " GROUP_ID_CONFIG:" + ROS.KAFKA_GROUP_ID_CONFIG + " MAX_NO_MESSAGE_FOUND_COUNT:" + ROS.KAFKA_MAX_NO_MESSAGE_FOUND_COUNT + " OFFSET_RESET_LATEST:" + ROS.KAFKA_OFFSET_RESET_LATEST + " OFFSET_RESET_EARLIER:" + ROS.KAFKA_OFFSET_RESET_EARLIER + " MAX_POLL_RECORDS:" + ROS.KAFKA_MAX_POLL_RECORDS;
    }
    public long sent = 0;
    public long dropped = 0;

    /**
     * Reports the queue's own drop counter rather than the dropped field.
     */
    public long getDropped() {
        return toSend.dropped;
    }

    public long getLargest() {
        return toSend.getLargest();
    }

    /**
     * Counts only the buffer being filled, not the batch being sent.
     */
    public long getSize() {
        return toSend.current.size();
    }

    public long getSent() {
        return sent;
    }

    /**
     * Builds a separate producer from props, filled in by createProducer, and sends 1000 "test1"
     * records to topic gigaflowraw. Any exception is logged and not rethrown.
     */
    public void test() {
        log.warn("Testing");
        Producer<String, byte[]> aproducer;
        createProducer();
        try {

            aproducer = new KafkaProducer<>(props);
            try {
                for (int i = 0; i < 1000; i++) {
                    aproducer.send(new ProducerRecord<String, byte[]>("gigaflowraw", new String("test1").getBytes()));
                }
                System.out.println("Message  sent !!");

            } finally {

                if (aproducer != null) {
                    aproducer.close();
                }
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * acks 0 means send does not wait for any broker acknowledgment. A null KAFKA_TRUSTSTORE
     * causes a NullPointerException at the isEmpty check. The key serializer handles Long keys,
     * while addToSend builds records with no key.
     */
    public final Producer<String, byte[]> createProducer() {

        props.put("bootstrap.servers", ROS.KAFKA_BROKERS);
        props.put("client.id", CLIENT_ID);
        props.put("key.serializer", LongSerializer.class.getName());
        props.put("acks", "0");
        if (!ROS.KAFKA_TRUSTSTORE.isEmpty()) {
            props.put("security.protocol", "SSL");
            props.put("ssl.endpoint.identification.algorithm", "https"); // Verify server host name against its certificate

            props.put("ssl.truststore.location", ROS.KAFKA_TRUSTSTORE);
            props.put("ssl.truststore.password", ROS.KAFKA_TRUSTSTOREPASS);
        } else {
            props.remove("security.protocol");
            props.remove("ssl.endpoint.identification.algorithm");

            props.remove("ssl.truststore.location");
            props.remove("ssl.truststore.password");
        }

        // the records carry byte[] values (CDevice, test)
        props.put("value.serializer", ByteArraySerializer.class.getName());
        return new KafkaProducer<>(props);
    }

    @Override
    public void run() {
        long lastSize = 0;
        long lastRun = System.currentTimeMillis();

        long thisCount = 0;
        int count = 0;
        while (ROS.keepRunning) {
            // toggle moves the queued records into processing, so producers can keep adding to
            // current while this batch is sent.
            lastSize = toSend.size();
            if (lastSize > 0) {
                toSend.toggle();
                lastSize = toSend.processing.size();
                try {
                    // If a send throws, the records left in the batch are discarded by the finally
                    // block, and count shows where it stopped.
                    for (count = 0; count < lastSize; count++) {
                        producer.send(toSend.processing.get(count));
                        thisCount++;
                    }
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                    if (producer == null) {
                        log.warn("producer is null");
                    } 
                    if (toSend.processing.get(count)==null) {
                        log.warn("toSend.processing.get(count) is null");                        
                    } 
                    
                    log.warn("at count:" + count + " of " + lastSize + " toSend.processing.size():" + toSend.processing.size() + " toSend.current.size():" + toSend.current.size());
                } finally {

                    toSend.processing.clear();
                }

            }

            long now = System.currentTimeMillis();
            // With about 1001 ms since the last window and 5000 records sent in that time, fps
            // becomes 5000 and the counter restarts.
            if (now - lastRun > 1000) {
                fps = thisCount;
                if (fps > maxfps) {
                    maxfps = fps;
                }

                thisCount = 0;
                lastRun = now;
            }

            // Small or empty batches pause for 50 ms to avoid a busy loop, while batches of 100 or
            // more loop again at once.
            if (lastSize < 100) {
                try {
                    Thread.sleep((long) 50);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(CKafkaTarget.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    public long getFps() {
        return fps;
    }
    MyVectorProducer toSend = new MyVectorProducer(false);

    /**
     * Encodes the value as UTF-8 and keeps a null value null. The record has no key.
     */
    public void addToSend(String topic, String value) {
        toSend.addLimited(new ProducerRecord<String, byte[]>(topic, value == null ? null : value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The result of addLimited is ignored, so a record the queue refuses is not reported to the
     * caller.
     */
    public void addToSend(final ProducerRecord<String, byte[]> producerRecord) {
        toSend.addLimited(producerRecord);
    }
}
