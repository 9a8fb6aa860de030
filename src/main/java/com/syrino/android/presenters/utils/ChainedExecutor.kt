package com.syrino.android.presenters.utils

import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import timber.log.Timber

/**
 * Runs its tasks one after another, in the order they were added. The first failure of a required
 * task ends the chain with onError; a task that is not required only logs its failure.
 */
class ChainedExecutor
{
    class ChainedTask(val name: String,
                      val isRequired: Boolean,
                      val task: MNBiConsumer<MNAction, MNConsumer<CommandError>>)

    private val tasks = mutableListOf<ChainedTask>()

    fun addTask(task: ChainedTask)
    {
        tasks.add(task)
    }

    @JvmOverloads
    fun execute(onComplete: MNAction, onError: MNConsumer<CommandError>? = null)
    {
        runFrom(0, onComplete, onError)
    }

    private fun runFrom(index: Int, onComplete: MNAction, onError: MNConsumer<CommandError>?)
    {
        if (index >= tasks.size)
        {
            MNCallback.safeInvoke(onComplete)
            return
        }

        val task = tasks[index]
        var done = false
        Timber.d("Chained Task: ${task.name}")
        task.task.accept(MNAction {
            if (!done)
            {
                done = true
                runFrom(index + 1, onComplete, onError)
            }
        }, MNConsumer { error ->
            if (!done)
            {
                done = true
                Timber.w("Chained Task Failed: ${task.name}: ${error?.message}")
                if (task.isRequired) MNCallback.safeInvoke(onError, error)
                else runFrom(index + 1, onComplete, onError)
            }
        })
    }
}
