/*
 * Empty abstract base that the package's hash summary classes extend; it declares no members.
 */
package dordefen;

public abstract class CHashSummary {
}
