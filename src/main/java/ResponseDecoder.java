/**
 * Requests a product detail and decodes it: a 2-byte header length,
 * the header, then the product image.
 */
public final class ResponseDecoder extends RequestTask {

    public Settings pref = null;
    public CacheEntry entry = null;
    public FriendInvite header = null;
    public boolean headerDone = false;
    public int backEvent = -1;
    public long savedDate = -1;
    public byte[] buffer = null;
    public int headerLength = -1;

    public ResponseDecoder(Settings pref, CacheEntry entry) {
        this.pref = pref;
        this.entry = entry;
    }

    // the request type (3 or 7) is set after the constructor
    public final byte[] buildKey() {
        return ByteUtils.packFields("b*8*8", new Object[]{
            new Integer(pref.requestType), pref.session, pref.data});
    }

    public final void onData(byte[] data, int length) {
        if (buffer == null) {
            buffer = new byte[length];
            System.arraycopy(data, 0, buffer, 0, length);
        } else {
            buffer = ByteUtils.concatBytes(buffer, data, length);
        }

        if (headerLength == -1) {
            if (buffer.length < 2) {
                return;
            }
            headerLength = ((Integer) ByteUtils.unpackFields("w", buffer)[0]).intValue();
            buffer = ByteUtils.dropBytes(buffer, 2);
        }

        if (!headerDone) {
            if (buffer.length < headerLength) {
                return;
            }
            Object[] f = ByteUtils.unpackFields("*8*4sssdsssdssssssssssssmsmd", buffer);
            buffer = ByteUtils.dropBytes(buffer, headerLength);

            FriendInvite h = new FriendInvite();
            h.digest = (byte[]) f[0];
            h.storeId = (byte[]) f[1];
            h.storeType = text(f[2]);
            h.title = text(f[3]);
            h.store = text(f[4]);
            h.price = ((Long) f[5]).longValue();
            h.label = text(f[6]);
            h.value = text(f[7]);
            h.inStock = text(f[8]);
            h.distance = ((Long) f[9]).longValue();
            h.street = text(f[10]);
            h.city = text(f[11]);
            h.state = text(f[12]);
            h.zip = text(f[13]);
            h.phone = text(f[14]);
            h.hours = text(f[15]);
            h.message = text(f[16]);
            h.mfg = text(f[17]);
            h.mfp = text(f[18]);
            h.brand = text(f[19]);
            h.upc = text(f[20]);
            h.sku = text(f[21]);
            h.desc = text(f[22]);
            h.moreInfo = text(f[23]);
            h.returnPolicy = text(f[24]);
            h.imageLength = ((Long) f[25]).longValue();
            header = h;
            headerDone = true;
        }

        if (header.imageData == null && header.imageLength > 0
                && buffer.length >= header.imageLength) {
            header.imageData = buffer;
        }
    }

    public final void onComplete() {
        buffer = null;
    }

    // an absent string comes as ""
    public static final String text(Object s) {
        return ((String) s).length() == 0 ? null : (String) s;
    }
}
