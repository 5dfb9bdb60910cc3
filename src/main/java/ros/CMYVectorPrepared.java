/*
 * Pairs an SQL statement with its positional parameter values.
 */
package ros;

class CMYVectorPrepared {

    public String sql;
    public Object[] prep;

    public CMYVectorPrepared(String sql, Object[] prep) {
        this.sql = sql;
        this.prep = prep;
    }
}
