/*
 * Runs the rate-the-app prompt as its own activity. Each fresh showing raises the rate count in
 * the game activity's shared rate manager. Each of the three buttons sends an analytics event with
 * its answer and then closes the prompt; yes also calls the game's rateApp, and never raises a
 * separate never count. startRateDialog launches this class from the game activity's context.
 */
package com.quanevo.bfg.placeholder.UI;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.analytics.AppAnalytics.Events.RatingEvent;
import com.quanevo.analytics.AppAnalytics.Events.RatingFirstTimeEvent;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;
import com.safedk.android.utils.Logger;

public class RateAppDialog extends AppCompatActivity implements RateDialogInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final GameActivity gameActivity = GameActivity.getGameActivity();
        setContentView(R.layout.rate_dialog);
        TextView question = findViewById(R.id.rate_dialogText);
        question.setText(R.string.rate_my_app_dialog_title_label);

        // Counted in onCreate, before any button is pressed, so the first showing sees a count of
        // 1. An activity recreated from saved state (a rotation) is the same showing.
        if (savedInstanceState == null) GameActivity.m_rateManager.increaseRateCount();

        Button ok = findViewById(R.id.rate_dialog_btn_ok);
        Button cancel = findViewById(R.id.rate_dialog_btn_cancel);
        Button never = findViewById(R.id.rate_dialog_btn_dont_ask);

        ok.setOnClickListener(v1 -> {
            sendRateEvent(RatingEvent.EVENT_PARAM_RATE_YES);
            gameActivity.rateApp();
            finish();
        });
        cancel.setOnClickListener(v1 -> {
            sendRateEvent(RatingEvent.EVENT_PARAM_RATE_NO);
            finish();
        });
        never.setOnClickListener(v1 -> {
            sendRateEvent(RatingEvent.EVENT_PARAM_RATE_NEVER);
            GameActivity.m_rateManager.increaseNeverRateDialogCount();
            finish();
        });
    }

    /**
     * Because onCreate has already raised the count, a count of exactly 1 marks the first showing
     * and sends the first-time event; on the third showing the count is 3, so a plain RatingEvent
     * is sent.
     */
    private void sendRateEvent(String answer){
        if(GameActivity.m_rateManager.getRateCount() == 1){
            new RatingFirstTimeEvent(GameActivity.getGameActivity(), answer).sendEvent();
        }else{
            new RatingEvent(GameActivity.getGameActivity(), answer).sendEvent();
        }
    }

    @Override
    public void startRateDialog() {
        // The intent targets this.getClass() with the game activity as context, so calling this on
        // any instance opens a new RateAppDialog above the game.
        Intent rateDialogIntent = new Intent(GameActivity.getGameActivity(), this.getClass());
        safedk_GameActivity_startActivity(GameActivity.getGameActivity(), rateDialogIntent);
    }

    /**
     * Logs the call, ignores a null intent, and otherwise starts the activity from the given game
     * activity.
     */
    public static void safedk_GameActivity_startActivity(GameActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/quanevo/bfg/placeholder/GameActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }
}
