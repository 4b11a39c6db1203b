/*
 * Uploads a bundled classpath document to one of three PDF conversion endpoints, sometimes with a
 * JSON metadata parameter, and saves the result. Each method builds its request with
 * MainTest.createHttpRequest and sends it. On HTTP 200 it streams the body into saveFile; any
 * other status prints the response body as an error. main runs only the docx conversion.
 */
package test.docdeal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import test.MainTest;

import utils.HttpRequest;

public class DocConvertPdfTest {

	public static void main(String[] args) throws IOException {
		// ms_to_pdf and xml_to_pdf are not called from here.
		docx_to_pdf("d:/test.pdf");
	}
	
	public static void ms_to_pdf(String saveFile) throws IOException{
		HttpRequest request = MainTest.createHttpRequest("/api/cnt/msToPDF");
		InputStream is = null;
		try {
			is = DocConvertPdfTest.class.getResourceAsStream("/demo.doc");
			request.addInputStream("ms_file", "demo.doc", is);
			request.send();
			int code = request.getResponseCode();
			System.out.println("状态码："+code);
			if(code==HttpURLConnection.HTTP_OK){
				System.out.println("生成成功");
				FileOutputStream fos = null;
				try{
					File file = new File(saveFile);
					// saveFile must include a parent directory because getParentFile() is
					// dereferenced. mkdirs() creates any missing directories, and its false result
					// when they already exist is ignored.
					file.getParentFile().mkdirs();
					fos = new FileOutputStream(file);
					System.out.println("保存文件至："+saveFile);
					// The inner finally closes fos even if this copy throws. That happens before
					// the outer finally closes the upload stream.
					request.result(fos);
				}finally{
					if(fos!=null) fos.close();
				}
			}else{
				// A non-200 status is printed, not thrown, so the method returns normally and no
				// file is written.
				System.out.println("错误信息："+request.resultToString());
			}
		}finally{
			if(is!=null) is.close();
		}
	}
	
	public static void docx_to_pdf(String saveFile) throws IOException{
		HttpRequest request = MainTest.createHttpRequest("/api/cnt/docxToPDF");
		InputStream is = null;
		try {
			is = DocConvertPdfTest.class.getResourceAsStream("/demo2.docx");
			// The upload is named demo.docx although the resource read is demo2.docx; only the
			// name passed here is sent.
			request.addInputStream("docx_file", "demo.docx", is);
			
			// The true flag keeps insertion order, so the fields serialize in the order they are
			// put below.
			JSONObject docx_metadata = new JSONObject(true);
			docx_metadata.put("姓名", "张三");
			docx_metadata.put("cardname_ID", "000000199001010011");
			docx_metadata.put("year", "2018");
			docx_metadata.put("month", "01");
			docx_metadata.put("day", "01");
			docx_metadata.put("checkbox1", "□");
			docx_metadata.put("checkbox2", "☑");
			docx_metadata.put("checkbox3", "☒");
			
			JSONArray rows = new JSONArray();
			JSONObject row1 = new JSONObject();
			row1.put("idtype", "身份证");
			row1.put("idcode", "000000199001010033");
			rows.add(row1);
			
			JSONObject row2 = new JSONObject();
			row2.put("idtype", "驾驶证");
			row2.put("idcode", "987456123456789");
			rows.add(row2);
			
			// item is a JSON array of row objects, each with idtype and idcode; here it has two
			// elements.
			docx_metadata.put("item", rows);
			
			System.out.println(JSONObject.toJSONString(docx_metadata, true));
			
			// The parameter is the same pretty-printed text shown above, so it contains line
			// breaks and indentation.
			request.addParam("docx_metadata", JSONObject.toJSONString(docx_metadata, true));
			
			request.send();
			int code = request.getResponseCode();
			System.out.println("状态码："+code);
			if(code==HttpURLConnection.HTTP_OK){
				System.out.println("生成成功");
				FileOutputStream fos = null;
				try{
					File file = new File(saveFile);
					file.getParentFile().mkdirs();
					fos = new FileOutputStream(file);
					System.out.println("保存文件至："+saveFile);
					request.result(fos);
				}finally{
					if(fos!=null) fos.close();
				}
			}else{
				System.out.println("错误信息："+request.resultToString());
			}
		}finally{
			if(is!=null) is.close();
		}
	}
	
	public static void xml_to_pdf(String saveFile) throws IOException{
		HttpRequest request = MainTest.createHttpRequest("/api/cnt/xmlToPDF");
		InputStream is = null;
		try {
			is = DocConvertPdfTest.class.getResourceAsStream("/demo.xml");
			request.addInputStream("xml_file", "demo.xml", is);
			
			JSONObject xml_metadata = new JSONObject(true);
			xml_metadata.put("姓名", "张三");
			xml_metadata.put("cardname_ID", "000000199001010011");
			xml_metadata.put("year", "2018");
			xml_metadata.put("month", "01");
			xml_metadata.put("day", "01");
			
			// Sent in compact form, unlike the pretty-printed docx metadata.
			request.addParam("xml_metadata", xml_metadata.toJSONString());
			
			request.send();
			int code = request.getResponseCode();
			System.out.println("状态码："+code);
			if(code==HttpURLConnection.HTTP_OK){
				System.out.println("生成成功");
				FileOutputStream fos = null;
				try{
					File file = new File(saveFile);
					file.getParentFile().mkdirs();
					fos = new FileOutputStream(file);
					System.out.println("保存文件至："+saveFile);
					request.result(fos);
				}finally{
					if(fos!=null) fos.close();
				}
			}else{
				System.out.println("错误信息："+request.resultToString());
			}
		}finally{
			if(is!=null) is.close();
		}
	}
}
