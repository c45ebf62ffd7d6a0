/*
 * Groups two WorkManager Worker subclasses inside a holder class. Each doWork returns
 * Result.success() and does nothing else, so enqueuing either one finishes as successful.
 */
package com.quanevo.bfg.placeholder.resources.playAssetDelivery

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

class PlayAssetDeliveryWorkers {

    /**
     * Neither worker reads its context, parameters or input data beyond passing them to Worker.
     */
    class CheckAssetsWorker(
        appContext: Context,
        workerParams: WorkerParameters)
        : Worker(appContext, workerParams) {

        override fun doWork(): Result {

            try {

                return Result.success()

            } catch (throwable: Throwable) {

                return Result.failure()

            }

        }

    }

    class DownloadAssetsWorker(
        appContext: Context,
        workerParams: WorkerParameters)
        : Worker(appContext, workerParams) {

        override fun doWork(): Result {

            try {

                return Result.success()

            } catch (throwable: Throwable) {

                return Result.failure()

            }

        }

    }

}
