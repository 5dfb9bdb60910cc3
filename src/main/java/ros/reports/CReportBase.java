/*
 * Declares an empty package-private class with no fields or methods.
 */
package ros.reports;

class CReportBase {

}
