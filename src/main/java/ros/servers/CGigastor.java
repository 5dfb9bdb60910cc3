/*
 * Drives a remote HTTPS REST service that lists instances and jobs and produces pcap traces, using
 * the stored base URL and credentials. Each public operation logs in under a caller-chosen request
 * id and runs its request only if that login left a session cookie for the id in authCookie. It
 * then logs out, which drops the cookie, so distinct ids keep separate sessions on one instance.
 * JSON calls go through process, which tags its result with a status and records failures in the
 * shared error field. getTraceFile streams a file straight into a servlet response.
 */
package ros.servers;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDatabaseManager;
import ros.CROSUtils;
import ros.ROS;

public class CGigastor {

  private static final org.apache.log4j.Logger log = Logger.getLogger("CGigastor");
  /**
   * Base API URL. Each endpoint path is appended to it, and getTraceFile strips the /obs/api/v1
   * part to reach file paths.
   */
  public String url;
  public String getUrl() {  return url;}
  public String getUsername() { return username;}
  public String getPassword() {  return password;  }
  public String getDisplay() {  return display;}
  public String username;
  public String password;
  public String display;

  /**
   * Used only by save, to read the serverid running argument passed to CROSUtils.encrypt.
   */
  ROS ros;
  public CGigastor(ROS ros, String url, String username, String password, String display) {
    this.url = url;
    this.display = display;
    this.username = username;
    this.password = password;
    this.ros = ros;
    // Construction performs a full login, instance listing and logout with a random request id.
    // Building an instance therefore makes network calls and fills instances; the outcome is only
    // logged.
    log.warn("test:"+this+ " ="+test(Math.random()+""));
  }

  public JSONObject toJSON() {
    return new JSONObject()
    .put("url", url)
    .put("display", display)
    .put("username", username)
    .put("password", password)
    ;
  }
  @Override
  public String toString() {
    return "Gigastor:"+url+" " + display+" "+username;
  }
  public void save(CDatabaseManager databaseManager) {
    try {
      // The row is matched by url, so changing url before saving targets a different row. If
      // encryption fails, the failure is only logged and no update runs.
      databaseManager.executePrepared("update gigastors set settings=? where url=?"
              , new Object[]{CROSUtils.encrypt(toJSON().toString(), ros.runningargs.get("serverid")), url});
    } catch (GeneralSecurityException ex) {
      log.warn(ex,ex.fillInStackTrace());
    } catch (UnsupportedEncodingException ex) {
      log.warn(ex,ex.fillInStackTrace());
    }
  }

  /**
   * Maps each request id to the session cookie value taken from its login response. getCookie adds
   * entries and logout removes them. The presence of an entry is the sole test every operation
   * uses to decide that login succeeded.
   */
  ConcurrentHashMap<String, String> authCookie = new ConcurrentHashMap<>();

  public JSONObject getJobs() {
    // Math.random()+"" gives an id such as "0.7312...", which keeps this session apart from other
    // live ones.
    return getJobs(Math.random()+"");
  }
  public JSONObject getJobs(String requestid) {
    log.warn("test:"+this);
    login(requestid);
    JSONObject jobs = new JSONObject();
    // Without a cookie the jobs list is skipped and the empty object is returned; logout still
    // runs.
    if (authCookie.containsKey(requestid)) {
      jobs = getJobsList(requestid);
      logout(requestid);
    } else {
      logout(requestid);
      authCookie.remove(requestid);
    }
    return jobs;
  }
  /**
   * instanceid serves both as the session key for login and as the file path handed to
   * getTraceFile, which appends it to the host URL. If login fails, nothing is written to the
   * response.
   */
  public void getTrace(HttpServletResponse response, String instanceid) {
    log.warn("test:"+this);
    JSONObject jso;
    login(instanceid);
    jso = new JSONObject();
    if (authCookie.containsKey(instanceid)) {
      getTraceFile(response, instanceid);
      logout(instanceid);
    } else {
      logout(instanceid);
      authCookie.remove(instanceid);
    }
  }
  public boolean test(String requestid) {
    log.warn("test:"+this);
    boolean success = false;
    login(requestid);
    // Success means only that login produced a cookie. The result of the instance request does not
    // change it, though that request refreshes the instances field.
    if (authCookie.containsKey(requestid)) {
      getInstances(requestid);
      success = true;
      logout(requestid);
    } else {
      logout(requestid);
    }
    return success;
  }
  public boolean createTrace(String requestid,String filter, String timerange, String filename, String instanceId) {
    log.warn("createTrace:"+this+" requestid:"+requestid+" filter:"+filter);
    boolean success=false;
    login(requestid);
    if (authCookie.containsKey(requestid)) {
      JSONObject jsin = generateTraceRequest(requestid,filter,timerange, filename, instanceId);
      log.debug("jsin");
      log.debug(jsin);
      // status is good only for a 2xx or 3xx reply whose body parsed. An exception inside process
      // returns an object without status, which also counts as failure.
      if (jsin.has("status")&&jsin.getString("status").equals("good")){
        success=true;
      }else{
        success=false;
      }
      logout(requestid);

    } else {
      logout(requestid);
    }
    return success;
  }

