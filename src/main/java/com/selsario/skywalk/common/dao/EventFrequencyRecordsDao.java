/*
 * Declares a public class in the DAO package with no members.
 */
package com.selsario.skywalk.common.dao;

public class EventFrequencyRecordsDao {
}
