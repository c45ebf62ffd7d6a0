package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.quanevo.bfg.placeholder.input.GameInputProcessor;
import com.quanevo.bfg.placeholder.input.GameInputView;

/**
 * The game's GL surface (inflated from main_activity). It owns the input processor and the
 * renderer, forwards touch and focus to the processor and the readiness flags to the renderer.
 */
public class GameView extends GLSurfaceView {

    public GameInputProcessor m_GameInputProcessor;
    final GameViewRender m_Renderer;
    /** Hidden editor beside this view that takes soft-keyboard text for the game. */
    GameInputView m_InputView;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_GameInputProcessor = new GameInputProcessor();
        m_Renderer = new GameViewRender();
        m_Renderer.SetGameViewInputProcessor(m_GameInputProcessor);
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setRenderer(m_Renderer);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Added after attachment has finished, not while the parent is dispatching it.
        if (m_InputView == null) post(this::addInputView);
    }

    private void addInputView() {
        if (m_InputView != null || !(getParent() instanceof ViewGroup)) return;
        m_InputView = new GameInputView(getContext());
        m_InputView.setAlpha(0f);
        ((ViewGroup) getParent()).addView(m_InputView, new ViewGroup.LayoutParams(1, 1));
        m_InputView.requestFocus();
    }

    public void SetGameNativeMsgProcessor(GameNativeMsgProcessor processor) {
        m_Renderer.SetGameNativeMsgProcessor(processor);
    }

    public void setMoreGamesShownFlag() {
        m_Renderer.setFlagMoreGamesShown();
    }

    public void onAnalyticsReady() {
        m_Renderer.onAnalyticsReady();
    }

    public void setGameResourcesReady(boolean ready) {
        m_Renderer.setGameResourcesReady(ready);
    }

    public void onViewPermissionReady() {
        m_Renderer.onPermissionReady();
    }

    public void onFocusChanged(boolean hasFocus) {
        m_GameInputProcessor.onFocusChanged(hasFocus);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_GameInputProcessor.onTouchEvent(event);
        return true;
    }
}
