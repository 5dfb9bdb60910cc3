/*
 * Orders report definitions by display name using String.compareTo, which is case-sensitive.
 */
package ros;

import java.util.Comparator;

import ros.reports.CReportDefinition;

class ReportDefitintionCompare implements Comparator<CReportDefinition> {

    @Override
    public int compare(CReportDefinition o1, CReportDefinition o2) {
        return o1.getDisplayName().compareTo(o2.getDisplayName());
    }

}
