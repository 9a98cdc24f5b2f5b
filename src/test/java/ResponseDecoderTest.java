import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The product detail's decoder, driven as RequestCache drives it: onData, then onComplete. */
public class ResponseDecoderTest {

    static final byte[] DIGEST = {1, 2, 3, 4, 5, 6, 7, 8};
    static final byte[] STORE_ID = {0, 0, 0, 9};
    static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1};

    static byte[] response() {
        byte[] header = ByteUtils.packFields("*8*4sssdsssdssssssssssssmsmd", new Object[] {
            DIGEST, STORE_ID, "store", "Desk Lamp", "Lamp Shop", new Long(1999), "Color", "Red", "",
            new Long(-1), "1 Main St", "Springfield", "IL", "62701", "217-555-0100", "9-5", "",
            "Acme", "", "Acme", "012345678905", "", "A lamp", "", "30 days", new Long(IMAGE.length)});
        byte[] body = ByteUtils.packFields("w", new Object[] {new Integer(header.length)});
        body = ByteUtils.concatBytes(body, header, header.length);
        return ByteUtils.concatBytes(body, IMAGE, IMAGE.length);
    }

    static ResponseDecoder decoder(int type) {
        Settings pref = new Settings();
        pref.session = new byte[] {9, 9, 9, 9, 9, 9, 9, 9};
        pref.data = DIGEST;
        ResponseDecoder dl = new ResponseDecoder(pref, new CacheEntry(DIGEST, 1999, 250));
        pref.requestType = type;
        return dl;
    }

    @Test
    public void decodesAlikeWhateverTheSplit() {
        byte[] bytes = response();
        ResponseDecoder whole = decoder(3);
        whole.onData(bytes, bytes.length);
        whole.onComplete();

        ResponseDecoder bytewise = decoder(3);
        int headerEnd = bytes.length - IMAGE.length;
        for (int i = 0; i < bytes.length; i++) {
            assertEquals("header whole after byte " + i, i >= headerEnd, bytewise.headerDone);
            assertTrue(i == bytes.length || bytewise.header == null || bytewise.header.imageData == null);
            bytewise.onData(new byte[] {bytes[i], 77}, 1);
        }
        bytewise.onComplete();

        FriendInvite[] both = {whole.header, bytewise.header};
        for (int i = 0; i < both.length; i++) {
            FriendInvite h = both[i];
            assertArrayEquals(DIGEST, h.digest);
            assertArrayEquals(STORE_ID, h.storeId);
            assertEquals("store", h.storeType);
            assertEquals("Desk Lamp", h.title);
            assertEquals(1999, h.price);
            assertEquals("Color", h.label);
            assertEquals("Red", h.value);
            assertEquals(-1, h.distance);
            assertEquals("62701", h.zip);
            assertEquals("217-555-0100", h.phone);
            assertEquals("A lamp", h.desc);
            assertEquals("30 days", h.returnPolicy);
            assertEquals(IMAGE.length, h.imageLength);
            assertArrayEquals(IMAGE, h.imageData);
            // absent strings
            assertNull(h.inStock);
            assertNull(h.message);
            assertNull(h.mfp);
            assertNull(h.sku);
            assertNull(h.moreInfo);
        }
    }

    @Test
    public void noImageLeavesImageDataNull() {
        byte[] header = ByteUtils.packFields("*8*4sssdsssdssssssssssssmsmd", new Object[] {
            DIGEST, STORE_ID, "online", "Desk Lamp", "", new Long(-1), "", "", "", new Long(0),
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", new Long(0)});
        byte[] bytes = ByteUtils.concatBytes(ByteUtils.packFields("w", new Object[] {new Integer(header.length)}),
                header, header.length);
        ResponseDecoder dl = decoder(7);
        dl.onData(bytes, bytes.length);
        dl.onComplete();
        assertTrue(dl.headerDone);
        assertNull(dl.header.store);
        assertNull(dl.header.imageData);
    }

    @Test
    public void keyCarriesTheTypeSetAfterConstruction() {
        for (int type = 3; type <= 7; type += 4) {
            byte[] key = decoder(type).buildKey();
            assertEquals(17, key.length);
            assertEquals(type, key[0]);
            assertEquals(9, key[1]);
            assertEquals(9, key[8]);
            assertArrayEquals(DIGEST, ByteUtils.dropBytes(key, 9));
        }
        assertFalse(decoder(3).noCache);
    }
}
