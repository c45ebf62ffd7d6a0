/*
 * Shows a screen after an in-app update is declined, inflated against the game activity's context,
 * with buttons to quit the game or to try the update again.
 */
package com.quanevo.bfg.placeholder.AppUpdate;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;

public class InAppUpdateActivity extends AppCompatActivity {
    private View theLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theLayout = View.inflate(GameActivity.getGameActivity(), R.layout.in_app_update_cancel, null);
        setContentView(theLayout);
        Button btnCancel = findViewById(R.id.button_ok);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the game activity and the activities below it in its task that share
                // its affinity, then System.exit ends the process.
                GameActivity.getGameActivity().finishAffinity();
                System.exit(0);
            }
        });

        Button btnAgain = findViewById(R.id.button_again);
        btnAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The literal test always holds, so each press restarts the update through the
                // game's update manager before this screen closes.
                if("googleFreeToPlay".contains("google")) {
                    GameActivity.getGameActivity().getUpdateManager().startUpdate();
                }
                finish();
            }
        });
    }
}
