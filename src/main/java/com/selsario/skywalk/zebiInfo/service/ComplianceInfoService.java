/*
 * Keeps the compliance message in a file and its enabled flag in a property held by
 * CommonInfoService. getComplianceInfo reports disabled with an empty message when the file is
 * absent, and otherwise pairs the parsed flag with the file's text. saveComplianceInfo writes the
 * file and asks CCRService to sync it only when enabling, then stores the flag.
 */
package com.selsario.skywalk.zebiInfo.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.zebiInfo.ComplianceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("complianceInfoService")
@RemotingDestination
public class ComplianceInfoService extends BaseService {

	private static String COMPLIANCE_ENABLED = "compliance_enabled";
	private static String COMPLIANCE_FILE_PATH = "/etc/zebi/compliance.msg";

	@Autowired
	private CommonInfoService commonInfoService;

	@Autowired
	public CCRService ccrService;

	public ComplianceInfoService() {

	}

	public ComplianceInfo getComplianceInfo() {
		if (!new File(COMPLIANCE_FILE_PATH).exists()) {
			return new ComplianceInfo(false, "");
		}

		// Boolean.parseBoolean turns null, or any text other than true in any case, into false.
		String complianceEnabled = commonInfoService.getProperty(COMPLIANCE_ENABLED);

		try (FileInputStream fis = new FileInputStream(COMPLIANCE_FILE_PATH)) {
			String complianceMessage = IOUtils.toString(fis);

			return new ComplianceInfo(Boolean.parseBoolean(complianceEnabled), complianceMessage);
		} catch (IOException e) {
			throw new ZebiException("Unable to read compliance message.", e);
		}
	}

	@Secured("method#*#update")
	public void saveComplianceInfo(ComplianceInfo info) {
		// Disabling skips the write, so the old message stays on disk and is still returned, with
		// the flag false.
		if (info.isComplianceEnabled()) {
			try (FileOutputStream fos = new FileOutputStream(COMPLIANCE_FILE_PATH);) {
				IOUtils.write(info.getComplianceMessage(), fos);

				ccrService.syncSystemResource(CCRService.SYSTEM_RESOURCE.COMPLIANCE);
			} catch (Exception e) {
				throw new ZebiException("Unable to save compliance message.", e);
			}
		}

		// When enabling, this runs only after a successful write; a failed write throws first and
		// leaves the stored flag unchanged.
		commonInfoService.setProperty(COMPLIANCE_ENABLED, Boolean.toString(info.isComplianceEnabled()), true);
	}
}
