/**
 * One product of a search result: its name and its offers.
 */
public final class ProductBundle {

    public Token header = null;
    public CacheEntry[] records = null;
    // the offers' sort toggle: false sorts by distance next, true by price
    public boolean sortedByDistance = false;
}
