package ros;

/**
 * Pairs a message text with an integer priority; both are set by the constructor and also writable
 * directly as public fields.
 */
public class CScreenMessage {

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }
    public String message;
    public int priority;
    public CScreenMessage(String message,int priority){
        this.message=message;
        this.priority=priority;
    }
}
