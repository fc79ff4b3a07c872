/*
 * A callback taking no arguments that does nothing when invoked.
 */
package com.calvator.dawnvpn

internal object ConnectProcNoOp : () -> Unit {
    override fun invoke() = Unit
}
