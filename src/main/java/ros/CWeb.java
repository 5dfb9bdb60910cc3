/*
 * Servlet that answers GET and POST requests by working out the caller's user, choosing response
 * headers and a content type, and then showing a loading page, a login page, or the result of the
 * path's controller actions followed by Velocity-rendered page sections. The user comes from the
 * session attribute "myipfixuser" or, failing that, from Basic auth, one-time-password or
 * name/password parameters, and is written back into a session that is replaced when the user
 * changes. Template files are looked up under the resource location's templates directory by
 * following the request path, kept inside that directory and replaced by the defaults directory
 * when missing. initVelocity configures the Velocity singleton that every getTemplate call here
 * uses.
 */
package ros;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.event.implement.IncludeRelativePath;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.json.JSONArray;
import org.json.JSONObject;

class CWeb extends HttpServlet {

    /**
     * Milliseconds since session creation after which setPageContextSettings invalidates the
     * session; 0 turns the absolute limit off.
     */
    public static long websessionTimeoutAbsolute = 0;

    private static Logger log = Logger.getLogger("CWeb");

    ROS ros;
    private static final int headerSection = 0, bodySection = 1, footerSection = 2;
    /**
     * Format codes handed to the controller and page methods; the "xml" and "pdf" format values
     * keep formatHTML and only change the content type.
     */
    static final int formatHTML = 0, formatJSON = 1, formatCSV = 2;

