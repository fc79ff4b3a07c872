package com.calvator.dawnvpn

/**
 * Used as a response callback; every response is accepted and ignored.
 */
internal object BillingResponseHandler : (ObjectAjax) -> Unit {
    override fun invoke(it: ObjectAjax) {
        handleResponse(it)
    }

    fun handleResponse(it: ObjectAjax) {
        // Handle response - currently no action needed
    }
}
