/*
 * Decodes IPFIX export packets from a device. It skips the 16-byte message header and walks the
 * sets in order. Template and options-template sets become per-device decoders, and those decoders
 * turn data records into the inherited flowRecord, which is handed to the device. Decoders are
 * keyed by template id, observation domain id and exporter source port and kept in the device's
 * v10decoders and optionsdecoders maps, so a data set can only be decoded after its template set
 * has been seen. Options data is read only to learn application id and name pairs, and decoding
 * state sits in instance fields that each packet overwrites.
 */
package ros.servers;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ros.CDevice;
import ros.CPENManager;
import ros.CROSUtils;
import ros.ROS;

/**
 * flowRecord, ignored, dosave, reverse, reversebytes and modderid are not declared in this class
 * and come from the parent; the decoders below read and write them for every record.
 */
public class CNetflowIPFIX extends CNetflow {
    
    /**
     * Companion NSEL decoder, built with the same modderid and ROS instance as this decoder.
     */
    CNetflowNSEL NSEL;
    CNetflowIPFIX(int id,ROS ross) {
        super(id,ross,10);
        NSEL=new CNetflowNSEL(modderid,ross);
    }
    
    private static final Logger log = Logger.getLogger("CNetflowIPFIX");
    
    /**
     * Scratch state for the packet being decoded; each call to process overwrites these, so their
     * values only hold during one packet. count is also reset and incremented by the template and
     * data decoders that process calls, and end is set by both record decoders.
     */
    int offlocal;
    int count;
    long storeTime;
    float loops;
    int flowCount;
    long uptime;
    long sequence;
    long sourceid;
    long exporttime;
    int pos;
    long unix_secs;
    int packetlength;
    int flowsetid;
    int flowlen;
    long flowtemplatekey;
    int end;
    long bytesReverse;
    /**
     * Temporaries reused across the switch branches of decodeFlowDataIPFIX; s holds the two parts
     * of a domain and user name split on a backslash.
     */
    String[] s;
    String temp;
    long endTime;
    long templ;
    int tempi;
    
    /**
     * Reads the export time from offset 4 (seconds, scaled here to milliseconds), the sequence
     * number from offset 8 and the observation domain id from offset 12 of the IPFIX message
     * header, then decodes sets from offset 16 onward. Any exception, such as a read past the end
     * of a truncated buffer, ends decoding of the whole packet and is logged at debug level with
     * the sequence number.
     */
    @Override
    void process(int address, int srcport, byte[] buffer, long now, CDevice dev) {
        
        exporttime=CROSUtils.toUInt(buffer, 4)*1000;
        sequence=CROSUtils.toUInt(buffer, 8);        
        sourceid=CROSUtils.toUInt(buffer, 12);
        
        try {
            
            pos=16;
            count=0;
            // The loop runs only while at least four bytes remain, since a set header needs four;
            // e.g. a 100-byte buffer gives 97, so pos 96 is still decoded and pos 97 stops.
            packetlength=buffer.length-3;
            while (pos<packetlength) {
                int previous=pos;
                pos=decodeFlowSetIPFIX(srcport,sequence,sourceid,buffer,pos,exporttime,dev,now,unix_secs,uptime);
                // A set length of zero would leave pos where it was and loop forever, so a set
                // that does not move the offset forward ends the packet.
                if (pos<=previous) {
                    return;
                }
                count++;
                // Bounds the work spent on one packet; count is also changed by the decoders
                // called inside this loop, so it is not a pure set counter.
                if (count>100) {
                    return;
                }
            }
        } catch (Exception e) {
            
            log.debug(sequence+" "+e,e.fillInStackTrace());
            
        }
        
        
    }
    
