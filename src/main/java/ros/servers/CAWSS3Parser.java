/*
 * Reads a gzip-compressed, space-separated VPC flow log object from S3, maps its header line to
 * known column names, and turns each later line into a CFlowRecord handed to a device in the
 * customer data. awsProcessFile opens the object and streams it through a Scanner to
 * awsS3ProcessFile. That method builds a column map from the first line with awsS3CreateParser and
 * feeds each following line to awsS3Parse. The column map is an int array indexed like
 * awsS3VPCLogknownFields, holding each field's column position or -1. Separately, awsGetInstance
 * pages through EC2 DescribeInstances results and logs each instance and its network interfaces.
 */
package ros.servers;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceNetworkInterface;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.CInterface;
import ros.CROSUtils;

public class CAWSS3Parser implements Runnable {

    /**
     * Order matters: awsS3Parse reads positions by index into this array, so index 0 is start, 13
     * is action and 14 is type; reordering or inserting entries shifts every lookup.
     */
    private final static String[] awsS3VPCLogknownFields = {
        "start",
        "end",
        "instance-id",
        "interface-id",
        "flow-direction",
        "srcaddr",
        "dstaddr",
        "srcport",
        "dstport",
        "protocol",
        "packets",
        "bytes",
        "tcp-flags",
        "action",
        "type"
    };
    private static Logger log
            = Logger.getLogger("CAWSS3Parser");
    private static final String awsS3VPCLogIPV4 = "IPv4";
    /**
     * awsS3Parse compares the type, the flow direction and the interface name through these
     * precomputed String.hashCode values instead of equals.
     */
    private static final int awsS3VPCLogIPV4Hash = awsS3VPCLogIPV4.hashCode();
    private static final String awsS3VPCLogFlowDirectionEgress = "egress";
    private static final String awsS3VPCLogInternalInterface = "Internal";

    private static final int awsS3VPCLogFlowDirectionEgressHash = awsS3VPCLogFlowDirectionEgress.hashCode();

    /**
     * Device key used when the log has no instance-id column; otherwise the key is a BigInteger of
     * the instance id's string hash.
     */
    private static final BigInteger awsDefaultDevice = CROSUtils.inet_atob("127.0.0.10");

    CCustomerData cd;

    String aws_access_key_id;

    String aws_secret_access_key;

    String region;

    public CAWSS3Parser(CCustomerData c, String aws_access_key_id, String aws_secret_access_key, String region) {
        this.cd = c;
        this.region = region;
        this.aws_access_key_id = aws_access_key_id;
        this.aws_secret_access_key = aws_secret_access_key;
    }

    /**
     * Only IOException is caught and logged here; unchecked exceptions from the S3 client or from
     * parsing propagate to the caller.
     */
    public void awsProcessFile(AmazonS3 s3Client, String bucketname, String filename) {
        try {

            log.debug("awsProcessFile:" + bucketname);

            S3Object s3object = s3Client.getObject(
                    bucketname, filename);

            // The GZIPInputStream constructor reads the gzip header at once, so an object that is
            // not gzip fails here with an IOException caught below, and try-with-resources closes
            // the Scanner and stream even when parsing stops early.
            try (InputStream content = s3object.getObjectContent();
                    Scanner fileIn = new Scanner(new GZIPInputStream(content))) {
                awsS3ProcessFile(fileIn);
            }

        } catch (IOException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }

    }

    public AmazonEC2 awsEC2Client() {
        return CROSUtils.awsEC2Client(aws_access_key_id, aws_secret_access_key, region);
    }

