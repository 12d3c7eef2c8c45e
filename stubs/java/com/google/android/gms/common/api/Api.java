// Stand-in for Play Services' API handle (Play Services cannot be had here).
package com.google.android.gms.common.api;

public final class Api {
}
