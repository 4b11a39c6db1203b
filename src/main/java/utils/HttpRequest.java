/*
 * Builds and sends a multipart/form-data POST, then reads the reply from the same connection.
 * Headers, text fields and file streams are gathered in insertion-ordered maps. send() opens the
 * connection and writes every field, then every file, each between lines of one random boundary,
 * and stores the connection in conn. getResponseCode, result, resultToString and getDownFileName
 * all read that stored connection, so they work only after send has run.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 以 multipart/form-data (UTF-8) 发送参数和文件的 POST 请求
 */
public class HttpRequest {
	
	private String url;
	/**
	 * Applied after Content-Type in send, and setRequestProperty replaces an earlier value, so a
	 * header named Content-Type here overrides the multipart one and its boundary.
	 */
	private Map<String,String> headers = new LinkedHashMap<String,String>();
	private Map<String,String> params = new LinkedHashMap<String,String>();
	/**
	 * Keyed by form field name, so adding a second stream under the same name keeps only the last
	 * one, in the position of the first.
	 */
	private Map<String,FileHolder> files = new LinkedHashMap<String,FileHolder>();
	/**
	 * Null until send runs; every reading method dereferences it.
	 */
	private HttpURLConnection conn;
	
	public HttpRequest(String url){
		this.url = url;
	}
	
	public void addHeader(String name,String value){
		headers.put(name, value);
	}
	
	public void addParam(String name,String value){
		params.put(name, value);
	}
	
	public void addInputStream(String name,String filename,InputStream is){
		files.put(name, new FileHolder(filename, is));
	}
	
	/**
	 * 发送请求，返回自身以便读取结果
	 */
	public HttpRequest send() throws IOException{
		// A UUID without hyphens gives 32 hex characters; the body content is not checked for this
		// string.
		String boundary = UUID.randomUUID().toString().replaceAll("-","");
		conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
		for(Map.Entry<String,String> e:headers.entrySet()){
			conn.setRequestProperty(e.getKey(), e.getValue());
		}
		OutputStream out = conn.getOutputStream();
		try {
			for(Map.Entry<String,String> e:params.entrySet()){
				// Each text part is the boundary line, one Content-Disposition header, a blank
				// line, then the value and CRLF; names and values are written exactly as given.
				write(out, "--"+boundary+"\r\nContent-Disposition: form-data; name=\""+e.getKey()+"\"\r\n\r\n"+e.getValue()+"\r\n");
			}
			for(Map.Entry<String,FileHolder> e:files.entrySet()){
				write(out, "--"+boundary+"\r\nContent-Disposition: form-data; name=\""+e.getKey()+"\"; filename=\""+e.getValue().getFilename()
						+"\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				// Reads the caller's stream to its end without closing it, so the caller still
				// owns and closes it.
				copy(e.getValue().getInputStream(), out);
				write(out, "\r\n");
			}
			// The trailing "--" marks the last boundary; with no fields and no files the body is
			// only this line.
			write(out, "--"+boundary+"--\r\n");
		} finally {
			out.close();
		}
		return this;
	}
	
	public int getResponseCode() throws IOException{
		return conn.getResponseCode();
	}
	
	/**
	 * 响应内容转为字符串，出错时读取错误信息
	 */
	public String resultToString() throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		result(bos);
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}
	
	public void result(OutputStream os) throws IOException{
		// A status of 400 or more switches to the error stream, which may be null; then nothing is
		// written to os. For example, a 401 reply's JSON body is still read this way.
		InputStream is = getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		if(is == null) {
			return;
		}
		try {
			copy(is, os);
		} finally {
			is.close();
		}
	}
	
	/**
	 * 从响应头 Content-Disposition 取下载文件名
	 */
	public String getDownFileName() throws IOException{
		String disposition = conn.getHeaderField("Content-Disposition");
		if(disposition == null || disposition.indexOf("filename=") < 0) {
			return null;
		}
		// Keeps everything after the first "filename=", removes all quotes and URL-decodes it, so
		// filename=signed_demo.docx gives signed_demo.docx, and "+" or %20 turn into spaces.
		String name = disposition.substring(disposition.indexOf("filename=")+9).replace("\"", "");
		return URLDecoder.decode(name, "UTF-8");
	}
	
	private static void write(OutputStream out,String str) throws IOException{
		out.write(str.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Copies in 8192-byte chunks until read returns -1; neither stream is closed here.
	 */
	private static void copy(InputStream is,OutputStream os) throws IOException{
		byte[] buf = new byte[8192];
		int len;
		while((len = is.read(buf)) != -1){
			os.write(buf, 0, len);
		}
	}
}
