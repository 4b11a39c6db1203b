/*
 * Answers signing API calls over HTTP from in-memory state. handle first requires the appid header
 * to match and the sign header to equal the MD5 hex of "."+time+"."+secret, then reads multipart
 * fields and files, and routes by path: /down/ paths serve a stored contract by its list index,
 * paths ending in ToPDF return a generated PDF, and all others go through api's switch, which
 * updates the signers and contracts maps. Each stored contract is appended to the files list, and
 * its index there forms its download URL. Failures become JSON with code 0 and the Fault's status,
 * or 400 for other exceptions.
 */
package stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * 签署服务的替身（stand-in）：远程签署服务在这里访问不到，本类在本机代替它，供 demo 和测试使用。
 * 签署用户、印章、合同只存在内存里；不做真正的实名核验、短信、电子签章和文档转换：
 * 签署后的文件是原文档加上签署记录，转换得到的 PDF 只列出上传文件和元数据。
 * 启动：-Dport=8090 -Dsecret= -Dappid= ，-Dsigners=编码1,编码2 预先登记签署用户（如同在服务控制台里已有的用户）。
 */
public class SignServer implements HttpHandler{
	
	private final String appid;
	private final String secret;
	private final Map<String,JSONObject> signers = new HashMap<String,JSONObject>();
	private final Map<String,Contract> contracts = new HashMap<String,Contract>();
	//下载地址中的序号
	private final List<Contract> files = new ArrayList<Contract>();
	
	static class Contract{
		String name;
		byte[] doc;
		List<String> records = new ArrayList<String>();
		
		Contract(String name,byte[] doc){
			this.name = name;
			this.doc = doc;
		}
	}
	
	static class Fault extends RuntimeException{
		int status;
		
		Fault(int status,String msg){
			super(msg);
			this.status = status;
		}
	}
	
	public SignServer(String appid,String secret){
		this.appid = appid;
		this.secret = secret;
	}
	
	public static void main(String[] args) throws IOException {
		SignServer server = new SignServer(System.getProperty("appid", ""), System.getProperty("secret", ""));
		String seeds = System.getProperty("signers");
		if(seeds != null) {
			for(String code:seeds.split(",", -1)) {
				server.newSigner(code);
			}
		}
		int port = Integer.parseInt(System.getProperty("port", "8090"));
		server.start(port);
		System.out.println("签署服务替身已启动：http://localhost:"+port+"/server/");
	}
	
