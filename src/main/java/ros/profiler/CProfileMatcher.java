package ros.profiler;

import ros.servers.CFlowRecord;

/**
 * Matches nothing by itself; the result only reflects negate.
 */
public class CProfileMatcher extends CProfileBase {

    public CProfileMatcher(int id, int type, String name, String description, boolean negate) {
        super(id, type, name, description, negate, "");
    }

    @Override
    public void updateValue() {
    }

    @Override
    public boolean match(CFlowRecord flowRecord) {
        // Placeholder matcher: it returns true only when negate is set.
        return false ^ negate;
    }

}
