/*
 * Abstract base for controllers that holds a root string and the ROS instance, and makes each
 * subclass handle a request in processActions, given the servlet objects, the customer id and the
 * logged-in user.
 */
package ros.controllers;

import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import ros.CUser;
import ros.ROS;

public abstract class CControllerBase {

    public
    String root;
    ROS ros;

    public
    CControllerBase(String root, ROS ros) {
        this.root = root;
        this.ros=ros;
    }

    abstract public void processActions(PrintWriter out, Hashtable params, HttpServletRequest request, HttpServletResponse response, PageContext pageContext, int customerid, CUser loginUser);

}
