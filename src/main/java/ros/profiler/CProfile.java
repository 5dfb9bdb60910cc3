/*
 * Combines child profiles with OR: match returns !negate at the first child that matches, and
 * negate when none does, including when the vector is empty. Unlike the address matchers, it never
 * changes hits or checked.
 */
package ros.profiler;

import java.util.Vector;

import org.apache.log4j.Logger;

import ros.servers.CFlowRecord;

/**
 * Matches if any of the contained profiles matches.
 */
public class CProfile extends CProfileBase {

    private static final Logger log = Logger.getLogger("CProfile");

    public CProfile(int id, int type, String name, String description, boolean negate) {
        super(id, type, name, description, negate, "");
    }

    @Override
    public void updateValue() {
    }

    Vector<CProfile> profiles = new Vector<CProfile>();

    @Override
    public boolean match(CFlowRecord flowRecord) {

        for (CProfile p : profiles) {

            if (p.match(flowRecord)) {
                return !negate;
            }

        }

        return false ^ negate;
    }
}
