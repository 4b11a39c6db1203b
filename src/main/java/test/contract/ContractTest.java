/*
 * Drives the document-based contract flow. createContract uploads /demo.docx with metadata to
 * /api/contract/create, signContract calls /api/contract/exec with a fixed signature position, and
 * downFiles/downFile save the returned URLs to a local folder. main chains these under one
 * contract id and downloads files only when a step returns code 1, but it attempts signing even
 * after a failed creation.
 */
package test.contract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import test.MainTest;

import utils.HttpRequest;

public class ContractTest{
	public static void main(String[] args)throws IOException {
		//合同编号
		String contractid = "自定义合同编号";
		
		//合同发起
		JSONObject json = createContract(contractid);
		// A missing code in the response makes the check below throw NullPointerException, since
		// getInteger returns null.
		System.out.println("合同发起接口返回结果："+json);
		
		//判断是否成功
		if(json.getInteger("code") == 1) {
			 //保存合同预览文件到本地磁盘
			 downFiles(json.getJSONArray("doc_last_urls"),"d:/"+contractid);
		}
		  
		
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
		// Each element is cast to String, so any element that is not a string throws
		// ClassCastException.
		for(Object url:urls) {
			// Downloads run one after another; the first IOException stops the remaining ones.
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
		// Only a 200 response is saved to disk; any other status prints the body and returns
		// normally, so the caller gets no signal that the download failed.
		int code = request.getResponseCode();
		if(code == HttpURLConnection.HTTP_OK) {
			FileOutputStream fos = null;
			try {
				//文件名
				String fileName = savePath;
				// Adds a separator unless one is already there, e.g. "d:/abc" + "x.pdf" becomes
				// "d:/abc/x.pdf".
				if(!savePath.endsWith("/") && !savePath.endsWith("\\")) {
					fileName+="/";
				}
				//文件名
				fileName+=request.getDownFileName();
				File file = new File(fileName);
				// The file name comes from the server response, so the canonical path must stay
				// under savePath; e.g. "../x.pdf" resolves to d:/x.pdf, lies outside d:/abc, and
				// is rejected.
				if(!file.getCanonicalFile().toPath().startsWith(new File(savePath).getCanonicalFile().toPath())) {
					throw new IOException("文件名无效：" + request.getDownFileName());
				}
				// Creates savePath and any subfolders named in the file name before the file is
				// opened.
				file.getParentFile().mkdirs();
				// Overwrites an existing file of the same name.
				fos = new FileOutputStream(file);
				System.out.println("保存文件至："+fileName);
				//输出响应信息
				request.result(fos);
			}finally {
				// Closes the file even when writing the response throws.
				if(fos != null) {
					fos.close();
				}
			}
		}else {
			System.out.println("错误信息：" + request.resultToString());
		}
	}

	/**
	 * 合同发起
	 * @param contractid
	 * @return
	 * @throws IOException
	 */
	public static JSONObject createContract(String contractid)throws IOException {
		//创建接口
		HttpRequest request = MainTest.createHttpRequest("/api/contract/create");
        InputStream is = null;
        try {
	        //读取待签署的文件
			is = ContractTest.class.getResourceAsStream("/demo.docx");
			request.addInputStream("docx_file","demo.docx",is);

			//文档元数据
			JSONObject xml_metadata = new JSONObject(true);
			xml_metadata.put("姓名", "张三");
			xml_metadata.put("cardname_ID", "110101198001010000");
			xml_metadata.put("year", "2018");
			xml_metadata.put("month", "01");
			xml_metadata.put("day", "01");
			// Sent as a JSON string in one form field, alongside the uploaded document.
			request.addParam("doc_metadata", xml_metadata.toJSONString());
			
			//合同编号
	        request.addParam("contract_id", contractid);
		  //合同名称
	        request.addParam("contract_name", "测试合同");
			//参与签署方数量
			request.addParam("party_count", "1");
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
        finally {
			// The stream stays open until the request has been sent and the response parsed.
			if(is!=null)
				is.close();
		}
	}

	
	/**
	 * 合同签署
	 */
	public static JSONObject signContract(String contractid,String signer_code)throws IOException {

		//创建接口
		HttpRequest request = MainTest.createHttpRequest("/api/contract/exec");

		//合同编号
        request.addParam("contract_id", contractid);
        //业务流水号
        request.addParam("biz_id", UUID.randomUUID().toString().replaceAll("-",""));
        //业务发生时间
        SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        request.addParam("biz_time", sdf.format(new Date()));
		//根据用户编码签署
        request.addParam("signer_code", signer_code);
		// One signature on page 1 at x 200, y 680, applied for the user given by signer_code.
		request.addParam("signatures", "[{ y:680,x:200,pageno:\"1\"}]");
		//发送请求
		request.send();
		// 解析返回的数据
		return JSONObject.parseObject(request.resultToString());
	}
	
}
