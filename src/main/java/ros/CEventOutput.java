/*
 * Collects output text for one uuid in a StringBuilder and stamps lastused with the current time
 * at creation and on each append. started is true from construction and nothing here sets ended.
 * toJSON reports the full text along with both flags.
 */
package ros;

import org.json.JSONObject;

public class CEventOutput {

        public String uuid;
        public StringBuilder output = new StringBuilder();
        public long lastused = 0;
        public boolean started = false;
        public boolean ended = false;

        public CEventOutput(String uuid) {
                started = true;
                this.uuid = uuid;
                lastused = System.currentTimeMillis();

        }

        public void append(String text) {
                output.append(text);
                lastused = System.currentTimeMillis();
        }

        public String getText() {
                return output.toString();
        }

        public JSONObject toJSON() {
                return new JSONObject()
                        .put("output", output.toString())
                        .put("started", started)
                        .put("ended", ended);

        }

}
