package com.calvator.dawnvpn.logon

// Progress of one login round over the login URLs.
class LogonCounter {
    var finished: Boolean = false
    var successCount: Int = 0
    var failedCount: Int = 0
    var totalCount: Int = 0
}
