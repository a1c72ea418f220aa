// Stand-in for AdMob's AdapterStatus: an adapter that is ready.
package com.google.android.gms.ads.initialization;

public class AdapterStatus {
}
