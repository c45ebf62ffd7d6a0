/*
 * Loads Remote Config defaults, fetches and activates remote values, then sends one analytics
 * event for each key containing "MMQHO" before calling the caller's completion callback. The other
 * public methods read the currently active values, either one key at a time or as the filtered
 * "MMQHO" set.
 */
package com.quanevo.abtests

import android.app.Activity
import android.util.Log
import com.quanevo.analytics.AppAnalytics.EventInterpreter
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.InstallationTokenResult
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.ktx.remoteConfig
import org.json.JSONObject

class abtestsClass
{
    companion object staticFields
    {
        // Evaluated inside the companion object, so javaClass is the companion's class and the tag
        // is "staticFields".
        private val TAG                 = javaClass.simpleName
        private val m_abTestValueEvent  = "AB_TEST_VALUE"

        fun getTAG  (): String
        {
            return TAG
        }

        fun initClass(_activity: Activity, onComplete: () -> Unit)
        {
            val remoteConfig = Firebase.remoteConfig

            remoteConfig.setDefaultsAsync(R.xml.abtests_defaults)

            // The listener runs whether the fetch succeeded or failed, so events are sent and
            // onComplete is called in both cases; after a failure, the events carry whatever
            // values are already active.
            remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->

                Log.d(TAG, "remoteConfig activated")

                sendABTestValues(_activity)

                Log.d(TAG, if (task.isSuccessful) "remoteConfig fetch complete" else "remoteConfig fetch failed")

                onComplete()
            }
        }

        private fun minimumFetchIntervalZero(builder: FirebaseRemoteConfigSettings.Builder) {
            builder.minimumFetchIntervalInSeconds = 0
        }
        private fun logInstallationToken(task: Task<InstallationTokenResult>) {
            if (task.isSuccessful) {
                val result: InstallationTokenResult? = task.result
                Log.d("Installations", "Firebase Android installation token obtained: ${result != null}")
            } else {
                Log.e("Installations", "Unable to get installation token")
            }
        }
        @JvmStatic
        fun getValue(_key : String): String
        {
            return Firebase.remoteConfig.getString(_key)
        }

        @JvmStatic
        fun getValues(): HashMap<String, String>
        {
            val values = HashMap<String, String>()

            val all = Firebase.remoteConfig.all

            //  filter MMQHO values
            for( info in all)
            {
                val key = info.key

                // Case-sensitive substring match, so "MMQHO" may appear anywhere in the key.
                if( key.contains ("MMQHO"))
                    // The name and the value are packed into the map key, with a constant "1" as
                    // the map value; for example, key "MMQHO_x" with value "b" gives the entry
                    // "MMQHO_x:b" → "1".
                    values[ key + ':' + getValue(key) ] = "1"
            }

            return values
        }

        private fun sendABTestValues(_activity: Activity)
        {
            val all = Firebase.remoteConfig.all

            //  filter MMQHO values
            for( info in all)
            {
                val key = info.key

                if( key.contains ("MMQHO"))
                {
                    val values = mapOf<String, String>(key to getValue(key))

                    // Each event's payload is a single-pair JSON object such as {"MMQHO_x":"b"}.
                    val test_info = JSONObject(values).toString()

                    EventInterpreter.sendAnalyticsJson( _activity, m_abTestValueEvent, test_info)
                }
            }
        }
    }
}
