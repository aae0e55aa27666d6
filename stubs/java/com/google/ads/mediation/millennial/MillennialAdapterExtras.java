// Stand-in for the Millennial mediation adapter's extras: empty.
package com.google.ads.mediation.millennial;

import com.google.android.gms.ads.mediation.NetworkExtras;

public class MillennialAdapterExtras implements NetworkExtras {
}
