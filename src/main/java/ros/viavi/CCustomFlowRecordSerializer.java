/*
 * Kafka serializer that encodes a flow record as the toByteArray bytes of its device's ip. The
 * Object overload from the raw Serializer interface throws, and configure and close do nothing.
 */
package ros.viavi;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

import ros.servers.CFlowRecord;

public class CCustomFlowRecordSerializer implements Serializer {

    public CCustomFlowRecordSerializer() {
        super();
    }

    @Override
    public void configure(Map map, boolean bln) {

    }

    /**
     * A null record or device causes a NullPointerException here.
     */
    public byte[] serialize(String string, CFlowRecord record) {
        return record.device.ip.toByteArray();
    }

    @Override
    public void close() {

    }

    @Override
    public byte[] serialize(String string, Object t) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
