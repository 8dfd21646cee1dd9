/*
 * Pairs a table name with its data held as a single string, set through the two-argument
 * constructor or the setters; the empty constructor leaves both null.
 */
package com.selsario.skywalk.common.dto;

public class Table {
	private String tableName;
	private String tableData;

	public Table() {
		
	}
	
	public Table(String name, String data) {
		this.tableName = name;
		this.tableData = data;
	}
	
	public void setTableData(String tableData) {
		this.tableData = tableData;
	}
	
	public String getTableData() {
		return tableData;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public String getTableName() {
		return tableName;
	}
}
