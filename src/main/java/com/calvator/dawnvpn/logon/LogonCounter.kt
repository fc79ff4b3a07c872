package com.calvator.dawnvpn.logon

// CONTRACT SKELETON (owner: account).
class LogonCounter {
    var finished: Boolean = false
    var successCount: Int = 0
    var failedCount: Int = 0
    var totalCount: Int = 0
}
