package com.selsario.skywalk.tdps.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.FileUtil;
import com.selsario.skywalk.common.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * This service reads the TDPS installer details from the local TDPS info XML file.
 */
@Service("tdpsService")
public class TDPSService {
    /** Log object with slf4j specific logging. */
    @Logging
    protected Logger logger;

    /** The Constant TDPS_FILE_PATH. */
    public static final String TDPS_FILE_PATH = "/zebi/apps/tdps/";

    /** The Constant TDPS_INFO_XML_FILE_NAME. */
    public static final String TDPS_INFO_XML_FILE_NAME = "tdps-info.xml";

    /** The Constant TDPS_INFO_XML_ENTRY_TYPE_VERSION. */
    public static final String TDPS_INFO_XML_ENTRY_TYPE_VERSION = "version";

    /** The Constant TDPS_INFO_XML_ENTRY_TYPE_API_VERSION. */
    public static final String TDPS_INFO_XML_ENTRY_TYPE_API_VERSION = "api-version";

    /**
     * Get TDPS installer version information.
     *
     * @return version information
     */
    @RemotingInclude
    @Secured("auth#")
    public String getTDPSInstallerVersion() {
        // Stays empty if the info file cannot be opened or read, so callers get "" rather than an
        // exception.
        String version = "";
            // Only IOException is caught here. Any other exception from the XML lookup reaches the
            // caller.
            // The info file is opened again on every call, so a change to it shows up on the
            // next request.
            try (InputStream is = new FileInputStream(TDPS_FILE_PATH + TDPS_INFO_XML_FILE_NAME)) {
                version = FileUtil.getAttributeFromXML(is, TDPS_INFO_XML_ENTRY_TYPE_VERSION);
            } catch (IOException e) {
                logger.error("Error retrieving version info from TDPS installer. ", e);
            }
        return version;
    }

    /**
     * Get TDPS installer File path.
     * @param platform platform type
     * @return TDPS installer File path
     */
    public String getTDPSInstallerFilePath(String platform) {
        // The platform argument is used as the XML entry name. If the read fails, only the
        // directory "/zebi/apps/tdps/" is returned, with no file name.
        String filePath = TDPS_FILE_PATH;
        String fileName = "";
            try (InputStream is = new FileInputStream(TDPS_FILE_PATH + TDPS_INFO_XML_FILE_NAME)) {
                fileName = FileUtil.getAttributeFromXML(is, platform);
            } catch (IOException e) {
                logger.error("Error retrieving filename from TDPS installer. ", e);
            }
        return filePath + fileName;
    }

    /**
     * Get TDPS installer API version.
     *
     * @return version
     */
    public String getTDPSInstallerApiVersion() {
        // Returns "" when the info file cannot be opened or read.
        String apiVersion = "";
        try (InputStream is = new FileInputStream(TDPS_FILE_PATH + TDPS_INFO_XML_FILE_NAME)) {
            apiVersion = FileUtil.getAttributeFromXML(is, TDPS_INFO_XML_ENTRY_TYPE_API_VERSION);
        } catch (IOException e) {
            logger.error("Error retrieving API version from TDPS installer. ", e);
        }
        return apiVersion;
    }

    /**
     * @return the url of version mapping file for tdps
     */
    private String getTDPSInfoXMLUrl() {
        String localAddress = "";

        try {
            localAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            throw new ZebiException("Local host cannot be resolved to a valid IP address.");
        }

        if (StringUtil.isEmpty(localAddress)) {
            throw new ZebiException("NO_MGMT_ADDRESS", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // Use management network HTTP url.
        StringBuilder sb = new StringBuilder("https://");
        sb.append(localAddress).append(TDPS_FILE_PATH).append(TDPS_INFO_XML_FILE_NAME);
        return sb.toString();
    }
}
