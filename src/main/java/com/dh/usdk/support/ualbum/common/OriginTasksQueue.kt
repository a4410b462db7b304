/*
 * A thread-safe FIFO of LoadData requests shared by the loader threads. add never blocks; poll
 * waits up to POLL_WAIT_MS and returns null if nothing arrives; clear drops every waiting request.
 */
package com.dh.usdk.support.ualbum.common

import com.dh.usdk.support.ualbum.view.LoadData
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The decode tasks waiting for the load loops. poll waits a little for a task, so the loops that
 * resubmit themselves on an empty poll don't spin.
 */
class OriginTasksQueue {
    private val queue = LinkedBlockingQueue<LoadData>()

    fun add(data: LoadData) {
        queue.add(data)
    }

    fun poll(): LoadData? = queue.poll(POLL_WAIT_MS, TimeUnit.MILLISECONDS)

    fun clear() {
        queue.clear()
    }

    companion object {
        const val POLL_WAIT_MS = 100L
    }
}
