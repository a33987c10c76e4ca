/*
 * Stand-in for the sit platform layer's resolver of the unique code of a tax calculation item: its
 * prefix followed by the item's id.
 */
package kd.sit.sitbp.common.api;

public class TaxCalItemUniCodeResolver {

    private final String prefix;

    private TaxCalItemUniCodeResolver(String prefix) {
        this.prefix = prefix;
    }

    public static TaxCalItemUniCodeResolver getResolverBy(String prefix) {
        return new TaxCalItemUniCodeResolver(prefix);
    }

    public String uniCode(String id) {
        return prefix + id;
    }
}
