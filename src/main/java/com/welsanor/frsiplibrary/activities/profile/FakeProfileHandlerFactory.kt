/*
 * Private singleton function object that logs a warning and builds a new fake profile handler on
 * each invocation.
 */
package com.welsanor.frsiplibrary.activities.profile

import unnamed.FakeProfileHandler
import unnamed.Logger2

private object FakeProfileHandlerFactory : () -> FakeProfileHandler {
    override fun invoke(): FakeProfileHandler {
        Logger2.warn("***** using fake profile handler!!! *****")
        return FakeProfileHandler()
    }
}
