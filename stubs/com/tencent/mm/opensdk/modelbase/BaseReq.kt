// Plain stand-in for the WeChat SDK's request base class (the SDK is not served here).
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq
