/*
 * Keeps a list of syslog matchers for one source address, with lookup, replace-by-id and removal
 * by id.
 */
package ros;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CSyslogParserRules {

    private static final Logger log = Logger.getLogger("CSyslogParser");

    BigInteger srcip;
    Vector<CSyslogMatcher> matchers = new Vector<>();

    public BigInteger getSrcip() {
        return srcip;
    }

    public Vector<CSyslogMatcher> getMatchers() {
        return matchers;
    }

    /**
     * Linear scan that returns null when no matcher has the id.
     */
    public CSyslogMatcher getMatcher(int id) {
        for (CSyslogMatcher t : matchers) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    /**
     * Replacing a matcher moves it to the end of the list. The break avoids iterating the Vector
     * after it was changed.
     */
    public void add(CSyslogMatcher m) {
        for (CSyslogMatcher a : matchers) {
            if (m.id == a.id) {
                matchers.remove(a);
                break;
            }
        }
        matchers.add(m);
    }

    public boolean match() {
        for (CSyslogMatcher m : matchers) {

        }
        return false;
    }

    boolean match(BigInteger srcIP, String string) {
        return false;
    }

    /**
     * Iterator removal lets every matcher with the id be dropped in one pass.
     */
    void remove(int id) {
        Iterator<CSyslogMatcher> i = matchers.iterator();
        while (i.hasNext()) {
            CSyslogMatcher cLM = i.next();
            if (cLM.getId() == id) {
                i.remove();
            }
        }
    }
}
