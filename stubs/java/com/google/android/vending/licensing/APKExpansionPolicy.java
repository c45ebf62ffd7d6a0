// Stand-in for com.google.android.vending.licensing.APKExpansionPolicy (Play licensing library):
// allows access only after a LICENSED answer; the expansion file URLs would come with it.
package com.google.android.vending.licensing;

public class APKExpansionPolicy implements Policy {
    private int lastResponse = RETRY;
    private int urlCount;

    @Override
    public void processServerResponse(int response) {
        lastResponse = response;
        if (response != LICENSED) urlCount = 0;
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }

    public int getExpansionURLCount() {
        return urlCount;
    }
}
