/*
 * Loads vendor field definitions from text files into a static map keyed by vendor number, then
 * decodes flow fields by looking up their vendor and type there. load lists the pens folder under
 * resourceLocation, sorts it by name and hands each file to loadPrepos, which registers the vendor
 * from the file name and adds one type per line. addMeta and getType read the same static map, so
 * load must finish before decoding gives results.
 */
package ros;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CPENManager {

    /**
     * Shared by every instance and the static methods; filled through addPENVendor while loading.
     */
    static HashMap<Integer, CPEN> pens = new HashMap<>();

    /**
     * Returns the existing vendor for a repeated penid, keeping the first name registered.
     */
    private static CPEN addPENVendor(String name, int penid) {
        if (!pens.containsKey(penid)) {
            CPEN pen = new CPEN(penid, name);
            pens.put(penid, pen);
            return pen;
        } else {
            return pens.get(penid);
        }
    }

    /**
     * Null when either the vendor or the type id is unknown.
     */
    public static CPENType getType(int penid, int id) {
        if (pens.containsKey(penid)) {
            return pens.get(penid).entries.get(id);
        }
        return null;
    }
    public static String getVendorName(int penid, String defaultName) {
        if (pens.containsKey(penid)) {
            return pens.get(penid).name;
        }
        return defaultName;
    }

    /**
     * Sums the type entries over every vendor in the static map.
     */
    public long totalCount() {
        long count = 0;
        Iterator<Map.Entry<Integer, CPEN>> it = pens.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, CPEN> thisone = it.next();
            count += thisone.getValue().entries.size();
        }
        return count;
    }

    /**
     * flowfield holds position, length, type and vendor at indexes 0 to 3. Unknown vendors or
     * types are skipped silently; a decoding exception is logged with those values and swallowed,
     * so the caller continues with its other fields.
     */
    public static void addMeta(JSONObject jso, byte[] buffer, int offset, int[] flowfield, long sequence, CDevice dev) {
        if (pens.containsKey(flowfield[3])) {  //3=pen of item
            CPEN pen = pens.get(flowfield[3]);
            if (pen.entries.containsKey(flowfield[2])) { // 2 = type of item
                try {
                    pen.entries.get(flowfield[2]).addMeta(jso, flowfield, buffer, offset, sequence, dev);
                } catch (Exception e) {
                    log.warn("pos:" + flowfield[0] + " len:" + flowfield[1] + " type:" + flowfield[2] + " pen:" + flowfield[3] + " sequence:" + sequence + " " + dev + " buffer:" + buffer.length);
                    log.warn(e, e.fillInStackTrace());
                }
            }
        }

    }

    public void load(ROS ros) {
        // first gather the pens
        // files are named PEN_<vendor>_<penid>.txt
        File folder = new File(ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "pens");
        // listFiles returns null when the folder does not exist, so the folder must be present
        // before load runs.
        File[] files = folder.listFiles();
        // Sorting by name fixes the load order, which decides which vendor name is kept and which
        // definition of a type id is applied last.
        Arrays.sort(files, (File a, File b) -> a.getName().compareTo(b.getName()));
        for (int i = 0; i < files.length; i++) {
            loadPrepos(ros, files[i].getName());
        }

    }

    public static HashMap<Integer, CPEN> getPens() {
        return pens;
    }

    void loadPrepos(ROS ros, String filename) {
        // Example: PEN_vendor_1234.txt gives parts PEN, vendor and 1234; a vendor name containing
        // an underscore yields more than three parts and the file is skipped.
        String[] parts = filename.replace(".txt", "").split("_");
        if (parts.length == 3 && filename.startsWith("PEN")) {
            // pull the pen info out
            log.debug(parts[0] + " " + parts[1] + " " + parts[2]);
            CPEN penvendor = addPENVendor(parts[1], Integer.parseInt(parts[2]));
            // read the pens
            String line;
            try {
                log.debug("Loading pen:" + filename);
                BufferedReader in = null;
                try {
                    in = new BufferedReader(
                            new FileReader(ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "pens" + File.separator + filename));
                } catch (Exception ex) {
                    log.warn(ex, ex.fillInStackTrace());
                }
                if (in != null) {
                    try {
                        while ((line = in.readLine()) != null) {
                            // Lines starting with # are comments.
                            if (!line.startsWith("#")) {
                                // lines look like: "name"---id---type---description---storageField

                                String[] fields = line.split("---");
                                // Missing description and storage field become empty strings, and
                                // lines with another field count are logged and skipped. A
                                // non-numeric id throws NumberFormatException, which the outer
                                // catch logs, abandoning the rest of the file.
                                if (fields.length == 3) {
                                    // name, id and type only
                                    penvendor.addPen(fields[0], Integer.parseInt(fields[1]), fields[2], "", "");
                                } else if (fields.length == 4) {
                                    // normal of 4
                                    penvendor.addPen(fields[0], Integer.parseInt(fields[1]), fields[2], fields[3], "");
                                } else if (fields.length == 5) {
                                    // extended of 5
                                    penvendor.addPen(fields[0], Integer.parseInt(fields[1]), fields[2], fields[3], fields[4]);
                                } else {
                                    log.debug("not loading " + fields.length + " " + line);
                                }
                            }

                        }
                    } catch (IOException ex) {
                        log.warn(ex, ex.fillInStackTrace());
                    }
                    try {
                        in.close();
                    } catch (IOException ex) {
                        log.warn(ex, ex.fillInStackTrace());
                    }
                }

            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
        }

    }

    /**
     * Static so the static methods above can log.
     */
    private static final Logger log = Logger.getLogger("CPENManager");

}
