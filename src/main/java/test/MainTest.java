/*
 * Holds the server address, app credentials and sample codes that the contract calls share, and
 * builds each request they send. A relative path is joined to SERVER_URL, then the appid, time and
 * sign headers are set, the sign being an MD5 of "." + time + "." + APP_SECURITY.
 */
package test;

import utils.HttpRequest;
import utils.MD5;

public class MainTest{
	/**
	 * Read once, when the class loads, from the server_url system property, falling back to the
	 * default address when the property is unset.
	 */
	public static final String SERVER_URL = System.getProperty("server_url", "https://test.signing-service.example/server/");
	
	public static final String APP_ID = "";
	public static final String APP_SECURITY = "";

	public static final String SIGNER_CODE = "";//用户编码
	public static final String CONTRACT_TPL_CODE = "";//合同模板编码
	
	
	public static void main(String[] args) {
	}
	
	/**
	 * 创建发送请求
	 * @param url
	 * @return
	 */
	public static HttpRequest createHttpRequest(String url) {
		// A url starting with HTTP in any letter case, such as a download link taken from a
		// response, is used unchanged.
		String requestUrl = url;
		//是否为完整路径
		if(!url.toUpperCase().startsWith("HTTP")) {
			//是否有重复的斜杠
			if(SERVER_URL.endsWith("/")) {
				// Drops the trailing slash so a path like /api/cnt/sign joins as
				// .../server/api/cnt/sign instead of .../server//api/cnt/sign.
				requestUrl = SERVER_URL.substring(0,SERVER_URL.length()-1)+url;
			}else {

				requestUrl = SERVER_URL+url;
			}
		}
		//创建HttpRequest对象
		HttpRequest httpRequest = new HttpRequest(requestUrl);
		//设置appid
        httpRequest.addHeader("appid", APP_ID);
        //获取当期时间戳
        String time = System.currentTimeMillis()+"";
        //设置time并参与签名
        httpRequest.addHeader("time", time);
        //计算签名
        String sign = MD5.toMD5("."+time+"."+APP_SECURITY);
        //设置签名
        httpRequest.addHeader("sign", sign);
        // The time header and the signed string use the same time value, read once above.
        return httpRequest;
	}
}
