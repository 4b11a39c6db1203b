/*
 * Pairs an upload filename with its content source, which is either a File opened on demand or an
 * already open stream.
 */
package utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileHolder {
	
	private File file;
	private String filename;
	private InputStream is;
	
	public FileHolder(File file){
		this.filename = file.getName();
		this.file = file;
	}
	
	public FileHolder(String filename,InputStream is){
		this.filename = filename;
		this.is = is;
	}

	/**
	 * A file-backed holder opens a new stream on each call, which the caller must close. A
	 * stream-backed holder returns the same stream every time.
	 */
	public InputStream getInputStream() throws FileNotFoundException {
		if(is==null){
			return new FileInputStream(file);
		}else{
			return is;
		}
	}

	public String getFilename() {
		return filename;
	}
}
