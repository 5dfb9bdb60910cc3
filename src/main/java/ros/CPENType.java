/*
 * Describes one flow-record field type. update turns a configured type name into a decoder kind
 * and adds "Meta" to the storage column list. addMeta then uses that decoder to read one field out
 * of a raw record buffer and puts the value into a JSON object. The key is built from the third
 * and fourth entries of the field descriptor, and the second entry is the byte length, with 65535
 * meaning variable length. The constructor runs update, and with an unrecognised type the decoder
 * stays UNKNOWN, so addMeta writes nothing for that field.
 */
package ros;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CNetFlowTemplate;
import ros.servers.CNetflowIPFIX;

public class CPENType {

    private static final Logger log = Logger.getLogger("CPENType");

    public String getDisplay() {
        return display;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public int getLength() {
        return length;
    }

    public boolean isDecode() {
        return decode;
    }

    public String getType() {
        return type;
    }

    public String getStorageField() {
        return storageField;
    }

    public String display;
    public String description;
    int id;
    int length;
    boolean decode = false;
    String type;
    String storageField = "";
    /**
     * Chosen by update from the type name; UNKNOWN matches no case in addMeta, so a field with
     * this value is never decoded.
     */
    CPEN.decoderType decoder = CPEN.decoderType.UNKNOWN;

    /**
     * Passes every field except id to update, so construction and later edits set the decoder and
     * storage list the same way.
     */
    public CPENType(int id, String display, String type, String description, String storageField) {
        this.id = id;
        this.update(display, type, description, storageField );

    }

    /**
     * Appends the Meta column to the storage list: "" becomes "Meta" and "Flows" becomes
     * "Flows,Meta".
     */
    void setStorage() {
        if(!storageField.isEmpty())
            storageField = storageField+",";
        storageField = storageField+"Meta";
    }
    /**
     * storageField is reset from the argument before setStorage runs, so repeated calls don't
     * stack extra ",Meta" suffixes. Matching ignores case through toLowerCase, and type must not
     * be null. A type outside the listed aliases leaves the decoder as it was and keeps
     * storageField without the Meta suffix.
     */
    final void update(String display, String type, String description, String storageField ) {
        this.display = display;
        this.type = type;
        this.description = description;
        this.storageField = storageField;
        switch (type.toLowerCase()) {
            case "string":
                setStorage();
                decoder = CPEN.decoderType.STRING;
                break;
            case "uint64":
            case "unsigned64":
            case "unsignedint64":
                setStorage();
                decoder = CPEN.decoderType.UNSIGNEDINT64;
                break;
            case "uint32":
            case "unsigned32":
            case "unsignedint32":
                setStorage();
                decoder = CPEN.decoderType.UNSIGNEDINT32;
                break;
            case "uint16":
            case "unsigned16":
            case "unsignedint16":
                setStorage();
                decoder = CPEN.decoderType.UNSIGNEDINT16;
                break;
            case "uint8":
            case "unsigned8":
            case "unsignedint8":
                setStorage();
                decoder = CPEN.decoderType.UNSIGNEDINT8;
                break;
            case "signed64":
            case "signedint64":
            case "int64":
                setStorage();
                decoder = CPEN.decoderType.INT64;
                break;
            case "signed32":
            case "signedint32":
            case "int32":
                setStorage();
                decoder = CPEN.decoderType.INT32;
                break;
            case "signed16":
            case "signedint16":
            case "int16":
                setStorage();
                decoder = CPEN.decoderType.INT16;
                break;
            case "signedint8":
            case "signed8":
            case"int8":
                setStorage();
                decoder = CPEN.decoderType.INT8;
                break;
            case "ipv4":
            case "ipv4address":
                setStorage();
                decoder = CPEN.decoderType.IPV4ADDRESS;
                break;
            case "ipv6":
            case "ipv6address":
                setStorage();
                decoder = CPEN.decoderType.IPV6ADDRESS;
                break;
            default:
                log.debug("Not adding unknown type:" + type);
                break;
        }
    }

    /**
     * flowfield needs at least four entries: index 1 is the length, and indexes 2 and 3 build the
     * JSON key. Nothing is written when the buffer, offset or length don't fit.
     */
    public void addMeta(JSONObject jso, int[] flowfield, byte[] buffer, int offset, long sequence, CDevice dev) {
        if (buffer == null || offset < 0 || offset >= buffer.length || flowfield[1] < 0)
            return;
        // A fixed-length field must fit in the bytes left after offset; with a 10-byte buffer,
        // offset 8 and length 4, 4 exceeds 2 and the field is skipped. Variable-length fields
        // bypass this check.
        if (flowfield[1] != 65535 && flowfield[1] > buffer.length - offset)
            return;
        switch (decoder) {
            case STRING: {
                if (flowfield[1] == 65535) {//Variable length
                    // A zero first byte means an empty value, so no key is added.
                    if (CROSUtils.unsignedByteToInt(buffer[offset]) >0)
                        jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CNetflowIPFIX.getVariableLengthText(buffer, offset, flowfield));
                } else {
                    // The byte at offset is read as a length prefix and capped to the bytes after
                    // it; with a 10-byte buffer, offset 2 and prefix 20, available and declared
                    // are both 7.
                    int available = buffer.length - (offset + 1);
                    int declared = Math.min(CROSUtils.unsignedByteToInt(buffer[offset]), available);
                    int strlen = CNetflowIPFIX.getNullPosition(buffer, offset + 1, declared);
                    // A result from getNullPosition outside 0..available drops the field instead
                    // of reading past the buffer.
                    if (strlen < 0 || strlen > available)
                        break;
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), new String(buffer, offset + 1, strlen).trim());
                }
                break;
            }
            case UNSIGNEDINT64:
                // The value is written only when the declared length is exactly 8 bytes; any other
                // length adds no key here.
                if (flowfield[1] == 8)
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.toLong(buffer, offset));
                break;
            case UNSIGNEDINT32:
                if (flowfield[1] == 4)
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.toUInt(buffer, offset));
                break;
            case UNSIGNEDINT16:
                if (flowfield[1] == 2)
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.toUShort(buffer, offset));
                break;
            case UNSIGNEDINT8:
                if (flowfield[1] == 1)
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.unsignedByteToInt(buffer[offset]));
            case INT64:
                if (flowfield[1] == 8)
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.toLong(buffer, offset));
                break;
            case INT32:
                if (flowfield[1] == 4)
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.toInt(buffer, offset));
                break;
            case INT16:
                if (flowfield[1] == 2)
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.toShort(buffer, offset));
                break;
            case INT8:
                if (flowfield[1] == 1)
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), (int) buffer[offset]);
                break;
            case IPV4ADDRESS: {
                // The declared number of bytes is copied and turned into a BigInteger, which is
                // then formatted as address text.
                jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.inet_btoa(new BigInteger(Arrays.copyOfRange(buffer, offset, offset + flowfield[1]))));
                break;
            }
            case IPV6ADDRESS: {
                jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.inet_btoa(new BigInteger(Arrays.copyOfRange(buffer, offset, offset + flowfield[1]))));
                break;
            }
        }
    }
}
