package com.galviria.rates;

import java.util.HashMap;

// one row of the borsa board
public class RateItem {
    public String arabicName = "";
    public String englishName = "";
    public int isClosed = 0;
    /**
     * Keyed "last" and "previous" by RatesAdapter. A missing key reads as 0 there.
     */
    public HashMap<String, Double> sellPrices = new HashMap<>();
    public HashMap<String, Double> buyPrices = new HashMap<>();
    private String name = "";

    /**
     * Never null, which the offline check in RatesLoadTask relies on when calling
     * equalsIgnoreCase.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
