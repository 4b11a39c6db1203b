/*
 * Uploads /demo.pdf together with the signer placement and signs it in one call to /api/cnt/sign,
 * with no separate start step. When the response code is 1, the signed files listed under
 * record_saved_urls are downloaded into d:/ followed by the contract id, through
 * ContractWithTemplateTest.downFiles. The resource stream is closed in finally whether or not the
 * call succeeds.
 */
package test.contract;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import test.MainTest;

import utils.HttpRequest;

/**
 * 上传文档签署合同
 */
public class ContractDocTest{
	
	public static void main(String[] args)throws IOException {
		//合同编号
		String contractid = "自定义合同编号";
		//创建请求
		HttpRequest request = MainTest.createHttpRequest("/api/cnt/sign");
        // Declared outside the try so the finally block can close it.
        InputStream is = null;
        try {
	        //读取待签署的文件
			is = ContractTest.class.getResourceAsStream("/demo.pdf");
			// The resource path is absolute, so it resolves from the classpath root whichever
			// class loads it.
			request.addInputStream("docx_file","demo.pdf",is);

			//合同名称
	        request.addParam("contract_name", "测试合同");
			//合同编号
	        request.addParam("contract_id", contractid);
			//业务流水号
	        request.addParam("biz_id", UUID.randomUUID().toString().replaceAll("-",""));
			//业务发生时间
	        SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	        // Formatted in the JVM's default time zone, to the second.
	        request.addParam("biz_time", sdf.format(new Date()));
	        // A JSON-style array with one entry per signer, giving the user code, seal code,
	        // fontsize and the x, y and offsetX placement.
	        request.addParam("signer_info", "[{code:\"用户编码\",seal_code:\"\" , fontsize:50,offsetX:100,y:123,x:100}]");
			//发送请求
			request.send();
			// 解析返回的数据
			JSONObject json = JSONObject.parseObject(request.resultToString());
			// getInteger returns null when the response has no code, so the comparison below would
			// throw a NullPointerException when unboxing.
			System.out.println("合同签署接口返回结果："+json);
			//判断是否成功
			if(json.getInteger("code") == 1) {
				 //保存签署后的文件
				 ContractWithTemplateTest.downFiles(json.getJSONArray("record_saved_urls"),"d:/"+contractid);
			}
		} 
        finally {
			// Runs after send and parsing, or after either one throws.
			if(is!=null)
				is.close();
		}
	}
	

}
