/*
 * Edit field that turns text edits into synthetic key down and up pairs on the game activity's
 * GameInputProcessor, with key code -1 and the character as the Unicode code. Done or Enter sends
 * code 13 instead of changing text. SetTextString replaces the text with the watcher detached, so
 * programmatic changes send no keys. The input connection asks for a plain text keyboard without
 * suggestions or a full-screen editor.
 */
package com.quanevo.bfg.placeholder.input;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.quanevo.bfg.placeholder.GameActivity;

public class GameInputView extends AppCompatEditText {
    TextWatcher textWatcher;
    InputConnection ic;

    public GameInputView(Context context) {

        super(context);
        setFocusableInTouchMode(true);
        setFocusable(true);


        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // GameActivity.getGameActivity() must not be null whenever the text changes.
                final GameActivity mainActivity = GameActivity.getGameActivity();
                // Each of the before replaced characters is taken back with a backspace, code 8,
                // then the count new ones are sent; typing "x" gives before 0 and count 1 and sends
                // 'x' down and up.
                for (int i = 0; i < before; i++) {
                    mainActivity.mView.m_GameInputProcessor.onKeyEvent(GameInputProcessor.EEventTypeKeyDown, 8, -1);
                    mainActivity.mView.m_GameInputProcessor.onKeyEvent(GameInputProcessor.EEventTypeKeyUp, 8, -1);
                }
                for (int i = 0; i < count; i++) {
                    // The new characters sit at start + i in the changed text.
                    final char E = s.charAt(start + i);
                    final char ch = (char) Integer.parseInt(String.format("\\u%04x", (int) E).substring(2), 16);
                    mainActivity.mView.m_GameInputProcessor.onKeyEvent(GameInputProcessor.EEventTypeKeyDown, ch, -1);
                    mainActivity.mView.m_GameInputProcessor.onKeyEvent(GameInputProcessor.EEventTypeKeyUp, ch, -1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        addTextChangedListener(textWatcher);

        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions can arrive with a null event, so the Enter check tests for null
                // first; only key down counts, so a key press sends 13 once.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    final GameActivity mainActivity = GameActivity.getGameActivity();
                    mainActivity.mView.m_GameInputProcessor.onKeyEvent(GameInputProcessor.EEventTypeKeyDown, 13, -1);
                    mainActivity.mView.m_GameInputProcessor.onKeyEvent(GameInputProcessor.EEventTypeKeyUp, 13, -1);
                    // Returning true consumes the action, so the field's default Done handling
                    // does not run.
                    return true;
                }
                return false;
            }
        });
    }

    public void SetTextString(String text) {
        // With the watcher detached, setText sends no backspaces or characters; text must not be
        // null because its length is read.
        removeTextChangedListener(textWatcher);
        setText(text);
        // Puts the cursor after the last character.
        setSelection(text.length());
        addTextChangedListener(textWatcher);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        return super.onKeyPreIme(keyCode, event);
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A new connection is created for each request and kept in ic.
        ic = new GameInputConnection(this, false);
        // The visible password variation with no suggestions keeps the keyboard from offering
        // completions, so text changes come from typed characters.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // These flags stop the keyboard from replacing the game screen with a full-screen extract
        // editor in landscape.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN |
                EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        return ic;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true lets the soft keyboard attach to this view.
        return true;
    }

}
