package com.quanevo.analytics;

import com.quanevo.stubs.roi360.Roi360Tracker;

/** Hands ad revenue to the ROI360 tracker (App.roiBuilderAds). */
public class RoiAdsRevenue {
    public void sendRevenue(AdsDataModel ad) {
        Roi360Tracker.trackAdRevenue(ad.getPlatform(), ad.getNetwork(), ad.getFormat(), ad.getAdUnitId(),
                ad.getRevenue(), ad.getCurrency());
    }
}
