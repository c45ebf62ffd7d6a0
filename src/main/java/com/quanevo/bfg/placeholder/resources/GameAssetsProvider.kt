package com.quanevo.bfg.placeholder.resources

/**
 * Where the game's assets come from. This build uses Play Asset Delivery; the type can be
 * changed before a GameAssetsManager is built, e.g. to the OBB expansion file (GOOGLE).
 */
object GameAssetsProvider {
    enum class Types { GOOGLE_PLAY_ASSET_DELIVERY, GOOGLE, EXTERNAL, INTERNAL_APK }

    @JvmStatic
    var type = Types.GOOGLE_PLAY_ASSET_DELIVERY

    val typeString: String get() = type.name

    fun isGoogle() = type == Types.GOOGLE

    fun isInternalApk() = type == Types.INTERNAL_APK
}
