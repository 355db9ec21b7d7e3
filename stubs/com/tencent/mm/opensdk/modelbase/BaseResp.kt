// Plain stand-in for the WeChat SDK's response base class (the SDK is not served here).
package com.tencent.mm.opensdk.modelbase

abstract class BaseResp {
    var errCode: Int = 0
}
