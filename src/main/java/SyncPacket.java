/**
 * A RequestTask whose request packs a leading 4 with the SmsStore's session, friend and sender
 * numbers, digest and message. noCache is copied from the owner's enabled flag. onData appends
 * each chunk to buffer, then reads a one-byte kind, a two-byte length and that many bytes of text.
 * It returns whenever too few bytes are buffered and resumes on the next chunk, with -1 or null
 * marking fields not read yet. onComplete drops leftover bytes.
 */
public final class SyncPacket extends RequestTask {
   public SmsStore owner = null;
   public byte[] buffer = null;
   public int kind = -1;
   public int textLength = -1;
   public String text = null;

   public SyncPacket(SmsStore owner) {
      this.owner = owner;
      super.noCache = owner.enabled;
   }

   public final byte[] buildKey() {
      return ByteUtils.packFields("b*8*16*16*8s", new Object[]{new Integer(4), this.owner.session, this.owner.friendNumber, this.owner.senderNumber, this.owner.digest, this.owner.message});
   }

   public final void onData(byte[] data, int length) {
      if(this.buffer == null) {
         this.buffer = new byte[length];
         System.arraycopy(data, 0, this.buffer, 0, length);
      } else {
         this.buffer = ByteUtils.concatBytes(this.buffer, data, length);
      }

      if(this.kind == -1) {
         if(this.buffer.length < 1) {
            return;
         }

         this.kind = ((Integer)ByteUtils.unpackFields("b", this.buffer)[0]).intValue();
         this.buffer = ByteUtils.dropBytes(this.buffer, 1);
      }

      if(this.textLength == -1) {
         if(this.buffer.length < 2) {
            return;
         }

         this.textLength = ((Integer)ByteUtils.unpackFields("w", this.buffer)[0]).intValue();
         this.buffer = ByteUtils.dropBytes(this.buffer, 2);
      }

      if(this.text == null) {
         if(this.buffer.length < this.textLength) {
            return;
         }

         this.text = new String(this.buffer, 0, this.textLength);
         this.buffer = ByteUtils.dropBytes(this.buffer, this.textLength);
      }

   }

   public final void onComplete() {
      this.buffer = null;
   }
}
