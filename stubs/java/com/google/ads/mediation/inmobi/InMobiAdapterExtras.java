// Stand-in for the InMobi mediation adapter's extras: empty.
package com.google.ads.mediation.inmobi;

import com.google.android.gms.ads.mediation.NetworkExtras;

public class InMobiAdapterExtras implements NetworkExtras {
}
