/*
 * Creates a PDU of the configured type for a target. For SNMPv3 targets with a context name set,
 * it copies that name into the scoped PDU.
 */
package ros;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.util.DefaultPDUFactory;

public class CKPDUFactory extends DefaultPDUFactory {

    @Override
    public PDU createPDU(Target target) {
        PDU pdu = createPDU(target, getPduType());
        if ((target.getVersion() == SnmpConstants.version3) &&
                (getContextName() != null)) {
            ((ScopedPDU) pdu).setContextName(getContextName());
        }
        return pdu;
    }
}
