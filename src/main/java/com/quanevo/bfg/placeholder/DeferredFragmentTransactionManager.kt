package com.quanevo.bfg.placeholder

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.quanevo.bfg.placeholder.billing.ActivityObserver

/**
 * A manager that defers Fragment transactions (FragmentManager) until the Activity is resumed.
 *
 * <p>This avoids state loss exceptions caused by Fragment transactions occurring when the
 * Activity is not in a resumed state (e.g. during onPause or onStop).</p>
 *
 * <p>Usage: Pass the FragmentManager when creating the manager and register it as an observer
 * of the Activity. Use the commit() method with a lambda function. If
 * the Activity is resumed, the transaction is executed immediately.
 * Otherwise, it is queued and executed in onResume.</p>
 *
 * @param fragmentManager The FragmentManager on which all transactions should be executed.
 */
class DeferredFragmentTransactionManager(private val fragmentManager: FragmentManager) : ActivityObserver() {

    /**
     * When set to true the transactions will be executed immediately.
     */
    private var isResumed = false

    /**
     * Holds pending transactions that were commit before the Activity was resumed.
     */
    private val pendingTransactions: MutableList<() -> Unit> = mutableListOf()

    /**
     * Called when the Activity is resumed. Executes all pending queued transactions.
     */
    override fun onResume() {
        // The flag is set before draining. A postCommit that calls commit then runs at once
        // instead of adding to the list while it is being iterated.
        isResumed = true
        applyPendingTransactions()
    }

    /**
     * Called when the Activity is paused.
     */
    override fun onPause() {
        // Queueing starts at pause, before the state is saved.
        isResumed = false
    }

    /**
     * Commit a Fragment transaction. If the Activity is resumed, the transaction is executed
     * immediately. If not, it is queued and executed when the Activity is resumed.
     *
     * @param transaction A lambda function that receives a FragmentTransaction to modify.
     * @param postCommit An optional lambda to be executed after the transaction has been committed
     */
    fun commit(transaction: (FragmentTransaction) -> Unit, postCommit: (() -> Unit)? = null) {
        // beginTransaction is deferred until the runnable runs, so a queued transaction is built
        // against the manager's state at resume time.
        val transactionRunnable: () -> Unit = {
            val fragmentTransaction = fragmentManager.beginTransaction()
            transaction(fragmentTransaction)
            fragmentTransaction.commit()

            postCommit?.invoke()
        }

        if (isResumed) {
            // commit() only schedules the transaction, so postCommit may run before the fragment
            // is actually added.
            transactionRunnable() // Apply immediately as it's safe
        } else {
            pendingTransactions.add(transactionRunnable) // Queue it, will be applied on onResume()
        }
    }

    /**
     * Apply all queued transactions and clear the queue.
     */
    private fun applyPendingTransactions() {
        // Queued transactions run in the order they were committed.
        pendingTransactions.forEach { pendingTransaction ->
            pendingTransaction()
        }
        pendingTransactions.clear()
    }
}
