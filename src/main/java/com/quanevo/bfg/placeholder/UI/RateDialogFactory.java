package com.quanevo.bfg.placeholder.UI;

import com.quanevo.bfg.placeholder.GameActivity;

/** Opens the rate dialog; may be called from the engine's thread. */
public class RateDialogFactory {

    public void StartRateDialogActivity() {
        GameActivity activity = GameActivity.getGameActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            RateDialogInterface dialog = new RateAppDialog();
            dialog.startRateDialog();
        });
    }
}
