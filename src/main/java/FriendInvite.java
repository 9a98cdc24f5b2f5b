/**
 * The header of a product detail: the offer, its store and the product.
 * An absent string is null.
 */
public final class FriendInvite {

    public byte[] digest = null;
    // the store's id, sent for the street map
    public byte[] storeId = null;
    public String storeType = null;
    public String title = null;
    public String store = null;
    public long price = -1;
    public String label = null;
    public String value = null;
    public String inStock = null;
    public long distance = -1;
    public String street = null;
    public String city = null;
    public String state = null;
    public String zip = null;
    public String phone = null;
    public String hours = null;
    public String message = null;
    public String mfg = null;
    public String mfp = null;
    public String brand = null;
    public String upc = null;
    public String sku = null;
    public String desc = null;
    public String moreInfo = null;
    public String returnPolicy = null;
    public long imageLength = -1;
    public byte[] imageData = null;
}
