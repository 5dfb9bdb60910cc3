/*
 * Gathers server information and per-customer call-home statistics into one JSON object, posts it
 * to the configured home server over HTTP, and saves a copy as a static health file. run and
 * doHTTPTest build the payload and hand it to doHTTP, which clears the shared error text on ros,
 * records the outgoing data and picks the secure or plain sender from the server address. Both
 * senders apply optional proxy settings and read the reply. Unless testing, they feed the reply to
 * the shared license and refresh blacklist data on ros, and their outcome is written to
 * ROS.license.callHomeSuccess as 1 or 0.
 */
package ros;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CHomeCaller implements Runnable {
	ROS ros;
	private static final Logger log = Logger.getLogger("CHomeCaller");

	CHomeCaller(ROS ros) {
		this.ros = ros;
	}

	@Override
	public void run() {
		// The timestamp is taken before any network work, so it marks the attempt, not a
		// successful delivery.
		ros.lastSavedCallHome = System.currentTimeMillis();
		JSONObject jso = new JSONObject();
		jso.put("serverInformation", ros.getServerInfo());

		JSONArray customers = new JSONArray();
		Enumeration<CCustomerData> e = ros.customers.elements();
		while (e.hasMoreElements())
			customers.put(e.nextElement().getCallHomeStats());
		jso.put("cdInformation", customers);
		// The string is captured before the blacklists key is added, so the saved health file
		// holds server and customer data only, while the posted object also carries the
		// blacklists.
		String s = jso.toString();

		jso.put("blacklists", ros.getSubscribedblacklists());

		// Passing false means a reply body is parsed and applied to the license; the file is saved
		// after the post whether or not the post succeeded.
		doHTTP(jso, false);
		doSave(s);
		
	}

	/**
	 * Builds the same payload as run but without blacklists and without saving a file; it also
	 * passes false, so a reply still updates the license and blacklist data.
	 */
	public boolean doHTTPTest() {
		ros.lastSavedCallHome = System.currentTimeMillis();
		JSONObject jso = new JSONObject();
		jso.put("serverInformation", ros.getServerInfo());

		JSONArray customers = new JSONArray();
		Enumeration<CCustomerData> e = ros.customers.elements();
		while (e.hasMoreElements())
			customers.put(e.nextElement().getCallHomeStats());
		jso.put("cdInformation", customers);

		return doHTTP(jso, false);
	}

	/**
	 * Sends in testing mode: the reply is read and counted toward success but is not applied to
	 * the license.
	 */
	public boolean doHTTP(JSONObject jso) {
		return doHTTP(jso, true);
	}

	public boolean doHTTP(JSONObject jso, boolean testing) {
		ros.callhomeErrors = "";
		ros.currentCallHomeData = jso;
		// Any address containing "https" anywhere takes the secure path, which uses a different
		// endpoint, body format and success code.
		if (ros.runningargs.get("homeworldserver").contains("https"))
			return doHTTPSecure(jso, testing);
		else
			return doHTTPInsecure(jso, testing);
	}

	public boolean doHTTPSecure(JSONObject jso, boolean testing) {
		log.debug("Calling home start testing:" + testing);
		StringBuilder res = new StringBuilder();

		HttpPost request = new HttpPost(ros.runningargs.get("homeworldserver") + "/server");

		// The 5000 ms timeouts are placed on the request only in the proxy branch; without a proxy
		// the client defaults apply.
		int CONNECTION_TIMEOUT_MS = 5000;

		CloseableHttpClient client;

		if (!ros.proxyServer.isEmpty()) {

			HttpHost proxy = new HttpHost(ros.proxyServer, ros.proxyPort, "http");

			RequestConfig.Builder config = RequestConfig.custom().setProxy(proxy).setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
					.setConnectTimeout(CONNECTION_TIMEOUT_MS).setSocketTimeout(CONNECTION_TIMEOUT_MS);

			// Proxy credentials are registered only when a user name is set, and are scoped to the
			// proxy host and port.
			if (!ros.proxyUser.isEmpty()) {
				config.setAuthenticationEnabled(true);
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

				credentialsProvider.setCredentials(new AuthScope(ros.proxyServer, ros.proxyPort), new UsernamePasswordCredentials(ros.proxyUser, ros.proxyPassword));

				client = HttpClientBuilder.create().setDefaultCredentialsProvider(credentialsProvider).build();
			} else
				client = HttpClientBuilder.create().build();

			RequestConfig configreq = config.build();
			request.setConfig(configreq);
		} else
			client = HttpClientBuilder.create().build();

		log.debug("Calling home mid testing:" + testing);

		try {
			// Here the body is the raw JSON text even though the header names form encoding; the
			// plain sender instead prefixes it with jsonRequest=.
			request.addHeader("content-type", "application/x-www-form-urlencoded");

			request.setEntity(new StringEntity(jso.toString()));
			// Any status other than 201 is turned into an exception so control jumps to the catch
			// with res still empty, and the call counts as failed.
			HttpResponse response = ((HttpClient) client).execute(request);

			// Check for HTTP response code: 201 = success
			if (response.getStatusLine().getStatusCode() != 201) {
				log.debug("Calling home res testing:" + testing + " Failed : HTTP error code : " + response.getStatusLine().getStatusCode());
				throw new RuntimeException("Failed : HTTP error code : " + response.getStatusLine().getStatusCode());
			}
			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

			String output;

			while ((output = br.readLine()) != null) {
				res.append(output);
			}

			log.debug("Calling home res testing:" + testing);

			// In testing mode the reply is only collected; otherwise it must parse as a JSON
			// object, and a parse or license failure lands in the catch after res has already been
			// filled.
			if (!testing) {
				ros.currentCallHomeResponse = new JSONObject(res.toString());
				ROS.license.updateFromHomeWorld(ros.currentCallHomeResponse);
				ros.updateBlackListDataFromLicense();
			}
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
			// This sender records the message plus the exception's text; the plain sender keeps
			// only the message.
			ros.callhomeErrors = e.getMessage() + " " + e.fillInStackTrace().toString();
		} finally {
			((HttpClient) client).getConnectionManager().shutdown(); // Deprecated
		}

		log.debug("Calling home end testing:" + testing);
		// Success depends only on whether any reply body was read: a bad status or connection
		// error gives 0, while a body read before a later exception still gives 1.
		if (res.length() == 0) {
			ROS.license.callHomeSuccess = 0;
			return false;
		} else {
			ROS.license.callHomeSuccess = 1;
			return true;
		}
	}

	public boolean doHTTPInsecure(JSONObject jso, boolean testing) {
		log.debug("Calling home start testing:" + testing);
		StringBuilder res = new StringBuilder();

		// The plain sender posts to a CGI endpoint and expects 200 instead of 201.
		HttpPost request = new HttpPost(ros.runningargs.get("homeworldserver") + "/homeworldsubmit.cgi");

		int CONNECTION_TIMEOUT_MS = 5000;

		CloseableHttpClient client;

		if (!ros.proxyServer.isEmpty()) {

			HttpHost proxy = new HttpHost(ros.proxyServer, ros.proxyPort, "http");

			RequestConfig.Builder config = RequestConfig.custom().setProxy(proxy).setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
					.setConnectTimeout(CONNECTION_TIMEOUT_MS).setSocketTimeout(CONNECTION_TIMEOUT_MS);

			if (!ros.proxyUser.isEmpty()) {
				config.setAuthenticationEnabled(true);

				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

				credentialsProvider.setCredentials(new AuthScope(ros.proxyServer, ros.proxyPort), new UsernamePasswordCredentials(ros.proxyUser, ros.proxyPassword));

				client = HttpClientBuilder.create().setDefaultCredentialsProvider(credentialsProvider).build();
			} else
				client = HttpClientBuilder.create().build();

			RequestConfig configreq = config.build();

			request.setConfig(configreq);
		} else {
			client = HttpClientBuilder.create().build();

		}
		log.debug("Calling home mid testing:" + testing);

		try {

			request.addHeader("content-type", "application/x-www-form-urlencoded");

			// The JSON travels as the value of a single jsonRequest form field.
			request.setEntity(new StringEntity("jsonRequest=" + jso.toString()));
			HttpResponse response = ((HttpClient) client).execute(request);

			// Check for HTTP response code: 200 = success
			if (response.getStatusLine().getStatusCode() != 200) {
				log.debug("Calling home res testing:" + testing + " Failed : HTTP error code : " + response.getStatusLine().getStatusCode());
				throw new RuntimeException("Failed : HTTP error code : " + response.getStatusLine().getStatusCode());
			}
			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

			String output;

			while ((output = br.readLine()) != null) {
				log.debug(output);
				res.append(output);
			}
			log.debug("Calling home res testing:" + testing);

			if (!testing) {
				ros.currentCallHomeResponse = new JSONObject(res.toString());
				ROS.license.updateFromHomeWorld(ros.currentCallHomeResponse);
				ros.updateBlackListDataFromLicense();
			}
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
			ros.callhomeErrors = e.getMessage();
			log.debug(res);
		} finally {
			((HttpClient) client).getConnectionManager().shutdown(); // Deprecated
		}

		log.debug("Calling home end testing:" + testing + " " + res.length());
		if (res.length() == 0) {
			ROS.license.callHomeSuccess = 0;
			return false;
		} else {
			ROS.license.callHomeSuccess = 1;
			return true;
		}
	}

	private void doSave(String s) {
		try {
			// Writes under resourceLocation/webapps/static, replacing any existing health.json; an
			// IOException is only logged, so the run still completes.
			Files.write(Paths.get(ros.runningargs.get("resourceLocation") + File.separator + "webapps" + File.separator + "static" + File.separator + "health.json"), s.getBytes());
		} catch (IOException e) {
			log.warn(e, e.fillInStackTrace());
		}
	}
}
