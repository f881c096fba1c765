package macromedia.jdbc.sybase.tds;

/**
 * The SybaseTDSCancelInfo class keeps a counter used to track expected
 * responses to cancel requests.
 * 
 * After a cancel request is sent, the cancel count is incremented.
 * 
 * When a reply for a cancel request is received, the cancel count is
 * decremented.
 * 
 */
public class SybaseTDSCancelInfo {

    private static String footprint = "$Revision:   3.0.3.0  $";
    /**
     * Every accessor locks this object. Requests also hold it while writing a message, so a cancel
     * cannot be sent in the middle of one.
     */
    private int cancelCount; // how many outstanding cancels

    /**
     * Construct a new instance of this SybaseTDSCancelInfo.
     */
    SybaseTDSCancelInfo() {
        cancelCount = 0;
    }

    /**
     * Increase the count of outstanding cancel requests.
     */
    synchronized void incrementCancelCount() {
        ++cancelCount;
    }

    /**
     * Decrease the count of outstanding cancel requests.
     */
    synchronized void decrementCancelCount() {
        // The count never drops below zero, so a reply with no outstanding cancel leaves it at 0.
        if (cancelCount > 0) {
            --cancelCount;
        }
    }

    /**
     * Set the count of outstanding cancel requests.
     */
    synchronized void setCancelCount(int count) {
        cancelCount = count;
    }

    /**
     * Get the count of outstanding cancel requests.
     */
    synchronized int getCancelCount() {
        return cancelCount;
    }

}
