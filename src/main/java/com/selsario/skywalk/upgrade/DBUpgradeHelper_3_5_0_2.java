/*
 * Seeds two notification configuration tables with fixed rows through a Spring SimpleJdbcTemplate
 * supplied by the caller, and derives an error and warning threshold pair from a list of integers.
 * Each insert method builds complete SQL text by joining a private column-list prefix with a
 * literal values clause, then runs it at once through update, so rows go in one statement at a
 * time in source order. The three public methods keep no state and do not call each other, so they
 * can run in any order. Every event code given exception settings is also among the codes given a
 * filter row.
 */
package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.common.util.Pair;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * This class will hold static methods/ strategies to do the DB upgrades to 3.5.0.2.
 * 
 */
public class DBUpgradeHelper_3_5_0_2 {

	// populates the notification_exceptions_config table
	
	public static void insertExceptionData(SimpleJdbcTemplate jdbcTemplate) {
		// Values map by position onto the eight columns named by the prefix: event code,
		// send_email, send_ch, need_acknowledgement, then email policy and constraint, then ch
		// policy and constraint. The first row of each pair sets send_email true, send_ch false,
		// acknowledgement true, email 'Limit by Time' with constraint 24, and ch 'No Limits' with
		// constraint 0. The ch constraint is given as 0 rather than left out, because every insert
		// here supplies all eight columns.
		String sqlQuery = createExceptionInsertStatementPrefix() + " values('POL3806W38009',  true,  false, true , 'Limit by Time', 24, 'No Limits', 0)";
		// update runs the text at once with no bind parameters. If it throws, the method stops and
		// later rows are not attempted, while rows already inserted stay unless a transaction
		// around the call undoes them.
		jdbcTemplate.update(sqlQuery);
        // The second row of each pair turns on both send_email and send_ch and uses 'Limit by
        // Time' for both channels with constraint 1. Against the first row, it differs in the ch
        // flag, the email constraint, the ch policy and the ch constraint.
        sqlQuery = createExceptionInsertStatementPrefix() + " values('POL3806W38016',  true,  true, true , 'Limit by Time', 1, 'Limit by Time', 1)";
		jdbcTemplate.update(sqlQuery);

        // The same two-row pattern repeats for each of the five code pairs with identical values,
        // and only the event code changes. Changing a setting for one code means editing its own
        // line only.
        sqlQuery = createExceptionInsertStatementPrefix() + " values('POL3807W38010',  true,  false, true , 'Limit by Time', 24, 'No Limits', 0)";
		jdbcTemplate.update(sqlQuery);
        sqlQuery = createExceptionInsertStatementPrefix() + " values('POL3807W38017',  true,  true, true , 'Limit by Time', 1, 'Limit by Time', 1)";
		jdbcTemplate.update(sqlQuery);

        // Like every code in this method, this one also gets a filter row from
        // createEventDefaultFilterData, where it is stored with snmp_enabled true and smis_enabled
        // false.
        sqlQuery = createExceptionInsertStatementPrefix() + " values('PRO4004W40007',  true,  false, true , 'Limit by Time', 24, 'No Limits', 0)";
		jdbcTemplate.update(sqlQuery);
        sqlQuery = createExceptionInsertStatementPrefix() + " values('PRO4004W40010',  true,  true, true , 'Limit by Time', 1, 'Limit by Time', 1)";
		jdbcTemplate.update(sqlQuery);

        // The filter row for this code is also snmp_enabled true and smis_enabled false, while its
        // pair partner here has the same exception values as the other pairs.
        sqlQuery = createExceptionInsertStatementPrefix() + " values('SHR4603W46005',  true,  false, true , 'Limit by Time', 24, 'No Limits', 0)";
		jdbcTemplate.update(sqlQuery);
        sqlQuery = createExceptionInsertStatementPrefix() + " values('SHR4603W46010',  true,  true, true , 'Limit by Time', 1, 'Limit by Time', 1)";
		jdbcTemplate.update(sqlQuery);

        // The filter row for this code has both snmp_enabled and smis_enabled true. The filter
        // flags are set separately and do not follow the send flags given here.
        sqlQuery = createExceptionInsertStatementPrefix() + " values('VOL5403W54005',  true,  false, true , 'Limit by Time', 24, 'No Limits', 0)";
		jdbcTemplate.update(sqlQuery);
        sqlQuery = createExceptionInsertStatementPrefix() + " values('VOL5403W54012',  true,  true, true , 'Limit by Time', 1, 'Limit by Time', 1)";
		jdbcTemplate.update(sqlQuery);

	}