  // timerangem is inserted as raw JSON, the other values as quoted strings
  private JSONObject generateTraceRequest(String requestid,String filter,String timerangem,String filename,String instanceId) {
    // String values go through JSONObject.quote, so a double quote inside a filter is
    // backslash-escaped. The reply is parsed as JSON because the action is jobs.
    return process(requestid,url + "/gs/traces", "POST", "{\"saveTo\":\"tempStorage\",\"filter\":"+JSONObject.quote(filter)+",\"instanceId\":"+JSONObject.quote(instanceId)+",\"traceFormat\":\"pcap\",\"traceFileName\":"+JSONObject.quote(filename)+",\"extractionTimeRange\":"+timerangem+",\"username\":"+JSONObject.quote(username)+",\"password\":"+JSONObject.quote(password)+"}", "jobs");
  }

  // streams the trace file at the given path to the servlet response
  private void getTraceFile(HttpServletResponse response,String requestid){
    String action="tracefile";
    String method = "GET";
    String urlParameters=url.replace("/obs/api/v1", "")+requestid;
    String filename = requestid;
    // Backslashes become slashes and the last segment is kept, so C:\traces\a.pcap gives a.pcap,
    // the name sent in Content-Disposition.
    filename=filename.replaceAll("\\\\","/");
    String[] d = filename.split("/");
    filename = d[d.length-1];
    // This sets a JVM-wide system property, affecting every HttpURLConnection in the process, not
    // only this one.
    System.setProperty("http.keepAlive", "false");
    JSONObject res = new JSONObject();
    log.debug("process aurl:" + url + " method:" + method + " urlParameters:" + urlParameters + " action:" + action);
    boolean sent = false;
    HttpsURLConnection conn = null;
    try {
      StringBuilder sb = new StringBuilder();
      URL url = new URL(urlParameters);
      SSLContext sc = SSLContext.getInstance("SSL");
      sc.init(null, CROSUtils.trustAllCerts, new SecureRandom());
      conn = (HttpsURLConnection) url.openConnection();
      conn.setSSLSocketFactory(sc.getSocketFactory());
      conn.setHostnameVerifier(CROSUtils.allHostsValid);
      //add request header
      conn.setRequestMethod(method);
      conn.setRequestProperty("User-Agent", "Mozilla/5.0");
      conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

      // The cookie is looked up under requestid, which getTrace makes the same string it logged in
      // with.
      if (authCookie.containsKey(requestid)) {
        log.debug("authCookie set");
        conn.setRequestProperty("Cookie", "SessionAnalyzerId=" + authCookie.get(requestid));
      } else {
        log.debug("authCookie == null ");
      }

      // Only the connect phase is bounded, at five seconds; reading the body has no timeout of its
      // own.
      conn.setConnectTimeout(5000);
      log.warn("action:" + action);

      log.warn("action:" + action);
      conn.setSSLSocketFactory(sc.getSocketFactory());
      int statusCode = conn.getResponseCode();
      log.warn("action:" + action + " statusCode:" + statusCode);

      // 2xx and 3xx count as success. Content type and disposition are set before the first body
      // byte so they reach the client.
      if (statusCode >= 200 && statusCode < 400) {
        DataOutputStream outputStream = new DataOutputStream(response.getOutputStream());
            String disposition = conn.getHeaderField("Content-Disposition");
            String contentType = conn.getContentType();
            response.setContentType(contentType);
            response.addHeader("Content-Disposition", "inline; filename=\"" + filename + "\"");
            response.setHeader("pragma","public");
            log.debug("disposition:" + disposition + " contentType:" + contentType);
        InputStream inputstream = conn.getInputStream();

        log.warn("action:" + action);
        String savelocations=requestid;
        if (requestid.contains("/")){
          String[] s1 = requestid.split("/");
          savelocations=s1[s1.length-1];
        }else{
          String[] s1 = requestid.split("\\\\");
          savelocations=s1[s1.length-1];
        }
        String saveFilePath = "c:/temp" + File.separator + savelocations;
        log.warn("Saving:" + saveFilePath);

        int bytesRead = -1;
        byte[] buffer = new byte[BUFFER_SIZE];
        // Copies in 4096-byte chunks until end of stream, so the file passes through without being
        // held whole in memory.
        while ((bytesRead = inputstream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, bytesRead);
        }
        // Closing the wrapper also closes the servlet's output stream, completing the response.
        outputStream.close();
        inputstream.close();
        sent = true;

      }
    } catch (MalformedURLException ex) {
      log.warn(ex,ex.fillInStackTrace());
      error = ex.toString();
    } catch (KeyManagementException ex) {
      log.warn(ex,ex.fillInStackTrace());
      error = ex.toString();
    } catch (IOException ex) {
      // When a connection exists, error is replaced by the HTTP status code plus message, e.g.
      // "404 Not Found". Each lookup is guarded because it can throw too.
      error = ex.toString();
      if (conn != null) {
        try {
          log.warn(conn.getResponseCode() + "");
          error = conn.getResponseCode() + "";
        } catch (IOException ex1) {
          log.warn(ex1,ex1.fillInStackTrace());
        }
        try {
          log.warn(conn.getResponseMessage());
          error += " " + conn.getResponseMessage();
        } catch (IOException ex1) {
          log.warn(ex1,ex1.fillInStackTrace());
        }
      }
      log.warn(ex,ex.fillInStackTrace());
    } catch (NoSuchAlgorithmException ex) {
      log.warn(ex,ex.fillInStackTrace());
      error = ex.toString();
    }

    if (conn != null) {
      conn.disconnect();
    }
    // Any path that streamed nothing, whether a 4xx/5xx status or an exception, ends in a 502
    // unless the response is already committed.
    if (!sent && !response.isCommitted()) {
      try {
        response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
      } catch (IOException ex) {
        log.warn(ex,ex.fillInStackTrace());
      }
    }

  }
  private JSONObject getJobsList(String requestid) {
    return process(requestid,url + "/jobs", "GET", "{\"username\":"+JSONObject.quote(username)+",\"password\":"+JSONObject.quote(password)+"}", "jobs");
  }

