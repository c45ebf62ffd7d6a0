/*
 * Builds Android intents for the native actions a platform screen asks for and starts them through
 * a chooser on an activity result launcher. performNativeAction picks the intent's action, extras
 * and flags from the action type, reading the file URI, MIME type, text, file name, language and
 * target package from the navigation data's intentData. When a target package is given,
 * hasMatchingActivity must find a resolving activity in it first; otherwise
 * onPackageNonFoundCallback runs and nothing launches. launchIntent puts a ResultCallbackAdapter
 * around a NavigationResultCallback on the holder before launching, so the result reaches
 * onFragmentResult with the same navigation data.
 */
package com.zoho.desk.platform.sdk.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognizerIntent
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPNativeAction.ZPNativeActionType
import com.zoho.desk.platform.sdk.ActivityResultLauncherHolder
import com.zoho.desk.platform.sdk.ResultCallbackAdapter
import com.zoho.desk.platform.sdk.util.logError

/**
 * appId is used only to tag the errors this class logs.
 */
internal class NativeActionNavigator(@JvmField val appId: String) {

    /**
     * A missing intentData launches nothing for the actions that read it. An exception while
     * building or launching is logged and launches nothing.
     */
    fun performNativeAction(context: Context,
                            actionType: ZPNativeActionType,
                            activityResultLauncherHolder: ActivityResultLauncherHolder?,
                            onFragmentResult: (requestCode: String, result: Bundle) -> Unit,
                            zpPlatformNavigationData: ZPlatformNavigationData
    ) {

        // The try covers both building and launching, so any Exception from either ends up in the
        // single log call below, tagged with the action type.
        try {
            // Each call starts from an empty Intent, and only the branch for actionType fills it.
            val intent = Intent()
            when (actionType) {
                ZPNativeActionType.share -> {
                    // Share sends the file as EXTRA_STREAM unless isActionView is set or there is
                    // no file URI, in which case it falls back to ACTION_VIEW with the URI as
                    // data.
                    zpPlatformNavigationData.intentData?.apply {
                        var isSend = false
                        if (isActionView.not()) {
                            intent.action = Intent.ACTION_SEND
                            // Intent.putExtra returns the intent itself, so the second check
                            // always passes and isSend depends only on the URI being non-null.
                            if (nativeActionFileURI != null && intent.putExtra(Intent.EXTRA_STREAM, nativeActionFileURI) != null) {
                                isSend = true
                            }
                        }

                        // Example: isActionView false and the URI null leaves isSend false, so the
                        // action becomes ACTION_VIEW with no data, and only the type and text can
                        // still be set.
                        if (isSend.not()) {
                            intent.action = Intent.ACTION_VIEW
                            nativeActionFileURI?.let {
                                intent.data = it
                            }
                        }

                        // Data and type are set together, so the type keeps the data URI.
                        nativeActionFileType?.let {
                            intent.setDataAndType(intent.data, it)
                        }

                        nativeActionText?.let {
                            intent.putExtra(Intent.EXTRA_TEXT, it)
                        }

                        // The package is set on the intent before the query, so
                        // queryIntentActivities only reports activities from that package.
                        nativeActionPackageName?.let {
                            intent.`package` = it
                            if (!hasMatchingActivity(intent, context, it)) {
                                // The return exits performNativeAction itself, because apply and
                                // let are inline, so launchIntent is skipped.
                                onPackageNonFoundCallback.invoke()
                                return
                            }
                        }



                        launchIntent(activityResultLauncherHolder, intent, zpPlatformNavigationData, onFragmentResult)
                    }
                }
                // The document writer needs nativeActionName as the suggested title, and without
                // it only an error is logged. nativeActionFileType may be null, which leaves the
                // type unset.
                ZPNativeActionType.documentWriter -> {
                    zpPlatformNavigationData.intentData?.apply {
                        nativeActionName?.let {
                            intent.apply {
                                action = Intent.ACTION_CREATE_DOCUMENT
                                addCategory(Intent.CATEGORY_OPENABLE)
                                type = nativeActionFileType
                                putExtra(Intent.EXTRA_TITLE, it)

                            }

                            nativeActionPackageName?.let {
                                intent.`package` = it
                                if (!hasMatchingActivity(intent, context, it)) {
                                    onPackageNonFoundCallback.invoke()
                                    return
                                }
                            }


                            launchIntent(activityResultLauncherHolder, intent, zpPlatformNavigationData, onFragmentResult)
                        } ?: run {
                            logError(
                                appId, "There is no file name for the document writer action perform"
                            )
                        }
                    }
                }
                // Both pickers ignore intentData and allow several items to be picked, differing
                // only in MIME type.
                ZPNativeActionType.imagePicker, ZPNativeActionType.documentPicker -> {
                    intent.apply {
                        type = if (actionType == ZPNativeActionType.imagePicker) {
                            "image/*"
                        } else {
                            "*/*"
                        }
                        action = Intent.ACTION_GET_CONTENT
                        addCategory(Intent.CATEGORY_OPENABLE)
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    launchIntent(activityResultLauncherHolder, intent, zpPlatformNavigationData, onFragmentResult)
                }

                ZPNativeActionType.cameraPicker -> {
                    zpPlatformNavigationData.intentData?.apply {
                        // The camera writes the photo to nativeActionFileURI, so without a URI
                        // nothing launches and an error is logged.
                        nativeActionFileURI?.let {
                            intent.apply {
                                action = MediaStore.ACTION_IMAGE_CAPTURE
                                putExtra(MediaStore.EXTRA_OUTPUT, it)
                            }

                            nativeActionPackageName?.let {
                                intent.`package` = it
                                if (!hasMatchingActivity(intent, context, it)) {
                                    onPackageNonFoundCallback.invoke()
                                    return
                                }
                            }
                            launchIntent(activityResultLauncherHolder, intent, zpPlatformNavigationData, onFragmentResult)
                        } ?: run {
                            logError(appId, "There is no file uri for the camera picker action perform")
                        }
                    }
                }
                ZPNativeActionType.videoPicker -> {
                    intent.apply {
                        action = MediaStore.ACTION_VIDEO_CAPTURE
                        // MediaStore treats quality 1 as high quality, and this branch needs no
                        // intentData.
                        putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                    }

                    launchIntent(activityResultLauncherHolder, intent, zpPlatformNavigationData, onFragmentResult)
                }
                ZPNativeActionType.appSetting -> {
                    intent.apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // The details page is always the calling app's own, since its URI is built
                        // from context.packageName.
                        data = Uri.fromParts(
                            "package", context.packageName, null
                        )
                        // Assigning flags replaces any existing ones rather than adding to them.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }

                    launchIntent(activityResultLauncherHolder, intent, zpPlatformNavigationData, onFragmentResult)
                }
                ZPNativeActionType.gpsSetting -> {
                    intent.apply {
                        action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    launchIntent(activityResultLauncherHolder, intent, zpPlatformNavigationData, onFragmentResult)
                }
                ZPNativeActionType.speechRecognizer -> {
                    intent.apply {
                        action = RecognizerIntent.ACTION_RECOGNIZE_SPEECH
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        // Free-form language model with one result, and EXTRA_LANGUAGE is added
                        // only when intentData carries a language.
                        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                    }

                    zpPlatformNavigationData.intentData?.apply {
                        nativeActionLanguage?.let {
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, it)
                        }
                    }

                    launchIntent(activityResultLauncherHolder, intent, zpPlatformNavigationData, onFragmentResult)
                }
                // Preview requires a file URI and grants the viewer read permission on it.
                ZPNativeActionType.documentPreview -> {
                    zpPlatformNavigationData.intentData?.apply {
                        nativeActionFileURI?.let {

                            intent.apply {
                                // A null nativeActionFileType leaves the intent with data but no
                                // type.
                                setDataAndType(it, nativeActionFileType)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                action = Intent.ACTION_VIEW
                            }

                            nativeActionPackageName?.let {
                                intent.`package` = it
                                if (!hasMatchingActivity(intent, context, it)) {
                                    onPackageNonFoundCallback.invoke()
                                    return
                                }
                            }
                            launchIntent(activityResultLauncherHolder, intent, zpPlatformNavigationData, onFragmentResult)
                        } ?: run {
                            logError(
                                appId, "There is no file uri for the document preview action perform"
                            )
                        }
                    }
                }
                else -> launchIntent(activityResultLauncherHolder, intent, zpPlatformNavigationData, onFragmentResult)
            }
        } catch (e: Exception) {
            // The message holds the action type and the exception's string form, but not its stack
            // trace.
            logError(appId, "Native action $actionType failed: $e")
        }
    }

    companion object {

        /**
         * Nothing launches and nothing is logged when activityResultLauncherHolder is null.
         */
        fun launchIntent(
            activityResultLauncherHolder: ActivityResultLauncherHolder?,
            intent: Intent,
            zpPlatformNavigationData: ZPlatformNavigationData,
            onFragmentResult: (String, Bundle) -> Unit

        ) {
            activityResultLauncherHolder?.let {
                // Every intent goes through the system chooser, and the null title leaves the
                // title to the system.
                val chooser = Intent.createChooser(intent, null)
                // The holder keeps a single callback, so each launch replaces it and only the
                // latest launch's navigation data receives a result.
                it.callback = ResultCallbackAdapter(NavigationResultCallback(onFragmentResult, zpPlatformNavigationData))
                it.launcher.launch(chooser)
            }
        }

        // True if some activity resolving the intent lives in a package whose name starts with packageName.
        fun hasMatchingActivity(intent: Intent, context: Context, packageName: String): Boolean {
            // Flags 0 means no extra match filtering.
            val packages = context.packageManager.queryIntentActivities(intent, 0)

            for (pkg in packages) {
                // Compared as given, like the intent's package. As a prefix test, "com.foo" also
                // matches "com.foobar".
                if (pkg.activityInfo.packageName.startsWith(packageName)) {
                    // The first matching activity ends the search.
                    return true
                }
            }
            // No resolving activities, or none in a matching package, gives false.
            return false
        }
    }
}