	/**
	 * Returns the table name and the eight-column list with no trailing space. Each caller appends
	 * a string that starts with a space before values. Values must stay in this column order
	 * because the insert matches them by position.
	 */
	private static String createExceptionInsertStatementPrefix() {
		return "INSERT into notification_exceptions_config"
				+ "(event_code,send_email,send_ch,need_acknowledgement,email_occurrence_policy,email_occurrence_constraint,ch_occurrence_policy,ch_occurrence_constraint)";
	}

	/**
	 * populates the data to notification_external_system_filter table
	 * @param jdbcTemplate to fire the insert query
	 */
	public static void createEventDefaultFilterData(SimpleJdbcTemplate jdbcTemplate) {
		// Each row fills event_code, snmp_enabled and smis_enabled in that order, from
		// createInsertStatementPrefix. Here 'FOL2600S26002' is stored with snmp_enabled true and
		// smis_enabled false, the most common combination in this method.
		String sqlQuery = createInsertStatementPrefix() + " values('FOL2600S26002',  true,  false)";
		// Each statement is built and executed before the next one is built, reusing one local
		// variable. A failing insert therefore leaves the method with the earlier rows already
		// written.
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('FOL2600E26003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('PRO4001S40000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('PRO4000E40003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		// First row with both flags true. Rows with true, true are spread through the method
		// rather than grouped together.
		sqlQuery = createInsertStatementPrefix() + " values('PRO4000S40004',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('PRO4002S40005',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SHR4600S46000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SHR4601E46003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SHR4601S46004',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		// The space before the closing parenthesis, here and on several later rows, has no effect
		// on the SQL; the value is still the boolean false.
		sqlQuery = createInsertStatementPrefix() + " values('SHR4603W46005',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SHR4603E46006',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SHR4602S46007',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SNP4800I48000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SNP4800E48001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SNP4801S48004',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SNP4801E48005',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SNP4803E48012',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SNP4803S48013',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('VOL5400S54000',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('VOL5401S54003',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('VOL5401E54004',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('VOL5403W54005',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('VOL5403E54006',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('VOL5402S54007',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		// This row and the next set snmp_enabled false and smis_enabled true, so only the smis
		// flag is on.
		sqlQuery = createInsertStatementPrefix() + " values('VOL5404S54008',  false,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('VOL5404S54009',  false,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('DSK2200I22000',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('DSK2200E22001',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('DSK2205I22002',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('DSK2204E22003',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		// A row with both flags false is still inserted, so this code has an explicit entry with
		// neither flag set rather than no entry at all.
		sqlQuery = createInsertStatementPrefix() + " values('DSK2204E22004',  false,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('FAM6200E62000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('FAM6201E62001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('FAM6201I62002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('HAV2801S28000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('HAV2800S28001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		// Another code stored with both flags false.
		sqlQuery = createInsertStatementPrefix() + " values('HAV2802I28002',  false,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IFS3400I34000',  false,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IFS3401S34001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IFS3401S34002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IFS3402S34003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IFS3402E34004',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IFS3402S34005',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IFS3406W34010',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IFS3407W34011',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IFS3408E34014',  true,  true)";
		jdbcTemplate.update(sqlQuery);

		// From here the statements are grouped by the three-letter code prefix. Nothing in the
		// method depends on that grouping or on statement order, since each insert stands alone.
		sqlQuery = createInsertStatementPrefix() + " values('IPM5600W56000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IPM5601W56001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IPM5602W56002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IPM5603E56003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IPM5604W56004',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IPM5605W56005',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IPM5606W56006',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IPM5607W56007',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IPM5608W56015',  true,  false)";
		jdbcTemplate.update(sqlQuery);

		// The six NET rows all share snmp_enabled true and smis_enabled false.
		sqlQuery = createInsertStatementPrefix() + " values('NET5800S58000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('NET5801E58001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('NET5802S58002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('NET5803E58003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('NET5804S58004',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('NET5805E58005',  true,  false)";
		jdbcTemplate.update(sqlQuery);

		// CTR rows follow the same single-flag pattern, and the POL rows after them mix in several
		// rows with both flags true.
		sqlQuery = createInsertStatementPrefix() + " values('CTR3600I36000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('CTR3600E36001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('CTR3601I36002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('CTR3601I36003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('CTR3600W36004',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('POL3800S38000',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('POL3801S38003',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('POL3801E38004',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('POL3801I38005',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('POL3804I38006',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('POL3803I38007',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('POL3803I38008',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		// This code also has an exception row from insertExceptionData. Here both filter flags are
		// true, independent of the send flags stored there.
		sqlQuery = createInsertStatementPrefix() + " values('POL3806W38009',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('POL3807W38010',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('POL3808W38011',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('POL3806E38012',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('RPC4206S42001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('RPC4207I42003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('RPC4207I42004',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('RPC4207E42006',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('RPC4207A42007',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('RPC4207A42008',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('RPC4207S42009',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('RPC4204S42010',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('RPC4207W42015',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		
		
		
		// Only the first FBR row enables smis; the rest of this group enable snmp alone.
		sqlQuery = createInsertStatementPrefix() + " values('FBR2400S24000',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('FBR2400E24001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('FBR2403S24002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('FBR2404E24003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('FBR2406I25001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('FBR2406I25002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('HST3000S30000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('HST3001S30001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('HST3002S30002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('HST3003S30003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		// ISC3200S32000 and ISC3202 through ISC3205 enable both flags, while the error row and the
		// three warning rows in this group enable snmp only.
		sqlQuery = createInsertStatementPrefix() + " values('ISC3200S32000',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('ISC3200E32001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('ISC3201S32002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('ISC3202S32003',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('ISC3203S32004',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('ISC3204S32005',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('ISC3205S32006',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('ISC3206W32007',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('ISC3206W32008',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('ISC3206W32009',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('TGT5000S50000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('TGT5001S50001',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('TGT5002S50002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('TGT5003S50003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		// All eight SVC rows, and the two SMB rows after them, store snmp true and smis false.
		sqlQuery = createInsertStatementPrefix() + " values('SVC6001S60001',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SVC6001E60002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SVC6001S60003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SVC6001E60004',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SVC6002S60005',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SVC6002E60006',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SVC6002S60007',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SVC6002E60008',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SMB4400E44000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SMB4401E44001',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		
		// The UGD block is the longest run with identical flags: every row has snmp_enabled true
		// and smis_enabled false.
		sqlQuery = createInsertStatementPrefix() + " values('UGD5200I52000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5200S52002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5200E52003',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5200E52004',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5204I52005',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5204S52007',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5204E52008',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5201S52010',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5201E52011',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5201S52012',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5203I52013',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5203S52015',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5203E52016',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5202E52018',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5205I52019',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5205S52021',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5205E52022',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5206S52024',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5206E52025',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('UGD5203I52026',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		
		
		
		sqlQuery = createInsertStatementPrefix() + " values('VMW6402S64002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('VMW6403S64003',  true,  false )";
		jdbcTemplate.update(sqlQuery);

		// The four NVL rows share snmp true and smis false.
		sqlQuery = createInsertStatementPrefix() + " values('NVL6500E65000',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('NVL6501E65001',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('NVL6502E65002',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('NVL6503E65003',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		// From here the rows are no longer grouped by prefix. Codes from earlier groups such as
		// IFS, DSK, SHR, VOL, POL, PRO and SNP reappear, but each of these late rows uses a full
		// code not inserted earlier in the method.
		sqlQuery = createInsertStatementPrefix() + " values('IFS3411S34110',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('IFS3411S34111',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('DSK2207E22007',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('DSK2204E23008',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		// This row and the ones for VOL5403W54012, POL3806W38016, POL3807W38017, PRO4004W40007 and
		// PRO4004W40010 cover the codes configured in insertExceptionData that the earlier groups
		// did not include.
		sqlQuery = createInsertStatementPrefix() + " values('SHR4603W46010',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('VOL5403W54012',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		
        sqlQuery = createInsertStatementPrefix() + " values('POL3806W38016',  true,  true)";
		jdbcTemplate.update(sqlQuery);
        
        sqlQuery = createInsertStatementPrefix() + " values('POL3807W38017',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('ACL2000I20000',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('ACL2000S20002',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		
		// Both PRO4004 warning codes that have exception rows are stored here with snmp true and
		// smis false.
		sqlQuery = createInsertStatementPrefix() + " values('PRO4004W40007',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('PRO4004E40008',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('PRO4001S40009',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('PRO4004W40010',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		
		
		sqlQuery = createInsertStatementPrefix() + " values('SNP4802E48008',  true,  true)";
		jdbcTemplate.update(sqlQuery);
		sqlQuery = createInsertStatementPrefix() + " values('SNP4802S48009',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		
		
		sqlQuery = createInsertStatementPrefix() + " values('VOL5400S54011',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		
		
		sqlQuery = createInsertStatementPrefix() + " values('IFS3405W34025',  true,  false)";
		jdbcTemplate.update(sqlQuery);
		
		
		// This run, together with DSK2204E23008 above, covers DSK2204E23000 through E23008. Only
		// E23001 and E23007 have smis_enabled true.
		sqlQuery = createInsertStatementPrefix() + " values('DSK2204E23000',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('DSK2204E23001',  true,  true )";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('DSK2204E23002',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('DSK2204E23003',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('DSK2204E23004',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('DSK2204E23005',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		sqlQuery = createInsertStatementPrefix() + " values('DSK2204E23006',  true,  false )";
		jdbcTemplate.update(sqlQuery);
		
		// Last insert. The method returns nothing and does not check the results that update
		// returns.
		sqlQuery = createInsertStatementPrefix() + " values('DSK2204E23007',  true,  true )";
		jdbcTemplate.update(sqlQuery);
    }

	/**
	 * Returns the three-column prefix with no trailing space. Callers supply a leading space
	 * before values, and each values clause must list exactly three entries in this column order.
	 */
	private static String createInsertStatementPrefix() {
		return "INSERT into notification_external_system_filter" + "(event_code,snmp_enabled,smis_enabled)";
	}
	
	
	/**
	 * This method will return a pair value of critical threshold, warning threshold value  
	 */
	public static Pair<Integer,Integer> getErrorWarningThreshold(List<Integer> thresholdList) {
		// Sorts the caller's list in place into ascending order, so the caller sees it reordered
		// afterwards. A list that rejects modification may make this throw before any threshold is
		// chosen. An empty list skips the single-value branch and reaches get(-1) below, which
		// throws IndexOutOfBoundsException.
		Collections.sort(thresholdList);
		
		Integer errorThreshold;
		Integer warningThreshold;
		
		// With exactly one value, that value becomes the warning threshold, and the error
		// threshold is derived from it by band.
		if(thresholdList.size() == 1) {
			warningThreshold = thresholdList.get(0);
			errorThreshold = thresholdList.get(0);
			
			// Bands use strict comparisons. Examples: 95 gives error 95; 85 gives 90; 75 gives 90;
			// 90 and 80 both give 95; 91 gives 91. The error value is never below the warning
			// value, and no upper limit is checked, so 150 gives 150.
			if(warningThreshold > 90) {
				errorThreshold = warningThreshold;
			} else if(warningThreshold > 80) {
				errorThreshold = warningThreshold+5;
			} else if(warningThreshold > 70) {
				errorThreshold = warningThreshold + 15;
			} else {
				// Any value up to and including 70, zero and negatives included, gets a fixed
				// error threshold of 75. For example, 60 gives warning 60 and error 75.
				errorThreshold = 75;
			}
		} else {
			// With two or more values, the largest becomes the error threshold and the second
			// largest the warning threshold; any smaller values are ignored. For [60, 90, 75] the
			// sorted list is [60, 75, 90], giving error 90 and warning 75. For [80, 80] both
			// thresholds are 80.
			errorThreshold = thresholdList.get(thresholdList.size()-1);
			warningThreshold = thresholdList.get(thresholdList.size()-2);
		}
		// The pair is built with the error threshold first and the warning threshold second, so
		// callers must read its two positions in that order.
		return new Pair<>(errorThreshold, warningThreshold);
	}
}
