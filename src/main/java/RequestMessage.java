public final class RequestMessage extends StoredData {
    public static String ownerName = "";
    public int userId = -1;

    public RequestMessage() {
    }

    public byte[] encode() {
        return ByteUtils.packFields("bbbsss",
                                    new Object[]{
                                    new Integer(0x09),
                                    new Integer(userId),
                                    new Integer(0),
                                    "-1",
                                    "-1",
                                    ownerName});
    }
}
