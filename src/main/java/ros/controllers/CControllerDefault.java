/*
 * Applies settings changes sent from the web interface: processActions reads the request
 * parameters and the logged-in CUser, matches the action name, tests the role that action needs,
 * writes an audit row through ros.databaseManager.addUserEvent, and hands the change to the ros
 * instance, its managers or the customer data. Multipart requests take a separate path that either
 * stores an uploaded X.509 certificate in the keystore of customer 0 or writes an icon image under
 * the resource location. Actions are matched by string in several if/else chains in a row; a
 * branch that does not return lets control run on into the later chains, so one request can be
 * handled in more than one place. The two wizard actions build several profile objects through
 * addProfiler and then one profiler that links them. The controller keeps no state of its own
 * beyond its logger; everything it changes lives in the ros field it inherits and in static
 * members such as ROS.customerData.
 */
package ros.controllers;

import java.io.File;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.CDatabaseManager;
import ros.CDevice;
import ros.CInterface;
import ros.CInterfaceAlarmSetting;
import ros.CPasswordHasher;
import ros.CProfiler;
import ros.CROSUtils;
import ros.CScreenMessage;
import ros.CTrafficGroup;
import ros.CUser;
import ros.ROS;
import ros.kinetica.CKineticaTarget;
import ros.profiler.CProfileBase;
import ros.servers.CGigastor;

/**
 * Controller registered under the name "default". Besides its constructor, its one public method
 * is processActions; the private methods below serve the upload path and the profiler wizards.
 */
public class CControllerDefault extends CControllerBase {
	private static Logger log = Logger.getLogger("CControllerDefault");

	/**
	 * Passes the controller name "default" and the shared ROS instance to CControllerBase, which
	 * is where the ros field used throughout this class comes from.
	 */
	public CControllerDefault(ROS ros) {
		super("default",ros);
	}
	
