/**
 * Holds a byte array with its creation time in milliseconds.
 */
public final class TimestampedData {
   public long timestamp = -1L;
   public byte[] data = null;

   public TimestampedData(byte[] data) {
      this.timestamp = System.currentTimeMillis();
      this.data = data;
   }
}
