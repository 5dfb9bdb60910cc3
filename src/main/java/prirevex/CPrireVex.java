/*
 * Keeps static state for writing CNetflowRecord values to an Avro data file: a specific datum
 * writer, a file writer that wraps it, one shared record instance, a target folder and counters.
 */
package prirevex;

import java.io.IOException;

import org.apache.avro.file.DataFileWriter;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.log4j.Logger;

import ros.servers.CFlowRecord;

public class CPrireVex {


    static String folder = "c:/temp/avrodata/";
    static long count = 0;

    private static final Logger log = Logger.getLogger("CPrireVex");

    static DatumWriter<CNetflowRecord> datumWriter = new SpecificDatumWriter<CNetflowRecord>(CNetflowRecord.class);

    /**
     * Static fields initialize in textual order, so datumWriter must stay declared above this
     * line, or the file writer is built around null.
     */
    final static DataFileWriter<CNetflowRecord> datumfileWriter = new DataFileWriter<CNetflowRecord>(datumWriter);

    final static CNetflowRecord netflowRecord = new CNetflowRecord();

    static int linecount = 100_000;


    public static void processFlowRecord(CFlowRecord flowRecord) throws IOException {
    }


    public static void start() {
    }


}
