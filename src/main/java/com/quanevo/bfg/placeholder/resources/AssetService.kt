package com.quanevo.bfg.placeholder.resources

/**
 * Base of the asset backends; GameAssetsManager forwards the activity lifecycle to them.
 */
abstract class AssetService {
    open fun onStart() {}
    open fun onResume() {}
    open fun onStop() {}
}
