/*
 * Talks to a remote user service over HTTP or HTTPS with JSON bodies, and turns a successful
 * remote login into a local user. Every request goes through HTTPSClient, which picks the plain or
 * TLS client by the address prefix and returns a JSONObject holding the reply body plus an int
 * responseCode, where 0 means no status was read. The instance methods build paths under the base
 * address in ROS.nciims and send the CUser's authToken as the Authorization header. They treat
 * anything but HTTP 200 with a success key as failure, returning an empty JSONObject or null. The
 * token that login stores on the CUser is the one the later calls send.
 */
package ros;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CNciims {

    /**
     * Gives access to the permission names, the local user map and addUser; set once in the
     * constructor.
     */
    ROS ros = null;

    private static final Logger log = Logger.getLogger("CNciims");

    public CNciims(ROS ros) {
        this.ros = ros;
    }

    /**
     * Always returns a new empty Vector; the user list from the service comes from the
     * getUsers(CUser) overload.
     */
    public Vector getUsers() {
        return new Vector<>();
    }

    /**
     * Posts the credentials, fetches the profile with the returned token, and creates a local user
     * holding only the known groups as permissions. Returns null when the service is unconfigured,
     * the reply is not 200 with success, the token is empty, the profile comes back empty, or any
     * exception occurs.
     */
    public CUser login(String user, String password) {
        CUser thisUser = null;

        try {
            // An empty base address means the service is not configured, so no request is made and
            // null is returned.
            if (!ros.nciims.isEmpty()) {
                log.debug("Doing login for user " + user);
                // No Authorization header is sent here; the credentials travel only in the JSON
                // body.
                JSONObject jso = HTTPSClient("POST", ROS.nciims + "v2/login", new JSONObject().put("username", user).put("password", password), null);
                if (jso.getInt("responseCode") == HttpsURLConnection.HTTP_OK) {
                    if (jso.has("success")) {
                        String token = jso.getJSONObject("success").getString("token");
                        log.debug("Have auth token  for user " + user);
                        if (!token.isEmpty()) {
                            // need to get the details
                            JSONObject jsouser = getUserObject(token);
                            // An empty object means the profile fetch failed, so no local user is
                            // created.
                            if (!jsouser.isEmpty()) {
                                JSONArray newGroups = new JSONArray();
                                // The profile's groups must be an array of objects each with name
                                // and description, or the resulting exception ends the login with
                                // null.
                                for (int i = 0; i < jsouser.getJSONArray("groups").length(); i++) {
                                    log.debug("Got user groups " + jsouser.getJSONArray("groups").getJSONObject(i).getString("name") + " " + jsouser.getJSONArray("groups").getJSONObject(i).getString("description"));
                                    // Only group names already present as keys of allPermissions
                                    // are kept. For example, remote groups admin and guest with
                                    // only admin known give permissions ["admin"].
                                    if (ros.permissionsManager.allPermissions.containsKey(jsouser.getJSONArray("groups").getJSONObject(i).getString("name"))) {
                                        newGroups.put(jsouser.getJSONArray("groups").getJSONObject(i).getString("name"));
                                    }
                                }
                                // now create the local user
                                String salt = CPasswordHasher.getSalt();
                                // A fresh salt is drawn on each login and hashed with the password
                                // the service just accepted.
                                String hashed = CPasswordHasher.createSaltedPassword(password, salt);
                                // The user name is passed as both of addUser's first two
                                // arguments, and the kept names are wrapped as
                                // {"permissions":[...]}.
                                thisUser = ros.addUser(user, user, hashed, salt, new JSONObject("{\"permissions\":" + newGroups.toString() + "}"), 1, 1);
                                // The raw token is later sent as the Authorization header value as
                                // is, with no prefix added.
                                thisUser.authToken = token;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a missing key in the reply JSON, ends here and login
            // returns null.
            log.warn(e, e.fillInStackTrace());
        }
        return thisUser;
    }

    /**
     * GETs v2/users/me with the token and returns the success object, whose groups array login
     * reads, or an empty JSONObject on any failure.
     */
    public JSONObject getUserObject(String token) {
        try {
            log.debug("Doing getUser for token");
            JSONObject jso = HTTPSClient("GET", ROS.nciims + "v2/users/me", null, token);
            if (jso.getInt("responseCode") == HttpsURLConnection.HTTP_OK) {
                if (jso.has("success")) {
                    return jso.getJSONObject("success");
                }
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        return new JSONObject();
    }

    /**
     * Sends a null userFilter as filter=all; the filter is appended to the query unencoded.
     * Returns the whole reply, responseCode included, on 200 with success, else an empty
     * JSONObject.
     */
    public JSONObject getUser(CUser thisUser, String userFilter) {
        if (!ros.nciims.isEmpty()) {
            log.debug("Doing getUsers for user " + thisUser.name+" userFilter:"+(userFilter==null?"all":userFilter));
            JSONObject jso = HTTPSClient("GET", ROS.nciims + "v2/users?filter="+(userFilter==null?"all":userFilter), null, thisUser.authToken);
            if (jso.getInt("responseCode") == HttpsURLConnection.HTTP_OK) {
                if (jso.has("success")) {
                    return jso;
                }
            }
            // Reached only on failure, to log the service's error reply.
            log.debug(jso.toString());
        }
        return new JSONObject();
    }

    /**
     * Same request as getUser with filter all, but skipped when the user holds an empty token.
     */
    public JSONObject getUsers(CUser thisUser) {
        if (!ros.nciims.isEmpty() && !(thisUser.authToken.isEmpty())) {
            log.debug("Doing getUsers for user " + thisUser.name);
            JSONObject jso = HTTPSClient("GET", ROS.nciims + "v2/users?filter=all", null, thisUser.authToken);
            if (jso.getInt("responseCode") == HttpsURLConnection.HTTP_OK) {
                if (jso.has("success")) {
                    return jso;
                }
            }
            log.debug(jso.toString());
        }
        return new JSONObject();
    }

    /**
     * Returns the service's group list under success, or an empty JSONObject when unconfigured,
     * without a token, or on any other reply.
     */
    public JSONObject getGroups(CUser thisUser) {
        if (!ros.nciims.isEmpty() && !(thisUser.authToken.isEmpty())) {
            log.debug("Doing getGroups for user " + thisUser.name);
            JSONObject jso = HTTPSClient("GET", ROS.nciims + "v2/groups", null, thisUser.authToken);
            if (jso.getInt("responseCode") == HttpsURLConnection.HTTP_OK) {
                if (jso.has("success")) {
                    return jso;
                }
            }
            // Logs the failed reply before falling through to the empty result.
            log.debug(jso.toString());
        }
        return new JSONObject();
    }

    /**
     * Returns null once the remote logout has been sent, or the same user when the service is
     * unconfigured or thisUser is null.
     */
    public CUser logout(CUser thisUser) {
        try {
            if (!ros.nciims.isEmpty() && thisUser != null) {
                // The local entry, keyed by lower-cased email, is removed before the remote call,
                // so the user is gone locally whatever the service answers.
                ros.userHash.remove(thisUser.getEmail().toLowerCase());
                // An empty JSON object is sent as the body and the reply is not checked.
                JSONObject jso = HTTPSClient("DELETE", ROS.nciims + "v2/logout", new JSONObject(), thisUser.authToken);
                log.debug("Logout  for user " + thisUser.name);
                thisUser = null;
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }

        return thisUser;
    }

    /**
     * Posts a login to the given base address and logs the raw reply object.
     */
    public static void main(String[] args) {
        // the base URL from the first argument, e.g. the NCIIMS stand-in's
        String url = args.length > 0 ? args[0] : "https://ims-service.example/ims/";

        JSONObject jso = HTTPSClient("POST", url + "v2/login", new JSONObject().put("username", "admin").put("password", "default"), null);
        log.info(jso.toString());
    }

    /**
     * Chooses by prefix only: addresses beginning with https go to doHTTPSClient, everything else
     * to doHTTPClient. Both return the same shape of JSONObject.
     */
    public static JSONObject HTTPSClient(String method, String address, JSONObject inputString, String authorization) {
        if (address.toString().startsWith("https")) {
            return doHTTPSClient(method, address, inputString, authorization);
        } else {
            return doHTTPClient(method, address, inputString, authorization);
        }
    }
    /**
     * Sends one request over HttpURLConnection. A body, when given, is the JSON text in UTF-8 and
     * also sets Content-Type; a token, when given, goes into Authorization. A non-200 error body
     * is parsed as JSON and returned with responseCode added; a 200 body is parsed after the try.
     */
    public static JSONObject doHTTPClient(String method, String address, JSONObject inputString, String authorization) {
        StringBuilder sb = new StringBuilder();
        int status = 0;
        try {
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            if (inputString != null) {
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
            }
            conn.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                log.debug("auth token set");
                conn.setRequestProperty("Authorization", authorization);
            }
            // This bounds only connecting; no read timeout is set here.
            conn.setConnectTimeout(5000);
            if (inputString != null) {
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                byte[] input = inputString.toString().getBytes("utf-8");
                wr.write(input, 0, input.length);
                wr.flush();
                wr.close();
            }
            // getResponseCode sends the request if not yet sent and waits for the status line.
            status = conn.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                log.warn(conn.getResponseMessage());
                // The error stream carries the body of a non-200 reply; it is read line by line to
                // its end.
                InputStream stream = conn.getErrorStream();
                InputStreamReader streamReader = new InputStreamReader(stream);
                BufferedReader reader = new BufferedReader(streamReader);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    log.debug("Received " + line);
                    sb.append(line + "\n");
                }

                // If the error body is not JSON this throws, the catch below logs it, and the text
                // read so far ends up under message with the real status.
                JSONObject ret = new JSONObject(sb.toString());
                ret.put("responseCode", status);
                log.warn(ret.toString());
                return ret;
            }
            InputStream stream = conn.getInputStream();
            InputStreamReader streamReader = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(streamReader);
            String line = null;
            // Each line is appended with a newline, so line breaks in the body are normalised.
            while ((line = reader.readLine()) != null) {
                log.debug("Received " + line);
                sb.append(line + "\n");
            }

        } catch (IOException e) {
            log.warn(e + "status:" + status);
            log.warn(sb);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
            log.warn(sb);
        }
        // This runs after either catch too. A partial or empty body that is not valid JSON is
        // kept as text under "message".
        JSONObject jso;
        try {
            // If the host refuses the connection, status stays 0 and sb is empty, so parsing fails
            // and the result is {"message":"","responseCode":0}.
            jso = new JSONObject(sb.toString());
        } catch (Exception e) {
            jso = new JSONObject().put("message", sb.toString());
        }
        // responseCode is always set, replacing any field of that name in the body.
        jso.put("responseCode", status);
        log.debug(jso);
        return jso;
    }
        /**
         * Same flow as doHTTPClient over HttpsURLConnection, except that a non-200 error body is
         * never parsed: it is returned as text under message with responseCode.
         */
        public static JSONObject doHTTPSClient(String method, String address, JSONObject inputString, String authorization) {
        StringBuilder sb = new StringBuilder();
        int status = 0;
        try {
            URL url = new URL(address);
            SSLContext sc = SSLContext.getDefault();

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // The socket factory of SSLContext.getDefault uses the JVM's default key and trust
            // stores.
            conn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setRequestMethod(method);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            if (inputString != null) {
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
            }
            conn.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                log.debug("auth token set");
                conn.setRequestProperty("Authorization", authorization);
            }
            conn.setConnectTimeout(5000);
            if (inputString != null) {
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                byte[] input = inputString.toString().getBytes("utf-8");
                wr.write(input, 0, input.length);
                wr.flush();
                wr.close();
            }

            status = conn.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                log.warn(conn.getResponseMessage());
                InputStream stream = conn.getErrorStream();
                InputStreamReader streamReader = new InputStreamReader(stream);
                BufferedReader reader = new BufferedReader(streamReader);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    log.debug("Received " + line);
                    sb.append(line + "\n");
                }

                JSONObject ret = new JSONObject().put("message",sb.toString());
                ret.put("responseCode", status);
                log.warn(ret.toString());
                return ret;
            }
            InputStream stream = conn.getInputStream();
            InputStreamReader streamReader = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(streamReader);
            String line = null;
            while ((line = reader.readLine()) != null) {
                log.debug("Received " + line);
                sb.append(line + "\n");
            }

        } catch (IOException e) {
            log.warn(e+ "status:"+status);
            log.warn(sb);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
            log.warn(sb);
        }
        JSONObject jso;
        try {
            // A 200 body that is not a JSON object, such as an array or plain text, is wrapped
            // under message.
            jso = new JSONObject(sb.toString());
        } catch (Exception e) {
            jso = new JSONObject().put("message", sb.toString());
        }
        jso.put("responseCode", status);
        log.debug(jso);
        return jso;
    }

    /**
     * Fetches a URL with Apache HttpClient and returns the body text, each line followed by a
     * newline. On an exception its message is appended to whatever was read, so an error yields
     * the partial text followed by that message.
     */
    public static String HTTPSClientGet(String url) {
        StringBuilder sb = new StringBuilder();
        try {
            CloseableHttpClient httpclient = HttpClients.createDefault();

            HttpGet httpGet = new HttpGet(url);
            CloseableHttpResponse response = httpclient.execute(httpGet);

            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()), 65728);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }
                }
                // Drains what is left of the entity before the response is closed in finally.
                EntityUtils.consume(entity);
            } finally {
                response.close();
            }
        } catch (Exception ex) {
            sb.append(ex.getMessage());
            log.warn(ex, ex.fillInStackTrace());
        }

        return sb.toString();
    }

    /**
     * Sends DELETE to v2/users/{userid}/groups/{groupid} with the caller's token; the ids go into
     * the path unencoded. Returns the full reply on 200 with success, else an empty JSONObject.
     */
    public JSONObject removeUserGroup(String userid, String groupid,CUser thisUser) {
        if (!ros.nciims.isEmpty()) {
            log.debug("Doing removeUserGroup for user " + thisUser.name + " userid:" + userid+" groupid:"+groupid);
            JSONObject jso = HTTPSClient("DELETE", ROS.nciims + "v2/users/" + userid+"/groups/"+groupid, null, thisUser.authToken);
            if (jso.getInt("responseCode") == HttpsURLConnection.HTTP_OK) {
                if (jso.has("success")) {
                    return jso;
                }
            }
            log.debug(jso.toString());
        }
        return new JSONObject();
    }

    /**
     * PUT counterpart of removeUserGroup, with the same path and return rules.
     */
    public JSONObject addUserGroup(String userid, String groupid,CUser thisUser) {
        if (!ros.nciims.isEmpty()) {
            log.debug("Doing addUserGroup for user " + thisUser.name + " userid:" + userid+" groupid:"+groupid);
            JSONObject jso = HTTPSClient("PUT", ROS.nciims + "v2/users/" + userid+"/groups/"+groupid, null, thisUser.authToken);
            if (jso.getInt("responseCode") == HttpsURLConnection.HTTP_OK) {
                if (jso.has("success")) {
                    return jso;
                }
            }
            log.debug(jso.toString());
        }
        return new JSONObject();
    }

}
