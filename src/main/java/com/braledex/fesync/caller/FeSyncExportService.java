/*
 * Handles a request whose mapped data carries content text, a hash and a file name, and answers
 * with the request's own data plus status header fields. The content is turned into bytes with
 * packHex, its MD5 is checked against the supplied hash, and on a match the bytes are written
 * under the working directory joined with the WEBRULEPATH property, after earlier copies are
 * shifted to numbered backups. Success leaves the status at "/AA" and "AA"; a missing field, hash
 * mismatch, failed write or exception sets ".DPC9998" and "AB" with a description of the cause.
 */
package com.braledex.fesync.caller;

import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAAbstract;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAResponse;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.regex.Pattern;

public class FeSyncExportService extends ServerEPJAVAAbstract{

	@Override
	public void initialize() throws Exception {
		
		
	}

	@Override
	public ServerEPJAVAResponse execute(ServerEPJAVARequest ioRequest)
			throws Exception {
		
		return processHashMap(ioRequest);
	}
	
	private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest ioRequest) throws Exception {
		HashMap<String, String> mappedData = ioRequest.getMappedData();
		HashMap<String, String> properties = getProperties();
		String usrDir = System.getProperty("user.dir").trim();
		String outputPath = properties.get("WEBRULEPATH");
		
		String xmlContent = getValue(mappedData, "message/body/EXPCON_expContent");
		String hashCode = getValue(mappedData, "message/body/EXPHASH_expHash");
		String outputName = getValue(mappedData, "message/body/EXPFILE_expFile");
		getValue(mappedData, "message/body/EXPACT_expAction");
		String msta = "/AA";
		String hdrind = "AA";
		
		HashMap<String, String> respHash = new HashMap<String, String>();
		// Copying the whole request map means the response echoes every incoming field, with only
		// the description and the two header fields overwritten.
		respHash.putAll(ioRequest.getMappedData());
		
		if(xmlContent==null||xmlContent.trim().length()<=0
				||hashCode==null||hashCode.trim().length()<=0||outputName==null){
			msta = ".DPC9998";
			hdrind="AB";
			respHash.put("message/body/DESC_description", StringTools.unpackHex(StringTools.toByteArray("Receives Message Error")));
		} else {
			try {
				byte[] dat = StringTools.packHex(xmlContent);
				
				if(validateHash(dat, hashCode)){
					if(outputXml(dat, usrDir, outputPath, outputName)){
						respHash.put("message/body/DESC_description", StringTools.unpackHex(StringTools.toByteArray("AA")));
					} else {
						msta = ".DPC9998";
						hdrind="AB";
						respHash.put("message/body/DESC_description", StringTools.unpackHex(StringTools.toByteArray("File Write Fail")));
					}
				} else {
					msta = ".DPC9998";
					hdrind="AB";
					respHash.put("message/body/DESC_description", StringTools.unpackHex(StringTools.toByteArray("Validation Fail")));
				}
			} catch (Exception ex) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The description carries the exception message, a line separator, then the full
				// stack trace.
				baos.write(StringTools.toByteArray(ex.getMessage()+System.getProperty("line.separator")));
				ex.printStackTrace(new PrintStream(baos, true));
				msta = ".DPC9998";
				hdrind="AB";
				respHash.put("message/body/DESC_description", StringTools.unpackHex(baos.toByteArray()));
			}
		}
		
		respHash.put("message/header/I13MSTA", msta);
		respHash.put("message/header/HDRIND", hdrind);
		
		return new ServerEPJAVAResponse(respHash, false);
	}

	public String getValue(HashMap<String, String> mappedData,
			String key) {
		return mappedData.get(key);
	}

	public boolean outputXml(byte[] dat, String userDir, String outPath, final String outputName) throws Exception {
		// outPath is joined straight onto outputName with no separator, so the target sits inside
		// dir only if outPath ends with one.
		String dir = userDir+System.getProperty("file.separator")+outPath;
		String path = dir+outputName;
		File file = null;
		
		FileOutputStream fos = null;
		try{
			file = new File(dir);
			if(file.exists() && file.isDirectory()) 
			{
				// Names that resolve outside dir, such as one starting with "../", give false
				// before any file is renamed or written.
				if(!isInsideDirectory(file, new File(path))) {
					return false;
				}
				
				int fileCount = 0;
				int maxCount = 0;
				
				String[] fileNames = file.list(new FilenameFilter(){
					public boolean accept(File dir, String name){
							// Matches only backups of this exact name with a numeric suffix, e.g.
							// "rules.xml.3", with dots in the name taken literally.
							return name.matches(Pattern.quote(outputName)+"\\.[0-9]+$");
					}
				});
				
				if(fileNames!=null){
					for(String name:fileNames){
						fileCount = Integer.parseInt(name.substring(name.lastIndexOf('.')+1));
						maxCount = maxCount>fileCount?maxCount:fileCount;
					}
				}
				
				// Below 4 the count is raised so the highest backup moves up one; at 4 it is not
				// raised, so suffixes never go past 4.
				if(maxCount<4) {
					maxCount++;
				}

				File rename = null;
				File cur = null;
				
				// shift existing backups: name.N -> name.N+1, then name -> name.0
				for(int i=maxCount-1; i>=0;i--){
					rename = new File(path+"."+(i+1));
					cur = new File(path+"."+i);
					cur.renameTo(rename);
				}
							
				rename = new File(path+".0");
				cur = new File(path);
				cur.renameTo(rename);
				
				file = new File(path);
				if(!file.exists() || !file.isFile()) {
					file.createNewFile();
				}
				
				fos = new FileOutputStream(file);
				fos.write(dat, 0, dat.length);
				fos.flush();
				return true;
			}
			
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				fos.close();
			} catch (Exception ex) {
			}
		}
		return false;
	}
	
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/web2" from passing as inside
		// "/data/web".
		if(!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Compares the MD5 of the bytes, rendered with unpackHex, to the given hash ignoring case; any
	 * exception yields false.
	 */
	public boolean validateHash(byte[] data, String hash){
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] datHash = md.digest(data);

		return StringTools.unpackHex(datHash).equalsIgnoreCase(hash);
	
		}catch (Exception ex){
		}
		
		return false;
	}

	@Override
	public void shutdown() throws Exception {
		
		
	}

}
