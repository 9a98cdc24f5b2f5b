public final class ByteKey {
    public byte[] bytes = null;
    public ByteKey(byte[] b) {
        bytes = b;
    }

    public boolean equals(Object other) {
        ByteKey k = (ByteKey) other;
        if (bytes.length != k.bytes.length) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != k.bytes[i]) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            sum += bytes[i] * i;
        }
        return sum;
    }
}
