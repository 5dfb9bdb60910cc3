/*
 * Bundles a datagram's source address, source port, raw bytes and a time value so they can be
 * passed around as one object.
 */
package ros.servers;

public class CReceivedPacketData
{
    int address;
    int srcport;
    byte[] buffer;
    long currentSysTime;

    public CReceivedPacketData(int address, int srcport,byte[] buffer,long currentSysTime) {
        this.address=address;
        this.srcport=srcport;
        this.buffer=buffer;
        this.currentSysTime=currentSysTime;
    }
}
