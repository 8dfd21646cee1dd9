/*
 * Builds the default rows for the notification_occurrence_config table as ready-to-run INSERT
 * statements. The single static method returns a fresh list of eight statements on each call and
 * runs none of them, so the caller executes them, and no check for existing rows is made. Every
 * row uses event target '*' and gives email, SNMP and SMIS the same policy and constraint.
 */
package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.notificationSystem.common.NotificationOccurrencePolicy;

import java.util.ArrayList;
import java.util.List;

public class EmbeddedSchemaHelper_3_5_1_0
{
	/**
	 * Threshold and constraint are paired in a fixed way: each row with threshold '80' carries
	 * constraint 1440 on all three channels, and each row with '95' carries 60. For example,
	 * SHR4603W46005 is an '80' row with 1440, and SHR4603E46006 is a '95' row with 60.
	 */
	public static List<String> createSqlStatementForOccurrenceTableDefaults()
	{
		List<String> sqlList = new ArrayList<String>();
		String sql;
		// The policy name is read from NotificationOccurrencePolicy.PER_FREQUENCY at call time and
		// placed between single quotes. The constraint is written unquoted as a number, and the
		// same name and number are repeated for each of the three channels.
		sql = "INSERT into notification_occurrence_config(event_code,event_target,threshold_property," +
				                 "email_occurrence_policy,email_occurrence_constraint," +
				                 "snmp_occurrence_policy,snmp_occurrence_constraint," +
				                 "smis_occurrence_policy,smis_occurrence_constraint" +
				   ") values( 'SHR4603W46005', '*', '80', '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440 )";
		sqlList.add( sql );

		sql = "INSERT into notification_occurrence_config(event_code,event_target,threshold_property," +
                "email_occurrence_policy,email_occurrence_constraint," +
                "snmp_occurrence_policy,snmp_occurrence_constraint," +
                "smis_occurrence_policy,smis_occurrence_constraint" +
  ") values( 'SHR4603E46006', '*', '95', '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 60, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 60, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 60 )";
		sqlList.add( sql );

		sql = "INSERT into notification_occurrence_config(event_code,event_target,threshold_property," +
                "email_occurrence_policy,email_occurrence_constraint," +
                "snmp_occurrence_policy,snmp_occurrence_constraint," +
                "smis_occurrence_policy,smis_occurrence_constraint" +
  ") values( 'VOL5403W54005', '*', '80', '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440 )";
		sqlList.add( sql );
		
		sql = "INSERT into notification_occurrence_config(event_code,event_target,threshold_property," +
                "email_occurrence_policy,email_occurrence_constraint," +
                "snmp_occurrence_policy,snmp_occurrence_constraint," +
                "smis_occurrence_policy,smis_occurrence_constraint" +
  ") values( 'VOL5403E54006', '*', '95', '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 60, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 60, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 60 )";
		sqlList.add( sql );
		
		sql = "INSERT into notification_occurrence_config(event_code,event_target,threshold_property," +
                "email_occurrence_policy,email_occurrence_constraint," +
                "snmp_occurrence_policy,snmp_occurrence_constraint," +
                "smis_occurrence_policy,smis_occurrence_constraint" +
  ") values( 'POL3806W38009', '*', '80', '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440 )";
		sqlList.add( sql );
		
		sql = "INSERT into notification_occurrence_config(event_code,event_target,threshold_property," +
                "email_occurrence_policy,email_occurrence_constraint," +
                "snmp_occurrence_policy,snmp_occurrence_constraint," +
                "smis_occurrence_policy,smis_occurrence_constraint" +
  ") values( 'POL3807W38010', '*', '80', '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440 )";
		sqlList.add( sql );
		
		sql = "INSERT into notification_occurrence_config(event_code,event_target,threshold_property," +
                "email_occurrence_policy,email_occurrence_constraint," +
                "snmp_occurrence_policy,snmp_occurrence_constraint," +
                "smis_occurrence_policy,smis_occurrence_constraint" +
  ") values( 'POL3808W38011', '*', '80', '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 1440 )";
		sqlList.add( sql );
		
		// POL3806 appears twice with different codes: W38009 above at threshold '80' with
		// constraint 1440, and W38012 here at '95' with 60. Both are inserted as separate rows.
		sql = "INSERT into notification_occurrence_config(event_code,event_target,threshold_property," +
                "email_occurrence_policy,email_occurrence_constraint," +
                "snmp_occurrence_policy,snmp_occurrence_constraint," +
                "smis_occurrence_policy,smis_occurrence_constraint" +
  ") values( 'POL3806W38012', '*', '95', '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 60, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 60, '"+NotificationOccurrencePolicy.PER_FREQUENCY.getName()+"', 60 )";
		sqlList.add( sql );
		
		// Statements keep their insertion order, so the SHR rows come first and this POL3806 row
		// comes last.
		return sqlList;
	}
	
}
