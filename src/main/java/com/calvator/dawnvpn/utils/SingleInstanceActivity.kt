/*
 * Lets at most one live instance of each activity class exist. registerActivity records the class
 * and observes that activity's lifecycle, a second instance of a recorded class is finished and
 * gets null, and onDestroy removes the class again.
 */
package com.calvator.dawnvpn.utils

import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

object SingleInstanceActivity : DefaultLifecycleObserver {
    private val activeClasses = mutableSetOf<Class<*>>()

    fun registerActivity(activity: ComponentActivity): SingleInstanceActivity? {
        return if (activeClasses.add(activity.javaClass)) {
            activity.lifecycle.addObserver(this)
            this
        } else {
            // 直接关闭当前重复的 Activity 实例
            activity.finish()
            null
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        check(activeClasses.remove(owner.javaClass)) { "Double destroy?" }
    }
}
