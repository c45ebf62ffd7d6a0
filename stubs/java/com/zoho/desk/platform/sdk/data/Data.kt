// Stand-in for the support SDK's action data (com.zoho.desk.platform.sdk.data).
package com.zoho.desk.platform.sdk.data

import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction

class ActionData(val action: ZPAction, var handler: ZPActionHandler, val params: Any?)

class BackPressHandler(val block: (Any?, Any?) -> Unit)
