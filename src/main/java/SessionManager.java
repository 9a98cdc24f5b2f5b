// manages user sessions and settings
public final class SessionManager implements Runnable {

    /**
     * Stored as a single byte, and any nonzero byte reads back as true.
     */
    public boolean registered = false;
    public boolean syncList = true;
    public String mobileNumber = "";

    /**
     * Set only after a successful exchange in run; isSessionValid also requires sessionCreated to
     * be recent.
     */
    public boolean sessionValid = false;

    /**
     * Credentials sent in every sync request and replaced from the server's response header.
     * loadSettings sizes them at 4, 8 and 8 bytes when nothing is stored.
     */
    public byte[] userId = null;
    public byte[] password = null;
    public byte[] sessionId = null;
    public String firstName = "";
    public String lastName = "";
    public String lastZip = "";
    /**
     * Used until a stored or server value replaces it. run passes it to Integer.parseInt, so it
     * must hold a decimal number.
     */
    public String lastDistance = "100";
    public String email = "";

    public RecordStoreCache store = null;

    /**
     * Millisecond timestamps where -1 means never set. The profile is uploaded only when lastSync
     * is -1 or older than lastModified.
     */
    public long sessionCreated = -1;
    public long lastModified = -1;
    public long lastSync = -1;

    public AppController controller = null;
    /**
     * Handed back unchanged to controller.handleResult once a sync succeeds.
     */
    public Object callback = null;
    public Thread worker = null;

    public SessionManager() {
        // The store must exist before loadSettings reads from it.
        store = new RecordStoreCache("sl");
        loadSettings();
    }

    public final boolean isSessionValid() {
        if (!sessionValid) return false;
        // Sessions expire 1,080,000 ms (18 minutes) after creation, so one created 20 minutes ago
        // falls below max and reports invalid.
        long max = System.currentTimeMillis() - 1080000;
        if (sessionCreated < max) return false;
        return true;
    }

    public final String setFirstName(String n) {
        // An empty string leaves the value unchanged and returns the current one; a null argument
        // throws NullPointerException. The other setters below follow the same rule.
        if (!n.equals("")) firstName = n;
        return firstName;
    }
    
    public final String setLastName(String n) {
        if (!n.equals("")) lastName = n;
        return lastName;
    }

    public final String setLastZip(String zip) {
        if (!zip.equals("")) lastZip = zip;
        return lastZip;
    }

    public final String setLastDistance(String d) {
        if (!d.equals("")) lastDistance = d;
        return lastDistance;
    }

    public final String setEmail(String e) {
        if (!e.equals("")) email = e;
        return email;
    }
    
