/*
 * Coin and money codes; Rates keys per-hash prices by coin and converts them to BTC or USD.
 */
package com.selmero.common.model;

public enum Currency {
    XMR,
    ETH,
    BTC,
    USD
}
