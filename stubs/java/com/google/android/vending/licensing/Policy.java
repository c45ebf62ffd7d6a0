// Stand-in for com.google.android.vending.licensing.Policy (Play licensing library).
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100, NOT_LICENSED = 0x0231, RETRY = 0x0123;

    void processServerResponse(int response);

    boolean allowAccess();
}