    public final ItemRecord[] loadShoppingList() {

        // Layout is one count byte, then for each item its packed fields followed by an 8-byte
        // saved date.
        byte[] bytes = store.get("shoppinglist");
        // A missing or empty entry yields an empty array rather than null.
        if (bytes == null || bytes.length == 0) {
            return new ItemRecord[0];
        }

        Object[] packetFields = ByteUtils.unpackFields("b", bytes);
        int itemCount = ((Integer)packetFields[0]).intValue();
        // The count takes a single byte, so that byte is dropped before items are parsed.
        byte[] itemBytes = ByteUtils.dropBytes(bytes, 1);

        ItemRecord[] list = new ItemRecord[itemCount];
        for (int i = 0; i < itemCount; i++) {

            Object[] elementFields = ByteUtils.unpackFields("*8ss*8dbsb", itemBytes);
            ItemRecord item = new ItemRecord();
            item.payload = (byte[])elementFields[0];
            item.sender = (String)elementFields[1];
            item.name = (String)elementFields[2];
            item.digest = (byte[])elementFields[3];
            item.price = ((Long)elementFields[4]).longValue();
            item.kind = ((Integer)elementFields[5]).intValue();
            item.message = (String)elementFields[6];
            item.online = ((Integer)elementFields[7]).intValue() == 1;
            
            // encodedSize gives how many bytes the packed fields used, which locates the saved
            // date that follows them.
            byte[] temp = ByteUtils.dropBytes(itemBytes, item.encodedSize());
            item.savedDate = ByteUtils.bytesToLong(temp);
            
            // Skipping the 8 date bytes makes the next iteration start at the next item.
            itemBytes = ByteUtils.dropBytes(temp, 8);

            list[i] = item;
        }

        int changed = 0;
        // Bubble sort by kind, repeated until a pass makes no swap. Kinds above 10 compare as kind
        // minus 10, so 13 ranks with 3. For example, kinds 5,13 swap because 5 > 3, while 12,3
        // stay because 2 < 3. Pairs touching kind 99 are skipped, so no item moves past a 99
        // entry. Only strictly greater keys swap, so equal keys keep their order.
        do {
            changed = 0;
            for (int i = 0; i < list.length - 1; i++) {
                if (list[i].kind == 99 || list[i + 1].kind == 99) continue;
                int key1 = list[i].kind;
                int key2 = list[i + 1].kind;
                if (key1 > 10) key1 -= 10;
                if (key2 > 10) key2 -= 10;
                if (key1 > key2) {
                    ItemRecord temp = list[i + 1];
                    list[i + 1] = list[i];
                    list[i] = temp;
                    changed++;
                }
            }
        } while (changed != 0);

        return list;
    }

    public final void saveShoppingList(ItemRecord[] currentList) {

        int count = currentList.length;
        // Writes the layout loadShoppingList reads: a count byte, then each item's packed fields
        // and its 8-byte saved date.
        byte[] packet = ByteUtils.packFields("b", new Object[] { new Integer(count) });

        for (int i = 0; i < count; i++) {

            ItemRecord item = currentList[i];

            byte[] itemBytes = ByteUtils.packFields("*8ss*8dbsb", new Object[] {
                item.payload,
                item.sender,
                item.name,
                item.digest,
                new Long(item.price),
                new Integer(item.kind),
                item.message,
                new Integer(item.online ? 1 : 0)
            });

            packet = ByteUtils.concatBytes(packet, itemBytes, itemBytes.length);

            byte[] locBytes = ByteUtils.longToBytes(item.savedDate);
            packet = ByteUtils.concatBytes(packet, locBytes, 8);
        }

        // Replaces the whole stored list; run uploads these same bytes unchanged.
        store.put("shoppinglist", packet);
    }

    /**
     * Synchronized with saveSettings so a load and a save on this object cannot interleave.
     */
    public final synchronized void loadSettings() {

        // An empty store means nothing was ever saved.
        if (store.size() > 0) {

            userId = store.get("UserID");
            password = store.get("Password");
            sessionId = store.get("SessionID");

            byte[] temp;

            temp = store.get("lastzip");
            if (temp != null) lastZip = new String(temp);

            temp = store.get("lastdist");
            // Reset to the default when absent, unlike the other fields, which keep their current
            // values.
            if (temp != null) lastDistance = new String(temp);
            else lastDistance = "100";

            temp = store.get("registered");
            if (temp != null && temp[0] != 0) registered = true;
            
            temp = store.get("mynumber");
            if (temp != null) mobileNumber = new String(temp);
            
            temp = store.get("myemail");
            if (temp != null) email = new String(temp);
            
            temp = store.get("session_created");
            if (temp != null) sessionCreated = ByteUtils.bytesToLong(temp);
            
            temp = store.get("jsessionid");
            // The session cookie is a static field on HttpClient, so loading it affects every
            // client.
            if (temp != null) HttpClient.sessionCookie = new String(temp);
            
            temp = store.get("fname");
            if (temp != null) firstName = new String(temp);
            
            temp = store.get("lname");
            if (temp != null) lastName = new String(temp);
            
            temp = store.get("lastsync");
            if (temp != null) lastSync = ByteUtils.bytesToLong(temp);

            // Read from the store only while still -1, so a value set by saveSettings during this
            // run is not overwritten.
            if (lastModified == -1) {
                temp = store.get("lastmodified");
                if (temp != null) lastModified = ByteUtils.bytesToLong(temp);
            }
        }
        else {
            // Zero-filled credentials sized to the 4-, 8- and 8-byte fields of the sync header.
            userId = new byte[4];
            password = new byte[8];
            sessionId = new byte[8];
        }
    }

