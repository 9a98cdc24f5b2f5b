/*
 * Keeps a map from string keys to bytes in memory and stores it in RMS record stores named
 * storeName plus a dot and a generation number. Each write goes to a new generation before the old
 * one is removed. The constructor calls syncToStore, which loads the usable generation into a new
 * Hashtable while the map is null. Later calls write every entry to generation latest + 1 and,
 * only if every addRecord succeeded, delete the previous generation. get, put and putText touch
 * only the map, so changes reach storage on the next syncToStore. The store field holds the open
 * RecordStore from openStore until the close at the end of syncToStore.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreCache {
   public String storeName = null;
   public Hashtable cache = null;
   public RecordStore store = null;

   public RecordStoreCache(String storeName) {
      this.storeName = storeName;
      this.syncToStore();
   }

   public final byte[] get(String key) {
      return (byte[])this.cache.get(key);
   }

   public final boolean putText(String key, String value) {
      return this.put(key, value.getBytes());
   }

   /**
    * Returns true only when a non-null value replaced an existing key. A null value is ignored,
    * and a new key gives false.
    */
   public final boolean put(String key, byte[] value) {
      boolean replaced;
      if(value != null && this.cache.put(key, value) != null) {
         replaced = true;
      } else {
         replaced = false;
      }

      return replaced;
   }

   public final int size() {
      return this.cache.size();
   }

   // returns the highest store generation and the previous generation if it still exists (-1 otherwise)
   public final int[] findStoreIndices() {
      // Example: stores "cache.3" and "cache.2" give {3, 2}, "cache.4" alone gives {4, -1}, and no
      // stores give {0, -1}. Matching uses indexOf, so the prefix may appear anywhere in a name.
      int latest = 0;
      int previous = -1;
      String[] names = RecordStore.listRecordStores();
      if(names != null) {
         String prefix = this.storeName + ".";

         int index;
         for(index = 0; index < names.length; ++index) {
            int position = names[index].indexOf(prefix);
            if(position != -1) {
               position += prefix.length();
               int generation = Integer.parseInt(names[index].substring(position));
               if(generation > latest) {
                  latest = generation;
               }
            }
         }

         if(latest > 0) {
            prefix = this.storeName + "." + (latest - 1);

            for(index = 0; index < names.length; ++index) {
               if(names[index].equals(prefix)) {
                  previous = latest - 1;
                  break;
               }
            }
         }
      }

      return new int[]{latest, previous};
   }

   /**
    * Called after a complete write, when the previous generation is the superseded copy; delete
    * errors are ignored.
    */
   public final void deleteStaleStore() {
      int staleIndex = this.findStoreIndices()[1];
      if(staleIndex != -1) {
         try {
            RecordStore.deleteRecordStore(this.storeName + "." + staleIndex);
         } catch (Exception e) {
         }

      }
   }

   /**
    * Example: with stores .3 and .4, a read deletes .4 and opens .3. With .3 alone, a read opens
    * .3 and a write creates .4. With no stores, a read creates and opens .0.
    */
   public final RecordEnumeration openStore(boolean forWriting) {
      int[] indices = this.findStoreIndices();
      int latest = indices[0];
      int previous = indices[1];
      String name;
      if(!forWriting) {
         if(previous != -1) {
            // an unfinished write left two generations; drop the newest and read the older one
            try {
               RecordStore.deleteRecordStore(this.storeName + "." + latest);
            } catch (Exception e) {
            }

            name = this.storeName + "." + previous;
         } else {
            name = this.storeName + "." + latest;
         }
      } else {
         name = this.storeName + "." + (latest + 1);
      }

      try {
         this.store = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
      }

      RecordEnumeration enumeration = null;

      try {
         enumeration = this.store.enumerateRecords(null, null, true);
         enumeration.reset();
      } catch (RecordStoreException e) {
      }

      return enumeration;
   }

   // records are stored as "key:value"
   public final boolean syncToStore() {
      boolean written = false;
      if(this.cache == null) {
         RecordEnumeration enumeration = this.openStore(false);
         this.cache = new Hashtable();

         try {
            while(enumeration.hasNextElement()) {
               int recordId = enumeration.nextRecordId();
               byte[] record = null;

               try {
                  record = this.store.getRecord(recordId);
               } catch (Exception e) {
               }

               // Splits at the first ':', so values may contain ':' but keys cannot; a record
               // without ':' is skipped.
               for(int index = 0; index < record.length; ++index) {
                  if(record[index] == ':') {
                     String key = new String(record, 0, index);
                     index = index + 1;
                     byte[] value = new byte[record.length - index];
                     System.arraycopy(record, index, value, 0, value.length);
                     this.cache.put(key, value);
                     break;
                  }
               }
            }
         } catch (InvalidRecordIDException e) {
         }

         enumeration.destroy();
      } else {
         RecordEnumeration enumeration = this.openStore(true);
         Enumeration keys = this.cache.keys();
         // Any failed addRecord clears written, which keeps the previous generation for the next
         // read.
         written = true;

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            byte[] value = (byte[])this.cache.get(key);
            byte[] keyBytes = key.getBytes();
            byte[] record = new byte[keyBytes.length + 1 + value.length];
            System.arraycopy(keyBytes, 0, record, 0, keyBytes.length);
            record[keyBytes.length] = ':';
            System.arraycopy(value, 0, record, keyBytes.length + 1, value.length);

            try {
               this.store.addRecord(record, 0, record.length);
            } catch (Exception e) {
               // an unfinished write: the previous generation stays, and is read next time
               written = false;
            }
         }

         enumeration.destroy();
      }

      try {
         this.store.closeRecordStore();
      } catch (Exception e) {
      }

      this.store = null;
      // Only a full write removes the old generation; the method returns true either way.
      if(written) {
         this.deleteStaleStore();
      }

      return true;
   }
}
