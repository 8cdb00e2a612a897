/*
 * Checks how ThreadIdentifier sorts threads into category strings, some by name alone and some by
 * name together with the code the thread is running.
 */
package com.elvelin.felis.core.threadstatistics

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CountDownLatch

class ThreadIdentifierTest {

    private val identifier = ThreadIdentifier()

    /**
     * The identifier sees this function on the running thread's stack; the latches keep the thread
     * parked inside it while its category is read.
     */
    private fun amazonWork(started: CountDownLatch, done: CountDownLatch) {
        started.countDown()
        done.await()
    }

    /** The category of a thread with this name, while it runs inside amazonWork. */
    private fun categoryWhileWorking(name: String): String {
        val started = CountDownLatch(1)
        val done = CountDownLatch(1)
        val thread = Thread({ amazonWork(started, done) }, name)
        thread.start()
        started.await()
        try {
            // The finally block releases and joins the thread even if the lookup throws, so no
            // test thread is left waiting.
            return identifier.getThreadCategory(thread)
        } finally {
            done.countDown()
            thread.join()
        }
    }

    @Test
    fun threadsAreNamedByTheirNameOrTheirStack() {
        assertEquals("firebase", identifier.getThreadCategory(Thread("Firebase-Messaging")))
        assertEquals("ironsource", identifier.getThreadCategory(Thread("TT")))
        assertEquals("other", identifier.getThreadCategory(Thread("main-loop")))
        // The same stack gives different categories under a pool-style name and a Thread-style
        // name, so both the name and the stack count.
        assertEquals("pool-amazon", categoryWhileWorking("pool-2-thread-1"))
        assertEquals("thread", categoryWhileWorking("Thread-7"))
    }
}
