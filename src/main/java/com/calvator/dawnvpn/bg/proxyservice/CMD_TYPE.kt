package com.calvator.dawnvpn.bg.proxyservice

/**
 * code is the one-byte command value. Entries cover 0x00 to 0x0f with no gaps or repeats, so a new
 * command needs an unused byte.
 */
enum class CMD_TYPE(val code: Byte) {
    CMD_Ping_SIGN(0x00),//检测心跳
    CMD_REMOTE_SIGN(0x01),//登陆验证
    CMD_CREATE_SIGN(0x02),//创建通道
    CMD_COMMU_SIGN(0x03),//正常通讯，数据
    CMD_DELAY_SIGN(0x04),//检测通道延迟
    CMD_RESTORE_SIGN(0x05),//消息
    CMD_DOWNLOAD_DNS_FILE(0x06),//下载dns文件
    CMD_DOWNLOAD_IP_DB(0x07),//下载ip库
    CMD_CONNECTFALSE(0x08),//连接失败
    CMD_CHANNEL_NOT_EXIST(0x09),//通道不存在
    CMD_CHANNEL_ALREADY_EXIST(0x0a),//通道已存在
    CMD_CHANNEL_STOP_RECEIVE(0x0b),//通道停止接收数据
    CMD_CHANNEL_NOT_IN_VPN(0x0c),//客户端通道不在VPN模式
    CMD_CHANNEL_PING_BACK(0x0d),//通道ping返回
    CMD_USER_TIME_EXPIRED(0x0e),//用户时间到期
    CMD_USER_LOCAL_COUNTRY(0x0f),//获取的用户本地国家
    ;
}
