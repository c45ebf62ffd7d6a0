package com.quanevo.bfg.placeholder.input;

import android.text.Editable;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.TextView;

import com.quanevo.bfg.placeholder.GameActivity;

/**
 * IME connection of GameInputView. Text goes into the view's own text, whose watcher turns it
 * into key events for the game; a backspace on empty text is sent to the game directly.
 */
public class GameInputConnection extends BaseInputConnection {

    private final View m_Target;

    public GameInputConnection(View target, boolean fullEditor) {
        // A text view keeps the text itself, so the IME edits that text in place (BaseInputConnection's
        // key-event fallback would clear it after each commit).
        super(target, fullEditor || target instanceof TextView);
        m_Target = target;
    }

    @Override
    public Editable getEditable() {
        if (m_Target instanceof TextView) {
            Editable text = ((TextView) m_Target).getEditableText();
            if (text != null) return text;
        }
        return super.getEditable();
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        Editable text = getEditable();
        if (beforeLength > 0 && text != null && text.length() == 0) {
            GameActivity activity = GameActivity.getGameActivity();
            if (activity != null && activity.mView != null) {
                activity.mView.m_GameInputProcessor.onKeyEvent(GameInputProcessor.EEventTypeKeyDown, 8, -1);
                activity.mView.m_GameInputProcessor.onKeyEvent(GameInputProcessor.EEventTypeKeyUp, 8, -1);
            }
            return true;
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}
