/*
 * Runs one end-to-end flow in a fixed order: it registers a person and an enterprise, creates a
 * seal for each, starts a contract from a template, then has the person sign by SMS and the
 * enterprise sign directly. The one contract_id links the template start to both signing steps,
 * and each seal is tied to a signer code registered just before. Each response is only printed,
 * with its code never checked, so every later step runs even when an earlier one failed.
 */
package test;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import test.contract.ContractSmsSign;
import test.contract.ContractWithTemplateTest;
import test.signer.SignerTest;

/**
 * 例子1：
 *  个人用户和企业用户都通过api接口注册
 *  个人用户和企业用户分别创建签章
 *  合同通过模板来发起
 *  个人用户通过短信签署，企业用户直接签署
 */
public class Sample1Main{

	public static void main(String[] args)throws IOException {
		//个人用户的编码
		String signer_code = "0001";
		//个人用户的名称
		String signer_name = "测试个人用户";
		//个人用户的手机号码
		String signer_phone = "";
		//个人用户的身份证号码
		String signer_idcode = ""; 
		
		//企业用户的编码
		String enterprise_code = "0002";
		//企业用户的名称
		String enterprise_name = "测试企业用户";
		//企业用户的手机号码
		String enterprise_phone = "";
		//企业用户的统一社会信用代码
		String enterprise_idcode = ""; 
		
		//用来表示个人用户的签章编码
		String signer_seal_code = "0001001";
		//个人用户的签章名称
		String signer_seal_name = "测试个人用户签章";
		
		//用来表示企业用户的签章编码
		String enterprise_seal_code = "0002002";
		//企业用户的签章名称
		String enterprise_seal_name = "测试企业用户签章";
		
		//用来表示合同的合同编码
		String contract_id = "2020031601";
		
		// Reused for every response; nothing reads it except the print that follows each call.
		JSONObject json ;	
		//个人用户注册接口
		json = SignerTest.registerPersonlSigner(signer_code,signer_name,signer_idcode,signer_phone);
		System.out.println("注册个人用户接口返回信息："+json);
		
		//企业用户注册接口
		json = SignerTest.registerEnterpriseSigner(enterprise_code,enterprise_name,enterprise_idcode,enterprise_phone);
		System.out.println("注册企业用户接口返回信息："+json);

		//个人用户创建印章接口
		json = SignerTest.createSeal(signer_code,signer_seal_code, signer_seal_name);
		System.out.println("个人用户创建印章接口返回信息："+json);
		
		//企业用户创建印章接口
		json = SignerTest.createSeal(enterprise_code,enterprise_seal_code, enterprise_seal_name);
		// Uses the enterprise code registered above, so registration has to come first.
		System.out.println("企业用户创建印章接口返回信息："+json);
		
		//根据模板发起合同
		json = ContractWithTemplateTest.generateContract(contract_id,"");
		// Starts the contract under contract_id, the id that both the SMS signing step and the
		// enterprise signing step below refer to.
		System.out.println("合同模板发起接口返回结果："+json);
		
		//短信签署接口
		String biz_id = "000011000";//业务流水号
		// The business serial number is fixed here, whereas the contract helpers generate a fresh
		// UUID for each call.
		json = ContractSmsSign.userSmsSign(biz_id,signer_code,contract_id);
		System.out.println("短信签署接口返回结果："+json);
		
		//签署合同
		json = ContractWithTemplateTest.signContract(contract_id,enterprise_code);
		// Signs through the template flow's sign call, which sends no signature position, only the
		// contract id and the enterprise code.
		System.out.println("企业用户签署接口返回结果："+json);
	}

}