	/**
	 * 在本机端口上启动，端口为 0 时任选空闲端口
	 */
	public HttpServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/server/", this);
		http.start();
		return http;
	}
	
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json;charset=UTF-8";
		String fileName = null;
		byte[] body;
		try {
			String time = ex.getRequestHeaders().getFirst("time");
			if(!appid.equals(ex.getRequestHeaders().getFirst("appid")) || time == null
					|| !md5("."+time+"."+secret).equals(ex.getRequestHeaders().getFirst("sign"))) {
				throw new Fault(401, "签名校验失败");
			}
			Map<String,String> p = new HashMap<String,String>();
			Map<String,FileItem> f = new HashMap<String,FileItem>();
			parse(ex, p, f);
			String path = ex.getRequestURI().getPath().substring("/server".length());
			String base = "http://"+ex.getRequestHeaders().getFirst("Host")+"/server/down/";
			if(path.startsWith("/down/")) {
				//下载：/down/序号/doc 为合同文档，/down/序号/signed 为签署后的文件
				String[] parts = path.split("/");
				int no = Integer.parseInt(parts[2]);
				if(no >= files.size()) {
					throw new Fault(404, "文件不存在："+path);
				}
				Contract c = files.get(no);
				boolean signed = "signed".equals(parts[3]);
				body = signed ? concat(c.doc, ("\n"+String.join("\n", c.records)+"\n").getBytes(StandardCharsets.UTF_8)) : c.doc;
				fileName = (signed ? "signed_" : "")+c.name;
				type = "application/octet-stream";
			}else if(path.endsWith("ToPDF")) {
				//文档转换：msToPDF 收 ms_file，docxToPDF 收 docx_file 与 docx_metadata，xmlToPDF 收 xml_file 与 xml_metadata
				String kind = path.substring("/api/cnt/".length(), path.length()-"ToPDF".length()).toLowerCase();
				FileItem file = file(f, kind+"_file", 400);
				List<String> lines = new ArrayList<String>();
				lines.add("文件："+file.getName()+"，大小："+file.getSize()+" 字节");
				addMetadata(lines, p.get(kind+"_metadata"));
				body = pdf(lines);
				type = "application/pdf";
				fileName = file.getName()+".pdf";
			}else {
				body = api(path, p, f, base).toJSONString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = e instanceof Fault ? ((Fault)e).status : 400;
			JSONObject r = new JSONObject(true);
			r.put("code", 0);
			r.put("msg", e instanceof Fault ? e.getMessage() : "请求有误："+e);
			body = r.toJSONString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		if(fileName != null) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename="+URLEncoder.encode(fileName, "UTF-8"));
		}
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
	
	private JSONObject api(String path,Map<String,String> p,Map<String,FileItem> f,String base) {
		JSONObject r = new JSONObject(true);
		r.put("code", 1);
		r.put("msg", "成功");
		JSONObject signer;
		Contract c;
		switch(path) {
		case "/api/signer/register":
		case "/api/signer/create":
			need(p, "signer_code");
			signer = signers.containsKey(p.get("signer_code")) ? signers.get(p.get("signer_code")) : newSigner(p.get("signer_code"));
			signer.putAll(p);
			break;
		case "/api/signer/update":
			signer(p.get("signer_code")).putAll(p);
			break;
		case "/api/signer/updatePwd":
			need(p, "signer_newpwd");
			signer = signer(p.get("signer_code"));
			if(signer.containsKey("signer_pwd") && !signer.getString("signer_pwd").equals(p.get("signer_pwd"))) {
				throw new Fault(200, "原密码错误");
			}
			signer.put("signer_pwd", p.get("signer_newpwd"));
			break;
		case "/api/seal/create":
			need(p, "seal_code", "seal_name");
			signer = signer(p.get("signer_code"));
			JSONObject seal = new JSONObject(true);
			seal.put("seal_code", p.get("seal_code"));
			seal.put("seal_name", p.get("seal_name"));
			signer.getJSONObject("seals").put(p.get("seal_code"), seal);
			if("1".equals(p.get("seal_isdefault"))) {
				signer.put("default_seal", p.get("seal_code"));
			}
			break;
		case "/api/signer/getSeal":
			need(p, "seal_code");
			r.put("seal", seal(signer(p.get("signer_code")), p.get("seal_code")));
			break;
		case "/api/signer/getSeals":
			signer = signer(p.get("signer_code"));
			r.put("seals", signer.getJSONObject("seals").values());
			r.put("default_seal", signer.get("default_seal"));
			break;
		case "/api/signer/realNameAuthenticate":
			//替身不做真实核验，字段齐全即通过
			String[] names = {"signer_name", "signer_idcode", "signer_phone", "signer_account"};
			need(p, names);
			for(String name:names) {
				r.put(name, p.get(name));
			}
			r.put("msg", "实名认证通过");
			break;
		case "/api/contract/create":
			need(p, "contract_id");
			FileItem file = file(f, "docx_file", 200);
			c = store(p.get("contract_id"), new Contract(file.getName(), file.get()));
			r.put("doc_last_urls", urls(base, c, "doc"));
			break;
		case "/api/contract/start":
			//没有真实模板：合同文档列出模板编码和元数据
			need(p, "contract_id");
			List<String> lines = new ArrayList<String>();
			lines.add("合同模板："+p.get("contract_tlp_code"));
			addMetadata(lines, p.get("doc_metadata"));
			c = store(p.get("contract_id"), new Contract(p.get("contract_id")+".pdf", pdf(lines)));
			r.put("doc_last_urls", urls(base, c, "doc"));
			break;
		case "/api/contract/exec":
		case "/api/contract/sign":
		case "/api/cntsms/userSmsSign":
			need(p, "contract_id");
			c = contracts.get(p.get("contract_id"));
			if(c == null) {
				throw new Fault(200, "合同不存在："+p.get("contract_id"));
			}
			String where = p.containsKey("signatures") ? "位置："+p.get("signatures") : "默认位置";
			if(path.startsWith("/api/cntsms/")) {
				where = "短信签署，业务流水号："+p.get("biz_id");
			}
			sign(c, signer(p.get("signer_code")), null, where);
			r.put("record_saved_urls", urls(base, c, "signed"));
			break;
		case "/api/cnt/sign":
			need(p, "contract_id", "signer_info");
			file = file(f, "docx_file", 200);
			c = new Contract(file.getName(), file.get());
			for(Object o:JSONArray.parseArray(p.get("signer_info"))) {
				JSONObject info = (JSONObject)o;
				sign(c, signer(info.getString("code")), info.getString("seal_code"), "位置："+info.toJSONString());
			}
			store(p.get("contract_id"), c);
			r.put("record_saved_urls", urls(base, c, "signed"));
			break;
		default:
			throw new Fault(404, "接口不存在："+path);
		}
		return r;
	}
	
	private JSONObject newSigner(String code) {
		JSONObject signer = new JSONObject(true);
		signer.put("signer_code", code);
		signer.put("seals", new JSONObject(true));
		signers.put(code, signer);
		return signer;
	}
	
	private JSONObject signer(String code) {
		if(code == null) {
			throw new Fault(200, "缺少参数：signer_code");
		}
		if(!signers.containsKey(code)) {
			throw new Fault(200, "签署用户不存在："+code);
		}
		return signers.get(code);
	}
	
	private static JSONObject seal(JSONObject signer,String code) {
		JSONObject seal = signer.getJSONObject("seals").getJSONObject(code);
		if(seal == null) {
			throw new Fault(200, "印章不存在："+code);
		}
		return seal;
	}
	
	/**
	 * 记录一次签署，未指定印章时用签署用户的默认印章
	 */
	private static void sign(Contract c,JSONObject signer,String sealCode,String where) {
		if(sealCode == null || sealCode.isEmpty()) {
			sealCode = signer.getString("default_seal");
		}
		String seal = "无";
		if(sealCode != null) {
			seal = sealCode+" "+seal(signer, sealCode).getString("seal_name");
		}
		c.records.add("签署用户："+signer.getString("signer_code")+" "+signer.getOrDefault("signer_name", "")+"，印章："+seal+"，"+where);
	}
	
	private Contract store(String id,Contract c) {
		contracts.put(id, c);
		files.add(c);
		return c;
	}
	
	/**
	 * 合同文件的下载地址：doc 为合同文档，signed 为签署后的文件
	 */
	private String[] urls(String base,Contract c,String kind) {
		return new String[] {base+files.indexOf(c)+"/"+kind};
	}
	
	private static void need(Map<String,String> p,String... names) {
		for(String name:names) {
			if(!p.containsKey(name)) {
				throw new Fault(200, "缺少参数："+name);
			}
		}
	}
	
	private static FileItem file(Map<String,FileItem> f,String name,int status) {
		if(!f.containsKey(name)) {
			throw new Fault(status, "缺少文件："+name);
		}
		return f.get(name);
	}
	
	private static void addMetadata(List<String> lines,String metadata) {
		if(metadata != null) {
			for(Map.Entry<String,Object> e:JSONObject.parseObject(metadata, Feature.OrderedField).entrySet()) {
				lines.add(e.getKey()+"："+e.getValue());
			}
		}
	}
	
	/**
	 * 读取 multipart/form-data 的参数和文件
	 */
	private static void parse(final HttpExchange ex,Map<String,String> p,Map<String,FileItem> f) throws Exception {
		final String type = ex.getRequestHeaders().getFirst("Content-Type");
		if(type == null || !type.startsWith("multipart/")) {
			return;
		}
		FileUpload upload = new FileUpload(new DiskFileItemFactory());
		upload.setHeaderEncoding("UTF-8");
		for(List<FileItem> items:upload.parseParameterMap(new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}
			public int getContentLength() {
				return -1;
			}
			public String getContentType() {
				return type;
			}
			public InputStream getInputStream() {
				return ex.getRequestBody();
			}
		}).values()) {
			FileItem item = items.get(0);
			if(item.isFormField()) {
				p.put(item.getFieldName(), item.getString("UTF-8"));
			}else {
				f.put(item.getFieldName(), item);
			}
		}
	}
	
	private static String md5(String str) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}
	
	private static byte[] concat(byte[] a,byte[] b) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(a, 0, a.length);
		bos.write(b, 0, b.length);
		return bos.toByteArray();
	}
	
	/**
	 * 一页的 PDF，每行一段文字，用不嵌入的宋体（STSong-Light）显示中文
	 */
	static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 50 800 Td");
		for(String line:lines) {
			text.append(" <");
			for(char ch:line.toCharArray()) {
				text.append(String.format("%04x", (int)ch));
			}
			text.append("> Tj T*");
		}
		text.append(" ET");
		String[] objs = {
			"<</Type/Catalog/Pages 2 0 R>>",
			"<</Type/Pages/Kids[3 0 R]/Count 1>>",
			"<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
			"<</Type/Font/Subtype/Type0/BaseFont/STSong-Light/Encoding/UniGB-UCS2-H/DescendantFonts[6 0 R]>>",
			"<</Length "+text.length()+">>stream\n"+text+"\nendstream",
			"<</Type/Font/Subtype/CIDFontType0/BaseFont/STSong-Light/CIDSystemInfo<</Registry(Adobe)/Ordering(GB1)/Supplement 2>>/W[1 95 500]/FontDescriptor 7 0 R>>",
			"<</Type/FontDescriptor/FontName/STSong-Light/Flags 6/FontBBox[-25 -254 1000 880]/ItalicAngle 0/Ascent 880/Descent -120/CapHeight 880/StemV 93>>"
		};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 "+(objs.length+1)+"\n0000000000 65535 f \n");
		for(int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i+1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<</Size ").append(objs.length+1).append("/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
