/*
 * Wraps another no-argument function and simply calls it when invoked.
 */
package com.dranedor.shoreleave

class NotifyRunner(private val go: () -> Unit) : () -> Unit {
    override operator fun invoke() = go()
}
