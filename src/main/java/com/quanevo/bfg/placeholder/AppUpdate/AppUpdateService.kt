/*
 * Picks the update backend for the current store and forwards the game's update queries and
 * activity lifecycle calls to it. Only the Google Play branch assigns the two fields, and both
 * point at one InAppUpdateManager, so lifecycle calls and update requests reach the same object.
 */
package com.quanevo.bfg.placeholder.AppUpdate

import android.app.Application
import android.content.Intent
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.StorePlatform

class AppUpdateService(application: Application, quanevoGameActivity: GameActivity) {

    private lateinit var appUpdateManager: IAppUpdateManager
    private lateinit var appUpdateActivityEvents: IAppUpdateActivityEvents

    init {
        when (StorePlatform.getStorePlatformType()) {
            StorePlatform.StorePlatformType.GOOGLE_PLAY -> {
                appUpdateManager =
                    InAppUpdateManager(application, quanevoGameActivity)
                appUpdateActivityEvents = appUpdateManager as InAppUpdateManager
            }
            else -> {
            }
        }
    }

    /**
     * Returns the flag cached by the backend's asynchronous check, so it reads false until that
     * check succeeds.
     */
    fun isUpdateAvaliable() : Boolean {
        return appUpdateManager.isUpdateAvaliable()
    }

    fun getAvaliableVersionCode() : String {
        return appUpdateManager.getAvaliableVersionCode()
    }

    fun startUpdate()
    {
        appUpdateManager.startUpdate();
    }

    fun onStart(){

        appUpdateActivityEvents.onStart()
    }

    fun onResume(){
        appUpdateActivityEvents.onResume()
    }

    fun onDestroy(){
        appUpdateActivityEvents.onDestroy()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        appUpdateActivityEvents.onActivityResult(requestCode, resultCode, data)
    }

}
