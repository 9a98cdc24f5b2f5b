/**
 * Holds one cached result: its raw bytes, a price and a distance, plus optional sender and message
 * text. The distance is cast to short, so 40000 is stored as -25536. Fields the constructor does
 * not set keep -1 or null.
 */
public final class CacheEntry {

    public byte[] data = null;
    public long price = -1;
    public short distance = -1;
    public String sender = null;
    public String message = null;
    
    public CacheEntry(byte[] data, long price, int distance) {
        this.data = data;
        this.price = price;
        this.distance = (short)distance;
    }
    
    public CacheEntry(byte[] data, long price, int distance, String sender, String message) {
        this.data = data;
        this.price = price;
        this.distance = (short)distance;
        this.sender = sender;
        this.message = message;
    }
}
