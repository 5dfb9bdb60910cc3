/*
 * Holds one AWS credential set, with key, secret and a comma-separated region list, plus the EC2
 * instances found with it, keyed by instance id. The no-argument test walks each region and
 * refreshes instances. test(region) also counts S3 buckets and instances and returns a JSON
 * report. getInstances(ec2, region) pages through describeInstances. It creates an AWSCEC2Instance
 * for each new id, registering it in the manager's allInstances, and calls update on ids already
 * known.
 */
package ros.aws;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.s3.AmazonS3;

import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CROSUtils;

public class CAWSConnections extends CCloudConnections {

    private final static Logger log = Logger.getLogger("CAWSConnections");

    public String api_key;
    public String api_secret;
    public String region;

    public String name;
    public long created;
    public String userid;


    public String toString() {
        return type + " " + name + " " + api_key + " " + region + " " + CROSUtils.getDateLong(created) + " " + userid;
    }

    public CAWSConnections(CCloudConnectionManager manager, String name, String api_key, String api_secret, String region, long created, String userid) {
        super(manager, "aws");
        this.api_key = api_key;
        this.api_secret = api_secret;
        this.region = region;
        this.name = name;
        this.created = created;
        this.userid = userid;
    }

    public String getName() {
        return name;
    }

    public long getCreated() {
        return created;
    }

    public String getCreatedH() {
        return CROSUtils.getDateLong(created);
    }

    public String getUserid() {
        return userid;
    }

    public String getAws_api_key() {
        return api_key;
    }

    public String getAws_secret() {
        return api_secret;
    }

    public String getRegion() {
        return region;
    }

    Object[] getSaveObject() {
        // The order matches the placeholders in the manager's insert and update statements, where
        // api_key is last because it is the WHERE parameter of the update.
        return new Object[]{type, name, api_secret, region, created, userid, api_key};    //need it key last!
    }

    /**
     * api_key is not changed here because it is the key under which the manager stores this
     * connection.
     */
    void update(String name, String api_secret, String api_region, long created, String userid

    ) {
        this.name = name;
        this.api_secret = api_secret;
        this.region = api_region;
        this.created = created;
        this.userid = userid;
    }

    void test() {
        // Each listed region gets its own client; a failure in one region is logged and the other
        // regions still run.
        for (String testregion : region.split(",")) {
            log.debug("Getting for region " + testregion + " " + this);
            AmazonEC2 ec2Client = CROSUtils.awsEC2Client(api_key, api_secret, testregion);
            try {
                this.getInstances(ec2Client, testregion);
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }
    }

    JSONObject test(String testregion) {
        JSONObject ret = new JSONObject();
        // The report is labelled with the key and region joined by an underscore.
        ret.put("key", api_key + "_" + testregion);
        JSONObject s3results = new JSONObject();
        JSONObject ec2results = new JSONObject();

        AmazonS3 s3Client = CROSUtils.awsS3Client(api_key, api_secret, testregion);
        try {
            s3results.put("buckets", s3Client.listBuckets().size());
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            s3results.put("error", e.getMessage());
        }

        AmazonEC2 ec2Client = CROSUtils.awsEC2Client(api_key, api_secret, testregion);
        try {
            this.getInstances(ec2Client, testregion);
            // This counts every stored instance with that region, including ones found by earlier
            // calls.
            ec2results.put("instances", this.getRegionSizeIntanceCount(testregion));
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            ec2results.put("error", e.getMessage());
        }

        // JSONObject.put returns the same object, so the calls chain and the report holds the test
        // types plus the EC2 and S3 sections.
        return ret.put("testTypes", new JSONArray().put("EC2").put("S3")).put("EC2", ec2results).put("S3", s3results);
    }

    ConcurrentHashMap<String, AWSCEC2Instance> instances = new ConcurrentHashMap();

    public Vector getInstances(String region) {
        Vector<AWSCEC2Instance> l = new Vector<AWSCEC2Instance>();
        for (AWSCEC2Instance i : instances.values()) {
            // Regions match by exact string equality with the region recorded when the instance
            // was created.
            if (i.region.equals(region)) {
                l.add(i);
            }
        }
        return l;
    }

    public ConcurrentHashMap<String, AWSCEC2Instance> getInstances() {
        return instances;
    }

    public void getInstances(AmazonEC2 ec2, String thisregion) {
        log.debug("getInstances " + thisregion + " " + this);
        boolean done = false;
        DescribeInstancesRequest request = new DescribeInstancesRequest();
        // Each response's next token is set on the same request, and a null token ends the loop
        // after that page is processed.
        while (!done) {
            DescribeInstancesResult response = ec2.describeInstances(request);
            for (Reservation reservation : response.getReservations()) {
                for (Instance instance : reservation.getInstances()) {

                    log.debug("getInstances");
                    if (!instances.containsKey(instance.getInstanceId())) {
                        // The instance stores the region passed in, not one read from the SDK
                        // instance.
                        AWSCEC2Instance ins = new AWSCEC2Instance(instance.getInstanceId(), thisregion, this);
                        log.debug("getInstances");
                        ins.update(instance, thisregion);
                        instances.put(instance.getInstanceId(), ins);
                        // The manager's allInstances also holds the instance, so lookups by id
                        // work across connections.
                        manager.allInstances.put(instance.getInstanceId(), ins);
                        log.debug("New aws instance "+ins.toString());
                    } else {
                        log.debug("getInstances");
                        AWSCEC2Instance ins = instances.get(instance.getInstanceId());
                        ins.update(instance, thisregion);
                        log.debug("Existing aws instance "+ins.toString());
                    }
                    log.debug("getInstances");
                }
            }
            request.setNextToken(response.getNextToken());

            if (response.getNextToken() == null) {
                done = true;
            }
        }
    }

    /**
     * Counts instances in the given region with the same exact match as getInstances(String).
     */
    public int getRegionSizeIntanceCount(String region) {
        int count = 0;
        for (AWSCEC2Instance i : instances.values()) {
            if (i.region.equals(region)) {
                count++;
            }
        }
        return count;
    }


}
