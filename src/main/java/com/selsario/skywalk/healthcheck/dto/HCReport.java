package com.selsario.skywalk.healthcheck.dto;

import java.io.Serializable;

/**
 * One line of a health check report: a validation, its type, its status (0 success, 1 info, 2 warning,
 * 3 and above error) and the message it ended with.
 */
public class HCReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private String validationName;
	private String validationType;
	private String validationDetails;
	private String status;
	private String endMessage;

	public String getValidationName() {
		return validationName;
	}

	public void setValidationName(String validationName) {
		this.validationName = validationName;
	}

	public String getValidationType() {
		return validationType;
	}

	public void setValidationType(String validationType) {
		this.validationType = validationType;
	}

	public String getValidationDetails() {
		return validationDetails;
	}

	public void setValidationDetails(String validationDetails) {
		this.validationDetails = validationDetails;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEndMessage() {
		return endMessage;
	}

	public void setEndMessage(String endMessage) {
		this.endMessage = endMessage;
	}
}
