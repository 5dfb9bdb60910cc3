package ros;

/**
 *  We are trying to find servers on the forensics traffic by counting ports.  Servers will have MANY connections to or from a port
 This class counts connections to or from a port
 *
 */
public class CServerPortCounter {

    /**
     * @return the lastseen
     */
    public long getLastseen() {
        return lastseen;
    }

    /**
     * @return the count
     */
    public long getCount() {
        return count;
    }

    /**
     * Starts at 1 because the counter is created on the first seen connection.
     */
    public long count = 1;
    public long lastseen;

    CServerPortCounter(long time) {
        lastseen = time;
    }

    void update(long now) {
        count++;
        lastseen = now;

    }
}
