// Stands in for the WeChat SDK's PayReq (com.tencent.mm.sdk.modelpay.PayReq): the fields of a
// WeChat Pay request, as the app fills them from the server's order.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Only the fields are here, unlike the SDK's PayReq, which also has extData and implements getType
 * and checkArgs.
 */
public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
