/*
 * Maps integer application ids to text labels through one large switch in getAppName. Each id from
 * 0 to 1902 returns its own label, then a space, then the same id in decimal. Any other int
 * returns "None". The public static appids map sits beside the method, but getAppName neither
 * reads nor writes it, so a lookup depends only on its argument and needs no setup or call order.
 * A caller that wants the bare name must strip the trailing number, and must handle "None"
 * separately because it carries no number.
 */
package ros.servers;

import java.util.HashMap;

/**
 * Has only static members, so callers use it without an instance and there is no per-object state.
 */
public class CCubro {
    /**
     * Shared by every user of the class because it is static and public, so code outside this
     * class can add or remove entries at any time. getAppName does not consult it and keeps its
     * own fixed table, so entries put here do not change what getAppName returns.
     */
    public static HashMap<Integer, String> appids = new HashMap<>();

    /**
     * Returns the label for an application id and never returns null. It is package-private and
     * static, so only code in ros.servers calls it, with no instance. Ids 0 through 1902 each
     * match exactly one case. Every other int falls to the default, including negative numbers,
     * Integer.MIN_VALUE and Integer.MAX_VALUE. For example, value 3 returns "http 3" and value
     * 1903 returns "None".
     */
    static String getAppName(int value){
        // Has no initializer, so Java's definite-assignment rule makes every branch, default
        // included, set it before the return. A new case that forgets the assignment, or the
        // removal of the default, stops the class from compiling rather than returning an unset
        // value.
        String retVal;
        // Dispatches on the exact int value. Java rejects two case labels with the same value, so
        // each id keeps a single label and a duplicate added during an edit fails at compile time.
        // Every case ends with break; if one is dropped, control falls through and overwrites
        // retVal with the next case's label. For example, without the break after case 3, the call
        // for 3 would return "tls 4".
        switch (value) {
            // Id 0 is a real entry with its own label, separate from the default, so a caller can
            // tell an id of 0 ("unknown 0") apart from an id the table does not know ("None").
            case 0:
                retVal = "unknown 0";
                break;
            // The low ids, starting here, are mostly network protocol labels such as icmp, http,
            // tls and quic. The ordering is by number, not by name, so a new label's id cannot be
            // inferred from where its name would sort.
            case 1:
                retVal = "icmp 1";
                break;
            case 2:
                retVal = "icmpv6 2";
                break;
            case 3:
                retVal = "http 3";
                break;
            case 4:
                retVal = "tls 4";
                break;
            case 5:
                retVal = "dtls 5";
                break;
            case 6:
                retVal = "quic 6";
                break;
            case 7:
                retVal = "smtp 7";
                break;
            case 8:
                retVal = "pop3 8";
                break;
            case 9:
                retVal = "imap 9";
                break;
            case 10:
                retVal = "xmpp 10";
                break;
            case 11:
                retVal = "rtp 11";
                break;
            case 12:
                retVal = "stun 12";
                break;
            case 13:
                retVal = "sip 13";
                break;
            case 14:
                retVal = "ocsp 14";
                break;
            case 15:
                retVal = "ssh 15";
                break;
            case 16:
                retVal = "aws 16";
                break;
            case 17:
                retVal = "amazon_s3 17";
                break;
            case 18:
                retVal = "rtmp 18";
                break;
            case 19:
                retVal = "rtsp 19";
                break;
            case 20:
                retVal = "rtcp 20";
                break;
            case 21:
                retVal = "tpkt 21";
                break;
            case 22:
                retVal = "kerberos 22";
                break;
            case 23:
                retVal = "tftp 23";
                break;
            case 24:
                retVal = "irc_data 24";
                break;
            case 25:
                retVal = "irc 25";
                break;
            case 26:
                retVal = "rpc 26";
                break;
            // Underscores join multi-word names, so "rpc_over_http 27" has exactly one space,
            // between the name and the id. Splitting the result at its last space gives
            // "rpc_over_http" and "27".
            case 27:
                retVal = "rpc_over_http 27";
                break;
            case 28:
                retVal = "msrpc 28";
                break;
            case 29:
                retVal = "active_directory 29";
                break;
            case 30:
                retVal = "ms_exchange 30";
                break;
            case 31:
                retVal = "ms_frs 31";
                break;
            case 32:
                retVal = "ms_iis 32";
                break;
            case 33:
                retVal = "ms_msg 33";
                break;
            case 34:
                retVal = "ms_mqm 34";
                break;
            case 35:
                retVal = "ms_netlogon 35";
                break;
            case 36:
                retVal = "ms_scheduler 36";
                break;
            case 37:
                retVal = "ms_dns 37";
                break;
            case 38:
                retVal = "ms_wins 38";
                break;
            case 39:
                retVal = "snmpv1 39";
                break;
            case 40:
                retVal = "snmpv2c 40";
                break;
            case 41:
                retVal = "snmpv3 41";
                break;
            case 42:
                retVal = "bgp 42";
                break;
            case 43:
                retVal = "ldap 43";
                break;
            case 44:
                retVal = "docker 44";
                break;
            case 45:
                retVal = "teredo 45";
                break;
            case 46:
                retVal = "telnet 46";
                break;
            case 47:
                retVal = "vnc 47";
                break;
            case 48:
                retVal = "x11 48";
                break;
            case 49:
                retVal = "syslog 49";
                break;
            case 50:
                retVal = "nntp 50";
                break;
            case 51:
                retVal = "rip 51";
                break;
            case 52:
                retVal = "srvloc 52";
                break;
            case 53:
                retVal = "rdp 53";
                break;
            case 54:
                retVal = "tacacs 54";
                break;
            case 55:
                retVal = "hsrp 55";
                break;
            case 56:
                retVal = "isakmp 56";
                break;
            case 57:
                retVal = "pptp 57";
                break;
            case 58:
                retVal = "webdav 58";
                break;
            case 59:
                retVal = "pcoip 59";
                break;
            case 60:
                retVal = "afp 60";
                break;
            case 61:
                retVal = "rtmfp 61";
                break;
            case 62:
                retVal = "bfcp 62";
                break;
            case 63:
                retVal = "ipfix 63";
                break;
            case 64:
                retVal = "mgcp 64";
                break;
            case 65:
                retVal = "ancp 65";
                break;
            case 66:
                retVal = "cmp 66";
                break;
            case 67:
                retVal = "sccp 67";
                break;
            case 68:
                retVal = "cpha 68";
                break;
            case 69:
                retVal = "capwap 69";
                break;
            case 70:
                retVal = "coap 70";
                break;
            case 71:
                retVal = "ayiya 71";
                break;
            case 72:
                retVal = "radius 72";
                break;
            case 73:
                retVal = "tns 73";
                break;
            case 74:
                retVal = "tpncp 74";
                break;
            case 75:
                retVal = "enip 75";
                break;
            case 76:
                retVal = "fcip 76";
                break;
            case 77:
                retVal = "ucp 77";
                break;
            case 78:
                retVal = "giop 78";
                break;
            case 79:
                retVal = "smpp 79";
                break;
            case 80:
                retVal = "ndmp 80";
                break;
            case 81:
                retVal = "fcgi 81";
                break;
            case 82:
                retVal = "openflow 82";
                break;
            case 83:
                retVal = "dnp3 83";
                break;
            case 84:
                retVal = "megaco 84";
                break;
            case 85:
                retVal = "zigbee 85";
                break;
            // A name that begins with a digit is written with a leading underscore, as in "_9p
            // 86", so a caller matching on the bare name must include that underscore.
            case 86:
                retVal = "_9p 86";
                break;
            case 87:
                retVal = "bfd 87";
                break;
            case 88:
                retVal = "websocket 88";
                break;
            case 89:
                retVal = "iwarp 89";
                break;
            case 90:
                retVal = "epmd 90";
                break;
            case 91:
                retVal = "hart_ip 91";
                break;
            case 92:
                retVal = "gryphon 92";
                break;
            case 93:
                retVal = "esio 93";
                break;
            case 94:
                retVal = "rtps 94";
                break;
            case 95:
                retVal = "mqtt 95";
                break;
            case 96:
                retVal = "iscsi 96";
                break;
            case 97:
                retVal = "isns 97";
                break;
            case 98:
                retVal = "ptp 98";
                break;
            case 99:
                retVal = "msrp 99";
                break;
            // The id is appended in plain decimal with no padding, so the suffix grows with the
            // id. This case has a three-digit suffix, and ids from 1000 up have four digits, so a
            // parser must read the number up to the end of the string rather than at a fixed
            // width.
            case 100:
                retVal = "pcep 100";
                break;
            case 101:
                retVal = "pnrp 101";
                break;
            case 102:
                retVal = "unistim 102";
                break;
            case 103:
                retVal = "spdy 103";
                break;
            case 104:
                retVal = "wsp 104";
                break;
            case 105:
                retVal = "oscar 105";
                break;
            case 106:
                retVal = "mpeg 106";
                break;
            case 107:
                retVal = "ajp 107";
                break;
            case 108:
                retVal = "ldp 108";
                break;
            case 109:
                retVal = "cups 109";
                break;
            case 110:
                retVal = "diameter 110";
                break;
            case 111:
                retVal = "bacnet 111";
                break;
            case 112:
                retVal = "egd 112";
                break;
            case 113:
                retVal = "olsr 113";
                break;
            case 114:
                retVal = "xdmcp 114";
                break;
            case 115:
                retVal = "x25 115";
                break;
            case 116:
                retVal = "winsrepl 116";
                break;
            case 117:
                retVal = "uma 117";
                break;
            case 118:
                retVal = "tivoconnect 118";
                break;
            case 119:
                retVal = "kdp 119";
                break;
            case 120:
                retVal = "ipp 120";
                break;
            case 121:
                retVal = "sopcast 121";
                break;
            case 122:
                retVal = "wccp 122";
                break;
            case 123:
                retVal = "gtp_c 123";
                break;
            case 124:
                retVal = "gtp_u 124";
                break;
            case 125:
                retVal = "lisp 125";
                break;
            case 126:
                retVal = "msdp 126";
                break;
            case 127:
                retVal = "acap 127";
                break;
            case 128:
                retVal = "agentx 128";
                break;
            case 129:
                retVal = "aodv 129";
                break;
            case 130:
                retVal = "bgmp 130";
                break;
            case 131:
                retVal = "cfdp 131";
                break;
            case 132:
                retVal = "dmp 132";
                break;
            case 133:
                retVal = "sap 133";
                break;
            case 134:
                retVal = "dtcp 134";
                break;
            case 135:
                retVal = "dicom 135";
                break;
            case 136:
                retVal = "hl7 136";
                break;
            case 137:
                retVal = "honeywell_sds 137";
                break;
            case 138:
                retVal = "opc_ua 138";
                break;
            case 139:
                retVal = "nat_pmp 139";
                break;
            case 140:
                retVal = "caicci 140";
                break;
            case 141:
                retVal = "toc 141";
                break;
            case 142:
                retVal = "wol 142";
                break;
            case 143:
                retVal = "tsp 143";
                break;
            case 144:
                retVal = "ipmi 144";
                break;
            case 145:
                retVal = "papi 145";
                break;
            case 146:
                retVal = "cops 146";
                break;
            case 147:
                retVal = "auto_rp 147";
                break;
            case 148:
                retVal = "bmp 148";
                break;
            case 149:
                retVal = "cisco_ip_sla 149";
                break;
            case 150:
                retVal = "miop 150";
                break;
            case 151:
                retVal = "wlccp 151";
                break;
            case 152:
                retVal = "zero_protocol 152";
                break;
            case 153:
                retVal = "ftp_data 153";
                break;
            case 154:
                retVal = "ftp 154";
                break;
            case 155:
                retVal = "lwapp 155";
                break;
            case 156:
                retVal = "vxlan 156";
                break;
            case 157:
                retVal = "socks 157";
                break;
            case 158:
                retVal = "fox 158";
                break;
            case 159:
                retVal = "iec_60870 159";
                break;
            case 160:
                retVal = "fins 160";
                break;
            case 161:
                retVal = "modbus 161";
                break;
            case 162:
                retVal = "sslv2 162";
                break;
            // From this id on, the labels name individual services rather than protocols. The
            // method returns no category alongside the label, so any grouping by kind has to be
            // done by the caller from the ids it chooses.
            case 163:
                retVal = "google 163";
                break;
            case 164:
                retVal = "yahoo 164";
                break;
            case 165:
                retVal = "hao123 165";
                break;
            case 166:
                retVal = "wikia 166";
                break;
            case 167:
                retVal = "yandex 167";
                break;
            case 168:
                retVal = "baidu 168";
                break;
            case 169:
                retVal = "bing 169";
                break;
            case 170:
                retVal = "duckduckgo 170";
                break;
            case 171:
                retVal = "google_secure_dns 171";
                break;
            case 172:
                retVal = "autodesk 172";
                break;
            case 173:
                retVal = "canon 173";
                break;
            case 174:
                retVal = "citrix 174";
                break;
            case 175:
                retVal = "linkedin 175";
                break;
            case 176:
                retVal = "microsoft 176";
                break;
            case 177:
                retVal = "github 177";
                break;
            case 178:
                retVal = "salesforce 178";
                break;
            case 179:
                retVal = "fix 179";
                break;
            case 180:
                retVal = "webex 180";
                break;
            case 181:
                retVal = "groupwise 181";
                break;
            case 182:
                retVal = "sap_se 182";
                break;
            case 183:
                retVal = "evernote 183";
                break;
            case 184:
                retVal = "teamviewer 184";
                break;
            case 185:
                retVal = "castanet 185";
                break;
            case 186:
                retVal = "doodle 186";
                break;
            case 187:
                retVal = "avg 187";
                break;
            case 188:
                retVal = "bitdefender 188";
                break;
            case 189:
                retVal = "hopper 189";
                break;
            case 190:
                retVal = "anydo 190";
                break;
            case 191:
                retVal = "asana 191";
                break;
            case 192:
                retVal = "wunderlist 192";
                break;
            case 193:
                retVal = "sccm 193";
                break;
            case 194:
                retVal = "hamachi 194";
                break;
            case 195:
                retVal = "bazaar 195";
                break;
            case 196:
                retVal = "kismet 196";
                break;
            case 197:
                retVal = "alipay 197";
                break;
            case 198:
                retVal = "cigi 198";
                break;
            case 199:
                retVal = "distcc 199";
                break;
            case 200:
                retVal = "gpp_remote_viewer 200";
                break;
            case 201:
                retVal = "metatrader 201";
                break;
            case 202:
                retVal = "munin 202";
                break;
            case 203:
                retVal = "netop 203";
                break;
            case 204:
                retVal = "noction_irp 204";
                break;
            case 205:
                retVal = "pjl 205";
                break;
            case 206:
                retVal = "sflow 206";
                break;
            case 207:
                retVal = "syncthing 207";
                break;
            case 208:
                retVal = "zoom 208";
                break;
            case 209:
                retVal = "naverisk 209";
                break;
            case 210:
                retVal = "getresponse 210";
                break;
            case 211:
                retVal = "ixchariot 211";
                break;
            case 212:
                retVal = "netware 212";
                break;
            case 213:
                retVal = "mcafee 213";
                break;
            case 214:
                retVal = "norton 214";
                break;
            case 215:
                retVal = "webroot 215";
                break;
            case 216:
                retVal = "kaspersky 216";
                break;
            case 217:
                retVal = "avast 217";
                break;
            case 218:
                retVal = "lotus_notes 218";
                break;
            case 219:
                retVal = "vsco 219";
                break;
            case 220:
                retVal = "adobe 220";
                break;
            case 221:
                retVal = "unglue 221";
                break;
            case 222:
                retVal = "cnn 222";
                break;
            case 223:
                retVal = "turner 223";
                break;
            case 224:
                retVal = "nytimes 224";
                break;
            case 225:
                retVal = "pbs_kids 225";
                break;
            case 226:
                retVal = "_9gag 226";
                break;
            case 227:
                retVal = "agora 227";
                break;
            case 228:
                retVal = "netease 228";
                break;
            case 229:
                retVal = "yelp 229";
                break;
            case 230:
                retVal = "sohu 230";
                break;
            case 231:
                retVal = "zhihu 231";
                break;
            case 232:
                retVal = "cnet 232";
                break;
            case 233:
                retVal = "pc_duo 233";
                break;
            case 234:
                retVal = "perforce 234";
                break;
            case 235:
                retVal = "weblogic 235";
                break;
            case 236:
                retVal = "parallels 236";
                break;
            case 237:
                retVal = "sametime 237";
                break;
            case 238:
                retVal = "zabbix 238";
                break;
            case 239:
                retVal = "vmware_server_console 239";
                break;
            case 240:
                retVal = "bbcnews 240";
                break;
            case 241:
                retVal = "mailchimp 241";
                break;
            case 242:
                retVal = "qihoo_360 242";
                break;
            case 243:
                retVal = "showmypc 243";
                break;
            case 244:
                retVal = "ammyy_admin 244";
                break;
            case 245:
                retVal = "anydesk 245";
                break;
            case 246:
                retVal = "gom_player 246";
                break;
            case 247:
                retVal = "gom_remote 247";
                break;
            case 248:
                retVal = "cryptoheaven 248";
                break;
            case 249:
                retVal = "miro 249";
                break;
            case 250:
                retVal = "geni 250";
                break;
            case 251:
                retVal = "vsee 251";
                break;
            case 252:
                retVal = "radmin 252";
                break;
            case 253:
                retVal = "vidyo 253";
                break;
            case 254:
                retVal = "avira 254";
                break;
            case 255:
                retVal = "trello 255";
                break;
            case 256:
                retVal = "anymeeting 256";
                break;
            case 257:
                retVal = "callstats 257";
                break;
            case 258:
                retVal = "twilio 258";
                break;
            case 259:
                retVal = "atlassian 259";
                break;
            case 260:
                retVal = "hyperoffice 260";
                break;
            case 261:
                retVal = "pivotal_tracker 261";
                break;
            case 262:
                retVal = "disqus 262";
                break;
            case 263:
                retVal = "projectplace 263";
                break;
            case 264:
                retVal = "smart_bridgit 264";
                break;
            case 265:
                retVal = "connections_cloud 265";
                break;
            case 266:
                retVal = "aeroadmin 266";
                break;
            case 267:
                retVal = "splashtop 267";
                break;
            case 268:
                retVal = "connectwise 268";
                break;
            case 269:
                retVal = "pulseway 269";
                break;
            case 270:
                retVal = "airdroid 270";
                break;
            case 271:
                retVal = "netsupport 271";
                break;
            case 272:
                retVal = "anyplace_control 272";
                break;
            case 273:
                retVal = "mygreenpc 273";
                break;
            case 274:
                retVal = "crazyremote 274";
                break;
            case 275:
                retVal = "goverlan 275";
                break;
            case 276:
                retVal = "pocket_controller 276";
                break;
            case 277:
                retVal = "yoics 277";
                break;
            case 278:
                retVal = "fastviewer 278";
                break;
            case 279:
                retVal = "fixmeit 279";
                break;
            case 280:
                retVal = "ntr_cloud 280";
                break;
            case 281:
                retVal = "alpemix 281";
                break;
            case 282:
                retVal = "supremo 282";
                break;
            case 283:
                retVal = "nanosystems 283";
                break;
            case 284:
                retVal = "livecare 284";
                break;
            case 285:
                retVal = "remoteview 285";
                break;
            case 286:
                retVal = "jump_desktop 286";
                break;
            case 287:
                retVal = "remotepc 287";
                break;
            case 288:
                retVal = "solarwinds 288";
                break;
            case 289:
                retVal = "dameware 289";
                break;
            case 290:
                retVal = "synergy 290";
                break;
            case 291:
                retVal = "remotecall 291";
                break;
            case 292:
                retVal = "spytech 292";
                break;
            case 293:
                retVal = "islonline 293";
                break;
            case 294:
                retVal = "ifttt 294";
                break;
            case 295:
                retVal = "rediff 295";
                break;
            case 296:
                retVal = "zoho 296";
                break;
            case 297:
                retVal = "mail_com 297";
                break;
            case 298:
                retVal = "gmx_mail 298";
                break;
            case 299:
                retVal = "fastmail 299";
                break;
            case 300:
                retVal = "aol 300";
                break;
            case 301:
                retVal = "protonmail 301";
                break;
            case 302:
                retVal = "lycos 302";
                break;
            case 303:
                retVal = "mailjet 303";
                break;
            case 304:
                retVal = "yesware 304";
                break;
            case 305:
                retVal = "_1und1 305";
                break;
            case 306:
                retVal = "daum 306";
                break;
            case 307:
                retVal = "mail_ru 307";
                break;
            case 308:
                retVal = "tutanota 308";
                break;
            case 309:
                retVal = "_10minutemail 309";
                break;
            case 310:
                retVal = "hushmail 310";
                break;
            case 311:
                retVal = "mailfence 311";
                break;
            case 312:
                retVal = "inbox 312";
                break;
            case 313:
                retVal = "runbox 313";
                break;
            case 314:
                retVal = "kbs 314";
                break;
            case 315:
                retVal = "nate 315";
                break;
            case 316:
                retVal = "naver 316";
                break;
            case 317:
                retVal = "concur 317";
                break;
            case 318:
                retVal = "docusign 318";
                break;
            case 319:
                retVal = "zendesk 319";
                break;
            case 320:
                retVal = "adp 320";
                break;
            case 321:
                retVal = "workday 321";
                break;
            case 322:
                retVal = "servicenow 322";
                break;
            case 323:
                retVal = "successfactors 323";
                break;
            case 324:
                retVal = "jive 324";
                break;
            case 325:
                retVal = "zscaler 325";
                break;
            case 326:
                retVal = "cornerstone_ondemand 326";
                break;
            case 327:
                retVal = "knowbe4 327";
                break;
            case 328:
                retVal = "workplace 328";
                break;
            case 329:
                retVal = "statuspage 329";
                break;
            case 330:
                retVal = "invisionapp 330";
                break;
            case 331:
                retVal = "happyfox 331";
                break;
            case 332:
                retVal = "freshdesk 332";
                break;
            case 333:
                retVal = "liveagent 333";
                break;
            case 334:
                retVal = "samanage 334";
                break;
            case 335:
                retVal = "front 335";
                break;
            case 336:
                retVal = "azuredesk 336";
                break;
            case 337:
                retVal = "nectardesk 337";
                break;
            case 338:
                retVal = "teamsupport 338";
                break;
            case 339:
                retVal = "visionhelpdesk 339";
                break;
            case 340:
                retVal = "xsellco 340";
                break;
            case 341:
                retVal = "livechat 341";
                break;
            case 342:
                retVal = "msp_anywhere 342";
                break;
            case 343:
                retVal = "nabd 343";
                break;
            case 344:
                retVal = "diamantedesk 344";
                break;
            case 345:
                retVal = "zupportdesk 345";
                break;
            case 346:
                retVal = "act 346";
                break;
            case 347:
                retVal = "vend 347";
                break;
            case 348:
                retVal = "uber 348";
                break;
            case 349:
                retVal = "clearslide 349";
                break;
            case 350:
                retVal = "tableau 350";
                break;
            case 351:
                retVal = "dixa 351";
                break;
            case 352:
                retVal = "manageengine 352";
                break;
            case 353:
                retVal = "jobvite 353";
                break;
            case 354:
                retVal = "kaseya 354";
                break;
            case 355:
                retVal = "memcached 355";
                break;
            case 356:
                retVal = "blinksale 356";
                break;
            case 357:
                retVal = "brightpearl 357";
                break;
            case 358:
                retVal = "activecampaign 358";
                break;
            case 359:
                retVal = "bamboohr 359";
                break;
            case 360:
                retVal = "cubrid 360";
                break;
            case 361:
                retVal = "easyprojects 361";
                break;
            case 362:
                retVal = "intercom 362";
                break;
            case 363:
                retVal = "elastic 363";
                break;
            case 364:
                retVal = "helponclick 364";
                break;
            case 365:
                retVal = "highrisehq 365";
                break;
            case 366:
                retVal = "hubspot 366";
                break;
            case 367:
                retVal = "insightly 367";
                break;
            case 368:
                retVal = "jotform 368";
                break;
            case 369:
                retVal = "loadimpact 369";
                break;
            case 370:
                retVal = "lucidchart 370";
                break;
            case 371:
                retVal = "manuscript 371";
                break;
            case 372:
                retVal = "glitch 372";
                break;
            case 373:
                retVal = "mavenlink 373";
                break;
            case 374:
                retVal = "nutshell 374";
                break;
            case 375:
                retVal = "ossec 375";
                break;
            case 376:
                retVal = "paymoapp 376";
                break;
            case 377:
                retVal = "signnow 377";
                break;
            case 378:
                retVal = "sproutsocial 378";
                break;
            case 379:
                retVal = "worketc 379";
                break;
            case 380:
                retVal = "wufoo 380";
                break;
            case 381:
                retVal = "xero 381";
                break;
            case 382:
                retVal = "qianlong 382";
                break;
            case 383:
                retVal = "geforce 383";
                break;
            case 384:
                retVal = "nvidia 384";
                break;
            case 385:
                retVal = "hockeyapp 385";
                break;
            case 386:
                retVal = "mapbox 386";
                break;
            case 387:
                retVal = "airwatch 387";
                break;
            case 388:
                retVal = "verizon 388";
                break;
            case 389:
                retVal = "_126_mail 389";
                break;
            case 390:
                retVal = "_163_mail 390";
                break;
            case 391:
                retVal = "_1und1_mail 391";
                break;
            case 392:
                retVal = "acrobat 392";
                break;
            case 393:
                retVal = "activesync 393";
                break;
            case 394:
                retVal = "amazon_chime 394";
                break;
            case 395:
                retVal = "aol_mail 395";
                break;
            case 396:
                retVal = "apns 396";
                break;
            case 397:
                retVal = "behance 397";
                break;
            case 398:
                retVal = "apple 398";
                break;
            case 399:
                retVal = "chrome_remote_desktop 399";
                break;
            case 400:
                retVal = "code42 400";
                break;
            case 401:
                retVal = "connections_mc 401";
                break;
            case 402:
                retVal = "creative_cloud 402";
                break;
            case 403:
                retVal = "daum_mail 403";
                break;
            case 404:
                retVal = "gmail 404";
                break;
            case 405:
                retVal = "google_earth 405";
                break;
            case 406:
                retVal = "google_play 406";
                break;
            case 407:
                retVal = "gotoassist 407";
                break;
            case 408:
                retVal = "gotomeeting 408";
                break;
            case 409:
                retVal = "gotomypc 409";
                break;
            case 410:
                retVal = "gototraining 410";
                break;
            case 411:
                retVal = "gotowebinar 411";
                break;
            case 412:
                retVal = "logmein 412";
                break;
            case 413:
                retVal = "icloud_mail 413";
                break;
            case 414:
                retVal = "itunes 414";
                break;
            case 415:
                retVal = "kbs_mail 415";
                break;
            case 416:
                retVal = "lycos_mail 416";
                break;
            case 417:
                retVal = "icloud 417";
                break;
            case 418:
                retVal = "microsoft_azure 418";
                break;
            case 419:
                retVal = "microsoft_office_365 419";
                break;
            case 420:
                retVal = "microsoft_onedrive 420";
                break;
            case 421:
                retVal = "microsoft_outlook 421";
                break;
            case 422:
                retVal = "microsoft_sharepoint_online 422";
                break;
            case 423:
                retVal = "microsoft_store 423";
                break;
            case 424:
                retVal = "nate_mail 424";
                break;
            case 425:
                retVal = "naver_mail 425";
                break;
            case 426:
                retVal = "qq_mail 426";
                break;
            case 427:
                retVal = "rediff_mail 427";
                break;
            case 428:
                retVal = "sap_bo 428";
                break;
            case 429:
                retVal = "shaw_webmail 429";
                break;
            case 430:
                retVal = "sina_mail 430";
                break;
            case 431:
                retVal = "siri 431";
                break;
            case 432:
                retVal = "tencent_cloud 432";
                break;
            case 433:
                retVal = "typekit 433";
                break;
            case 434:
                retVal = "yahoo_mail 434";
                break;
            case 435:
                retVal = "yandex_mail 435";
                break;
            case 436:
                retVal = "zoho_mail 436";
                break;
            case 437:
                retVal = "apple_software_update 437";
                break;
            case 438:
                retVal = "windows_update 438";
                break;
            case 439:
                retVal = "cisco_spark 439";
                break;
            case 440:
                retVal = "microsoft_teams 440";
                break;
            case 441:
                retVal = "lockbin 441";
                break;
            case 442:
                retVal = "airbnb 442";
                break;
            case 443:
                retVal = "zomji 443";
                break;
            case 444:
                retVal = "abs_cbn 444";
                break;
            case 445:
                retVal = "lyft 445";
                break;
            case 446:
                retVal = "grubhub 446";
                break;
            case 447:
                retVal = "doordash 447";
                break;
            case 448:
                retVal = "intuit 448";
                break;
            case 449:
                retVal = "irs 449";
                break;
            case 450:
                retVal = "huawei_appstore 450";
                break;
            case 451:
                retVal = "postmates 451";
                break;
            case 452:
                retVal = "_5pmweb 452";
                break;
            case 453:
                retVal = "bytedance 453";
                break;
            case 454:
                retVal = "cheddar 454";
                break;
            case 455:
                retVal = "newsmax 455";
                break;
            case 456:
                retVal = "ask_com 456";
                break;
            case 457:
                retVal = "cnbc 457";
                break;
            case 458:
                retVal = "eset 458";
                break;
            case 459:
                retVal = "gfycat 459";
                break;
            case 460:
                retVal = "giphy 460";
                break;
            case 461:
                retVal = "my_com 461";
                break;
            case 462:
                retVal = "engadget 462";
                break;
            case 463:
                retVal = "foxnews 463";
                break;
            case 464:
                retVal = "etos 464";
                break;
            case 465:
                retVal = "dotdash 465";
                break;
            case 466:
                retVal = "bugzilla 466";
                break;
            case 467:
                retVal = "booking_com 467";
                break;
            case 468:
                retVal = "bbc_iplayer 468";
                break;
            case 469:
                retVal = "arcserve 469";
                break;
            case 470:
                retVal = "sayhi 470";
                break;
            case 471:
                retVal = "symantec 471";
                break;
            case 472:
                retVal = "tenor 472";
                break;
            case 473:
                retVal = "ifeng 473";
                break;
            case 474:
                retVal = "mynewplace 474";
                break;
            case 475:
                retVal = "nba 475";
                break;
            case 476:
                retVal = "alot_com 476";
                break;
            case 477:
                retVal = "celebrity_voice_changer 477";
                break;
            case 478:
                retVal = "huffpost 478";
                break;
            case 479:
                retVal = "life360 479";
                break;
            case 480:
                retVal = "mix_com 480";
                break;
            case 481:
                retVal = "patch_com 481";
                break;
            case 482:
                retVal = "softonic 482";
                break;
            case 483:
                retVal = "techcrunch 483";
                break;
            case 484:
                retVal = "theboombox 484";
                break;
            case 485:
                retVal = "zergnet 485";
                break;
            case 486:
                retVal = "tapatalk 486";
                break;
            case 487:
                retVal = "adobe_connect 487";
                break;
            case 488:
                retVal = "comodo 488";
                break;
            case 489:
                retVal = "foxsports 489";
                break;
            case 490:
                retVal = "blackberry_uem 490";
                break;
            case 491:
                retVal = "microsoft_dynamics 491";
                break;
            case 492:
                retVal = "hpeprint 492";
                break;
            case 493:
                retVal = "cbs 493";
                break;
            case 494:
                retVal = "cbs_sports 494";
                break;
            case 495:
                retVal = "quickbooks 495";
                break;
            case 496:
                retVal = "cbs_news 496";
                break;
            case 497:
                retVal = "zedge 497";
                break;
            case 498:
                retVal = "android_auto 498";
                break;
            case 499:
                retVal = "wayfair 499";
                break;
            case 500:
                retVal = "udemy 500";
                break;
            case 501:
                retVal = "ultraviewer 501";
                break;
            case 502:
                retVal = "msp360 502";
                break;
            case 503:
                retVal = "mileiq 503";
                break;
            case 504:
                retVal = "poshmark 504";
                break;
            case 505:
                retVal = "earthcam 505";
                break;
            case 506:
                retVal = "stamen_map 506";
                break;
            case 507:
                retVal = "lgthinq 507";
                break;
            case 508:
                retVal = "credit_karma 508";
                break;
            case 509:
                retVal = "_2gis 509";
                break;
            case 510:
                retVal = "trivago 510";
                break;
            case 511:
                retVal = "monero 511";
                break;
            case 512:
                retVal = "mcdonalds 512";
                break;
            case 513:
                retVal = "goodrx 513";
                break;
            case 514:
                retVal = "robinhood 514";
                break;
            case 515:
                retVal = "smartnews 515";
                break;
            case 516:
                retVal = "instacart 516";
                break;
            case 517:
                retVal = "arrive 517";
                break;
            case 518:
                retVal = "tillster 518";
                break;
            case 519:
                retVal = "quik 519";
                break;
            case 520:
                retVal = "prisma 520";
                break;
            case 521:
                retVal = "the_weather_network 521";
                break;
            case 522:
                retVal = "abc 522";
                break;
            case 523:
                retVal = "accuweather 523";
                break;
            case 524:
                retVal = "transit 524";
                break;
            case 525:
                retVal = "here_maps 525";
                break;
            case 526:
                retVal = "hooked 526";
                break;
            case 527:
                retVal = "national_hockey_league 527";
                break;
            case 528:
                retVal = "waze 528";
                break;
            case 529:
                retVal = "comixology 529";
                break;
            case 530:
                retVal = "espn 530";
                break;
            case 531:
                retVal = "flickr 531";
                break;
            case 532:
                retVal = "songkick 532";
                break;
            case 533:
                retVal = "flipboard 533";
                break;
            case 534:
                retVal = "hopster 534";
                break;
            case 535:
                retVal = "the_weather_channel 535";
                break;
            case 536:
                retVal = "_4chan 536";
                break;
            case 537:
                retVal = "deviantart 537";
                break;
            case 538:
                retVal = "picsart 538";
                break;
            case 539:
                retVal = "wsj 539";
                break;
            case 540:
                retVal = "bloomberg 540";
                break;
            case 541:
                retVal = "gartner 541";
                break;
            case 542:
                retVal = "_20minutes 542";
                break;
            case 543:
                retVal = "hbr 543";
                break;
            case 544:
                retVal = "forbes 544";
                break;
            case 545:
                retVal = "economist 545";
                break;
            case 546:
                retVal = "barrons 546";
                break;
            case 547:
                retVal = "washingtonpost 547";
                break;
            case 548:
                retVal = "touchtunes 548";
                break;
            case 549:
                retVal = "myradar 549";
                break;
            case 550:
                retVal = "apple_news 550";
                break;
            case 551:
                retVal = "icloud_calendar 551";
                break;
            case 552:
                retVal = "icloud_contacts 552";
                break;
            case 553:
                retVal = "icloud_fmf 553";
                break;
            case 554:
                retVal = "icloud_photo 554";
                break;
            case 555:
                retVal = "lightroom 555";
                break;
            case 556:
                retVal = "google_calendar 556";
                break;
            case 557:
                retVal = "google_docs 557";
                break;
            case 558:
                retVal = "google_photos 558";
                break;
            case 559:
                retVal = "google_maps 559";
                break;
            case 560:
                retVal = "osmand 560";
                break;
            case 561:
                retVal = "mapquest 561";
                break;
            case 562:
                retVal = "maps_me 562";
                break;
            case 563:
                retVal = "navigator 563";
                break;
            case 564:
                retVal = "scoutgpslink 564";
                break;
            case 565:
                retVal = "sygic 565";
                break;
            case 566:
                retVal = "apple_maps 566";
                break;
            case 567:
                retVal = "pocket 567";
                break;
            case 568:
                retVal = "calm 568";
                break;
            case 569:
                retVal = "appledaily 569";
                break;
            case 570:
                retVal = "abs_cbn_news 570";
                break;
            case 571:
                retVal = "smule 571";
                break;
            case 572:
                retVal = "best_nine 572";
                break;
            case 573:
                retVal = "news_break 573";
                break;
            case 574:
                retVal = "top_nine 574";
                break;
            case 575:
                retVal = "amazon_alexa 575";
                break;
            case 576:
                retVal = "lomotif 576";
                break;
            case 577:
                retVal = "like 577";
                break;
            case 578:
                retVal = "smart_radio 578";
                break;
            case 579:
                retVal = "mlb 579";
                break;
            case 580:
                retVal = "xiaohongshu 580";
                break;
            case 581:
                retVal = "toutiao 581";
                break;
            case 582:
                retVal = "wattpad 582";
                break;
            case 583:
                retVal = "ebaumsworld 583";
                break;
            case 584:
                retVal = "unilad 584";
                break;
            case 585:
                retVal = "distractify 585";
                break;
            case 586:
                retVal = "upworthy 586";
                break;
            case 587:
                retVal = "gismeteo 587";
                break;
            case 588:
                retVal = "msn_weather 588";
                break;
            case 589:
                retVal = "_365scores 589";
                break;
            case 590:
                retVal = "ehow 590";
                break;
            case 591:
                retVal = "wunderground 591";
                break;
            case 592:
                retVal = "google_translate 592";
                break;
            case 593:
                retVal = "classmates 593";
                break;
            case 594:
                retVal = "flixster 594";
                break;
            case 595:
                retVal = "fandango 595";
                break;
            case 596:
                retVal = "gamescom 596";
                break;
            case 597:
                retVal = "metacafe 597";
                break;
            case 598:
                retVal = "moviefone 598";
                break;
            case 599:
                retVal = "onxmaps 599";
                break;
            case 600:
                retVal = "webtoon 600";
                break;
            case 601:
                retVal = "webnovel 601";
                break;
            case 602:
                retVal = "facebook 602";
                break;
            case 603:
                retVal = "twitter 603";
                break;
            case 604:
                retVal = "pinterest 604";
                break;
            case 605:
                retVal = "instagram 605";
                break;
            case 606:
                retVal = "reddit 606";
                break;
            case 607:
                retVal = "meerkat 607";
                break;
            case 608:
                retVal = "periscope 608";
                break;
            case 609:
                retVal = "buzzfeed 609";
                break;
            case 610:
                retVal = "blogspot 610";
                break;
            case 611:
                retVal = "imgur 611";
                break;
            case 612:
                retVal = "tumblr 612";
                break;
            case 613:
                retVal = "sina 613";
                break;
            case 614:
                retVal = "wordpress 614";
                break;
            case 615:
                retVal = "antichat 615";
                break;
            case 616:
                retVal = "badoo 616";
                break;
            case 617:
                retVal = "bumble 617";
                break;
            case 618:
                retVal = "coffee_meets_bagel 618";
                break;
            case 619:
                retVal = "eharmony 619";
                break;
            case 620:
                retVal = "haveafling 620";
                break;
            case 621:
                retVal = "hitwe 621";
                break;
            case 622:
                retVal = "hook_up_dating 622";
                break;
            case 623:
                retVal = "matchcom 623";
                break;
            case 624:
                retVal = "okcupid 624";
                break;
            case 625:
                retVal = "plentyoffish 625";
                break;
            case 626:
                retVal = "zoosk 626";
                break;
            case 627:
                retVal = "hang_w 627";
                break;
            case 628:
                retVal = "livestream 628";
                break;
            case 629:
                retVal = "nom 629";
                break;
            case 630:
                retVal = "streamup 630";
                break;
            case 631:
                retVal = "ustream 631";
                break;
            case 632:
                retVal = "younow 632";
                break;
            case 633:
                retVal = "cheetah_mobile 633";
                break;
            case 634:
                retVal = "liveme 634";
                break;
            case 635:
                retVal = "oovoo 635";
                break;
            case 636:
                retVal = "lively 636";
                break;
            case 637:
                retVal = "meetme 637";
                break;
            case 638:
                retVal = "bigolive 638";
                break;
            case 639:
                retVal = "yik_yak 639";
                break;
            case 640:
                retVal = "momo 640";
                break;
            case 641:
                retVal = "houseparty 641";
                break;
            case 642:
                retVal = "tokbox 642";
                break;
            case 643:
                retVal = "flash_show 643";
                break;
            case 644:
                retVal = "inke 644";
                break;
            case 645:
                retVal = "douquzhibo 645";
                break;
            case 646:
                retVal = "huajiao 646";
                break;
            case 647:
                retVal = "laifeng 647";
                break;
            case 648:
                retVal = "miaobo 648";
                break;
            case 649:
                retVal = "tantan 649";
                break;
            case 650:
                retVal = "blued 650";
                break;
            case 651:
                retVal = "uwewe 651";
                break;
            case 652:
                retVal = "douyu_tv 652";
                break;
            case 653:
                retVal = "chacha 653";
                break;
            case 654:
                retVal = "hinge 654";
                break;
            case 655:
                retVal = "douban 655";
                break;
            case 656:
                retVal = "meetup 656";
                break;
            case 657:
                retVal = "hello_network 657";
                break;
            case 658:
                retVal = "foursquare 658";
                break;
            case 659:
                retVal = "vk 659";
                break;
            // Here the whole name after the underscore is a number, giving "_17 660". The result
            // therefore holds two numbers, and only the one after the space is the id.
            case 660:
                retVal = "_17 660";
                break;
            case 661:
                retVal = "fam 661";
                break;
            case 662:
                retVal = "livestar 662";
                break;
            case 663:
                retVal = "uplive 663";
                break;
            case 664:
                retVal = "after_school 664";
                break;
            case 665:
                retVal = "askfm 665";
                break;
            case 666:
                retVal = "down_dating 666";
                break;
            case 667:
                retVal = "hot_or_not 667";
                break;
            case 668:
                retVal = "omegle 668";
                break;
            case 669:
                retVal = "supe 669";
                break;
            case 670:
                retVal = "yellow 670";
                break;
            case 671:
                retVal = "monkey 671";
                break;
            case 672:
                retVal = "whisper 672";
                break;
            case 673:
                retVal = "anygram 673";
                break;
            case 674:
                retVal = "camfrog 674";
                break;
            case 675:
                retVal = "hiclub 675";
                break;
            case 676:
                retVal = "band 676";
                break;
            case 677:
                retVal = "link_messenger 677";
                break;
            case 678:
                retVal = "spotbros 678";
                break;
            case 679:
                retVal = "kiwi 679";
                break;
            case 680:
                retVal = "streamlive 680";
                break;
            case 681:
                retVal = "lionlive 681";
                break;
            case 682:
                retVal = "classdojo 682";
                break;
            case 683:
                retVal = "skout 683";
                break;
            case 684:
                retVal = "timehop 684";
                break;
            case 685:
                retVal = "faminta 685";
                break;
            case 686:
                retVal = "emc_networker 686";
                break;
            case 687:
                retVal = "_5channel 687";
                break;
            case 688:
                retVal = "bebo 688";
                break;
            case 689:
                retVal = "multiply 689";
                break;
            case 690:
                retVal = "meetville 690";
                break;
            case 691:
                retVal = "eskimi 691";
                break;
            case 692:
                retVal = "cacaoweb 692";
                break;
            case 693:
                retVal = "pokec 693";
                break;
            case 694:
                retVal = "club_cooee 694";
                break;
            case 695:
                retVal = "wikidot 695";
                break;
            case 696:
                retVal = "imvu 696";
                break;
            case 697:
                retVal = "bubbly 697";
                break;
            case 698:
                retVal = "grindr 698";
                break;
            case 699:
                retVal = "hi5 699";
                break;
            case 700:
                retVal = "piccollage 700";
                break;
            case 701:
                retVal = "sarahah 701";
                break;
            case 702:
                retVal = "yoobic 702";
                break;
            case 703:
                retVal = "bitmoji 703";
                break;
            case 704:
                retVal = "odnoklassniki 704";
                break;
            case 705:
                retVal = "google_plus 705";
                break;
            case 706:
                retVal = "sina_weibo 706";
                break;
            case 707:
                retVal = "holla 707";
                break;
            case 708:
                retVal = "tellonym 708";
                break;
            case 709:
                retVal = "hily 709";
                break;
            case 710:
                retVal = "quora 710";
                break;
            case 711:
                retVal = "blackplanet 711";
                break;
            case 712:
                retVal = "google_groups 712";
                break;
            case 713:
                retVal = "fubar 713";
                break;
            case 714:
                retVal = "livejournal 714";
                break;
            case 715:
                retVal = "myspace 715";
                break;
            case 716:
                retVal = "tagged 716";
                break;
            case 717:
                retVal = "squad 717";
                break;
            case 718:
                retVal = "fiesta 718";
                break;
            case 719:
                retVal = "mewe 719";
                break;
            case 720:
                retVal = "sony_playstation 720";
                break;
            case 721:
                retVal = "nintendo 721";
                break;
            case 722:
                retVal = "nintendo_eshop 722";
                break;
            case 723:
                retVal = "nintendo_network 723";
                break;
            case 724:
                retVal = "clash_of_clans 724";
                break;
            case 725:
                retVal = "blizzard 725";
                break;
            case 726:
                retVal = "world_of_warcraft 726";
                break;
            case 727:
                retVal = "minecraft 727";
                break;
            case 728:
                retVal = "roblox 728";
                break;
            case 729:
                retVal = "electronic_arts 729";
                break;
            case 730:
                retVal = "origin_com 730";
                break;
            case 731:
                retVal = "steam 731";
                break;
            case 732:
                retVal = "battlefield 732";
                break;
            case 733:
                retVal = "league_of_legends 733";
                break;
            case 734:
                retVal = "dota_2 734";
                break;
            case 735:
                retVal = "supercell 735";
                break;
            case 736:
                retVal = "clash_royale 736";
                break;
            case 737:
                retVal = "boombeach 737";
                break;
            case 738:
                retVal = "pokemon_go 738";
                break;
            case 739:
                retVal = "ingress 739";
                break;
            case 740:
                retVal = "counter_strike_go 740";
                break;
            case 741:
                retVal = "machine_zone 741";
                break;
            case 742:
                retVal = "king_digital 742";
                break;
            case 743:
                retVal = "dragon_ball_z 743";
                break;
            case 744:
                retVal = "gumi_asia 744";
                break;
            case 745:
                retVal = "square_enix 745";
                break;
            case 746:
                retVal = "com2us 746";
                break;
            case 747:
                retVal = "you_jie_le 747";
                break;
            case 748:
                retVal = "star_wars_goh 748";
                break;
            case 749:
                retVal = "summoners_war 749";
                break;
            case 750:
                retVal = "riot_games 750";
                break;
            case 751:
                retVal = "mobile_strike 751";
                break;
            case 752:
                retVal = "game_of_war 752";
                break;
            case 753:
                retVal = "candycrush 753";
                break;
            case 754:
                retVal = "final_fantasy_be 754";
                break;
            case 755:
                retVal = "slotomania 755";
                break;
            case 756:
                retVal = "playtika 756";
                break;
            case 757:
                retVal = "marvel_coc 757";
                break;
            case 758:
                retVal = "kabam 758";
                break;
            case 759:
                retVal = "igg 759";
                break;
            case 760:
                retVal = "lords_mobile 760";
                break;
            case 761:
                retVal = "iugo_mobile 761";
                break;
            case 762:
                retVal = "scopely 762";
                break;
            case 763:
                retVal = "the_walking_dead_rts 763";
                break;
            case 764:
                retVal = "hearthstone 764";
                break;
            case 765:
                retVal = "team_fortress_2 765";
                break;
            case 766:
                retVal = "elex_wireless 766";
                break;
            case 767:
                retVal = "plarium 767";
                break;
            case 768:
                retVal = "vikings_woc 768";
                break;
            case 769:
                retVal = "diablo3 769";
                break;
            case 770:
                retVal = "_7_days_to_die 770";
                break;
            case 771:
                retVal = "super_mario_run 771";
                break;
            case 772:
                retVal = "words_with_friends 772";
                break;
            case 773:
                retVal = "zynga 773";
                break;
            case 774:
                retVal = "prodigy_math_game 774";
                break;
            case 775:
                retVal = "disney 775";
                break;
            case 776:
                retVal = "disney_plus 776";
                break;
            case 777:
                retVal = "clubpenguin 777";
                break;
            case 778:
                retVal = "miniclip_games 778";
                break;
            case 779:
                retVal = "evil_factory 779";
                break;
            case 780:
                retVal = "wanba 780";
                break;
            case 781:
                retVal = "dragon_city 781";
                break;
            case 782:
                retVal = "social_point 782";
                break;
            case 783:
                retVal = "liquidsky 783";
                break;
            case 784:
                retVal = "uplay 784";
                break;
            case 785:
                retVal = "brawl_stars 785";
                break;
            case 786:
                retVal = "hay_day 786";
                break;
            case 787:
                retVal = "tunngle 787";
                break;
            case 788:
                retVal = "xbox_live 788";
                break;
            case 789:
                retVal = "bitmango 789";
                break;
            case 790:
                retVal = "snipers_vs_thieves 790";
                break;
            case 791:
                retVal = "ketchapp 791";
                break;
            case 792:
                retVal = "bowmasters 792";
                break;
            case 793:
                retVal = "battleye 793";
                break;
            case 794:
                retVal = "playerunknowns_battlegrounds 794";
                break;
            case 795:
                retVal = "school_of_dragons 795";
                break;
            case 796:
                retVal = "quake 796";
                break;
            case 797:
                retVal = "second_life 797";
                break;
            case 798:
                retVal = "oh_bibi 798";
                break;
            case 799:
                retVal = "motor_world 799";
                break;
            case 800:
                retVal = "monster_and_commander 800";
                break;
            case 801:
                retVal = "exit_games 801";
                break;
            case 802:
                retVal = "arena_of_valor 802";
                break;
            case 803:
                retVal = "battle_bay 803";
                break;
            case 804:
                retVal = "rovio 804";
                break;
            case 805:
                retVal = "epicgames 805";
                break;
            case 806:
                retVal = "unreal_engine 806";
                break;
            case 807:
                retVal = "episode 807";
                break;
            case 808:
                retVal = "identity_v 808";
                break;
            case 809:
                retVal = "gameloft 809";
                break;
            case 810:
                retVal = "armorgames 810";
                break;
            case 811:
                retVal = "war2glory 811";
                break;
            case 812:
                retVal = "gamigo 812";
                break;
            case 813:
                retVal = "ironsight 813";
                break;
            case 814:
                retVal = "aeria_games 814";
                break;
            case 815:
                retVal = "arc_games 815";
                break;
            case 816:
                retVal = "perfect_world_games 816";
                break;
            case 817:
                retVal = "neverwinter 817";
                break;
            case 818:
                retVal = "cyptic_studios 818";
                break;
            case 819:
                retVal = "wordfeud 819";
                break;
            case 820:
                retVal = "trion_worlds 820";
                break;
            case 821:
                retVal = "rift 821";
                break;
            case 822:
                retVal = "evony 822";
                break;
            case 823:
                retVal = "ucool 823";
                break;
            case 824:
                retVal = "hobowars 824";
                break;
            case 825:
                retVal = "ncsoft 825";
                break;
            case 826:
                retVal = "gameforge 826";
                break;
            case 827:
                retVal = "runewaker 827";
                break;
            case 828:
                retVal = "nexon 828";
                break;
            case 829:
                retVal = "xyq 829";
                break;
            case 830:
                retVal = "wgt_golf 830";
                break;
            case 831:
                retVal = "tibia 831";
                break;
            case 832:
                retVal = "ztgame 832";
                break;
            case 833:
                retVal = "wargaming 833";
                break;
            case 834:
                retVal = "worldoftanks 834";
                break;
            case 835:
                retVal = "yhgame 835";
                break;
            case 836:
                retVal = "addicting_games 836";
                break;
            case 837:
                retVal = "pocketcamp 837";
                break;
            case 838:
                retVal = "nttgame 838";
                break;
            case 839:
                retVal = "wanmei 839";
                break;
            case 840:
                retVal = "runescape 840";
                break;
            // Another all-digit name, "_2048 841": the first number is part of the name and the
            // second is the id, so taking the first run of digits in the string as the id would
            // give the wrong value.
            case 841:
                retVal = "_2048 841";
                break;
            case 842:
                retVal = "arrow 842";
                break;
            case 843:
                retVal = "ballz 843";
                break;
            case 844:
                retVal = "battlenet 844";
                break;
            case 845:
                retVal = "block 845";
                break;
            case 846:
                retVal = "block_hexa_puzzle 846";
                break;
            case 847:
                retVal = "bunny_pop 847";
                break;
            case 848:
                retVal = "dot 848";
                break;
            case 849:
                retVal = "draw_line 849";
                break;
            case 850:
                retVal = "floor_is_lava 850";
                break;
            case 851:
                retVal = "game_center 851";
                break;
            case 852:
                retVal = "helix 852";
                break;
            case 853:
                retVal = "make7_hexa_puzzle 853";
                break;
            case 854:
                retVal = "make_hexa_puzzle 854";
                break;
            case 855:
                retVal = "netease_game 855";
                break;
            case 856:
                retVal = "netweaver 856";
                break;
            case 857:
                retVal = "qq_game 857";
                break;
            case 858:
                retVal = "roll_the_ball 858";
                break;
            case 859:
                retVal = "space_frontier 859";
                break;
            case 860:
                retVal = "spike 860";
                break;
            case 861:
                retVal = "stack 861";
                break;
            case 862:
                retVal = "stick_hero 862";
                break;
            case 863:
                retVal = "the_tower 863";
                break;
            case 864:
                retVal = "twist 864";
                break;
            case 865:
                retVal = "word_cookies 865";
                break;
            case 866:
                retVal = "words_crush 866";
                break;
            case 867:
                retVal = "zig_zag 867";
                break;
            case 868:
                retVal = "hop 868";
                break;
            case 869:
                retVal = "blizzard_downloader 869";
                break;
            case 870:
                retVal = "empires 870";
                break;
            case 871:
                retVal = "final_fantasy_xv 871";
                break;
            case 872:
                retVal = "catdaddy 872";
                break;
            case 873:
                retVal = "ac_rebellion 873";
                break;
            case 874:
                retVal = "bhvr 874";
                break;
            case 875:
                retVal = "ubisoft 875";
                break;
            case 876:
                retVal = "csr_racing2 876";
                break;
            case 877:
                retVal = "golf_clash 877";
                break;
            case 878:
                retVal = "playdemic 878";
                break;
            case 879:
                retVal = "got_conquest 879";
                break;
            case 880:
                retVal = "guns_of_glory 880";
                break;
            case 881:
                retVal = "kingsgroup 881";
                break;
            case 882:
                retVal = "luckyday 882";
                break;
            case 883:
                retVal = "lilith_games 883";
                break;
            case 884:
                retVal = "rise_of_civilizations 884";
                break;
            case 885:
                retVal = "design_home 885";
                break;
            case 886:
                retVal = "heart_of_vegas 886";
                break;
            case 887:
                retVal = "house_of_fun 887";
                break;
            case 888:
                retVal = "wsop 888";
                break;
            case 889:
                retVal = "big_fish_games 889";
                break;
            case 890:
                retVal = "big_fish_casino 890";
                break;
            case 891:
                retVal = "x_flow 891";
                break;
            case 892:
                retVal = "happy_color 892";
                break;
            case 893:
                retVal = "army_men_strike 893";
                break;
            case 894:
                retVal = "coin_master 894";
                break;
            case 895:
                retVal = "phantom_fex 895";
                break;
            case 896:
                retVal = "im30 896";
                break;
            case 897:
                retVal = "last_shelter 897";
                break;
            case 898:
                retVal = "pops_lots 898";
                break;
            case 899:
                retVal = "playrix 899";
                break;
            case 900:
                retVal = "township 900";
                break;
            case 901:
                retVal = "dh_games 901";
                break;
            case 902:
                retVal = "product_madness 902";
                break;
            case 903:
                retVal = "love_nikki 903";
                break;
            case 904:
                retVal = "fate_go 904";
                break;
            case 905:
                retVal = "caesars_casino 905";
                break;
            case 906:
                retVal = "solitaire_tripeaks 906";
                break;
            case 907:
                retVal = "huuuge_global 907";
                break;
            case 908:
                retVal = "huuuge_casino 908";
                break;
            case 909:
                retVal = "bingo_blitz 909";
                break;
            case 910:
                retVal = "bandai_namco 910";
                break;
            case 911:
                retVal = "db_legends 911";
                break;
            case 912:
                retVal = "dragalia_lost 912";
                break;
            case 913:
                retVal = "king_of_avalon 913";
                break;
            case 914:
                retVal = "matchington 914";
                break;
            case 915:
                retVal = "tap_color 915";
                break;
            case 916:
                retVal = "choices 916";
                break;
            case 917:
                retVal = "trivia_crack 917";
                break;
            case 918:
                retVal = "pixelberry 918";
                break;
            case 919:
                retVal = "fire_emblem_heroes 919";
                break;
            case 920:
                retVal = "foxnext 920";
                break;
            case 921:
                retVal = "epic_seven 921";
                break;
            case 922:
                retVal = "in_launcher 922";
                break;
            case 923:
                retVal = "startrek_fleet_command 923";
                break;
            case 924:
                retVal = "playgendary 924";
                break;
            case 925:
                retVal = "geforce_now 925";
                break;
            case 926:
                retVal = "mafia_city 926";
                break;
            case 927:
                retVal = "yotagames 927";
                break;
            case 928:
                retVal = "draw_it 928";
                break;
            case 929:
                retVal = "glu_mobile 929";
                break;
            case 930:
                retVal = "playfab 930";
                break;
            case 931:
                retVal = "mattel163 931";
                break;
            case 932:
                retVal = "uno 932";
                break;
            case 933:
                retVal = "clash_of_king 933";
                break;
            case 934:
                retVal = "free_fire 934";
                break;
            case 935:
                retVal = "bbgame 935";
                break;
            case 936:
                retVal = "gameofsultans 936";
                break;
            case 937:
                retVal = "niantic 937";
                break;
            case 938:
                retVal = "wizards_unite 938";
                break;
            case 939:
                retVal = "battle_warship 939";
                break;
            case 940:
                retVal = "farmville 940";
                break;
            case 941:
                retVal = "age_of_warring_empire 941";
                break;
            case 942:
                retVal = "armagetron 942";
                break;
            case 943:
                retVal = "dofus 943";
                break;
            case 944:
                retVal = "ankama 944";
                break;
            case 945:
                retVal = "mariokarttour 945";
                break;
            case 946:
                retVal = "gamekit 946";
                break;
            case 947:
                retVal = "florensia 947";
                break;
            case 948:
                retVal = "guild_wars2 948";
                break;
            case 949:
                retVal = "dailyinnovation 949";
                break;
            case 950:
                retVal = "call_of_duty 950";
                break;
            case 951:
                retVal = "activision 951";
                break;
            case 952:
                retVal = "hago 952";
                break;
            case 953:
                retVal = "toreba 953";
                break;
            case 954:
                retVal = "maplestory 954";
                break;
            case 955:
                retVal = "lucky_goal 955";
                break;
            case 956:
                retVal = "nintendo_switch 956";
                break;
            case 957:
                retVal = "path_of_exile 957";
                break;
            case 958:
                retVal = "hero_wars 958";
                break;
            case 959:
                retVal = "netmarble 959";
                break;
            case 960:
                retVal = "the_seven_deadly_sins 960";
                break;
            case 961:
                retVal = "world_war_z 961";
                break;
            case 962:
                retVal = "totally_reliable 962";
                break;
            case 963:
                retVal = "dauntless 963";
                break;
            case 964:
                retVal = "easyanticheat 964";
                break;
            case 965:
                retVal = "google_stadia 965";
                break;
            case 966:
                retVal = "vizor 966";
                break;
            case 967:
                retVal = "albiononline 967";
                break;
            case 968:
                retVal = "fitbit 968";
                break;
            case 969:
                retVal = "nest 969";
                break;
            case 970:
                retVal = "strava 970";
                break;
            case 971:
                retVal = "myfitnesspal 971";
                break;
            case 972:
                retVal = "logitech 972";
                break;
            case 973:
                retVal = "hydrawise 973";
                break;
            case 974:
                retVal = "dacor_iq 974";
                break;
            case 975:
                retVal = "apple_tv 975";
                break;
            case 976:
                retVal = "ring 976";
                break;
            case 977:
                retVal = "august 977";
                break;
            case 978:
                retVal = "samsung 978";
                break;
            case 979:
                retVal = "irobot 979";
                break;
            case 980:
                retVal = "ecobee 980";
                break;
            case 981:
                retVal = "wemo 981";
                break;
            case 982:
                retVal = "wyze 982";
                break;
            case 983:
                retVal = "wyze_cam 983";
                break;
            case 984:
                retVal = "leviton_cloud 984";
                break;
            case 985:
                retVal = "hai_ncp 985";
                break;
            case 986:
                retVal = "belkin 986";
                break;
            case 987:
                retVal = "philips 987";
                break;
            case 988:
                retVal = "philips_hue 988";
                break;
            case 989:
                retVal = "kasa_smart 989";
                break;
            case 990:
                retVal = "mydlink 990";
                break;
            case 991:
                retVal = "myq 991";
                break;
            case 992:
                retVal = "tesla 992";
                break;
            case 993:
                retVal = "arlo 993";
                break;
            case 994:
                retVal = "blink 994";
                break;
            case 995:
                retVal = "lifx 995";
                break;
            case 996:
                retVal = "tuya 996";
                break;
            case 997:
                retVal = "netflix 997";
                break;
            case 998:
                retVal = "youtube 998";
                break;
            case 999:
                retVal = "shomi 999";
                break;
            // First four-digit id. From here to the end of the table, every trailing number has
            // four digits, up to 1902 in the last case.
            case 1000:
                retVal = "crackle 1000";
                break;
            case 1001:
                retVal = "cravetv 1001";
                break;
            case 1002:
                retVal = "vine 1002";
                break;
            case 1003:
                retVal = "flipagram 1003";
                break;
            case 1004:
                retVal = "plutotv 1004";
                break;
            case 1005:
                retVal = "imdb 1005";
                break;
            case 1006:
                retVal = "youku 1006";
                break;
            case 1007:
                retVal = "bilibili 1007";
                break;
            case 1008:
                retVal = "nicovideo 1008";
                break;
            case 1009:
                retVal = "shoutcast 1009";
                break;
            case 1010:
                retVal = "hulu 1010";
                break;
            case 1011:
                retVal = "vimeo 1011";
                break;
            case 1012:
                retVal = "crunchyroll 1012";
                break;
            case 1013:
                retVal = "wwe 1013";
                break;
            case 1014:
                retVal = "funshion 1014";
                break;
            case 1015:
                retVal = "iqiyi 1015";
                break;
            case 1016:
                retVal = "go90 1016";
                break;
            case 1017:
                retVal = "directv_now 1017";
                break;
            case 1018:
                retVal = "roku 1018";
                break;
            case 1019:
                retVal = "hbo 1019";
                break;
            case 1020:
                retVal = "pptv 1020";
                break;
            case 1021:
                retVal = "ytv 1021";
                break;
            case 1022:
                retVal = "keyholetv 1022";
                break;
            case 1023:
                retVal = "letv 1023";
                break;
            case 1024:
                retVal = "pdbox 1024";
                break;
            case 1025:
                retVal = "huoshan 1025";
                break;
            case 1026:
                retVal = "tiktok 1026";
                break;
            case 1027:
                retVal = "plex 1027";
                break;
            case 1028:
                retVal = "videotron 1028";
                break;
            case 1029:
                retVal = "_1kxun 1029";
                break;
            case 1030:
                retVal = "next_digital 1030";
                break;
            case 1031:
                retVal = "imbc 1031";
                break;
            case 1032:
                retVal = "vudu 1032";
                break;
            case 1033:
                retVal = "amazon_prime_video 1033";
                break;
            case 1034:
                retVal = "tencent_video 1034";
                break;
            case 1035:
                retVal = "shaw_bluecurve_tv 1035";
                break;
            case 1036:
                retVal = "shaw_freerange_tv 1036";
                break;
            case 1037:
                retVal = "shaw_ondemand 1037";
                break;
            case 1038:
                retVal = "stremio 1038";
                break;
            case 1039:
                retVal = "acestream 1039";
                break;
            case 1040:
                retVal = "afreecatv 1040";
                break;
            case 1041:
                retVal = "dailymotion 1041";
                break;
            case 1042:
                retVal = "curiositystream 1042";
                break;
            case 1043:
                retVal = "dazn 1043";
                break;
            case 1044:
                retVal = "starz 1044";
                break;
            case 1045:
                retVal = "hotstar 1045";
                break;
            case 1046:
                retVal = "xigua_video 1046";
                break;
            case 1047:
                retVal = "vigo_video 1047";
                break;
            case 1048:
                retVal = "vlive 1048";
                break;
            case 1049:
                retVal = "viki 1049";
                break;
            case 1050:
                retVal = "yidio 1050";
                break;
            case 1051:
                retVal = "rutube 1051";
                break;
            case 1052:
                retVal = "svtplay 1052";
                break;
            case 1053:
                retVal = "britbox 1053";
                break;
            case 1054:
                retVal = "cbs_all_access 1054";
                break;
            case 1055:
                retVal = "kuaishou 1055";
                break;
            case 1056:
                retVal = "vrv 1056";
                break;
            case 1057:
                retVal = "fox_com 1057";
                break;
            case 1058:
                retVal = "line_live 1058";
                break;
            case 1059:
                retVal = "showtime 1059";
                break;
            case 1060:
                retVal = "mango_tv 1060";
                break;
            case 1061:
                retVal = "line_tv 1061";
                break;
            case 1062:
                retVal = "uusee 1062";
                break;
            case 1063:
                retVal = "funimation 1063";
                break;
            case 1064:
                retVal = "quibi 1064";
                break;
            case 1065:
                retVal = "twitch 1065";
                break;
            case 1066:
                retVal = "spotify 1066";
                break;
            case 1067:
                retVal = "soundcloud 1067";
                break;
            case 1068:
                retVal = "shazam 1068";
                break;
            case 1069:
                retVal = "pandora 1069";
                break;
            case 1070:
                retVal = "tunein_radio 1070";
                break;
            case 1071:
                retVal = "slacker_radio 1071";
                break;
            case 1072:
                retVal = "stitcher 1072";
                break;
            case 1073:
                retVal = "bandcamp 1073";
                break;
            case 1074:
                retVal = "xiami_music 1074";
                break;
            case 1075:
                retVal = "blogtalkradio 1075";
                break;
            case 1076:
                retVal = "siriusxm 1076";
                break;
            case 1077:
                retVal = "vivox 1077";
                break;
            case 1078:
                retVal = "overcast 1078";
                break;
            case 1079:
                retVal = "mymusic 1079";
                break;
            case 1080:
                retVal = "kugou 1080";
                break;
            case 1081:
                retVal = "soribada 1081";
                break;
            case 1082:
                retVal = "genie 1082";
                break;
            case 1083:
                retVal = "ollehmusic 1083";
                break;
            case 1084:
                retVal = "_8tracks 1084";
                break;
            case 1085:
                retVal = "kboing 1085";
                break;
            case 1086:
                retVal = "kuwo 1086";
                break;
            case 1087:
                retVal = "apple_music 1087";
                break;
            case 1088:
                retVal = "iheart_radio 1088";
                break;
            case 1089:
                retVal = "kdsp 1089";
                break;
            case 1090:
                retVal = "lastfm 1090";
                break;
            case 1091:
                retVal = "mixcloud 1091";
                break;
            case 1092:
                retVal = "anghami 1092";
                break;
            case 1093:
                retVal = "google_play_music 1093";
                break;
            case 1094:
                retVal = "amazon_music 1094";
                break;
            case 1095:
                retVal = "tidal 1095";
                break;
            case 1096:
                retVal = "tubi 1096";
                break;
            case 1097:
                retVal = "ximalaya 1097";
                break;
            case 1098:
                retVal = "securenetsystems 1098";
                break;
            case 1099:
                retVal = "awa_fm 1099";
                break;
            case 1100:
                retVal = "nogoumfm 1100";
                break;
            case 1101:
                retVal = "deezer 1101";
                break;
            case 1102:
                retVal = "icecast 1102";
                break;
            case 1103:
                retVal = "alexa_voice_service 1103";
                break;
            case 1104:
                retVal = "xfinity_stream 1104";
                break;
            case 1105:
                retVal = "sonos 1105";
                break;
            case 1106:
                retVal = "streamtheworld 1106";
                break;
            case 1107:
                retVal = "sling 1107";
                break;
            case 1108:
                retVal = "dishanywhere 1108";
                break;
            case 1109:
                retVal = "bellmedia 1109";
                break;
            case 1110:
                retVal = "headspace 1110";
                break;
            case 1111:
                retVal = "_9ku 1111";
                break;
            case 1112:
                retVal = "audible 1112";
                break;
            // Core network-service labels such as dhcp, dns and ntp sit here in the middle of the
            // table, not among the low protocol ids, so a numeric range check cannot separate
            // protocols from services.
            case 1113:
                retVal = "dhcp 1113";
                break;
            case 1114:
                retVal = "dhcpv6 1114";
                break;
            case 1115:
                retVal = "dns 1115";
                break;
            case 1116:
                retVal = "mdns 1116";
                break;
            case 1117:
                retVal = "dnscrypt 1117";
                break;
            case 1118:
                retVal = "ssdp 1118";
                break;
            case 1119:
                retVal = "dddp 1119";
                break;
            case 1120:
                retVal = "ntp 1120";
                break;
            case 1121:
                retVal = "doh 1121";
                break;
            case 1122:
                retVal = "llmnr 1122";
                break;
            case 1123:
                retVal = "pdf 1123";
                break;
            case 1124:
                retVal = "dropbox 1124";
                break;
            case 1125:
                retVal = "speedtest 1125";
                break;
            case 1126:
                retVal = "netbios_ns 1126";
                break;
            case 1127:
                retVal = "netbios_ds 1127";
                break;
            case 1128:
                retVal = "netbios_ss 1128";
                break;
            case 1129:
                retVal = "smbv1 1129";
                break;
            case 1130:
                retVal = "smbv2 1130";
                break;
            case 1131:
                retVal = "rsync 1131";
                break;
            case 1132:
                retVal = "filetopia 1132";
                break;
            case 1133:
                retVal = "bondisk 1133";
                break;
            case 1134:
                retVal = "box 1134";
                break;
            case 1135:
                retVal = "gigatribe 1135";
                break;
            case 1136:
                retVal = "expedat 1136";
                break;
            case 1137:
                retVal = "asigra 1137";
                break;
            case 1138:
                retVal = "mutenet 1138";
                break;
            case 1139:
                retVal = "soulseek 1139";
                break;
            case 1140:
                retVal = "send_anywhere 1140";
                break;
            case 1141:
                retVal = "hightail 1141";
                break;
            case 1142:
                retVal = "mediafire 1142";
                break;
            case 1143:
                retVal = "wetransfer 1143";
                break;
            case 1144:
                retVal = "resilio 1144";
                break;
            case 1145:
                retVal = "sos_online_backup 1145";
                break;
            case 1146:
                retVal = "netbackup 1146";
                break;
            case 1147:
                retVal = "backblaze 1147";
                break;
            case 1148:
                retVal = "cloudapp 1148";
                break;
            case 1149:
                retVal = "clubbox 1149";
                break;
            case 1150:
                retVal = "crashplan 1150";
                break;
            case 1151:
                retVal = "jungle_disk 1151";
                break;
            case 1152:
                retVal = "spideroak 1152";
                break;
            case 1153:
                retVal = "sugarsync 1153";
                break;
            case 1154:
                retVal = "winmx 1154";
                break;
            case 1155:
                retVal = "filesovermiles 1155";
                break;
            case 1156:
                retVal = "gnunet 1156";
                break;
            case 1157:
                retVal = "fileguri 1157";
                break;
            case 1158:
                retVal = "sourceforge 1158";
                break;
            case 1159:
                retVal = "aptoide 1159";
                break;
            case 1160:
                retVal = "mega 1160";
                break;
            case 1161:
                retVal = "uptobox 1161";
                break;
            case 1162:
                retVal = "pcloud 1162";
                break;
            case 1163:
                retVal = "filemail 1163";
                break;
            case 1164:
                retVal = "dropsend 1164";
                break;
            case 1165:
                retVal = "wesendit 1165";
                break;
            case 1166:
                retVal = "plustransfer 1166";
                break;
            case 1167:
                retVal = "justbeamit 1167";
                break;
            case 1168:
                retVal = "sendfiles 1168";
                break;
            case 1169:
                retVal = "sendtransfer 1169";
                break;
            case 1170:
                retVal = "baidu_wangpan 1170";
                break;
            case 1171:
                retVal = "weiyun 1171";
                break;
            case 1172:
                retVal = "vshare 1172";
                break;
            case 1173:
                retVal = "amazon_drive 1173";
                break;
            case 1174:
                retVal = "google_drive 1174";
                break;
            case 1175:
                retVal = "egnyte 1175";
                break;
            case 1176:
                retVal = "justcloud 1176";
                break;
            case 1177:
                retVal = "onehub 1177";
                break;
            case 1178:
                retVal = "sendthisfile 1178";
                break;
            case 1179:
                retVal = "sharefile 1179";
                break;
            case 1180:
                retVal = "yandex_disk 1180";
                break;
            case 1181:
                retVal = "thepiratebay 1181";
                break;
            case 1182:
                retVal = "kickasstorrents 1182";
                break;
            case 1183:
                retVal = "rarbg 1183";
                break;
            case 1184:
                retVal = "_4shared 1184";
                break;
            case 1185:
                retVal = "file_post 1185";
                break;
            case 1186:
                retVal = "hamicloud 1186";
                break;
            case 1187:
                retVal = "carbonite 1187";
                break;
            case 1188:
                retVal = "zipshare 1188";
                break;
            case 1189:
                retVal = "uploaded 1189";
                break;
            case 1190:
                retVal = "jumpshare 1190";
                break;
            case 1191:
                retVal = "shareit 1191";
                break;
            case 1192:
                retVal = "sharedband 1192";
                break;
            case 1193:
                retVal = "_2shared 1193";
                break;
            case 1194:
                retVal = "edonkey 1194";
                break;
            case 1195:
                retVal = "deluge 1195";
                break;
            case 1196:
                retVal = "filefactory 1196";
                break;
            case 1197:
                retVal = "thinkbroadband 1197";
                break;
            case 1198:
                retVal = "graboid 1198";
                break;
            case 1199:
                retVal = "bitport_io 1199";
                break;
            case 1200:
                retVal = "filestream 1200";
                break;
            case 1201:
                retVal = "bitcomet 1201";
                break;
            case 1202:
                retVal = "bitlord 1202";
                break;
            case 1203:
                retVal = "tixati 1203";
                break;
            case 1204:
                retVal = "utorrent 1204";
                break;
            case 1205:
                retVal = "vuze 1205";
                break;
            case 1206:
                retVal = "webtorrent 1206";
                break;
            case 1207:
                retVal = "bittornado 1207";
                break;
            case 1208:
                retVal = "transmission 1208";
                break;
            case 1209:
                retVal = "ktorrent 1209";
                break;
            case 1210:
                retVal = "sendspace 1210";
                break;
            case 1211:
                retVal = "tomatopang 1211";
                break;
            case 1212:
                retVal = "pearltrees 1212";
                break;
            case 1213:
                retVal = "idrive 1213";
                break;
            case 1214:
                retVal = "iperf 1214";
                break;
            case 1215:
                retVal = "firefox_send 1215";
                break;
            case 1216:
                retVal = "ebay 1216";
                break;
            case 1217:
                retVal = "amazon 1217";
                break;
            case 1218:
                retVal = "aliexpress 1218";
                break;
            case 1219:
                retVal = "craigslist 1219";
                break;
            case 1220:
                retVal = "fc2 1220";
                break;
            case 1221:
                retVal = "paypal 1221";
                break;
            case 1222:
                retVal = "taobao 1222";
                break;
            case 1223:
                retVal = "tmall 1223";
                break;
            case 1224:
                retVal = "groupon 1224";
                break;
            case 1225:
                retVal = "flipp 1225";
                break;
            case 1226:
                retVal = "wish 1226";
                break;
            case 1227:
                retVal = "letgo 1227";
                break;
            case 1228:
                retVal = "alibaba 1228";
                break;
            case 1229:
                retVal = "cash_app 1229";
                break;
            case 1230:
                retVal = "square 1230";
                break;
            case 1231:
                retVal = "target 1231";
                break;
            case 1232:
                retVal = "walmart 1232";
                break;
            case 1233:
                retVal = "venmo 1233";
                break;
            case 1234:
                retVal = "dealsea 1234";
                break;
            case 1235:
                retVal = "rakuten 1235";
                break;
            case 1236:
                retVal = "mercari 1236";
                break;
            case 1237:
                retVal = "wikipedia 1237";
                break;
            case 1238:
                retVal = "learning_a_z 1238";
                break;
            case 1239:
                retVal = "babbel 1239";
                break;
            case 1240:
                retVal = "duolingo 1240";
                break;
            case 1241:
                retVal = "remind 1241";
                break;
            case 1242:
                retVal = "chegg 1242";
                break;
            case 1243:
                retVal = "ted 1243";
                break;
            case 1244:
                retVal = "kahoot 1244";
                break;
            case 1245:
                retVal = "fireflylearning 1245";
                break;
            case 1246:
                retVal = "google_classroom 1246";
                break;
            case 1247:
                retVal = "itunes_u 1247";
                break;
            case 1248:
                retVal = "socratic 1248";
                break;
            case 1249:
                retVal = "lynda 1249";
                break;
            case 1250:
                retVal = "thestudentroom 1250";
                break;
            case 1251:
                retVal = "khan_academy 1251";
                break;
            case 1252:
                retVal = "essaybot 1252";
                break;
            case 1253:
                retVal = "mathway 1253";
                break;
            case 1254:
                retVal = "photomath 1254";
                break;
            case 1255:
                retVal = "slader 1255";
                break;
            case 1256:
                retVal = "instructure 1256";
                break;
            case 1257:
                retVal = "canvas 1257";
                break;
            case 1258:
                retVal = "blindsidenetworks 1258";
                break;
            case 1259:
                retVal = "blackboard 1259";
                break;
            case 1260:
                retVal = "rosetta_stone 1260";
                break;
            case 1261:
                retVal = "classting 1261";
                break;
            case 1262:
                retVal = "century_tech 1262";
                break;
            case 1263:
                retVal = "edmodo 1263";
                break;
            case 1264:
                retVal = "edraak 1264";
                break;
            case 1265:
                retVal = "ekstep 1265";
                break;
            case 1266:
                retVal = "moodle 1266";
                break;
            case 1267:
                retVal = "nafham 1267";
                break;
            case 1268:
                retVal = "schoology 1268";
                break;
            case 1269:
                retVal = "alison 1269";
                break;
            case 1270:
                retVal = "coursera 1270";
                break;
            case 1271:
                retVal = "eneza_education 1271";
                break;
            case 1272:
                retVal = "europeanschoolnetacademy 1272";
                break;
            case 1273:
                retVal = "learningequality 1273";
                break;
            case 1274:
                retVal = "seesaw 1274";
                break;
            case 1275:
                retVal = "edx 1275";
                break;
            case 1276:
                retVal = "britishcouncil 1276";
                break;
            case 1277:
                retVal = "byjus 1277";
                break;
            case 1278:
                retVal = "code_org 1278";
                break;
            case 1279:
                retVal = "coursehero 1279";
                break;
            case 1280:
                retVal = "futurelearn 1280";
                break;
            case 1281:
                retVal = "icourses 1281";
                break;
            case 1282:
                retVal = "codeweek 1282";
                break;
            case 1283:
                retVal = "discovery_education 1283";
                break;
            case 1284:
                retVal = "labxchange 1284";
                break;
            case 1285:
                retVal = "mindspark 1285";
                break;
            case 1286:
                retVal = "mosotech 1286";
                break;
            case 1287:
                retVal = "polyup 1287";
                break;
            case 1288:
                retVal = "quizlet 1288";
                break;
            case 1289:
                retVal = "siyavula 1289";
                break;
            case 1290:
                retVal = "smarthistory 1290";
                break;
            case 1291:
                retVal = "oracle_sql 1291";
                break;
            case 1292:
                retVal = "postgresql 1292";
                break;
            case 1293:
                retVal = "walleye 1293";
                break;
            case 1294:
                retVal = "kafka 1294";
                break;
            case 1295:
                retVal = "amqp 1295";
                break;
            case 1296:
                retVal = "zeromq 1296";
                break;
            case 1297:
                retVal = "mysql 1297";
                break;
            case 1298:
                retVal = "tds 1298";
                break;
            case 1299:
                retVal = "drda 1299";
                break;
            case 1300:
                retVal = "dispersy 1300";
                break;
            case 1301:
                retVal = "ctdb 1301";
                break;
            case 1302:
                retVal = "mongodb_wire_protocol 1302";
                break;
            case 1303:
                retVal = "maxdb 1303";
                break;
            case 1304:
                retVal = "skype 1304";
                break;
            case 1305:
                retVal = "slack 1305";
                break;
            // Here and in several later cases, a label is followed under the next id by the same
            // name with _call appended. One service can therefore report two distinct ids that
            // differ only in that suffix and in the trailing number.
            case 1306:
                retVal = "slack_call 1306";
                break;
            case 1307:
                retVal = "snapchat 1307";
                break;
            case 1308:
                retVal = "whatsapp 1308";
                break;
            case 1309:
                retVal = "whatsapp_call 1309";
                break;
            case 1310:
                retVal = "line 1310";
                break;
            case 1311:
                retVal = "tinder 1311";
                break;
            case 1312:
                retVal = "textfree 1312";
                break;
            case 1313:
                retVal = "textfree_call 1313";
                break;
            case 1314:
                retVal = "viber 1314";
                break;
            case 1315:
                retVal = "viber_call 1315";
                break;
            case 1316:
                retVal = "signal 1316";
                break;
            case 1317:
                retVal = "signal_call 1317";
                break;
            case 1318:
                retVal = "paltalk 1318";
                break;
            case 1319:
                retVal = "vowifi 1319";
                break;
            case 1320:
                retVal = "wechat 1320";
                break;
            case 1321:
                retVal = "wechat_call 1321";
                break;
            case 1322:
                retVal = "kakao 1322";
                break;
            case 1323:
                retVal = "kik 1323";
                break;
            case 1324:
                retVal = "discord 1324";
                break;
            case 1325:
                retVal = "fongo 1325";
                break;
            case 1326:
                retVal = "fongo_call 1326";
                break;
            case 1327:
                retVal = "whatscall 1327";
                break;
            case 1328:
                retVal = "easychat 1328";
                break;
            case 1329:
                retVal = "tango 1329";
                break;
            case 1330:
                retVal = "nimbuzz 1330";
                break;
            case 1331:
                retVal = "textnow 1331";
                break;
            case 1332:
                retVal = "textnow_call 1332";
                break;
            case 1333:
                retVal = "wickrme 1333";
                break;
            case 1334:
                retVal = "_2go 1334";
                break;
            case 1335:
                retVal = "jott 1335";
                break;
            case 1336:
                retVal = "beetalk 1336";
                break;
            case 1337:
                retVal = "aliwangwang 1337";
                break;
            case 1338:
                retVal = "alicall 1338";
                break;
            case 1339:
                retVal = "ebuddy 1339";
                break;
            case 1340:
                retVal = "freecall 1340";
                break;
            case 1341:
                retVal = "trillian 1341";
                break;
            case 1342:
                retVal = "random_chat 1342";
                break;
            case 1343:
                retVal = "tiki 1343";
                break;
            case 1344:
                retVal = "voxer 1344";
                break;
            case 1345:
                retVal = "talkbox 1345";
                break;
            case 1346:
                retVal = "talkonaut 1346";
                break;
            case 1347:
                retVal = "tringme 1347";
                break;
            case 1348:
                retVal = "bitmessage 1348";
                break;
            case 1349:
                retVal = "pinger 1349";
                break;
            case 1350:
                retVal = "pinger_call 1350";
                break;
            case 1351:
                retVal = "azar 1351";
                break;
            case 1352:
                retVal = "diandianchong 1352";
                break;
            case 1353:
                retVal = "diandianchong_call 1353";
                break;
            case 1354:
                retVal = "garena_plus 1354";
                break;
            case 1355:
                retVal = "dingtalk 1355";
                break;
            case 1356:
                retVal = "dingtalk_call 1356";
                break;
            case 1357:
                retVal = "teamspeak 1357";
                break;
            case 1358:
                retVal = "chatango 1358";
                break;
            case 1359:
                retVal = "nateon 1359";
                break;
            case 1360:
                retVal = "palringo 1360";
                break;
            case 1361:
                retVal = "talku 1361";
                break;
            case 1362:
                retVal = "yeecall 1362";
                break;
            case 1363:
                retVal = "yeecall_call 1363";
                break;
            case 1364:
                retVal = "net2phone 1364";
                break;
            case 1365:
                retVal = "icq 1365";
                break;
            case 1366:
                retVal = "icq_call 1366";
                break;
            case 1367:
                retVal = "aim 1367";
                break;
            case 1368:
                retVal = "clickmeeting 1368";
                break;
            case 1369:
                retVal = "justalk 1369";
                break;
            case 1370:
                retVal = "glide 1370";
                break;
            case 1371:
                retVal = "gruveo 1371";
                break;
            case 1372:
                retVal = "bluejeans 1372";
                break;
            case 1373:
                retVal = "joinme 1373";
                break;
            case 1374:
                retVal = "pexip 1374";
                break;
            case 1375:
                retVal = "rabbit 1375";
                break;
            case 1376:
                retVal = "rabbit_call 1376";
                break;
            case 1377:
                retVal = "eztalks 1377";
                break;
            case 1378:
                retVal = "hipchat 1378";
                break;
            case 1379:
                retVal = "hipchat_call 1379";
                break;
            case 1380:
                retVal = "melon 1380";
                break;
            case 1381:
                retVal = "melon_call 1381";
                break;
            case 1382:
                retVal = "bbm 1382";
                break;
            case 1383:
                retVal = "bbm_call 1383";
                break;
            case 1384:
                retVal = "rebtel 1384";
                break;
            case 1385:
                retVal = "talkatone 1385";
                break;
            case 1386:
                retVal = "talkatone_call 1386";
                break;
            case 1387:
                retVal = "zello 1387";
                break;
            case 1388:
                retVal = "marcopolo 1388";
                break;
            case 1389:
                retVal = "groupme 1389";
                break;
            case 1390:
                retVal = "iax 1390";
                break;
            case 1391:
                retVal = "yy 1391";
                break;
            case 1392:
                retVal = "maaii 1392";
                break;
            case 1393:
                retVal = "path_talk 1393";
                break;
            case 1394:
                retVal = "zalo 1394";
                break;
            case 1395:
                retVal = "xiaomi 1395";
                break;
            case 1396:
                retVal = "zopim 1396";
                break;
            case 1397:
                retVal = "freepp 1397";
                break;
            case 1398:
                retVal = "nymgo 1398";
                break;
            case 1399:
                retVal = "justvoip 1399";
                break;
            case 1400:
                retVal = "wire 1400";
                break;
            case 1401:
                retVal = "wire_call 1401";
                break;
            case 1402:
                retVal = "jiochat 1402";
                break;
            case 1403:
                retVal = "jiochat_call 1403";
                break;
            case 1404:
                retVal = "firechat 1404";
                break;
            case 1405:
                retVal = "hike 1405";
                break;
            case 1406:
                retVal = "lifesize_cloud 1406";
                break;
            case 1407:
                retVal = "openmeetings 1407";
                break;
            case 1408:
                retVal = "rhub 1408";
                break;
            case 1409:
                retVal = "gatherplace 1409";
                break;
            case 1410:
                retVal = "raidcall 1410";
                break;
            case 1411:
                retVal = "beamyourscreen 1411";
                break;
            case 1412:
                retVal = "ip_messenger 1412";
                break;
            case 1413:
                retVal = "mikogo 1413";
                break;
            case 1414:
                retVal = "way2sms 1414";
                break;
            case 1415:
                retVal = "mibbit 1415";
                break;
            case 1416:
                retVal = "messenger 1416";
                break;
            case 1417:
                retVal = "messenger_call 1417";
                break;
            case 1418:
                retVal = "ringcentral 1418";
                break;
            case 1419:
                retVal = "tencent_qq 1419";
                break;
            case 1420:
                retVal = "duo 1420";
                break;
            case 1421:
                retVal = "facetime 1421";
                break;
            case 1422:
                retVal = "hangouts 1422";
                break;
            case 1423:
                retVal = "hangouts_call 1423";
                break;
            case 1424:
                retVal = "mitalk 1424";
                break;
            case 1425:
                retVal = "yahoo_messenger 1425";
                break;
            case 1426:
                retVal = "botim 1426";
                break;
            case 1427:
                retVal = "c_me 1427";
                break;
            case 1428:
                retVal = "gadu_gadu 1428";
                break;
            case 1429:
                retVal = "hookt 1429";
                break;
            case 1430:
                retVal = "mplus 1430";
                break;
            case 1431:
                retVal = "tinychat 1431";
                break;
            case 1432:
                retVal = "tinychat_call 1432";
                break;
            case 1433:
                retVal = "surespot 1433";
                break;
            case 1434:
                retVal = "zangi 1434";
                break;
            case 1435:
                retVal = "wispi 1435";
                break;
            case 1436:
                retVal = "wispi_call 1436";
                break;
            case 1437:
                retVal = "telestar 1437";
                break;
            case 1438:
                retVal = "telestar_call 1438";
                break;
            case 1439:
                retVal = "bip_messenger 1439";
                break;
            case 1440:
                retVal = "bip_messenger_call 1440";
                break;
            case 1441:
                retVal = "coco 1441";
                break;
            case 1442:
                retVal = "funcalls 1442";
                break;
            case 1443:
                retVal = "abto_voip 1443";
                break;
            // This pair runs the other way round: the _call label has the lower id and the plain
            // label the next one. Code that assumes a _call id is always one above its plain id
            // would pick the wrong label here.
            case 1444:
                retVal = "libon_call 1444";
                break;
            case 1445:
                retVal = "libon 1445";
                break;
            case 1446:
                retVal = "line2 1446";
                break;
            case 1447:
                retVal = "line2_call 1447";
                break;
            case 1448:
                retVal = "linphone 1448";
                break;
            case 1449:
                retVal = "nextplus 1449";
                break;
            case 1450:
                retVal = "soma 1450";
                break;
            case 1451:
                retVal = "touch_to_talk 1451";
                break;
            case 1452:
                retVal = "tribair 1452";
                break;
            case 1453:
                retVal = "voxofon 1453";
                break;
            case 1454:
                retVal = "voxofon_call 1454";
                break;
            case 1455:
                retVal = "whoshere 1455";
                break;
            case 1456:
                retVal = "yolo 1456";
                break;
            case 1457:
                retVal = "goodnight 1457";
                break;
            case 1458:
                retVal = "keku 1458";
                break;
            case 1459:
                retVal = "keku_call 1459";
                break;
            case 1460:
                retVal = "oto_global 1460";
                break;
            case 1461:
                retVal = "oto_global_call 1461";
                break;
            case 1462:
                retVal = "vonage 1462";
                break;
            case 1463:
                retVal = "vonage_call 1463";
                break;
            case 1464:
                retVal = "cyberlink 1464";
                break;
            case 1465:
                retVal = "cyberlink_call 1465";
                break;
            case 1466:
                retVal = "teamsnap 1466";
                break;
            case 1467:
                retVal = "textme 1467";
                break;
            case 1468:
                retVal = "flowroute 1468";
                break;
            case 1469:
                retVal = "weapp 1469";
                break;
            case 1470:
                retVal = "weapp_call 1470";
                break;
            case 1471:
                retVal = "whereby 1471";
                break;
            case 1472:
                retVal = "whereby_call 1472";
                break;
            case 1473:
                retVal = "hangouts_meet 1473";
                break;
            case 1474:
                retVal = "freeconference 1474";
                break;
            case 1475:
                retVal = "talkingpoints 1475";
                break;
            case 1476:
                retVal = "on24 1476";
                break;
            case 1477:
                retVal = "voxeet 1477";
                break;
            case 1478:
                retVal = "airtime 1478";
                break;
            case 1479:
                retVal = "urlive 1479";
                break;
            // The labels in this part of the table, as elsewhere, are written in lower case, so a
            // caller comparing them with user-entered names has to normalise case before matching.
            case 1480:
                retVal = "bittorrent 1480";
                break;
            case 1481:
                retVal = "gnutella 1481";
                break;
            case 1482:
                retVal = "applejuice 1482";
                break;
            case 1483:
                retVal = "bitcoin 1483";
                break;
            case 1484:
                retVal = "ares 1484";
                break;
            case 1485:
                retVal = "jxta 1485";
                break;
            case 1486:
                retVal = "zeronet 1486";
                break;
            case 1487:
                retVal = "strongdc 1487";
                break;
            case 1488:
                retVal = "dogecoin 1488";
                break;
            case 1489:
                retVal = "feathercoin 1489";
                break;
            case 1490:
                retVal = "novacoin 1490";
                break;
            case 1491:
                retVal = "peercoin 1491";
                break;
            case 1492:
                retVal = "anoncoin 1492";
                break;
            case 1493:
                retVal = "ipfs 1493";
                break;
            case 1494:
                retVal = "ixcoin 1494";
                break;
            case 1495:
                retVal = "p2pool 1495";
                break;
            case 1496:
                retVal = "flashget 1496";
                break;
            case 1497:
                retVal = "pruna 1497";
                break;
            case 1498:
                retVal = "totorosa 1498";
                break;
            case 1499:
                retVal = "openvpn 1499";
                break;
            case 1500:
                retVal = "anonymizer 1500";
                break;
            case 1501:
                retVal = "vyprvpn 1501";
                break;
            case 1502:
                retVal = "browsecvpn 1502";
                break;
            case 1503:
                retVal = "dotvpn 1503";
                break;
            case 1504:
                retVal = "cyberghost 1504";
                break;
            case 1505:
                retVal = "vpn_master 1505";
                break;
            case 1506:
                retVal = "vpnreactor 1506";
                break;
            case 1507:
                retVal = "securitykiss 1507";
                break;
            case 1508:
                retVal = "betternet 1508";
                break;
            case 1509:
                retVal = "ibvpn 1509";
                break;
            case 1510:
                retVal = "hotspot_shield 1510";
                break;
            case 1511:
                retVal = "purevpn 1511";
                break;
            case 1512:
                retVal = "switchvpn 1512";
                break;
            case 1513:
                retVal = "onavo 1513";
                break;
            case 1514:
                retVal = "tor 1514";
                break;
            case 1515:
                retVal = "psiphon 1515";
                break;
            case 1516:
                retVal = "hideme 1516";
                break;
            case 1517:
                retVal = "jondo 1517";
                break;
            case 1518:
                retVal = "hola 1518";
                break;
            case 1519:
                retVal = "opera_vpn 1519";
                break;
            case 1520:
                retVal = "star_vpn 1520";
                break;
            case 1521:
                retVal = "tunnelbear 1521";
                break;
            case 1522:
                retVal = "cloudwall_vpn 1522";
                break;
            case 1523:
                retVal = "vpn_unlimited 1523";
                break;
            case 1524:
                retVal = "vpntunnel 1524";
                break;
            case 1525:
                retVal = "ipvanish 1525";
                break;
            case 1526:
                retVal = "nordvpn 1526";
                break;
            case 1527:
                retVal = "torguard 1527";
                break;
            case 1528:
                retVal = "private_internet_access 1528";
                break;
            case 1529:
                retVal = "hide_my_ass 1529";
                break;
            case 1530:
                retVal = "speedify 1530";
                break;
            case 1531:
                retVal = "surfeasy_vpn 1531";
                break;
            case 1532:
                retVal = "apalon_vpn 1532";
                break;
            case 1533:
                retVal = "vpn_in_touch 1533";
                break;
            case 1534:
                retVal = "vpn_360 1534";
                break;
            case 1535:
                retVal = "skyvpn 1535";
                break;
            case 1536:
                retVal = "cactusvpn 1536";
                break;
            case 1537:
                retVal = "softether_vpn 1537";
                break;
            case 1538:
                retVal = "zenmate_vpn 1538";
                break;
            case 1539:
                retVal = "frozenway 1539";
                break;
            case 1540:
                retVal = "linkvpn 1540";
                break;
            case 1541:
                retVal = "usaip 1541";
                break;
            case 1542:
                retVal = "skyzip 1542";
                break;
            case 1543:
                retVal = "surrogafier 1543";
                break;
            case 1544:
                retVal = "ccproxy 1544";
                break;
            case 1545:
                retVal = "kproxy 1545";
                break;
            case 1546:
                retVal = "pdproxy 1546";
                break;
            case 1547:
                retVal = "flyproxy 1547";
                break;
            case 1548:
                retVal = "megaproxy 1548";
                break;
            case 1549:
                retVal = "droidvpn 1549";
                break;
            case 1550:
                retVal = "bypassthat 1550";
                break;
            case 1551:
                retVal = "hi_vpn 1551";
                break;
            case 1552:
                retVal = "plexvpn 1552";
                break;
            case 1553:
                retVal = "vpn_monster 1553";
                break;
            case 1554:
                retVal = "finchvpn 1554";
                break;
            case 1555:
                retVal = "seed4_me 1555";
                break;
            case 1556:
                retVal = "fast_secure_vpn 1556";
                break;
            case 1557:
                retVal = "hammer_vpn 1557";
                break;
            case 1558:
                retVal = "zpn_vpn 1558";
                break;
            case 1559:
                retVal = "shadowsocks 1559";
                break;
            case 1560:
                retVal = "vpn_robot 1560";
                break;
            case 1561:
                retVal = "yoga_vpn 1561";
                break;
            case 1562:
                retVal = "hot_vpn 1562";
                break;
            case 1563:
                retVal = "just_proxy 1563";
                break;
            case 1564:
                retVal = "safer_vpn 1564";
                break;
            case 1565:
                retVal = "windscribe 1565";
                break;
            case 1566:
                retVal = "privatix 1566";
                break;
            case 1567:
                retVal = "lantern 1567";
                break;
            case 1568:
                retVal = "atom_vpn 1568";
                break;
            case 1569:
                retVal = "snap_vpn 1569";
                break;
            case 1570:
                retVal = "hideme_free_vpn 1570";
                break;
            case 1571:
                retVal = "dash_vpn 1571";
                break;
            case 1572:
                retVal = "zero_vpn 1572";
                break;
            case 1573:
                retVal = "phantom_vpn 1573";
                break;
            case 1574:
                retVal = "touch_vpn 1574";
                break;
            case 1575:
                retVal = "freedome_vpn 1575";
                break;
            case 1576:
                retVal = "hideman 1576";
                break;
            case 1577:
                retVal = "proxpn 1577";
                break;
            case 1578:
                retVal = "spotflux 1578";
                break;
            case 1579:
                retVal = "bestline_vpn 1579";
                break;
            case 1580:
                retVal = "anonytun 1580";
                break;
            case 1581:
                retVal = "anyconnect 1581";
                break;
            case 1582:
                retVal = "vpnbook 1582";
                break;
            case 1583:
                retVal = "filterbypass 1583";
                break;
            case 1584:
                retVal = "appvpn 1584";
                break;
            case 1585:
                retVal = "arkvpn 1585";
                break;
            case 1586:
                retVal = "express_vpn 1586";
                break;
            case 1587:
                retVal = "ovpn_finder 1587";
                break;
            case 1588:
                retVal = "private_tunnel 1588";
                break;
            case 1589:
                retVal = "rocketvpn 1589";
                break;
            case 1590:
                retVal = "supervpn 1590";
                break;
            case 1591:
                retVal = "tapvpn 1591";
                break;
            case 1592:
                retVal = "tigervpn 1592";
                break;
            case 1593:
                retVal = "troidvpn 1593";
                break;
            case 1594:
                retVal = "vpn_express 1594";
                break;
            case 1595:
                retVal = "wtfast 1595";
                break;
            case 1596:
                retVal = "your_freedom 1596";
                break;
            case 1597:
                retVal = "cowvpn 1597";
                break;
            case 1598:
                retVal = "ufovpn 1598";
                break;
            case 1599:
                retVal = "xiaomingvpn 1599";
                break;
            case 1600:
                retVal = "anonymox 1600";
                break;
            case 1601:
                retVal = "wireguard 1601";
                break;
            case 1602:
                retVal = "telegram 1602";
                break;
            case 1603:
                retVal = "cloudvpn 1603";
                break;
            case 1604:
                retVal = "amaze_vpn 1604";
                break;
            case 1605:
                retVal = "warp_vpn 1605";
                break;
            case 1606:
                retVal = "matrix_vpn 1606";
                break;
            case 1607:
                retVal = "veilduck_vpn 1607";
                break;
            case 1608:
                retVal = "tunnelguru 1608";
                break;
            case 1609:
                retVal = "transocks 1609";
                break;
            case 1610:
                retVal = "turbo_vpn 1610";
                break;
            case 1611:
                retVal = "xvpn 1611";
                break;
            case 1612:
                retVal = "hexatech_vpn 1612";
                break;
            case 1613:
                retVal = "super_unlimited_proxy 1613";
                break;
            case 1614:
                retVal = "opendns 1614";
                break;
            case 1615:
                retVal = "sentry 1615";
                break;
            case 1616:
                retVal = "connectivity_check 1616";
                break;
            case 1617:
                retVal = "crashlytics 1617";
                break;
            case 1618:
                retVal = "doubleclick 1618";
                break;
            case 1619:
                retVal = "addthis 1619";
                break;
            case 1620:
                retVal = "openx 1620";
                break;
            case 1621:
                retVal = "flurry 1621";
                break;
            case 1622:
                retVal = "upsight 1622";
                break;
            case 1623:
                retVal = "scorecardresearch 1623";
                break;
            case 1624:
                retVal = "embedly 1624";
                break;
            case 1625:
                retVal = "appnexus 1625";
                break;
            case 1626:
                retVal = "appnext 1626";
                break;
            case 1627:
                retVal = "cedexis 1627";
                break;
            case 1628:
                retVal = "mediamath 1628";
                break;
            case 1629:
                retVal = "conversant 1629";
                break;
            case 1630:
                retVal = "flashtalking 1630";
                break;
            case 1631:
                retVal = "outbrain 1631";
                break;
            case 1632:
                retVal = "chartbeat 1632";
                break;
            case 1633:
                retVal = "district_m 1633";
                break;
            case 1634:
                retVal = "pubmatic 1634";
                break;
            case 1635:
                retVal = "twitter_ads 1635";
                break;
            case 1636:
                retVal = "pulsepoint 1636";
                break;
            case 1637:
                retVal = "iperceptions 1637";
                break;
            case 1638:
                retVal = "indexexchange 1638";
                break;
            case 1639:
                retVal = "adobe_ads 1639";
                break;
            case 1640:
                retVal = "the_trade_desk 1640";
                break;
            case 1641:
                retVal = "ixi 1641";
                break;
            case 1642:
                retVal = "signal_co 1642";
                break;
            case 1643:
                retVal = "videology 1643";
                break;
            case 1644:
                retVal = "sellpoint 1644";
                break;
            case 1645:
                retVal = "pixalate 1645";
                break;
            case 1646:
                retVal = "rspread 1646";
                break;
            case 1647:
                retVal = "bluekai 1647";
                break;
            case 1648:
                retVal = "moat 1648";
                break;
            case 1649:
                retVal = "innovid 1649";
                break;
            case 1650:
                retVal = "photorank 1650";
                break;
            case 1651:
                retVal = "jivox 1651";
                break;
            case 1652:
                retVal = "tapsense 1652";
                break;
            case 1653:
                retVal = "smaato 1653";
                break;
            case 1654:
                retVal = "inmobi 1654";
                break;
            case 1655:
                retVal = "cluep 1655";
                break;
            case 1656:
                retVal = "rubicon_project 1656";
                break;
            case 1657:
                retVal = "applovin 1657";
                break;
            case 1658:
                retVal = "google_analytics 1658";
                break;
            case 1659:
                retVal = "snap_ads 1659";
                break;
            case 1660:
                retVal = "adcolony 1660";
                break;
            case 1661:
                retVal = "applifier 1661";
                break;
            case 1662:
                retVal = "unity_ads 1662";
                break;
            case 1663:
                retVal = "cloudads 1663";
                break;
            case 1664:
                retVal = "mopub 1664";
                break;
            case 1665:
                retVal = "verizonmedia 1665";
                break;
            case 1666:
                retVal = "lotame 1666";
                break;
            case 1667:
                retVal = "playhaven 1667";
                break;
            case 1668:
                retVal = "adjust 1668";
                break;
            case 1669:
                retVal = "lifestreet 1669";
                break;
            case 1670:
                retVal = "sitomobile 1670";
                break;
            case 1671:
                retVal = "millward_brown_digital 1671";
                break;
            case 1672:
                retVal = "evidon 1672";
                break;
            case 1673:
                retVal = "eyereturnmarketing 1673";
                break;
            case 1674:
                retVal = "swarm 1674";
                break;
            case 1675:
                retVal = "doubleverify 1675";
                break;
            case 1676:
                retVal = "fyber 1676";
                break;
            case 1677:
                retVal = "inneractive 1677";
                break;
            case 1678:
                retVal = "appodeal 1678";
                break;
            case 1679:
                retVal = "adgoji 1679";
                break;
            case 1680:
                retVal = "kissmetrics 1680";
                break;
            case 1681:
                retVal = "branch_io 1681";
                break;
            case 1682:
                retVal = "xfinity_ads 1682";
                break;
            case 1683:
                retVal = "king_ads 1683";
                break;
            case 1684:
                retVal = "chartboost 1684";
                break;
            case 1685:
                retVal = "ironsource 1685";
                break;
            case 1686:
                retVal = "tapjoy 1686";
                break;
            case 1687:
                retVal = "vungle 1687";
                break;
            case 1688:
                retVal = "adbrain 1688";
                break;
            case 1689:
                retVal = "glispa 1689";
                break;
            case 1690:
                retVal = "mobile_ad_trading 1690";
                break;
            case 1691:
                retVal = "mobvista 1691";
                break;
            case 1692:
                retVal = "apptap 1692";
                break;
            case 1693:
                retVal = "celtra 1693";
                break;
            case 1694:
                retVal = "appsflyer 1694";
                break;
            case 1695:
                retVal = "taptica 1695";
                break;
            case 1696:
                retVal = "nuviad 1696";
                break;
            case 1697:
                retVal = "ajillion 1697";
                break;
            case 1698:
                retVal = "liftoff_io 1698";
                break;
            case 1699:
                retVal = "sizmek 1699";
                break;
            case 1700:
                retVal = "centro 1700";
                break;
            case 1701:
                retVal = "amazon_ads 1701";
                break;
            case 1702:
                retVal = "adgear 1702";
                break;
            case 1703:
                retVal = "sitescout 1703";
                break;
            case 1704:
                retVal = "addictive_mobility 1704";
                break;
            case 1705:
                retVal = "nielsen 1705";
                break;
            case 1706:
                retVal = "audiencescience 1706";
                break;
            case 1707:
                retVal = "dataxu 1707";
                break;
            case 1708:
                retVal = "eyeview 1708";
                break;
            case 1709:
                retVal = "gameanalytics 1709";
                break;
            case 1710:
                retVal = "mixpanel 1710";
                break;
            case 1711:
                retVal = "kochava 1711";
                break;
            case 1712:
                retVal = "aerserv 1712";
                break;
            case 1713:
                retVal = "rhythmone 1713";
                break;
            case 1714:
                retVal = "tresensa 1714";
                break;
            case 1715:
                retVal = "amplitude 1715";
                break;
            case 1716:
                retVal = "ogury 1716";
                break;
            case 1717:
                retVal = "google_tag_manager 1717";
                break;
            case 1718:
                retVal = "quantcast 1718";
                break;
            case 1719:
                retVal = "towerdata 1719";
                break;
            case 1720:
                retVal = "media_innovation_group 1720";
                break;
            case 1721:
                retVal = "neustar 1721";
                break;
            case 1722:
                retVal = "tapad 1722";
                break;
            case 1723:
                retVal = "amobee 1723";
                break;
            case 1724:
                retVal = "drawbridge 1724";
                break;
            case 1725:
                retVal = "adform 1725";
                break;
            case 1726:
                retVal = "criteo 1726";
                break;
            case 1727:
                retVal = "brightroll 1727";
                break;
            case 1728:
                retVal = "newrelic 1728";
                break;
            case 1729:
                retVal = "spotx 1729";
                break;
            case 1730:
                retVal = "atlassolutionsgroup 1730";
                break;
            case 1731:
                retVal = "optimizely 1731";
                break;
            case 1732:
                retVal = "simpli_fi 1732";
                break;
            case 1733:
                retVal = "smart_adserver 1733";
                break;
            case 1734:
                retVal = "dstillery 1734";
                break;
            case 1735:
                retVal = "connexity 1735";
                break;
            case 1736:
                retVal = "twitter_analytics 1736";
                break;
            case 1737:
                retVal = "yahoo_ads 1737";
                break;
            case 1738:
                retVal = "netmg 1738";
                break;
            case 1739:
                retVal = "_163_analytics 1739";
                break;
            case 1740:
                retVal = "affise 1740";
                break;
            case 1741:
                retVal = "apptentive 1741";
                break;
            case 1742:
                retVal = "tealium 1742";
                break;
            case 1743:
                retVal = "mobrain 1743";
                break;
            case 1744:
                retVal = "crisp_advertising 1744";
                break;
            case 1745:
                retVal = "mobobeat 1745";
                break;
            case 1746:
                retVal = "zemanta 1746";
                break;
            case 1747:
                retVal = "adyoulike 1747";
                break;
            case 1748:
                retVal = "crowmobi 1748";
                break;
            case 1749:
                retVal = "cuebiq 1749";
                break;
            case 1750:
                retVal = "intentiq 1750";
                break;
            case 1751:
                retVal = "clicktale 1751";
                break;
            case 1752:
                retVal = "integralads 1752";
                break;
            case 1753:
                retVal = "swrve 1753";
                break;
            case 1754:
                retVal = "sovrn 1754";
                break;
            case 1755:
                retVal = "cedato 1755";
                break;
            case 1756:
                retVal = "tune 1756";
                break;
            case 1757:
                retVal = "yeahmobi 1757";
                break;
            case 1758:
                retVal = "impact 1758";
                break;
            case 1759:
                retVal = "entrust 1759";
                break;
            case 1760:
                retVal = "digicert 1760";
                break;
            case 1761:
                retVal = "segment 1761";
                break;
            case 1762:
                retVal = "smartnews_ads 1762";
                break;
            case 1763:
                retVal = "snap_pixel 1763";
                break;
            case 1764:
                retVal = "alexa4business 1764";
                break;
            // From this id to the end of the table, the labels share one of two short prefixes.
            // Within that run, ids follow the table order, not the alphabetical order of the
            // labels, so a lookup by name cannot binary-search on the id.
            case 1765:
                retVal = "amazon_api_gateway 1765";
                break;
            case 1766:
                retVal = "aws_auto_scaling 1766";
                break;
            case 1767:
                retVal = "aws_app_discovery 1767";
                break;
            case 1768:
                retVal = "amazon_app_stream2 1768";
                break;
            case 1769:
                retVal = "aws_app_mesh 1769";
                break;
            case 1770:
                retVal = "aws_app_sync 1770";
                break;
            case 1771:
                retVal = "amazon_athena 1771";
                break;
            case 1772:
                retVal = "aws_backup 1772";
                break;
            case 1773:
                retVal = "aws_batch 1773";
                break;
            case 1774:
                retVal = "aws_billing 1774";
                break;
            case 1775:
                retVal = "aws_cert_mgr 1775";
                break;
            case 1776:
                retVal = "aws_cloud9 1776";
                break;
            case 1777:
                retVal = "amazon_cloud_dir 1777";
                break;
            case 1778:
                retVal = "aws_cloudformation 1778";
                break;
            case 1779:
                retVal = "amazon_cloudfront 1779";
                break;
            case 1780:
                retVal = "aws_cloudhsm 1780";
                break;
            case 1781:
                retVal = "aws_cloud_map 1781";
                break;
            case 1782:
                retVal = "amazon_cloudsearch 1782";
                break;
            case 1783:
                retVal = "aws_cloudtrail 1783";
                break;
            case 1784:
                retVal = "amazon_cloudwatch 1784";
                break;
            case 1785:
                retVal = "aws_codebuild 1785";
                break;
            case 1786:
                retVal = "aws_codecommit 1786";
                break;
            case 1787:
                retVal = "aws_codedeploy 1787";
                break;
            case 1788:
                retVal = "aws_codepipeline 1788";
                break;
            case 1789:
                retVal = "aws_codestar 1789";
                break;
            case 1790:
                retVal = "amazon_cognito 1790";
                break;
            case 1791:
                retVal = "amazon_comprehend 1791";
                break;
            case 1792:
                retVal = "amazon_comprehend_med 1792";
                break;
            case 1793:
                retVal = "aws_config 1793";
                break;
            case 1794:
                retVal = "amazon_connect 1794";
                break;
            case 1795:
                retVal = "aws_data_xchng 1795";
                break;
            case 1796:
                retVal = "amazon_dlm 1796";
                break;
            case 1797:
                retVal = "aws_datapipeline 1797";
                break;
            case 1798:
                retVal = "aws_datasync 1798";
                break;
            case 1799:
                retVal = "aws_dms 1799";
                break;
            case 1800:
                retVal = "aws_deeplens 1800";
                break;
            case 1801:
                retVal = "aws_devicefarm 1801";
                break;
            case 1802:
                retVal = "aws_directconnect 1802";
                break;
            case 1803:
                retVal = "aws_directory_service 1803";
                break;
            case 1804:
                retVal = "amazon_rds 1804";
                break;
            case 1805:
                retVal = "amazon_dynamodb 1805";
                break;
            case 1806:
                retVal = "aws_beanstalk 1806";
                break;
            case 1807:
                retVal = "amazon_ec2 1807";
                break;
            case 1808:
                retVal = "amazon_ecr 1808";
                break;
            case 1809:
                retVal = "amazon_ecs 1809";
                break;
            case 1810:
                retVal = "amazon_eks 1810";
                break;
            case 1811:
                retVal = "amazon_elastic_fs 1811";
                break;
            case 1812:
                retVal = "amazon_elastic_lb 1812";
                break;
            case 1813:
                retVal = "amazon_elastic_tc 1813";
                break;
            case 1814:
                retVal = "amazon_elasticache 1814";
                break;
            case 1815:
                retVal = "amazon_elasticsearch 1815";
                break;
            case 1816:
                retVal = "amazon_emr 1816";
                break;
            case 1817:
                retVal = "amazon_eventbridge 1817";
                break;
            case 1818:
                retVal = "aws_firewall_mgr 1818";
                break;
            case 1819:
                retVal = "amazon_forecast 1819";
                break;
            case 1820:
                retVal = "amazon_fsx 1820";
                break;
            case 1821:
                retVal = "amazon_gamelift 1821";
                break;
            case 1822:
                retVal = "amazon_glacier 1822";
                break;
            case 1823:
                retVal = "aws_global_accel 1823";
                break;
            case 1824:
                retVal = "aws_glue 1824";
                break;
            case 1825:
                retVal = "aws_groundstation 1825";
                break;
            case 1826:
                retVal = "amazon_guardduty 1826";
                break;
            case 1827:
                retVal = "aws_health 1827";
                break;
            case 1828:
                retVal = "aws_iam 1828";
                break;
            case 1829:
                retVal = "amazon_inspector 1829";
                break;
            case 1830:
                retVal = "aws_iot_1click 1830";
                break;
            case 1831:
                retVal = "aws_iot_analytics 1831";
                break;
            case 1832:
                retVal = "aws_iot_core 1832";
                break;
            case 1833:
                retVal = "aws_iot_events 1833";
                break;
            case 1834:
                retVal = "aws_iot_greengrass 1834";
                break;
            case 1835:
                retVal = "aws_iot_things 1835";
                break;
            case 1836:
                retVal = "aws_key_mgt 1836";
                break;
            case 1837:
                retVal = "amazon_kinesis_analytics 1837";
                break;
            case 1838:
                retVal = "amazon_kinesis_firehose 1838";
                break;
            case 1839:
                retVal = "amazon_kinesis_data 1839";
                break;
            case 1840:
                retVal = "amazon_kinesis_video 1840";
                break;
            case 1841:
                retVal = "aws_lake_formation 1841";
                break;
            case 1842:
                retVal = "aws_lambda 1842";
                break;
            case 1843:
                retVal = "amazon_lex 1843";
                break;
            case 1844:
                retVal = "aws_license_mgr 1844";
                break;
            case 1845:
                retVal = "amazon_lightsail 1845";
                break;
            case 1846:
                retVal = "amazon_macie 1846";
                break;
            case 1847:
                retVal = "amazon_ml 1847";
                break;
            case 1848:
                retVal = "amazon_blockchain 1848";
                break;
            case 1849:
                retVal = "aws_marketplace 1849";
                break;
            case 1850:
                retVal = "amazon_mturk 1850";
                break;
            case 1851:
                retVal = "amazon_msk 1851";
                break;
            case 1852:
                retVal = "aws_mediaconnect 1852";
                break;
            case 1853:
                retVal = "aws_mediaconvert 1853";
                break;
            case 1854:
                retVal = "aws_mediapkg 1854";
                break;
            case 1855:
                retVal = "aws_mediastore 1855";
                break;
            case 1856:
                retVal = "aws_mediatailor 1856";
                break;
            case 1857:
                retVal = "aws_migration_hub 1857";
                break;
            case 1858:
                retVal = "amazon_mq 1858";
                break;
            case 1859:
                retVal = "aws_opsworks 1859";
                break;
            case 1860:
                retVal = "aws_organizations 1860";
                break;
            case 1861:
                retVal = "amazon_personalize 1861";
                break;
            case 1862:
                retVal = "amazon_pinpoint 1862";
                break;
            case 1863:
                retVal = "amazon_polly 1863";
                break;
            case 1864:
                retVal = "amazon_qldb 1864";
                break;
            case 1865:
                retVal = "amazon_quicksight 1865";
                break;
            case 1866:
                retVal = "aws_ram 1866";
                break;
            case 1867:
                retVal = "amazon_redshift 1867";
                break;
            case 1868:
                retVal = "amazon_spectrum 1868";
                break;
            case 1869:
                retVal = "amazon_rekognition 1869";
                break;
            case 1870:
                retVal = "aws_resource_groups 1870";
                break;
            case 1871:
                retVal = "aws_robomaker 1871";
                break;
            case 1872:
                retVal = "amazon_route53 1872";
                break;
            case 1873:
                retVal = "amazon_sagemaker 1873";
                break;
            case 1874:
                retVal = "aws_secrets_mgr 1874";
                break;
            case 1875:
                retVal = "aws_security_hub 1875";
                break;
            case 1876:
                retVal = "aws_sts 1876";
                break;
            case 1877:
                retVal = "aws_sms 1877";
                break;
            case 1878:
                retVal = "aws_service_quotas 1878";
                break;
            case 1879:
                retVal = "aws_serverless_repo 1879";
                break;
            case 1880:
                retVal = "aws_service_catalog 1880";
                break;
            case 1881:
                retVal = "aws_shield 1881";
                break;
            case 1882:
                retVal = "amazon_ses 1882";
                break;
            case 1883:
                retVal = "amazon_sns 1883";
                break;
            case 1884:
                retVal = "amazon_sqs 1884";
                break;
            case 1885:
                retVal = "amazon_swf 1885";
                break;
            case 1886:
                retVal = "amazon_simpledb 1886";
                break;
            case 1887:
                retVal = "aws_sso 1887";
                break;
            case 1888:
                retVal = "aws_snowball 1888";
                break;
            case 1889:
                retVal = "aws_step_fn 1889";
                break;
            case 1890:
                retVal = "aws_storage_gw 1890";
                break;
            case 1891:
                retVal = "aws_support 1891";
                break;
            case 1892:
                retVal = "aws_systems_mgr 1892";
                break;
            case 1893:
                retVal = "amazon_textract 1893";
                break;
            case 1894:
                retVal = "amazon_transcribe 1894";
                break;
            case 1895:
                retVal = "aws_transfer 1895";
                break;
            case 1896:
                retVal = "amazon_translate 1896";
                break;
            case 1897:
                retVal = "aws_waf 1897";
                break;
            case 1898:
                retVal = "amazon_workdocs 1898";
                break;
            case 1899:
                retVal = "amazon_worklink 1899";
                break;
            case 1900:
                retVal = "amazon_workmail 1900";
                break;
            case 1901:
                retVal = "amazon_workspaces 1901";
                break;
            // Highest id in the table. Any id above 1902 that the program uses needs its own case
            // here; without one, getAppName returns "None" for it.
            case 1902:
                retVal = "aws_xray 1902";
                break;
            // Catches every int outside 0 to 1902, for example -1, 1903 or Integer.MAX_VALUE.
            // Unlike the other labels, "None" has no space and no trailing number, so a caller
            // that parses the id back out of the result must test for this value first.
            default:
                retVal = "None";
        }
        // Each result is a string literal, so repeated calls with the same id return the same
        // interned String instance. Callers should still compare labels with equals, because
        // strings built at run time are not interned.
        return retVal;
    }
}
