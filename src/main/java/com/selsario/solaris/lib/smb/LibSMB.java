package com.selsario.solaris.lib.smb;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.selsario.solaris.lib.smb.jna.ILibSMB;
import com.selsario.solaris.lib.sys.jna.libc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jvnet.solaris.jna.Memory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java wrapper around the native SMB calls for the forbidden-IP list and for data encryption.
 */
public class LibSMB {
	private static final Logger logger = LoggerFactory.getLogger(LibSMB.class);

	private static final String SMB_IP_DELIMITER = ";";

	/* ! Get the configured SMB forbidden IPs */
	public List<String> getSMBConfiguredForbiddenIPs() {
		// The native call writes the size it needs into initialSizePointer. It returns 1 while the
		// buffer is too small and 0 on success.
		int initialSize = 2048;
		IntByReference initialSizePointer = new IntByReference(initialSize);
		Memory memory = new Memory(initialSize);
		try {
			int i = ILibSMB.LIBSMB.smb_config_get_forbiddenips(memory, initialSizePointer);
			// A result of 1 means the buffer was too small; retry with the reported size
			while (i == 1) {
				int newSize = initialSizePointer.getValue();
				initialSizePointer.setValue(newSize);
				// Frees the old buffer before replacing it; the finally block frees whichever
				// buffer is current.
				memory.dispose();
				memory = new Memory(newSize);
				i = ILibSMB.LIBSMB.smb_config_get_forbiddenips(memory, initialSizePointer);
			}

			if (i == 0) {
				String ips = memory.getString(0);
				// Info returned includes \0, so be sure to remove it.
				ips = ips.substring(0, initialSizePointer.getValue() - 1);
				// String.split drops trailing empty strings.
				String[] split = ips.split(SMB_IP_DELIMITER);
				ArrayList<String> finalIPs = new ArrayList<>();
				for (String string : split) {
					if (!string.isEmpty() && !string.trim().isEmpty()) {
						finalIPs.add(string);
					}
				}

				return finalIPs;
			}
			else {
				return Collections.emptyList();
			}
		}
		catch (Exception e) {
			logger.error("Error in getting the SMB configured IPs");
			logger.debug("Error in getting the SMB configured IPs", e);
			return Collections.emptyList();
		}
		finally {
			memory.dispose();
		}
	}

	/**
	 * Delete a list of SMB IPs
	 * 
	 * @param IPs
	 * @return a list of the IPs which were deleted
	 */
	public List<String> deleteSMBConfiguredForbiddenIPS(List<String> IPs) {
		// Returns only the IPs whose native delete succeeded, each at most once, in input order. A
		// duplicate input IP still triggers a second native call.
		List<String> deleted = new ArrayList<>();
		for (String ip : IPs) {
			if (deleteSMBConfiguredForbiddenIP(ip) && !deleted.contains(ip)) {
				deleted.add(ip);
			}
		}
		return deleted;
	}

	/**
	 * Add a list of SMB IPs
	 * 
	 * @param IPs
	 * @return a list of the IPs which were added
	 */
	public List<String> addSMBConfiguredForbiddenIPs(List<String> IPs) {
		// Returns only the IPs whose native add succeeded, each at most once, in input order.
		List<String> added = new ArrayList<>();
		for (String ip : IPs) {
			if (addSMBConfiguredForbiddenIP(ip) && !added.contains(ip)) {
				added.add(ip);
			}
		}
		return added;
	}

	/**
	 * Delete a single SMB IP.
	 * 
	 * @param ip
	 * @return true if it was able to delete, false otherwise
	 */
	public boolean deleteSMBConfiguredForbiddenIP(final String ip) {
		// A native return of 0 means success.
		return ILibSMB.LIBSMB.smb_config_delete_forbiddenip(ip) == 0;
	}

	/**
	 * Add a single SMB IP to the forbidden list.
	 * 
	 * @param ip
	 * @return true if it was able to add the IP, false otherwise.
	 */
	public boolean addSMBConfiguredForbiddenIP(final String ip) {
		return ILibSMB.LIBSMB.smb_config_set_forbiddenips(ip) == 0;
	}

	public String smb_encrypt_data(String str_to_encode) {
		// The native side returns allocated memory that the caller owns. It is copied into a Java
		// String and then released with libc free. A null pointer gives "".
		Pointer ptr = ILibSMB.LIBSMB.smb_encrypt_data(str_to_encode);
		String encryptedPassword = "";
		if (null != ptr) {
			encryptedPassword = new String(ptr.getString(0));
			libc.LIBC.free(ptr);
		}
		return encryptedPassword;
	}

	public String smb_decrypt_data(String encoded_str) {
		Pointer ptr = ILibSMB.LIBSMB.smb_decrypt_data(encoded_str);
		String decryptedPassword = "";
		if (null != ptr) {
			decryptedPassword = new String(ptr.getString(0));
			libc.LIBC.free(ptr);
		}
		return decryptedPassword;
	}
}
