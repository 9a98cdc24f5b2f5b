public final class CacheEntry {

    public byte[] data = null;
    public long id = -1;
    public short type = -1;
    public String name = null;
    public String description = null;
    
    public CacheEntry(byte[] d, long i, int t) {
        data = d;
        id = i;
        type = (short)t;
    }
    
    public CacheEntry(byte[] d, long i, int t, String n, String desc) {
        data = d;
        id = i;
        type = (short)t;
        name = n;
        description = desc;
    }
}
