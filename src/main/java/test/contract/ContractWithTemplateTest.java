/*
 * Drives the template contract flow. generateContract posts a template code and ordered metadata
 * to /api/contract/start, signContract posts to /api/contract/sign with only the signer code, and
 * downFiles/downFile save the returned URLs under a local folder. main returns right after a
 * failed start, so it never signs a contract that was not created. Sample1Main and ContractDocTest
 * reuse these download and sign methods.
 */
package test.contract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import test.MainTest;

import utils.HttpRequest;

/**
 * 根据模板发起合同
 */
public class ContractWithTemplateTest{
	
	public static void main(String[] args)throws IOException {
		//合同编号
		String contractid = "自定义合同编号";
	
		//合同发起
		JSONObject json = generateContract(contractid,MainTest.CONTRACT_TPL_CODE);
		System.out.println("合同模板发起接口返回结果："+json);
		
		//判断是否成功
		if(json.getInteger("code") != 1) {
			// Skips the preview download and the signing when the start fails.
			return;
		}
		
		//保存合同预览文件
		downFiles(json.getJSONArray("doc_last_urls"),"d:/"+contractid);
		
		//合同签署
		json = signContract(contractid,MainTest.SIGNER_CODE);
		System.out.println("合同签署接口返回结果："+json);
		
		//判断是否成功
		if(json.getInteger("code") == 1) {
			//保存签署后的文件
			 downFiles(json.getJSONArray("record_saved_urls"),"d:/"+contractid);
		}
	}
	
	/**
	 * 下载文件
	 * @param urls
	 * @param savePath
	 * @throws IOException
	 */
	public static final void downFiles(JSONArray urls,String savePath)throws IOException {
		// Each URL is cast to String and fetched in turn; an IOException on one stops the rest.
		for(Object url:urls) {
			downFile((String)url,savePath);
		}
	}
	/**
	 * 下载文件
	 * @param url
	 * @param savePath
	 * @throws IOException
	 */
	public static final void downFile(String url, String savePath)throws IOException{
		//创建请求
		HttpRequest request = MainTest.createHttpRequest(url);
		// 发送请求
		request.send();
		// A status other than 200 only prints the body; nothing is written and no exception is
		// thrown.
		int code = request.getResponseCode();
		if(code == HttpURLConnection.HTTP_OK) {
			FileOutputStream fos = null;
			try {
				//文件名
				String fileName = savePath;
				// Appends a separator when missing, e.g. "d:/abc" becomes "d:/abc/" before the
				// server's file name is added.
				if(!savePath.endsWith("/") && !savePath.endsWith("\\")) {
					fileName+="/";
				}
				//文件名
				fileName+=request.getDownFileName();
				File file = new File(fileName);
				// Rejects a server-supplied name whose canonical path leaves savePath, e.g.
				// "../x.pdf" under d:/abc resolving to d:/x.pdf.
				if(!file.getCanonicalFile().toPath().startsWith(new File(savePath).getCanonicalFile().toPath())) {
					throw new IOException("文件名无效：" + request.getDownFileName());
				}
				// Creates the target folder and any subfolders in the file name before opening the
				// stream.
				file.getParentFile().mkdirs();
				fos = new FileOutputStream(file);
				System.out.println("保存文件至："+fileName);
				//输出响应信息
				request.result(fos);
			}finally {
				// Closes the file even when writing the response fails.
				if(fos != null) {
					fos.close();
				}
			}
		}else {
			System.out.println("错误信息：" + request.resultToString());
		}
	}

	/**
	 * 根据模板发起合同
	 * @param contractid
	 * @param contract_tpl_code
	 * @return
	 * @throws IOException
	 */
	public static JSONObject generateContract(String contractid,String contract_tpl_code)throws IOException {
		//创建请求
		HttpRequest request = MainTest.createHttpRequest("/api/contract/start");
        //模板元数据
		JSONObject xml_metadata = new JSONObject(true);
		// These values fill the template; the ordered JSONObject keeps them in insertion order
		// when serialized.
		xml_metadata.put("姓名", "张三");
		xml_metadata.put("cardname_ID", "110101198001010000");
		xml_metadata.put("year", "2018");
		xml_metadata.put("month", "01");
		xml_metadata.put("day", "01");
        // The caller's template code is sent under the key contract_tlp_code.
        request.addParam("contract_tlp_code", contract_tpl_code);
		request.addParam("doc_metadata", xml_metadata.toJSONString());
        request.addParam("contract_id", contractid);
        request.addParam("contract_name", "测试合同");
		//业务流水号
        request.addParam("biz_id", UUID.randomUUID().toString().replaceAll("-",""));
		//业务发生时间
        SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        request.addParam("biz_time", sdf.format(new Date()));
		//发送请求
		request.send();
		// 解析返回的数据
		return JSONObject.parseObject(request.resultToString());
	}
	
	/**
	 *  签署合同
	 * @param contractid
	 * @param signer_code
	 * @return
	 * @throws IOException
	 */
	public static JSONObject signContract(String contractid,String signer_code)throws IOException {

		//创建接口
		HttpRequest request = MainTest.createHttpRequest("/api/contract/sign");
		//合同编号
        request.addParam("contract_id", contractid);
         //业务流水号
        request.addParam("biz_id", UUID.randomUUID().toString().replaceAll("-",""));
         //业务发生时间
        SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        // Unlike ContractTest.signContract, no signatures position is sent, only the contract id
        // and the signer code.
        request.addParam("biz_time", sdf.format(new Date()));//业务发生时间
        //选择用户
        request.addParam("signer_code", signer_code);
		//发送请求
		request.send();
		// 解析返回的数据
		return JSONObject.parseObject(request.resultToString());
	}
}
