/**
 * Performs a login exchange for a stored phone number and password. buildKey packs a one-byte
 * value 6 with the credentials. onData accumulates response chunks until at least 21 bytes (1 + 4
 * + 8 + 8) are buffered, then reads a status byte. A nonzero status finishes without credentials,
 * while zero also fills userId, password and sessionId. onComplete drops the buffer, and noCache
 * follows the record's enabled flag.
 */
public final class ServerExchange extends RequestTask {

    public LoginRecord request = null;

    public byte[] buffer = null;
    public boolean done = false;
    public int status = -1;

    public byte[] userId = null;
    public byte[] password = null;
    public byte[] sessionId = null;

    public ServerExchange(LoginRecord lr) {
        request = lr;
        noCache = lr.enabled;
    }

    public final byte[] buildKey() {
        return ByteUtils.packFields("b*16*3", new Object[] {
            new Integer(6), request.phoneNumber, request.password });
    }

    public final void onData(byte[] d, int amount) {

        if (buffer == null) {
            buffer = new byte[amount];
            System.arraycopy(d, 0, buffer, 0, amount);
        }
        else {
            buffer = ByteUtils.concatBytes(buffer, d, amount);
        }

        if (buffer.length < 21) return;

        Object[] fields = ByteUtils.unpackFields("b*4*8*8", buffer);

        status = ((Integer)fields[0]).intValue();
        if (status != 0) {
            done = true;
            return;
        }

        userId = (byte[])fields[1];
        password = (byte[])fields[2];
        sessionId = (byte[])fields[3];
        done = true;
    }

    public final void onComplete() {
        buffer = null;
    }
}
