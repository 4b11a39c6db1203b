/*
 * Wraps the signer and seal HTTP endpoints. Each method builds a request with
 * MainTest.createHttpRequest, adds form parameters, sends it and parses the response text into a
 * fastjson JSONObject. main runs the update, password-change, single-seal and all-seals calls in
 * that order with fixed sample values and prints each result. The create, register and createSeal
 * helpers are not called from main.
 */
package test.signer;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import test.MainTest;

import utils.HttpRequest;

public class SignerTest {
	
	public static void main(String[] args) throws IOException {
		String signer_code = "";
		String signer_name = "张三";
		String signer_phone = "13800000002";
		String seal_code = "e6432961f13d488aadada60afdceaaa1";
		String signer_type = "1"; //	用户类型，1 个人用户 2 营业用户
		
		String signer_pwd = "123456";

		String signer_newpwd = "123456";
		String signer_idtype = "0";
		String signer_idcode = "000000199001010011"; 
		
		//修改用户信息
		JSONObject json = updateSigner(signer_code,signer_name,signer_phone,signer_type,signer_idtype,signer_idcode);
		System.out.println("签署用户信息修改接口："+json);
		
		//修改签署人密码
		json = updateSignerWithPwd(signer_code, signer_pwd, signer_newpwd);
		System.out.println("修改签署用户密码接口："+json);
		
		//获取单个印章
		json = getSeal(signer_code, seal_code);
		System.out.println("单个印章接口："+json);
		
		//获取指定用户下所有印章
		json = getSeals(signer_code);
		System.out.println("所有印章接口："+json);
	}
	
	/**
	 * Sends no signer_type or signer_idtype, unlike createCompanySigner, which sets both to 2.
	 */
	public static JSONObject createSigner(String signer_code,String name,String idcode,String phone) throws IOException{
		HttpRequest request = MainTest.createHttpRequest("/api/signer/create");
		request.addParam("signer_code", signer_code);
		request.addParam("signer_name", name);
		request.addParam("signer_phone", phone);
		request.addParam("signer_idcode", idcode);
		request.send();
		// resultToString() is read only after send(), and every method here keeps that order.
		return JSONObject.parseObject(request.resultToString());
	}
	
	/**
	 * Only signer_code varies; the name, phone, type, ID type and ID code are fixed sample values.
	 */
	public static JSONObject createCompanySigner(String signer_code) throws IOException{
		HttpRequest request = MainTest.createHttpRequest("/api/signer/create");
		request.addParam("signer_code", signer_code);
		request.addParam("signer_name", "示例公司");
		request.addParam("signer_phone", "13800000003");
		request.addParam("signer_type", "2");
		request.addParam("signer_idtype", "2");
		request.addParam("signer_idcode", "91000000000000000X");
		request.send();
		
		return JSONObject.parseObject(request.resultToString());
	}
	
	/**
	 * Every argument is passed through unchanged, including signer_type, which main documents as 1
	 * for a personal user and 2 for a business user.
	 */
	public static JSONObject updateSigner(String signer_code,String signer_name,String signer_phone, String signer_type, String signer_idtype, String signer_idcode) throws IOException{
		HttpRequest request = MainTest.createHttpRequest("/api/signer/update");
		request.addParam("signer_code", signer_code);
		request.addParam("signer_name", signer_name);
		request.addParam("signer_phone", signer_phone);
		request.addParam("signer_type", signer_type);
		request.addParam("signer_idtype", signer_idtype);
		request.addParam("signer_idcode", signer_idcode);
		request.send();
		return JSONObject.parseObject(request.resultToString());
	}
	
	/**
	 * Uses the same endpoint as registerEnterpriseSigner. The two differ only in signer_type (1 vs
	 * 2) and signer_idtype (0 vs 2).
	 */
	public static JSONObject registerPersonlSigner(String code,String name,String idcode,String phone) throws IOException{
		HttpRequest request = MainTest.createHttpRequest("/api/signer/register");
		request.addParam("signer_code", code);
		request.addParam("signer_name", name);
		request.addParam("signer_phone", phone);
		request.addParam("signer_type", "1");
		request.addParam("signer_idtype", "0");
		request.addParam("signer_idcode", idcode);
		request.addParam("signer_certtype", "4");
		request.send();
		
		return JSONObject.parseObject(request.resultToString());
	}
	
	public static JSONObject registerEnterpriseSigner(String code,String name,String idcode,String phone) throws IOException{
		HttpRequest request = MainTest.createHttpRequest("/api/signer/register");
		request.addParam("signer_code", code);
		request.addParam("signer_name", name);
		request.addParam("signer_phone", phone);
		request.addParam("signer_type", "2");
		request.addParam("signer_idtype", "2");
		request.addParam("signer_idcode", idcode);
		request.addParam("signer_certtype", "4");
		request.send();
		
		return JSONObject.parseObject(request.resultToString());
	}
	
	/**
	 * The current and new passwords are sent together as plain form parameters in a single
	 * request.
	 */
	public static JSONObject updateSignerWithPwd(String signer_code,String signer_pwd,String signer_newpwd) throws IOException{
		HttpRequest request = MainTest.createHttpRequest("/api/signer/updatePwd");
		request.addParam("signer_code", signer_code);
		request.addParam("signer_pwd", signer_pwd);
		request.addParam("signer_newpwd", signer_newpwd);
		request.send();
		return JSONObject.parseObject(request.resultToString());
	}
	
	public static JSONObject getSeal(String signer_code,String seal_code) throws IOException{
		HttpRequest request = MainTest.createHttpRequest("/api/signer/getSeal");
		request.addParam("signer_code", signer_code);
		request.addParam("seal_code", seal_code);
		request.send();
		return JSONObject.parseObject(request.resultToString());
		
	}
	
	/**
	 * Looks up seals by signer_code alone, whereas getSeal also sends seal_code.
	 */
	public static JSONObject getSeals(String signer_code) throws IOException{
		HttpRequest request = MainTest.createHttpRequest("/api/signer/getSeals");
		request.addParam("signer_code", signer_code);
		request.send();
		return JSONObject.parseObject(request.resultToString());
	}
	
	/**
	 * seal_isdefault is always sent as 1, so every seal created through this helper is requested
	 * as the default.
	 */
	public static JSONObject createSeal(String signer_code,String seal_code,String seal_name) throws IOException{
		HttpRequest request = MainTest.createHttpRequest("/api/seal/create");
		request.addParam("signer_code", signer_code);
		request.addParam("seal_code", seal_code);
		request.addParam("seal_name", seal_name);
		request.addParam("seal_isdefault", "1");
		request.send();
		return JSONObject.parseObject(request.resultToString());
	}
}
