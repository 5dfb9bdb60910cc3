package ros;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CLDAPserver {

    private static final Logger log = org.apache.log4j.Logger.getLogger("CLDAPserver");
    ROS ros;

    public String server, userid, domain, pass;
    boolean testGood = false;
    long lastWorking = 0;

    @Override
    public String toString() {
        return "LDAPServer:" + server + " " + ROS.LDAPUserDN + " " + ROS.LDAPGroupDN + " " + userid + " " + domain;
    }

    public String getServer() {
        return server;
    }

    public String getUserid() {
        return userid;
    }

    public String getDomain() {
        return domain;
    }

    public String getPass() {
        return pass;
    }

    CLDAPserver(ROS ros, String server, String userid, String domain, String pass) {
        this.ros = ros;
        this.server = server;
        this.userid = userid;
        this.domain = domain;
        this.pass = pass;
        testSettings();
    }

    void update(String server, String userid, String domain, String pass) {
        this.server = server;
        this.userid = userid;
        this.domain = domain;
        this.pass = pass;
        testSettings();
    }

    public ArrayList adGroups = new ArrayList();

    public void testSettings() {
        JSONObject jso = authenticateGetMemberships2(domain, userid, pass);
        testGood = !jso.has("Exception");
        if (testGood) {
            lastWorking = System.currentTimeMillis();
            try {
                adGroups = getLDAPuserGroups("");
                if (adGroups.size() == 0) {
                    lastFailedMessage = "No groups returned, check settings";
                    lastFailedTime = System.currentTimeMillis();
                }
                Collections.sort(adGroups);
            } catch (NamingException ex) {
                java.util.logging.Logger.getLogger(CLDAPserver.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            lastFailedTime = System.currentTimeMillis();
            lastFailedMessage = jso.getString("Exception");
        }
    }

    public long getLastWorking() {
        return lastWorking;
    }

    String lastFailedMessage = "";
    long lastFailedTime = 0;

    public String getLastFailedMessage() {
        return lastFailedMessage;
    }

    public long getLastFailedTime() {
        return lastFailedTime;
    }

    public String getLastFailedTimeH() {
        return CROSUtils.getDate(lastFailedTime);
    }

    public String getLastWorkingH() {
        return CROSUtils.getDate(lastWorking);
    }

    public boolean isTestGood() {
        return testGood;
    }

    public void testUser(String domain, String thisUser, String thisPass) {
        log.warn(authenticateGetMemberships(domain, thisUser, thisPass));
    }

    public JSONObject authenticateGetMemberships(String adomain, String auser, String apass) {
        if (domain.length() > 0) {
            return authenticateGetMemberships2(domain, auser, apass);
        } else {
            return authenticateGetMemberships2("", getUserDN(domain, userid, pass, auser), apass);
        }
    }

    // Escapes a value for use inside an LDAP search filter (RFC 4515).
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // StartTLS on a context made without credentials, then the bind with them over the encrypted
    // connection (on the next operation).
    private static StartTlsResponse startTLS(LdapContext ctx, Object principal, Object credentials) throws NamingException, IOException {
        StartTlsResponse tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
        tls.negotiate();
        ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
        ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, credentials);
        return tls;
    }

    // Returns the first value of the DN field of the first matching user, or "" if none is found.
    public String getUserDN(String domain, String adminuser, String adminpass, String usertosearch) {
        log.debug("getUserDN:" + usertosearch);
        JSONObject jso = new JSONObject();
        String[] returnedAtts = {ROS.LDAPUserDNField};
        String searchFilter = ROS.LDAPUserSearchFilter.replace("$USERID", escapeFilterValue(usertosearch));
        log.debug(searchFilter);
        SearchControls searchCtls = new SearchControls();
        searchCtls.setReturningAttributes(returnedAtts);
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, server);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, adminuser);

        env.put(Context.SECURITY_CREDENTIALS, adminpass);

        LdapContext ctxGC = null;
        JSONObject data = new JSONObject();
        try {
            log.debug("LDAP a:" + server);
            if (server.toLowerCase().startsWith("ldaps")) {
                log.debug("Starting ldaps tls");
                env.put(Context.SECURITY_PROTOCOL, "ssl");
            }
            log.debug("ROS.LDAPTLS.equals(\"true\")" + ROS.LDAPTLS.equals("true"));
            Object principal = ROS.LDAPTLS.equals("true") ? env.remove(Context.SECURITY_PRINCIPAL) : null;
            Object credentials = ROS.LDAPTLS.equals("true") ? env.remove(Context.SECURITY_CREDENTIALS) : null;
            ctxGC = new InitialLdapContext(env, null);
            log.debug("ROS.LDAPTLS.equals(\"true\")" + ROS.LDAPTLS.equals("true"));
            StartTlsResponse tls = ROS.LDAPTLS.equals("true") ? startTLS(ctxGC, principal, credentials) : null;
            NamingEnumeration answer = ctxGC.search(ROS.LDAPUserDN, searchFilter, searchCtls);
            log.debug("LDAP 1");

            while (answer.hasMoreElements()) {
                log.debug("LDAP 1a");
                SearchResult sr = (SearchResult) answer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    log.debug("LDAP 2");
                    log.debug(attrs);
                    NamingEnumeration ne = attrs.getAll();
                    while (ne.hasMore()) {
                        Attribute attr = (Attribute) ne.next();
                        if (attr.size() == 1) {
                            data.put(attr.getID(), attr.get());
                            log.debug("LDAP " + attr.getID() + " " + attr.get());
                            String dn = attr.get().toString();
                            answer.close();
                            ctxGC.close();
                            return dn;
                        } else {
                            JSONArray jas = new JSONArray();
                            NamingEnumeration n = attr.getAll();
                            while (n.hasMoreElements()) {
                                String val = (String) n.nextElement();
                                log.debug("LDAP " + attr.getID() + " " + val);
                                answer.close();
                                ctxGC.close();
                                return val.toString();
                            }
                            data.put(attr.getID(), jas);

                        }
                    }
                    ne.close();
                } else {
                    log.debug("Attributes are null");
                    jso.put("message", "null attributes");
                }
            }
            log.debug("LDAP 1b");
            jso.put("data", data);
            if (tls != null) {
                try {
                    tls.close();
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
            }
            if (ctxGC != null) {
                ctxGC.close();
            }
        } catch (Exception ex) {
            log.debug(ex, ex.fillInStackTrace());
            jso.put("Exception", ex.fillInStackTrace().toString());
        }
        return "";
    }

    public JSONObject authenticateGetMemberships2(String domain, String user, String pass) {
        log.debug("authenticateGetMemberships:" + user + " " + domain + " " + this.domain);
        JSONObject jso = new JSONObject();
        String[] returnedAtts = {ROS.LDAPUserGroupMemberField};
        String searchFilter = "(&(" + ROS.LDAPUserDNField + "=" + escapeFilterValue(user) + "))";
        log.debug("searchFilter:" + searchFilter + " LDAPUserGroupMemberField:" + ROS.LDAPUserGroupMemberField);
        SearchControls searchCtls = new SearchControls();
        searchCtls.setReturningAttributes(returnedAtts);
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, server);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");

        if (domain.length() > 0) {
            env.put(Context.SECURITY_PRINCIPAL, user + "@" + domain);
        } else {
            env.put(Context.SECURITY_PRINCIPAL, user);
        }
        env.put(Context.SECURITY_CREDENTIALS, pass);

        LdapContext ctxGC = null;
        JSONObject data = new JSONObject();
        try {
            log.debug("LDAP a:" + server);
            if (server.toLowerCase().startsWith("ldaps")) {
                log.debug("Starting ldaps tls");
                env.put(Context.SECURITY_PROTOCOL, "ssl");
            }
            log.debug("ROS.LDAPTLS.equals(\"true\")" + ROS.LDAPTLS.equals("true"));
            Object principal = ROS.LDAPTLS.equals("true") ? env.remove(Context.SECURITY_PRINCIPAL) : null;
            Object credentials = ROS.LDAPTLS.equals("true") ? env.remove(Context.SECURITY_CREDENTIALS) : null;
            ctxGC = new InitialLdapContext(env, null);
            log.debug("ROS.LDAPTLS.equals(\"true\")" + ROS.LDAPTLS.equals("true"));
            StartTlsResponse tls = ROS.LDAPTLS.equals("true") ? startTLS(ctxGC, principal, credentials) : null;
            NamingEnumeration answer = ctxGC.search(ROS.LDAPUserDN, searchFilter, searchCtls);

            while (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult) answer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    NamingEnumeration ne = attrs.getAll();
                    while (ne.hasMore()) {
                        Attribute attr = (Attribute) ne.next();
                        if (attr.size() == 1) {
                            data.put(attr.getID(), attr.get());
                            log.debug("LDAP " + attr.getID() + " " + attr.get());
                        } else {
                            JSONArray jas = new JSONArray();
                            NamingEnumeration n = attr.getAll();
                            while (n.hasMoreElements()) {
                                String val = (String) n.nextElement();
                                jas.put(val);
                            }
                            data.put(attr.getID(), jas);

                        }
                    }
                    ne.close();
                } else {
                    log.debug("Attributes are null");
                    jso.put("message", "null attributes");
                }
            }
            jso.put("data", data);
            if (tls != null) {
                try {
                    tls.close();
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
            }
            if (ctxGC != null) {
                ctxGC.close();
            }
        } catch (Exception ex) {
            log.debug(ex.getMessage());
            jso.put("Exception", ex.fillInStackTrace().toString());
        }
        log.debug("authenticateGetMemberships:" + user + " " + jso);
        return jso;
    }

    public JSONObject authenticateGetMembershipsOrig(String domain, String user, String pass) {
        log.debug("authenticateGetMemberships:" + user);
        JSONObject jso = new JSONObject();
        String[] returnedAtts = {ROS.LDAPUserGroupMemberField};
        String searchFilter = ROS.LDAPUserSearchFilter.replace("$USERID", escapeFilterValue(user));
        log.debug("searchFilter:" + searchFilter + " LDAPUserGroupMemberField:" + ROS.LDAPUserGroupMemberField);
        SearchControls searchCtls = new SearchControls();
        searchCtls.setReturningAttributes(returnedAtts);
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, server);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");

        if (domain.length() > 0) {
            env.put(Context.SECURITY_PRINCIPAL, user + "@" + domain);
        } else {
            env.put(Context.SECURITY_PRINCIPAL, user);
        }
        env.put(Context.SECURITY_CREDENTIALS, pass);

        LdapContext ctxGC = null;
        JSONObject data = new JSONObject();
        try {
            log.debug("LDAP a:" + server);
            if (server.toLowerCase().startsWith("ldaps")) {
                log.debug("Starting ldaps tls");
                env.put(Context.SECURITY_PROTOCOL, "ssl");
            }
            if (ROS.LDAPTLS.equals("true222")) {
                log.debug("Starting LDAPTLS");
            }
            log.debug("ROS.LDAPTLS.equals(\"true\")" + ROS.LDAPTLS.equals("true"));
            ctxGC = new InitialLdapContext(env, null);
            log.debug("ROS.LDAPTLS.equals(\"true\")" + ROS.LDAPTLS.equals("true"));
            StartTlsResponse tls = null;
            if (ROS.LDAPTLS.equals("true222")) {
                log.debug("Starting LDAPTLS");
                tls = (StartTlsResponse) ctxGC.extendedOperation(new StartTlsRequest());
                log.debug("Starting LDAPTLS");
                SSLSocketFactory sslsf = null;
                log.debug("Starting LDAPTLS");

                try {
                    log.debug("Starting LDAPTLS");
                    SSLContext sslC = SSLContext.getInstance("TLS");
                    log.debug("Starting LDAPTLS");
                    sslC.init(null, null, new SecureRandom());

                    log.debug("Starting LDAPTLS");

                    log.debug("Starting LDAPTLS");

                    sslsf = new SSLSocketFactory() {
                        private SocketFactory socketFactory;

                        @Override
                        public String[] getDefaultCipherSuites() {
                            throw new UnsupportedOperationException("Not supported yet.1");
                        }

                        @Override
                        public String[] getSupportedCipherSuites() {
                            throw new UnsupportedOperationException("Not supported yet.2");
                        }

                        @Override
                        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                            log.debug("CBlindSocketTLS");
                            try {
                                SSLContext ctx = SSLContext.getInstance("TLS");
                                log.debug("CBlindSocketTLS");
                                ctx.init(null, null, new SecureRandom());
                                log.debug("CBlindSocketTLS");
                                socketFactory = ctx.getSocketFactory();
                            } catch (Exception ex) {
                                ex.printStackTrace(System.err);
                            }
                            log.debug("CBlindSocketTLS");
                            socketFactory.createSocket(host, port);
                            log.debug("CBlindSocketTLS");

                            log.debug("CBlindSocketTLS");
                            return socketFactory.createSocket(host, port);
                        }

                        @Override
                        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
                            throw new UnsupportedOperationException("Not supported yet.4");
                        }

                        @Override
                        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
                            throw new UnsupportedOperationException("Not supported yet.5");
                        }

                        @Override
                        public Socket createSocket(InetAddress address, int port) throws IOException {
                            throw new UnsupportedOperationException("Not supported yet.6");
                        }

                        @Override
                        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                            throw new UnsupportedOperationException("Not supported yet.7");
                        }

                    };

                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());

                }
                log.debug("Starting LDAPTLS");
                tls.negotiate(sslsf);
                log.debug("Starting LDAPTLS");
            }
            log.debug(tls);
            log.debug("LDAP b:" + server);
            log.debug("LDAP b " + ROS.LDAPUserDN);
            NamingEnumeration answer = ctxGC.search(ROS.LDAPUserDN, searchFilter, searchCtls);
            while (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult) answer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    NamingEnumeration ne = attrs.getAll();
                    while (ne.hasMore()) {
                        Attribute attr = (Attribute) ne.next();
                        if (attr.size() == 1) {
                            data.put(attr.getID(), attr.get());
                            log.debug("LDAP " + attr.getID() + " " + attr.get());
                        } else {
                            JSONArray jas = new JSONArray();
                            NamingEnumeration n = attr.getAll();
                            while (n.hasMoreElements()) {
                                String val = (String) n.nextElement();
                                jas.put(val);
                                log.debug("LDAP " + attr.getID() + " " + val);
                            }
                            data.put(attr.getID(), jas);

                        }
                    }
                    ne.close();
                } else {
                    log.debug("Attributes are null");
                    jso.put("message", "null attributes");
                }
            }
            jso.put("data", data);
            if (tls != null) {
                try {
                    tls.close();
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
            }
            if (ctxGC != null) {
                ctxGC.close();
            }
        } catch (Exception ex) {
            log.debug(ex, ex.fillInStackTrace());
            jso.put("Exception", ex.fillInStackTrace().toString());
        }
        log.debug("authenticateGetMemberships:" + user + " " + jso);
        return jso;
    }

    private String[] cipherSuites = new String[]{"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_RSA_WITH_AES_128_CBC_SHA256",};

    JSONObject authenticateUser(String domainuser, String password) {
        log.debug("domainuser:" + domainuser);
        String adomain = "";
        String auserid = "";
        String[] s = domainuser.split("\\\\");
        if (s.length == 2) {
            adomain = s[0];
            auserid = s[1];
        } else {
            log.debug("s not domain:");
            auserid = domainuser;
        }
        return authenticateGetMemberships(adomain, auserid, password);
    }

    public NamingEnumeration getLDAPAnswer(String dn, String externalSettingsName, String[] returnedAtts, String searchFilter, int scope) throws NamingException {
        return getLDAPAnswer(dn, externalSettingsName, returnedAtts, searchFilter, scope, new Hashtable());
    }

    public NamingEnumeration getLDAPAnswer(String dn, String externalSettingsName, String[] returnedAtts, String searchFilter, int scope, Hashtable ldapparams) throws NamingException {

        NamingEnumeration<SearchResult> answer = null;
        LdapContext ctxGC = null;
        StartTlsResponse tls = null;
        log.debug("LDAP " + server + " " + ROS.LDAPUserDN + " " + ROS.LDAPGroupDN + " " + domain + " " + userid);
        try {

            SearchControls searchCtls = new SearchControls();
            searchCtls.setReturningAttributes(returnedAtts);
            searchCtls.setSearchScope(scope);

            Hashtable env = new Hashtable();
            env.put("com.sun.jndi.ldap.connect.pool", "true");
            if (domain.length() > 0) {
                env.put(Context.SECURITY_PRINCIPAL, userid + "@" + domain);
            } else {
                env.put(Context.SECURITY_PRINCIPAL, userid);
            }
            if (server.toLowerCase().startsWith("ldaps")) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
            }
            env.put(Context.SECURITY_CREDENTIALS, pass);
            {
                Enumeration e = ldapparams.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    Object value = ldapparams.get(key);
                    if (value.getClass() == Integer.class) {
                        env.put(key, (Integer) ldapparams.get(key));
                    } else if (value.getClass() == String.class) {
                        env.put(key, (String) ldapparams.get(key));
                    } else if (value.getClass() == Boolean.class) {
                        env.put(key, (Boolean) ldapparams.get(key));
                    } else if (value.getClass() == Long.class) {
                        env.put(key, (Long) ldapparams.get(key));
                    }
                }
            }
            env.put("com.sun.jndi.ldap.connect.pool.authentication", "DIGEST-MD5");

            env.put(Context.PROVIDER_URL, server);
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.ldap.LdapCtxFactory");

            // With StartTLS the bind waits until the connection is encrypted.
            Object principal = ROS.LDAPTLS.equals("true") ? env.remove(Context.SECURITY_PRINCIPAL) : null;
            Object credentials = ROS.LDAPTLS.equals("true") ? env.remove(Context.SECURITY_CREDENTIALS) : null;
            ctxGC = new InitialLdapContext(env, null);

            if (ROS.LDAPTLS.equals("true")) {
                tls = (StartTlsResponse) ctxGC.extendedOperation(new StartTlsRequest());
                SSLSocketFactory sslsf = null;

                try {
                    SSLContext sslC = SSLContext.getInstance("TLS");
                    sslsf = sslC.getSocketFactory();
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());

                }
                tls.negotiate();
                ctxGC.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
                ctxGC.addToEnvironment(Context.SECURITY_CREDENTIALS, credentials);
            }

            answer = ctxGC.search(dn, searchFilter, searchCtls);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
        if (tls != null) {
            try {
                tls.close();
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        if (ctxGC != null) {
            ctxGC.close();

        }
        return answer;

    }

    public ArrayList getAdGroups() {
        return adGroups;
    }

    public ArrayList getAdGroups(String filter) {
        try {
            return getLDAPuserGroups(filter);
        } catch (NamingException ex) {
            java.util.logging.Logger.getLogger(CLDAPserver.class.getName()).log(Level.SEVERE, null, ex);
        }
        return adGroups;
    }

    public String getLDAPUserGroupMemberField() {
        return ROS.LDAPUserGroupMemberField;
    }

    public String getLDAPUserSearchFilter() {
        return ROS.LDAPUserSearchFilter;
    }

    public String getLDAPGroupField() {
        return ROS.LDAPGroupField;
    }

    public String getLDAPGroupSearch() {
        return ROS.LDAPGroupSearch;
    }

    public String getLDAPTLS() {
        return ROS.LDAPTLS;
    }

    public String getLDAPGroupSearchFilter() {
        return ROS.LDAPGroupSearchFilter;
    }

    public String getLDAPUserDN() {
        return ROS.LDAPUserDN;
    }

    public String getLDAPUserDNField() {
        return ROS.LDAPUserDNField;
    }

    public String getLDAPGroupDN() {
        return ROS.LDAPGroupDN;
    }

    public long ldapNestedDuration = 0;
    public long ldapNestedTime = 0;

    // Walks group membership breadth-first from starta and stores all nested members.
    public void getLDAPuserGroupsNested(String starta) throws NamingException {
        long start = System.currentTimeMillis();

        log.debug("nestedGroupMembers " + starta + " before:" + ROS.nestedGroupMembers.get(starta).size());
        HashSet newNestedGroupMembers = new HashSet();
        HashSet toget = new HashSet();
        newNestedGroupMembers.add(starta);
        toget.add(starta);
        while (!toget.isEmpty()) {
            Vector<String> toadd = new Vector();
            Iterator<String> i = toget.iterator();
            while (i.hasNext()) {
                String togetname = i.next();
                try {
                    String[] returnedAtts = {ROS.LDAPNestedGroupField};
                    NamingEnumeration answer = getLDAPAnswer(togetname, "", new String[]{"member"}, ROS.LDAPGroupSearch, SearchControls.SUBTREE_SCOPE);
                    if (answer != null) {
                        while (answer.hasMoreElements()) {
                            SearchResult sr = (SearchResult) answer.next();
                            Attributes attrs = sr.getAttributes();
                            Attribute attr = attrs.get(ROS.LDAPNestedGroupField);
                            if (attr != null) {
                                NamingEnumeration n = attr.getAll();

                                while (n.hasMoreElements()) {
                                    String val = (String) n.nextElement();
                                    if (!newNestedGroupMembers.contains(val)) {
                                        newNestedGroupMembers.add(val);
                                        toadd.add(val);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
                i.remove();
            }
            while (!toadd.isEmpty()) {
                toget.add(toadd.remove(0));
            }
        }

        ROS.nestedGroupMembers.put(starta, newNestedGroupMembers);
        log.debug("nestedGroupMembers " + starta + " after:" + newNestedGroupMembers.size());
        ldapNestedDuration = System.currentTimeMillis() - start;
        ldapNestedTime = System.currentTimeMillis();
    }

    public long getLdapNestedDuration() {
        return ldapNestedDuration;
    }

    public long getLdapNestedTime() {
        return ldapNestedTime;
    }

    public void getNestedLDAPGroups() {
        LDAPRuner l = new LDAPRuner(this);
        Thread t = new Thread(l);
        t.setName("LDAPRuner");
        t.start();
    }

    public static Hashtable<String, HashSet<String>> getNestedGroupMembers() {
        return ROS.nestedGroupMembers;
    }

    public ArrayList getLDAPuserGroups(String filter) throws NamingException {
        ArrayList v = new ArrayList();
        try {
            String[] returnedAtts = {ROS.LDAPGroupField};

            String searchFilter = ROS.LDAPGroupSearch;
            if (filter.length() > 0) {
                searchFilter = ROS.LDAPGroupSearchFilter.replace("$FILTER", filter);
            }
            log.debug("searchFilter:" + searchFilter);

            NamingEnumeration answer = getLDAPAnswer(ROS.LDAPGroupDN, "", returnedAtts, searchFilter, SearchControls.SUBTREE_SCOPE);
            if (answer != null) {
                while (answer.hasMoreElements()) {
                    SearchResult sr = (SearchResult) answer.next();
                    Attributes attrs = sr.getAttributes();
                    Attribute attr = attrs.get(ROS.LDAPGroupField);
                    v.add(attr.get());
                }
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        return v;
    }

    private static void logAttributes(Attributes attrs) {
        if (attrs != null) {
            try {
                NamingEnumeration ne = attrs.getAll();
                while (ne.hasMore()) {
                    Attribute attr = (Attribute) ne.next();
                    if (attr.size() == 1) {
                        log.debug("LDAP Attribute:" + attr.getID() + " value:" + attr.get());
                    } else {
                        NamingEnumeration n = attr.getAll();
                        while (n.hasMoreElements()) {
                            String val = (String) n.nextElement();
                            log.debug("LDAP Attribute:" + attr.getID() + " value:" + val);
                        }
                    }
                }
                ne.close();
            } catch (NamingException ex) {
                log.warn(ex, ex.fillInStackTrace());

            }
        } else {
            log.debug("Attributes are null");
        }
    }

    TrustManager[] trustAllCerts = new TrustManager[]{
        new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(
                    X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(
                    X509Certificate[] certs, String authType) {
            }
        }
    };

    public class AllCertificatesTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] xcs, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] xcs, String authType)
                throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    private static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
}
