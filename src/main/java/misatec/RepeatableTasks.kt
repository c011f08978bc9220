/*
 * Keeps one shared polling loop. Tasks are registered by name in a synchronized list. Once
 * started, a coroutine on the Default dispatcher runs every second over a snapshot of that list
 * and calls each task's background check. When the check returns true, the loop runs the task's UI
 * callback on Main. stop cancels the loop, and a later start builds a fresh scope.
 */
package misatec

import android.util.Log
import java.util.ArrayList
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class RepeatableTasks {
    companion object TaskManager {

        /**
         * Each pass iterates over a copy of this list, so tasks added or removed during a pass
         * take effect only on the next pass.
         */
        private val listOfQueuedUpTasks: MutableList<TaskToExecute> =
            Collections.synchronizedList(mutableListOf<TaskToExecute>())

        private var job: Job? = null
        private var scope: CoroutineScope? = null

        fun enqueue(task: TaskToExecute) {
            synchronized(listOfQueuedUpTasks) {
                val anyTaskWithSameName = listOfQueuedUpTasks.find { it.name == task.name }

                // A task with the same name is removed and the new one is appended, so replacing a
                // task moves it to the end of the run order.
                anyTaskWithSameName?.let {
                    Log.d("MisaTec", "Such task already exists! Removing it and adding it again! task.name: ${task.name}")
                    listOfQueuedUpTasks.remove(it)
                    listOfQueuedUpTasks.add(task)
                } ?: listOfQueuedUpTasks.add(task)
            }
        }

        fun start() {
            job?.let {
                // If the job is null or has completed, start goes on and relaunches. An active job
                // makes this call do nothing.
                if (!it.isCompleted) {
                    Log.d("MisaTec", "Repeatable worker already active, doing nothing!")
                    return
                }
            }

            // Supervisor job, so a failing child does not cancel the whole scope
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

            // The loop ends only by cancellation at a delay or withContext, or when a callback
            // throws, which also ends this job.
            job = scope?.launch {

                delay(1000L)
                // Copy of the queue to iterate over
                var copyOfListOfQueuedUpTasks = ArrayList(listOfQueuedUpTasks)

                while (true) {
                    for (task in copyOfListOfQueuedUpTasks) {
                        val willBeNeededUiCallback =
                            task.backgroundCallbackFunction()
                        if (willBeNeededUiCallback) {
                            // The loop waits for the UI callback to finish on Main before it
                            // checks the next task.
                            withContext(Dispatchers.Main) { task.mainUiCallbackFunction() }
                        }
                    }

                    delay(1000L)
                    // Copy of the queue to iterate over
                    copyOfListOfQueuedUpTasks = ArrayList(listOfQueuedUpTasks)
                }
            }
        }

        fun stop() {
            // The scope is left in place here, and start replaces it with a new one.
            job?.cancel()
            job = null
        }

        fun removeTask(taskName: String) {
            synchronized(listOfQueuedUpTasks) {
                // If no task has the name, null is passed to remove, and the list stays unchanged.
                listOfQueuedUpTasks.remove(listOfQueuedUpTasks.find { it.name == taskName })
            }
        }

        data class TaskToExecute(
            val name: String,
            val backgroundCallbackFunction: () -> Boolean,
            val mainUiCallbackFunction: () -> Unit
        )
    }

}
