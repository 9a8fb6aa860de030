package com.syrino.android.presenters.utils

import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import timber.log.Timber

/**
 * Starts all its tasks at once and calls onComplete when every one has finished. The first failure
 * of a required task calls onError instead (once); a task that is not required only logs its
 * failure and counts as finished.
 */
class ParallelExecutor
{
    class ParallelTask(val name: String,
                       val isRequired: Boolean,
                       val task: MNBiConsumer<MNAction, MNConsumer<CommandError>>)

    private val tasks = mutableListOf<ParallelTask>()

    val isNotEmpty: Boolean get() = tasks.isNotEmpty()

    fun addTask(task: ParallelTask)
    {
        tasks.add(task)
    }

    @JvmOverloads
    fun execute(onComplete: MNAction, onError: MNConsumer<CommandError>? = null)
    {
        var remaining = tasks.size
        var failed = false

        if (remaining == 0)
        {
            MNCallback.safeInvoke(onComplete)
            return
        }

        for (task in tasks.toList())
        {
            var done = false
            val finish = {
                done = true
                remaining--
                if (remaining == 0 && !failed) MNCallback.safeInvoke(onComplete)
            }
            task.task.accept(MNAction { if (!done) finish() }, MNConsumer { error ->
                if (!done)
                {
                    Timber.w("Parallel Task Failed: ${task.name}: ${error?.message}")
                    if (task.isRequired)
                    {
                        done = true
                        if (!failed)
                        {
                            failed = true
                            MNCallback.safeInvoke(onError, error)
                        }
                    }
                    else finish()
                }
            })
        }
    }
}
