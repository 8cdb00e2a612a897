/*
 * Sorts a thread into a coarse owner category for thread statistics. It first checks the
 * lowercased thread name, and for generic "pool-" and "thread-" names it falls back to the class
 * and method names in the thread's current stack trace.
 */
package com.elvelin.felis.core.threadstatistics

import java.util.Locale

import javax.inject.Inject

class ThreadIdentifier @Inject constructor() {
    /**
     * Case-sensitive substring test on each frame's class or method name; an empty array gives
     * false.
     */
    private fun contains(elements: Array<StackTraceElement>, stacktrace: String): Boolean {
        return elements.any { stacktrace in it.className || stacktrace in it.methodName }
    }

    /**
     * Checks run top to bottom and the first hit wins, so a stack holding both "appsflyer" and
     * "kidoz" gives "pool-appsflyer"; no hit gives plain "pool".
     */
    private fun identifyPool(stackTrace: Array<StackTraceElement>) =
        when {
            contains(stackTrace, "appsflyer") -> "pool-appsflyer"
            contains(stackTrace, "amazon") -> "pool-amazon"
            contains(stackTrace, "chartboost") -> "pool-chartboost"
            contains(stackTrace, "kidoz") -> "pool-kidoz"
            contains(stackTrace, "unity3d") -> "pool-applifier"


            else -> "pool"
        }

    /**
     * A thread that is not alive has an empty stack trace and so falls to "thread".
     */
    private fun identifyThread(stackTrace: Array<StackTraceElement>) =
        when {
            contains(stackTrace, "okhttp") -> "thread-okhttp"
            contains(stackTrace, "exoplayer") -> "thread-exoplayer"
            contains(stackTrace, "kidoz") -> "thread-kidoz"
            contains(stackTrace, "applovin") -> "thread-applovin"

            else -> "thread"
        }

    @SuppressWarnings("CyclomaticComplexMethod")
    fun getThreadCategory(thread: Thread) =
        thread.name.lowercase(Locale.ROOT).let { name ->
            when {
                name.startsWith("lottie-") -> "lottie"
                name.startsWith("queue-") -> "appsflyer"
                "firebase" in name -> "firebase"
                name.startsWith(
                    "cb",
                ) -> "chartboost"

                name.startsWith("backgroundhandlerthread") -> "bidmachine"
                "fyber" in name || "iaconcurrencyutil" in name || "eventcollectorhandlerthread" in name -> "fyber"
                "iron" in name || "networkservice" in name || "eventthread" in name || "isadplayer" in name -> "ironsource"
                "publisher-callbacks" == name -> "ironsource"
                "tt" == name -> "ironsource"
                "javabridge" == name -> "ironsource"
                "mediationbackground" in name || "adapterbackground" in name -> "ironsource"
                "adworker" in name -> "google"
                "applovin" in name -> "applovin"
                "bugsnag" in name -> "bugsnag"
                "mbridge" in name || "mb-" in name || "mb_" in name -> "mobvista"
                name.startsWith("rv-") || name.startsWith("loader:") -> "mobvista"
                "networkdispatcher" == name || "nwtthreadpool" == name || "socketthreadpool" == name -> "mobvista"
                "report_timer" == name -> "mobvista"
                "commonthreadpool" == name -> "mobvista"
                "fyber" in name -> "fyber"
                "billing" in name -> "billing"
                "exo" in name -> "exoplayer"
                "okhttp" in name -> "okhttp"
                name.startsWith("tim-") -> "inmobi"
                name.startsWith("imagereader-") -> "inmobi"
                "lthread" == name -> "inmobi"
                "configbootstraphandler" == name -> "inmobi"
                "pinghandlerthread" == name -> "inmobi"
                "threadpoolforeg" == name -> "inmobi"
                "yc" == name -> "inmobi"
                name.startsWith("binder") -> "binder"
                // The stack trace is a snapshot taken now, so the same pool thread can land in
                // different categories between calls depending on what it is running.
                name.startsWith("pool-") -> identifyPool(thread.stackTrace)
                name.startsWith("thread-") -> identifyThread(thread.stackTrace)
                name.startsWith("asynctask") -> "asynctask"
                name.startsWith("timer-") -> "timer"
                name.startsWith("gads-") -> "gads"

                else -> "other"
            }
        }
}
