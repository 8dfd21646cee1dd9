/*
 * Reads and writes system event log rows in one database table through Spring JDBC templates, and
 * maps each row to a SystemEventLogIF with a row mapper shared by every query. Filtered reads,
 * counts, deletes and acknowledgements all build their WHERE clause with
 * createQueryForEventFilters, which appends SQL fragments and fills a caller-supplied argument
 * list in placeholder order. Inserts fall back on a duplicate job id, either to a fresh random job
 * id or to an update keyed by job id. Paging reads take a SystemLogPageConfig and choose between
 * time-range queries and id-based paging. Cleanup deletes viewed rows and unviewed low-priority
 * rows older than a cutoff.
 */
package com.selsario.skywalk.monitoring.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.paging.dto.PageConfig;
import com.selsario.skywalk.syslogs.EventsQueryFiltersData;
import com.selsario.skywalk.syslogs.SystemLogPageConfig;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JDBC implementation of the system event log
 */
@Repository
public class JdbcSystemEventLogDaoIF extends JdbcBaseDao<SystemEventLogIF> implements SystemEventLogDaoIF {
	/**
	 * Every SQL statement in this class is built by concatenating this name, so it must match the
	 * physical table name.
	 */
	public static final String TABLE = "system_event_log_if";
	/**
	 * Loaded once when the class is initialised and shared by all row mapper calls; it is looked
	 * up with the first three characters of an event code.
	 */
	private static Map<String, String> eventOriginatorMap = EventOriginatorIF.getEventOriginatorMap();
	/**
	 * Passes the DTO class and table name to the base DAO and installs the row mapper that every
	 * query in this class uses.
	 */
	public JdbcSystemEventLogDaoIF() {
		super(SystemEventLogIF.class, TABLE);
		rowMapper = new SystemEventLogRowMapperIF();
	}

	/**
	 * Returns one row with the given job id, or null when none exists; with LIMIT 1 and no ORDER
	 * BY, the database decides which row comes back if several share the job id.
	 */
	public SystemEventLogIF getEvent(String jobID){
		String sql = "SELECT * FROM " + TABLE + " WHERE job_id  = ? LIMIT 1";
		Object[] args = {jobID};
		List<SystemEventLogIF> list = getSimpleJdbcTemplate().query(sql, rowMapper, args);
		if ( list.size() > 0 ){
			return list.get(0);
		}
		return null;
	}

	/**
	 * Copies every column by name, so a renamed or dropped column fails with an SQLException at
	 * read time; event_viewed reads as false when the column is SQL NULL, following
	 * ResultSet.getBoolean.
	 */
	private static class SystemEventLogRowMapperIF implements RowMapper<SystemEventLogIF> {
		@Override
		public SystemEventLogIF mapRow(ResultSet rs, int rowNum)
			throws SQLException {
			SystemEventLogIF d = new SystemEventLogIF();
			d.setId(rs.getLong("id"));
			d.setJobId(rs.getString("job_id"));
			d.setEventTime(rs.getTimestamp("event_time"));
			d.setEventCode(rs.getString("event_code"));
			d.setDescription(rs.getString("description"));
			d.setNodeName(rs.getString("node_name"));
			d.setLogMessage(rs.getString("log_message"));
			d.setErrorMessage(rs.getString("error_message"));
			d.setCollectorName(rs.getString("collector_name"));
			d.setRecordType(rs.getString("record_type"));
			d.setPriority(rs.getString("priority"));
			d.setState(rs.getString("state"));
			d.setSubState(rs.getString("sub_state"));
			d.setResultType(rs.getString("result_type"));
			d.setEventViewed(rs.getBoolean("event_viewed"));
			d.setExtraInfo(rs.getString("extra_info"));
			d.setTargetEntity(rs.getString("target_entity"));
			// The event class is derived rather than stored: a code starting with the three
			// characters XYZ gets whatever value the map holds for XYZ, which is null if that key
			// is absent, and a blank code leaves the event class unset.
			if(!StringUtil.isWhite(d.getEventCode())){
				d.setEventClass(eventOriginatorMap.get(d.getEventCode().substring(0, 3)));
			}
			return d;
		}
	}

	/**
	 * Looks for either a row with the same job id or a newer row (event_time after ts) with the
	 * same event code and target entity, newest id first; LIMIT 1 leaves at most one candidate,
	 * which is returned whether or not its job id matches.
	 */
	private SystemEventLogIF getExistingRecord(SystemEventLogIF sel, Timestamp ts) {
		String sql = "SELECT * FROM " + TABLE + " where job_id = ? or (event_time  > ? and event_code  = ? and target_entity  = ? ) ORDER by id  desc LIMIT 1";
		Object[] args = { sel.getJobId(), ts, sel.getEventCode(), sel.getTargetEntity() };
		List<SystemEventLogIF> list = getJdbcTemplate().query(sql, rowMapper, args);

		if ( list.size() > 0 ) {
			SystemEventLogIF rowWithMatchingJobId = getRowWithMatchingJobId(sel.getJobId(), list);
			if (rowWithMatchingJobId == null) {
				return list.get(0);
			} else {
				return rowWithMatchingJobId;
			}
		}
		return null;
	}

