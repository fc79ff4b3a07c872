package com.calvator.dawnvpn

/**
 * Used as a response callback; every response is accepted and ignored.
 */
internal object BillingResponseHandler : (ObjectAjax<PayList>) -> Unit {
    override fun invoke(it: ObjectAjax<PayList>) {
        handleResponse(it)
    }

    fun handleResponse(it: ObjectAjax<PayList>) {
        // Handle response - currently no action needed
    }
}
