package com.calvator.dawnvpn.preference

// CONTRACT SKELETON (owner: engine).
object DataStore {
    var serviceMode: String get() = TODO("engine"); set(value) = TODO("engine")
    var startOnBoot: Boolean get() = TODO("engine"); set(value) = TODO("engine")
    var directBootAware: Boolean get() = TODO("engine"); set(value) = TODO("engine")
    var localDnsHost: String get() = TODO("engine"); set(value) = TODO("engine")
    var localDnsPort: Int get() = TODO("engine"); set(value) = TODO("engine")
}