  private JSONObject getInstances(String requestid) {
    // Replaces the instances field only when the reply has data.instances; otherwise the previous
    // list stays.
    JSONObject jso=process(requestid,url + "/instances", "GET", "{\"username\":"+JSONObject.quote(username)+",\"password\":"+JSONObject.quote(password)+"}", "instances");
    if (jso.has("data")){
      JSONObject d = jso.getJSONObject("data");
      if (d.has("instances")){
        instances = d.getJSONArray("instances");
      }
    }
    return jso;
  }
  /**
   * Last instance list read from the service, starting empty. getInstances() returns this same
   * array object.
   */
  public JSONArray instances = new JSONArray();
  private static final int BUFFER_SIZE = 4096;

  public JSONArray getInstances() {
    return instances;
  }

  public void login(String requestid) {
    // process stores the session cookie only when the reply reports data.session.authenticated as
    // true; a rejected login leaves no entry.
    process(requestid,url + "/session", "POST", "{\"username\":"+JSONObject.quote(username)+",\"password\":"+JSONObject.quote(password)+"}", "login");
  }

  public void logout(String requestid) {
    process(requestid,url + "/session/me", "DELETE", "", "logout");
    // The entry is dropped whatever the DELETE returned, so a later login with the same id starts
    // clean.
    authCookie.remove(requestid);
  }
  /**
   * Runs one HTTPS request and folds the reply into a JSONObject. For 2xx/3xx it returns the
   * parsed body plus status good; otherwise it returns only status bad and the server's message.
   * On an exception it returns an empty object with no status and leaves the reason in error. A
   * success body that is not a JSON object makes the JSONObject constructor throw JSONException,
   * which is not caught here.
   */
  public JSONObject process(String requestid,String aurl,
      String method, String urlParameters, String action) {
    System.setProperty("http.keepAlive", "false");

    JSONObject res = new JSONObject();
    log.debug("process "+requestid+" aurl:" + aurl + " method:" + method + "  action:" + action);
    HttpsURLConnection conn = null;
    try {
      StringBuilder sb =new StringBuilder();
      URL url = new URL(aurl);
      SSLContext sc = SSLContext.getInstance("SSL");
      sc.init(null, CROSUtils.trustAllCerts, new java.security.SecureRandom());
      conn = (HttpsURLConnection) url.openConnection();
      conn.setSSLSocketFactory(sc.getSocketFactory());
      conn.setHostnameVerifier(CROSUtils.allHostsValid);
      //add request header
      conn.setRequestMethod(method);
      conn.setRequestProperty("User-Agent", "Mozilla/5.0");
      conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
      if (!action.equals("tracefile")){
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json");
      }
      

      if (authCookie.containsKey(requestid)) {
        log.debug(" "+requestid +" authCookie set");
        conn.setRequestProperty("Cookie", "SessionAnalyzerId=" + authCookie.get(requestid));
      } else {
        log.debug(" "+requestid+" authCookie == null ");
      }

      conn.setConnectTimeout(5000);
      log.warn("action:" + action);

      // A body is written only for non-GET methods. Opening the output stream connects, so every
      // request header must already be set above.
      if (!method.equals("GET")) {
        // Send request body

        conn.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();
      }log.warn(" "+requestid+" action:" + action);
      conn.setSSLSocketFactory(sc.getSocketFactory());
      int statusCode = conn.getResponseCode();
      String respMessage = conn.getResponseMessage();
      log.warn(" "+requestid+" action:" + action + " statusCode:" + statusCode);


      if (statusCode >= 200 && statusCode < 400) {
        InputStream inputstream = conn.getInputStream();
        log.warn(" "+requestid+" action:" + action);
        // Trace downloads go to a local file named after the last path segment, so dir/x.pcap
        // gives x.pcap. A path with no slash is split on backslashes instead.
        if (action.equals("tracefile")) {
          String savelocations=requestid;
          if (requestid.contains("/")){
            String[] s1 = requestid.split("/");
            savelocations=s1[s1.length-1];
          }else{
            String[] s1 = requestid.split("\\\\");
            savelocations=s1[s1.length-1];
          } 
         
          // opens an output stream to save into file
          String saveFilePath = "c:/temp" + File.separator + savelocations;
          
          log.warn(" "+requestid+" Saving:" + saveFilePath);
          FileOutputStream outputStream = new FileOutputStream(saveFilePath);

          int bytesRead = -1;
          byte[] buffer = new byte[BUFFER_SIZE];
          while ((bytesRead = inputstream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
          }
          outputStream.close();
          inputstream.close();
        } else {
          log.warn(" "+requestid+" action:" + action);
          log.debug("respMessage:"+respMessage);
          InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
          BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
          String string = null;

          while ((string = bufferedreader.readLine()) != null) {
            // readLine strips line ends, so a newline is re-added to keep multi-line bodies
            // intact.
            sb.append(string+"\n");
          }

          log.debug(requestid+" "+sb.toString());

          if (action.equals("login")) {
            res = new JSONObject(sb.toString());
            // set auth cookie
            if (res.has("data") && res.getJSONObject("data").has("session") && res.getJSONObject("data").getJSONObject("session").getBoolean("authenticated")) {
              getCookie(requestid,conn.getHeaderFields());
            }
          } else if (action.equals("jobs")) {
            res = new JSONObject(sb.toString());
            log.debug(requestid+" "+res.toString());
          } else if (action.equals("tracefile")) {
            res = new JSONObject(sb.toString());
            log.debug(requestid+" "+res.toString());
          } else {
            res = new JSONObject(sb.toString());
          }

          bufferedreader.close();
          inputstream.close();
        }
        // Written after parsing, so it overwrites any status key the server returned.
        res.put("status", "good");
      } else {
        log.debug("bad request"+statusCode);
        log.warn("respMessage:"+respMessage);
        res.put("status", "bad");
        res.put("message",respMessage);
      }

    } catch (MalformedURLException ex) {
      log.warn(ex,ex.fillInStackTrace());
      error = ex.toString();
    } catch (KeyManagementException ex) {
      log.warn(ex,ex.fillInStackTrace());
      error = ex.toString();
    } catch (IOException ex) {
      // error starts as the exception text and is overwritten with the status code when the
      // connection can report one.
      error = ex.toString();
      if (conn != null) {
        try {
          log.warn(conn.getResponseCode() + "");
          error = conn.getResponseCode() + "";
        } catch (IOException ex1) {
          log.warn(this);
          log.warn(ex1,ex1.fillInStackTrace());
        }
        try {
          log.warn(conn.getResponseMessage());
          error += " " + conn.getResponseMessage();
        } catch (IOException ex1) {
          log.warn(this);
          log.warn(ex1,ex1.fillInStackTrace());
        }
      }
      log.warn(ex,ex.fillInStackTrace());
    } catch (NoSuchAlgorithmException ex) {
      log.warn(this);
      log.warn(ex,ex.fillInStackTrace());
      error = ex.toString();
    }

    if (conn != null) {
      conn.disconnect();
    }
    return res;
  }
  /**
   * Holds the text of the most recent failure across all request ids; successful calls leave it
   * unchanged.
   */
  public String error = "";

  public String getError() {
    return error;
  }

  // stores the SessionAnalyzerId cookie of the response for this request id
  private void getCookie(String requestid, Map<String, List<String>> cookies) {

    // Header names are compared case-insensitively, and the null key, which HttpURLConnection uses
    // for the status line, is skipped. Each Set-Cookie value is split on commas, cut at its first
    // semicolon, then split at the first equals sign. For example, SessionAnalyzerId=abc; Path=/
    // stores abc for this request id, and a later match overwrites an earlier one.
    for (Iterator<Map.Entry<String, List<String>>> it = cookies.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, List<String>> entry = it.next();
      if(entry.getKey()!=null&&entry.getKey().toLowerCase().equals("set-cookie")){
        for (int i = 0; i < entry.getValue().size(); i++) {
          log.debug("\t"+entry.getKey()+" "+i);
          StringTokenizer st = new StringTokenizer(entry.getValue().get(i), ",");

          while (st.hasMoreTokens()) {
            String s = st.nextToken();
            int semi = s.indexOf(";");
            String tCookie = semi == -1 ? s : s.substring(0, semi);
            int j = tCookie.indexOf("=");


            if (j != -1) {
              log.debug("\t tCookie:"+tCookie.substring(0, j)+":");
              if (tCookie.substring(0, j).equals("SessionAnalyzerId")) {
                log.debug("\t authCookie:" + i + " found");
                authCookie.put(requestid, tCookie.substring(j + 1).trim());
                log.debug("\t authCookie:" + i + " stored");
              }
            }
          }
        }

      }
    }
  }

  /**
   * Logs every response header value and its comma-split pieces at debug level, storing nothing.
   */
  private void showCookies( Map<String, List<String>> cookies) {

    for (Iterator<Map.Entry<String, List<String>>> it = cookies.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, List<String>> entry = it.next();
      if (entry.getKey()!=null){
        for (int i = 0; i < entry.getValue().size(); i++) {
          log.debug("\t"+entry.getKey()+" "+i+" "+entry.getValue().get(i));
          StringTokenizer st = new StringTokenizer(entry.getValue().get(i), ",");

          while (st.hasMoreTokens()) {
            String s = st.nextToken();
            log.debug("\t tCookie:" + s);
          }
        }

      }
    }
  }




}
