// Stand-in for the ad network's mediation extras type: a marker that AdRequest.Builder takes.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
