/*
 * Drives the game's native engine from the GL render thread: the surface callbacks pass the
 * surface size to GameCoreLib, and each onDrawFrame first retries start-up and then runs one
 * frame. The readiness flags are set from outside through the setters and on*Ready methods, and
 * native start-up waits for all of them. Both processors must be set before the GL thread calls
 * back, because every callback uses the input processor without a null check. Each native call
 * here runs between lockForceInput and unlockForceInput on the input processor.
 */
package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.PowerManager;
import android.util.Log;

import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.bfg.placeholder.input.GameInputProcessor;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameViewRender implements GLSurfaceView.Renderer {

	private GameInputProcessor m_GameInputProcessor;
	private GameNativeMsgProcessor m_GameNativeMsgProcessor;
	
	/**
	 * One-way readiness flags. The only code that clears one is setGameResourcesReady(false), and
	 * nothing clears m_bNativeInited once initHge has succeeded.
	 */
	private boolean m_bResourcesReady = false;
	private boolean m_bSurfaceReady = false;
	private boolean m_bNativeInited = false;
	private boolean m_bPermissionReady = false;
	private boolean m_bMoreGamesShown = false;
	private boolean m_bAnalyticsReady = false;
	
	/**
	 * Last known surface size. onSurfaceCreated reads it from the view, because that callback gets
	 * no size, and onSurfaceChanged overwrites it.
	 */
	private int m_nSurfaceWidth = 0;
	private int m_nSurfaceHeight = 0;
	
	public GameViewRender() {}
	
	public void SetGameViewInputProcessor(GameInputProcessor gip){
		this.m_GameInputProcessor = gip;
	}
	
	public void SetGameNativeMsgProcessor(GameNativeMsgProcessor gmp){
		this.m_GameNativeMsgProcessor = gmp;
	}
	
	public void onAnalyticsReady()
	{
		m_bAnalyticsReady = true;
	}
	
	public void setGameResourcesReady(boolean bReady){
		this.m_bResourcesReady = bReady;
	}

	public void onPermissionReady(){
		m_bPermissionReady = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d("GameViewRender", "onSurfaceCreated");
		m_GameInputProcessor.lockForceInput();
    	m_nSurfaceWidth = GameActivity.getGameActivity().mView.getWidth();
		m_nSurfaceHeight = GameActivity.getGameActivity().mView.getHeight();
		GameCoreLib.callOnSurfaceCreated(m_nSurfaceWidth, m_nSurfaceHeight);
		m_GameInputProcessor.unlockForceInput();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int nWidth, int nHeight) {
		m_GameInputProcessor.lockForceInput();
		// Only this callback marks the surface ready, so native start-up cannot begin before the
		// first size change arrives.
		m_bSurfaceReady = true;
		m_nSurfaceWidth = nWidth;
		m_nSurfaceHeight = nHeight;
		GameCoreLib.callOnSurfaceChanged(nWidth, nHeight);
		m_GameInputProcessor.unlockForceInput();
	}
	
	public boolean isInteractive(){
		PowerManager pm = (PowerManager) App.getApp().getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if(pm.isInteractive()){ 
            return true;
        } else { 
            return false;
        } 
	}
	
	/**
	 * Runs every frame. Analytics start-up is tried again each frame until AnalyticsWrapper
	 * reports it inited. Native start-up needs all four flags plus an interactive screen, and it
	 * returns early while the libraries are not loaded, so a later frame tries again. getPurchases
	 * runs right after initNative whatever it returned: if initHge fails, the flag stays false and
	 * the next frame repeats both calls.
	 */
	private void checkForNativeInit(){
		if(m_bAnalyticsReady && !AnalyticsWrapper.isInited())
		{
			App.getApp().initAnalyticsSystem(GameActivity.getGameActivity());
			App.getApp().initROI360System();
		}
		if(!m_bNativeInited && m_bResourcesReady && m_bSurfaceReady && m_bPermissionReady && isInteractive()){
			if(!GameCoreLib.areLibrariesLoaded()) return;
			initNative();
			GameActivity.getGameActivity().m_BillingService.getPurchases();
		}
	}
	
	private void initNative(){
		m_GameInputProcessor.lockForceInput();
		// A return of zero counts as success. Any other value leaves m_bNativeInited false, so the
		// next frame calls initHge again.
		if(GameCoreLib.initHge() == 0){
			m_bNativeInited = true;
		}
		m_GameInputProcessor.unlockForceInput();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
        // The outer catch covers an exception thrown by lockForceInput itself. The inner finally
        // makes sure the lock is released after any failure in the frame work.
        try {
            m_GameInputProcessor.lockForceInput();
            try {
                checkForNativeInit();
                if(m_bNativeInited){
                    // Even after native start-up, no input, messages or rendering happen until
                    // setFlagMoreGamesShown has been called.
                    if(m_bMoreGamesShown){
                        m_GameInputProcessor.processInputEvents();
                        m_GameNativeMsgProcessor.processMessages();
                        GameCoreLib.render();
                    }
                }
            } catch (Exception e) {
                Log.e("App", "Exception: " + Log.getStackTraceString(e));
            } finally {
                m_GameInputProcessor.unlockForceInput();
            }
        } catch(Exception e){
            Log.e("App","Exception: " + Log.getStackTraceString(e));
        }
	}

	public void setFlagMoreGamesShown() {
		m_bMoreGamesShown = true;
	}
}
