package com.calvator.dawnvpn

import android.app.Application
import android.content.Context
import kotlin.reflect.KClass

// CONTRACT SKELETON (owner: engine) - bodies to be written by the owner.
object Core {
    lateinit var app: Application
    val deviceStorage: Context get() = TODO("engine")
    fun init(app: Application, configureClass: KClass<out Any>) { TODO("engine") }
    fun handleConfigurationChanged() { TODO("engine") }
    fun startService() { TODO("engine") }
    fun stopService() { TODO("engine") }
    fun reloadService() { TODO("engine") }
}
