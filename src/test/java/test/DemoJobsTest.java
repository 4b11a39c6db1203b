/*
 * Runs the demo entry points against an in-process signing server that is started once for the
 * class on a free port, with its /server/ address put into the server_url system property before
 * any test. The server keeps its signers and contracts in memory for the whole class, so most
 * tests register signers and contracts under their own codes. Results are checked through the
 * reply's code field, where 1 means success and 0 a failure, and through files downloaded into
 * folders under a temporary root. Demos that only print are run through out, which captures
 * System.out.
 */
package test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import stub.SignServer;
import test.contract.ContractDocTest;
import test.contract.ContractSmsSign;
import test.contract.ContractTest;
import test.contract.ContractWithTemplateTest;
import test.docdeal.DocConvertPdfTest;
import test.other.RealNameAuthenticateTest;
import test.signer.SignerTest;
import utils.HttpRequest;

/**
 * 每个 demo 的功能各一个测试，请求经 MainTest 发到本机启动的签署服务替身
 */
public class DemoJobsTest {
	
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static HttpServer server;
	
	@BeforeClass
	public static void start() throws IOException {
		// Port 0 lets the system pick a free port; the empty appid and secret are the values the
		// server checks the appid and sign headers against.
		server = new SignServer("", "").start(0);
		System.setProperty("server_url", "http://localhost:"+server.getAddress().getPort()+"/server/");
	}
	
	@AfterClass
	public static void stop() {
		server.stop(0);
	}
	
	/**
	 * The first request uses an upper-case scheme against the shared server; the second goes to a
	 * server with another secret, whose MD5 check of "."+time+"."+secret fails, giving 401 with
	 * code 0. resultToString still returns that JSON because result reads the error stream for
	 * statuses of 400 and up.
	 */
	@Test
	public void signedRequest() throws Exception {
		SignerTest.registerPersonlSigner("r1", "张三", "110101199001010000", "13800000000");
		//完整地址，不分大小写
		HttpRequest request = MainTest.createHttpRequest("HTTP://localhost:"+server.getAddress().getPort()+"/server/api/signer/getSeals");
		request.addParam("signer_code", "r1");
		assertEquals(1, code(JSONObject.parseObject(request.send().resultToString())));
		//密钥不同的服务拒绝请求
		HttpServer other = new SignServer("", "另一个密钥").start(0);
		try {
			request = MainTest.createHttpRequest("http://localhost:"+other.getAddress().getPort()+"/server/api/signer/getSeals");
			request.addParam("signer_code", "r1");
			JSONObject json = JSONObject.parseObject(request.send().resultToString());
			assertEquals(401, request.getResponseCode());
			assertEquals(0, code(json));
		} finally {
			other.stop(0);
		}
	}
	
	@Test
	public void signers() throws Exception {
		assertEquals(1, code(SignerTest.registerPersonlSigner("p1", "张三", "110101199001010000", "13800000000")));
		assertEquals(1, code(SignerTest.registerEnterpriseSigner("e1", "测试企业", "91000000000000000X", "13800000000")));
		assertEquals(1, code(SignerTest.createSigner("p2", "李四", "110101199001010011", "13800000001")));
		assertEquals(1, code(SignerTest.createCompanySigner("e2")));
		assertEquals(1, code(SignerTest.updateSigner("p2", "李四", "13800000002", "1", "0", "110101199001010011")));
		// p2 has no stored password yet, so any old password passes and 123456 is stored; 654321
		// then mismatches and gives code 0, while 123456 matches and sets 111111.
		assertEquals(1, code(SignerTest.updateSignerWithPwd("p2", "", "123456")));
		assertEquals(0, code(SignerTest.updateSignerWithPwd("p2", "654321", "111111")));
		assertEquals(1, code(SignerTest.updateSignerWithPwd("p2", "123456", "111111")));
	}
	
	@Test
	public void seals() throws Exception {
		SignerTest.registerPersonlSigner("s1", "张三", "110101199001010000", "13800000000");
		assertEquals(1, code(SignerTest.createSeal("s1", "s1001", "张三签章")));
		assertEquals(1, code(SignerTest.createSeal("s1", "s1002", "张三私章")));
		assertEquals("张三签章", SignerTest.getSeal("s1", "s1001").getJSONObject("seal").getString("seal_name"));
		// Seals are stored per signer under their seal codes, so s1001 and s1002 give two entries.
		assertEquals(2, SignerTest.getSeals("s1").getJSONArray("seals").size());
		// s1003 was never created, so the lookup fails and the reply carries code 0.
		assertEquals(0, code(SignerTest.getSeal("s1", "s1003")));
	}
	
	@Test
	public void contractFromDocument() throws Exception {
		signer("c1", "王五", "c1001");
		File dir = tmp.newFolder();
		JSONObject json = ContractTest.createContract("c-doc");
		assertEquals(1, code(json));
		ContractTest.downFiles(json.getJSONArray("doc_last_urls"), dir.getPath());
		// The document download returns the stored bytes unchanged, so they must equal
		// src/main/resources/demo.docx byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("src/main/resources/demo.docx").toPath()), Files.readAllBytes(new File(dir, "demo.docx").toPath()));
		json = ContractTest.signContract("c-doc", "c1");
		assertEquals(1, code(json));
		ContractTest.downFiles(json.getJSONArray("record_saved_urls"), dir.getPath());
		// The signed download is the document followed by one text line per signing record, so a
		// plain string search finds the record.
		assertTrue(read(new File(dir, "signed_demo.docx")).contains("c1 王五，印章：c1001"));
	}
	
