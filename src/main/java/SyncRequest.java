/**
 * Fetches data for one icon record. Its key packs the value 8, eight zero bytes and the record's
 * storeId. Reply chunks accumulate in buffer. Once two bytes have arrived they are read as a
 * length and stripped, and when buffer holds at least that many bytes it becomes payload; a zero
 * length leaves payload null. onComplete drops buffer but keeps payload.
 */
public final class SyncRequest extends RequestTask {

    public int expectedLength = -1;
    public byte[] payload = null;
    public byte[] buffer = null;
    public IconRecord icon = null;

    public SyncRequest(IconRecord icon) {
        this.icon = icon;
    }

    // Build the request key
    public final byte[] buildKey() {
        return ByteUtils.packFields("b*8*4", new Object[]{
            new Integer(8),
            new byte[8],
            this.icon.storeId}
        );
    }

    public final void onData(byte[] data, int numReadBuf) {
        if (this.buffer == null) {
            this.buffer = new byte[numReadBuf];
            System.arraycopy(data, 0, this.buffer, 0, numReadBuf);
        } else {
            if (numReadBuf > 0) {
                this.buffer = ByteUtils.concatBytes(this.buffer, data, numReadBuf);
            }
        }

        // Eat the length
        if (this.expectedLength == -1 && buffer.length >= 2) {
            this.expectedLength = ((Integer) ByteUtils.unpackFields("w", this.buffer)[0]).intValue();
            this.buffer = ByteUtils.dropBytes(this.buffer, 2);
        }

        // Empty messages are valid
        if (this.expectedLength == 0) {
            return;
        }

        // Finished assembling the message
        if (this.payload == null && this.expectedLength != -1 && this.buffer.length >= this.expectedLength) {
            this.payload = this.buffer;
        }
    }

    public final void onComplete() {
        buffer = null;
    }
}
