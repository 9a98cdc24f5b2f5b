/**
 * Wraps a single string value given at construction.
 */
public final class Token {

    public String value = null;

    public Token(byte[] raw, String value) {
        this.value = value;
    }
}