	@Test
	public void contractFromTemplate() throws Exception {
		signer("t1", "赵六", "t1001");
		File dir = tmp.newFolder();
		JSONObject json = ContractWithTemplateTest.generateContract("c-tpl", "tpl1");
		assertEquals(1, code(json));
		ContractWithTemplateTest.downFiles(json.getJSONArray("doc_last_urls"), dir.getPath());
		assertTrue(read(new File(dir, "c-tpl.pdf")).startsWith("%PDF-"));
		assertEquals(1, code(ContractWithTemplateTest.signContract("c-tpl", "t1")));
		// An unknown contract id fails on the server and comes back as code 0.
		assertEquals(0, code(ContractWithTemplateTest.signContract("没有的合同", "t1")));
	}
	
	@Test
	public void smsSign() throws Exception {
		signer("m1", "孙七", "m1001");
		ContractWithTemplateTest.generateContract("c-sms", "");
		JSONObject json = ContractSmsSign.userSmsSign("biz0001", "m1", "c-sms");
		assertEquals(1, code(json));
		File dir = tmp.newFolder();
		ContractTest.downFiles(json.getJSONArray("record_saved_urls"), dir.getPath());
		// An SMS signing records the business serial number in place of a position.
		assertTrue(read(new File(dir, "signed_c-sms.pdf")).contains("m1 孙七，印章：m1001 孙七签章，短信签署，业务流水号：biz0001"));
	}
	
	@Test
	public void uploadAndSign() throws Throwable {
		signer("用户编码", "周八", "u1001");
		// The assertion below expects the record to name 用户编码, so the signer must exist under that
		// code before the demo signs.
		String out = out(() -> ContractDocTest.main(new String[0]));
		File saved = new File("d:/自定义合同编号/signed_demo.pdf");
		try {
			assertTrue(out, out.contains("保存文件至：d:/自定义合同编号/signed_demo.pdf"));
			assertTrue(read(saved).contains("用户编码 周八，印章：u1001"));
		} finally {
			// Deletes the file before its folders because File.delete removes only empty
			// directories.
			saved.delete();
			saved.getParentFile().delete();
			saved.getParentFile().getParentFile().delete();
		}
	}
	
	@Test
	public void convertToPdf() throws Exception {
		File dir = tmp.newFolder();
		DocConvertPdfTest.ms_to_pdf(dir+"/ms.pdf");
		DocConvertPdfTest.docx_to_pdf(dir+"/docx.pdf");
		DocConvertPdfTest.xml_to_pdf(dir+"/xml.pdf");
		for(String name:new String[] {"ms.pdf", "docx.pdf", "xml.pdf"}) {
			assertTrue(name, read(new File(dir, name)).startsWith("%PDF-"));
		}
	}
	
	@Test
	public void realNameAuthenticate() throws Throwable {
		JSONObject json = JSONObject.parseObject(out(() -> RealNameAuthenticateTest.main(new String[0])));
		assertEquals(1, code(json));
		assertEquals("张三", json.getString("signer_name"));
	}
	
	@Test
	public void downFileRefusesNameOutsideFolder() throws Exception {
		// A contract id of ../逃逸 makes the server offer the name ../逃逸.pdf; both download helpers
		// must refuse it with a message starting 文件名无效.
		JSONObject json = ContractWithTemplateTest.generateContract("../逃逸", "");
		String url = json.getJSONArray("doc_last_urls").getString(0);
		File dir = tmp.newFolder();
		for(ThrowingRunnable down:new ThrowingRunnable[] {() -> ContractTest.downFile(url, dir.getPath()), () -> ContractWithTemplateTest.downFile(url, dir.getPath())}) {
			try {
				down.run();
				// fail throws an AssertionError that the catch below also takes, and its message
				// does not start with 文件名无效, so the test still fails.
				fail("应拒绝文件名");
			} catch (Throwable e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("文件名无效"));
			}
		}
		// Checks that nothing was written to the parent of the download folder.
		assertFalse(new File(dir.getParentFile(), "逃逸.pdf").exists());
		//下载失败只打印错误信息，不写文件
		ContractTest.downFile(url.replaceAll("/down/\\d+/", "/down/99999/"), dir.getPath());
		assertEquals(0, dir.list().length);
	}
	
	@Test
	public void sampleFlows() throws Throwable {
		// The two samples' outputs are joined and must give 13 lines in all.
		String out = out(() -> Sample1Main.main(new String[0])) + out(() -> Sample2Main.main(new String[0]));
		String[] lines = out.trim().split("\n");
		assertEquals(13, lines.length);
		for(String line:lines) {
			// Each line is parsed from after its first full-width colon; a line without one has
			// indexOf -1, so the whole line is parsed.
			assertEquals(line, 1, code(JSONObject.parseObject(line.substring(line.indexOf('：')+1))));
		}
	}
	
	private static int code(JSONObject json) {
		// getIntValue gives 0 when code is absent, which these tests read as failure.
		return json.getIntValue("code");
	}
	
	/**
	 * Every signer gets the same identity and phone numbers; the seal is named after the signer
	 * plus 签章.
	 */
	private static void signer(String code,String name,String sealCode) throws IOException {
		SignerTest.registerPersonlSigner(code, name, "110101199001010000", "13800000000");
		SignerTest.createSeal(code, sealCode, name+"签章");
	}
	
	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
	
	/**
	 * 运行并取得打印的内容
	 */
	private static String out(ThrowingRunnable run) throws Throwable {
		// System.out is restored in finally even if run throws; the capturing stream autoflushes
		// and is decoded as UTF-8.
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true, "UTF-8"));
		try {
			run.run();
		} finally {
			System.setOut(old);
		}
		return bos.toString("UTF-8");
	}
}
