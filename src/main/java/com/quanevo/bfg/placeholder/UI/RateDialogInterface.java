package com.quanevo.bfg.placeholder.UI;

/** A rate dialog that can start itself over the game activity. */
public interface RateDialogInterface {
    void startRateDialog();
}
