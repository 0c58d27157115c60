// Stand-in for the in-app billing helper: the user's purchases, of which this stand-in knows none.
package com.privotec.measuremap.inapppurchase;

public class Inventory {
    Inventory() {
    }

    /** No purchase is ever owned here. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
