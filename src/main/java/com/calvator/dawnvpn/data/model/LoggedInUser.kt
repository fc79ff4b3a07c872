package com.calvator.dawnvpn.data.model

import androidx.annotation.Keep

/**
 * 登录用户信息模型。
 *
 * 字段说明：
 * - [userId]：用户唯一标识。
 * - [displayName]：用户显示名称。
 *
 * 使用 @Keep 标注整个类，确保类名和成员不被混淆或裁剪。
 */
@Keep
data class LoggedInUser(
    val userId: String,
    val displayName: String
)
