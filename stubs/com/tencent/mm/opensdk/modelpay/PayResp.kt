// Plain stand-in for the WeChat SDK's pay response (the SDK is not served here).
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.modelbase.BaseResp

class PayResp : BaseResp()
