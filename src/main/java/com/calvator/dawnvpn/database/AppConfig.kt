/*
 * Holds the app's settings and login fields as one mutable value, and every property has a default
 * so an instance can be built with no arguments.
 */
package com.calvator.dawnvpn.database

/**
 * As a data class it gets generated equals, hashCode, toString and copy over all constructor
 * properties; since each is a var, fields can also change in place, and networkConfigs starts as
 * an empty list, not null.
 */
data class AppConfig(
    var shareVPN: Boolean = false,
    var debugEnable: Boolean = false,
    var fullRedirect: Boolean = false,
    var UserCountry: String = "cn",
    var Login_UserID:  String = "",
    var Login_Password: String= "",
    var LoginUserInfo:String = "",
    var TransBridge:Boolean = false,
    var IPV6Server:Boolean = false,
    var MultiPathSupport: Boolean = false,
    var lastRemindDate:String="",
    var lastrenewtitle:String = "",
    var MaxChannel:Int = 0,
    var last_Show_InteNetfastV:String = "",
    var ShowPolice:Boolean=false,
    var user_Login: Boolean = false,
    var ShowBattle : Boolean = false,
    var ADVKey : String = "",
    var ActiveWebUrl : String = "",
    var SupportHomePage: String="",
    var AutoSelectServer: Boolean = true,
    var AutoConnectonBoot: Boolean = false,
    var EnFastNetFlix : Boolean = true,
    var isLockdownEnabled: Boolean = false,  // 默认为 false
    var networkConfigs: List<NetworkConfig> = emptyList(),
    var VPNChannelCount: Int = 0,  // 默认为 0
    var DirectChannelCount: Int = 0,

)
