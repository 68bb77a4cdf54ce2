/*
 * Stand-in for Google Play services' MapsInitializer, written from the project's callers: the map
 * stand-ins need no set-up.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
