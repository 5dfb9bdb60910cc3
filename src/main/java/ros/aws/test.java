/*
 * Holds only a logger and an empty main method that does nothing when run.
 */
package ros.aws;

import org.apache.log4j.Logger;

public class test {

    private final static Logger log = Logger.getLogger("test");

    public static void main(String[] args) {
    }
}
