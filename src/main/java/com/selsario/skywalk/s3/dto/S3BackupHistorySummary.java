/*
 * Holds counts that summarize a set of backups: the total, full versus incremental, and successful
 * versus failed. It only stores the numbers; nothing here checks that either split adds up to the
 * total.
 */
package com.selsario.skywalk.s3.dto;

public class S3BackupHistorySummary {
	
	private int totalBackups;
	private int totalFull;
	private int totalIncremental;
	
	private int totalSuccessful;
	private int totalFailed;
	
	/**
	 * Explicit no-argument constructor; every count starts at zero.
	 */
	public S3BackupHistorySummary() {
		
	}
	
	public int getTotalBackups() {
		return totalBackups;
	}

	public void setTotalBackups(int totalBackups) {
		this.totalBackups = totalBackups;
	}

	public int getTotalFull() {
		return totalFull;
	}

	public void setTotalFull(int totalFull) {
		this.totalFull = totalFull;
	}

	public int getTotalIncremental() {
		return totalIncremental;
	}

	public void setTotalIncremental(int totalIncremental) {
		this.totalIncremental = totalIncremental;
	}

	public int getTotalSuccessful() {
		return totalSuccessful;
	}

	public void setTotalSuccessful(int totalSuccessful) {
		this.totalSuccessful = totalSuccessful;
	}

	public int getTotalFailed() {
		return totalFailed;
	}

	public void setTotalFailed(int totalFailed) {
		this.totalFailed = totalFailed;
	}
}
