/*
 * Empty base class whose only member is a package-private no-argument constructor.
 */
package ros;

class CDashboardSourceReportsBase {

	CDashboardSourceReportsBase() {}

}
