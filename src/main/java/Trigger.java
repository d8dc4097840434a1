// One script trigger: a set of values that can be reset together
public final class Trigger {
    // Temporary string content
    public String text = "";
    // Numeric or byte-wide data
    public byte code = 0;
    // Counter or index value
    public int count = 0;
    // Boolean flag
    public boolean flag = false;

    /**
     * Restores every field to the same defaults as the initialisers.
     */
    public final void reset() {
        // Empty rather than null, so text can be used without a null check after a reset.
        text = "";
        code = 0;
        count = 0;
        flag = false;
    }
}
