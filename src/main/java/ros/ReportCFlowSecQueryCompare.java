/*
 * Orders CFlowSecQuery objects alphabetically by name, e.g. for sorting lists.
 */
package ros;

import java.util.Comparator;

class ReportCFlowSecQueryCompare implements Comparator<CFlowSecQuery> {

    @Override
    public int compare(CFlowSecQuery o1, CFlowSecQuery o2) {
        return o1.getName().compareTo(o2.getName());
    }

}
