package stubs;

import java.io.File;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for AWS EC2 (DescribeInstances, EC2 Query API answered in XML; "Add AWS Setting",
 * ros.aws.CCloudConnectionManager and CAWSConnections through the AWS SDK v1), HTTPS on a loopback
 * port. It answers with the instances it is started with, "instanceid=privateip". The server reaches
 * it unchanged through two JVM options naming the files it writes into its folder:
 * -Dcom.amazonaws.regions.RegionUtils.fileOverride=DIR/regions.xml (the region's ec2 endpoint is
 * 127.0.0.1:PORT) and -Djavax.net.ssl.trustStore=DIR/ec2stub.p12 (its certificate; password stubpass).
 */
public class CEC2Stub {

	public final HttpsServer server;
	public final File regions, keystore;
	final String[] instances;

	public CEC2Stub(int port, File dir, String region, String... instances) throws Exception {
		this.instances = instances;
		dir.mkdirs();
		keystore = new File(dir, "ec2stub.p12");
		server = CStub.https(port, keystore);
		server.createContext("/", this::handle);
		regions = new File(dir, "regions.xml");
		Files.writeString(regions.toPath(), "<XmlResponse><Regions><Region><Name>" + region + "</Name><Endpoint><ServiceName>ec2</ServiceName><Http>false</Http>"
				+ "<Https>true</Https><Hostname>127.0.0.1:" + server.getAddress().getPort() + "</Hostname></Endpoint></Region></Regions></XmlResponse>");
		CStub.started(server, "EC2 stand-in (" + region + ")");
	}

	void handle(HttpExchange ex) throws java.io.IOException {
		String form = CStub.text(ex) + "&" + ex.getRequestURI().getRawQuery();
		if (!("&" + form).contains("&Action=DescribeInstances&")) {
			CStub.reply(ex, 400, "text/xml", ("<Response><Errors><Error><Code>InvalidAction</Code><Message>only DescribeInstances</Message></Error></Errors>"
					+ "<RequestID>stub</RequestID></Response>").getBytes());
			return;
		}
		StringBuilder b = new StringBuilder("<DescribeInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>stub</requestId><reservationSet>");
		// Every instance is listed whatever the request asks for: InstanceId and Filter parameters
		// and the request signature are ignored here, while EC2 applies them and rejects unsigned
		// requests.
		for (String i : instances) {
			String[] f = i.split("=", 2);
			b.append("<item><reservationId>r-").append(f[0]).append("</reservationId><ownerId>000000000000</ownerId><instancesSet><item><instanceId>").append(f[0])
					.append("</instanceId><imageId>ami-stub</imageId><instanceState><code>16</code><name>running</name></instanceState><privateIpAddress>").append(f[1])
					.append("</privateIpAddress><instanceType>t3.micro</instanceType><monitoring><state>disabled</state></monitoring><architecture>x86_64</architecture>")
					.append("<networkInterfaceSet><item><networkInterfaceId>eni-").append(f[0]).append("</networkInterfaceId><privateIpAddress>").append(f[1])
					.append("</privateIpAddress></item></networkInterfaceSet></item></instancesSet></item>");
		}
		CStub.reply(ex, 200, "text/xml;charset=UTF-8", b.append("</reservationSet></DescribeInstancesResponse>").toString().getBytes());
	}

	/** args: port, folder for regions.xml and ec2stub.p12, region, instances as instanceid=privateip */
	public static void main(String[] args) throws Exception {
		new CEC2Stub(Integer.parseInt(args[0]), new File(args[1]), args[2], java.util.Arrays.copyOfRange(args, 3, args.length));
	}
}
