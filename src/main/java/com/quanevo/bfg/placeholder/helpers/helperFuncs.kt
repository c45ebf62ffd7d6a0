package com.quanevo.bfg.placeholder.helpers

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.quanevo.bfg.placeholder.App

class helperFuncs {
    companion object staticFields {
        /** Shows a long toast on the UI thread; callable from any thread. */
        fun showLongToast(text: String) {
            Handler(Looper.getMainLooper()).post {
                App.getApp()?.let { Toast.makeText(it, text, Toast.LENGTH_LONG).show() }
            }
        }
    }
}
