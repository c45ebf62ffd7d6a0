package com.quanevo.bfg.placeholder

/** The store this build is made for. */
object StorePlatform {

    enum class StorePlatformType { GOOGLE_PLAY, AMAZON_APPSTORE }

    @Volatile
    private var type = StorePlatformType.GOOGLE_PLAY

    val googlePlay: Boolean
        get() = type == StorePlatformType.GOOGLE_PLAY

    fun getStorePlatformType(): StorePlatformType = type

    /** For a build (or a test) of another store flavour. */
    @JvmStatic
    fun setStorePlatformType(platform: StorePlatformType) {
        type = platform
    }
}
