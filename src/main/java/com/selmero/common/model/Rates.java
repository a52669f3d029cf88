package com.selmero.common.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * Exchange rates from the server: BTC paid per hash of each coin, and USD per BTC.
 */
public class Rates {
    public Map<Currency, Double> btcPerHash = new EnumMap<>(Currency.class);
    public double usdPerBtc;

    /**
     * The value of one hash of coin in currency (BTC or USD).
     */
    public double hashCost(Currency coin, Currency currency) {
        double btc = btcPerHash.getOrDefault(coin, 0d);
        if (currency == Currency.BTC) {
            return btc;
        }
        if (currency == Currency.USD) {
            return btc * usdPerBtc;
        }
        throw new IllegalArgumentException("No rate for " + currency);
    }
}
