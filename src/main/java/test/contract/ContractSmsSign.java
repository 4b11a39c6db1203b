/*
 * Sends one SMS signing request to /api/cntsms/userSmsSign for a signer and a contract, and
 * returns the parsed response.
 */
package test.contract;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import test.MainTest;

import utils.HttpRequest;

/**
 * 用户短信签署接口
 */
public class ContractSmsSign{
	

	/**
	 * The caller's biz_id is sent unchanged; sms_type is fixed at 0, and the response code is left
	 * for the caller to check.
	 */
	public static JSONObject userSmsSign(String biz_id,String signer_code,String contract_id)throws IOException {
		//创建请求
		HttpRequest request = MainTest.createHttpRequest("/api/cntsms/userSmsSign");
		 //业务流水号
        request.addParam("biz_id", biz_id);
        //用户编码
        request.addParam("signer_code",signer_code);
        //合同编号
        request.addParam("contract_id", contract_id);
        //验证码类型，0为短信
        request.addParam("sms_type", "0");
		//发送请求
		request.send();
		// 解析返回的数据
		return JSONObject.parseObject(request.resultToString());
	}
	

}
