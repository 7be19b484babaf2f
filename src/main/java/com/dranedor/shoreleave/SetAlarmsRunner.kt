/*
 * Wraps a no-argument function and calls it unchanged on each invocation.
 */
package com.dranedor.shoreleave

class SetAlarmsRunner(private val go: () -> Unit) : () -> Unit {
    override operator fun invoke() = go()
}
