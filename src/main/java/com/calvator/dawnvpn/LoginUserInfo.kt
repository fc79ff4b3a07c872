/*
 * Holds the account and configuration record that a login response delivers as JSON, with one
 * property per key, and converts between that JSON text and the object. Gson fills and reads the
 * properties by reflection on their backing fields, taking each key from the @SerializedName on
 * the field. parseUserInfo is the way in: it turns a string into an instance or into null, and
 * never throws. toJson is the way out and writes the same keys back, so its output can be passed
 * to parseUserInfo again. No state is shared between calls, because each call builds its own Gson.
 */
package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

@Keep
data class LoginUserInfo(
    @field:SerializedName("BlockADVDomains")
    var BlockADVDomains: List<String>,
    @field:SerializedName("DeviceName")
    var DeviceName: String,
    @field:SerializedName("Deviceid")
    var Deviceid: String,
    @field:SerializedName("Error")
    var error: String,
    @field:SerializedName("EmailChecked")
    var EmailChecked: Boolean,
    @field:SerializedName("GarbleDomains")
    var GarbleDomains: List<String>,
    @field:SerializedName("IPV6TestDomain")
    var IPV6TestDomain: String,
    @field:SerializedName("IV")
    var IV: String,
    @field:SerializedName("UserAuthTicket") var userAuthTicket: String,
    @field:SerializedName("Servers")
    var servers: Array<ProxyServerInfo>,
    @field:SerializedName("NetPacketPlan")
    var NetPacketPlan: String,
    @field:SerializedName("NetPacketUseage")
    var NetPacketUseage: String,
    @field:SerializedName("Password")
    var password: String,
    @field:SerializedName("ServerSign")
    var ServerSign: String,
    @field:SerializedName("SupportHomePage")
    var supportHomePage: String,
    var LoginHomePage: String,
    @field:SerializedName("Ticket")
    var ticket: String,
    @field:SerializedName("UserID")
    var userID: String,
    @field:SerializedName("UserLevel")
    var userLevel: String,
    @field:SerializedName("renewcontentline1")
    var renewcontentline1: String,
    @field:SerializedName("renewcontentline2")
    var renewcontentline2: String,
    @field:SerializedName("renewfeealert")
    var renewfeealert: Boolean,
    @field:SerializedName("renewtitle")
    var renewtitle: String,
    @field:SerializedName("renewurl")
    var renewurl: String,
    @field:SerializedName("renewOperTitle")
    var renewOperTitle: String,
    @field:SerializedName("ShowVip")
    var ShowVip: Boolean,
    @field:SerializedName("UDPHead")
    var UDPHead: String,
    @field:SerializedName("status")
    var status: Int,
    @field:SerializedName("ShowADV")
    var showADV: Boolean,

    @field:SerializedName("ExpireDate")
    var expireDate: String,

    @field:SerializedName("WhiteList")
    var WhiteList: Array<String>,

    @field:SerializedName("DataPack")
    var DataPack: Long,
    @field:SerializedName("ValidDataPacket")
    var ValidDataPacket: Long,
    @field:SerializedName("FriendCode")
    var FriendCode: String,
    @field:SerializedName("ActiveCode")
    var activeCode: String,
    @field:SerializedName("Android_Version")
    var Android_Version: String,
    @field:SerializedName("MultiPathSupport")
    var MultiPathSupport: Boolean,
    @field:SerializedName("ForcePay")
    var ForcePay: Boolean,
    @field:SerializedName("ForcePayTitle")
    var forcePayTitle: String,
    @field:SerializedName("ForcePaySummary")
    var forcePaySummary: String,
    @field:SerializedName("ForcePayUrl")
    var forcePayUrl: String,
    @field:SerializedName("Language")
    var Language: String,
    @field:SerializedName("PayVIPUrl")
    var PayVIPUrl: String,
    @field:SerializedName("PayWeekUrl")
    var PayWeekUrl: String,
    @field:SerializedName("PayMonthUrl")
    var PayMonthUrl: String,
    @field:SerializedName("PayHalfYearUrl")
    var PayHalfYearUrl: String,
    @field:SerializedName("PayYearUrl")
    var PayYearUrl: String,
    @field:SerializedName("ShowRateWarning")
    var ShowRateWarning: Boolean,
    @field:SerializedName("PaidUser")
    var paidUser: Boolean,
    @field:SerializedName("SupportPayVip")
    var SupportPayVip: Boolean,


    @field:SerializedName("ConnectSuccessWarning")
    var connectSuccessWarning: String,
    @field:SerializedName("ShowConnectSuccessWarning")
    var showConnectSuccessWarning: Boolean,

    @field:SerializedName("ShowWaningButton")
    var ShowWaningButton: Boolean,

    @field:SerializedName("WaringButtonUrl")
    var WaringButtonUrl: String,

    @field:SerializedName("StopUse")
    var StopUse: Boolean,

    @field:SerializedName("StopUseSummary")
    var stopUseSummary: String,


    @field:SerializedName("StopUseUrl")
    var stopUseUrl: String,

    @field:SerializedName("StopUseTitle")
    var stopUseTitle: String,
    @field:SerializedName("ConnectSuccessUrl")
    var connectSuccessUrl: String,
    @field:SerializedName("MemberShipExpired")
    var memberShipExpired: String,
    @field:SerializedName("membershipRootOrder")
    var membershipRootOrder: String,

    @field:SerializedName("membershipType")
    var membershipType: String,
    @field:SerializedName("expired")
    var expired: Long,
    @field:SerializedName("leftsecond")
    var leftsecond: Long,
    @field:SerializedName("AdvTime")
    var AdvTime: Int,
    @field:SerializedName("AdvUserCount")
    var AdvUserCount: Int,
    @field:SerializedName("GooglePayStatus")
    var googlePayStatus: Int,
    @field:SerializedName("BankPayStatus")
    var bankPayStatus: Int,
    @field:SerializedName("ECoinPayStatus")
    var eCoinPayStatus: Int,

    @field:SerializedName("WeekPrice")
    var WeekPrice: String,
    @field:SerializedName("WeekBankUrl")
    var WeekBankUrl: String,
    @field:SerializedName("WeekAliPayUrl")
    var WeekAliPayUrl: String,
    @field:SerializedName("WeekWeiChatUrl")
    var WeekWeiChatUrl: String,
    @field:SerializedName("WeekUSDTUrl")
    var WeekUSDTUrl: String,

    @field:SerializedName("MonthPrice")
    var monthPrice: String,
    @field:SerializedName("MonthBankUrl")
    var monthBankUrl: String,
    @field:SerializedName("MonthAliPayUrl")
    var monthAliPayUrl: String,
    @field:SerializedName("MonthWeiChatUrl")
    var monthWeiChatUrl: String,
    @field:SerializedName("MonthUSDTUrl")
    var monthUSDTUrl: String,

    @field:SerializedName("HalfYearPrice")
    var halfYearPrice: String,
    @field:SerializedName("HalfYearBankUrl")
    var halfYearBankUrl: String,
    @field:SerializedName("HalfYearAliPayUrl")
    var halfYearAliPayUrl: String,
    @field:SerializedName("HalfYearWeiChatUrl")
    var halfYearWeiChatUrl: String,
    @field:SerializedName("HalfYearUSDTUrl")
    var halfYearUSDTUrl: String,

    @field:SerializedName("YearPrice")
    var yearPrice: String,
    @field:SerializedName("YearBankUrl")
    var yearBankUrl: String,
    @field:SerializedName("YearAliPayUrl")
    var yearAliPayUrl: String,
    @field:SerializedName("YearWeiChatUrl")
    var yearWeiChatUrl: String,
    @field:SerializedName("YearUSDTUrl")
    var yearUSDTUrl: String,


    @field:SerializedName("ByPassCountry")
    var byPassCountry: String,
    @field:SerializedName("HalfYearTrial")
    var halfYearTrial: Int,
    @field:SerializedName("MonthTrial")
    var monthTrial: Int,
    @field:SerializedName("YearTrial")
    var yearTrial: Int,
    @field:SerializedName("YoutubeService")
    var YoutubeService: String,
    @field:SerializedName("TwitterService")
    var TwitterService: String,
    @field:SerializedName("TelgramService")
    var telgramService: String,
    @field:SerializedName("InstramService")
    var InstramService: String,
    @field:SerializedName("FaceBookService")
    var FaceBookService: String,
    @field:SerializedName("VPNChannelCount")
    var VPNChannelCount: Int,
    @field:SerializedName("GoogleProductID")
    var googleProductID: String,

    @field:SerializedName("TestWebSite")
    var TestWebSite: Array<String>,

    @field:SerializedName("GoogleHalfYearProductID")
    var googleHalfYearProductID: String,
    @field:SerializedName("GoogleYearProductID")
    var googleYearProductID: String,

    @field:SerializedName("CoinPayUrl")
    var CoinPayUrl: String,
    @field:SerializedName("PayGiftCard")
    var payGiftCard: Boolean,
)
{
    // Lets callers parse text without first having an instance.
    companion object{
        /**
         * Returns null for a null or empty input, for text Gson cannot map onto this shape, and
         * for the JSON literal null; otherwise returns an instance filled by reflection.
         */
        fun parseUserInfo( value: String?): LoginUserInfo? {
            // Rejecting these early means Gson is never handed a null or empty document.
            if (null == value || value.isEmpty()){
                return null;
            }
            // Any exception from Gson is turned into a null result instead of reaching the caller,
            // such as malformed JSON or a value of the wrong type for its property (text where
            // status expects a number).
            try {
                // A default Gson ignores unknown keys in the input and takes field names from the
                // @SerializedName annotations.
                val gson =  GsonBuilder().create()
                // Example: the text {"status":1} yields an instance with status 1, every object
                // property null, and every other number or Boolean at 0 or false.
                return gson.fromJson(value, LoginUserInfo::class.java)
            }catch (e:Exception){
                // The exception is dropped, so the caller cannot tell malformed input apart from a
                // null or empty one.
                return null
            }
        }
    }

    // Serializes this instance under the same key names that parseUserInfo reads, so the output
    // can be stored and parsed back.
    fun toJson(): String
    {
        // Default Gson settings leave out properties that hold null. So an instance parsed from
        // partial JSON writes back only the keys that had values, plus every numeric and Boolean
        // property.
        return GsonBuilder().create().toJson(this);
    }

}
