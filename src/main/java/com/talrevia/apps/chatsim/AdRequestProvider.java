/*
 * Builds a Google Mobile Ads request that carries default extras objects for the Millennial and
 * InMobi mediation adapters, returning a new request on each call.
 */
package com.talrevia.apps.chatsim;

import com.google.ads.mediation.inmobi.InMobiAdapterExtras;
import com.google.ads.mediation.millennial.MillennialAdapterExtras;
import com.google.android.gms.ads.AdRequest;

public class AdRequestProvider {
    public static AdRequest createAdRequest() {
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        MillennialAdapterExtras millExt = new MillennialAdapterExtras();
        adBuilder.addNetworkExtras(millExt);
        InMobiAdapterExtras adEx = new InMobiAdapterExtras();
        adBuilder.addNetworkExtras(adEx);
        AdRequest adRequest = adBuilder.build();
        return adRequest;
    }
}
