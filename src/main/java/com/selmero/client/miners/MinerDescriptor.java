/*
 * Identifies one miner by coin, hardware type and optional name, and yields a string id for
 * persisting results. It defines no equals or hashCode, so map keys match only the same instance.
 */
package com.selmero.client.miners;

import com.selmero.common.model.Currency;

public class MinerDescriptor {
    public Currency coin;
    public AbstractMinerExec.MinerType type;
    public String name; // if multiple

    public MinerDescriptor(Currency coin, AbstractMinerExec.MinerType type) {
        this.coin = coin;
        this.type = type;
    }

    public MinerDescriptor withName(String name) {
        this.name = name;
        return this;
    }

    //some id for persisting
    public String getMinerId() {
        // A missing name becomes the word null, so the id of an unnamed descriptor starts with
        // "null/".
        return name + "/" + type + "/" + coin;
    }

    @Override
    public String toString() {
        return (name != null? name: "") + " [" + type + ", " + coin + "]";
    }
}
