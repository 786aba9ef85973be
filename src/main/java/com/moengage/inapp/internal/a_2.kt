/*
 * One shared instance, always returned by a(); callers set isDisplayInProgress, and f() clears it.
 */
package com.moengage.inapp.internal

/**
 * Whether an in-app display is under way; f() ends it.
 */
class a_2 private constructor() {
    var isDisplayInProgress = false

    fun f() {
        isDisplayInProgress = false
    }

    companion object {
        private val instance = a_2()

        fun a(): a_2 = instance
    }
}
