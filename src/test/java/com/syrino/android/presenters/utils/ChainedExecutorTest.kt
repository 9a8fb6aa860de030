/*
 * Checks ChainedExecutor, which runs the tasks it was given one after another. Each task reports
 * through onDone or onError, and the chain ends in either the completion action or the error
 * consumer. A required task that fails stops the chain and passes on its error, while a failure in
 * a task that is not required lets the next task run.
 */
package com.syrino.android.presenters.utils

import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import org.junit.Assert.assertEquals
import org.junit.Test

class ChainedExecutorTest
{
    private val ran = mutableListOf<String>()
    private var result = ""

    // Each task records its name when it runs and fails with a CommandError carrying that name, so
    // result shows which task ended the chain.
    private fun task(name: String, required: Boolean, fails: Boolean) =
        ChainedExecutor.ChainedTask(name, required) { onDone, onError ->
            ran.add(name)
            if (fails) onError.accept(CommandError(500, name)) else onDone.run()
        }

    private fun run(vararg tasks: ChainedExecutor.ChainedTask)
    {
        val executor = ChainedExecutor()
        tasks.forEach { executor.addTask(it) }
        // A new executor for each run; result ends as "complete" or as "error " followed by the
        // failing task's message.
        executor.execute(MNAction { result = "complete" }, MNConsumer { result = "error " + it.message })
    }

    @Test
    fun runsInOrderAndStopsAtTheFirstRequiredFailure()
    {
        // The required network task fails, so user never runs and the chain reports network's
        // error.
        run(task("config", true, false), task("network", true, true), task("user", true, false))
        assertEquals(listOf("config", "network"), ran)
        assertEquals("error network", result)
    }

    @Test
    fun goesOnPastAFailureThatIsNotRequired()
    {
        // The failing invite task is not required, so user still runs and the chain completes.
        run(task("invite", false, true), task("user", true, false))
        assertEquals(listOf("invite", "user"), ran)
        assertEquals("complete", result)
    }
}
