package com.sendbird.android

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException

/**
 * Wraps an executor and keeps the futures of the tasks it was given, so they can all be cancelled.
 * Once shut down it takes no task: submit then hands back an already-done future holding null.
 */
class CancelableExecutorService(private val executor: ExecutorService) {
    private val futures = ConcurrentLinkedQueue<Future<*>>()

    fun isEnabled(): Boolean = !executor.isShutdown

    fun <T> submit(task: Callable<T>): Future<T> = track { executor.submit(task) }

    fun submit(task: Runnable): Future<*> = track { executor.submit(task) }

    private fun <T> track(submit: () -> Future<T>): Future<T> {
        // Done futures are pruned on each submit, so the queue holds only tasks that may still
        // run.
        futures.removeAll { it.isDone }
        return try {
            submit().also { futures.add(it) }
        } catch (e: RejectedExecutionException) {
            // Thrown after shutdown, or when the executor refuses the task; the caller gets a done
            // future instead.
            TaskQueue.dummyFuture()
        }
    }

    fun cancelAll(mayInterruptIfRunning: Boolean) {
        while (true) {
            // Polls until empty; a task submitted meanwhile may or may not be cancelled.
            val future = futures.poll() ?: return
            future.cancel(mayInterruptIfRunning)
        }
    }

    fun shutdown() {
        executor.shutdown()
    }

    fun shutdownNow() {
        executor.shutdownNow()
    }

    companion object {
        /**
         * One worker thread, so tasks run one at a time in submission order.
         */
        fun newSingleThreadExecutor(): CancelableExecutorService =
            CancelableExecutorService(Executors.newSingleThreadExecutor())
    }
}
