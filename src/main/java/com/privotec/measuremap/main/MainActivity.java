/*
 * Main screen as BaseMainActivity, with the buy dialog made a no-op.
 */
package com.privotec.measuremap.main;

public class MainActivity extends BaseMainActivity {

    @Override
    protected void showBuyMeasureMapDialog() {

    }

}
