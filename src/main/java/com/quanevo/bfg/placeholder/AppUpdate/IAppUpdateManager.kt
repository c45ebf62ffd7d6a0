/*
 * Defines the operations a store update backend provides, plus a shared retry prompt. The prompt
 * is an indefinite snackbar on the game activity's root view. Its OK action closes every activity
 * in the task and ends the process, so the user must relaunch the game.
 */
package com.quanevo.bfg.placeholder.AppUpdate

import android.view.View
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.cc5.R
import com.google.android.material.snackbar.Snackbar

interface IAppUpdateManager {

    fun popupSnackbarForRetryUpdate() {
        val view = GameActivity.getGameActivity().findViewById<View>(android.R.id.content).rootView

        val snackbar = Snackbar.make(
            view,
            R.string.update_failed_message,
            Snackbar.LENGTH_INDEFINITE
        )

        snackbar.setAction(R.string.ok) {
            GameActivity.getGameActivity().finishAffinity()
            System.exit(0)
        }
        snackbar.setActionTextColor(
            GameActivity.getGameActivity().resources.getColor(R.color.browser_actions_text_color)
        )
        snackbar.show()
    }

    fun popupSnackbarForCompleteUpdate()
    fun startUpdate()
    fun isUpdateAvaliable() : Boolean
    fun getAvaliableVersionCode() : String
}
