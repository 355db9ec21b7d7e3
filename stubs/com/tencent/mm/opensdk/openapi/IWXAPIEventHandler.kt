// Plain stand-in for the WeChat SDK's callback interface (the SDK is not served here).
package com.tencent.mm.opensdk.openapi

import com.tencent.mm.opensdk.modelbase.BaseResp

interface IWXAPIEventHandler {
    fun onResp(resp: BaseResp)
}
