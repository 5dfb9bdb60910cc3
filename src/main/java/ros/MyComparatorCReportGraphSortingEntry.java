/*
 * Orders map entries whose values are CReportGraphSortingEntry by totalsum from largest to
 * smallest.
 */
package ros;

import java.util.Comparator;
import java.util.Map;

class MyComparatorCReportGraphSortingEntry implements Comparator {

    @Override
    public int compare(Object obj1, Object obj2) {
        int result = 0;
        Map.Entry e1 = (Map.Entry) obj1;
        Map.Entry e2 = (Map.Entry) obj2;

        CReportGraphSortingEntry value1 = (CReportGraphSortingEntry) e1.getValue();
        CReportGraphSortingEntry value2 = (CReportGraphSortingEntry) e2.getValue();

        // When the sums are equal, both comparisons give 0, so equal sums tie and a sort keeps no
        // particular order between them.
        if (Long.valueOf(value2.totalsum).compareTo(value1.totalsum) == 0) {
            result = Long.valueOf(value1.totalsum).compareTo(value2.totalsum);
        } else {
            result = Long.valueOf(value2.totalsum).compareTo(value1.totalsum);
        }

        return result;
    }
}
