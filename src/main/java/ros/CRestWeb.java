/*
 * Servlet entry point for the JSON API: processRequest first finds the caller, then reads the
 * request and hands it to ROS. It looks for the caller in this order: a user held in the
 * "myipfixuser" session attribute, a one-time password (otp and otpUser), a portalUser parameter
 * mapped to a local user, and finally userName/userPass. Logins by one-time password or by
 * password are recorded as user events. With no user found, a notLoggedIn error is written. The
 * JSON request comes from the jsonRequest parameter or else the raw body; tracefile requests go to
 * ros.getTraceFileOutput and all others to ros.processJSONAPI, with a CTimeWindow built from the
 * request.
 */
package ros;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CRestWeb extends HttpServlet

{
    ROS ros;
    
    /**
     * The ROS reference is used for user lookup, the database and dispatch; the login branches
     * check it for null.
     */
    public CRestWeb(ROS ros)
    {
        super();
        
        this.ros = ros;
        
    }
    
    /**
     * GET and POST take the same path through processRequest.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
        
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
    }
    
    
    private static final Logger log = Logger.getLogger("CRestWeb");
    
    /**
     * TRACE is refused with status 405.
     */
    @Override
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        resp.sendError(405);
    }
    
    
    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        
        
        Map paramMap = request.getParameterMap();
        
        
        // A modifiable copy of the parameters is used for lookups and later merged into the JSON
        // request; paramsRequest is its JSON form, stored with login events.
        Hashtable params = CROSUtils.getmodifiablemap(paramMap);
        JSONArray paramsRequest = CROSUtils.getParamsRequest(params);
        
        
        JspFactory jspFactory = JspFactory.getDefaultFactory();
        
        // The page context gives access to the session scope used to find an existing user.
        PageContext pageContext = CWeb.openPageContext(jspFactory, this, request, response);
        
        
        String ipAddress = request.getRemoteAddr();
        CUser thisUser = null;
        CPortalUser portalUser = null;
        try
        {
            
            // A user already held in the session skips the one-time password and portal checks,
            // and the password check below also tests thisUser != null.
            thisUser = (CUser) pageContext.getAttribute("myipfixuser", PageContext.SESSION_SCOPE);
            if(thisUser == null)
            {
                log.debug("validating user");
                
                
                // A one-time password login is tried only when ROS has finished loading, has a
                // database manager, and both otp and otpUser are present.
                if(ros == null || ros.loading || ros.databaseManager == null || thisUser != null || request.getParameter("otp") == null || request.getParameter("otpUser") == null)
                {
                    
                } else
                {
                    log.debug("validating user");
                    
                    thisUser = ros.getUserOTP(request.getParameter("otpUser"), request.getParameter("otp"), ipAddress);
                    if(thisUser == null)
                    {
                    } else
                    {
                        
                        ros.databaseManager.addUserEvent(thisUser, ipAddress, "Login", "Login", paramsRequest.toString());
                        
                    }
                }
            }
            
            if(thisUser == null)
            {
                log.debug("thisUser == null, checking portal user");
                
                // The portal route is tried only for a non-empty portalUser parameter. A portal
                // user that maps to no local user is dropped, so both references stay null.
                if(CROSUtils.getParamValue(params, "portalUser", "").length() > 0)
                {
                    log.debug("Checking portalUser:" + portalUser + " " + CROSUtils.getParamValue(params, "portalUser", ""));
                    
                    portalUser = ros.getPortalUser(ipAddress, CROSUtils.getParamValue(params, "portalUser", ""));
                    if(portalUser == null)
                    {
                        log.debug("portalUser== null");
                        
                    } else
                    {
                        log.debug("Logged in:" + portalUser);
                        
                        thisUser = ros.getLocalUser(portalUser.user);
                        if(thisUser == null)
                        {
                            portalUser = null;
                        }
                        
                    }
                }
            }
            // Password login comes last and runs only if no earlier step found a user.
            if(ros == null || ros.loading || ros.databaseManager == null || thisUser != null || request.getParameter("userName") == null || request.getParameter("userPass") == null)
            {
                
            } else
            {
                log.info("validating user");
                
                thisUser = ros.getUser(request.getParameter("userName"), request.getParameter("userPass"));
                if(thisUser == null)
                {
                } else
                {
                    
                    ros.databaseManager.addUserEvent(thisUser, ipAddress, "Login", "Login", paramsRequest.toString());
                    
                }
            }
            
        } catch(Exception e)
        {
            // Any failure while finding the user is only logged at debug level; the request
            // continues with whatever user was found.
            log.debug(e, e.fillInStackTrace());
        }
        
        // The CORS header is set on every response here, including the notLoggedIn reply.
        response.addHeader("Access-Control-Allow-Origin", "*");
        if(thisUser == null && portalUser == null)
        {
            PrintWriter p = response.getWriter();
            try
            {
                JSONObject jsonResponse = new JSONObject();
                
                jsonResponse.put("returnCode", "error");
                jsonResponse.put("errors", "notLoggedIn");
                p.println(jsonResponse.toString());
            } catch(JSONException ex)
            {
                log.warn(ex, ex.fillInStackTrace());
                
                
            }
            
            return;
        }
        
        // type may be a string or an array; for an array only the first element counts, so
        // {"type":["tracefile","x"]} gives "tracefile".
        String thisType = "";
        
        
        if(params.containsKey("jsonRequest") && request.getParameter("jsonRequest") != null && new JSONObject(request.getParameter("jsonRequest")).has("type"))
        {
            JSONObject j = new JSONObject(request.getParameter("jsonRequest"));
            if(j.get("type").getClass().equals(JSONArray.class))
            {
                thisType = j.getJSONArray("type").getString(0);
            } else
            {
                thisType = j.getString("type");
            }
        }
        
        if(params.containsKey("jsonRequest") && request.getParameter("jsonRequest") != null && new JSONObject(request.getParameter("jsonRequest")).has("type"))
        {
            // The trace file path writes its own output to the response, so it returns before a
            // writer is taken here.
            if(thisType.equals("tracefile"))
            {
                JSONObject jsonrequest = new JSONObject(request.getParameter("jsonRequest"));
                ros.getTraceFileOutput(response, jsonrequest, new CTimeWindow(thisUser, ros, jsonrequest), thisUser);
                return;
            }
        }
        
        
        PrintWriter p = response.getWriter();
        try
        {
            JSONObject jsonResponse;
            JSONObject jsonrequest = null;
            
            // The jsonRequest parameter takes priority over the body; an empty value leaves
            // jsonrequest null, which leads to the "No Request" reply.
            if(params.containsKey("jsonRequest"))
            {
                String jsonValue = null;
                jsonValue = request.getParameter("jsonRequest");
                
                log.debug("1" + request.getParameter("jsonRequest"));
                
                if(jsonValue != null && jsonValue.isEmpty() == false)
                {
                    jsonrequest = new JSONObject(jsonValue);
                }
                
                
                
            } else
            {
                
                // Without that parameter the whole body is read line by line and joined with no
                // newlines. Read or parse failures are only logged and fall through to "No
                // Request".
                StringBuilder jb = new StringBuilder();
                String line = null;
                try
                {
                    BufferedReader reader = request.getReader();
                    while((line = reader.readLine()) != null)
                    {
                        jb.append(line);
                    }
                    
                } catch(Exception e)
                {
                    log.warn(e);
                }
                try
                {
                    
                    log.debug(jb.toString());
                    jsonrequest = new JSONObject(jb.toString());
                    
                } catch(Exception e)
                {
                    log.warn(e + "\n-------\n" + jb.toString() + "\n-------\n", e.fillInStackTrace());
                    
                }
                
            }
            if(jsonrequest != null)
                
            {
                
                // Request parameters are merged into the JSON request before it is dispatched.
                CROSUtils.populateJSONRequest(jsonrequest, params);
                ros.processJSONAPI(p, jsonrequest, thisUser, new CTimeWindow(thisUser, ros, jsonrequest), params, request);
                
                return;
                
            }
            // Reached only when no request could be built from either source.
            jsonResponse = new JSONObject();
            jsonResponse.put("returnCode", "No Request");
            p.println(jsonResponse.toString());
            
            return;
            
        } catch(Exception e)
        {
            // Errors thrown while dispatching are answered with returnCode "Error" and the
            // exception message.
            log.warn(e);
            
            try
            {
                JSONObject jsonResponse = new JSONObject();
                if(jsonResponse.has("result"))
                {
                    jsonResponse.remove("result");
                }
                jsonResponse.put("returnCode", "Error");
                jsonResponse.put("errors", e.getMessage());
                p.println(jsonResponse.toString());
            } catch(JSONException ex)
            {
                log.warn(ex, ex.fillInStackTrace());
            }
            
            
        }
        
        
    }
    
    
}
