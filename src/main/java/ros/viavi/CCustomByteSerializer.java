/*
 * Kafka serializer whose byte-array overload returns the array unchanged, while the Object
 * overload required by the raw Serializer interface throws UnsupportedOperationException.
 * configure and close do nothing.
 */
package ros.viavi;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

public class CCustomByteSerializer
    implements Serializer {

  public CCustomByteSerializer() {
    super();
  }

  @Override
  public void configure(Map map, boolean bln) {

  }

  public byte[] serialize(String string, byte[] t) {
    return t;
  }

  @Override
  public void close() {

  }

  @Override
  public byte[] serialize(String string, Object t) {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
