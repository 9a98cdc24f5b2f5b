/**
 * A RequestTask that sends a request built from a MessageRecord and parses the reply, chunk by
 * chunk, into ProductBundle parts, each a named Token header plus CacheEntry records. buildKey
 * packs a leading 2, the session, the first six bytes of zip zero-padded, distance parsed as an
 * integer (parseInt throws on a non-numeric value) and keyword. onData appends each chunk to
 * buffer, then loops through a one-byte part count and, per part, a one-byte name length. A header
 * follows with the name, four bytes and a one-byte record count, then 14-byte records, one per
 * pass. The method returns whenever too few bytes are buffered and resumes on the next chunk.
 * nameLength, currentPart and entryIndex keep the position between calls; -1 or null means the
 * field is not read yet. A part count of zero leaves parts empty. length is zeroed after the first
 * pass so the chunk is not appended twice, and onComplete drops what remains buffered.
 */
public final class MultiPartPacket extends RequestTask {
   public ProductBundle[] parts = null;
   public MessageRecord source = null;
   public byte[] buffer = null;
   public int partIndex = -1;
   public int nameLength = -1;
   public int entryIndex = -1;
   public ProductBundle currentPart = null;

   public MultiPartPacket(MessageRecord source) {
      this.source = source;
   }

   public final byte[] buildKey() {
      byte[] code = new byte[6];
      byte[] bytes = this.source.zip.getBytes();

      for(int index = 0; index < bytes.length && index < 6; ++index) {
         code[index] = bytes[index];
      }

      return ByteUtils.packFields("b*8*6bs", new Object[]{new Integer(2), this.source.session, code, new Integer(Integer.parseInt(this.source.distance)), this.source.keyword});
   }

   public final void onData(byte[] data, int length) {
      while(this.parts == null || this.partIndex < this.parts.length) {
         if(this.buffer == null) {
            this.buffer = new byte[length];
            System.arraycopy(data, 0, this.buffer, 0, length);
         } else if(length > 0) {
            this.buffer = ByteUtils.concatBytes(this.buffer, data, length);
         }

         if(this.parts == null) {
            if(this.buffer.length < 1) {
               return;
            }

            Object[] fields = ByteUtils.unpackFields("b", this.buffer);
            this.buffer = ByteUtils.dropBytes(this.buffer, 1);
            int partTotal = ((Integer)fields[0]).intValue();
            this.parts = new ProductBundle[partTotal];
            this.partIndex = 0;
            this.currentPart = null;
            this.nameLength = -1;
            if(partTotal == 0) {
               return;
            }
         }

         if(this.parts[this.partIndex] == null) {
            Object[] fields;
            if(this.nameLength == -1) {
               if(this.buffer.length < 1) {
                  return;
               }

               fields = ByteUtils.unpackFields("b", this.buffer);
               this.buffer = ByteUtils.dropBytes(this.buffer, 1);
               this.nameLength = ((Integer)fields[0]).intValue();
            }

            if(this.currentPart == null) {
               if(this.buffer.length < this.nameLength + 4 + 1) {
                  return;
               }

               fields = ByteUtils.unpackFields("*" + this.nameLength + "*4b", this.buffer);
               this.buffer = ByteUtils.dropBytes(this.buffer, this.nameLength + 4 + 1);
               int recordTotal = ((Integer)fields[2]).intValue();
               byte[] headerData = (byte[])fields[1];
               String name = new String((byte[])fields[0]);
               this.currentPart = new ProductBundle();
               this.currentPart.header = new Token(headerData, name);
               this.currentPart.records = new CacheEntry[recordTotal];
               this.entryIndex = 0;
            }

            if(this.entryIndex < this.currentPart.records.length) {
               if(this.buffer.length < 14) {
                  return;
               }

               fields = ByteUtils.unpackFields("*8dw", this.buffer);
               this.buffer = ByteUtils.dropBytes(this.buffer, 14);
               this.currentPart.records[this.entryIndex] = new CacheEntry((byte[])fields[0], ((Long)fields[1]).longValue(), ((Integer)fields[2]).intValue());
               ++this.entryIndex;
            }

            // a product whose offers have all come, or that has none
            if(this.entryIndex >= this.currentPart.records.length) {
               this.parts[this.partIndex] = this.currentPart;
               ++this.partIndex;
               this.nameLength = -1;
               this.currentPart = null;
            }
         }

         // the incoming chunk has been consumed; keep parsing what is buffered
         length = 0;
      }

   }

   public final void onComplete() {
      this.buffer = null;
   }
}