	/**
	 * Handles one settings request. params maps parameter names to their values, and keys read
	 * with a String[] cast must hold arrays. thisUser is null when no one is logged in. writer
	 * takes the short plain-text replies, such as "User already exists". Nothing is returned:
	 * every effect is a change to the database, to ros state or to the user's screen messages.
	 */
	@Override
	public void processActions(PrintWriter writer,Hashtable params,HttpServletRequest request,HttpServletResponse response,PageContext pageContext,int format,CUser thisUser) {
		log.debug("processActions ");
		// The serialised parameter list is the payload of each audit row written by addUserEvent
		// in this method, so the log keeps the full request that caused the change.
		JSONArray paramsRequest=CROSUtils.getParamsRequest(params);
		// The client IP address as the servlet container sees it. It is stored with each audit
		// event as the request source.
		String requestSource=request.getRemoteAddr();
		
		// Multipart bodies are handled only as uploads. Once the fileType branch finishes, or if
		// it matches nothing, the method returns and never looks at the action parameter.
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if(isMultipart==true) {
			log.debug("isMultipart:"+CROSUtils.getParamValue(params, "fileType", ""));
			// Both upload kinds need a logged-in user with the Settings, Global role. Without it
			// the upload is skipped with no reply and no audit row.
			if(CROSUtils.getParamValue(params, "fileType", "").equals("certificate")) {
				if(thisUser!=null&&thisUser.hasRole("Settings, Global")) {
					uploadCertificate(writer,request,response,thisUser);
				}
			} else if(CROSUtils.getParamValue(params, "fileType", "").equals("ipviewericon")) {
				if(thisUser!=null&&thisUser.hasRole("Settings, Global")) {
					// The iconname parameter becomes the stored file's base name, or "unknown"
					// when it is absent; the uploaded file's own extension is kept.
					uploadIPViewerIcon(writer,request,response,thisUser,CROSUtils.getParamValue(params, "iconname", "unknown"));
				}
			}
			return;
		}
		// A request without an action parameter skips every branch below and reaches only the
		// subaction lookup at the end.
		if(params.containsKey("action")==true) {
			String action=CROSUtils.getParamValue(params, "action", "");
			String settingType=CROSUtils.getParamValue(params, "settingType", "");
			// Device settings go straight to the device manager with the raw action and params,
			// before any other test. thisUser is passed along even when it is null, and the method
			// returns at once.
			if(settingType.equals("device")||settingType.equals("devices")) {
				ros.deviceManager.updateSettings(thisUser,action, params);
				return;
			} else if(action.equals("logout")&&thisUser!=null) {
				// Logout removes the user from ros.userHash, which is keyed by email, and clears
				// the session attribute, so later requests come in without a user. The audit row
				// is written first, while thisUser is still set.
				ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
				log.info("Re-setting user "+thisUser+" to null"+ros.userHash.size());
				ros.userHash.remove(thisUser.getEmail());
				log.info("Re-setting user "+thisUser+" to null"+ros.userHash.size());
				// Debug listing of the emails still cached after the removal.
				Enumeration<String>e=ros.userHash.keys();
				while(e.hasMoreElements()==true) {
					log.debug("userHash:"+e.nextElement());
				}
				// Setting the parameter to null affects only this call. Removing the session
				// attribute on the next line is what ends the login for later requests.
				thisUser=null;
				pageContext.removeAttribute("myipfixuser",PageContext.SESSION_SCOPE);
				return;
			} else if(action.equalsIgnoreCase("Add Server Subnet")&&params.containsKey("subnetaddress")==true&&params.containsKey("subnetmask")==true&&thisUser.hasRole("Settings, First Packet Response")==true) {
				// Server subnets are stored under the acting user's customer id, and both address
				// and mask must be sent. This branch does not return, so the same action goes on
				// through the later chains and ends at the "Unknown action" warning.
				ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, First Packet Response",action,paramsRequest.toString());
				ros.databaseManager.addServerSubnet(thisUser.customerid, CROSUtils.getParamValue(params, "subnetaddress", ""), CROSUtils.getParamValue(params, "subnetmask", ""));
			} else if(action.equalsIgnoreCase("saveNetflowEventAction")&&thisUser.hasRole("Settings, Alerting")==true) {
				// Netflow and interface event handling both take the whole params table; the
				// database manager picks out the fields it needs. Both branches return, so no
				// later chain sees these actions.
				ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Alerting",action,paramsRequest.toString());
				ros.databaseManager.changeNetflowEventHandling(params, thisUser);
				return;
			} else if(action.equalsIgnoreCase("saveInterfaceEventAction")&&thisUser.hasRole("Settings, Alerting")==true) {
				ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Alerting",action,paramsRequest.toString());
				ros.databaseManager.changeInterfaceEventHandling(params, thisUser);
				return;
			} else if(action.equalsIgnoreCase("Update Password")) {
				// The audit row comes before the branch choice. With an email parameter and the
				// Settings, Users role, the named user's password is set directly and no old
				// password is needed. Otherwise the caller changes their own password, and
				// CUser.updatePassword gets the old and new values. Its CScreenMessage result is
				// queued for display. The long literals are fallbacks used when a parameter is
				// missing.
				ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
				if(params.containsKey("email")==true&&thisUser.hasRole("Settings, Users")==true) {
					ros.databaseManager.updatePassword(CROSUtils.getParamValue(params, "email", "!!!  1213215kkj9u34rjkrjqweklrj2903%%ru93jr"),CROSUtils.getParamValue(params, "newpassword", "!!!dfsdfsdfsdf54e56f45we4rew$\u00a3u93jr"));
				} else {
					thisUser.addScreenMessage(thisUser.updatePassword(writer, CROSUtils.getParamValue(params, "oldpassword", "!!!  1213215kkj9u34rjkrjqweklrj2903%%ru93jr"),CROSUtils.getParamValue(params, "newpassword", "!!!dfsdfsdfsdf54e56f45we4rew$\u00a3u93jr")));
				}
			} else if(action.equalsIgnoreCase("Update User Theme")) {
				// A theme change takes one of three paths. Users whose type is above 1 keep their
				// settings in userldapsettings instead of users. Other users either change someone
				// else's entry, which needs the Settings, Users role and an email, or change their
				// own theme through CUser.updateTheme.
				ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
				log.warn("thisUser:"+thisUser);
				log.warn("thisUser:"+thisUser.type);
				if(thisUser.type>1) {//LDAP
					log.debug("thisUser.settings:"+thisUser.settings);
					// The theme goes into the in-memory settings object first, so the JSON text
					// written below already holds it and the current session sees it without a
					// reload.
					thisUser.settings.put("theme", CROSUtils.getParamValue(params, "theme", "light-theme"));
					log.debug("thisUser.settings:"+thisUser.settings);
					// The upsert is done by hand. For an email with no row, the count is 0 and an
					// insert follows; a second theme change then finds count 1 and updates that
					// row. The settings column gets the whole JSON text of thisUser.settings, not
					// just the theme.
					if(ros.databaseManager.getLongFromDB("select count(*)::bigint from userldapsettings where email=?",new Object[] {thisUser.email},0)==0) {
						ros.databaseManager.executePrepared("insert into  userldapsettings (email,settings) values (?,?) ",new Object[] {thisUser.email,thisUser.settings.toString()});
					} else {
						ros.databaseManager.executePrepared("update userldapsettings set settings=? where email=?",new Object[] {thisUser.settings.toString(),thisUser.email});
					}
				} else if(params.containsKey("email")==true&&thisUser.hasRole("Settings, Users")==true) {
					JSONObject sett=new JSONObject(ros.databaseManager.getStringFromDB("select settings from users where email=?",new Object[] {CROSUtils.getParamValue(params, "email", "-1")},"{}"));
					ros.databaseManager.executePrepared("update users set settings=? where email=?",new Object[] {sett.toString(),CROSUtils.getParamValue(params, "email", "-2")});
				} else {
					thisUser.updateTheme(writer, CROSUtils.getParamValue(params, "theme", "light-theme"));
				}
			}
			// Second chain: permission groups, NCIIMS user groups, stress tests, attributes and
			// saved reports. The null test here covers all of its branches, which call thisUser
			// freely.
			if(thisUser!=null) {
				// Each permission branch needs the Settings, Users role and both of its
				// parameters. If a parameter is missing, the branch does not match and the action
				// goes on to the later chains instead of being refused here.
				if(action.equals("Remove User Permission")&&thisUser.hasRole("Settings, Users")==true&&params.containsKey("userGroup")==true&&params.containsKey("availableRoles")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					ros.permissionsManager.removePermissionFromRole(CROSUtils.getParamValue(params, "userGroup", ""),CROSUtils.getParamValue(params, "availableRoles", ""), thisUser);
					return;
				} else if(action.equals("NCIIMS Remove User Group")&&thisUser.hasRole("Settings, Users")==true&&params.containsKey("userID")==true&&params.containsKey("userGroupID")==true) {
					// NCIIMS group membership changes take the user id and group id as strings, as
					// sent, and the nciims manager does the work. Like the permission branches,
					// they return after one call.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					ros.nciimsmanager.removeUserGroup(CROSUtils.getParamValue(params, "userID", ""),CROSUtils.getParamValue(params, "userGroupID", ""), thisUser);
					return;
				} else if(action.equals("NCIIMS Add User Group")&&thisUser.hasRole("Settings, Users")==true&&params.containsKey("userID")==true&&params.containsKey("userGroupID")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					ros.nciimsmanager.addUserGroup(CROSUtils.getParamValue(params, "userID", ""),CROSUtils.getParamValue(params, "userGroupID", ""), thisUser);
					return;
				} else if(action.equals("Add User Permission")&&thisUser.hasRole("Settings, Users")==true&&params.containsKey("userGroup")==true&&params.containsKey("availableRoles")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					ros.permissionsManager.AddPermissionToRole(CROSUtils.getParamValue(params, "userGroup", ""),CROSUtils.getParamValue(params, "availableRoles", ""), thisUser);
					return;
				} else if(action.equals("Add User Group")&&thisUser.hasRole("Settings, Users")==true&&params.containsKey("userGroup")==true&&params.containsKey("availableRoles")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					// availableRoles is cast to String[] here, so the form must send it as a
					// multi-valued parameter. The permission branches above read the same key
					// through getParamValue as a single value.
					ros.permissionsManager.AddPermissionRole(CROSUtils.getParamValue(params, "userGroup", ""), (String[])params.get("availableRoles"), thisUser);
					return;
				} else if(action.equals("Remove User Group")&&thisUser.hasRole("Settings, Users")==true&&params.containsKey("userGroup")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					ros.permissionsManager.RemoveRole(CROSUtils.getParamValue(params, "userGroup", ""), thisUser);
					return;
				} else if(action.equals("Start Stress Test")&&thisUser.hasRole("Settings, Performance")==true) {
					ros.stressTester.start(CROSUtils.getParamValueInt(params,"devices",100),
										   CROSUtils.getParamValueInt(params,"devicesteps",100),
										   CROSUtils.getParamValueInt(params,"flows",100),
										   CROSUtils.getParamValueInt(params,"flowsteps",100),
										   CROSUtils.getParamValueLong(params,"testduration",60000L),
										   CROSUtils.getParamValue(params,"startingip","0.0.0.1"),
										   CROSUtils.getParamValue(params,"description",""),
										   CROSUtils.getParamValueInt(params,"testiterations",1),
										   CROSUtils.getParamValue(params,"testrandom","false").equals("true")
										   );
					return;
				} else if(action.equals("Stop Stress Test")&&thisUser.hasRole("Settings, Performance")==true) {
					ros.stressTester.stop();
					return;
				} else if(action.equals("addAttribute")&&params.containsKey("attribType")==true&&thisUser.hasRole("Settings, Attributes")==true) {		
					// attribType picks the customer method: 5 calls the IP variant, 4 MAC, 1
					// device, 2 interface and 6 user. The interface and user kinds take two keys,
					// attribKey1 and attribKey2; the rest take attribKey. Any other value,
					// including the -1 fallback for a non-number, matches no branch; the action
					// then runs on into the later chains after its audit row is written.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Attributes",action,paramsRequest.toString());
					if(CROSUtils.getParamValueInt(params,"attribType",-1)==5) {
						ros.getCustomer(thisUser.getCustomerID()).addIPAttribute(CROSUtils.getParamValue(params, "attribKey", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));						
						return;
					} else if(CROSUtils.getParamValueInt(params,"attribType",-1)==4) {
						ros.getCustomer(thisUser.getCustomerID()).addMACAttribute(CROSUtils.getParamValue(params, "attribKey", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));						
						return;
					} else if(CROSUtils.getParamValueInt(params,"attribType",-1)==1) {
						ros.getCustomer(thisUser.getCustomerID()).addDeviceAttribute(CROSUtils.getParamValue(params, "attribKey", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));						
						return;
					} else if(CROSUtils.getParamValueInt(params,"attribType",-1)==2) {
						ros.getCustomer(thisUser.getCustomerID()).addInterfaceAttribute(CROSUtils.getParamValue(params, "attribKey1", ""),CROSUtils.getParamValue(params, "attribKey2", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));						
						return;
					} else if(CROSUtils.getParamValueInt(params,"attribType",-1)==6) {
						ros.getCustomer(thisUser.getCustomerID()).addUserAttribute(CROSUtils.getParamValue(params, "attribKey1", ""),CROSUtils.getParamValue(params, "attribKey2", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));						
						return;
					}
				} else if(action.equals("Remove Attribute")&&params.containsKey("attribType")==true&&thisUser.hasRole("Settings, Attributes")==true) {		
					// Removal uses the same type numbers as addAttribute but other key names:
					// key1, plus key2 for interface and user attributes. The category falls back
					// to -1 when it is missing.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Attributes",action,paramsRequest.toString());
					if(CROSUtils.getParamValueInt(params,"attribType",-1)==5) {
						ros.getCustomer(thisUser.getCustomerID()).removeIPAttribute(CROSUtils.getParamValue(params, "key1", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));						
						return;
					} else if(CROSUtils.getParamValueInt(params,"attribType",-1)==4) {
						ros.getCustomer(thisUser.getCustomerID()).removeMACAttribute(CROSUtils.getParamValue(params, "key1", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));						
						return;
					} else if(CROSUtils.getParamValueInt(params,"attribType",-1)==1) {
						ros.getCustomer(thisUser.getCustomerID()).removeDeviceAttribute(CROSUtils.getParamValue(params, "key1", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));						
						return;
					} else if(CROSUtils.getParamValueInt(params,"attribType",-1)==2) {
						ros.getCustomer(thisUser.getCustomerID()).removeInterfaceAttribute(CROSUtils.getParamValue(params, "key1", ""),CROSUtils.getParamValue(params, "key2", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));						
						return;
					} else if(CROSUtils.getParamValueInt(params,"attribType",-1)==6) {
						ros.getCustomer(thisUser.getCustomerID()).removeUserAttribute(CROSUtils.getParamValue(params, "key1", ""),CROSUtils.getParamValue(params, "key2", ""),CROSUtils.getParamValueInt(params, "category", -1),CROSUtils.getParamValue(params, "attribute", ""));						
						return;
					}
				} else if(action.equals("removeSavedReport")) {		
					// A saved report may be deleted by a user whose canEditSavedReports is true,
					// or by one whose name equals the report's userid column. For an unknown id
					// the lookup falls back to "", which matches only a user with an empty name.
					// The audit row is written whether or not the delete takes place.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Reports",action,paramsRequest.toString());
					if(params.containsKey("savedReportID")==true&&(thisUser.canEditSavedReports()==true||ros.databaseManager.getStringFromDB("select userid from savedreports where id = ?",new Object[] {CROSUtils.getParamValueInt(params, "savedReportID", -1)},"").equals(thisUser.getName()))==true) {
						ros.databaseManager.executePrepared("delete from savedreports where id =?",new Object[] {CROSUtils.getParamValueInt(params, "savedReportID", -1)});
					}
				} else if(action.equals("saveSavedReportDescription")) {		
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Reports",action,paramsRequest.toString());
					// The ownership test is the same as for removal. Because && stops at the first
					// false term, the owner query runs only when both parameters are present and
					// the user lacks the general edit right.
					if(params.containsKey("savedReportID")==true&&params.containsKey("description")==true&&(thisUser.canEditSavedReports()==true||ros.databaseManager.getStringFromDB("select userid from savedreports where id = ?",new Object[] {CROSUtils.getParamValueInt(params, "savedReportID", -1)},"").equals(thisUser.getName()))==true) {
						ros.databaseManager.executePrepared("update savedreports set description=? where id =?",new Object[] {CROSUtils.getParamValue(params, "description", ""),CROSUtils.getParamValueInt(params, "savedReportID", -1)});
					}
				} else if(action.equals("saveSavedReportAppliedFilter")) {		
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Reports",action,paramsRequest.toString());
					// Same ownership rule again; the filter text is written to appliedfilter under
					// the report id, which falls back to -1 if it cannot be read.
					if(params.containsKey("savedReportID")==true&&params.containsKey("appliedfilter")==true&&(thisUser.canEditSavedReports()==true||ros.databaseManager.getStringFromDB("select userid from savedreports where id = ?",new Object[] {CROSUtils.getParamValueInt(params, "savedReportID", -1)},"").equals(thisUser.getName()))==true) {
						ros.databaseManager.executePrepared("update savedreports set appliedfilter=? where id =?",new Object[] {CROSUtils.getParamValue(params, "appliedfilter", ""),CROSUtils.getParamValueInt(params, "savedReportID", -1)});
					}
				} 
			}
			// Third chain: user, data access group and LDAP group administration. The Settings,
			// Users role is tested once for the whole block, and each branch returns even when its
			// parameters are missing, so these actions never reach the later chains.
			if(thisUser!=null&&thisUser.hasRole("Settings, Users")) {
				if(action.equalsIgnoreCase("Add LDAP User")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					if(params.containsKey("userid")==true&&params.containsKey("userdomain")==true) {
						long count=ros.databaseManager.getLongFromDB("select count(*) from users where email = ?",new Object[] {CROSUtils.getParamValue(params,"userdomain","").toLowerCase()+"\\"+CROSUtils.getParamValue(params,"userid","").toLowerCase()},0);
						if(count>0) {
							writer.println("User already exists");
						} else {
							ros.databaseManager.addUser(CROSUtils.getParamValue(params,"userdomain","").toLowerCase() + "\\" + CROSUtils.getParamValue(params,"userid","").toLowerCase(),CROSUtils.getParamValue(params,"userid",""),"LDAP",thisUser,2);
						}
					}
					return;
				}else if(action.equalsIgnoreCase("Save Access Group Members")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					if(params.containsKey("dagid")==true) {
						// The dagid falls back to 0. dagname and dagdesc are passed as "" when
						// missing, and the tgselected values are cast to a String array as sent.
						ros.saveDataAccessGroupMembers(CROSUtils.getParamValueInt(params, "dagid", 0),CROSUtils.getParamValue(params, "dagname", ""),CROSUtils.getParamValue(params, "dagdesc", ""),(String[])params.get("tgselected"));
					}
					return;
				}else if(action.equalsIgnoreCase("Add Access Group")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					if(params.containsKey("dagname")==true&&params.containsKey("dagdescription")==true) {
						ros.addDataAccessGroup(CROSUtils.getParamValue(params, "dagname", ""),CROSUtils.getParamValue(params, "dagdescription", ""));
					}
					return;
				}else if(action.equalsIgnoreCase("Update Data Access Group")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					if(params.containsKey("dagid")==true) {
						// An email takes priority: when both email and ldapgroup are sent, only
						// the user row gets the new dagid. With neither, nothing is updated but
						// the audit row is still written.
						if(params.containsKey("email")==true) {
							ros.databaseManager.executePrepared("update users set dagid=? where email=?",new Object[] {CROSUtils.getParamValueInt(params, "dagid", 0),CROSUtils.getParamValue(params, "email", "")});
						} else if(params.containsKey("ldapgroup")==true) {
							ros.databaseManager.executePrepared("update ldapgroups set dagid=? where name=?",new Object[] {CROSUtils.getParamValueInt(params, "dagid", 0),CROSUtils.getParamValue(params, "ldapgroup", "")});
						}
					}
					return;
				}else if(action.equalsIgnoreCase("Remove Access Group")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					if(params.containsKey("dagid")==true) {
						// The whole group removal is left to ros.removeDataAccessGroup; this
						// branch only checks that a dagid was sent.
						ros.removeDataAccessGroup(CROSUtils.getParamValueInt(params, "dagid", 0));
					}
					return;
				}else if(action.equalsIgnoreCase("Add LDAP Group")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					if(params.containsKey("ldapgroup")==true&&params.containsKey("permissions")==true) {
						// Group names are compared exactly as sent, while LDAP user keys are
						// lower-cased. permissions is passed as the raw params entry, with no
						// conversion, and the creator's email is stored with the group.
						long count=ros.databaseManager.getLongFromDB("select count(*) from ldapgroups where name = ? ",new Object[] {CROSUtils.getParamValue(params,"ldapgroup","")},0);
						if(count>0) {
							writer.println("Group already exists");
						} else {
							ros.databaseManager.addLDAPGroup(CROSUtils.getParamValue(params,"ldapgroup",""),params.get("permissions"), thisUser.email);
						}
					}
					return;
				} else if(action.equalsIgnoreCase("Add LDAP Nested Group")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					if(params.containsKey("ldapgroup")==true) {
						// The duplicate check looks at the nested-group table, which is separate
						// from ldapgroups, so the same name may appear in both.
						long count=ros.databaseManager.getLongFromDB("select count(*) from ldapnestedgroups where name = ? ",new Object[] {CROSUtils.getParamValue(params,"ldapgroup","")},0);
						if(count>0) {
							writer.println("Group already exists");
						} else {
							ros.databaseManager.addLDAPNestedGroup(CROSUtils.getParamValue(params,"ldapgroup",""),thisUser.email);
						}
						// After every add attempt, even when the name already existed, nested
						// groups are reloaded from the LDAP server, provided one is configured.
						if(ros.ldapServer!=null) {
							ros.ldapServer.getNestedLDAPGroups();//reload
						}
					}
					return;
	 			}else if(action.equalsIgnoreCase("Remove LDAP Group")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					if(params.containsKey("ldapgroup")==true) {
						// Removal also records the acting user's email, passed to the database
						// manager with the group name.
						ros.databaseManager.removeLDAPGroup(CROSUtils.getParamValue(params,"ldapgroup",""),thisUser.email);
					}
					return;
				}	else if(action.equalsIgnoreCase("Remove Nested LDAP Group")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					if(params.containsKey("ldapgroup")==true) {
						ros.databaseManager.removeLDAPNestedGroup(CROSUtils.getParamValue(params,"ldapgroup",""),thisUser.email);
					}
					return;
				} 
			
			}
			// This is the alerting half of "Save Report Settings". The audit row is written before
			// the role test, and since there is no return, the same action later reaches the
			// Settings, Reporting handler, which reads other keys.
			if(thisUser!=null&&action.equals("Save Report Settings")) {//Alerts
				ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Alerting",action,paramsRequest.toString());
				if(thisUser.hasRole("Settings, Alerting")==true) {
					if(params.containsKey("syslogServer")==true) {
						// The syslog server address is stored only when sent; an empty value is
						// stored as is.
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("syslogServer",CROSUtils.getParamValue(params,"syslogServer",""),false);

					}
					// Thirteen syslog flags and thirteen mail flags, one for each event kind; the
					// two arrays list the same events with different prefixes.
					String[] syslogEvent=new String[] {"syslogEnabledBlackListSrc",
							  "syslogEnabledBlackListDst",
							  "syslogEnabledSynDstNetworkAndPortSweep",
							  "syslogEnabledSynDstPortSweep",
							  "syslogEnabledSynDstUnreachableServer",
							  "syslogEnabledSynSrcNetworkAndPortSweep",
							  "syslogEnabledSynSrcPort",
							  "syslogEnabledSynSrcNetworkSweep", 
							  "syslogEnabledProfile",
							  "syslogEnabledDeviceRestartsSendingFlows",
							  "syslogEnabledDeviceStopsSendingFlows",
							  "syslogEnabledInterfaceUsageCleared",
							  "syslogEnabledInterfaceUsageTriggered"};
					// Only flags present in the request are written, so a form that leaves out a
					// flag keeps its stored value instead of resetting it to false.
					for(String s:syslogEvent) {
						if(params.containsKey(s)==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle(s,CROSUtils.getParamValue(params,s,"false"),false);
						}
					}
					String[] emailEvent=new String[] {"mailEnabledBlackListSrc",
							  "mailEnabledBlackListDst",
							  "mailEnabledSynDstNetworkAndPortSweep",
							  "mailEnabledSynDstPortSweep",
							  "mailEnabledSynDstUnreachableServer",
							  "mailEnabledSynSrcNetworkAndPortSweep",
							  "mailEnabledSynSrcPort",
							  "mailEnabledSynSrcNetworkSweep", 
							  "mailEnabledProfile",
							  "mailEnabledDeviceRestartsSendingFlows",
							  "mailEnabledDeviceStopsSendingFlows",
							  "mailEnabledInterfaceUsageCleared",
							  "mailEnabledInterfaceUsageTriggered"};
					for(String s:emailEvent) {
						if(params.containsKey(s)==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle(s,CROSUtils.getParamValue(params,s,"false"),false);
						}
					}
				}
			}
			// Fourth chain, holding most of the settings actions. The reporting chain at 616 and
			// the blocks at 709 and 720, which depend on parameters, come after it without an
			// else. One request can therefore be handled here and still change reporting or global
			// settings if it carries those keys.
			if(thisUser!=null) {
				if(action.equalsIgnoreCase("Save Users Name")&&thisUser.hasRole("Settings, Users")==true) {
					// The audit row is written only when an email is sent, unlike the other Users
					// branches, which log before checking their parameters.
					if(params.containsKey("email")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
						ros.databaseManager.executePrepared("update users set name=? where email=?",new Object[] {CROSUtils.getParamValue(params, "display", ""),CROSUtils.getParamValue(params, "email", "")});
					}
				} else if(action.equalsIgnoreCase("saveSysOIDToSNMPProbe")&&thisUser.hasRole("Settings, Devices")==true) {
					// Both the sysoid and the poller class list must be sent. If either is
					// missing, the user sees a screen message with the values that did arrive, and
					// no audit row is written.
					if(params.containsKey("sysoid")==true&&params.containsKey("snmpPollerClasses")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Devices",action,paramsRequest.toString());
						ros.deviceManager.updateSysOIDToSNMPPoller(CROSUtils.getParamValue(params, "sysoid", ""),CROSUtils.getParamValue(params, "snmpPollerClasses", ""));
					} else {
						thisUser.addScreenMessage(new CScreenMessage("Parameters not supplier. sysoid:"+CROSUtils.getParamValue(params, "sysoid", "")+" snmpPollerClasses:"+CROSUtils.getParamValue(params, "snmpPollerClasses", ""),0));
					}
				} else if(action.equalsIgnoreCase("Save Mac Vendor")&&params.containsKey("vendorPrefix")==true&&params.containsKey("prefixLength")==true&&params.containsKey("vendorName")==true&&thisUser.hasRole("Settings, Global")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// The vendor prefix and the prefix length together identify an entry. The
					// length falls back to 0 if it cannot be read, and removal below uses the same
					// pair.
					ros.databaseManager.saveMacVendor(CROSUtils.getParamValue(params, "vendorPrefix", ""),CROSUtils.getParamValue(params, "vendorName", ""),CROSUtils.getParamValueInt(params, "prefixLength", 0));
				} else if(action.equalsIgnoreCase("Remove Mac Vendor")&&params.containsKey("vendorPrefix")==true&&params.containsKey("prefixLength")==true&&thisUser.hasRole("Settings, Global")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					ros.databaseManager.removeMacVendor(CROSUtils.getParamValue(params, "vendorPrefix", ""),CROSUtils.getParamValueInt(params, "prefixLength", 0));
				} else if(action.equalsIgnoreCase("Save Multiserver Setting")&&params.containsKey("multiserverid")==true&&thisUser.hasRole("Settings, Global")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// username, password and dbname are each saved by their own call and only if
					// sent; multiserverid falls back to 1.
					String[] types=new String[] {"username","password","dbname"};
					for(String s:types) {
						if(params.containsKey(s)==true) {
							ros.databaseManager.saveMultserverSettings(CROSUtils.getParamValueInt(params, "multiserverid", 1),s,CROSUtils.getParamValue(params, s, ""));
						}
					}
				} else if(action.startsWith("wizard")) {
					// Every action that starts with "wizard" is logged and handed to
					// processWizards, which checks the role for each wizard and only logs unknown
					// names.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					processWizards(action,params,thisUser);	
					return;
				} else if(action.equalsIgnoreCase("savenewgigastor")&&thisUser.hasRole("Settings, Global")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// A new Gigastor is created only when all four fields are present; otherwise a
					// warning is logged and nothing changes.
					if(params.containsKey("gigastorPassword")==true&&params.containsKey("gigastorURL")==true&&params.containsKey("gigastorUser")==true&&params.containsKey("gigastorDisplay")==true) {
						//new gigastor
						ros.addGigastor(CROSUtils.getParamValue(params, "gigastorURL", ""),CROSUtils.getParamValue(params, "gigastorDisplay", ""),CROSUtils.getParamValue(params, "gigastorUser", ""),CROSUtils.getParamValue(params, "gigastorPassword", ""),false);
					} else {
						log.warn("Invalid params sent "+thisUser);
					}
					return;
				} else if(action.toLowerCase().startsWith("save gigastor ")&&thisUser.hasRole("Settings, Global")) {
					// The prefix test is case-insensitive because of the lower-casing, so "Save
					// Gigastor 1" and "save gigastor x" both match. The Gigastor is looked up by
					// gigastorURL in ros.gigastors, and each field that is present triggers its
					// own save, so a request with user, display and password saves three times.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					if(params.containsKey("gigastorURL")==true) {
						if(ros.gigastors.containsKey(CROSUtils.getParamValue(params, "gigastorURL","")) ==true) {
							CGigastor g=ros.gigastors.get(CROSUtils.getParamValue(params, "gigastorURL",""));
							if(params.containsKey("gigastorUser")==true) {
								g.username=CROSUtils.getParamValue(params, "gigastorUser","");
								g.save(ros.databaseManager);
							}
							if(params.containsKey("gigastorDisplay")==true) {
								g.display=CROSUtils.getParamValue(params, "gigastorDisplay","");
								g.save(ros.databaseManager);
							}
							if(params.containsKey("gigastorPassword")==true) {
								g.password=CROSUtils.getParamValue(params, "gigastorPassword","");
								g.save(ros.databaseManager);
							}
						} else {
							log.warn("No valid gigastor sent "+CROSUtils.getParamValue(params, "gigastorURL", "")+" "+thisUser);
						}
					} else {
						log.warn("Invalid params sent "+thisUser);
					}
					return;
				} else if(action.equals("Remove Gigastor")&&thisUser.hasRole("Settings, Global")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// The in-memory map is changed first, then the row keyed by url is deleted. An
					// unknown URL changes neither and only logs a warning.
					if(params.containsKey("gigastorURL")==true) {
						if(ros.gigastors.containsKey(CROSUtils.getParamValue(params, "gigastorURL","")) ==true) {
							ros.gigastors.remove(CROSUtils.getParamValue(params, "gigastorURL",""));
							ros.databaseManager.executePrepared("delete from gigastors where url=?",new Object[]{CROSUtils.getParamValue(params, "gigastorURL","")});
						} else {
							log.warn("No valid gigastor sent "+CROSUtils.getParamValue(params, "gigastorURL", "")+" "+thisUser);
						}
					} else {
						log.warn("Invalid params sent "+thisUser);
					}
					return;
				} else if(action.equalsIgnoreCase("saveInterface")&&thisUser.hasRole("Settings, Devices")==true) {
					// Interfaces are looked up in customer 0, not in the acting user's customer,
					// by device key and integer ifindex.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Devices",action,paramsRequest.toString());
					if(params.containsKey("device")==true&&params.containsKey("ifindex")==true) {
						CDevice d=ros.getCustomer(0).getDevice(CROSUtils.getParamValue(params, "device", "0"));
						if(d!=null) {
							if(d.interfaces.containsKey(CROSUtils.getParamValueInt(params,"ifindex",-1))==true) {
								CInterface iface=d.interfaces.get(CROSUtils.getParamValueInt(params, "ifindex",-1));
								// For each of name, alias and description, an empty value clears
								// the field and drops its manual flag, while a non-empty value
								// sets the flag and stores the text. Parameters that are absent
								// leave the field as it was.
								if(params.containsKey("ifname")==true) {
									if(CROSUtils.getParamValue(params, "ifname", "").equals("")) {
										iface.manualname=false;
										iface.setIfName("",true);
									} else {
										iface.manualname=true;
										iface.setIfName(CROSUtils.getParamValue(params,"ifname",iface.getIfName()),true);
									}
								}
								if(params.containsKey("ifalias")==true) {
									if(CROSUtils.getParamValue(params, "ifalias", "").equals("")) {
										iface.manualalias=false;
										iface.setIfAlias("",true);
									} else {
										iface.manualalias=true;
										iface.setIfAlias(CROSUtils.getParamValue(params,"ifalias",iface.getIfAlias()),true);
									}
								}
								if(params.containsKey("ifdesc")==true) {
									if(CROSUtils.getParamValue(params, "ifdesc", "").equals("")) {
										iface.manualdesc=false;
										iface.setIfDescr("",true);
									} else {
										iface.manualdesc=true;
										iface.setIfDescr(CROSUtils.getParamValue(params,"ifdesc",iface.getIfDescr()),true);
									}
								}
								// Inbound and outbound speed share one manualspeed flag, so the
								// field handled later wins: a non-empty ifspeedin with an empty
								// ifspeedout leaves manualspeed false. An empty value saves the
								// interface with code 11 or 12 instead of setting a speed, and
								// text is turned into a speed by CROSUtils.TextToSpeed.
								if(params.containsKey("ifspeedin")==true) {
									if(CROSUtils.getParamValue(params, "ifspeedin", "").equals("")) {
										iface.manualspeed=false;
										iface.save(11);
									} else {
										iface.manualspeed=true;
										iface.setIfSpeedIn(CROSUtils.TextToSpeed(CROSUtils.getParamValue(params,"ifspeedin",iface.getSpeedIn()+"")),true);
									}
								}
								if(params.containsKey("ifspeedout")==true) {
									if(CROSUtils.getParamValue(params, "ifspeedout", "").equals("")) {
										iface.manualspeed=false;
										iface.save(12);
									} else {
										iface.manualspeed=true;
										iface.setIfSpeedOut(CROSUtils.TextToSpeed(CROSUtils.getParamValue(params,"ifspeedout",iface.getSpeedOut()+"")),true);
									}
								}
							} else {
								log.warn("No such interface specified "+CROSUtils.getParamValueInt(params,"ifindex",-1)+" on :"+d);
							}
						} else {
							log.warn("No such device specified");
						}
					} else {
						log.warn("No interface or device specified");
					}
				} else if(action.equalsIgnoreCase("Save Disk Free Space")&&thisUser.hasRole("Settings, Global")) {
					// All three disk values are stored as running params, with monitorDiskEnabled
					// as "" when absent, and checkFreeSpace runs right after with the new values.
					// This branch writes no audit row.
					if(params.containsKey("monitorDiskDrive")==true&&params.containsKey("monitorDiskSpace")==true) {
						ros.addRunningParam("monitorDiskDrive", CROSUtils.getParamValue(params, "monitorDiskDrive", ""),false);
						ros.addRunningParam("monitorDiskSpace", CROSUtils.getParamValue(params, "monitorDiskSpace", ""),false);
						ros.addRunningParam("monitorDiskEnabled", CROSUtils.getParamValue(params, "monitorDiskEnabled", ""),false);
						//Update
						ros.databaseManager.checkFreeSpace();
					} else {
						writer.println("Not enough params provided.");
					}
				} else if(action.equalsIgnoreCase("Save Web Settings")&&thisUser.hasRole("Settings, Global")) {
					// Header names and their fallbacks are parallel arrays. Index 0 pairs
					// X-FRAME-OPTIONS with SAMEORIGIN, and index 1 pairs Strict-Transport-Security
					// with max-age=10368000, which is 120 days in seconds (10368000 / 86400). A
					// header that is not sent keeps its stored value.
					String[] set=new String[] {"X-FRAME-OPTIONS","Strict-Transport-Security"};
					String[] setDefaults=new String[] {"SAMEORIGIN","max-age=10368000"};
					
					for(int i=0;i<set.length;i++) {
						if(params.containsKey(set[i])==true) {
							ros.addRunningParam(set[i], CROSUtils.getParamValue(params,set[i], setDefaults[i]),false);
							log.warn("Setting "+set[i]+" "+CROSUtils.getParamValue(params,set[i], setDefaults[i]));
						}
					}
				} else if(action.equalsIgnoreCase("Save NCIIMS Settings")&&thisUser.hasRole("Settings, Global")) {
					// The NCIIMS value is stored as a running param only when sent, and the new
					// value is logged at warn level.
					if(params.containsKey("nciims")==true) {
						ros.addRunningParam("nciims", CROSUtils.getParamValue(params,"nciims",""),false);
						log.warn("Setting nciims "+CROSUtils.getParamValue(params,"nciims",""));
					}
				} else if(action.equalsIgnoreCase("Save Keystore Settings")&&thisUser.hasRole("Settings, Global")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// Each keystore value comes from the request, falling back to the current
					// running arg and then to the default file
					// resourceLocation/prepos/roskeystore.jks or the default password. An
					// explicitly empty value gets past that first step, so the two length checks
					// below put the defaults back before HTTPS is restarted.
					if(params.containsKey("keyStoreLocation")==true&&params.containsKey("keyStorePassword")==true) {
						ros.addRunningParam("keyStoreLocation", CROSUtils.getParamValue(params,"keyStoreLocation", ros.getRunningArg("keyStoreLocation",ros.runningargs.get("resourceLocation")+File.separator+"prepos"+File.separator+"roskeystore.jks")));
						ros.addRunningParam("keyStorePassword", CROSUtils.getParamValue(params,"keyStorePassword", ros.getRunningArg("keyStorePassword","KEYSTORE_PASSWORD_PLACEHOLDER")));
						if(ros.runningargs.get("keyStoreLocation").length()==0) {
							ros.addRunningParam("keyStoreLocation",ros.runningargs.get("resourceLocation")+File.separator+"prepos"+File.separator+"roskeystore.jks");
						}
						if(ros.runningargs.get("keyStorePassword").length()==0) {
							ros.addRunningParam("keyStorePassword","KEYSTORE_PASSWORD_PLACEHOLDER");
						}
						// HTTPS is restarted only after both running args hold non-empty values,
						// so the restart reads the final location and password.
						ros.webManager.restartHTTPS();
					} else {
						writer.println("Not enough params provided.");
					}
				} else if(action.equalsIgnoreCase("Remove User")&&thisUser.hasRole("Settings, Users")==true) {
					// Removing yourself is refused with "Cannot remove self". The match ignores
					// case, and the delete uses the lower-cased email, the form in which Add User
					// stores it. The cached entry in ros.userHash is removed in either case.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					if(params.containsKey("email")==true) {
						log.debug("Removing user:"+CROSUtils.getParamValue(params, "email", ""));
						if(!CROSUtils.getParamValue(params, "email", "").equalsIgnoreCase(thisUser.getEmail())) {
							ros.databaseManager.executePrepared("delete from users where email=?",new Object[] {CROSUtils.getParamValue(params, "email", "").toLowerCase()});
						} else {
							writer.println("Cannot remove self");
						}
						ros.userHash.remove(CROSUtils.getParamValue(params, "email", "").toLowerCase());
					}
				} else if(action.equalsIgnoreCase("Change User Password")) {
					// This branch needs no role. A user without Settings, Users may change only
					// the password of their own email, compared ignoring case, while holders of
					// the role may change any. A fresh salt is made for each change and stored
					// with the salted hash, so equal passwords give different stored values.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					if(params.containsKey("email")==true&&params.containsKey("password")==true) {
						log.warn("Change User Password user:"+CROSUtils.getParamValue(params, "email", ""));
						if(!thisUser.hasRole("Settings, Users")&&!CROSUtils.getParamValue(params, "email", "").equalsIgnoreCase(thisUser.getEmail())) {
							log.warn("Cannot remove self");
							writer.println("Cannot remove self");
						} else {
							String salt=CPasswordHasher.getSalt();
							String hashed=CPasswordHasher.createSaltedPassword(CROSUtils.getParamValue(params, "password", ""),salt);
							ros.databaseManager.executePrepared("update users set salt=?,password =? where email=?",new Object[] {salt,hashed,CROSUtils.getParamValue(params, "email", "").toLowerCase()});
						}
					} else {
						log.warn("Not enough parameters supplied");
						writer.println("Not enough parameters supplied");
					}
				} else if(action.equalsIgnoreCase("Add User")&&thisUser.hasRole("Settings, Users")==true) {
					// Emails are lower-cased before the duplicate check and the insert, so "A@x"
					// and "a@x" are one user. The last argument 1 is the user type, which is not
					// above 1, so theme changes for these users go to the users table.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					if(params.containsKey("email")==true&&params.containsKey("password")==true) {
						long count=ros.databaseManager.getLongFromDB("select count(*) from users where email = ?",new Object[] {CROSUtils.getParamValue(params,"email","").toLowerCase()},0);
						if(count>0) {
							writer.println("User already exists");
						} else {
							ros.databaseManager.addUser(CROSUtils.getParamValue(params,"email","").toLowerCase(),CROSUtils.getParamValue(params,"display",""),CROSUtils.getParamValue(params, "password", ""),thisUser,1);
						}
						// The permission step runs whether the user was just created or already
						// existed, and it replaces the permissions entry in the stored settings
						// with a one-element array holding the sent value.
						if(params.containsKey("permissions")==true) {
							JSONObject jso=new JSONObject(ros.databaseManager.getStringFromDB("select settings from users where email =?",new Object[] {CROSUtils.getParamValue(params,"email","").toLowerCase()},"{'permisssions':'['Normal User']'}"));
							jso.put("permissions",new JSONArray().put(CROSUtils.getParamValue(params,"permissions","Normal User")));
							ros.databaseManager.executePrepared("update users set settings=? where email=?",new Object[] {jso.toString(),CROSUtils.getParamValue(params,"email","").toLowerCase()});
						}
					}
				} else if(action.equalsIgnoreCase("Remove Server Subnet")&&params.containsKey("serversubnetid")==true&&thisUser.hasRole("Settings, First Packet Response")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, First Packet Response",action,paramsRequest.toString());
					// The subnet is removed by its numeric id within the acting user's customer;
					// the id falls back to -1 when absent.
					ros.databaseManager.removeServerSubnet(thisUser.customerid, CROSUtils.getParamValueLong(params, "serversubnetid",-1));
				} else if(action.equalsIgnoreCase("Save Server Setting")&&thisUser.hasRole("Settings, Global")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// Server settings are passed to ros.saveServerSettings as the whole params
					// table.
					ros.saveServerSettings(params);			
				} else if(action.equalsIgnoreCase("Save Ldap Settings")&&thisUser.hasRole("Settings, Global")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// All thirteen LDAP fields are passed as strings, with "" for each missing one
					// and "false" for LDAPTLS.
					ros.addLDAP(CROSUtils.getParamValue(params, "ldapServer", ""), 
								  CROSUtils.getParamValue(params, "ldapUser", ""), 
								  CROSUtils.getParamValue(params, "ldapDomain", ""), 
								  CROSUtils.getParamValue(params, "ldapPassword", ""), 
								  CROSUtils.getParamValue(params, "LDAPUserGroupMemberField", ""),
								  CROSUtils.getParamValue(params, "LDAPUserSearchFilter", ""),
								  CROSUtils.getParamValue(params, "LDAPGroupField", ""),
								  CROSUtils.getParamValue(params, "LDAPGroupSearch", ""),
								  CROSUtils.getParamValue(params, "LDAPGroupSearchFilter", ""),
								  CROSUtils.getParamValue(params, "LDAPUserDN", ""),
								  CROSUtils.getParamValue(params, "LDAPUserDNField", ""),
							      CROSUtils.getParamValue(params, "LDAPGroupDN", ""),
							      CROSUtils.getParamValue(params, "LDAPTLS", "false"));
					// When an LDAP server object exists after the save, its settings are tested
					// and the nested groups are reloaded, in that order.
					if(ros.ldapServer!=null) {
						ros.ldapServer.testSettings();
						ros.ldapServer.getNestedLDAPGroups();
					}
				} else if(action.equalsIgnoreCase("Add Server Subnet Port")&&params.containsKey("serversubnetid")==true&&params.containsKey("serversubnetport")==true&&thisUser.hasRole("Settings, First Packet Response")==true) {
					// Ports are added to and removed from a server subnet by id, port text and
					// description. Both branches need the id and port parameters; the description
					// may be missing.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, First Packet Response",action,paramsRequest.toString());
					ros.databaseManager.addServerSubnetPort(thisUser.customerid, CROSUtils.getParamValueLong(params, "serversubnetid",-1), CROSUtils.getParamValue(params, "serversubnetport", ""),CROSUtils.getParamValue(params, "serversubnetportdescription", ""));
				} else if(action.equalsIgnoreCase("Remove Server Subnet Port")&&params.containsKey("serversubnetid")==true&&params.containsKey("serversubnetport")==true&&thisUser.hasRole("Settings, First Packet Response")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, First Packet Response",action,paramsRequest.toString());
					ros.databaseManager.removeServerSubnetPort(thisUser.customerid, CROSUtils.getParamValueLong(params, "serversubnetid",-1), CROSUtils.getParamValue(params, "serversubnetport", ""),CROSUtils.getParamValue(params, "serversubnetportdescription", ""));
				} else if(action.equals("savecustomersettings")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global", action,paramsRequest.toString());
					// For the setting named snmpsettings, the raw community string is
					// Base64-encoded and wrapped in JSON with version 2, two retries and a 1000 ms
					// timeout; for example "abc" is stored as "YWJj". getBytes uses the platform
					// default charset. Any other setting name is stored as sent.
					if(CROSUtils.getParamValue(params, "settingname", "").equals("snmpsettings")==true) {
						//SNMP v2c community string
						ros.getCustomer(thisUser.getCustomerID()).addSetting(CROSUtils.getParamValue(params, "settingname", ""), (new JSONObject()).put("version", 2).put("string",Base64.encodeBase64String((CROSUtils.getParamValue(params, "setting", "").getBytes()))).put("retries",2).put("timeout",1000).toString(),false);
					} else {
						ros.getCustomer(thisUser.getCustomerID()).addSetting(CROSUtils.getParamValue(params, "settingname", ""),CROSUtils.getParamValue(params, "setting", ""),false);
					}
				} else if(action.equals("savecustomersettingsv3")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global", action,paramsRequest.toString());
					// SNMP v3 credentials: user, context, auth password and privacy password are
					// Base64-encoded, while the priv and auth values are stored as sent. Timeout
					// and retries match the v2c values.
					ros.getCustomer(thisUser.getCustomerID()).addSetting(CROSUtils.getParamValue(params, "settingname", ""), (new JSONObject()).put("version", 3)
																														   .put("priv",CROSUtils.getParamValue(params, "settingPriv", ""))
																														   .put("auth",CROSUtils.getParamValue(params, "settingAuth", ""))
																														   .put("pass",Base64.encodeBase64String((CROSUtils.getParamValue(params, "settingPass", "").getBytes())))
																														   .put("user",Base64.encodeBase64String((CROSUtils.getParamValue(params, "settingUser", "").getBytes())))
																														   .put("context",Base64.encodeBase64String((CROSUtils.getParamValue(params, "settingContext", "").getBytes())))
																														   .put("privpass",Base64.encodeBase64String((CROSUtils.getParamValue(params, "settingPrivPass", "").getBytes())))
																														   .put("timeout",1000)
																														   .put("retries",2)
																														   .toString(),false);
				}
				// The reporting chain tests its role on its own, so a user with Settings,
				// Reporting reaches it whatever matched in the chain above.
				if(thisUser.hasRole("Settings, Reporting")==true) {
					if(action.equals("Add JSON Report")) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Reporting",action,paramsRequest.toString());
						if(params.containsKey("jsonreport")==true) {
							// Before parsing, each run of four non-breaking spaces followed by a
							// quote becomes just the quote, and line breaks are removed; the debug
							// line shows the cleaned text. If the body is still not valid JSON,
							// the JSONObject constructor throws and nothing here catches it.
							log.debug(CROSUtils.getParamValue(params,"jsonreport","{}").replaceAll("\u00a0\u00a0\u00a0\u00a0\"", "\"").replaceAll("\n","").replaceAll("\r", ""));
							ros.getCustomer(thisUser.getCustomerID()).addForensicsReports(new JSONObject(CROSUtils.getParamValue(params,"jsonreport","{}").replaceAll("\u00a0\u00a0\u00a0\u00a0\"", "\"").replaceAll("\n","").replaceAll("\r", "")));
						} else {
							log.warn("No jsonreport supplied");
						}
						return;					
					} else if(action.equals("Save Report Settings")) {
						// This is the reporting half of "Save Report Settings"; the alerting half
						// ran earlier for the same request. Each key below is written only when
						// present, and the literal after the key is only the fallback given to
						// getParamValue.
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Reporting",action,paramsRequest.toString());
						if(params.containsKey("forensicstablerows")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("forensicstablerows", CROSUtils.getParamValue(params,"forensicstablerows","10"),false);					
						}
						if(params.containsKey("forensicsMinDuration")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("forensicsMinDuration", CROSUtils.getParamValue(params,"forensicsMinDuration","60000"),false);					
						}
						if(params.containsKey("forensicsgraphrows")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("forensicsgraphrows", CROSUtils.getParamValue(params,"forensicsgraphrows","10"),false);					
						}
						if(params.containsKey("defaultSearchPeriod")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("defaultSearchPeriod", CROSUtils.getParamValue(params,"defaultSearchPeriod","1"),false);					
						}
						if(params.containsKey("forensicsmaxtablerows")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("forensicsmaxtablerows", CROSUtils.getParamValue(params,"forensicsmaxtablerows","10000"),false);					
						}
						if(params.containsKey("defaultReportingPeriod")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("defaultReportingPeriod", CROSUtils.getParamValue(params,"defaultReportingPeriod","7200000"),false);					
						}
						if(params.containsKey("defaultSummaryReportingPeriod")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("defaultSummaryReportingPeriod", CROSUtils.getParamValue(params,"defaultSummaryReportingPeriod","43200000"),false);					
						}
						if(params.containsKey("defaultReportingCOS")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("defaultReportingCOS", CROSUtils.getParamValue(params,"defaultReportingCOS","COS"),false);					
						}
						if(params.containsKey("defaultReportingForensics")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("defaultReportingForensics", CROSUtils.getParamValue(params,"defaultReportingForensics","Application Flows"),false);					
						}
						if(params.containsKey("showCumulativeStackedValue")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("showCumulativeStackedValue", CROSUtils.getParamValue(params,"showCumulativeStackedValue","true"),false);					
						}
						if(params.containsKey("showCumulativeStacked")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("showCumulativeStacked", CROSUtils.getParamValue(params,"showCumulativeStacked","true"),false);					
						}
						if(params.containsKey("lineSeriesSettings")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("lineSeriesSettings", CROSUtils.getParamValue(params,"lineSeriesSettings","barSeriesDisplayOptions"),false);					
						}
						if(params.containsKey("lineSeriesSettingsCustom")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("lineSeriesSettingsCustom", CROSUtils.getParamValue(params,"lineSeriesSettingsCustom","(stack: true,bars:{show: true,lineWidth: 1,fill: 1})"),false);					
						}
						if(params.containsKey("pdfPageOrientation")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("pdfPageOrientation", CROSUtils.getParamValue(params,"pdfPageOrientation","l"),false);					
						}
						if(params.containsKey("pdfPageUnit")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("pdfPageUnit", CROSUtils.getParamValue(params,"pdfPageUnit","pt"),false);					
						}
						if(params.containsKey("pdfPageFormat")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("pdfPageFormat", CROSUtils.getParamValue(params,"pdfPageFormat","a4"),false);					
						}
						if(params.containsKey("pdfPageFontsize")==true) {
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("pdfPageFontsize", CROSUtils.getParamValue(params,"pdfPageFontsize","18"),false);					
						}
					}else if(action.equals("Save Forensics Report")) {	
						// Saving and cloning a forensics report both pass the whole params table
						// to addForensicsReports; what tells the two apart has to travel in the
						// parameters.
						ros.getCustomer(thisUser.getCustomerID()).addForensicsReports(params);
					} else if(action.equals("Save DSCP Names")) {	
						// Every parameter named dscp_<n> is taken as a DSCP label: "dscp_46" with
						// value "EF" stores the setting dscp_46 and maps 46 to "EF" in dscpNames.
						// A key whose suffix is not a number throws inside the try, is logged, and
						// the loop goes on to the next key.
						for(String s:(String[])params.keySet().toArray(new String[0])) {
							if(s.startsWith("dscp_")) {
								try {
									int k=Integer.parseInt(s.replace("dscp_", ""));
									String v=CROSUtils.getParamValue(params, s, "DSCP:"+k);
									ros.getCustomer(thisUser.getCustomerID()).addSettingSingle(s, v,false);
									ros.getCustomer(thisUser.getCustomerID()).dscpNames.put(k,v);
								} catch(Exception e) {
									log.warn(e,e.fillInStackTrace());
								}
							}
						}
					} else if(action.equals("Save New DSCP Name")&&params.containsKey("dscpname")==true&&params.containsKey("dscpnumber")==true) {	
						try {
							// The single-name form writes the same dscp_<n> setting key as the
							// bulk save above, so both actions edit the same entries and the
							// in-memory map.
							int k=CROSUtils.getParamValueInt(params, "dscpnumber", -1);
							String v=CROSUtils.getParamValue(params, "dscpname", "DSCP:"+k);
							ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("dscp_"+k, v,false);
							ros.getCustomer(thisUser.getCustomerID()).dscpNames.put(k,v);
						} catch(Exception e) {
							log.warn(e,e.fillInStackTrace());
						}
					} else if(action.equals("Clone Forensics Report")) {	
						ros.getCustomer(thisUser.getCustomerID()).addForensicsReports(params);
					} else if(action.equals("Remove Forensics Report")) {	
						ros.getCustomer(thisUser.getCustomerID()).removeForensicsReports(params);
					}
				}
				// This depends on a parameter, not on the action name, and needs the Black/White
				// Lists role. After the setting is stored, a call home is made and the user is
				// told the new state: exactly "false" counts as disabled, and any other value as
				// enabled.
				if(params.containsKey("autosubscribeblacklist")==true&&thisUser.hasRole("Settings, Black/White Lists")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Black/White Lists",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("autosubscribeblacklist", CROSUtils.getParamValue(params,"autosubscribeblacklist","false"),false);
					ros.databaseManager.callHome();
					if(CROSUtils.getParamValue(params,"autosubscribeblacklist","false").equals("false")) {
						thisUser.addScreenMessage(new CScreenMessage("Auto-subscribe disabled.",0));							
					} else {
						thisUser.addScreenMessage(new CScreenMessage("Auto-subscribe enabled: new lists will be used automatically from next call home (< 1 minute).",0));
					}
					
				}
				// Global settings also depend on which parameters are present, not on the action,
				// so any request from a Settings, Global user that carries one of these keys
				// updates it. Each key present gets its own audit row, so a form with five of them
				// writes five rows.
				if(thisUser.hasRole("Settings, Global")==true) {
					if(params.containsKey("maxAllowedSeenIPs")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","maxAllowedSeenIPs",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("maxAllowedSeenIPs", CROSUtils.getParamValue(params,"maxAllowedSeenIPs","300000"),false);					
					}
					if(params.containsKey("tcptestporttimeout")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","tcptestporttimeout",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("tcptestporttimeout", CROSUtils.getParamValue(params,"tcptestporttimeout","200"),false);					
					}
					if(params.containsKey("tcptestports")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","tcptestports",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("tcptestports", CROSUtils.getParamValue(params,"tcptestports","22,23,80,443"),false);					
					}
					if(params.containsKey("capacitysthresholds")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","capacitysthresholds",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("capacitysthresholds", CROSUtils.getParamValue(params,"capacitysthresholds","30,60,80"),false);					
					}
					if(params.containsKey("devicethreads")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","devicethreads",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("devicethreads", CROSUtils.getParamValue(params,"devicethreads","10"),false);					
					}
					if(params.containsKey("snmpinterfacelimit")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","devicethreads",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("snmpinterfacelimit", CROSUtils.getParamValue(params,"snmpinterfacelimit","100"),false);					
					}
					if(params.containsKey("snmpinterfaceperiod")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","snmpinterfaceperiod",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("snmpinterfaceperiod", CROSUtils.getParamValue(params,"snmpinterfaceperiod","300000"),false);					
					}
					if(params.containsKey("tcptestportthreads")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","tcptestportthreads",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("tcptestportthreads", CROSUtils.getParamValue(params,"tcptestportthreads","4"),false);					
					}
					if(params.containsKey("ipAddressThreshold")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","ipAddressThreshold",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ipAddressThreshold", CROSUtils.getParamValue(params,"ipAddressThreshold","10"),false);					
					}
					if(params.containsKey("portCountThreshold")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","portCountThreshold",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("portCountThreshold", CROSUtils.getParamValue(params,"portCountThreshold","5"),false);					
					}
					if(params.containsKey("threadsPerReceiver")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","threadsPerReceiver",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("threadsPerReceiver", CROSUtils.getParamValue(params,"threadsPerReceiver","5"),false);					
					}
					if(params.containsKey("threadsSyslogPerReceiver")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","threadsPerReceiver",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("threadsSyslogPerReceiver", CROSUtils.getParamValue(params,"threadsSyslogPerReceiver","3"),false);					
					}
					if(params.containsKey("tcptestdevicethreads")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","tcptestdevicethreads",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("tcptestdevicethreads", CROSUtils.getParamValue(params,"tcptestdevicethreads","4"),false);					
					}
					if(params.containsKey("serverName")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","serverName",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("serverName", CROSUtils.getParamValue(params,"serverName",""),false);					
					}
					if(params.containsKey("timezone")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","timezone",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("timezone", CROSUtils.getParamValue(params,"timezone",""),false);					
					}
					if(params.containsKey("timeformat")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","timeformat",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("timeformat", CROSUtils.getParamValue(params,"timeformat",""),false);					
					}
					if(params.containsKey("systemtheme")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","timeformat",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("systemtheme", CROSUtils.getParamValue(params,"systemtheme","light-theme"),false);					
					}
					if(params.containsKey("websessionTimeout")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","websessionTimeout",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("websessionTimeout", CROSUtils.getParamValue(params,"websessionTimeout",""),false);					
					}
					if(params.containsKey("allowExternalWebCalls")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","allowExternalWebCalls",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("allowExternalWebCalls", CROSUtils.getParamValue(params,"allowExternalWebCalls",""),false);					
					}
					if(params.containsKey("compressionLevel")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","compressionLevel",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("compressionLevel", CROSUtils.getParamValue(params,"compressionLevel","1"),false);					
					}
					if(params.containsKey("serverRole")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","serverRole",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("serverRole", CROSUtils.getParamValue(params,"serverRole",""),false);					
					}
					if(params.containsKey("ipOnlogIn")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","ipOnlogIn",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ipOnlogIn", CROSUtils.getParamValue(params,"ipOnlogIn",""),false);					
					}
					if(params.containsKey("fprClients")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","fprClients",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("fprClients", CROSUtils.getParamValue(params,"fprClients","400"),false);					
					}
					if(params.containsKey("duplicateCacheSize")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","duplicateCacheSize",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("duplicateCacheSize", CROSUtils.getParamValue(params,"duplicateCacheSize","150"),false);					
					}
					if(params.containsKey("duplicateIgnoreSummaries")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","duplicateIgnoreSummaries",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("duplicateIgnoreSummaries", CROSUtils.getParamValue(params,"duplicateIgnoreSummaries","true"),false);					
					}
					if(params.containsKey("serverDiscoveryConfigured")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","serverDiscoveryConfigured",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("serverDiscoveryConfigured", CROSUtils.getParamValue(params,"serverDiscoveryConfigured","true"),false);					
					}
					if(params.containsKey("serverDiscoveryServers")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","serverDiscoveryServers",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("serverDiscoveryServers", CROSUtils.getParamValue(params,"serverDiscoveryServers","100"),false);					
					}
					if(params.containsKey("snmpTimeout")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","snmpTimeout",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("snmpTimeout", CROSUtils.getParamValue(params,"snmpTimeout","2000"),false);					
					}
					if(params.containsKey("allowPostFlowValues")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","allowPostFlowValues",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("allowPostFlowValues", CROSUtils.getParamValue(params,"allowPostFlowValues","0"),false);					
					}
					if(params.containsKey("populateAppIDFromFWEvent")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","populateAppIDFromFWEvent",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("populateAppIDFromFWEvent", CROSUtils.getParamValue(params,"populateAppIDFromFWEvent","0"),false);					
					}
					if(params.containsKey("duplicateStoreForensics")==true) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global","duplicateStoreForensics",paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("duplicateStoreForensics", CROSUtils.getParamValue(params,"duplicateStoreForensics","true"),false);					
					}
				}
				if(action.equals("doDeviceHourly")&&thisUser.hasRole("Settings, Device")==true) {	
					// Fifth chain. doDeviceHourly runs the customer's hourly job now and passes
					// the same value as both arguments: the current time passed through
					// CROSUtils.getModTime with a period of 3600000 ms, which is one hour.
					long t=CROSUtils.getModTime(System.currentTimeMillis(),3600000L);
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).doHourly(t,t);
				}  else if(action.equals("emptydnscache")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// The DNS cache and the flow totals are emptied on the acting user's customer
					// only; the flow-total reset is also logged at warn level.
					ros.getCustomer(thisUser.getCustomerID()).emptyDNSCache();
				} else if(action.equals("emptyflowtotals")&&thisUser.hasRole("Settings, Global")==true) {
					log.warn("emptyflowtotals");
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).emptyFlowTotals();
				} else if(action.equals("reloadpens")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// The PEN list is reloaded through the PEN manager, which is handed the ros
					// instance.
					ros.penmanager.load(ros);
				} else if(action.equals("removecustomersettings")&&thisUser.hasRole("Settings, Global")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// A customer setting is removed by name together with a numeric id, which
					// falls back to -1.
					ros.getCustomer(thisUser.getCustomerID()).removeSetting(CROSUtils.getParamValue(params, "settingname", ""),CROSUtils.getParamValueInt(params, "settingid", -1),false);
				} else if(action.equals("Update Interface List")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// With tgid present, the interface list gains a site; otherwise the tgdevices
					// string is added. 9999999 is the fallback when interfaceList or tgid is
					// missing.
					if(params.containsKey("tgid")) {
						ros.getCustomer(thisUser.getCustomerID()).updateInterfaceListAddSite(CROSUtils.getParamValueInt(params, "interfaceList",9999999),CROSUtils.getParamValueInt(params, "tgid",9999999),false);
					} else {
						ros.getCustomer(thisUser.getCustomerID()).updateInterfaceListAdd(CROSUtils.getParamValueInt(params, "interfaceList",9999999),CROSUtils.getParamValue(params, "tgdevices", ""),false);
					}
				} else if(action.equals("Remove From Interface List")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// For removal, tgdevices takes priority over tgid, and with neither nothing is
					// removed, though the audit row is still written.
					if(params.containsKey("tgdevices")) {
						ros.getCustomer(thisUser.getCustomerID()).updateInterfaceListRemove(CROSUtils.getParamValueInt(params, "interfaceList",9999999),CROSUtils.getParamValue(params, "tgdevices", ""),false);
					} else if(params.containsKey("tgid")) {
						ros.getCustomer(thisUser.getCustomerID()).updateInterfaceListRemoveSite(CROSUtils.getParamValueInt(params, "interfaceList",9999999),CROSUtils.getParamValue(params, "tgid", ""),false);
					}
				} else if(action.equals("saveStdApplicationName")&&thisUser.hasRole("Settings, Profiling")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).saveStdApplicationName(CROSUtils.getParamValueInt(params, "stdApplicationID", 0), CROSUtils.getParamValue(params, "stdApplicationName", ""));
				} else if(action.equals("Add Interface Filter")&&thisUser.hasRole("Settings, Global")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// A new interface list is named by display, "New List" when absent, and the
					// creating user is recorded.
					ros.getCustomer(thisUser.getCustomerID()).addInterfaceList(CROSUtils.getParamValue(params, "display","New List"),thisUser);
				} else if(action.equals("Remove Interface Filter")&&thisUser.hasRole("Settings, Global")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).removeInterfaceList(CROSUtils.getParamValueInt(params,"interfaceList",99999999));
				} else if(action.equals("Remove Std Application")&&thisUser.hasRole("Settings, Profiling")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).removeStdApplicationName(CROSUtils.getParamValueInt(params, "stdApplicationID", 0));
				} else if(action.equals("addStdApplicationName")&&thisUser.hasRole("Settings, Profiling")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					// A standard application name is tied to a protocol and port pair, both
					// falling back to -1; saving and removing work by stdApplicationID instead.
					ros.getCustomer(thisUser.getCustomerID()).addStdApplicationName(CROSUtils.getParamValueInt(params, "stdApplicationProtocol", -1), CROSUtils.getParamValueInt(params, "stdApplicationPort", -1), CROSUtils.getParamValue(params, "stdApplicationName", ""));
				} else if(action.equals("addProfileObject")&&thisUser.hasRole("Settings, Profiling")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					// Profile objects are added and removed from the whole params table, with the
					// acting user passed for the customer-data side.
					ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser,params);
				} else if(action.equals("removeProfileObject")&&thisUser.hasRole("Settings, Profiling")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).removeProfileObject(thisUser,params);
				} else if(action.equals("addDefinedApplication")&&thisUser.hasRole("Settings, Profiling")==true) {
					// A defined application needs a name, a description and a flow object other
					// than -1. If any of these is missing, the user gets a screen message and no
					// audit row is written.
					if(params.containsKey("definedApplicationName")==true&&
					   params.containsKey("definedApplicationDescr")==true&&
					   params.containsKey("definedApplicationFlowObject")==true&&
					   CROSUtils.getParamValueInt(params,"definedApplicationFlowObject",-1)!=-1) {
						ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
						ros.getCustomer(thisUser.getCustomerID()).addDefinedApplication(thisUser,params);
					} else {
						thisUser.addScreenMessage(new CScreenMessage("All fields must be populated",0));
					}
				} else if(action.equals("Kill Query")&&thisUser.hasRole("Reports, DB Queries")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// The process id falls back to -1L when absent. The audit row is filed under
					// Settings, Global even though the role tested is Reports, DB Queries.
					ros.databaseManager.killQuery(CROSUtils.getParamValueLong(params,"processid",-1L));
				} else if(action.equals("savePortNew")&&thisUser.hasRole("Settings, Receivers")==true) {	
					boolean first=true;
					String settings="{";
					if(CROSUtils.getParamValue(params,"sourcemask","").length()>0) {
						settings=settings+"'sourcemask':'"+CROSUtils.getParamValue(params,"sourcemask","")+"'";
						first=false;
					}
					
					if(CROSUtils.getParamValue(params,"porttype","").equals("Netflow TCP")&&CROSUtils.getParamValue(params,"receiverip","").length()>0) {
						// first stays true until a pair has been written, so the comma goes only
						// between pairs and never right after the opening brace.
						if(first==false) {
							settings=settings+",";
						}
						settings=settings+"'receiverip':'"+CROSUtils.getParamValue(params,"receiverip","")+"'";
						first=false;
					}
					settings=settings+"}";
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Receivers",action,paramsRequest.toString());
					// The port is added for the acting user's customer id; port and porttype are
					// passed as text, and other port types ignore receiverip.
					ros.addPortSettings(CROSUtils.getParamValue(params,"port",""), CROSUtils.getParamValue(params,"porttype",""), settings, thisUser.customerid, thisUser,false);
				} else if(action.equals("Add Profiler")&&thisUser.hasRole("Settings, Profiling")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					// Add and Save use the same addProfiler call. Any exception is logged and
					// shown to the user as a level 2 screen message with the exception text
					// appended.
					try {
						ros.getCustomer(thisUser.getCustomerID()).addProfiler(params);
					} catch(Exception e) {
						log.warn(e,e.fillInStackTrace());
						thisUser.addScreenMessage(new CScreenMessage("Please Ensure Both Entry and Allowed Objecs Are Selected<br>:"+e.getMessage(),2));
					}
				} else if(action.equals("Remove Port")&&thisUser.hasRole("Settings, Receivers")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Receivers",action,paramsRequest.toString());
					// Removing, stopping and starting a port all identify it by the pair of port
					// text and port type.
					ros.removePortSettings(CROSUtils.getParamValue(params,"port",""), CROSUtils.getParamValue(params,"porttype",""),thisUser,false);
				} else if(action.equals("Stop Port")&&thisUser.hasRole("Settings, Receivers")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Receivers",action,paramsRequest.toString());
					ros.stopPort(CROSUtils.getParamValue(params,"port",""), CROSUtils.getParamValue(params,"porttype",""),thisUser,false);
				} else if(action.equals("Start Port")&&thisUser.hasRole("Settings, Receivers")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Receivers",action,paramsRequest.toString());
					ros.startPort(CROSUtils.getParamValue(params,"port",""), CROSUtils.getParamValue(params,"porttype",""),thisUser,false);
				} else if(action.equals("Save Profiler")&&thisUser.hasRole("Settings, Profiling")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					try {
						ros.getCustomer(thisUser.getCustomerID()).addProfiler(params);
					} catch(Exception e) {
						log.warn(e,e.fillInStackTrace());
						thisUser.addScreenMessage(new CScreenMessage("Please Ensure Both Entry and Allowed Objecs Are Selected<br>:"+e.getMessage(),2));
					}
				} else if(action.equals("Remove Profiler")&&thisUser.hasRole("Settings, Profiling")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).removeProfiler(params);
				} else if(action.equals("Clear Exceptions")&&thisUser.hasRole("Settings, Profiling")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					// Exceptions are cleared from the whole params table; which profiler is
					// affected is read inside clearExceptions.
					ros.getCustomer(thisUser.getCustomerID()).clearExceptions(params);
				} else if(action.equals("Raise Profiler Order")&&thisUser.hasRole("Settings, Profiling")==true&&params.containsKey("profilerid")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					// The four ordering actions move a profiler by id, one step or to an end. Each
					// needs profilerid to be present, and the id falls back to 0 if it cannot be
					// read.
					ros.getCustomer(thisUser.getCustomerID()).raiseProfile(CROSUtils.getParamValueInt(params,"profilerid",0));
				} else if(action.equals("Lower Profiler Order")&&thisUser.hasRole("Settings, Profiling")==true&&params.containsKey("profilerid")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).lowerProfile(CROSUtils.getParamValueInt(params,"profilerid",0));
				} else if(action.equals("Raise Profiler Order To Top")&&thisUser.hasRole("Settings, Profiling")==true&&params.containsKey("profilerid")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).raiseProfileToTop(CROSUtils.getParamValueInt(params,"profilerid",0));
				} else if(action.equals("Lower Profiler Order To Bottom")&&thisUser.hasRole("Settings, Profiling")==true&&params.containsKey("profilerid")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).lowerProfileToBottom(CROSUtils.getParamValueInt(params,"profilerid",0));
				} else if(action.equals("removeDefinedApplication")&&thisUser.hasRole("Settings, Profiling")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					ros.getCustomer(thisUser.getCustomerID()).removeDefinedApplication(thisUser,params);
				}else if(action.equals("Add Portal User")&&params.containsKey("ipregex")==true&&params.containsKey("userregex")==true&&thisUser.hasRole("Settings, Users")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					// Portal users are pairs of IP and user regular expressions, stored as sent;
					// removal works by numeric id and falls back to -1.
					log.debug(thisUser+" adding portal user "+CROSUtils.getParamValue(params,"ipregex","")+" "+CROSUtils.getParamValue(params,"userregex",""));
					ros.databaseManager.addPortalUser(CROSUtils.getParamValue(params,"ipregex",""),CROSUtils.getParamValue(params,"userregex",""));
				} else if(action.equals("Remove Portal User")&&params.containsKey("id")==true&&thisUser.hasRole("Settings, Users")==true) {	
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					log.debug(thisUser+" removing portal user "+CROSUtils.getParamValue(params,"id",""));
					ros.databaseManager.removePortalUser(CROSUtils.getParamValueInt(params,"id",-1),thisUser);
				}else if(action.equals("addEventRunnerScript")&&thisUser.hasRole("Settings, Event Scripts")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Event Scripts",action,paramsRequest.toString());
					// Event runner scripts are added, removed, cleared, run, paused, resumed and
					// stopped through static ROS.customerData, each call taking the whole params
					// table and the acting user.
					ROS.customerData.addEventRunnerScript(params,thisUser);
				}  else if(action.equals("Add Network Audit")&&thisUser.hasRole("Settings, Event Scripts")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Event Scripts",action,paramsRequest.toString());
					// Network audits also need the Event Scripts role but go to the audit manager
					// instead of the customer data.
					ros.auditManager.addAuditScript(params,thisUser);
				} else if(action.equals("removeEventRunnerScript")&&thisUser.hasRole("Settings, Event Scripts")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Event Scripts",action,paramsRequest.toString());
					ROS.customerData.removeEventRunnerScript(params,thisUser);
				} else if(action.equals("clearEventRunnerScript")&&thisUser.hasRole("Settings, Event Scripts")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Event Scripts",action,paramsRequest.toString());
					ROS.customerData.clearEventRunnerScript(params,thisUser);
				} else if(action.equals("runEventRunnerScript")&&thisUser.hasRole("Settings, Event Scripts")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Event Scripts",action,paramsRequest.toString());
					ROS.customerData.runEventRunnerScript(params,thisUser);
				} else if(action.equals("pauseEventScript")&&thisUser.hasRole("Settings, Event Scripts")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Event Scripts",action,paramsRequest.toString());
					ROS.customerData.pauseEventRunnerScript(params,thisUser);
				}  else if(action.equals("unPauseEventScript")&&thisUser.hasRole("Settings, Event Scripts")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Event Scripts",action,paramsRequest.toString());
					ROS.customerData.unPauseEventRunnerScript(params,thisUser);
				} else if(action.equals("stopEventRunnerScript")&&thisUser.hasRole("Settings, Event Scripts")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Event Scripts",action,paramsRequest.toString());
					ROS.customerData.stopEventRunnerScript(params,thisUser);
				}else if(action.equals("addcategory")&&thisUser.hasRole("Settings, Attributes")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Attributes",action,paramsRequest.toString());
					ROS.customerData.addCategory(params,thisUser);
				} else if(action.equals("Save Storage Settings")&&thisUser.hasRole("Settings, Global")==true) {
					// The storage settings are saved first. The last-check field is then set to 0,
					// so checkFreeSpace starts from a last-check value of 0 instead of the one
					// left by its previous run.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					ROS.customerData.saveStorageSettings(params,thisUser);
					ros.databaseManager.deviceDiskSpaceDurationMaxLastCheck=0;
					ros.databaseManager.checkFreeSpace();
				} else if(action.toLowerCase().equals("save mail settings")&&thisUser.hasRole("Settings, Global")==true) {
					// The lower-casing makes the mail actions case-insensitive, unlike most of
					// this chain, which uses equals.
					log.debug("Save Mail Settings");
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					ROS.customerData.saveMailSettings(params,thisUser);
				} else if(action.toLowerCase().equals("test mail settings")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// The mail and proxy tests get writer, so their results go straight back in
					// the response.
					ROS.customerData.testMailSettings(writer,params,thisUser);
				} else if(action.equals("Save Proxy Settings")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					ROS.customerData.saveProxySettings(params,thisUser);
				} else if(action.equals("Save Kinetica Settings")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					ROS.customerData.saveKineticaSettings(params,thisUser);
				} else if(action.equals("Stop Kinetica integration")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// The Kinetica integration is stopped and started through static methods on
					// CKineticaTarget, which take no customer or user.
					CKineticaTarget.stop();
				} else if(action.equals("Start Kinetica integration")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					CKineticaTarget.start();
				} else if(action.equals("Save Kafka Settings")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// The Kafka settings are saved, then the three PTC values present are stored,
					// and Kafka is started last so it reads the updated settings.
					ROS.customerData.saveKafkaSettings(params,thisUser);
					
					if(params.containsKey("PTCExpireDuration")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("PTCExpireDuration", CROSUtils.getParamValue(params,"PTCExpireDuration","30000"),false);					
					}
					if(params.containsKey("PTCCacheSize")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("PTCCacheSize", CROSUtils.getParamValue(params,"PTCCacheSize","5000"),false);					
					}
					if(params.containsKey("PTCSendCacheSize")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("PTCSendCacheSize", CROSUtils.getParamValue(params,"PTCSendCacheSize","1000000"),false);					
					}
					ROS.customerData.startKafka();
				} else if(action.equals("Add AWS Setting")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// AWS connections are stored with the creation time and the creator's email;
					// removal is keyed by access key alone.
					ros.awsmanager.addAWSConnection(CROSUtils.getParamValue(params,"awsAccessName",""), CROSUtils.getParamValue(params,"awsAccessKey",""), CROSUtils.getParamValue(params,"awsAccessSecret",""),CROSUtils.getParamValue(params,"awsRegion",""),System.currentTimeMillis(),thisUser.email,false);
				} else if(action.equals("Remove AWS API")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					ros.awsmanager.removeAWSConnection(CROSUtils.getParamValue(params,"awsAccessKey",""));
				} else if(action.equals("Save ZeroMQ Settings")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// The ZeroMQ settings are saved, then the values present are stored, and
					// ZeroMQ is started last. The four message-expiry fallbacks are the values
					// held in the matching ros fields, so a key that cannot be read keeps its
					// current value.
					ROS.customerData.saveZEROSettings(params,thisUser);
					if(params.containsKey("ZEROMQExpireDuration")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQExpireDuration", CROSUtils.getParamValue(params,"ZEROMQExpireDuration","60000"),false);					
					}
					if(params.containsKey("ZEROMQCacheSize")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQCacheSize", CROSUtils.getParamValue(params,"ZEROMQCacheSize","5000"),false);					
					}
					if(params.containsKey("ZEROMQExpireMessageFlows")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQExpireMessageFlows", CROSUtils.getParamValue(params,"ZEROMQExpireMessageFlows",""+ros.ZEROMQExpireMessageFlows),false);					
					}
					if(params.containsKey("ZEROMQExpireMessageDuration")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQExpireMessageDuration", CROSUtils.getParamValue(params,"ZEROMQExpireMessageDuration",""+ros.ZEROMQExpireMessageDuration),false);					
					}
					if(params.containsKey("ZEROMQExpireMessageLocation")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQExpireMessageLocation", CROSUtils.getParamValue(params,"ZEROMQExpireMessageLocation",""+ros.ZEROMQExpireMessageLocation),false);					
					}
					if(params.containsKey("ZEROMQExpireMessagePeriod")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("ZEROMQExpireMessagePeriod", CROSUtils.getParamValue(params,"ZEROMQExpireMessagePeriod",""+ros.ZEROMQExpireMessagePeriod),false);					
					}
					
					ROS.customerData.startZeroMQ();
				} else if(action.equals("Save Syslog Settings")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// The syslog settings are saved and then started last, after the values below
					// are stored.
					ROS.customerData.saveSyslogSettings(params,thisUser);
					if(params.containsKey("syslogExpireDuration")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("syslogExpireDuration", CROSUtils.getParamValue(params,"syslogExpireDuration","30000"),false);					
					}
					if(params.containsKey("syslog_forensics_storage")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("syslog_forensics_storage", CROSUtils.getParamValue(params,"syslog_forensics_storage","10000"),false);			
						// If the syslog forensics server is running, its table size and JSON flag
						// are changed in place as well as stored, so the running server picks up
						// the values before any restart. getTruth turns the text into the boolean.
						if(ROS.syslogForensicsServer!=null) {
							ROS.syslogForensicsServer.myvector.allowedSavedTableSize=CROSUtils.getParamValueInt(params,"syslog_forensics_storage", 10000);
						}
					}
					if(params.containsKey("syslog_forensics_JSON")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("syslog_forensics_JSON", CROSUtils.getParamValue(params,"syslog_forensics_JSON", "false"),false);					
						if(ROS.syslogForensicsServer!=null) {
							ROS.syslogForensicsServer.doJSON=CROSUtils.getTruth(CROSUtils.getParamValue(params,"syslog_forensics_JSON", "false"));
						}
					}
					if(params.containsKey("syslogCacheSize")==true) {
						ros.getCustomer(thisUser.getCustomerID()).addSettingSingle("syslogCacheSize", CROSUtils.getParamValue(params,"syslogCacheSize","5000"),false);					
					}
					ROS.customerData.startSyslog();
				} else 	if(action.equals("Test Proxy Settings")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					ROS.customerData.testProxySettings(writer,params,thisUser);
				} else 	if(action.equalsIgnoreCase("Save Log Settings")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// Log settings get writer as well as params, so the save can answer in the
					// response.
					ROS.customerData.saveLogSettings(writer,params,thisUser);
				} else if(action.equalsIgnoreCase("clearDeviceStats")&&thisUser.hasRole("Settings, Global")==true) {
					// The device timing statistics are cleared with no audit row.
					ROS.customerData.clearTimedStats();					
				} else if(action.equalsIgnoreCase("Remove Certificate Alias")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// Certificate aliases are removed through the customer data, which gets writer
					// for its reply.
					ROS.customerData.removeCertificateAlias(writer,params,thisUser);					
				} else if(action.equals("Update Permissions")&&thisUser.hasRole("Settings, Users")==true&&params.containsKey("permissions")==true&&params.containsKey("email")==true) {
					// Permission, name, theme and default report updates for another user each
					// need the Settings, Users role and an email. The theme update here runs after
					// the earlier theme handling for the same request.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					log.warn(thisUser+" Update Permissions");
					ros.databaseManager.updatePermissions(CROSUtils.getParamValue(params, "email", ""),CROSUtils.getParamValue(params, "permissions", ""));
				} else if(action.equals("Save Username")&&thisUser.hasRole("Settings, Users")==true&&params.containsKey("display")==true&&params.containsKey("email")==true&&CROSUtils.getParamValue(params, "email", "").length()>0) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					ros.databaseManager.updateUserName(CROSUtils.getParamValue(params, "email", ""),CROSUtils.getParamValue(params, "display", ""));
				} else if(action.equals("Update User Theme")&&thisUser.hasRole("Settings, Users")==true&&params.containsKey("theme")==true&&params.containsKey("email")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					ros.databaseManager.updateUserTheme(CROSUtils.getParamValue(params, "email", ""),CROSUtils.getParamValue(params, "theme", ""));
				}  else if(action.equals("Add Multi Server Backend")&&thisUser.hasRole("Settings, MultiServer")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, MultiServer",action,paramsRequest.toString());
					// A multi-server backend is stored with host, port, database name,
					// credentials, the creation time and the creator's email. A new unique id is
					// used when id is absent.
					ros.databaseManager.addMultiServerBackend(CROSUtils.getParamValueInt(params,"id",ros.databaseManager.getNewUniqueID()),CROSUtils.getParamValue(params,"host",""),CROSUtils.getParamValue(params,"port",""),CROSUtils.getParamValue(params,"dbname",""),CROSUtils.getParamValue(params,"username",""),CROSUtils.getParamValue(params,"password",""),System.currentTimeMillis(),thisUser.email,true);					
				} else if(action.equals("Remove Multi Server Backend")&&thisUser.hasRole("Settings, MultiServer")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, MultiServer",action,paramsRequest.toString());
					// The backend is removed by id, which falls back to 1 when absent.
					ros.databaseManager.removeMultiServerBackend(CROSUtils.getParamValueInt(params,"id",1));					
				} else if(action.equals("Update User Report")&&thisUser.hasRole("Settings, Users")==true&&params.containsKey("defaultreport")==true&&params.containsKey("email")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					ros.databaseManager.updateUserReport(CROSUtils.getParamValue(params, "email", ""),CROSUtils.getParamValue(params, "defaultreport", ""));
				} else if(action.equals("Update Group Settings")&&thisUser.hasRole("Settings, Users")==true&&params.containsKey("ldapgroup")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Users",action,paramsRequest.toString());
					// Group settings are read from the whole params table for the named LDAP
					// group.
					ros.databaseManager.updateGroupSettings(CROSUtils.getParamValue(params, "ldapgroup", ""),params);
				}  else if(action.equals("Syslog Remove Exception")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					// The syslog parser actions all need the Settings, Syslog Parsers role and go
					// to the customer data with writer, params and the user.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					ROS.customerData.syslogRemoveExcpetion(writer,params,thisUser);					
				} else if(action.equals("Syslog Remove All Exceptions")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					ROS.customerData.syslogRemoveAllExcpetion(writer,params,thisUser);					
				}  else if(action.equals("Syslog Save Pattern")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					ROS.customerData.syslogSavePattern(writer,params,thisUser);					
				}else if(action.equals("addSQLReport")&&thisUser.canEditSQLReports()) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Reporting",action,paramsRequest.toString());
					// A new SQL report stores the creation time, the author's email, the name and
					// the query text. The save below overwrites all four for the given id, so the
					// last editor becomes the recorded userid.
					ros.databaseManager.executePrepared("insert into sqlreports(created,userid,name,query) values (?,?,?,?);",new Object[] {System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValue(params, "sqlreportname", ""),CROSUtils.getParamValue(params, "newquery", "")});					
				}  else if(action.equals("Add Report Link")) {
					// popout is true only for the exact string "true".
					ros.databaseManager.addReportlink(CROSUtils.getParamValue(params, "url", ""),CROSUtils.getParamValue(params, "display", ""),CROSUtils.getParamValue(params, "popout", "false").equals("true"));					
				}  else if(action.equals("Add Interface Alarm Profile")) {
					ros.addInterfaceAlarmProfile(CROSUtils.getParamValue(params, "name", ""));					
				} else if(action.equals("Remove Report Link")) {
					ros.databaseManager.removeReportlink(CROSUtils.getParamValue(params, "url", ""));					
				} else if(action.equals("saveSQLReport")&&thisUser.canEditSQLReports()) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Reporting",action,paramsRequest.toString());
					ros.databaseManager.executePrepared("update sqlreports set created=?,userid=?,name=?,query=? where id=?;",new Object[] {System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValue(params, "sqlreportname", ""),CROSUtils.getParamValue(params, "editquery", ""),CROSUtils.getParamValueInt(params, "sqlreportid", -1)});					
				} else if(action.equals("removeSQLReport")&&thisUser.canEditSQLReports()) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Reporting",action,paramsRequest.toString());
					// SQL reports are deleted by id; -1 is the fallback when the id is missing.
					ros.databaseManager.executePrepared("delete from sqlreports where id=?",new Object[] {CROSUtils.getParamValueInt(params, "sqlreportid", -1)});					
				} else if(action.equals("New Pattern From Exceptions")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					ROS.customerData.syslogNewPatternFromExcpetion(writer,params,thisUser);					
				}  else if(action.equals("Add Default Syslog Parser")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					ROS.customerData.addDefaultSyslogParser(writer,params,thisUser);					
				}   else if(action.equals("Promote Default Syslog Parser")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					ROS.customerData.promoteDefaultSyslogParser(writer,params,thisUser);					
				}   else if(action.equals("Demote Default Syslog Parser")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					ROS.customerData.demoteDefaultSyslogParser(writer,params,thisUser);					
				}  else if(action.equals("Promote Top Default Syslog Parser")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					ROS.customerData.promoteTopDefaultSyslogParser(writer,params,thisUser);					
				}  else if(action.equals("Demote Bottom Default Syslog Parser")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					ROS.customerData.demoteBottomDefaultSyslogParser(writer,params,thisUser);					
				}  else if(action.equals("Remove Default Syslog Parser")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					ROS.customerData.removeDefaultSyslogParser(writer,params,thisUser);					
				}  else if(action.equals("Clear Syslog Parser Counters")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					ROS.customerData.clearSyslogParserCounters(writer,params,thisUser);					
				} else if(action.equals("Remove Syslog Parser From All Usage")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					ROS.customerData.removeAllSyslogParser(writer,params,thisUser);					
				} else if(action.equals("UnSubscribe Blacklist")&&thisUser.hasRole("Settings, Syslog Parsers")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Syslog Parsers",action,paramsRequest.toString());
					CCustomerData.ros.unSubscribeBlacklist(writer,params,thisUser);	
					// Each blacklist subscription change is followed by a call home right away.
					ros.databaseManager.callHome();
				} else if(action.equals("Subscribe Blacklist")&&thisUser.hasRole("Settings, Black/White Lists")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Black/White Lists",action,paramsRequest.toString());
					CCustomerData.ros.subscribeBlacklist(writer,params,thisUser);				
					ros.databaseManager.callHome();
				} else if(action.equals("Save Local Blacklist")&&thisUser.hasRole("Settings, Black/White Lists")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Black/White Lists",action,paramsRequest.toString());
					CCustomerData.ros.subscribeLocalBlacklistEntries(writer,params,thisUser);				
					ros.databaseManager.callHome();
				} else if(action.equals("Add Whitelist")&&thisUser.hasRole("Settings, Black/White Lists")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Black/White Lists",action,paramsRequest.toString());
					// Whitelist add, remove and flush go through the ros instance held by
					// CCustomerData, with writer for replies.
					CCustomerData.ros.addWhiteList(writer,params,thisUser);				
				}  else if(action.equals("Remove Whitelist")&&thisUser.hasRole("Settings, Black/White Lists")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Black/White Lists",action,paramsRequest.toString());
					CCustomerData.ros.removeWhiteList(writer,params,thisUser);				
				} else if(action.equals("Flush Whitelist")&&thisUser.hasRole("Settings, Black/White Lists")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Black/White Lists",action,paramsRequest.toString());
					CCustomerData.ros.flushWhiteList(writer,params,thisUser);				
				} else if(action.equals("Add GEO To IPs")&&thisUser.hasRole("Settings, GEOIP")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, GEOIP",action,paramsRequest.toString());
					// GeoIP entries are updated and removed through the GeoIP manager with writer,
					// params and the user.
					CCustomerData.ros.geoipmanager.updateGeoIP(writer,params,thisUser);				
				} else if(action.equals("Remove GeoIP")&&thisUser.hasRole("Settings, GEOIP")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, GEOIP",action,paramsRequest.toString());
					CCustomerData.ros.geoipmanager.removeGeoIP(writer,params,thisUser);				
				} else if(action.equals("Remove Integration")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// Integrations are added, updated and removed through CCustomerData.ros, each
					// taking the user and the whole params table.
					CCustomerData.ros.removeIntegration(thisUser,params);				
				} else if(action.equals("Ignore Device From Threads")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// These three calls change which devices the processing threads ignore, or
					// reset those threads, all through the customer data.
					ROS.customerData.ignoreDeviceFromProcessingThread(thisUser,params);				
				} else if(action.equals("Unignore Device From Threads")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					ROS.customerData.unignoreDeviceFromProcessingThread(thisUser,params);				
				} else if(action.equals("Reset Device Threads")&&thisUser.hasRole("Settings, Global")==true) {//reset the processing queues for interface devices.
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					ROS.customerData.resetDeviceProcessingThread(thisUser,params);				
				} 
				
				else if(action.equals("Add License")&&thisUser.hasRole("Settings, Global")==true&&params.containsKey("newLicense")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					// With serverid the license goes to that server; otherwise the single-argument
					// overload is used. CDatabaseManager.defaultLicense is only the fallback for
					// newLicense, which the branch condition already requires.
					if(params.containsKey("serverid")==true) {
						ros.addLicense(thisUser,CROSUtils.getParamValue(params,"serverid",""),CROSUtils.getParamValue(params,"newLicense",CDatabaseManager.defaultLicense));
					} else {
						ros.addLicense(thisUser,CROSUtils.getParamValue(params,"newLicense",CDatabaseManager.defaultLicense));
					}
				} else if(action.equals("Update Integration")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					CCustomerData.ros.updateIntegration(thisUser,params);				
				} else if(action.equals("Add Integration")&&thisUser.hasRole("Settings, Global")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Global",action,paramsRequest.toString());
					CCustomerData.ros.addIntegration(thisUser,params);				
				} else if(action.equals("Save Shared Secret")&&thisUser.hasRole("Settings, MultiServer")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, MultiServer",action,paramsRequest.toString());
					// The cluster manager returns a screen message for each shared-secret or
					// server change, and it is shown to the user.
					thisUser.addScreenMessage(ros.clusterManager.saveShareSecret(thisUser,params));
				} else if(action.equals("Add New Cluster Server")&&thisUser.hasRole("Settings, MultiServer")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, MultiServer",action,paramsRequest.toString());
					thisUser.addScreenMessage(ros.clusterManager.addNewClusterServer(thisUser,params));
				} else if(action.equals("Remove Cluster Server")&&thisUser.hasRole("Settings, MultiServer")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, MultiServer",action,paramsRequest.toString());
					thisUser.addScreenMessage(ros.clusterManager.removeClusterServer(thisUser,params));
				}  else if(action.equals("addnewobjecttoprofiler")&&thisUser.hasRole("Settings, Profiling")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
					// A new profile object is built from the params and, if profilerid names a
					// profiler, added to it as an entry profile and saved. profilerid 1, which is
					// also the fallback when it is absent, counts as no profiler; the object then
					// stays unattached and only a warning is logged.
					CProfileBase pb=ROS.customerData.addProfileObject(thisUser,params);
					if(pb!=null) {
						log.warn(pb);
						if(CROSUtils.getParamValueInt(params,"profilerid",1)!=1) {
							CProfiler profiler=ROS.customerData.getProfiler(CROSUtils.getParamValueInt(params, "profilerid", 1));
							if(profiler!=null) {
								profiler.addEntryProfile(pb);
								profiler.save();
							} else {
								log.warn("profiler is null");
							}
						} else {
							log.warn("No profilerid "+CROSUtils.getParamValueInt(params,"profilerid",1));
						}
					} else {
						log.warn("pb==null");
					}
				} else if(action.equals("addnewobjecttoprofile")&&thisUser.hasRole("Settings, Profiling")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					// Same flow as above, except that the new object becomes an allowed profile of
					// the profiler instead of an entry profile.
					CProfileBase pb=ROS.customerData.addProfileObject(thisUser,params);
					if(pb!=null) {
						log.warn(pb);
						if(CROSUtils.getParamValueInt(params,"profilerid",1)!=1) {
							CProfiler profiler=ROS.customerData.getProfiler(CROSUtils.getParamValueInt(params, "profilerid", 1));
							if(profiler!=null) {
								profiler.addAllowedProfile(pb);
								profiler.save();
							} else {
								log.warn("profiler is null");
							}
						} else {
							log.warn("No profilerid "+CROSUtils.getParamValueInt(params,"profilerid",1));
						}
					} else {
						log.warn("pb==null");
					}
				}   else if(action.equals("Add Distributer")&&thisUser.hasRole("Settings, Global")==true) {
					// A distributer is queried with a name, a server URL and extra parameters, and
					// all three must be present; no audit row is written.
					if(params.containsKey("serverurl")==true&&params.containsKey("name")==true&&params.containsKey("additionalparams")==true) {
						ros.queryDistributer(thisUser,CROSUtils.getParamValue(params, "name", ""),CROSUtils.getParamValue(params, "serverurl", ""),CROSUtils.getParamValue(params, "additionalparams", ""));
					} else {
						log.warn("Not enough parameters");
					}
				} else if(action.equals("Remove Traffic Group")&&thisUser.hasRole("Settings, Profiling")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource,"Settings, Profiling",action,paramsRequest.toString());
					if(params.containsKey("tgid")) {
						// A traffic group is removed by its tgid, which falls back to 0.
						ros.removeTrafficGroup(CROSUtils.getParamValueInt(params, "tgid", 0));
					} else {
						log.warn("Not enough parameters");
					}
				} else if(action.equals("Save Interface Alarm Profile Settings")&&thisUser.hasRole("Settings, Alerting")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Alerting",action,paramsRequest.toString());
					if(params.containsKey("interfaceAlertSetting")==true) {
						// The profile id falls back to 1. The four latch values are stored as
						// integers, each falling back to 1, and the name falls back to the
						// profile's id. Only keys that are present change, and the profile is
						// saved once at the end.
						CInterfaceAlarmSetting ias=ros.interfaceAlarmSettings.get(CROSUtils.getParamValueInt(params, "interfaceAlertSetting", 1));
						if(ias!=null) {
							String[] vars=new String[] {"latchAlarmThreshold","latchClearThreshold","latchClearValue","latchAlarmValue"};
							for(String s:vars) {
								if(params.containsKey(s)==true) {
									ias.settings.put(s, CROSUtils.getParamValueInt(params,s,1));
								}							
							}
							if(params.containsKey("recipient")==true) {
								ias.settings.put("recipient", CROSUtils.getParamValue(params, "recipient", ""));									
							}
							if(params.containsKey("name")==true) {
								ias.settings.put("name", CROSUtils.getParamValue(params, "name", ""+ias.getId()));									
							}
							ias.save();
						} else {
							log.warn("No sucha interface alarm profile "+CROSUtils.getParamValue(params, "interfaceAlertSetting", ""));
						}
					} else {
						log.warn("Not enough parameters");
					}
				} else if(action.equals("Update Interface Alarm Profile Settings")&&thisUser.hasRole("Settings, Alerting")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Alerting",action,paramsRequest.toString());
					if(params.containsKey("interfaceAlertSetting")==true&&params.containsKey("dif")==true) {
						// Each dif value must be exactly device_ifindex: "rtr1_7" gives device
						// "rtr1" and ifindex 7, while "rtr_1_7" splits into three parts and is
						// logged as no such dif. The alarm profile id falls back to 1.
						for(String a:CROSUtils.getParams(params,"dif")) {
							String[] d=a.split("_");
							if(d.length==2) {
								ros.addInterfaceAlertingProfileToDif(CROSUtils.getParamValueInt(params, "interfaceAlertSetting", 1),d[0],Integer.parseInt(d[1]));
							} else {
								log.warn("No such dif");
							}
						}
					} else {
						log.warn("Not enough parameters");
					}
				}  else if(action.equals("Remove Interface Alarm Profile Settings")&&thisUser.hasRole("Settings, Alerting")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Alerting",action,paramsRequest.toString());
					if(params.containsKey("interfaceAlertSetting")==true&&params.containsKey("dif")==true) {
						// Removal parses dif values the same way as the update above, one call for
						// each value.
						for(String a:CROSUtils.getParams(params,"dif")) {
							String[] d=a.split("_");
							if(d.length==2) {
								ros.removeInterfaceAlertingProfileToDif(CROSUtils.getParamValueInt(params, "interfaceAlertSetting", 1),d[0],Integer.parseInt(d[1]));
							} else {
								log.warn("No such dif");
							}
						}
					} else {
						log.warn("Not enough parameters");
					}
				} else if(action.equals("Remove Interface Alarm Profile")&&thisUser.hasRole("Settings, Alerting")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Alerting",action,paramsRequest.toString());
					if(params.containsKey("interfaceAlertSetting")==true) {
						// If the profile id is not in ros.interfaceAlarmSettings, nothing is
						// removed and no warning is logged.
						CInterfaceAlarmSetting ias=ros.interfaceAlarmSettings.get(CROSUtils.getParamValueInt(params, "interfaceAlertSetting", 1));
						if(ias!=null) {
							ias.remove();
						}
						ias=null;
					} else {
						log.warn("Not enough parameters");
					}
				}else if(action.equals("Add Traffic Group Bulk")&&thisUser.hasRole("Settings, Profiling")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					if(params.containsKey("tgbulk")==true) {
						// The bulk text is passed whole to ros.addTrafficGroupBulk, which does its
						// own parsing.
						ros.addTrafficGroupBulk(thisUser,CROSUtils.getParamValue(params, "tgbulk",""));
					} else {
						log.warn("Not enough parameters");
					}
				}  else if(action.equals("Add Device To Traffic Group")&&thisUser.hasRole("Settings, Profiling")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					if(params.containsKey("tgid")==true&&params.containsKey("tgdevice")==true) {
						// A device joins a traffic group by tgid and device key; tgdeviceifindex
						// falls back to -1 when it is not sent.
						ros.addDevicetoTrafficGroup(thisUser,CROSUtils.getParamValueInt(params, "tgid",0),CROSUtils.getParamValue(params,"tgdevice",""),CROSUtils.getParamValueInt(params,"tgdeviceifindex",-1));
					} else {
						log.warn("Not enough parameters");
					}
				} else 	if(action.equals("Add Traffic Group")&&thisUser.hasRole("Settings, Profiling")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					if(params.containsKey("tgname")==true&&params.containsKey("tgdesc")==true&&params.containsKey("tgstart")==true&&params.containsKey("tgend")==true) {
						if(CROSUtils.isIP(CROSUtils.getParamValue(params, "tgstart", ""))&&CROSUtils.isIP(CROSUtils.getParamValue(params, "tgend", ""))) {
							if(!CROSUtils.getParamValue(params, "tgstart", "").equals("0.0.0.0")&&!CROSUtils.getParamValue(params, "tgend", "").equals("0.0.0.0")) {
								if(params.containsKey("tgdevices")==true) {
									ros.addTrafficGroupFromUI(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValue(params, "tgname", ""),
											                                                                     CROSUtils.getParamValue(params, "tgdesc", ""),
											                                                                     CROSUtils.inet_atob(CROSUtils.getParamValue(params, "tgstart", "")),
											                                                                     CROSUtils.inet_atob(CROSUtils.getParamValue(params, "tgend", "")),
											                                                                     false,
											                                                                     CROSUtils.getParams(params,"tgdevices"),
											                                                                     CROSUtils.getTruth(CROSUtils.getParamValue(params, "natted", "false")));					
								} else {
									ros.addTrafficGroupFromUI(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValue(params, "tgname", ""),
											                                                                     CROSUtils.getParamValue(params, "tgdesc", ""),
											                                                                     CROSUtils.inet_atob(CROSUtils.getParamValue(params, "tgstart", "")),
											                                                                     CROSUtils.inet_atob(CROSUtils.getParamValue(params, "tgend", "")),
											                                                                     false,
											                                                                     null,
											                                                                     CROSUtils.getTruth(CROSUtils.getParamValue(params, "natted", "false")));					
								}					
							} else {
								log.warn("Address cant be used start:"+CROSUtils.getParamValue(params, "tgstart", "")+" end:"+CROSUtils.getParamValue(params, "tgend", ""));
							}
						} else {
							log.warn("Not an ip address start:"+CROSUtils.getParamValue(params, "tgstart", "")+" end:"+CROSUtils.getParamValue(params, "tgend", ""));
						}
					} else {
						log.warn("Not enough parameters");
					}
				} else 	if(action.equals("Remove IP Range From Site")&&thisUser.hasRole("Settings, Profiling")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					if(params.containsKey("tgid")==true&&params.containsKey("startip")==true&&params.containsKey("endip")==true&&CROSUtils.getParamValueInt(params, "tgid",0)!=0) {
						if(CROSUtils.isIP(CROSUtils.getParamValue(params, "startip", ""))&&CROSUtils.isIP(CROSUtils.getParamValue(params, "endip", ""))) {
							if(!CROSUtils.getParamValue(params, "startip", "").equals("0.0.0.0")&&!CROSUtils.getParamValue(params, "endip", "").equals("0.0.0.0")) {
								ros.removeTrafficGroupEntryFromUI(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValueInt(params, "tgid",0),CROSUtils.inet_atob(CROSUtils.getParamValue(params, "startip", "")),CROSUtils.inet_atob(CROSUtils.getParamValue(params, "endip", "")));
							}
						} else {
							log.warn("Not an ip address start:"+CROSUtils.getParamValue(params, "startip", "")+" end:"+CROSUtils.getParamValue(params, "endip", ""));
						}
					} else {
						log.warn("Not enough parameters");
					}
				} else if(action.equals("removeTGInterface")) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					if(params.containsKey("tgid")==true&&params.containsKey("tgdevices")==true) {
						// An interface is removed from a traffic group by tgid and the tgdevices
						// text.
						ros.removeTrafficGroupInterface(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValueInt(params, "tgid",0),CROSUtils.getParamValue(params, "tgdevices", ""));
					}
				} else if(action.equals("Add IP Range To Site")&&thisUser.hasRole("Settings, Profiling")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					// Unlike removal, the addresses are passed as text and are not checked or
					// converted here.
					if(params.containsKey("tgid")==true&&params.containsKey("startip")==true&&params.containsKey("endip")==true) {
						ros.addIPRangetoSite(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValueInt(params, "tgid",0),CROSUtils.getParamValue(params, "startip", ""),CROSUtils.getParamValue(params, "endip", ""));
					} else {
						log.warn("Not enough parameters");
					}
				} else if(action.equals("Update Traffic Group")&&thisUser.hasRole("Settings, Profiling")==true) {
					ros.databaseManager.addUserEvent(thisUser,requestSource, "Settings, Profiling",action,paramsRequest.toString());
					// Only the first matching update is applied: description, then the natted
					// flag, then a device.
					if(params.containsKey("tgid")==true&&params.containsKey("tgdesc")==true) {
						ros.updateTrafficGroupDescription(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValueInt(params, "tgid",0),CROSUtils.getParamValue(params,"tgdesc",""));
					} else 	if(params.containsKey("tgid")==true&&params.containsKey("natted")==true) {
						ros.updateTrafficGroupNatted(System.currentTimeMillis(),thisUser.email,CROSUtils.getParamValueInt(params, "tgid",0),CROSUtils.getTruth(CROSUtils.getParamValue(params,"natted","false")));
					} else 	if(params.containsKey("tgid")==true&&params.containsKey("tgdevices")==true) {
						CTrafficGroup tg=ROS.masterTrafficGroups.getTrafficGroupByID(CROSUtils.getParamValueInt(params, "tgid",0));
						if(tg!=null) {
							// A value with an underscore is split into device and ifindex, so
							// "sw1_3" adds device "sw1" with ifindex 3. A value without one, such
							// as "sw1", adds the device with -1. An unknown tgid or an empty value
							// adds nothing.
							String dif=CROSUtils.getParamValue(params,"tgdevices","");
							if(!dif.isEmpty()) {
								if(dif.contains("_")) {
									String[] s=dif.split("_");
									tg.addDevice(s[0],Integer.parseInt(s[1]),ros);
								} else {
									tg.addDevice(dif,-1,ros);
								}
							}
						}
					} else {
						log.warn("Not enough parameters");
					}
				} else {
					// Actions that an earlier chain handled without returning also end up here,
					// for example "Add Server Subnet", so this warning can appear for a request
					// that did take effect.
					log.warn("Unknown action:"+action);
				}
			} else {
				// Reached only when thisUser is null; the warning logs that null user.
				log.warn("Not admin:"+thisUser);
			}
		}
		// The subaction value is read once every action chain has finished.
		String subaction=CROSUtils.getParamValue(params, "subaction", "");
		if(subaction.length()>0) {
		}
	}

	/**
	 * Stores each uploaded file part as an image named after nameToSave in the ipviewer images
	 * folder under the resource location. Form fields are skipped, and each file part gets its own
	 * try, so one failure is logged and written to the reply without stopping the rest. A failure
	 * to parse the request as a whole is only logged.
	 */
	private void uploadIPViewerIcon(PrintWriter writer, HttpServletRequest request, HttpServletResponse response, CUser thisUser, String nameToSave) {
		log.warn("uploadIPViewerIcon thisUser:"+thisUser);
		// Parts up to maxmem bytes are kept in memory and larger ones go to the repository
		// directory. maxRequestSize caps the whole request at 200000 bytes; a larger upload makes
		// parseRequest throw, and the outer catch logs it.
		int maxmem=200000;
		String tempDir="/";
		int maxRequestSize=200000;//file size
		try {
			DiskFileItemFactory factory = new DiskFileItemFactory();
 
	        factory.setSizeThreshold(maxmem);
	        factory.setRepository(new File(tempDir));
	 
	        // Create a new file upload handler
	        ServletFileUpload upload = new ServletFileUpload(factory);
	        upload.setSizeMax( maxRequestSize );
	 
	        List items = upload.parseRequest(request);
	        Iterator iter = items.iterator();
	        while (iter.hasNext()) {
	            FileItem item = (FileItem) iter.next();
	 
	            if (item.isFormField()) {
	                continue;
	            }
	            try {
	            	if(item.isFormField()==false) {
	            		String fieldName=item.getFieldName();
	            		String name=item.getName();
	            		String contentType=item.getContentType();
	            		boolean isInMemory=item.isInMemory();
	            		long size= item.getSize();

	            		// The extension is the text after the last dot of the client file name.
	            		// "logo.final.png" with nameToSave "router" becomes "router.png". A name
	            		// without a dot keeps the client name and then fails the extension check.
	            		String[] s=name.split("\\.");
	            		if(s.length>1) {
	            			name=new File(nameToSave).getName()+"."+s[s.length-1];
	            		} 
	            		// new File(...).getName() keeps only the last path part, so directory
	            		// parts in nameToSave or in the client name are dropped: "a/b/x.png"
	            		// becomes "x.png".
	            		name=new File(name).getName();
	            		// The name is lower-cased only for the check, and the pattern must match
	            		// the whole name, so "router.PNG" passes but is stored with its original
	            		// case.
	            		if(!name.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|bmp|ico|svg)")) {
	            			writer.println("Unsupported file type");
	            			continue;
	            		}
	            		// The target folder is built from resourceLocation. An existing file with
	            		// the same name is the target of the write.
	            		File storeFile = new File(ros.runningargs.get("resourceLocation")+File.separator+"webapps"+File.separator+"static"+File.separator+"ipviewer"+File.separator+"images"+File.separator+name);
	            		log.warn("uploadIPViewerIcon: fieldName:"+fieldName+" name:"+name+" nameToSave:"+nameToSave+" size:"+size+" contentType:"+contentType+" isInMemory:"+isInMemory);

	            		item.write(storeFile);		                    
	            		// The success text is set as a request attribute, not written to writer,
	            		// so only a page that reads the attribute shows it.
	            		request.setAttribute("message", "File "+ name
	            		                                       + " has uploaded successfully!");
	            	}
	            } catch (Exception e) {
	            	log.warn(e,e.fillInStackTrace());
	            	writer.println(e);
	            }         
	        }
	    } catch (Exception e) {
	    	log.warn(e,e.fillInStackTrace());
	    }
	}
	
	/**
	 * Parses a multipart request with the same 200000-byte memory and request limits as the icon
	 * upload and hands each file part to processCertificate. A request that cannot be parsed, for
	 * example one over the size limit, is only logged.
	 */
	private void uploadCertificate(PrintWriter writer, HttpServletRequest request, HttpServletResponse response, CUser thisUser) {
		log.warn("uploadCertificate thisUser:"+thisUser);
		int maxmem=200000;
		String tempDir="/";
		int maxRequestSize=200000;//file size
		try {
			DiskFileItemFactory factory = new DiskFileItemFactory();
 
	        factory.setSizeThreshold(maxmem);
	        factory.setRepository(new File(tempDir));
	 
	        // Create a new file upload handler
	        ServletFileUpload upload = new ServletFileUpload(factory);
	        upload.setSizeMax( maxRequestSize );
	 
	        List items = upload.parseRequest(request);
	        Iterator iter = items.iterator();
	        while (iter.hasNext()) {
	            FileItem item = (FileItem) iter.next();
	 
	            if (item.isFormField()) {
	                continue;
	            }
	            processCertificate(item,writer);
	        }
	    } catch (Exception e) {
	    	log.warn(e,e.fillInStackTrace());
	    }
	}
	
	/**
	 * Reads one X.509 certificate from an uploaded part and adds it as a trusted entry to customer
	 * 0's keystore, which is then saved. Any failure, such as a part that is not a certificate, is
	 * logged and the exception text is written to the reply.
	 */
	private void processCertificate(FileItem item,PrintWriter writer) {
        try {
	        	if(item.isFormField()==false) {
                	String fieldName=item.getFieldName();
                    String name=item.getName();
                    String contentType=item.getContentType();
                    boolean isInMemory=item.isInMemory();
                    long size= item.getSize();
                 	log.warn("Loading Certificate: fieldName:"+fieldName+" name:"+name+" size:"+size+" contentType:"+contentType+" isInMemory:"+isInMemory);
                 	// The X509 factory reads a single certificate from the stream;
                 	// generateCertificate throws if the bytes do not form one.
                 	CertificateFactory fac=CertificateFactory.getInstance("X509");
                 	X509Certificate c=(X509Certificate)fac.generateCertificate(item.getInputStream());
                 	log.debug(c);
                 	log.debug(c.getPublicKey());
                 	log.debug(c.getBasicConstraints());
                 	log.debug(c.getIssuerX500Principal());
                 	KeyStore ks=ros.getCustomer(0).getKeyStore();
                 	// The alias is the issuer's distinguished name followed by " Key:" and the
                 	// current date from CROSUtils.getDate. Two uploads from the same issuer get
                 	// different aliases only if getDate gives different text for their times, and
                 	// an equal alias replaces the earlier certificate.
                 	ks.setCertificateEntry(c.getIssuerX500Principal()+" Key:"+CROSUtils.getDate(System.currentTimeMillis()),c);
                 	// The keystore fetched above is changed in memory, so saveKeyStore is what
                 	// makes the new entry last.
                 	ros.getCustomer(0).saveKeyStore(ks);
                }
        } catch (Exception e) {
        	log.warn(e,e.fillInStackTrace());
            writer.println(e);
        }   
	}

	/**
	 * Creates one profile object by building the same kind of parameter table a form would send:
	 * the name, the description, and one criterion key, such as profileObjectMACSrc, holding
	 * value. The object is added to the user's customer, and the result of addProfileObject is
	 * returned; the wizards read its id.
	 */
	private CProfileBase addProfiler(String name, String description, String type, String value, CUser thisUser) {
		Hashtable h=new Hashtable();
		h.put("profileObjectName",name);
		h.put("profileObjectDescr",description);
		h.put(type,value);
		log.debug("Adding "+type+" "+value+" to "+name);
		return ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser,h);
	}
	
	/**
	 * Builds a profiler and its profile objects in one step for the two wizard actions. Each
	 * wizard checks the Settings, Profiling role and its required keys itself, and only logs a
	 * warning on failure. Objects are created before the profiler, since the profiler settings
	 * refer to their ids.
	 */
	private void processWizards(String action, Hashtable params, CUser thisUser) {
		switch(action) {
			case "wizardProfilerHost":
				if(thisUser.hasRole("Settings, Profiling")) {
					// The host wizard runs only when CROSUtils.hashtableHasKeys accepts all four
					// listed keys; otherwise it logs a warning.
					if(CROSUtils.hashtableHasKeys(params, new String[]{"profilerName","profilerDescription","clientEntries","appidAllowed"})) {
						long time=System.currentTimeMillis();
						String name=CROSUtils.getParamValue(params,"profilerName","profiler");
						String description=CROSUtils.getParamValue(params,"profilerDescription","");
						// The current milliseconds are appended, for example "web" becomes "web_"
						// followed by that count, so running the wizard twice with one name gives
						// two distinct profilers and object names.
						name=name+"_"+time;
						// Both values are cast to String[], so they must arrive as multi-valued
						// parameters, even when only one entry is sent.
						String[] appidAllowed=(String[])params.get("appidAllowed");	
						String[] clientEntries=(String[])params.get("clientEntries");	
						HashSet profilerclientEntries=new HashSet();
						Hashtable profilersettings=new Hashtable();
						profilersettings.put("profilername",name);
						profilersettings.put("profilerdescription",description);
						// alertExit is set to 1 in the settings for both wizards. The allowed
						// AppIDs become one profile object whose value is the array joined by
						// CROSUtils.arrayToString.
						profilersettings.put("alertExit",1);
						//appid objects
						CProfileBase ap=addProfiler(name+" allowed AppIDs",description,"profileObjectAppID",CROSUtils.arrayToString(appidAllowed),thisUser);
						log.debug("wizard add appid entries for profilerappidAllowed, added "+appidAllowed.length+" CProfile:"+ap.id);
						// Clients holds one created object id per client entry, in the order sent,
						// and becomes the profiler's entry list.
						String[] Clients=new String[clientEntries.length];//can be MAC or IP
						for(int i=0;i<clientEntries.length;i++) {
							String s=clientEntries[i];
							// An entry counts as a MAC if the whole string, the text before the
							// first '-', or the text before the first ',' passes isMACAddress, and
							// it becomes a source MAC object. Anything else becomes a source
							// address object.
							if(CROSUtils.isMACAddress(s)||CROSUtils.isMACAddress(s.split("-")[0])||CROSUtils.isMACAddress(s.split(",")[0])) {
								CProfileBase p=addProfiler(name+" MAC "+s,description,"profileObjectMACSrc",s,thisUser);
								Clients[i]=p.id+"";
								profilerclientEntries.add(p);
								log.debug("wizard has "+profilerclientEntries.size()+" entries for profileObjectMACSrc, added "+s+" CProfile:"+p.id);
							} else {
								CProfileBase p=addProfiler(name+" IP "+s,description,"profileObjectAddSrc",s,thisUser);
								Clients[i]=p.id+"";
								profilerclientEntries.add(p);
								log.debug("wizard has "+profilerclientEntries.size()+" entries for profileObjectAddSrc, added "+s+" CProfile:"+p.id);
							}
						}
						//client objects
						profilersettings.put("profilerallowed",new String[]{ap.id+""});
						// The host profiler uses each client object as an entry and the single
						// AppID object as the allowed list.
						profilersettings.put("profilerentry",Clients);
						ros.getCustomer(thisUser.getCustomerID()).addProfiler(profilersettings);
					} else {
						log.warn("Not enough params "+thisUser+" "+action);
					}
				} else {
					log.warn("user doesn't have access rights "+thisUser+" "+action);
				}
				break;
			case "wizardProfilerService":
				if(thisUser.hasRole("Settings, Profiling")) {
					// The service wizard needs five keys, including the server list, and builds a
					// two-level structure. The client objects are joined by OR, that OR object is
					// joined by AND with the AppID object to form the single entry, and the server
					// objects become the allowed list.
					if(CROSUtils.hashtableHasKeys(params, new String[]{"profilerName","profilerDescription","appidEntries","clientEntries","serverAllowed"})) {
						long time=System.currentTimeMillis();
						String name=CROSUtils.getParamValue(params,"profilerName","profiler");
						String description=CROSUtils.getParamValue(params,"profilerDescription","");
						name=name+"_"+time;
						String[] clientEntries=(String[])params.get("clientEntries");	
						String[] serverAllowed=(String[])params.get("serverAllowed");
						HashSet profilerclientEntries=new HashSet();
						HashSet profilerserverAllowed=new HashSet();
						Hashtable profilersettings=new Hashtable();
						profilersettings.put("profilername",name);
						profilersettings.put("profilerdescription",description);
						profilersettings.put("alertExit",1);
						//appid objects
						CProfileBase tpappid=addProfiler(name+" allowed AppIDs",description,"profileObjectAppID",CROSUtils.arrayToString((String[])params.get("appidEntries")),thisUser);
						//client objects: combine with APPID and specify dif src
						Hashtable h=new Hashtable();
						// The client objects are made with the same MAC-or-address test as the
						// host wizard, as source objects.
						String[] Clients=new String[clientEntries.length];//can be MAC or IP
						for(int i=0;i<clientEntries.length;i++) {
							String s=clientEntries[i];
							if(CROSUtils.isMACAddress(s)||CROSUtils.isMACAddress(s.split("-")[0])||CROSUtils.isMACAddress(s.split(",")[0])) {//if MAC
								CProfileBase p=addProfiler(name+" MAC "+s,description,"profileObjectMACSrc",s,thisUser);
								Clients[i]=p.id+"";
								profilerclientEntries.add(p);
								log.debug("wizard has "+profilerclientEntries.size()+" entries for clientEntries profileObjectMACSrc, added "+s+" CProfile:"+p.id);
							} else {
								CProfileBase p=addProfiler(name+" IP "+s,description,"profileObjectAddSrc",s,thisUser);
								Clients[i]=p.id+"";
								profilerclientEntries.add(p);
								log.debug("wizard has "+profilerclientEntries.size()+" entries for clientEntries profileObjectAddSrc, added "+s+" CProfile:"+p.id);
							}
						}
						// The OR object lists the client object ids under
						// profileObjectSubObjectOR, so matching any one client satisfies it.
						h=new Hashtable();
						h.put("profileObjectName",name+" allowed clients");
						h.put("profileObjectDescr",description);
						h.put("profileObjectSubObjectOR",Clients);
						CProfileBase tpclients=ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser,h);
						//server objects
						String[] Servers=new String[serverAllowed.length];//can be MAC or IP
						// Servers use the same test but become destination MAC or destination
						// address objects, so they describe the far end of a flow.
						for(int i=0;i<serverAllowed.length;i++) {
							String s=serverAllowed[i];
							if(CROSUtils.isMACAddress(s)||CROSUtils.isMACAddress(s.split("-")[0])||CROSUtils.isMACAddress(s.split(",")[0])) {//if MAC
								CProfileBase p=addProfiler(name+" MAC "+s,description,"profileObjectMACDst",s,thisUser);
								Servers[i]=p.id+"";
								profilerserverAllowed.add(p);
								log.debug("wizard has "+profilerserverAllowed.size()+" entries for serverAllowed profileObjectMACDst, added "+s+" CProfile:"+p.id);
							} else {
								CProfileBase p=addProfiler(name+" IP "+s,description,"profileObjectAddDst",s,thisUser);
								Servers[i]=p.id+"";
								profilerserverAllowed.add(p);
								log.debug("wizard has "+profilerserverAllowed.size()+" entries for serverAllowed profileObjectAddDst, added "+s+" CProfile:"+p.id);
							}
						}
						h=new Hashtable();
						h.put("profileObjectName",name+" entry");
						h.put("profileObjectDescr",description);
						// The entry object ANDs the clients OR object with the AppID object by id.
						h.put("profileObjectSubObjectAND",new String[] {tpclients.id+"",tpappid.id+""});
						CProfileBase p=ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser,h);
						//profile
						profilersettings.put("profilerallowed",Servers);
						// The profiler's entry is that single AND object, and its allowed list is
						// the server object ids.
						profilersettings.put("profilerentry",new String[] {p.id+""});
						ros.getCustomer(thisUser.getCustomerID()).addProfiler(profilersettings);
					} else {
						log.warn("Not enough params "+thisUser+" "+action);
					}
				} else {
					log.warn("user doesn't have access rights "+thisUser+" "+action);
				}
				break;
			// Any other name starting with "wizard" ends here; it is only logged, and no object is
			// created.
			default:
				log.warn("Unknown wizard action: "+action+" "+thisUser);
				break;
		}
	}

	

}
