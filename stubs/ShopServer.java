/*
 * STAND-IN for ShopLocator's server, which is gone and can't be had.
 *
 * A small working replacement on the JDK alone: java stubs/ShopServer.java PORT [CATALOGUE [USERS]]
 * It listens on the loopback port it is given, keeps its state (users, sessions, profiles,
 * shopping lists) in memory, and answers the client's paths in the formats the client defines
 * (its ByteUtils field descriptors), from the catalogue file stubs/catalogue.txt. It sends no text message
 * and no e-mail: it says what it would have sent. Product images and street maps are the blank
 * placeholder PNGs beside it. Given USERS, it keeps its users in that file too, across restarts.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class ShopServer {

    static final class Store {
        int id;
        String type, name, street, city, state, zip, phone, hours, returnPolicy, map;
    }

    static final class Product {
        int id;
        String name, mfg, mfp, brand, upc, sku, desc, moreInfo, image;
        List<Offer> offers = new ArrayList<>();
    }

    static final class Offer {
        long id;
        Product product;
        Store store;
        int price;
        String label, value, inStock, message;
    }

    static final class Item implements Serializable {
        byte[] payload, digest;
        String title, name, address;
        int price, kind, ready;
        long saved;
    }

    static final class User implements Serializable {
        byte[] id, password;
        String phone;
        byte[] profile = null;
        List<Item> items = new ArrayList<>();
        // sent by friends since the last sync: the phone pushes its whole list, so they join it then
        List<Item> pending = new ArrayList<>();
    }

    final Path dir;
    final Map<String, double[]> zips = new HashMap<>();
    final Map<Integer, Store> stores = new HashMap<>();
    final List<Product> products = new ArrayList<>();
    final Map<Long, Offer> offers = new HashMap<>();
    final Map<String, User> usersByPhone = new HashMap<>();
    final Map<String, User> usersBySession = new HashMap<>();
    final Map<String, String> lastZipBySession = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int nextUserId = 1;
    // the users and the next user id are written here after each register, sync and Send to
    // Friend, and read at the start, so that a registered phone still syncs; null: in memory only
    Path usersFile = null;

    ShopServer(Path catalogue) throws IOException {
        dir = catalogue.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(catalogue)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "zip" -> zips.put(f[1], new double[] {Double.parseDouble(f[2]), Double.parseDouble(f[3])});
                case "store" -> {
                    Store s = new Store();
                    s.id = Integer.parseInt(f[1]);
                    s.type = f[2]; s.name = f[3]; s.street = f[4]; s.city = f[5]; s.state = f[6]; s.zip = f[7];
                    s.phone = f[8]; s.hours = f[9]; s.returnPolicy = f[10]; s.map = f[11];
                    stores.put(s.id, s);
                }
                case "product" -> {
                    Product p = new Product();
                    p.id = Integer.parseInt(f[1]);
                    p.name = f[2]; p.mfg = f[3]; p.mfp = f[4]; p.brand = f[5]; p.upc = f[6]; p.sku = f[7];
                    p.desc = f[8]; p.moreInfo = f[9]; p.image = f[10];
                    products.add(p);
                }
                case "offer" -> {
                    Offer o = new Offer();
                    o.id = offers.size() + 1001;
                    o.product = products.stream().filter(p -> p.id == Integer.parseInt(f[1])).findFirst().get();
                    o.store = stores.get(Integer.parseInt(f[2]));
                    o.price = Integer.parseInt(f[3]);
                    o.label = f[4]; o.value = f[5]; o.inStock = f[6]; o.message = f[7];
                    o.product.offers.add(o);
                    offers.put(o.id, o);
                }
                default -> throw new IOException("catalogue: " + line);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        ShopServer shop = new ShopServer(Path.of(args.length > 1 ? args[1] : "stubs/catalogue.txt"));
        shop.usersFile = args.length > 2 ? Path.of(args[2]) : null;
        if (shop.usersFile != null && Files.exists(shop.usersFile)) {
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(shop.usersFile))) {
                shop.usersByPhone.putAll((Map<String, User>) in.readObject());
                shop.nextUserId = in.readInt();
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", shop::handle);
        http.start();
        System.out.println("ShopServer stand-in on http://localhost:" + port);
    }

    void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        try {
            // the body: 0, 2, envelope length, envelope, request length, request
            DataInputStream body = new DataInputStream(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            body.skipBytes(2);
            body.skipBytes(body.readInt());
            byte[] request = new byte[body.readInt()];
            body.readFully(request);
            synchronized (this) {
                answer = answer(ex.getRequestURI().getPath(), new DataInputStream(new ByteArrayInputStream(request)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", "binary/octet-stream");
            ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            ex.getResponseBody().write(answer);
        }
        ex.close();
    }

    byte[] answer(String path, DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        return switch (path) {
            case "/m/r.m" -> saveUsers(register(bytes(in, 16)));
            case "/m/a.m" -> saveUsers(sync(in));
            case "/m/x/s.m" -> search(hex(bytes(in, 8)), digits(bytes(in, 6)), in.readUnsignedByte(), str(in));
            case "/m/x/p.m" -> {
                String session = hex(bytes(in, 8));
                yield detail(offers.get(readLong(in, 8)), session);
            }
            case "/m/x/v.m" -> savedDetail(hex(bytes(in, 8)), bytes(in, 8));
            case "/m/x/i.m" -> streetMap(bytes(in, 8), (int) readLong(in, 4));
            case "/m/x/sms.m" -> saveUsers(sendToFriend(in));
            case "/m/x/e.m" -> email(in);
            default -> null;
        };
    }

    byte[] saveUsers(byte[] answer) throws IOException {
        if (usersFile != null) {
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(usersFile))) {
                out.writeObject(usersByPhone);
                out.writeInt(nextUserId);
            }
        }
        return answer;
    }

    // /m/r.m: a 10-digit number gets ids of its own, the same ones each time
    byte[] register(byte[] phoneBytes) throws IOException {
        String phone = digits(phoneBytes);
        Out out = new Out();
        if (phone.length() != 10) {
            out.b(1).raw(new byte[20]);
            return out.bytes();
        }
        User u = usersByPhone.get(phone);
        if (u == null) {
            u = new User();
            u.id = longBytes(nextUserId++, 4);
            u.password = randomBytes(8);
            u.phone = phone;
            usersByPhone.put(phone, u);
        }
        return out.b(0).raw(u.id).raw(u.password).raw(newSession(u)).bytes();
    }

    // /m/a.m: keeps the profile and the shopping list that come, answers them back
    byte[] sync(DataInputStream in) throws IOException {
        byte[] id = bytes(in, 4), password = bytes(in, 8);
        bytes(in, 8);
        in.readUnsignedByte();
        int length = in.readInt();
        User user = usersByPhone.values().stream()
                .filter(u -> Arrays.equals(u.id, id) && Arrays.equals(u.password, password)).findFirst().orElse(null);
        if (user == null) {
            return new byte[0];
        }
        if (length > 0) {
            byte[] profile = new Out().raw(bytes(in, 24)).s(str(in)).s(str(in)).s(str(in)).bytes();
            List<Item> items = new ArrayList<>();
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                Item item = readItem(in);
                if (item.kind == 99) continue;
                if (Arrays.equals(item.payload, new byte[8])) item.payload = randomBytes(8);
                items.add(item);
            }
            user.profile = profile;
            user.items = items;
        }
        user.items.addAll(user.pending);
        user.pending.clear();
        Out blob = new Out();
        if (user.profile != null) {
            blob.raw(user.profile).b(user.items.size());
            for (Item item : user.items) writeItem(blob, item);
        }
        byte[] b = blob.bytes();
        return new Out().raw(user.id).raw(user.password).raw(newSession(user)).d(b.length).raw(b).bytes();
    }

    // /m/x/s.m: the products whose name holds the keyword, with their online offers and the
    // offers of the stores within the distance of the zip; cheapest offer first
    byte[] search(String session, String zip, int miles, String keyword) throws IOException {
        lastZipBySession.put(session, zip);
        Out out = new Out();
        List<Product> found = new ArrayList<>();
        List<List<Offer>> offersFound = new ArrayList<>();
        for (Product p : products) {
            if (!p.name.toLowerCase().contains(keyword.toLowerCase())) continue;
            List<Offer> near = new ArrayList<>();
            for (Offer o : p.offers) {
                int d = distance(zip, o.store);
                if (d == 0 || (d > 0 && d <= miles * 100)) near.add(o);
            }
            if (near.isEmpty()) continue;
            near.sort((a, b) -> a.price - b.price);
            found.add(p);
            offersFound.add(near);
        }
        out.b(found.size());
        for (int i = 0; i < found.size(); i++) {
            byte[] name = found.get(i).name.getBytes(StandardCharsets.UTF_8);
            out.b(name.length).raw(name).raw(longBytes(found.get(i).id, 4)).b(offersFound.get(i).size());
            for (Offer o : offersFound.get(i)) {
                out.raw(longBytes(o.id, 8)).d(o.price).w(distance(zip, o.store));
            }
        }
        return out.bytes();
    }

    // /m/x/p.m: an offer's detail; the distance is from the zip this session searched
    byte[] detail(Offer o, String session) throws IOException {
        if (o == null) return new byte[0];
        Store s = o.store;
        Product p = o.product;
        String zip = lastZipBySession.get(session);
        byte[] image = p.image.isEmpty() ? new byte[0] : Files.readAllBytes(dir.resolve(p.image));
        byte[] header = new Out().raw(longBytes(o.id, 8)).raw(longBytes(s.id, 4))
                .s(s.type).s(p.name).s(s.name).d(o.price).s(o.label).s(o.value).s(o.inStock)
                .d(zip == null ? -1 : distance(zip, s))
                .s(s.street).s(s.city).s(s.state).s(s.zip).s(s.phone).s(s.hours).s(o.message)
                .s(p.mfg).s(p.mfp).s(p.brand).s(p.upc).s(p.sku).m(p.desc).s(p.moreInfo).m(s.returnPolicy)
                .d(image.length).bytes();
        return new Out().w(header.length).raw(header).raw(image).bytes();
    }

    // /m/x/v.m: a saved item's detail, found by its payload in the list of the session's user
    byte[] savedDetail(String session, byte[] payload) throws IOException {
        User u = usersBySession.get(session);
        if (u != null) {
            for (Item item : u.items) {
                if (Arrays.equals(item.payload, payload)) return detail(offers.get(readLong(item.digest)), session);
            }
        }
        return new byte[0];
    }

    // /m/x/i.m: the store's street map
    byte[] streetMap(byte[] unused, int storeId) throws IOException {
        Store s = stores.get(storeId);
        byte[] map = s == null || s.map.isEmpty() ? new byte[0] : Files.readAllBytes(dir.resolve(s.map));
        return new Out().w(map.length).raw(map).bytes();
    }

    // /m/x/sms.m: to a registered friend the product joins their list at their next sync;
    // else it would go as a text message
    byte[] sendToFriend(DataInputStream in) throws IOException {
        bytes(in, 8);
        String friend = digits(bytes(in, 16));
        String from = digits(bytes(in, 16));
        Offer o = offers.get(readLong(in, 8));
        String message = str(in);
        if (o == null) return result("That product is no longer available.");
        User to = usersByPhone.get(friend);
        if (to == null) {
            return result("\"" + o.product.name + "\" was sent to " + friend + " as a text message.");
        }
        Item item = new Item();
        item.payload = randomBytes(8);
        item.title = from;
        item.name = o.product.name;
        item.digest = longBytes(o.id, 8);
        item.price = o.price;
        item.kind = 12;
        item.address = message;
        item.ready = o.store.type.equals("online") ? 1 : 0;
        item.saved = System.currentTimeMillis();
        to.pending.add(item);
        return result("\"" + o.product.name + "\" is now in the shopping list of " + friend + ".");
    }

    // the e-mail path: says where it would have gone
    byte[] email(DataInputStream in) throws IOException {
        bytes(in, 8);
        Offer o = offers.get(readLong(in, 8));
        String to = str(in);
        str(in);
        str(in);
        if (!to.contains("@")) return result("Could not send: \"" + to + "\" is not an e-mail address.");
        return result("A link to \"" + (o == null ? "the product" : o.product.name) + "\" was e-mailed to " + to + ".");
    }

    byte[] result(String text) throws IOException {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        return new Out().b(1).w(t.length).raw(t).bytes();
    }

    // in hundredths of a mile: 0 online, -1 where the zip or the store can't be placed
    int distance(String zip, Store s) {
        if (s.type.equals("online")) return 0;
        double[] a = zips.get(zip), b = zips.get(s.zip);
        if (a == null || b == null) return -1;
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return (int) Math.max(1, Math.round(3958.8 * 2 * Math.asin(Math.sqrt(h)) * 100));
    }

    byte[] newSession(User u) {
        byte[] session = randomBytes(8);
        usersBySession.put(hex(session), u);
        return session;
    }

    Item readItem(DataInputStream in) throws IOException {
        Item item = new Item();
        item.payload = bytes(in, 8);
        item.title = str(in);
        item.name = str(in);
        item.digest = bytes(in, 8);
        item.price = in.readInt();
        item.kind = in.readUnsignedByte();
        item.address = str(in);
        item.ready = in.readUnsignedByte();
        item.saved = in.readLong();
        return item;
    }

    void writeItem(Out out, Item item) throws IOException {
        out.raw(item.payload).s(item.title).s(item.name).raw(item.digest).d(item.price).b(item.kind)
                .s(item.address).b(item.ready).raw(longBytes(item.saved, 8));
    }

    byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static byte[] bytes(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    static String str(DataInputStream in) throws IOException {
        return new String(bytes(in, in.readUnsignedByte()), StandardCharsets.UTF_8);
    }

    static long readLong(DataInputStream in, int n) throws IOException {
        return readLong(bytes(in, n));
    }

    static long readLong(byte[] b) {
        long v = 0;
        for (byte x : b) v = (v << 8) | (x & 0xff);
        return v;
    }

    static byte[] longBytes(long v, int n) {
        byte[] b = new byte[n];
        for (int i = n - 1; i >= 0; i--, v >>= 8) b[i] = (byte) v;
        return b;
    }

    static String digits(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1).replaceAll("[^0-9]", "");
    }

    static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    // the field codes of the client's ByteUtils: b 1 byte, w 2, d 4, s and m strings, raw bytes
    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);

        Out b(int v) throws IOException { out.writeByte(v); return this; }
        Out w(int v) throws IOException { out.writeShort(v); return this; }
        Out d(long v) throws IOException { out.writeInt((int) v); return this; }
        Out raw(byte[] v) throws IOException { out.write(v); return this; }

        Out s(String v) throws IOException {
            byte[] t = v.getBytes(StandardCharsets.UTF_8);
            return b(t.length).raw(t);
        }

        Out m(String v) throws IOException {
            byte[] t = v.getBytes(StandardCharsets.UTF_8);
            return w(t.length).raw(t);
        }

        byte[] bytes() { return buf.toByteArray(); }
    }
}
