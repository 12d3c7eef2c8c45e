// Stand-in for Play Services app indexing (Play Services cannot be had here).
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {
    public static final Api API = new Api();
}
