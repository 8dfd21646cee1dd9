package com.selsario.skywalk.common.dto;

/**
 * One row of download_token_and_path_info: a token handed to the client and the file it
 * downloads. The callers store the path of a report or file with setReportPath; the DAO reads it
 * back as the download path.
 */
public class DownloadInfo extends BaseDomain {

	private static final long serialVersionUID = 1L;

	private String downloadToken;
	private String downloadPath;

	public String getDownloadToken() {
		return downloadToken;
	}

	public void setDownloadToken(String downloadToken) {
		this.downloadToken = downloadToken;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setReportPath(String reportPath) {
		this.downloadPath = reportPath;
	}
}
