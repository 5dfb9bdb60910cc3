/*
 * Resolves an entry's IP to its canonical host name through InetAddress on its own thread, then
 * sets resolved even after a failure, which ends the polling loop in CDNSCache.resolveOld.
 */
package ros;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CDNSResolver implements Runnable {      
    CDNSCacheEntry entry;
    
    CDNSResolver(CDNSCacheEntry entry) {
        this.entry=entry;
    }

    @Override
    public void run() {
        try {
            InetAddress address = InetAddress.getByName(entry.ip);
            entry.name= address.getCanonicalHostName();            
        } catch (UnknownHostException ex) {
            Logger.getLogger(CDNSCacheEntry.class.getName()).log(Level.SEVERE, null, ex);
        }
        entry.resolved=true;
    }        
    
}
