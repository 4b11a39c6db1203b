/*
 * Runs the document-based flow in a fixed order: it registers a person and an enterprise, creates
 * a seal for each, uploads a document to start the contract, then has the person sign it. Every
 * step prints the returned JSON without checking its code, so a failed registration or contract
 * start does not stop the later calls. Only the person signs, which matches the single party that
 * createContract declares.
 */
package test;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import test.contract.ContractTest;
import test.signer.SignerTest;

/**
 * 例子2：
 *  个人用户和企业用户都通过api接口注册
 *  个人用户和企业用户分别创建签章
 *  合同通过文档来发起
 *  个人用户签署合同
 */
public class Sample2Main{

	public static void main(String[] args)throws IOException {
		//个人用户的编码
		String signer_code = "0001";
		//个人用户的名称
		String signer_name = "测试个人用户";
		//个人用户的手机号码
		String signer_phone = "13800000000";
		//个人用户的身份证号码
		String signer_idcode = "110101199001010000"; 
		
		//企业用户的编码
		String enterprise_code = "0002";
		//企业用户的名称
		String enterprise_name = "测试企业用户";
		//企业用户的手机号码
		String enterprise_phone = "13800000000";
		//企业用户的统一社会信用代码
		String enterprise_idcode = "91000000000000000X"; 
		
		//用来表示个人用户的签章编码
		String signer_seal_code = "0001001";
		//个人用户的签章名称
		String signer_seal_name = "测试个人用户签章";
		
		//用来表示企业用户的签章编码
		String enterprise_seal_code = "0002002";
		//企业用户的签章名称
		String enterprise_seal_name = "测试企业用户签章";
		
		//用来表示合同的合同编码
		String contract_id = "2020031603";
		
		// Reused for each response and only printed.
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
		System.out.println("企业用户创建印章接口返回信息："+json);
		
		//直接发起合同
		json = ContractTest.createContract(contract_id);
		// Uploads /demo.docx from the classpath with fixed metadata and contract_id as the
		// contract number.
		System.out.println("合同发起接口返回结果："+json);
		
		//签署合同
		json = ContractTest.signContract(contract_id,signer_code);
		// Signs with signer_code at the fixed position that ContractTest.signContract sends (page
		// 1, x 200, y 680).
		System.out.println("用户签署接口返回结果："+json);
	}

}
