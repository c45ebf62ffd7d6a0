// Stand-in for com.applovin.mediation.MaxAdFormat (AppLovin MAX SDK), the formats used here.
package com.applovin.mediation;

/**
 * Only two formats here; the SDK also defines BANNER and MREC.
 */
public class MaxAdFormat {
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "MaxAdFormat{label=" + label + "}";
    }
}