    /**
     * Decodes the set that starts at pos and returns pos plus the set length from its header,
     * which counts the four header bytes, so the result is the start of the next set. Set ids
     * below 256 carry templates. Higher ids name a template already learned for this domain and
     * port, looked up first among data templates and then among options templates. Sets with no
     * known template are counted in ignored and skipped whole.
     */
    private int decodeFlowSetIPFIX(int srcport, long sequence, long sourceid, byte[] buffer, int pos,long exporttime,CDevice dev, long now,long unix_secs,long uptime)  {
        
        flowsetid = CROSUtils.toUShort(buffer, pos+0);
        flowlen = CROSUtils.toUShort(buffer, pos+2);
        
        
        // Puts the template id in bits 48 and up, the 32-bit domain id in bits 16 to 47 and the
        // source port in the low 16 bits; e.g. id 256, domain 1, port 2055 gives
        // (256<<48)+65536+2055. The template builders pack keys the same way, so both must change
        // together.
        flowtemplatekey=((long)flowsetid<<48) + (sourceid<<16) + srcport;
        if (flowsetid<256) {
            //update future templates
            addIPFIXFlowTemplate(srcport,sequence,sourceid,flowlen,buffer,pos+2,dev,now,flowsetid);
        } else if (dev.v10decoders.containsKey(flowtemplatekey)) {
            
            CNetFlowTemplate t=dev.v10decoders.get(flowtemplatekey);
            // Record data starts after the four-byte set header, so pos+4 is passed.
            decodeFlowDataIPFIX(srcport,sequence,sourceid,flowlen,buffer,pos+4,t,exporttime,dev,now);
            
            
        } else if (dev.optionsdecoders.containsKey(flowtemplatekey)) {
            CNetFlowTemplate t=dev.optionsdecoders.get(flowtemplatekey);
            decodeFlowOptions(sequence,sourceid,flowlen, buffer,  pos+4, t, exporttime, dev,now);
            
            
        } else {
            ignored++;
        }
        
        return pos + flowlen;
        
    }
    

    
  
    /**
     * Walks the fixed-size options records of one set and registers any application id the device
     * has not seen yet, together with its name. The template's scope, nbarappid and nbarappname
     * arrays are read as an offset inside the record at index 0 and a width or length at index 1.
     * Only 4-byte and 8-byte ids are read, and records with other id widths add nothing.
     */
    private void decodeFlowOptions(long sequence, long sourceid, int flowlen, byte[] buffer, int incomingOffset, CNetFlowTemplate template, long sysStartTime, CDevice dev, long now) {
        int off=incomingOffset;
        offlocal = off;
        // E.g. a set starting at 96 with length 52 passes offset 100 and gives end 148, the set's
        // last byte plus one.
        end = offlocal + flowlen - 4; // 4 bytes for the flowset header
        
        
        
        // Records advance by template.length, so a zero length would never leave the loop below.
        if (template.length==0) return;
        
        
        while (offlocal < end) {
            
            // A value of -1 at index 0 means the template has no such field, and records without a
            // scope or an app name field add nothing.
            if (template.scope[0]!=-1) {
                
                if (template.nbarappname[0]!=-1) {
                    
                    if (template.nbarappid[1]==4) {
                        
                        long appid=CROSUtils.toInt(buffer, template.nbarappid[0]+offlocal);
                        if (!dev.nbarappids.containsKey(appid)) {
                            // The name uses the platform default charset, and trim drops leading
                            // and trailing characters up to space, including zero padding.
                            String appname=new String(buffer,offlocal+template.nbarappname[0],template.nbarappname[1]).trim();
                            dev.addNBARAppIDForFWEvent(appid, appname);
                        }
                        
                    }
                    
                    if (template.nbarappid[1]==8) {
                        
                        long appid=CROSUtils.toLong(buffer, template.nbarappid[0]+offlocal);
                        
                        if (!dev.nbarappids.containsKey(appid)) {
                            String appname=new String(buffer,offlocal+template.nbarappname[0],template.nbarappname[1]).trim();
                            dev.addNBARAppIDForFWEvent(appid,appname);
                        }
                    }
                    
                }
            }
            offlocal = offlocal + template.length;
            
        }
        
    }
    
