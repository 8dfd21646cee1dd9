/*
 * Static helpers for whole-file reads and writes, path checks, recursive deletion, gzip
 * extraction, properties loading and pulling values out of XML entries inside ZIP archives. Each
 * ZIP method scans entries until the first whose name starts with the given prefix and ends in
 * ".xml", then hands the same ZipInputStream to a StAX parser, so only that entry's bytes are
 * parsed. Read and write failures are either wrapped in ZebiException or logged and turned into a
 * null or empty result, depending on the method.
 */
package com.selsario.skywalk.common.util;

import com.selsario.skywalk.common.exception.ZebiException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

	protected static Logger _logger = LoggerFactory.getLogger(FileUtil.class);

	public static byte[] getBytesFromSmallFile(File f) {
		byte[] bytes = null;

		byte[] buffer = new byte[32 * 1024];
		// The array is sized once from the length reported before reading; if the file grows
		// meanwhile, arraycopy overruns it and the failure surfaces as a ZebiException.
		int byteLength = (int) f.length();
		byte[] dataArray = new byte[byteLength];
		try (FileInputStream fis = new FileInputStream(f);) {
			int len = -1;
			int byteOffset = 0;
			// Chunks of up to 32 KB are appended at byteOffset, so a 70 KB file is filled in three
			// passes: 32, 32 and 6 KB.
			while ((len = fis.read(buffer, 0, buffer.length)) != -1) {

				System.arraycopy(buffer, 0, dataArray, byteOffset, len);
				byteOffset += len;
			}
			bytes = dataArray;
		} catch (Exception e) {

			throw new ZebiException("Unable to process data from file", e);

		}

		return bytes;
	}

	/**
	 * Creates or truncates the file; the caller keeps ownership of the byte array.
	 */
	public static void storeBytesIntoFile(byte[] bytes, File f) {

		try (FileOutputStream fos = new FileOutputStream(f);) {

			fos.write(bytes);
			fos.flush();
		} catch (Exception e) {

			throw new ZebiException("Unable to store data to file", e);
		}

	}

	public static void validateFileName(String fileName) {

		// Rejects path separators and wildcard or redirect characters, so the name stays a single
		// path component; for example "a/b.txt" or "x?.log" throws.
		if (StringUtil.isEmpty(fileName) || fileName.contains("/") || fileName.contains("\\")
				|| fileName.contains("*") || fileName.contains("?") || fileName.contains("<")
				|| fileName.contains(">")) {

			throw new ZebiException("Invalid file name.");
		}

	}

	/**
	 * True for any existing path, including a directory, since only exists() is checked.
	 */
	public static boolean isFile(String filePath) {
		if (filePath != null) {
			File fobject = new File(filePath);
			if (fobject.exists()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean isDirectory(String folderPath) {
		if (folderPath != null) {
			File fobject = new File(folderPath);
			return fobject.isDirectory();
		} else {
			return false;
		}
	}

	/**
	 * Walks directories depth first and deletes only the regular files inside; the directory
	 * entries themselves are left in place. Returns true whether or not anything was deleted.
	 */
	public static boolean deleteFile(String filePath) {

		if (isFile(filePath)) {
			File f = new File(filePath);
			if (f.isDirectory()) {
				for (String s : f.list()) {
					deleteFile(new File(f, s).getPath());
				}
			} else {
				f.delete();
			}
		}
		return true;
	}

	public static String gunZip(String filePath) throws IOException {
		String Extension = "";
		int extIndex = filePath.lastIndexOf(".");
		String outFile = null;
		// With "logs/app.log.gz" the extension is "gz" and the output becomes "logs/app.log"; any
		// other extension skips extraction and returns null.
		Extension = filePath.substring(extIndex + 1);
		if (Extension.equalsIgnoreCase("gz")) {
			FileOutputStream out = null;
			GZIPInputStream gzipInputStream = null;
			FileInputStream fin = null;
			byte[] buf = new byte[1024];
			int len;
			try {
				fin = new FileInputStream(filePath);
				gzipInputStream = new GZIPInputStream(fin);
				outFile = filePath.substring(0, extIndex);
				out = new FileOutputStream(outFile);
				while ((len = gzipInputStream.read(buf)) > 0)
					out.write(buf, 0, len);

				out.flush();

				// The compressed source is removed only after the output has been fully written
				// and flushed.
				new File(filePath).delete();

			} finally {
				// Closing the gzip stream also closes the wrapped file stream, so fin is closed
				// directly only when the gzip wrapper was never created.
				if (gzipInputStream != null)
					gzipInputStream.close();
				else if (fin != null)
					fin.close();
				if (out != null)
					out.close();
			}

		}
		return outFile;
	}

	public static Properties fetchProperties(String propFilePath) {
		Properties properties = null;
		// Returns null when the path does not exist; a directory passes this check but then fails
		// to open, giving a ZebiException.
		if (isFile(propFilePath)) {
			properties = new Properties();
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(new File(propFilePath));
				properties.load(fin);
			} catch (Exception e) {
				throw new ZebiException("Unable to load properties file due to ." + e.getMessage());
			} finally {
				try {
					if (fin != null) {
						fin.close();
					}
				} catch (IOException ignored) {

				}
			}
		}
		return properties;
	}

	public static String ReadXmlEntryFromZipUrl(String zipUrl, String fileName, String xmlEntry) {
		boolean found = false;

		String resultVal = null;
		try (InputStream is = new URL(zipUrl).openStream();
				ZipInputStream zis = new ZipInputStream(is);) {

			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {

				// A prefix match, so "config" selects "config.xml", "config/app.xml" or
				// "configX.xml", whichever comes first in archive order.
				if (ze.getName().startsWith(fileName)) {
					if (ze.getName().endsWith(".xml")) {
						found = true;

						break;
					}

				}
			}

			if (found) {
				// zis is now positioned at the matched entry's data, so the parser reads that
				// entry alone; null means no entry matched, while "" means the entry lacked the
				// element.
				resultVal = getAttributeFromXML(zis, xmlEntry);
			}

		} catch (IOException e) {
			_logger.error("Error in FileUtil.ReadXmlEntryFromZipUrl :-> " + e.getMessage(), e);
		}

		return resultVal;
	}

	public static String ReadXmlEntryFromZip(String zipPath, String fileName, String xmlEntry) {
		boolean found = false;

		String resultVal = null;
		try (InputStream is = new FileInputStream(zipPath); ZipInputStream zis = new ZipInputStream(is);) {

			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				if (ze.getName().startsWith(fileName)) {
					if (ze.getName().endsWith(".xml")) {
						found = true;
						break;
					}
				}
			}

			if (found) {
				resultVal = getAttributeFromXML(zis, xmlEntry);
			}

		} catch (IOException e) {
			_logger.error("Error in FileUtil.ReadXmlEntryFromZip :-> " + e.getMessage(), e);
		}

		return resultVal;
	}

	public static String ReadXmlTagAttributeFromZip(String zipPath, String fileName, String xmlEntry, String attrbuteId,
			HashMap<String, String> validator) {

		boolean found = false;

		String resultVal = null;
		try (InputStream is = new FileInputStream(zipPath); ZipInputStream zis = new ZipInputStream(is);) {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				if (ze.getName().startsWith(fileName)) {
					if (ze.getName().endsWith(".xml")) {
						found = true;
						break;
					}
				}
			}

			if (found) {
				// Any exception, including XML errors thrown from the entry scan, is logged and
				// gives null.
				resultVal = getTagAttributeFromXML(zis, xmlEntry, attrbuteId, validator);
			}

		} catch (Exception e) {
			_logger.error("Error in FileUtil.ReadXmlTagAttributeFromZip :-> " + e.getMessage(), e);
		}

		return resultVal;
	}

	// Creates a StAX factory that does not resolve DTDs or external entities.
	private static XMLInputFactory newSafeInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		return factory;
	}

	/**
	 * Returns the text of the first element whose local name equals xmlEntry, or "" when none is
	 * found or parsing fails.
	 */
	public static String getAttributeFromXML(InputStream in, String xmlEntry) {

		String resultVal = "";

		try {
			XMLStreamReader reader = newSafeInputFactory().createXMLStreamReader(in);

			String attributeType = "";

			while (reader.hasNext()) {
				int next = reader.next();
				switch (next) {
				case XMLStreamReader.START_ELEMENT:

					attributeType = reader.getName().getLocalPart();
					if (attributeType.equals(xmlEntry)) {
						// getElementText needs a text-only element; a nested child raises
						// XMLStreamException, which is logged and yields "".
						resultVal = reader.getElementText();
						return resultVal;
					}
				}
			}
		} catch (XMLStreamException e) {
			_logger.error("Error in FileUtil.getAttributeFromXML :-> " + e.getMessage(), e);

		}

		return resultVal;
	}

	public static String getTagAttributeFromXML(InputStream in, String xmlEntry, String attrbuteId,
			HashMap<String, String> validator) {
		String resultVal = "";

		try {

			XMLStreamReader reader = newSafeInputFactory().createXMLStreamReader(in);

			String attributeType = "";

			while (reader.hasNext()) {
				int next = reader.next();
				switch (next) {
				case XMLStreamReader.START_ELEMENT:

					attributeType = reader.getName().getLocalPart();
					if (attributeType.equals(xmlEntry)) {

						boolean isValid = true;

						// every validator entry must match the element's attribute value
						if (validator != null && !validator.isEmpty()) {
							Iterator<Map.Entry<String, String>> it = validator.entrySet().iterator();
							while (it.hasNext()) {
								Map.Entry<String, String> pair = it.next();
								// Comparison ignores case, and an absent attribute reads as null,
								// which never matches, so the element is skipped and the search
								// goes on to the next element with that name.
								if (!pair.getValue().equalsIgnoreCase(reader.getAttributeValue(null, pair.getKey()))) {
									isValid = false;
									break;
								}
							}

						}

						if (isValid) {
							// Can be null when the matching element has no attribute named
							// attrbuteId.
							resultVal = reader.getAttributeValue(null, attrbuteId);
							return resultVal;
						}
					}
				}
			}
		} catch (XMLStreamException e) {
			_logger.error("Error in FileUtil.getTagAttributeFromXML :-> " + e.getMessage(), e);
		}

		return resultVal;
	}

	/**
	 * The input stream is read to its end but not closed; closing it stays with the caller.
	 */
	public static void storeIntoFileFromStream(InputStream is, File f) throws IOException {

		if (is == null) {

			throw new ZebiException("Inputstream is null.");

		}

		try (FileOutputStream fos = new FileOutputStream(f);) {

			byte[] buf = new byte[32 * 1024];

			int len;
			while ((len = is.read(buf, 0, buf.length)) != -1) {
				fos.write(buf, 0, len);
			}

			fos.flush();
		} catch (Exception e) {

			throw e;
		}

	}

	public static void moveFile(File source, File destination) throws IOException {
		FileUtils.moveFile(source, destination);
	}

	public static void deleteDirectory(File dir) throws IOException {
		FileUtils.deleteDirectory(dir);
	}
	
	public static void copyDirectory(File src, File dst) throws IOException {
		FileUtils.copyDirectory(src, dst);
	}

	public static String FetchXMLFileFromZip(String zipPath, String fileName) {

		boolean found = false;

		try (InputStream is = new FileInputStream(zipPath); ZipInputStream zis = new ZipInputStream(is);) {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				if (ze.getName().startsWith(fileName)) {
					if (ze.getName().endsWith(".xml")) {
						found = true;
						break;
					}
				}
			}

			if (found) {

				InputStreamReader is_reader = new InputStreamReader(zis);
				BufferedReader in = new BufferedReader(is_reader);

				String readed;
				StringBuilder xmlFile = new StringBuilder();
				// readLine drops line terminators and lines are joined with nothing between them,
				// so "<a>\n<b/>" comes back as "<a><b/>"; bytes are decoded with the platform
				// default charset.
				while ((readed = in.readLine()) != null) {
					xmlFile.append(readed);
				}

				return xmlFile.toString();
			}

		} catch (IOException e) {
			_logger.error("Error in FileUtil.ReadXmlEntryFromZip :-> " + e.getMessage(), e);
		}

		// Returned both when no entry matched and after a logged I/O error.
		return "";

	}

}
