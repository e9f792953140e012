/*
 * Registers the SesPlugin bridge plugin before the base activity's startup, so it is included when
 * the bridge initializes.
 */
package com.brarilor.radyo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SesPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