    /**
     * The byte is sign-extended to int, so masking off the low seven bits leaves a negative value
     * exactly when bit 7 is set: 0x80 gives -128, 0x7f gives 0. The masked value is also printed
     * to standard output.
     */
    public boolean isFirstBitSet(byte b) {
        System.out.println(b&~0x7f);
        return (b&~0x7f)<0;
    }
    /**
     * Tests one bit, counted from 0 at the least significant; isSet(b,7) tests the top bit. Sign
     * extension only fills bits above 7, so results for bits 0 to 7 are unaffected.
     */
    public static boolean isSet( byte b, int bit ) {
        return (( b >> bit ) & 1) == 1;
    }
    /**
     * Builds or refreshes an options template from one options template record. pos points at the
     * record's template id, so offset 2 holds the field count and offset 4 the scope field count,
     * and field specifiers start at offset 6. An existing template under the same key is reused
     * with its update time set to now; otherwise a new one is registered before its fields are
     * filled in, so it is visible in the map even while being built.
     */
    private void addIFIXOptionsTemplate(int srcport, long sequence, long sourceid, int flowlen, byte[] buffer, int pos,
            CDevice dev, long now,int flowtemplid)  {
        
        long flowtempsource =((long)flowtemplid<<48)+(sourceid<<16)+srcport;
        
        int offsetinrecord=0;
        offsetinrecord+=2;
        int optionscount=CROSUtils.toUShort(buffer, pos+offsetinrecord); //real number of options fields
        offsetinrecord+=2;
        
        int scopecount=CROSUtils.toUShort(buffer, pos+offsetinrecord);
        
        int origpos=pos;
        
        
        CNetFlowTemplate template;
        
        if (dev.optionsdecoders.containsKey(flowtempsource)) { // existing source and id
            template = dev.optionsdecoders.get(flowtempsource);
            template.updateTime = now;
        } else {
            
            template = new CNetFlowTemplate(dev, srcport, sourceid, flowtemplid, optionscount);
            dev.optionsdecoders.put(flowtempsource, template);

        }
        
        // The record length is zeroed before the fields are written again, so a refreshed template
        // keeps none of its old length.
        template.isOptions = true;
        
        template.length=0;
        
        
        int scopepos=0;
        int optionoftype;
        int optionlen;
        count=0;
        // First pass clears every slot to type -2 with zero length and offset before the second
        // pass writes the real fields; count serves as the slot index in both passes, so it is
        // reset before each.
        while ( scopepos < optionscount) {
            //scope one by one
            
            
            template.set(flowtemplid, -2,count, 0, 0);
            
            
            
            scopepos++;
            count++;
        }
        
        pos=origpos;
        
        scopepos=0;
        
        int thispos=0;
        count=0;
        while (scopepos<optionscount) {
            
            // offsetinrecord starts at 4 here, so this first step reaches the first field type at
            // offset 6 and the next step its length at 8.
            offsetinrecord +=2;
            optionoftype=CROSUtils.toUShort(buffer, pos+offsetinrecord) ; // standard field option
            
            
            offsetinrecord +=2;
            optionlen = CROSUtils.toUShort(buffer, pos+offsetinrecord);
            
            // Tests bit 15 of the type, the IPFIX enterprise bit; when it is set, the 4-byte
            // enterprise number after the length is skipped. The type is stored with that bit
            // still included, e.g. 0x8001 stays 32769.
            if (isSet( (byte)(optionoftype>>8), 7)) {
                
                offsetinrecord +=4;
                
            }
            
            switch (optionoftype) {
                case 95:
                    break;
                case 96:
                    break;
                default:
                    
                    
                    
            }
            
            // Stores the type, length and running offset inside the data record; e.g. fields of
            // lengths 4, 2 and 8 get offsets 0, 4 and 6.
            template.set(flowtemplid, optionoftype,count,optionlen,thispos);
            
            thispos +=optionlen;
            
            scopepos++;
            count++;
        }
        
        
        
    }
    
    /**
     * Reads the template records of one set. pos arrives pointing at the set length field, two
     * bytes into the set header, and always points at the last two-byte value read, so each read
     * first moves it by 2. Data template sets (id 2) loop over every record in the set. Options
     * sets (id 3) and other ids leave after one pass by moving pos past end. A record declaring
     * more than 100 fields ends the whole set.
     */
    private void addIPFIXFlowTemplate(int srcport, long sequence, long sourceid, int flowlen, byte[] buffer, int pos,
            CDevice dev, long now,int flowsetid)  {
        
        int end=pos+flowlen-4;
        int flowtemplid;
        CNetFlowTemplate template;
        int flowfieldcount;
        int ftype;
        int len;
        
        while (pos<end) {
        
        pos +=2;
        flowtemplid=CROSUtils.toUShort(buffer, pos); // standard field option
        
        pos +=2;
        flowfieldcount=CROSUtils.toUShort(buffer, pos); // standard field option
        
        
        if (flowfieldcount>100) {
            return;
        }
        
        int pen;
        
        switch (flowsetid) {
                
            case 3: { // scope
                
                
                // pos-2 is the record's template id, the start the options builder expects.
                addIFIXOptionsTemplate( srcport, sequence, sourceid, flowlen, buffer,  pos-2,dev,now,flowtemplid);
                // Moving past end means only the first options template record of a set is read.
                pos+=flowlen;
                break;
            }
            
            
            case 2: {
                // Same key packing that decodeFlowSetIPFIX uses to find the template again.
                long flowtempsource = ((long)flowtemplid<<48)+(sourceid<<16)+srcport;
                // A fresh template is built each time, and storing it below replaces any earlier
                // one under the same key, so a re-sent template redefines the layout.
                template = new CNetFlowTemplate(dev, srcport, sourceid, flowtemplid, flowfieldcount);
                
                
                try {
                    
                    template.length(flowfieldcount);
                    
                    for ( int fieldpos = 0; fieldpos < flowfieldcount; fieldpos++) {
                        
                        pos +=2;
                        ftype=CROSUtils.toUShort(buffer, pos);
                        pos +=2;
                        len= CROSUtils.toUShort(buffer, pos);
                        // The top bit of the type says an enterprise number follows the length.
                        // The type is masked to 15 bits and pos jumps 4, so the 2-byte read picks
                        // up the lower 16 bits of the 4-byte enterprise number and the next field
                        // still starts 2 bytes later. E.g. type 0x8065 with enterprise 29305
                        // becomes type 101, pen 29305.
                        int penprovided=(ftype & 0xFFFF) >> 15;
                        
                        
                        if (penprovided==1) {
                            
                            ftype=ftype&0x7FFF;
                            pos+=4;
                            pen=CROSUtils.toUShort(buffer, pos);
                            
                        } else {
                            pen=0;
                        }
                        
                        // Each entry is {index, length, type, pen}; decodeFlowDataIPFIX reads them
                        // by these positions, and length 65535 marks a variable-length field.
                        template.ipfixfields.add(new int[]{fieldpos,len,ftype,pen});
                        
                        
                        // Types 27 and 28 are the standard IPv6 source and destination address
                        // elements.
                        if (ftype==27 || ftype==28) {
                            template.ipv6=true;
                        }
                        
                
                        
                    }
                } catch (Exception e) {
                    
                    log.warn(e, e.fillInStackTrace());
                    // A failed parse returns before the put below, so the template is not stored
                    // and the rest of the set is not read.
                    template.flowfields=null;
                    return;


                }
                
                dev.v10decoders.put(flowtempsource, template);
                break;
            }
            default: {
                pos+=flowlen;
            }
            
        }
        }

    }
    