    public final synchronized void saveSettings() {

        byte[] temp = null;

        store.put("UserID", userId);
        store.put("Password", password);
        store.put("SessionID", sessionId);
        store.put("session_created", ByteUtils.longToBytes(sessionCreated));
        if (HttpClient.sessionCookie != null)
            store.putText("jsessionid", HttpClient.sessionCookie);

        // Written as 1 or 0, matching the nonzero check in loadSettings.
        temp = new byte[1];
        if (registered) temp[0] = 1;
        store.put("registered", temp);

        store.putText("fname", firstName);
        store.putText("lname", lastName);
        store.putText("lastzip", lastZip);
        store.putText("lastdist", lastDistance);
        store.putText("mynumber", mobileNumber);
        store.putText("myemail", email);

        // Stamping lastModified leaves lastSync older than it, so the next run uploads the profile
        // again.
        lastModified = System.currentTimeMillis();
        store.put("lastmodified", ByteUtils.longToBytes(lastModified));

        // Called after every put, so the flushed set includes lastmodified.
        store.syncToStore();
    }

    public final void run() {

        HttpClient client = new HttpClient();
        Object[] initiationFields = null;

        // Header fields: the value 1, the three credentials, another 1, and (set below) the
        // profile packet length packed as an 8-byte long.
        initiationFields = new Object[6];
        initiationFields[0] = new Integer(1);
        initiationFields[1] = userId;
        initiationFields[2] = password;
        initiationFields[3] = sessionId;
        initiationFields[4] = new Integer(1);
        
        // Stays empty when the profile is unchanged, so the header then announces length 0.
        byte[] packet = new byte[0];

        // only send the profile packet if modified
        // since the last sync or never synced
        if (lastSync == -1 || lastSync < lastModified) {
            
            Object[] packetFields = null;
            packetFields = new Object[8];

            // fill in zip code
            byte[] zip = new byte[6];
            // Copied into a zero-filled 6-byte field, so a longer zip is truncated and a shorter
            // one padded with zeros. The mobile number gets the same treatment at 16 bytes.
            byte[] temp = lastZip.getBytes();
            for (int i = 0; i < temp.length && i < 6; i++)
                zip[i] = temp[i];

            // fill in mobile number
            byte[] number = new byte[16];
            temp = mobileNumber.getBytes();
            for (int i = 0; i < temp.length && i < 16; i++)
                number[i] = temp[i];
            
            packetFields[0] = zip;
            packetFields[1] = new Integer(Integer.parseInt(lastDistance));
            packetFields[2] = new Integer(0);
            packetFields[3] = number;
            packetFields[4] = firstName;
            packetFields[5] = lastName;
            packetFields[6] = email;
            
            // The stored list bytes are appended as they are. Without a list, a single zero byte
            // is sent instead, which the list layout reads as a count of zero.
            temp = store.get("shoppinglist");
            if (temp != null && temp.length != 0)
                packetFields[7] = temp;
            else
                packetFields[7] = new byte[1];

            int packetSize = ((byte[])packetFields[7]).length;
            // The trailing width comes from the list length so the whole list is packed; for
            // example, a 37-byte list gives "*6bb*16sss*37".
            packet = ByteUtils.packFields("*6bb*16sss*" +
                    String.valueOf(packetSize), packetFields);
        }
        
        initiationFields[5] = new Long(packet.length);
        byte[] buffer = ByteUtils.packFields("b*4*8*8bd", initiationFields);
        buffer = ByteUtils.concatBytes(buffer, packet, packet.length);
        
        // A nonzero result from post means the request failed; the error is reported and the
        // thread ends.
        if (client.post(buffer) != 0) {
            controller.showSessionError(
                    "Cannot establish network connection to server. " +
                    "Please try again in a few moments. Error: " + 
                    HttpClient.lastError);
            return;
        }

        // read the fixed-size response header
        byte[] status = new byte[24];
        // The header is 24 bytes: 4 + 8 + 8 for new credentials plus an 8-byte blob size. read may
        // return fewer bytes than asked, so the loop continues until all 24 arrive or the stream
        // ends with -1.
        int totalRead = 0;
        int got = -1;
        while (totalRead < status.length &&
                (got = client.read(status, totalRead, status.length - totalRead)) != -1)
            totalRead += got;
        
        // A short header means the stream ended early.
        if (totalRead < status.length) {
            controller.showSessionError(
                    "Server rejected our connection.  " +
                    "Try again soon or contact us at www.retailapp.example. " +
                    "Error: " + HttpClient.lastError);
            return;
        }
        try {
            
            Object[] responseFields = ByteUtils.unpackFields("*4*8*8d", status);
            userId = (byte[])responseFields[0];
            password = (byte[])responseFields[1];
            sessionId = (byte[])responseFields[2];
            long blobSize = ((Long)responseFields[3]).longValue();
            // Session age restarts here and is put to the store at once rather than waiting for
            // saveSettings.
            sessionCreated = System.currentTimeMillis();
            store.put("session_created", ByteUtils.longToBytes(sessionCreated));

            if (blobSize > 0) {

                byte[] blob = readBlob(client, blobSize);

                // The blob begins with the same profile layout that was uploaded, followed by the
                // shopping list bytes.
                Object[] profileFields = ByteUtils.unpackFields("*6bb*16sss", blob);
                lastZip = ByteUtils.extractDigits((byte[])profileFields[0]);
                lastDistance = ((Integer)profileFields[1]).toString();
                firstName = (String)profileFields[4];
                // Offset of the shopping list: 6 + 1 + 1 + 16 = 24 fixed bytes, then each string's
                // length plus one. For example, "Ann", "Lee" and a 10-character email give 24 + 4
                // + 4 + 11 = 43.
                totalRead = 24 + firstName.length() + 1;
                lastName = (String)profileFields[5];
                totalRead += lastName.length() + 1;
                email = (String)profileFields[6];
                totalRead += email.length() + 1;
                byte[] shoppingList = ByteUtils.dropBytes(blob, totalRead);
                store.put("shoppinglist", shoppingList);
            }

            // Marked valid only after the header and any blob are parsed without error.
            sessionValid = true;
            controller.handleResult(callback);
        }
        catch (Exception e) {
            // Any parse failure, such as a cast on a short blob, ends the sync with a message and
            // leaves sessionValid as it was.
            controller.showSessionError(
                    "Garbled response from Acme Retail. There may be a network problem. " +
                    "Try again in a few moments or visit acmeretail.example for more info.");

            return;
        }
    }

    /**
     * Reads up to size bytes in 1024-byte chunks, so a size of 2500 reads 1024, 1024, then 452. If
     * the stream ends first, the shorter array read so far is returned.
     */
    private static byte[] readBlob(HttpClient client, long size) {
        byte[] blob = new byte[0];
        byte[] chunk = new byte[1024];
        long remaining = size;
        int got;
        while (remaining > 0 &&
                (got = client.read(chunk, 0, (int)Math.min(chunk.length, remaining))) != -1) {
            blob = ByteUtils.concatBytes(blob, chunk, got);
            remaining -= got;
        }
        return blob;
    }

    /**
     * controller and callback are set before the thread starts because run reports through both of
     * them.
     */
    public final void startSync(AppController d, Object c) {

        controller = d;
        callback = c;

        worker = new Thread(this);
        worker.start();
    }

    public final void persist() {
        saveSettings();
    }
}
