/*
 * Stand-in for Fabric, written from the project's callers. Crash reporting is an outside service:
 * the first with(..) records the kits and later calls keep them.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            // Kits are only kept here and none is started, whereas Fabric initializes each kit it
            // is given.
            singleton = new Fabric(Arrays.asList(kits));
            Log.i("Fabric", "Initialized with " + singleton.kits.size() + " kit(s)");
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
