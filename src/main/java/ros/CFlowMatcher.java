/*
 * Holds one flow's start time, ports, protocol, flags and both addresses, which default to zero.
 */
package ros;

import java.math.BigInteger;

class CFlowMatcher {

    long starttime;
    int srcport;
    int dstport;
    int proto;
    int flags;
    BigInteger srcadd=BigInteger.ZERO;
    BigInteger dstadd=BigInteger.ZERO;
    
}