    /**
     * Decodes each data record of one set with the template's field list, filling flowRecord field
     * by field, then normalises times and splits long flows before handing them to dev.process.
     * Fields are chosen by enterprise number and then by type. Fields with no matching case only
     * go to CPENManager.addMeta and are skipped. off moves by each field's length, so the field
     * list must match the exporter's layout exactly or every later field is misread.
     */
    private void decodeFlowDataIPFIX(int srcport, long sequence, long sourceid, int flowlen, byte[] buffer, int incomingOffset, CNetFlowTemplate template, long exporttimeNU, CDevice dev, long now) {
        
        int off=incomingOffset;
        // Stops three bytes short of the set end so up to three bytes of trailing padding are not
        // taken as a record; e.g. data from 20 with set length 40 gives end 53.
        end = off + flowlen - 4 -3; // 4 bytes for the flowset header
        
        while (off < end) {
            
            int recordStart=off;
            
            // Each record starts from a cleared flowRecord, and systStart is zeroed for each
            // record.
            resetRecordFields(now, dev);
            
            dev.systStart = 0;
            
            try {
                
                for (int[] flowfield : template.ipfixfields) {
                    
                    CPENManager.addMeta(flowRecord.meta,buffer,off,flowfield,sequence,dev);
                    
                    
                    switch (flowfield[3]) {
                        
                        case 0: {
                            
                            // Enterprise 0 is the standard information element space, handled by
                            // the shared V9 field decoder.
                            decodeStandardV9Fields(flowfield,now,buffer,off, template, dev);
                            
                            break;
                        }
                        case 9: { //cisco pen
                            break;
                        }
                        // Enterprise 3054: type 111 gives an application name registered as both
                        // appid and firewall event, 179 an exit code, and 183 and 184 a url.
                        case 3054: {
                            
                            switch ( flowfield[2] ) {

                                case 111: { //this is an app also
                                    //legacy
                                    
                                    
                                    if (flowfield[1]==65535) {
                                        
                                        // Length 65535 marks variable-length data: one length
                                        // byte, or 255 followed by a two-byte length.
                                        temp=getVariableLengthText(buffer,off,flowfield);

                                        flowRecord.appid=ROS.customerData.addFWEventToAppid(temp);
                                        flowRecord.fwevent=dev.customerData.addFWEvent(temp);
                                        
                                        
                                    } else {
                                        
                                        // A fixed-length field is still read as a length byte
                                        // followed by text, with getNullPosition bounding the
                                        // string that starts after that byte.
                                        int strlen=getNullPosition(buffer,off+1,CROSUtils.unsignedByteToInt(buffer[off]));
                                        temp= new String(buffer, off+1,strlen).trim();
                                        
                                        flowRecord.appid=ROS.customerData.addFWEventToAppid(temp);
                                        flowRecord.fwevent=dev.customerData.addFWEvent(temp);
                                        
                                    }

                                    // Also stored as url, read with the variable-length layout
                                    // whatever the declared length.
                                    flowRecord.url=getVariableLengthText(buffer,off,flowfield);

                                    break;
                                }
                                case 179: {
                                        
                                    
                                    // getUnsigned returns 0 for widths other than 1, 2 or 4, so
                                    // such an exit code is registered as 0.
                                    templ=getUnsigned(buffer,off,flowfield);
                                    flowRecord.fwextcode=dev.customerData.addFWExit(templ+"");
                                    
                                    break;
                                    
                                    
                                }

                                case 183:
                                case 184: {
                                    
                                    flowRecord.url=getVariableLengthText(buffer,off,flowfield);
                                    
                                    break;
                                }
                                    
                                    
                                    
                                    
                                    
                                    
                            }
                            break;
                        }
                        case 5951: {

                            // Enterprise 5951: type 129 gives the source AS, 205 and 250 a user
                            // name, and 152 an application name.
                            switch ( flowfield[2] ) {
                                
                                
                                case 129: {
                                    flowRecord.srcas=(int)getUnsigned(buffer,off,flowfield);
                                    break;
                                }
                                case 205:
                                case 250: {
                                        
                                    flowRecord.user=getVariableLengthText(buffer,off,flowfield);
                                    flowRecord.userset=true;
                                    break;
                                }
                                    
                                case 152: { //this is an app also
                                    //legacy
                                    
                                    
                                    temp=getVariableLengthText(buffer,off,flowfield);
                                    
                                    flowRecord.appid=ROS.customerData.addFWEventToAppid(temp);
                                    flowRecord.fwevent=dev.customerData.addFWEvent(temp);
                                    

                                    
                                    break;
                                    
                                    
                                }
                                    
                                    
                                    
                                    
                            }
                            
                            
                            
                            
                            break;
                        }         
                       
                        case 26866: {
                            
                            switch (flowfield[2]) {
                                
                                
                                case 2:
                                case 114: {
                                    
                                    
                                    
                                    templ=getUnsigned(buffer,off,flowfield);
                                    flowRecord.fwextcode=dev.customerData.addFWExit(templ+"");
                                    
                                    break;
                                    
                                }
                                case 204: {//ctiphdestination hostname possible

                                    if (flowfield[1]==65535) {

                                        flowRecord.url=getVariableLengthText(buffer,off,flowfield);
                                    } else {

                                        int strlen=getNullPosition(buffer,off+1,CROSUtils.unsignedByteToInt(buffer[off]));
                                        flowRecord.url= new String(buffer, off+1,strlen).trim();

                                    }
                                    break;
                                }
                                    
                                case 1408: { //src as
                                    flowRecord.srcas=(int)getUnsigned(buffer,off,flowfield);
                                    
                                    break;
                                }
                                case 207:  //next hop for reply
                                case 208: { //next hop for reply

                                    // Builds the next hop from the four bytes at off as a
                                    // big-endian two's-complement BigInteger.
                                    flowRecord.nexthop=new BigInteger(Arrays.copyOfRange(buffer, off, off+4));

                                    break;
                                }
                                case 1:
                                case 101: //ctostname
                                case 205: //responder host

                                {//ctiphdestination host
                                    
                                    flowRecord.url=getVariableLengthText(buffer,off,flowfield);
                                    
                                    
                                    break;
                                }
                                    
                                    
                                    
                            }
                            
                            
                            
                            break;
                            
                        }
                        
                        // Enterprise 29305 is the reverse-direction element space, where each type
                        // mirrors the standard element with the same number: 1 octets, 2 packets,
                        // 85 octet total, 86 packet total.
                        case 29305: {
                            
                            switch (flowfield[2]) {
                                
                                
                                case 1: { //reverse octets
                                    
                                    
                                    
                                    flowRecord.bytes_reverse=getLongFieldValue(buffer,off,flowfield[1]);
                                    
                                    break;
                                    
                                }
                                case 2: { //reverse packets
                                    
                                    
                                    
                                    flowRecord.packets_reverse=getLongFieldValue(buffer,off,flowfield[1]);
                                    
                                    
                                    break;
                                    
                                }
                                case 85: { //reverse octets delta sum 64
                                    
                                    
                                    
                                    flowRecord.bytes_reverse=getLongFieldValue(buffer,off,flowfield[1]);
                                    
                                    break;
                                    
                                }
                                case 86: { //reverse packets delta sum 64
                                    
                                    
                                    
                                    flowRecord.packets_reverse=getLongFieldValue(buffer,off,flowfield[1]);
                                    
                                    
                                    break;
                                    
                                }
                                    
                                    
                            }
                            
                            
                            
                            break;
                            
                        }
                        case 32182: {
                            
                            switch (flowfield[2]) {
                                
                                case 1:
                                case 118: {

                                    // Reads two bytes at off; only ids 1 to 1902 are turned into a
                                    // name, and other values leave appid as it was.
                                    tempi=CROSUtils.toShortBE(buffer, off);
                                    if (tempi>0 && tempi<1903) {
                                        flowRecord.appid=ROS.customerData.addFWEventToAppid(CCubro.getAppName(tempi));
                                    }
                                    
                                    break;
                                    
                                }
                                    
                            }
                            
                            
                            break;
                        }
                        case 35632: {
                            
                            switch (flowfield[2]) {
                                
                                case 118: { //sig id


                                    // Signature ids missing from the lookup table map to the name
                                    // None.
                                    flowRecord.appid=ROS.customerData.addFWEventToAppid(CPackets.appids.getOrDefault(getFieldValue(buffer,off,flowfield[1]),"None"));

                                    break;
                                    
                                }
                                case 125: {
                                    flowRecord.spare=getFieldValue(buffer,off,flowfield[1]);
                                    break;
                                }
                                    
                            }
                            
                            
                            break;
                        }
                        
                        case 42359: {


                            switch (flowfield[2]) {

                                case 556: { //app id
                                    //legacy

                                    if (flowfield[1]==65535) {

                                        temp=getVariableLengthText(buffer,off,flowfield);

                                        flowRecord.appid=ROS.customerData.addFWEventToAppid(temp);
                                        flowRecord.fwevent=dev.customerData.addFWEvent(temp);


                                    } else {

                                        int strlen=getNullPosition(buffer,off+1,CROSUtils.unsignedByteToInt(buffer[off]));
                                        temp= new String(buffer, off+1,strlen).trim();

                                        flowRecord.appid=ROS.customerData.addFWEventToAppid(temp);
                                        flowRecord.fwevent=dev.customerData.addFWEvent(temp);


                                    }
                                    break;


                                }


                            }


                            break;
                        }

                        case 41916: {


                            switch (flowfield[2]) {


                                case 4322: { //app id
                                    //legacy


                                    flowRecord.appid=ROS.customerData.addFWEventToAppid(CViptela.appids.getOrDefault(getFieldValue(buffer,off,flowfield[1]),"None"));

                                    break;


                                }


                            }


                            break;
                        }
                        
                        // Enterprise 53020: type 5 fills spare, 100 an application, 101 a firewall
                        // event, and 80 and 81 the input and output interfaces by name.
                        case 53020: { //appid pointer

                            switch (flowfield[2]) {
                                
                                
                                case 5: {
                                    
                                    flowRecord.spare=getFieldValue(buffer,off,flowfield[1]);
                                    
                                    break;
                                }
                                    
                                    
                                case 100: {
                                    //app
                                
                                    temp= new String(buffer, off+1,getNullPosition(buffer,off+1,CROSUtils.unsignedByteToInt(buffer[off]))).trim();
                                    
                                    // Names starting with Pid: are not registered as applications
                                    // or events.
                                    if (!temp.startsWith("Pid:")) { //for unfiltered syslog
                                        
                                        flowRecord.appid=ROS.customerData.addFWEventToAppid(temp);

                                        flowRecord.fwevent=dev.customerData.addFWEvent(temp) ;

                                    }
                                
                                    break;
                                }
                                case 101: {
                                    
                                    
                                    
                                    temp= new String(buffer, off+1,getNullPosition(buffer,off+1,CROSUtils.unsignedByteToInt(buffer[off]))).trim();
                                    
                                    flowRecord.fwevent=dev.customerData.addFWEvent(temp);
                                    
                                    
                                    break;
                                }
                                    
                                case 80: { //input inter defined by name
                                    
                                    
                                    String ininter= new String(buffer, off+1,getNullPosition(buffer,off+1,CROSUtils.unsignedByteToInt(buffer[off]))).trim();
                                    // The interface name is resolved to an index through the
                                    // device, keyed by the name's hash code.
                                    flowRecord.inif=dev.getInterfaceFromSyslog(ininter.hashCode(),ininter).ifindex ;

                                    
                                    break;
                                }
                                    
                                    
                                case 81: { //output inter
                                    
                                    
                                    String outinter= new String(buffer, off+1,getNullPosition(buffer,off+1,CROSUtils.unsignedByteToInt(buffer[off]))).trim();
                                    
                                    flowRecord.outif=dev.getInterfaceFromSyslog(outinter.hashCode(),outinter).ifindex ;

                                    

                                    break;
                                }
                                    
                            }
                            
                            
                            break;
                        }
                        
                    }
                    
                    
                    // these ids only apply to the pens 9 and 32182
                    if (flowfield[3]==9 || flowfield[3]==32182) {
                    switch ( flowfield[2] ) {
                        
                        
                        case 12345: {
                            
                            flowRecord.url=getVariableLengthText(buffer,off,flowfield);
                            
                            
                            break;
                        }
                        
                        case 12346: {
                            //byte
                            
                            flowRecord.bytes=getLongFieldValue(buffer,off,flowfield[1]);
                            
                            break;
                        }
                        case 12347: {
                            // A reverse byte count sets the reverse flag, which makes the record
                            // be processed a second time in the reverse direction below.
                            reversebytes=getLongFieldValue(buffer,off,flowfield[1]);
                            reverse=true;
                            break;
                        }
                        case 12333: {
                            //user
                            flowRecord.user=getVariableLengthText(buffer,off,flowfield);
                            
                            
                            // A name such as CORP\alice is split into domain CORP and user alice;
                            // a name with more than one backslash splits into more parts and stays
                            // whole.
                            if (flowRecord.user.contains("\\")) {
                                
                                s=flowRecord.user.split("\\\\");
                                if (s.length==2) {
                                    
                                    flowRecord.user=s[1];
                                    flowRecord.domain=s[0];
                                    
                                    
                                }
                                
                            }
                            
                            
                            
                            flowRecord.userset=true;
                            
                            break;
                        }
                        
                        
                    }
                    }
                    
                    //advance pointer
                    if (flowfield[1]==65535) {
                        
                        // Variable-length fields move off past the length prefix and the data:
                        // first byte 10 moves it by 11; first byte 255 followed by a two-byte
                        // length of 300 moves it by 303.
                        if (CROSUtils.unsignedByteToInt(buffer[off])==255) {
                            off+=CROSUtils.toUShort(buffer,off+1)+3;
                        } else off+=  CROSUtils.unsignedByteToInt(buffer[off])+1;
                        
                    } else  off+=flowfield[1];
                    
                }
                
                
                
                // Start time calculation
                
                flowRecord.bytes=flowRecord.bytes*flowRecord.samplerate;
                
                
                // Bytes have already been scaled by samplerate, e.g. 1500 at rate 100 becomes
                // 150000; when dosave is off the record is decoded but never processed.
                if (dosave) {
                
                if (flowRecord.starttime == 0) {
                    // No start time - use received time instead
                    flowRecord.starttime = now;
                    
                } else if (flowRecord.duration==0) {
                    // Duration comes from end minus start only when no duration was decoded; over
                    // one day becomes 90 seconds and a negative value 1 ms, each counted in
                    // resetflows.
                    flowRecord.duration=flowRecord.endtime-flowRecord.starttime;
                    
                    
                    if (flowRecord.duration>86400000) {
                        
                        flowRecord.duration=1000*90;
                        dev.resetflows++;
                        
                    } else if (flowRecord.duration<0) {
                        
                        flowRecord.duration=1;
                        dev.resetflows++;
                    }
                    
                    // A start more than an hour before now, or after now, is moved to now minus
                    // the duration; e.g. a duration of 30000 puts it 30 seconds before now.
                    if (flowRecord.starttime < (now-(1000*3600)) || flowRecord.starttime>now) {
                        flowRecord.starttime = now - (flowRecord.duration);
                        
                        dev.resetflows++;
                        
                    }
                    
                }
                
                // Minutes the flow spans: up to one gives a single record, over 60 drops the
                // record, and anything between spreads it over per-minute records.
                loops=flowRecord.duration/(1000*60);
                
                if (loops<=1) {
                    
                    loops=1;
                    dev.process(flowRecord);
                    // With reverse data the same record is reversed and processed again with
                    // userset and forceAAUser cleared; no restore is needed, since the next record
                    // starts from a reset.
                    if (reverse) {
                        reverse(flowRecord);
                        flowRecord.userset=false;
                        flowRecord.forceAAUser=false;
                        dev.process(flowRecord);
                    }
                    
                    
                } else if (loops>60 ) {
                    
                    //implausible duration, record is dropped
                    
                    loops=0;
                } else {
                    
                    // Splits counters evenly, e.g. 300000 ms and 10000 bytes give 5 records of
                    // 2000 bytes and 60000 ms each, with starts one minute apart.
                    flowRecord.bytes=(long)(flowRecord.bytes/loops);
                    flowRecord.packets=(long)(flowRecord.packets/loops);
                    flowRecord.duration=(long)(flowRecord.duration/loops);
                    
                    for (int l=0;l<loops;l++) {
                        if (l>0) {
                            flowRecord.starttime+=1000*60;
                            
                        }
                        if (flowRecord.starttime>now) {
                            
                        }
                        
                        
                        
                        dev.process(flowRecord);
                        if (reverse) {
                            // Forward bytes and user details are saved, the reversed record is
                            // processed with its share of the reverse bytes, then it is reversed
                            // back and restored so the next minute's forward record is unchanged.
                            long forwardbytes=flowRecord.bytes;
                            boolean userset=flowRecord.userset;
                            boolean forceAAUser=flowRecord.forceAAUser;
                            String user=flowRecord.user;
                            String domain=flowRecord.domain;
                            reverse(flowRecord);
                            flowRecord.bytes=(long)(reversebytes/loops);
                            flowRecord.userset=false;
                            flowRecord.forceAAUser=false;
                            dev.process(flowRecord);
                            reverse(flowRecord);
                            flowRecord.bytes=forwardbytes;
                            flowRecord.userset=userset;
                            flowRecord.forceAAUser=forceAAUser;
                            flowRecord.user=user;
                            flowRecord.domain=domain;
                        }
                        
                    }
                }
                
                }
                
                count++;
                
                // A record that consumed no bytes would repeat forever, so decoding of the set
                // stops.
                if (off<=recordStart) {
                    return;
                }
                
            } catch (Exception e) {
                
                // Any exception stops decoding the rest of this set and is logged with the
                // sequence, the device and the template's nexthop entries.
                log.warn(e.toString()+"\tsequence:"+sequence+" Device:"+dev+"\tnh 0:"+template.nexthop[0]+" 1:"+template.nexthop[1]+" 2:"+template.nexthop[2]+"\t"+template, e.fillInStackTrace() );
                
                return;
            }
            
        }
    }
    
    
    /**
     * Standalone check: times 10000 String constructions from a zero-filled buffer, then shows
     * stringCleaner deleting characters outside its allowed set.
     */
    public static void main(String[] args) {
        long start=CROSUtils.now();
        byte[] scratch=new byte[100];
        for (int i=0;i<10000;i++) {
            try {
                new String(scratch,0,i%scratch.length,"UTF-8").trim();
            } catch (Exception e) {}
        }
        log.debug("took:"+(CROSUtils.now()-start));
        String s="a\"][\r1\t2`'...,b()++++&^^**-!!__!::";
        
        
        s=stringCleaner.matcher(s).replaceAll("");
        log.debug(s);
        
    }
    