    /**
     * The defaults directory ends with a separator so a file name can be appended directly, e.g.
     * resourceLocation "/r" on Unix gives "/r/templates/defaults/".
     */
    public CWeb(ROS ros) {
        this.ros = ros;
        defaultTemplateLocation = ros.runningargs.get("resourceLocation") + File.separator + "templates" + File.separator + "defaults" + File.separator;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * TRACE is refused with 405 rather than using HttpServlet's default handling, which echoes the
     * request back.
     */
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * ROS.websessionTimeout is in milliseconds and the session wants seconds, e.g. 1800000 becomes
     * 1800; 0 maps to -1, so the session never expires through inactivity. The absolute check then
     * invalidates any session older than websessionTimeoutAbsolute, leaving the context holding a
     * dead session that openPageContext detects.
     */
    public static void setPageContextSettings(PageContext pageContext) {
        if (ROS.websessionTimeout != 0) {
            pageContext.getSession().setMaxInactiveInterval((int) (ROS.websessionTimeout / 1000));
        } else {
            pageContext.getSession().setMaxInactiveInterval(-1);
        }
        if (websessionTimeoutAbsolute != 0 && (System.currentTimeMillis() - pageContext.getSession().getCreationTime()) > websessionTimeoutAbsolute) {
            pageContext.getSession().invalidate();
        }
    }

    /**
     * A page context with the session settings applied; when they end the session (absolute
     * timeout), the context is opened again on a new one.
     */
    static PageContext openPageContext(JspFactory factory, HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) {
        // No error page, a session is required, an 8192-byte buffer and autoflush on.
        PageContext pageContext = factory.getPageContext(servlet, request, response, null, true, 8192, true);
        setPageContextSettings(pageContext);
        // An invalidated session is no longer the request's current one, so getSession(false)
        // returns null; reopening creates a new session whose age is near zero, so the absolute
        // check does not end it again.
        if (request.getSession(false) == null) {
            factory.releasePageContext(pageContext);
            pageContext = factory.getPageContext(servlet, request, response, null, true, 8192, true);
            setPageContextSettings(pageContext);
        }
        return pageContext;
    }

    private void processRequest(HttpServletRequest request, HttpServletResponse response) {
        // Paths containing "/static/" are answered with 404 here, before any session or user work
        // is done.
        if (request.getPathInfo().contains("/static/")) {
            try {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(CWeb.class.getName()).log(Level.SEVERE, null, ex);
            }
            return;
        }
        JspFactory jspxFactory = JspFactory.getDefaultFactory();
        PageContext pageContext = openPageContext(jspxFactory, this, request, response);

        Map paramsMap = request.getParameterMap();

        Hashtable params = CROSUtils.getmodifiablemap(paramsMap);
        // Path info starts with "/", so the first element is empty: "/getfile/ros.log" splits into
        // "", "getfile", "ros.log", which is why the getfile check below reads index 2.
        String[] paths = request.getPathInfo().split("/");

        JSONArray paramsRequest = CROSUtils.getParamsRequest(params);

        String requestSource = request.getRemoteAddr();
        // Debug output leaves out parameters whose key contains "pass", "limit" or "regexp" in any
        // case, and path segments of getfile requests.
        if (log.isDebugEnabled()) {
            Iterator keys = params.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String vals[] = (String[]) params.get(key);
                for (String val : vals) {
                    if (!key.toLowerCase().contains("pass") && !key.toLowerCase().contains("limit") && !key.toLowerCase().contains("regexp")) {
                        log.debug("Key:" + key + " Value:" + val);
                    }
                }
            }
            if (!request.getPathInfo().contains("getfile")) {
                for (int i = 0; i < paths.length; i++) {
                    log.debug("Path:" + i + ":" + paths[i]);
                }
            }
        }
        PrintWriter out = null;

        CUser thisUser = null;
        try {
            // Any failure reading the session attribute is ignored and treated as no user in the
            // session.
            thisUser = (CUser) pageContext.getAttribute("myipfixuser", PageContext.SESSION_SCOPE);

        } catch (Exception e) {
        }

        // Authentication runs in a fixed order: session, Basic auth, otpUser with otp, userName
        // with otp, then userName with userPass. Each later step runs only while no user has been
        // found, the server is not loading and a database manager exists. A successful login by
        // any step except the session records a "Login" event with the request parameters as JSON.
        if (thisUser == null) {

            thisUser = ros.getUserBasicAuth(request);
            if (thisUser != null) {
                ros.databaseManager.addUserEvent(thisUser, requestSource, "Login", "Login", paramsRequest.toString());
            }
        } else {
            thisUser.loggedIn = true;
        }
        if (ros != null && !ros.loading && ros.databaseManager != null && thisUser == null && request.getParameter("otp") != null && request.getParameter("otpUser") != null) {//check if user is valid
            log.info("validating user");
            thisUser = ros.getUserOTP(request.getParameter("otpUser"), request.getParameter("otp"), requestSource);
            if (thisUser != null) {
                ros.databaseManager.addUserEvent(thisUser, requestSource, "Login", "Login", paramsRequest.toString());
            }
        }
        if (ros != null && !ros.loading && ros.databaseManager != null && thisUser == null && request.getParameter("userName") != null && request.getParameter("otp") != null) {//check if user is valid
            log.info("validating user");
            thisUser = ros.getUserOTP(request.getParameter("userName"), request.getParameter("otp"), requestSource);
            if (thisUser != null) {
                ros.databaseManager.addUserEvent(thisUser, requestSource, "Login", "Login", paramsRequest.toString());
            }
        }
        if (ros != null && !ros.loading && ros.databaseManager != null && thisUser == null && request.getParameter("userName") != null && request.getParameter("userPass") != null) {//check if user is valid
            log.info("validating user");
            thisUser = ros.getUser(request.getParameter("userName"), request.getParameter("userPass"));
            if (thisUser != null) {
                ros.databaseManager.addUserEvent(thisUser, requestSource, "Login", "Login", paramsRequest.toString());
            }
        }
        // userHash is keyed by email and keeps the first user stored for that email; a later login
        // with the same email does not replace it.
        if (thisUser != null) {
            thisUser.currentPath = request.getPathInfo().split("/");
            if (!ros.userHash.containsKey(thisUser.email)) {
                log.debug("Saving user:" + thisUser + " " + request.getRemoteAddr() + " " + CROSUtils.getReportedIP(request));
                ros.userHash.put(thisUser.email, thisUser);
            }

            // The comparison is by object identity, so any user not already held by this session,
            // such as one just found through Basic auth, causes the old session to be invalidated
            // and a new context opened before the user is stored.
            if (pageContext.getAttribute("myipfixuser", PageContext.SESSION_SCOPE) != thisUser) {
                pageContext.getSession().invalidate();
                jspxFactory.releasePageContext(pageContext);
                pageContext = openPageContext(jspxFactory, this, request, response);
            }
            pageContext.setAttribute("myipfixuser", thisUser, PageContext.SESSION_SCOPE);
        } else {
            log.debug("Using null user:");
        }
        int format = formatHTML;
        try {
            // Both header values can be overridden through running arguments; the second argument
            // is the value used when none is set.
            response.setHeader("X-FRAME-OPTIONS", ros.getRunningArg("X-FRAME-OPTIONS", "SAMEORIGIN"));
            response.setHeader("Strict-Transport-Security", ros.getRunningArg("Strict-Transport-Security", "max-age=10368000"));
            if (!request.getPathInfo().toLowerCase().startsWith("/getfile")) {
                // Only the first "format" value counts. "pdf" sets the type but no writer, so out
                // stays null in that case.
                if (params.containsKey("format")) {
                    String f = ((String[]) params.get("format"))[0];
                    if (f.equalsIgnoreCase("json")) {
                        format = formatJSON;
                        response.setContentType("application/json");
                        out = response.getWriter();
                    } else if (f.equalsIgnoreCase("csv")) {
                        format = formatCSV;
                        response.setContentType("text/csv");
                        out = response.getWriter();
                    } else if (f.equalsIgnoreCase("xml")) {
                        response.setContentType("text/xml");
                        out = response.getWriter();
                    } else if (f.equalsIgnoreCase("pdf")) {
                        response.setContentType("application/pdf");
                    } else {
                        response.setCharacterEncoding("utf-8");
                        response.setContentType("text/html");
                        response.addHeader("Access-Control-Allow-Origin", "*");
                        out = response.getWriter();
                    }
                } else if (paths != null && paths.length > 0 && paths[paths.length - 1].endsWith(".js")) {
                    // A path whose last segment ends in ".js" is cached for 2592000 seconds, which
                    // is 30 days of 86400 seconds.
                    response.addHeader("Cache-Control", "max-age=2592000");
                    response.setContentType("application/javascript");
                    out = response.getWriter();
                } else {
                    response.addHeader("Access-Control-Allow-Origin", "*");
                    response.setCharacterEncoding("utf-8");
                    response.setContentType("text/html");
                    out = response.getWriter();
                }
            } else {
                // Log files are served only to a known user and only when the third segment starts
                // with "ros.log"; showFile writes the whole response and the request ends here.
                // Other getfile requests carry on with out still null.
                if (thisUser != null && paths != null && paths.length > 2 && paths[2].startsWith("ros.log")) {
                    CROSUtils.showFile(response, paths[2], params);
                    return;
                }
            }
        } catch (Exception e) {
            // A failure while setting headers or getting the writer is logged and the request
            // continues with whatever format and writer were set.
            log.warn(e, e.fillInStackTrace());
        }

        // While the server is loading, every caller gets the loading page and no actions are run.
        if (ros.loading) {
            showLoadingPage(out);
            return;
        }

        //validate user
        if (thisUser != null) {

            //check if login or log out action
            if (params.containsKey("action")) {
                // Two passes over the action values: the first notes a "login" action and removes
                // the userHash entry named by userName, and the second honours "logout" only when
                // no login was requested, so action=login&action=logout does not log out.
                String[] actions = (String[]) params.get("action");
                boolean login = false;

                for (String actionName : actions) {
                    if (actionName.equals("login")) {
                        login = true;
                        if (params.containsKey("userName")) {
                            ros.userHash.remove(CROSUtils.getParamValue(params, "userName", ""));
                        }
                    }
                }
                for (String action : actions) {

                    if (!login && action.equals("logout")) {
                        log.info("Re-setting user " + thisUser + " to null" + ros.userHash.size());
                        // Logout goes through the nciims manager when ROS.nciims has entries,
                        // otherwise it removes the user from userHash by email. The session itself
                        // is kept; only its user attribute is removed.
                        if (!ROS.nciims.isEmpty()) {
                            ros.nciimsmanager.logout(thisUser);
                        } else {
                            ros.userHash.remove(thisUser.getEmail());
                        }
                        log.info("Re-setting user " + thisUser + " to null" + ros.userHash.size());
                        thisUser = null;

                        pageContext.removeAttribute("myipfixuser", PageContext.SESSION_SCOPE);
                    }
                }
            }
            //do action if requested
            processActions(out, params, request, response, pageContext, format, thisUser);
            if (thisUser != null) {
                try {

                    //show requested page
                    showPage(out, params, request, response, pageContext, format, thisUser);
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
            } else {
                log.debug("User must have logged out");
                doLoginPage(out, params, request, response, pageContext, format, thisUser);
            }
        } else {
            //send login to user
            doLoginPage(out, params, request, response, pageContext, format, thisUser);
            log.debug("No valid user " + CROSUtils.getCurrentIP(request));
        }
    }

    /**
     * pos records how far rendering got (0 header, 1 login form, 2 footer); a failure is logged
     * with it and not rethrown, so sections already printed stay in the response.
     */
    public void doLoginPage(PrintWriter out, Hashtable params, HttpServletRequest request, HttpServletResponse response,
            PageContext pageContext, int format, CUser thisUser) {
        int pos = 0;
        try {
            showHeader(out, params, request, response, pageContext, format, thisUser);
            pos = 1;
            showLoginPage(out, params, request, response, pageContext, format, thisUser);
            pos = 2;
            showFooter(out, params, request, response, pageContext, format, thisUser, false);
            pos = 3;
        } catch (Exception ex) {
            log.warn("" + ex + " pos:" + pos, ex.fillInStackTrace());
        }

    }

    /**
     * These names are always read from the defaults directory, whatever the request path.
     */
    public static String[] defaultFiles = {"footerlight.html", "banner.html", "header.html", "footer.html", "leftnav.html", "login.html"};

    boolean isDefaultFile(String filename) {
        for (int i = 0; i < defaultFiles.length; i++) {
            if (defaultFiles[i].equals(filename)) {
                return true;
            }
        }
        return false;
    }
    private final String defaultTemplateLocation;

    /**
     * Builds the templates directory plus each non-empty path segment, then the file name. With
     * resourceLocation "/r", path "/reports/list" and "main.html" the result is
     * "/r/templates/reports/list/main.html" if that file exists, otherwise
     * "/r/templates/defaults/main.html". A first segment equal to the start time is dropped.
     */
    public String getLocation(HttpServletRequest request, String filename) {
        if (isDefaultFile(filename)) {
            return ros.runningargs.get("resourceLocation") + File.separator + "templates" + File.separator + "defaults" + File.separator + filename;
        }
        String paths[] = request.getPathInfo().split("/");
        if (paths.length > 0 && paths[0].equals("" + ros.getStartTime())) {
            paths[0] = "";
        }
        String location = ros.runningargs.get("resourceLocation") + File.separator + "templates";
        for (String s : paths) {
            if (s.length() != 0) {
                location = location + File.separator + s;
            }
        }
        log.debug("location:" + location);
        File f = new File(location + File.separator + filename);
        // Segments such as ".." can climb out of the templates directory; any such result falls
        // back to the defaults directory.
        if (!isWithin(ros.runningargs.get("resourceLocation") + File.separator + "templates", f)) {
            return defaultTemplateLocation + filename;
        }
        if (!f.exists()) {
            log.debug("--------Cant find requested file, using default " + location + File.separator + filename);
            return defaultTemplateLocation + filename;
        }
        return location + File.separator + filename;
    }

    /**
     * Treats the whole path as a file under the templates directory, skipping empty and start-time
     * segments wherever they occur: with start time 123, "/123/reports/a.html" resolves to
     * templates/reports/a.html. When that lies outside the templates directory or does not exist,
     * the defaults directory itself is returned.
     */
    public String getLocationFile(HttpServletRequest request, CUser thisUser) {
        String paths[] = request.getPathInfo().split("/");
        String location = ros.runningargs.get("resourceLocation") + File.separator + "templates";
        for (String s : paths) {
            log.debug("location:" + location + " " + s);
            if (s.length() == 0) {
                // empty segments are skipped
            } else if (s.equals("" + ros.getStartTime())) {
                // the start time segment is only a cache breaker
            } else {
                location = location + File.separator + s;
            }
        }
        log.debug("location:" + location);
        File f = new File(location);
        if (!isWithin(ros.runningargs.get("resourceLocation") + File.separator + "templates", f)) {
            return defaultTemplateLocation;
        }
        if (!f.exists()) {
            return defaultTemplateLocation;
        }
        return location;
    }

    /**
     * Both paths are made absolute and normalized before comparing, and Path.startsWith matches
     * whole name elements, so "/r/templates2/x" is not within "/r/templates". Normalizing is
     * purely textual and does not follow symbolic links.
     */
    private static boolean isWithin(String base, File file) {
        Path basePath = new File(base).getAbsoluteFile().toPath().normalize();
        Path filePath = file.getAbsoluteFile().toPath().normalize();
        return filePath.startsWith(basePath);
    }

    /**
     * Same as the two-argument version; the user is not used in the lookup.
     */
    public String getLocation(HttpServletRequest request, String filename, CUser thisUser) {
        return getLocation(request, filename);
    }

    /**
     * The controller is chosen by webManager from the path segments and gets the same writer,
     * parameters, format and user as the page methods.
     */
    private void processActions(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response,
            PageContext pageContext, int format, CUser thisUser) {
        log.debug("request.getPathInfo():" + request.getPathInfo());
        String paths[] = request.getPathInfo().split("/");
        ros.webManager.getController(paths).processActions(p, params, request, response, pageContext, format, thisUser);
    }

    /**
     * Sends Velocity's own logging to the Log4J logger "velocity", then removes any entry for
     * which getProperty returns null, which Properties does for keys whose value is not a String.
     */
    static void updateProps(Properties props) {
        try {
            props.setProperty("runtime.log.logsystem.class", Log4JLogChute.class.getName());
            props.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
        Enumeration e = props.propertyNames();
        String s = null;
        while (e.hasMoreElements()) {
            try {
                s = (String) e.nextElement();
                if (s == null) {
                    log.debug("----Found null property key");
                } else if (props.getProperty(s) == null) {
                    log.debug("----" + s + " property value is null, removing");
                    props.remove(s);
                } else {
                    log.debug(s + " property value is good \"" + props.getProperty(s) + "\"");
                }
            } catch (Exception ex) {
                log.warn(e, ex.fillInStackTrace());
                if (s != null) {
                    log.debug("----Found non property " + s + " key \"" + props.getProperty(s) + "\"");
                    props.remove(s);
                } else {
                    log.debug("----Found null property key");
                }
            }
        }
    }

    /**
     * Caching is switched off for both resource loaders and macro libraries reload, so edited
     * templates are read again without a restart. Failures are logged and never rethrown, so the
     * method returns even when Velocity was not initialised.
     */
    public static void initVelocity() {
        log.warn("initVelocity");
        int pos = 0;

        try {
            Properties props = new Properties();

            pos = 4;
            props.setProperty("eventhandler.include.class", IncludeRelativePath.class.getName());

            pos = 5;
            props.setProperty("class.resource.loader.cache", "false");
            pos = 6;
            props.setProperty("file.resource.loader.cache", "false");
            pos = 7;
            props.setProperty("velocimacro.library.autoreload", "true");
            pos = 8;
            props.setProperty("velocimacro.permissions.allow.inline.to.replace.global", "true");
            pos = 9;
            updateProps(props);
            pos = 92;
            try {
                pos = 92;
                // The include handler is also set directly on the singleton; if using the class
                // reference fails, the same class is given by name instead.
                Velocity.setProperty("eventhandler.include.class", IncludeRelativePath.class.getName());
                pos = 93;
            } catch (Exception e) {
                pos = 94;
                log.warn(e, e.fillInStackTrace());
                pos = 95;
                Velocity.setProperty("eventhandler.include.class", "org.apache.velocity.app.event.implement.IncludeRelativePath");
            }
            pos = 96;
            pos = 10;
            try {
                // If init fails, the include handler property is set again on the singleton and
                // the failure is only logged.
                Velocity.init(props);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
                Velocity.setProperty("eventhandler.include.class", IncludeRelativePath.class.getName());
            }
        } catch (Exception e) {
            pos = 94;
            log.warn(e, e.fillInStackTrace());
        }
        log.warn("initVelocity done");
    }

    /**
     * Gives header.html the title, user, client address, parameters, license, default properties
     * and utility classes. For a known user it also records the forwarding-related request
     * headers, the remote address and the current time as a JSON object on the user each time the
     * header is shown. Errors are logged with the step reached and rethrown.
     */
    private void showHeader(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response,
            PageContext pageContext, int format, CUser thisUser) throws Exception {

        int pos = 1;
        try {
            Template template = null;
            pos = 2;
            VelocityContext context = null;
            pos = 3;

            pos = 11;
            context = new VelocityContext();
            pos = 12;
            context.put("title", ros.runningargs.get("applicationName") + " " + ros.serverName);
            pos = 13;
            context.put("user", thisUser);
            pos = 14;
            context.put("currentip", CROSUtils.getCurrentIP(request));
            pos = 15;
            context.put("arrays", Arrays.class);
            pos = 16;
            context.put("params", params);
            pos = 17;
            context.put("license", ROS.license);
            pos = 18;
            context.put("properties", ROS.defaultProps);
            pos = 10;
            context.put("rosutils", CROSUtils.class);
            pos = 20;
            context.put("snmputils", CSNMPUtils.class);
            pos = 21;

            context.put("ros", ros);
            pos = 22;
            if (thisUser != null) {
                pos = 23;

                Enumeration<String> e = request.getHeaderNames();

                pos = 24;
                JSONObject remoteDetails = new JSONObject();
                pos = 25;
                if (e != null) {
                    // keep only the headers that describe where the client comes from
                    while (e.hasMoreElements()) {
                        String s = e.nextElement();
                        if (s.equalsIgnoreCase("X-Coming-From")
                                || s.equalsIgnoreCase("X-Forwarded-For")
                                || s.equalsIgnoreCase("X-Forwarded-For")
                                || s.equalsIgnoreCase("X-Forwarded")
                                || s.equalsIgnoreCase("Forwarded")
                                || s.equalsIgnoreCase("Client-IP")
                                || s.equalsIgnoreCase("Coming-From")
                                || s.equalsIgnoreCase("remote_address")) {
                            remoteDetails.put(s, request.getHeader(s));
                        }
                    }
                }
                pos = 26;
                remoteDetails.put("remoteAddr", request.getRemoteAddr());
                pos = 27;
                remoteDetails.put("remoteSeenTime", System.currentTimeMillis());
                pos = 28;

                thisUser.remoteDetails = remoteDetails;
            }
            pos = 29;
            // header.html is a default file, so it always comes from the defaults directory.
            template = Velocity.getTemplate(getLocation(request, "header.html"));
            pos = 30;
            // Rendering into a buffer first means nothing reaches the page writer unless the whole
            // merge succeeds.
            StringWriter sw = new StringWriter();
            pos = 31;
            template.merge(context, sw);
            pos = 32;
            p.println(sw.toString());
            pos = 33;
        } catch (Exception e) {
            log.warn(pos);
            log.warn(e, e.fillInStackTrace());
            throw e;
        }
    }

    /**
     * lightVersion picks footerlight.html, which showPage uses for pages other than "/", and
     * otherwise footer.html.
     */
    private void showFooter(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response,
            PageContext pageContext, int format, CUser thisUser, boolean lightVersion) throws Exception {
        Template template = null;
        VelocityContext context = null;

        context = new VelocityContext();
        context.put("user", thisUser);

        context.put("currentip", CROSUtils.getCurrentIP(request));
        context.put("arrays", Arrays.class);
        context.put("params", params);
        context.put("license", ROS.license);
        context.put("properties", ROS.defaultProps);

        context.put("ros", ros);

        if (lightVersion) {
            template = Velocity.getTemplate(getLocation(request, "footerlight.html"));
        } else {
            template = Velocity.getTemplate(getLocation(request, "footer.html"));
        }
        StringWriter sw = new StringWriter();
        template.merge(context, sw);
        p.println(sw.toString());
    }

    private void showLoginPage(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response,
            PageContext pageContext, int format, CUser thisUser) throws Exception {
        Template template = null;
        VelocityContext context = null;

        // The login context has no "user" entry, since no user is known at this point.
        context = new VelocityContext();
        context.put("currentip", CROSUtils.getCurrentIP(request));
        context.put("license", ROS.license);
        context.put("properties", ROS.defaultProps);
        context.put("params", params);

        context.put("rosutils", CROSUtils.class);
        context.put("ros", ros);

        template = Velocity.getTemplate(getLocation(request, "login.html"));
        StringWriter sw = new StringWriter();
        template.merge(context, sw);
        p.println(sw.toString());
    }

    /**
     * Paths containing ".html" or ending in ".csv" or ".js" are rendered straight from the
     * template file named by the path, without banner or navigation. Other paths render main.html
     * from the path's directory, preceded by banner and leftnav when shownav is set. All parts go
     * into one buffer that is printed once at the end.
     */
    private void showBody(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response,
            PageContext pageContext, int format, CUser thisUser, boolean shownav) throws ParseErrorException, Exception {
        VelocityContext contextBody = new VelocityContext();
        StringWriter sw = new StringWriter();
        contextBody.put("user", thisUser);
        contextBody.put("arrays", Arrays.class);

        contextBody.put("params", params);
        contextBody.put("path", request.getPathInfo());
        contextBody.put("currentip", CROSUtils.getCurrentIP(request));
        contextBody.put("rosutils", CROSUtils.class);
        contextBody.put("snmputils", CSNMPUtils.class);
        contextBody.put("ros", ros);

        if (request.getPathInfo().contains(".html") || request.getPathInfo().endsWith(".csv") || request.getPathInfo().endsWith(".js")) {
            Velocity.getTemplate(getLocationFile(request, thisUser)).merge(contextBody, sw);
        } else {
            VelocityContext contextBanner = new VelocityContext();
            VelocityContext contextLeft = new VelocityContext();
            contextBanner.put("user", thisUser);
            contextBanner.put("params", params);
            contextBanner.put("currentip", CROSUtils.getCurrentIP(request));
            contextBanner.put("title", ros.runningargs.get("applicationName") + ":" + ros.serverName);
            contextBanner.put("properties", ROS.defaultProps);
            contextLeft.put("user", thisUser);
            if (shownav) {
                Velocity.getTemplate(getLocation(request, "banner.html")).merge(contextBanner, sw);
                Velocity.getTemplate(getLocation(request, "leftnav.html")).merge(contextLeft, sw);
            }
            Velocity.getTemplate(getLocation(request, "main.html", thisUser)).merge(contextBody, sw);
        }

        p.println(sw.toString());
    }

    /**
     * "/" gets the header, the body with navigation and the full footer. File-like paths get only
     * the body, so .js and .csv output carries no page markup. Other paths get the header, the
     * body without navigation and the light footer. Any failure is logged, and sections printed
     * before it remain in the response.
     */
    private void showPage(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response,
            PageContext pageContext, int format, CUser thisUser) {
        log.debug("request.getPathInfo():" + request.getPathInfo());

        if (request.getPathInfo().equals("/")) {
            try {
                showHeader(p, params, request, response, pageContext, format, thisUser);
                showBody(p, params, request, response, pageContext, format, thisUser, true);
                showFooter(p, params, request, response, pageContext, format, thisUser, false);
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
            }

        } else {
            try {
                if (request.getPathInfo().contains(".html") || request.getPathInfo().endsWith(".csv") || request.getPathInfo().endsWith(".js")) {
                    showBody(p, params, request, response, pageContext, format, thisUser, false);
                } else {
                    showHeader(p, params, request, response, pageContext, format, thisUser);
                    showBody(p, params, request, response, pageContext, format, thisUser, false);
                    showFooter(p, params, request, response, pageContext, format, thisUser, true);
                }
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
        }
    }

    /**
     * Builds the page by hand, without Velocity, and shows the server's loading messages under the
     * status line. The writer is flushed because the request ends straight after this call.
     */
    private void showLoadingPage(PrintWriter p) {
        p.println("<html><head>");
        p.println("<script type=\"text/javascript\" src=\"/static/js/jquery.min.js\"></script>");
        p.println("<script type=\"text/javascript\" src=\"/static/js/ipslayer.js\"></script>");
        p.println("</head>");
        p.println("<body>");
        p.println("<br><font class=\"SiteReportHeading\">Welcome to " + ros.runningargs.get("applicationName") + "</font><br>");
        p.println("<br><font class=\"SiteReportSummary\">Currently loading</font><br>");
        p.println("<font class=\"SiteReportSummary\">You will be re-directed to the login page when ready.</font><br>");
        p.println("<font class=\"SiteReportSummary\">Status:</font><div class=\"lineBreaker\"></div>");

        p.println("<div id=\"loadingDIV\" class=\"loadingDIV\">Loading..... Please press refresh if you are not automaticaly re-directed</div>");

        p.println(ros.loadingMessages.toString());
        p.println("<script>doLoading('loadingDIV')</script>");
        p.println("<body></html>");
        p.flush();
    }
}
