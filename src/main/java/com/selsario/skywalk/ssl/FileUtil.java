/*
 * Copies a file to a sibling whose name adds ".bak", or copies that sibling back, both through one
 * private routine that streams bytes between file channels. Results come back as a boolean rather
 * than an exception, so callers must check the return value.
 */
package com.selsario.skywalk.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

	private static Logger logger = LoggerFactory.getLogger( FileUtil.class );

	private static final String BAK = ".bak";

	private FileUtil() {
		// to prevent the class from instantiating
	}

	/**
	 * For example, "server.pem" is copied to "server.pem.bak", replacing any earlier backup.
	 */
	public static boolean fileBackup(String filename) {
		return fileSaveAs(filename, filename + BAK);
	}

	/**
	 * Returns false when no ".bak" copy exists, leaving the original file untouched.
	 */
	public static boolean fileRevert(String filename) {
		return fileSaveAs(filename+BAK, filename);
	}

	private static boolean fileSaveAs(String src, String dest) {
		if( null == src ) 	return false;

		File srcFile = new File(src);
		if( !srcFile.exists() ) 	return false;
		if( srcFile.isDirectory() ) 	return false;

		File destFile = new File(dest);
		if( destFile.exists() ) destFile.delete();

		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {

			inChannel = new FileInputStream(srcFile).getChannel();
			outChannel = new FileOutputStream(destFile).getChannel();
			long      size = inChannel.size();
			long position = 0;
			// transferTo may move fewer bytes than asked, so the loop keeps advancing the position
			// until the whole source size has been copied.
			while (position < size) {
				position += inChannel.transferTo(position, size, outChannel);
			}
			
		} catch (IOException e){
			logger.error("File Copy failed", e);
			return false;
		} finally {

			if( null != inChannel ) {
				try { inChannel.close(); } catch (IOException e) { /* ignoring */ }
			}

			if( null != outChannel ) {
				try { outChannel.close(); } catch (IOException e) { /* ignoring */ }
			}

		}
		System.out.println("LOGGER: "+logger +", SRC: "+src+", DEST: "+dest);
		return true;
	}
}
