public final class Token {

    public String value = null;

    public Token(byte[] raw, String tmpVal) {
        this.value = tmpVal;
    }
}
