package ros;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import ros.controllers.CControllerBase;

public class CWebManager {

    private static Logger log = Logger.getLogger("CWebManager");

    /**
     * Each field holds the server built by the latest start call; restartHTTPS replaces
     * httpsServer with a new instance, and stop acts on whichever field is non-null.
     */
    public Server httpServer;
    public Server httpsServer;

    ROS ros;
    /**
     * Static, so every CWebManager instance shares it; keyed by each controller's root, so a
     * second controller with the same root replaces the first.
     */
    public final static Hashtable<String, CControllerBase> controllers = new Hashtable<>();

    /**
     * Leaves ros and both servers null; restartHTTPS reads running arguments through ros, so it
     * needs an instance built with the other constructor.
     */
    public CWebManager() {
    }

    CWebManager(ROS ros) {
        this.log.warn("startup");
        this.ros = ros;
        // Runs before either server starts, and so before any request can reach the CWeb servlets.
        CWeb.initVelocity();
        this.log.warn("Started http:" + startHTTP());
        this.log.warn("Started https:" + startHTTPS());
        this.log.warn("Startup Done");
    }

    /**
     * Builds a new HTTPS Server from the current running arguments and starts it; returns false
     * when a setup step before start throws, logging that exception as fatal. Each call creates a
     * fresh server rather than reusing the old one.
     */
    private boolean startHTTPS() {
        this.log.warn("startHTTPS");
        try {

            String keystorepass = ros.getRunningArg("keyStorePassword", "CHANGE_ME");
            String truststorepass = ros.getRunningArg("keyStorePassword", "CHANGE_ME");
            httpsServer = new Server();

            // Caps form bodies at 1,000,000 bytes server-wide; each context below repeats the same
            // limit.
            httpsServer.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", 1000000);

            HttpConfiguration http_config = new HttpConfiguration();
            http_config.setSecureScheme("https");
            // The port comes from "httpsport" (default 8902); a non-numeric value throws
            // NumberFormatException, which the outer catch turns into a false result.
            http_config.setSecurePort(Integer.parseInt(ros.getRunningArg("httpsport", "8902")));
            http_config.setOutputBufferSize(32768);
            http_config.setRequestHeaderSize(8192);
            http_config.setResponseHeaderSize(8192);
            http_config.setSendServerVersion(true);
            http_config.setSendDateHeader(false);
            // SecureRequestCustomizer marks requests that arrive over TLS as secure with the https
            // scheme.
            http_config.addCustomizer(new SecureRequestCustomizer());

            SslContextFactory sslContextFactory = new SslContextFactory.Server();
            // The path comes from "keyStoreLocation", defaulting to roskeystore.jks in the prepos
            // folder under resourceLocation; the same file is used as the truststore below.
            sslContextFactory.setKeyStorePath(ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
            this.log.warn("Starting https with keystore:" + ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
            sslContextFactory.setKeyStorePassword(keystorepass);
            sslContextFactory.setKeyManagerPassword(keystorepass);
            sslContextFactory.setTrustStorePath(ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
            sslContextFactory.setTrustStorePassword(truststorepass);
            // Exclude weak DES and export-grade cipher suites
            sslContextFactory.addExcludeCipherSuites("SSL_RSA_WITH_DES_CBC_SHA",
                    "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                    "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                    "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                    "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                    "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
                    "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");

            // TLS is handled by the SSL factory, which passes HTTP/1.1 to the HTTP factory built
            // from the configuration above; the order of the two factories sets that layering.
            ServerConnector https = new ServerConnector(httpsServer, new ConnectionFactory[]{new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()), new HttpConnectionFactory(http_config)});
            https.setPort(Integer.parseInt(ros.getRunningArg("httpsport", "8902")));

            // 60 * 60 * 1000 ms is one hour of idle time before a connection is closed.
            https.setIdleTimeout(60 * 60 * 1000);
            httpsServer.setDumpAfterStart(false);
            httpsServer.setDumpBeforeStop(false);
            // Registers a JVM shutdown hook so the server stops when the process exits.
            httpsServer.setStopAtShutdown(true);
            httpsServer.addConnector(https);

            ContextHandlerCollection contextcollection = new ContextHandlerCollection();
            ResourceHandler resource_handler = new ResourceHandler();
            resource_handler.setDirectoriesListed(false);
            // Directory listing is off, so a path naming a folder inside webapps/static does not
            // show its contents.
            resource_handler.setResourceBase(ros.runningargs.get("resourceLocation") + File.separator + "webapps" + File.separator + "static");

            HandlerList handlers = new HandlerList();
            handlers.setHandlers(new Handler[]{resource_handler});
            ContextHandler ctx = new ContextHandler("/static");

            MimeTypes mimeTypes = new MimeTypes();
            mimeTypes.addMimeMapping("woff2", "application/font-woff2");
            mimeTypes.addMimeMapping("woff", "application/font-woff");
            ctx.setMimeTypes(mimeTypes);
            ctx.setMaxFormContentSize(1000000);
            // Serves the same files under a prefix that includes the start time, so the URL prefix
            // changes with each start while the files stay the same.
            ContextHandler ctx2 = new ContextHandler("/static/" + ros.getStartTime());
            ctx2.setMimeTypes(mimeTypes);
            ctx2.setMaxFormContentSize(1000000);
            // SESSIONS turns on HttpSession support for both servlets.
            ServletContextHandler servletHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
            servletHandler.setMimeTypes(mimeTypes);

            servletHandler.setMaxFormContentSize(1000000);
            // Servlet mapping picks the longest matching path, so /rest/... reaches CRestWeb and
            // everything else reaches CWeb.
            servletHandler.addServlet(new ServletHolder(new CWeb(ros)), "/*");
            servletHandler.addServlet(new ServletHolder(new CRestWeb(ros)), "/rest/*");
            SessionHandler sm = new SessionHandler();
            // The cookie name carries the HTTPS port and start time; for example, port 8902 and
            // start time 1000 give JSESSIONIDExampleflow89021000, so servers on other ports or
            // from other starts use separate cookies.
            sm.setSessionCookie("JSESSIONIDExampleflow" + Integer.parseInt(ros.getRunningArg("httpsport", "8902")) + ros.startTime);
            // Accepts none, lax or strict; any other value falls back to SameSite=None.
            if (ros.getRunningArg("samesite", "none").equals("none")) {
                sm.setSameSite(HttpCookie.SameSite.NONE);
            } else if (ros.getRunningArg("samesite", "none").equals("lax")) {
                sm.setSameSite(HttpCookie.SameSite.LAX);
            } else if (ros.getRunningArg("samesite", "none").equals("strict")) {
                sm.setSameSite(HttpCookie.SameSite.STRICT);
            } else {
                sm.setSameSite(HttpCookie.SameSite.NONE);
            }

            // Only the exact value "false" turns off secure-only session cookies; every other
            // value keeps them on.
            if (ros.getRunningArg("samesitesecure", "true").equals("true")) {
                sm.setSecureRequestOnly(true);
            } else if (ros.getRunningArg("samesitesecure", "true").equals("false")) {
                sm.setSecureRequestOnly(false);
            } else {
                sm.setSecureRequestOnly(true);
            }

            // Sessions expire after 3600 seconds, one hour, of inactivity.
            sm.setMaxInactiveInterval(60 * 60);
            servletHandler.setSessionHandler(sm);
            ctx.setHandler(handlers);
            ctx2.setHandler(handlers);
            // The collection dispatches by context path, so the two /static contexts take their
            // prefixes and the root servlet context takes the rest.
            contextcollection.addHandler(ctx);
            contextcollection.addHandler(ctx2);
            contextcollection.addHandler(servletHandler);

            httpsServer.setHandler(contextcollection);

            if (httpsServer == null) {
                return false;
            } else if (httpsServer != null) {
                try {
                    this.log.warn("HTTP Starting");
                    httpsServer.start();
                } catch (Exception e) {
                    this.log.warn(e.fillInStackTrace());
                    this.log.warn("HTTP Startup Error" + e.getMessage());
                }
            }
        } catch (Exception e) {
            log.fatal("Exception " + this.getClass().getName() + ":", e);
            return false;
        }

        return true;
    }

    /**
     * Builds and starts the plain HTTP server with the same static and servlet routing as HTTPS,
     * but without the woff MIME mappings or SameSite options; the "httpport" argument must be
     * present.
     */
    private boolean startHTTP() {
        this.log.warn("startHTTP");

        String s = ros.runningargs.get("httpport");
        int httpport;
        if (s.contains(":")) {
            String[] d = s.split(":");
            httpport = Integer.parseInt(d[1]);
            this.httpServer = new Server(httpport);
            this.log.warn("httpport:" + httpport + " " + d[0]);

        } else {
            httpport = Integer.parseInt(s);
            this.httpServer = new Server(httpport);
            this.log.warn("httpport:" + httpport);

        }

        this.log.debug(this.httpServer);
        this.httpServer.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", 1000000);
        ResourceHandler resource_handler = new ResourceHandler();
        resource_handler.setDirectoriesListed(false);
        resource_handler.setResourceBase(ros.runningargs.get("resourceLocation") + File.separator + "webapps" + File.separator + "static");

        HandlerList handlers = new HandlerList();
        handlers.setHandlers(new Handler[]{resource_handler});
        ContextHandler ctx = new ContextHandler("/static");
        ctx.setMaxFormContentSize(1000000);
        ContextHandler ctx2 = new ContextHandler("/static/" + ros.getStartTime());
        ctx2.setMaxFormContentSize(1000000);
        ServletContextHandler servletHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        servletHandler.setMaxFormContentSize(1000000);
        servletHandler.addServlet(new ServletHolder(new CWeb(ros)), "/*");
        servletHandler.addServlet(new ServletHolder(new CRestWeb(ros)), "/rest/*");
        SessionHandler sm = new SessionHandler();
        // Includes the HTTP port, so this cookie name differs from the HTTPS one whenever the two
        // ports differ.
        sm.setSessionCookie("JSESSIONIDExampleflow" + httpport + ros.startTime);
        servletHandler.setSessionHandler(sm);
        ctx.setHandler(handlers);
        ctx2.setHandler(handlers);
        ContextHandlerCollection contextcollection = new ContextHandlerCollection();
        contextcollection.addHandler(ctx);
        contextcollection.addHandler(ctx2);
        contextcollection.addHandler(servletHandler);
        this.httpServer.setHandler(contextcollection);
        if (this.httpServer == null) {
            return false;
        } else if (this.httpServer != null) {
            try {
                this.httpServer.start();
            } catch (Exception e) {
                this.log.warn(e.fillInStackTrace());
                this.log.warn("HTTP Startup Error" + e.getMessage());
            }
        }

        return true;
    }

    /**
     * Hashtable rejects null keys, so the controller's root must be set before it is registered.
     */
    void addController(CControllerBase acontroller) {
        controllers.put(acontroller.root, acontroller);
    }

    /**
     * Uses paths[1] as the key; for example, {"", "admin", "list"} picks the "admin" controller. A
     * null array, one with fewer than two elements or an unregistered key yields the "default"
     * entry, or null when none is registered.
     */
    CControllerBase getController(String[] paths) {
        if (paths == null || paths.length <= 1) {
            return controllers.get("default");
        }
        if (controllers.containsKey(paths[1])) {
            return controllers.get(paths[1]);
        } else {
            return controllers.get("default");
        }

    }

    /**
     * Stops HTTP, then HTTPS; exceptions are logged rather than thrown to the caller.
     */
    void stop() {
        log.warn("stop");
        try {
            if (httpServer != null) {
                httpServer.stop();
            }
            if (httpsServer != null) {
                httpsServer.stop();
            }
        } catch (Exception e) {
            log.warn("Exception " + this.getClass().getName() + ":", e);
        }
        log.warn("stop done");

    }

    /**
     * Stops the current HTTPS server, logging any failure through java.util.logging rather than
     * log4j, then builds a new one so changed keystore, port or SameSite arguments take effect;
     * the HTTP server is left running.
     */
    public void restartHTTPS() {
        if (httpsServer != null) {
            try {
                httpsServer.stop();
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(CWebManager.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        startHTTPS();
    }

}
