/*
 * Sends one real-name authentication request with sample name, ID code, phone and account values
 * and prints the raw response text.
 */
package test.other;

import java.io.IOException;

import test.MainTest;

import utils.HttpRequest;

public class RealNameAuthenticateTest {

	public static void main(String[] args) throws IOException {
		HttpRequest request = MainTest.createHttpRequest("/api/signer/realNameAuthenticate");
		request.addParam("signer_name", "张三");
		request.addParam("signer_idcode", "000000199001010022");
		request.addParam("signer_phone","13800000001");
		request.addParam("signer_account", "6200000000000000001");
		System.out.println(request.send().resultToString());
	}

}
