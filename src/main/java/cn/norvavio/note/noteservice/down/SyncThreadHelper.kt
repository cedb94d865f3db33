/*
 * Holds one shared thread pool for sync body work. It is created on first access and reused by
 * every later caller.
 */
package cn.norvavio.note.noteservice.down

import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object SyncThreadHelper {
    val syncBodyExecutor: SyncExecutorService
        get() = bodyExecutor

    /**
     * Core size is 10 and maximum is 30. With an unbounded LinkedBlockingQueue, the pool never
     * grows past 10 threads, because extra threads start only when the queue refuses a task.
     */
    private val bodyExecutor by lazy (mode = LazyThreadSafetyMode.SYNCHRONIZED){
        SyncExecutorService(
                "body", 10, 30, 60L, TimeUnit.SECONDS, LinkedBlockingQueue()
        )
    }

    /**
     * A plain ThreadPoolExecutor in which name only feeds TAG and adds no other behaviour.
     */
    class SyncExecutorService(
            private val name: String, corePoolSize: Int, maximumPoolSize: Int,
            keepAliveTime: Long, unit: TimeUnit, workQueue: BlockingQueue<Runnable>) :
            ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue) {
        private val TAG = "SyncPoll_$name"
    }
}