    /**
     * A null instanceid requests every instance visible to the client; otherwise only that one
     * instance is requested.
     */
    public void awsGetInstance(AmazonEC2 ec2, String instanceid) {

        DescribeInstancesRequest request;
        boolean done = false;

        if (instanceid == null) {
            request = new DescribeInstancesRequest();
        } else {
            request = new DescribeInstancesRequest().withInstanceIds(instanceid);

        }
        while (!done) {
            DescribeInstancesResult response = ec2.describeInstances(request);

            for (Reservation reservation : response.getReservations()) {
                for (Instance i : reservation.getInstances()) {
                    log.debug("Found instance with id  " + i.getInstanceId()
                            + " Image  " + i.getImageId() + "type " + i.getInstanceType()
                            + "state  " + i.getState().getName()
                            + "and monitoring state " + i.getMonitoring().getState());
                    
                    List<InstanceNetworkInterface> l=i.getNetworkInterfaces();
                    for (InstanceNetworkInterface ii:l){
                        log.warn(ii.getNetworkInterfaceId()+" "+ii.getPrivateIpAddress());
                    }
                }
            }
            // Each response's next token is copied into the same request, and the loop ends when a
            // response carries no token, so a single page costs a single call.
            request.setNextToken(response.getNextToken());
            if (response.getNextToken() == null) {
                done = true;
            }

        }

    }

    public void awsS3ProcessFile(Scanner fileIn) {

        // Because first is cleared after one line, only the first line of the file is treated as a
        // header.
        int firstLineHash = -1;
        boolean first = true;
        int[] parser = null;

        while (fileIn.hasNext()) {
            String newline = fileIn.nextLine();
            if (first) {
                log.debug("awsLine first:" + newline);
                first = false;

                // the first line is the header naming the fields
                if (newline.hashCode() != firstLineHash) {
                    firstLineHash = newline.hashCode();
                    parser = awsS3CreateParser(newline);

                }
            } else {
                try {
                    // Data lines are split on single spaces, so the header's column positions only
                    // line up when both use the same single-space layout; every line is stamped
                    // with the current time as now.
                    awsS3Parse(parser, newline.split(" "), System.currentTimeMillis());
                } catch (NumberFormatException ex) {
                    // A non-numeric value in a numeric column drops only this line; other
                    // exceptions, such as a line with fewer columns than the header, leave the
                    // loop and end processing of the file.
                    log.debug("awsLine skipped:" + newline);
                }
            }
        }

    }

