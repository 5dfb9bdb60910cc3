/*
 * Holds one field's display text, numeric id and length, with decode off unless set.
 */
package ros;

public class CPENEntry {
    String display;
    int id;
    int length;
    boolean decode = false;
    public CPENEntry(String display, int id, int length) {
        this.display = display;
        this.id = id;
        this.length = length;
    }
    
}