    /**
     * Matches any character other than space, slash, ASCII letters and digits, colon, hyphen,
     * plus, star, at sign, dollar, ampersand, pound sign, comma, dot, square brackets,
     * parentheses, underscore and exclamation mark.
     */
    private static final Pattern stringCleaner=Pattern.compile("[^ /A-Za-z0-9:\\-+*@$&£\\,\\.\\[\\]()_!]");
    
    /**
     * Reads variable-length text at offset: a length byte below 255 gives the length, with text
     * from offset+1, while 255 means the next two bytes give the length, with text from offset+3.
     * Disallowed characters become spaces, the result is trimmed, and tabs are then replaced by
     * underscores; e.g. length byte 5 then a"b c gives a b c. The platform default charset is
     * used, and flowfield is not read.
     */
    public static String getVariableLengthText(byte[] buffer,int offset,int[] flowfield) {
        
        
        int fieldlen=CROSUtils.unsignedByteToInt(buffer[offset]);
        if (fieldlen==255) {
            return stringCleaner.matcher(new String(buffer, offset+3,CROSUtils.toUShort(buffer,offset+1))).replaceAll(" ").trim().replaceAll("\t","_");
            
        }  else  return stringCleaner.matcher(new String(buffer, offset+1,CROSUtils.unsignedByteToInt(buffer[offset]))).replaceAll(" ").trim().replaceAll("\t","_");
    }

    
    private String cleanMeta(String variableLengthText) {
        
        return variableLengthText;
    }
    
    /**
     * Reads a 1, 2 or 4 byte value chosen by the field's declared length; any other length, 8 and
     * 65535 included, returns 0.
     */
    private long getUnsigned(byte[] buffer,int offset,int[] flowfield) {
        switch (flowfield[1]) {
            case 1:
                return (long)CROSUtils.unsignedByteToInt(buffer[offset]);
            case 2:
                return (long)CROSUtils.toUShort(buffer,offset);
            case 4:
                return CROSUtils.toUInt(buffer,offset);
               
        }
        return 0;
            
    }
    
}