	/**
	 * Linear scan that returns the first row whose job id equals the given one, or null when none
	 * matches.
	 */
	private SystemEventLogIF getRowWithMatchingJobId(String jobId, List<SystemEventLogIF> list) {
		for (SystemEventLogIF systemEventLogIF : list) {
			if (systemEventLogIF.getJobId().equals(jobId)) {
				return systemEventLogIF;
			}
		}
		return null;
	}

	/**
	 * A plain insert is tried first; only a DuplicateKeyException selects a fallback.
	 * INSERT_ON_DUPLICATE swaps in a random UUID job id and inserts again, UPDATE_ON_DUPLICATE
	 * overwrites the row with the same job id, and any other action drops the record.
	 */
	public SystemEventLogIF insertRecord(SystemEventLogIF systemEventLogIF, ActionOnDuplicateRecord actionOnDuplicateRecord) {
		try{
			return insert(systemEventLogIF);
		} catch(DuplicateKeyException dke) {
			switch (actionOnDuplicateRecord) {
				case INSERT_ON_DUPLICATE:
					// The caller's object is changed in place, so after this branch it carries the
					// new job id as well as the generated id.
					systemEventLogIF.setJobId(UUID.randomUUID().toString());
					// An exception from this second insert is thrown from inside the catch block,
					// so the sibling catch below does not handle it and it reaches the caller.
					insert(systemEventLogIF);
					break;
				case UPDATE_ON_DUPLICATE:
					update(systemEventLogIF);
					break;
				default:break;
			}
		} catch (Exception e) {
			logger.error("Error while inserting the record in 'System Event Log'");
			logger.debug("Error while inserting the record in 'System Event Log'", e);
		}
		return systemEventLogIF;
	}