    /**
     * Fills one CFlowRecord from the split fields through the column map, where parser[i] < 0
     * means column i is absent, and passes it to device.process when a device was resolved.
     */
    private void awsS3Parse(int[] parser, String[] seenfields, long now) {
        CFlowRecord s = new CFlowRecord();
        s.meta = new JSONObject();

        // A line is filled in when there is no type column or its type is IPv4; other types leave
        // s mostly empty and without a device, so they are not processed.
        if ((parser[14] < 0) || (seenfields[parser[14]].hashCode() == awsS3VPCLogIPV4Hash)) {

            if (parser[0] > -1) {

                long tempstart = Long.parseLong(seenfields[parser[0]]);
                // Example with now = 1,000,000: a start of 900,000 is newer than 820,000, so it is
                // kept with duration end minus start; a start of 800,000 is older, so starttime
                // becomes now while duration is still end minus the original start.
                if (tempstart > (now - 180_000L)) {
                    s.starttime = tempstart;
                    if (parser[1] > -1) {
                        s.duration = Long.parseLong(seenfields[parser[1]]) - s.starttime;
                    }
                } else {
                    s.starttime = now;
                    if (parser[1] > -1) {
                        s.duration = Long.parseLong(seenfields[parser[1]]) - tempstart;
                    }

                }
            } else {
                // Without a start column, the record is stamped now with a duration of 1.
                s.starttime = now;
                s.duration = 1;
            }

            if (parser[2] > -1) {
                // The instance id is reduced to its String.hashCode, wrapped as a BigInteger and
                // looked up with 5 as the second argument, the same as for the default device.
                s.device = cd.getDevice(BigInteger.valueOf(seenfields[parser[2]].hashCode()), 5);
            } else {
                s.device = cd.getDevice(awsDefaultDevice, 5);
            }

            if (parser[3] > -1) {
                // The interface-id value itself is never read; its presence only enables this
                // block, which always fetches the Internal interface and, for egress flows, one
                // keyed by the hash of the direction text.
                CInterface inter1 = s.device.getInterface(awsS3VPCLogInternalInterface.hashCode());

                if ((parser[4] > -1) && (seenfields[parser[4]].hashCode() == awsS3VPCLogFlowDirectionEgressHash)) {
                    CInterface inter2 = s.device.getInterface((seenfields[parser[4]]).hashCode());
                    // Egress flows run from Internal as inif to the egress interface as outif; any
                    // other direction sets inif to 0 and outif to Internal.
                    s.inif = inter1.ifindex;
                    s.outif = inter2.ifindex;
                    // Names are set only on interfaces not already named manually, so user-set
                    // names survive.
                    if (!inter1.manualname) {
                        inter1.setIfName(awsS3VPCLogInternalInterface, true);
                    }

                    if (!inter2.manualname) {
                        inter2.setIfName((seenfields[parser[4]]), true);
                    }
                } else {
                    s.inif = 0;
                    s.outif = inter1.ifindex;
                }

            }
            if (parser[5] > -1) {
                s.srcadd = CROSUtils.inet_atob((seenfields[parser[5]]));
            }
            if (parser[6] > -1) {
                s.dstadd = CROSUtils.inet_atob((seenfields[parser[6]]));

            }

            if (parser[7] > -1) {
                s.srcport = Integer.parseInt((seenfields[parser[7]]));
            }
            if (parser[8] > -1) {
                s.dstport = Integer.parseInt((seenfields[parser[8]]));
            }
            if (parser[9] > -1) {
                s.proto = Integer.parseInt((seenfields[parser[9]]));
            }
            if (parser[10] > -1) {
                s.packets = Long.parseLong((seenfields[parser[10]]));
            }
            if (parser[11] > -1) {
                s.bytes = Long.parseLong((seenfields[parser[11]]));
            }
            if (parser[12] > -1) {
                s.flags = Integer.parseInt((seenfields[parser[12]]));
            }
            if (parser[13] > -1) {
                // The action text is registered in the customer data, and fwextcode keeps the code
                // returned for it.
                s.fwextcode = this.cd.addFWExit((seenfields[parser[13]]));
            }

        }
        if (s.device != null) {
            s.device.process(s);
        }
        log.debug(s);

        // Debug trace of every mapped column with its value, indexing seenfields the same way as
        // above.
        for (int i = 0; i < parser.length; i++) {
            if (parser[i] > -1) {
                log.debug("awsLine set:" + i + ":" + parser[i] + ":" + awsS3VPCLogknownFields[i] + " seenfields:" + seenfields[parser[i]]);
            }
        }

    }

    /**
     * Example: the header "version account-id start end action" maps start to 2, end to 3 and
     * action to 4 and leaves every other entry -1; unknown header words are ignored, and a
     * repeated name keeps its last position.
     */
    private static int[] awsS3CreateParser(String newline) {
        int[] ret = new int[awsS3VPCLogknownFields.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = -1;
        }

        // map each known field to its column position in the header
        String[] fields = newline.split(" ");
        for (int i = 0; i < fields.length; i++) {
            for (int k = 0; k < awsS3VPCLogknownFields.length; k++) {
                if (awsS3VPCLogknownFields[k].equals(fields[i])) {
                    ret[k] = i;
                    log.debug("awsLine:" + i + ":" + fields[i] + " knownFields:" + awsS3VPCLogknownFields[k] + " " + k);
                    break;
                }
            }

        }
        log.debug("awsLine set ret.length:" + ret.length);

        for (int i = 0; i < ret.length; i++) {
            if (ret[i] > -1) {
                log.debug("awsLine at set:" + i
                        + " " + ret[i]);

                log.debug(
                        "awsLine set:" + i + ":" + ret[i] + " knownFields:"
                        + awsS3VPCLogknownFields[i]);
            } else {
                log.debug("awsLine not set:" + i);
            }
        }

        return ret;
    }

    @Override
    public void run() {

        // Running this object as a thread task throws UnsupportedOperationException, so parsing
        // happens only through direct calls.
        throw new UnsupportedOperationException(
                "Not supported yet.");
    }

}