	/**
	 * Maps the flag to a duplicate policy: true updates the existing row with the same job id,
	 * false keeps both rows by giving the new one a random job id.
	 */
	public SystemEventLogIF insert(SystemEventLogIF systemEventLogIF, boolean update) {
		if (update) {
			return insertRecord(systemEventLogIF, ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
		} else {
			return insertRecord(systemEventLogIF, ActionOnDuplicateRecord.INSERT_ON_DUPLICATE);
		}
	}

	@Override
	@Transactional
	public SystemEventLogIF insert(SystemEventLogIF d) {
		MapSqlParameterSource msp = new MapSqlParameterSource();
		msp.addValue("job_id", d.getJobId());
		msp.addValue("event_time", d.getEventTime());
		msp.addValue("log_message", d.getLogMessage());
		msp.addValue("error_message", d.getErrorMessage());
		msp.addValue("event_code", d.getEventCode());
		msp.addValue("priority", d.getPriority());
		msp.addValue("record_type", d.getRecordType());
		msp.addValue("result_type", d.getResultType());
		msp.addValue("event_viewed", d.isEventViewed());
		msp.addValue("extra_info", d.getExtraInfo());
		msp.addValue("description", d.getDescription());
		msp.addValue("collector_name", d.getCollectorName());
		msp.addValue("target_entity", d.getTargetEntity());
		msp.addValue("state", d.getState());
		msp.addValue("sub_state", d.getSubState());
		msp.addValue("node_name", d.getNodeName());
		// Runs the insert and reads back the generated key in one step; a duplicate job id
		// surfaces here as DuplicateKeyException for insertRecord to handle.
		Number key = getSimpleJdbcInsert().executeAndReturnKey(msp);
		d.setId(key.longValue());
		return d;
	}

	/**
	 * Only event_time changes, and the row is found by its numeric id, so sel must already have
	 * been inserted or loaded.
	 */
	public void updateTimestamp(SystemEventLogIF sel, Timestamp ts) {
		String sql = "UPDATE " + TABLE + " set event_time  = ? where id  = ?";
		getSimpleJdbcTemplate().update(sql, ts, sel.getId());
	}

	@Override
	public SystemEventLogIF update(SystemEventLogIF newRecord) {
		String sql = "UPDATE " + TABLE + " SET event_time  = ?, log_message  = ? , error_message  = ? , event_code  = ? , record_type  = ? , event_viewed  = ? , state  = ? , collector_name  = ? , target_entity  = ? , sub_state  = ? , result_type  = ? , description  = ? , extra_info  = ? , node_name  = ? , priority  = ? WHERE job_id  = ?";

		// The array order must follow the SET list and end with the job id for the WHERE clause;
		// adding a column means editing both in step.
		Object[] args ={
			newRecord.getEventTime(),
			newRecord.getLogMessage(),
			newRecord.getErrorMessage(),
			newRecord.getEventCode(),
			newRecord.getRecordType(),
			newRecord.isEventViewed(),
			newRecord.getState(),
			newRecord.getCollectorName(),
			newRecord.getTargetEntity(),
			newRecord.getSubState(),
			newRecord.getResultType(),
			newRecord.getDescription(),
			newRecord.getExtraInfo(),
			newRecord.getNodeName(),
			newRecord.getPriority(),
			newRecord.getJobId()
		};

		getSimpleJdbcTemplate().update(sql, args);
		return newRecord;
	}

	/**
	 * Writes only result_type, again for every row with d's job id, and returns d unchanged.
	 */
	public SystemEventLogIF setCompleted(SystemEventLogIF d) {
		String sql = "UPDATE " + TABLE + " SET result_type  = ? WHERE job_id  = ?" ;
		Object[] args = {
			d.getResultType(),
			d.getJobId()
		};
		getSimpleJdbcTemplate().update(sql, args);
		return d;
	}

	/**
	 * Matches by numeric id and writes whatever viewed flag d currently holds.
	 */
	public void updateEventViewed(SystemEventLogIF d) {
		String sql = "UPDATE " + TABLE + " set event_viewed  = ? where id  = ?";
		getSimpleJdbcTemplate().update(sql, d.isEventViewed(), d.getId());
	}

	/**
	 * No WHERE clause, so the flag is set on every row in the table.
	 */
	public void updateAllEventViewed(boolean viewed) {
		String sql = "UPDATE " + TABLE + " set event_viewed  = ? ";
		getSimpleJdbcTemplate().update(sql, viewed);
	}

	/**
	 * Returns the numRows newest rows of any type or state, ordered by event_time.
	 */
	public List<SystemEventLogIF> getLatestErrorLogs(int numRows) {
		String sql = "SELECT * FROM " + TABLE + " order by event_time  desc LIMIT ?";
		Object[] args = {numRows};
		return getSimpleJdbcTemplate().query(sql, rowMapper, args);
	}

	/**
	 * Newest row by id for the code and target pair, or null when none exists.
	 */
	public SystemEventLogIF getByEventCodeAndTargetKey(String eventCode, String targetEntity) {
		String sql = "SELECT * FROM " + TABLE + " where event_code  = ? and target_entity  = ? ORDER by id  desc LIMIT 1";
		Object[] args = {eventCode, targetEntity};
		List<SystemEventLogIF> list = getSimpleJdbcTemplate().query(sql, rowMapper, args);
		if ( list.size() > 0 ){
			return list.get(0);
		}
		return null;
	}

	/**
	 * Newest row by id that has both the job id and the record type, or null.
	 */
	public SystemEventLogIF getByJobIdAndEventType(String jobId,String notificationType){
		String sql = "SELECT * FROM " + TABLE + " WHERE job_id  = ? AND record_type  = ? ORDER BY id  DESC LIMIT 1";
		Object[] args = {jobId ,notificationType};
		List<SystemEventLogIF> list = getSimpleJdbcTemplate().query(sql, rowMapper, args);
		if ( list.size() > 0 )
			return list.get(0);
		return null;
	}
	/**
	 * Both SQL variants use the same four arguments in the same order, so only the comparison
	 * operators differ. With isCompleted true, a row matches if its state is COMPLETED, FAILED or
	 * ABORTED; with false, it must be none of them, and SQL comparisons with NULL mean a row with
	 * a NULL state matches neither variant.
	 */
	public SystemEventLogIF getEventForEventCategoryAndCompletionType(String eventCategory, boolean isCompleted){
		String stateCompleted = EventStateIF.COMPLETED.getStateName();
		String stateFailed = EventStateIF.FAILED.getStateName();
		String stateAborted = EventStateIF.ABORTED.getStateName();
		String sql = "";
		if (isCompleted) {
			sql = "SELECT * FROM " + TABLE + " WHERE record_type  = ? AND (state  = ? OR state  = ? OR state  = ? ) ORDER BY id  DESC LIMIT 1";
		}
		else {
			sql = "SELECT * FROM " + TABLE + " WHERE record_type  = ? AND (state  != ? AND state  != ? AND state  != ? ) ORDER BY id  DESC LIMIT 1";
		}
		Object[] args = {eventCategory,stateCompleted,stateFailed,stateAborted};
		List<SystemEventLogIF> list = getSimpleJdbcTemplate().query(sql, rowMapper, args);
		if ( list.size() > 0 )
			return list.get(0);
		return null;
	}

	/**
	 * The list starts with false for the event_viewed placeholder and then adds the three state
	 * names only when the condition text holds their placeholders, keeping arguments and
	 * placeholders equal in number and order.
	 */
	public Integer getUnreadErrorCount(boolean onlyCompleted) {
		String stateCompleted = EventStateIF.COMPLETED.getStateName();
		String stateFailed = EventStateIF.FAILED.getStateName();
		String stateAborted = EventStateIF.ABORTED.getStateName();
		List<Object> objects = new ArrayList<Object>();
		String condition         = onlyCompleted ? "AND (state  = ? OR state  = ? OR state  = ? )":"";
		objects.add(false);
		if (onlyCompleted) {
			objects.add(stateCompleted);
			objects.add(stateFailed);
			objects.add(stateAborted);
		}
		String sql = "SELECT COUNT(*) FROM " + TABLE + " WHERE event_viewed  = ? " + condition;
		return getSimpleJdbcTemplate().queryForInt(sql, objects.toArray());
	}

	/**
	 * Same filter as the unread count, returning the rows newest id first with no row limit.
	 */
	public List<SystemEventLogIF> getUnreadErrorLogs(boolean onlyCompleted) {
		String stateCompleted = EventStateIF.COMPLETED.getStateName();
		String stateFailed = EventStateIF.FAILED.getStateName();
		String stateAborted = EventStateIF.ABORTED.getStateName();
		List<Object> objects = new ArrayList<Object>();
		String condition         = onlyCompleted ? "AND (state  = ? OR state  = ? OR state  = ? )":"";
		objects.add(false);
		if (onlyCompleted) {
			objects.add(stateCompleted);
			objects.add(stateFailed);
			objects.add(stateAborted);
		}
		String sql = "SELECT * FROM " + TABLE + " WHERE event_viewed  = ? " + condition + " ORDER BY id  DESC";
		return getSimpleJdbcTemplate().query(sql, rowMapper, objects.toArray());
	}

	/**
	 * Unlike the two methods above, the completed filter here also accepts ABANDONED, making four
	 * state placeholders, and numRows is concatenated straight into LIMIT.
	 */
	public List<SystemEventLogIF> getUnreadErrorLogs(int numRows, boolean onlyCompleted) {
		String stateCompleted = EventStateIF.COMPLETED.getStateName();
		String stateFailed = EventStateIF.FAILED.getStateName();
		String stateAborted = EventStateIF.ABORTED.getStateName();
		String stateAbandoned = EventStateIF.ABANDONED.getStateName();
		List<Object> objects = new ArrayList<Object>();
		String condition         = onlyCompleted ? "AND (state  = ? OR state  = ? OR state  = ? OR state  = ? )":"";
		String sql = "SELECT * FROM " + TABLE + " WHERE event_viewed  = ? " + condition + " ORDER BY id  DESC LIMIT " + numRows;
		objects.add(false);
		if (onlyCompleted) {
			objects.add(stateCompleted);
			objects.add(stateFailed);
			objects.add(stateAborted);
			objects.add(stateAbandoned);
		}
		return getSimpleJdbcTemplate().query(sql, rowMapper, objects.toArray());
	}

	/**
	 * Mirror of the unread variant with event_viewed bound to true, so it returns rows already
	 * marked viewed.
	 */
	public List<SystemEventLogIF> getReadErrorLogs(int numRows, boolean onlyCompleted) {
		String stateCompleted = EventStateIF.COMPLETED.getStateName();
		String stateFailed = EventStateIF.FAILED.getStateName();
		String stateAborted = EventStateIF.ABORTED.getStateName();
		String stateAbandoned = EventStateIF.ABANDONED.getStateName();
		List<Object> objects = new ArrayList<Object>();
		String condition         = onlyCompleted ? "AND (state  = ? OR state  = ? OR state  = ? OR state  = ? )":"";
		objects.add(true);
		if (onlyCompleted) {
			objects.add(stateCompleted);
			objects.add(stateFailed);
			objects.add(stateAborted);
			objects.add(stateAbandoned);
		}
		String sql = "SELECT * FROM " + TABLE + " WHERE event_viewed  = ? " + condition + " ORDER BY id  DESC LIMIT " + numRows;
		return getSimpleJdbcTemplate().query(sql, rowMapper, objects.toArray());
	}

	/**
	 * Runs two count-then-delete passes with the same cutoff: first viewed rows older than ts,
	 * then unviewed rows older than ts with LOW priority. The result is the sum of the counts
	 * taken before each delete, so 5 old viewed rows plus 3 old unread LOW rows returns 8.
	 */
	public int cleanUp(Timestamp ts) {
		int count = 0;
		String sql = "SELECT count(*) FROM " + TABLE + " WHERE event_time  < ? AND event_viewed  = ?";
		Object[] args = { ts, true };
		count = getJdbcTemplate().queryForObject(sql, args,Integer.class);
		if ( count > 0 ) {
			sql = "DELETE FROM " + TABLE + " WHERE event_time  < ? AND event_viewed  = ?";
			getJdbcTemplate().update(sql, args);
		}
		sql = "SELECT count(*) FROM " + TABLE + " WHERE event_time  < ? AND event_viewed  = ? AND priority  = ?";
		args = new Object[] { ts, false, EventPriorityIF.LOW.toString() };
		int count1 = getJdbcTemplate().queryForObject(sql, args, Integer.class);
		if ( count1 > 0 ) {
			count += count1;
			sql = "DELETE FROM " + TABLE + " WHERE event_time  < ? AND event_viewed  = ? AND priority  = ?";
			args = new Object[] { ts, false, EventPriorityIF.LOW.toString() };
			getJdbcTemplate().update(sql, args);
		}
		return count;
	}

	/**
	 * Deletes old LOW rows whether viewed or not and returns the row count reported by the delete
	 * itself.
	 */
	public int deleteOldLowAlerts(Timestamp ts) {
		String sql = "DELETE FROM " + TABLE + " WHERE event_time  < ? AND priority  = ?";
		Object[] args = new Object[] { ts, EventPriorityIF.LOW.toString() };
		return getJdbcTemplate().update(sql, args);
	}

	/**
	 * Each filter becomes a parenthesised group and the groups are joined with OR; if the array is
	 * empty or every filter produces no condition, the statement has no WHERE clause and deletes
	 * every row.
	 */
	public int deleteAlerts(EventsQueryFiltersData[] filtersDataList) {
		List<Object> objects = new ArrayList<Object>();
		StringBuilder sb = createMultipleFilterQuery(filtersDataList, objects);
		String condition = sb.toString();
		condition = StringUtil.isEmpty(condition) ? "" : " WHERE " + condition;
		String sql = "DELETE FROM " + TABLE + condition;
		return getJdbcTemplate().update(sql, objects.toArray());
	}

	/**
	 * All filters append to one shared argument list, so placeholders stay in order across groups;
	 * two non-empty filters a and b produce "(a) OR (b)", and empty ones are skipped without
	 * leaving a stray OR.
	 */
	private StringBuilder createMultipleFilterQuery(EventsQueryFiltersData[] filtersDataList, List<Object> objects) {
		boolean first = true;
		StringBuilder sb = new StringBuilder();
		String conditionWithParenthesis;
		for ( EventsQueryFiltersData eventsQueryFiltersData : filtersDataList ) {
			conditionWithParenthesis = createQueryForEventFiltersWithParenthesis(
							eventsQueryFiltersData, objects);
			if (!StringUtil.isEmpty(conditionWithParenthesis)) {
				if(first) {
					sb.append(conditionWithParenthesis);
					first = false;
				} else {
					sb.append(" OR ").append(conditionWithParenthesis);
				}
			}
		}
		return sb;
	}

	/**
	 * Wraps a non-empty condition in parentheses so that its internal ANDs bind before the
	 * caller's OR; an empty condition is returned as is.
	 */
	public String createQueryForEventFiltersWithParenthesis(EventsQueryFiltersData filtersData, List<Object> objects) {
		String condition = createQueryForEventFilters(filtersData, objects);
		if ( StringUtil.isEmpty(condition) ) {
			return condition;
		}
		return "(" + condition + ")";
	}

	/**
	 * Counts all rows, ignoring every filter.
	 */
	public Integer getEventsTotalCount() {
		int count = 0;
		String sql = "SELECT count(*) FROM " + TABLE;
		count = getJdbcTemplate().queryForObject(sql,Integer.class);
		return count;
	}

	/**
	 * Omits WHERE when the filter yields no condition, so an empty filter counts the whole table.
	 */
	public Integer getEventsTotalCount(EventsQueryFiltersData filtersData) {
		List<Object> objects = new ArrayList<Object>();
		String queryForEventFilters = createQueryForEventFilters(filtersData, objects);
		String conditionString = StringUtil.isEmpty(queryForEventFilters) ? "" : " WHERE " + queryForEventFilters;
		String sql = "SELECT COUNT(*) FROM " + TABLE + conditionString;
		return getJdbcTemplate().queryForObject(sql, objects.toArray(), Integer.class);
	}

	/**
	 * Counts exactly the rows that cleanUp leaves behind for the same cutoff: older than ts,
	 * unviewed and not LOW priority.
	 */
	public int getFailedToCleanCount(Timestamp ts) {
		String sql = "SELECT count(*) FROM " + TABLE + " WHERE event_time  < ? AND event_viewed  = ? AND priority  != ?";
		Object[] args = new Object[] { ts, false, EventPriorityIF.LOW.toString() };
		return getJdbcTemplate().queryForObject(sql, args, Integer.class);
	}

	// Appends the priority filter values after the fixed query arguments
	private static Object[] withPriorityArgs(List<Object> priorityArgs, Object... args) {
		// The list returned by Arrays.asList cannot grow, so the values are copied into an
		// ArrayList before the priority values are appended.
		List<Object> all = new ArrayList<Object>(Arrays.asList(args));
		all.addAll(priorityArgs);
		return all.toArray();
	}

	@Override
	public List<SystemEventLogIF> getRecords( final PageConfig conf ) {
		SystemLogPageConfig pc = (SystemLogPageConfig)conf;
		String sql=null;
		String subsql = "";
		Date nullTime = new Date(0);
		Date start_time = pc.getStart_time();
		Date end_time = pc.getEnd_time();
		List<String> ni = pc.getNotificationImpList();
		List<Object> priorityArgs = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder();
		// Builds one placeholder per selected priority; for two priorities the fragment is
		// "priority IN (  ?,  ?) " with the two names appended to priorityArgs.
		if(!ni.isEmpty()){
			for(String i:ni){
				if(sb.length() > 0)
					sb.append(", ");
				sb.append(" ?");
				priorityArgs.add(i);
			}
			subsql += " priority  IN ( "+sb.toString()+") ";
		}
		// When both times are set, start_time is bound as the upper bound and end_time as the
		// lower bound; the range branches apply no event_viewed filter.
		if(start_time.compareTo(nullTime)>0 && end_time.compareTo(nullTime)>0){
			sql = "SELECT * FROM "+TABLE +" WHERE event_time  <= ? AND event_time >= ? " +
				(subsql.isEmpty() ? "" : " AND " + subsql) +
				" ORDER BY event_time  DESC, event_viewed  LIMIT " +
				pc.getSize();
			Object[] args ={start_time,end_time};
			return getJdbcTemplate().query(sql, withPriorityArgs(priorityArgs, args), rowMapper);
		}else if(start_time.compareTo(nullTime)>0 && end_time.compareTo(nullTime)==0){
			sql = "SELECT * FROM "+TABLE +" WHERE event_time  <= ? " +
				(subsql.isEmpty() ? "" : " AND " + subsql) +
				" ORDER BY event_time  DESC, event_viewed  LIMIT " +
				pc.getSize();
			Object[] args ={start_time};
			return getJdbcTemplate().query(sql, withPriorityArgs(priorityArgs, args), rowMapper);
		}else if(start_time.compareTo(nullTime)==0 && end_time.compareTo(nullTime)>0){
			sql = "SELECT * FROM "+TABLE +" WHERE event_time  >= ? " +
				(subsql.isEmpty() ? "" : " AND " + subsql) +
				" ORDER BY event_time  DESC, event_viewed  LIMIT " +
				pc.getSize();
			Object[] args ={end_time};
			return getJdbcTemplate().query(sql, withPriorityArgs(priorityArgs, args), rowMapper);
		}else{
			// A negative index means the first page, so the newest rows by id with the requested
			// viewed flag are returned.
			if(pc.getIndex() < 0){
				sql = "SELECT * FROM "+TABLE +" WHERE event_viewed  = ? " +
					(subsql.isEmpty() ? "" : " AND " + subsql) +
					" ORDER BY id  DESC LIMIT " + pc.getSize();
			} else {
				// Forward paging continues from the given index towards smaller ids, such as ids
				// below 500 with index 500, newest first.
				if(pc.isForward()){
					sql = "SELECT * FROM "+TABLE +" WHERE id  < " + pc.getIndex()+" AND event_viewed  = ? " +
						 (subsql.isEmpty() ? "" : " AND " + subsql) +
						" ORDER BY id  DESC LIMIT " + pc.getSize();
				}else{
					// Backward paging first counts matching rows with ids above the index; with
					// size 20 and only 12 such rows, it falls back to the first page, otherwise it
					// returns up to 20 rows with id above the index, newest first.
					sql = "SELECT COUNT(*) FROM "+TABLE +" WHERE id  > " + pc.getIndex() + " AND event_viewed  = ? " +
					 (subsql.isEmpty() ? "" : " AND " + subsql);
					Object[] args1 = { pc.isRead() };
					int count = getJdbcTemplate().queryForInt(sql, withPriorityArgs(priorityArgs, args1));
					if ( count < pc.getSize() ){
					sql = "SELECT * FROM "+TABLE +" WHERE event_viewed  = ?" +
						 (subsql.length() > 0 ? " AND " + subsql : "") +
						" ORDER BY id  DESC LIMIT " + pc.getSize();
					} else{
						sql = "SELECT * FROM "+TABLE +" WHERE id  > "+pc.getIndex() + " AND " +
							"event_viewed  = ? " +(subsql.isEmpty() ? "" : " AND " + subsql) +
							" ORDER BY id  DESC LIMIT "+pc.getSize();
					}
				}
			}
			// Every paging query above has a single event_viewed placeholder ahead of the priority
			// ones, so the same argument array fits all of them.
			Object[] args = { pc.isRead() };
			return getJdbcTemplate().query(sql, withPriorityArgs(priorityArgs, args), rowMapper);
		}
	}

	/**
	 * The caller's filter object is changed: its start and end dates are cleared before the
	 * condition is built, so the day counts ignore any date range. Rows are grouped by calendar
	 * day through the database's date_trunc function, with the newest day first.
	 */
	public LinkedHashMap<Timestamp, Long> getCountMap(EventsQueryFiltersData filtersData) {
		String sql = "SELECT date_trunc('day',event_time), count(*) from system_event_log_if";
		String groupAndOrder = " group by date_trunc('day', event_time) " +
		" order by date_trunc('day', event_time) desc";
		filtersData.setEndDate(null);
		filtersData.setStartDate(null);
		ArrayList<Object> objects = new ArrayList<Object>();
		String conditionsString = createQueryForEventFilters(filtersData, objects);
		if (!StringUtil.isEmpty(conditionsString)) {
			sql = sql.concat(" where ").concat(conditionsString);
		}
		sql = sql.concat(groupAndOrder);
		List<Map<String, Object>> maps;
		// With no filter values, the query is issued without an argument array.
		if (objects.isEmpty()) {
			maps = getSimpleJdbcTemplate().queryForList(sql);
		} else {
			maps = getSimpleJdbcTemplate().queryForList(sql, objects.toArray());
		}
		LinkedHashMap<Timestamp, Long> finalMap = new LinkedHashMap<Timestamp, Long>();
		// The keys read here are the database's default column labels for the unaliased
		// expressions, and count(*) is cast to Long; the LinkedHashMap keeps the descending day
		// order of the query.
		for (Map<String, Object> map : maps) {
			Timestamp dateTrunc = (Timestamp)map.get("date_trunc");
			Long count = (Long)map.get("count");
			finalMap.put(new Timestamp(dateTrunc.getTime()), count);
		}
		return finalMap;
	}

	/**
	 * Unfiltered form of the day histogram above, with the same key labels and ordering.
	 */
	public LinkedHashMap<Timestamp, Long> getCountMap() {
		String sql = "SELECT date_trunc('day',event_time), count(*) from system_event_log_if group by date_trunc('day', event_time) " +
				"order by date_trunc('day', event_time) desc";
		List<Map<String, Object>> maps;
		maps = getSimpleJdbcTemplate().queryForList(sql);
		LinkedHashMap<Timestamp, Long> finalMap = new LinkedHashMap<Timestamp, Long>();
		for (Map<String, Object> map : maps) {
			Timestamp dateTrunc = (Timestamp)map.get("date_trunc");
			Long count = (Long)map.get("count");
			finalMap.put(new Timestamp(dateTrunc.getTime()), count);
		}
		return finalMap;
	}

	/**
	 * Newest rows by event_time that match the filter; the record count from the filter is
	 * concatenated into LIMIT.
	 */
	public List<SystemEventLogIF> getRecords(EventsQueryFiltersData filtersData) {
		String sql = "SELECT * FROM "+TABLE+" ";
		List<Object> objects = new ArrayList<Object>();
		String condition = createQueryForEventFilters(filtersData, objects);
		sql = sql.concat(StringUtil.isEmpty(condition)? "" : "WHERE "+condition) ;
		sql += " order by event_time desc LIMIT "+filtersData.getRecordCount();
		return getJdbcTemplate().query(sql, objects.toArray(), rowMapper);
	}

	/**
	 * Passes a set of the four active states and a timestamp one calendar day before now, together
	 * with the value 30, to the filter constructor, then delegates to the filtered read.
	 */
	public List<SystemEventLogIF> getLatestInProgressEvents() {
		Set<String> states = new HashSet<String>();
		states.add(EventStateIF.INITIAL.getStateName());
		states.add(EventStateIF.STARTED.getStateName());
		states.add(EventStateIF.IN_PROGRESS.getStateName());
		states.add(EventStateIF.WAITING.getStateName());
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		Timestamp ts = new Timestamp(cal.getTimeInMillis());
		EventsQueryFiltersData eventsQueryFiltersData =
						new EventsQueryFiltersData(null, null, states, null, 30, null, ts);
		return getRecords(eventsQueryFiltersData);
	}

	/**
	 * Appends one clause per filter that is present, joined by AND, adding each bound value to
	 * objects in the same order as its placeholders; an empty result means no filter applied, and
	 * callers then omit WHERE.
	 */
	private String createQueryForEventFilters(EventsQueryFiltersData filtersData, List<Object> objects) {
		StringBuilder conditionString = new StringBuilder();
		boolean prefixAnd = false;
		String eventCode = filtersData.getEventCode();
		if ( eventCode != null ){
			// Every asterisk in the code filter becomes an SQL wildcard and the value is also
			// wrapped in wildcards, so a filter of DB*X is bound as %DB%X% and matches anywhere in
			// event_code.
			eventCode = eventCode.replaceAll("\\*", "%");
			conditionString = conditionString.append("event_code LIKE ? ");
			objects.add("%" + eventCode + "%");
			prefixAnd = true;
		}

		Set<String> eventPriorities = filtersData.getEventPriorities();
		if ( eventPriorities != null && !eventPriorities.isEmpty() ){
			StringBuilder criteriaString = new StringBuilder() ;
			for(String criteria: eventPriorities){
				if ( criteriaString.length() > 0 )
					criteriaString.append(", ");
				criteriaString = criteriaString.append(" ?");
				objects.add(criteria);
			}
			conditionString = conditionString.append( (prefixAnd ? " AND " : "") + "priority  IN ( "+criteriaString.toString()+") ");
			prefixAnd = true;
		}
		Set<String> eventStates = filtersData.getEventStates();
		if ( eventStates != null && !eventStates.isEmpty() ){
			String criteriaString = "";
			for ( String state : eventStates ){
				if ( criteriaString.length() > 0 )
					criteriaString = criteriaString + ", ";
				criteriaString = criteriaString + " ?";
				objects.add(state);
			}
			conditionString = conditionString.append( (prefixAnd ? " AND " : "") + "state  IN ( "+criteriaString+") ");
			prefixAnd = true;
		}

		// Any non-empty viewed string other than "true", compared without case, filters for
		// unviewed rows.
		if( !StringUtils.isEmpty(filtersData.getViewedString()) ){
			Boolean viewed=false;
			if( filtersData.getViewedString().equalsIgnoreCase("true") )
				viewed=true;

			conditionString = conditionString.append( (prefixAnd ? " AND " : "") + "event_viewed  = ? ");
			objects.add(viewed);
			prefixAnd = true;
		}

		// A missing date counts as the epoch, and a date equal to the epoch counts as unset; the
		// end date is bound as the upper bound and the start date as the lower bound.
		Timestamp nullTime = new Timestamp(0l);
		Timestamp endDate = filtersData.getEndDate();
		Timestamp startDate = filtersData.getStartDate();
		if (endDate == null) {
			endDate = nullTime;
		}
		if (startDate == null) {
			startDate = nullTime;
		}
		if (endDate.compareTo(nullTime)>0 && startDate.compareTo(nullTime)>0) {
			conditionString = conditionString.append((prefixAnd ? " AND " : "") + "event_time  <= ? AND event_time" +
			" >= ? ");
			objects.add(endDate);
			objects.add(startDate);
		}
		else if (endDate.compareTo(nullTime)>0 && startDate.compareTo(nullTime) == 0) {
			conditionString = conditionString.append((prefixAnd ? " AND " : "") + "event_time  <= ? ");
			objects.add(endDate);
		} else if (endDate.compareTo(nullTime) == 0 && startDate.compareTo(nullTime)>0) {
			conditionString = conditionString.append((prefixAnd ? " AND " : "") + "event_time  >= ? ");
			objects.add(startDate);
		}
		return conditionString.toString();
	}

	/**
	 * Collects the distinct priorities of unviewed rows and keeps the one that wins the pairwise
	 * compare, skipping names that fromName cannot resolve; the result is null when nothing
	 * resolves. WHERE is added unconditionally, so this query depends on the viewed filter
	 * yielding a condition.
	 */
	public EventPriorityIF getHighestPriority() {
		EventsQueryFiltersData filtersData = new EventsQueryFiltersData();
		filtersData.setViewed("false");
		List<Object> objects = new ArrayList<Object>();
		String queryForEventFilters = createQueryForEventFilters(
						filtersData, objects);
		String sql = "SELECT distinct priority from " + TABLE + " where " + queryForEventFilters;
		List<Map<String, Object>> maps = getSimpleJdbcTemplate().queryForList(sql, objects.toArray());
		EventPriorityIF highestPriority = null;
		for (Map<String, Object> map : maps) {
			EventPriorityIF eventPriorityIF = EventPriorityIF.fromName((String) map.get("priority"));
			if (eventPriorityIF == null) {
				continue;
			}
			if (highestPriority == null) {
				highestPriority = eventPriorityIF;
				continue;
			}
			if (highestPriority.compare(eventPriorityIF) < 0) {
				highestPriority = eventPriorityIF;
			}
		}
		return highestPriority;
	}

	public void ackEventsByFilter(EventsQueryFiltersData filter) {
		List<Object> objects = new ArrayList<Object>();
		String queryForEventFilters = createQueryForEventFilters(filter, objects);
		String conditionString = StringUtil.isEmpty(queryForEventFilters) ? "" : " WHERE " + queryForEventFilters;
		String sql = "UPDATE " + TABLE + " set event_viewed  = ? " + conditionString;
		// The SET placeholder comes before every WHERE placeholder, so its true value is put at
		// the front after the filter values have been collected; an empty filter marks every row
		// as viewed.
		objects.add(0, true);
		getJdbcTemplate().update(sql, objects.toArray());
	}
}
