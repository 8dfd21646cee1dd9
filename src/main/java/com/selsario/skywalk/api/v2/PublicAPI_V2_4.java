/*
 * Serves version 2.4 of the public storage API as a Spring service that builds on the 2.3 class
 * and overrides or adds calls for mappings, notifications, volumes, shares and projects. Read
 * calls load domain objects through the injected services or inherited lookups and build the 2.1
 * view with the inherited getters. They then copy that view's non-null fields into the 2.4 object
 * by reflection in convertV21ObjectToV24 and fill in the newer fields, such as the space usage
 * thresholds. Modify calls turn the non-null fields of a 2.4 object into a name-to-value map with
 * getV24KVMap and pass it to the inherited modifyDatasetProperties. Notification calls turn a
 * minute-precision time range and a lowest priority into an event query filter for the system log
 * service.
 */
package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Purpose;
import com.selsario.skywalk.project.dto.SpaceUsageThreshold;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.syslogs.EventsQueryFiltersData;
import com.selsario.skywalk.syslogs.SystemLogDisplayService;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service ("publicAPI_V2_4")
@Validated
public class PublicAPI_V2_4 extends PublicAPI_V2_3 implements IPublicAPI_V2_4
{
    
	@Autowired
	private VolumeService volumeService;
	
    @Autowired
    private PoolService poolService;
    
    @Autowired
    private SubProjectService subProjectService;
    
    @Autowired
    private ProjectService projectService;
    
    // Source of system event log records for both notification calls; querying and marking events
    // as viewed both go through its HA methods.
    @Autowired
    private SystemLogDisplayService systemLogDisplayService;    
    
    //start with 2.4 ...
    private static final String ZEBI_API_VERSION_VALUE = "2.4";
    // Returned by the overridden getters below, so this class reports 2.4 instead of the values of
    // the class it extends.
    private static final String ZEBI_API_MINOR_VERSION_VALUE = "4";

    @Override
    protected String getZebiAPIMinorVersionValue()
    {
        return ZEBI_API_MINOR_VERSION_VALUE;
    }
    
    @Override
    protected String getZebiAPIVersionValue()
    {
        return ZEBI_API_VERSION_VALUE;
    }


    @Override
    public List<Mapping_V2_4> listVolumeMappings(String datasetPath)
    {
        // The inherited lookup supplies the views for the volume, and each one is reduced to the
        // smaller 2.4 mapping shape; a null element aborts the whole call through
        // convertITViewToMappingV2.
        List<ITView_V2_1> publicViews = getVolumeITView(datasetPath);
        List<Mapping_V2_4> responseList = new ArrayList<>();

        for (ITView_V2_1 v : publicViews)
        {
            responseList.add(convertITViewToMappingV2(v));
        }
        
        return responseList;        
    }

    // Copies only the four mapping fields and drops the rest of the view. A null input throws
    // EZEBI_GENERAL instead of returning null, so the list builders never add null entries.
    private Mapping_V2_4 convertITViewToMappingV2(ITView_V2_1 in)
    {
        if (null == in)
        {
            throw new ZebiException ("Invalid (null) record detected", ZebiErrorCode.EZEBI_GENERAL);
        }

        // convert common V1 fields ....
        Mapping_V2_4 out = new Mapping_V2_4();
        
        out.initiatorGroupName = in.hostGroupName;  // hostGroupName is an alias of initiatorGroupName
        out.targetGroupName = in.targetGroupName;
        out.lunNbr = in.lunNbr;
        out.readOnly = in.readOnly;

    	return out;
    }
   
	@Override
	public List<Mapping_V2_4> listProjectDefaultIscsiMappings(String datasetPath) 
	{
	       // Same conversion as listVolumeMappings, but the views come from the project's default
	       // iSCSI mappings.
	       List<ITView_V2_1> publicViews = getProjectDefaultIscsiITView(datasetPath);

	        List<Mapping_V2_4> responseList = new ArrayList<>();

	        for (ITView_V2_1 v : publicViews)
	        {
	            responseList.add(convertITViewToMappingV2(v));
	        }
	        
	        return responseList;
	}


	@Override
	public List<Mapping_V2_4> listProjectDefaultFcMappings(String datasetPath) 
	{
        // Same conversion again, here for the project's default FC mappings.
        List<ITView_V2_1> publicViews = getProjectDefaultFcITView(datasetPath);
        
        List<Mapping_V2_4> responseList = new ArrayList<>();
        
        for (ITView_V2_1 v : publicViews)
        {
            responseList.add(convertITViewToMappingV2(v));
        }
        
        return responseList;
	}


    @SuppressWarnings("deprecation")
    @Override
    public List<Notification_V2_3> listNotifications(String startTime, String endTime, String lowestPriority, String eventCodeFilter, Boolean requiresAckOnly)
    {
        // The priority name is resolved and then expanded by the inherited
        // getEqualOrHigherPriorities into the set of priority strings the query filters on.
        EventPriorityIF eventPriority = EventPriorityIF.valueOf(lowestPriority);
        Set<String> priorities = getEqualOrHigherPriorities (eventPriority);
        
        Long startTimeMillisecs = null;
        // A blank or missing bound leaves that side of the range open. A supplied bound must match
        // the minute pattern of convertNotificationTimeRFC3339ToMillisecs, and a parse failure
        // becomes EZEBI_GENERAL carrying the parser's reason.
        if (!StringUtil.isWhite (startTime))
        {
            try
            {
                startTimeMillisecs = convertNotificationTimeRFC3339ToMillisecs (startTime);
            }
            catch (Exception e)
            {
                throw new ZebiException ("Internal Error. Could not parse start date. Reason: " + e.getMessage(), ZebiErrorCode.EZEBI_GENERAL);
            }
        }
        
        Long endTimeMillisecs = null;
        if (!StringUtil.isWhite (endTime))
        {
            try
            {
                endTimeMillisecs = convertNotificationTimeRFC3339ToMillisecs (endTime);
            }
            catch (Exception e)
            {
                throw new ZebiException ("Internal Error. Could not parse end date. Reason: " + e.getMessage(), ZebiErrorCode.EZEBI_GENERAL);                
            }
        }
        
    	// Make sure the user doesn't supply a range where the 'From/Start Time' is greater than the 'To/End Time'.
        if (null != endTimeMillisecs && null != startTimeMillisecs)
        {
	    	// Equal bounds give a difference of 0 and pass. The check runs only when both bounds
	    	// are present.
	    	long diff = endTimeMillisecs - startTimeMillisecs ;
	    	if (diff < 0){
	    		throw new ZebiException ("End date must be greater than start date", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);                
	    	}
    	}
        
        EventsQueryFiltersData eventsQueryFilterdata = new EventsQueryFiltersData();
        eventsQueryFilterdata.setEventPriorities (priorities);
        // The Timestamp is built from the same epoch milliseconds, so each query bound is the
        // parsed minute in the JVM's default zone.
        if (null != startTimeMillisecs)
        {
            eventsQueryFilterdata.setStartDate(new Timestamp(startTimeMillisecs.longValue()));
        }
        if (null != endTimeMillisecs)
        {
            eventsQueryFilterdata.setEndDate(new Timestamp(endTimeMillisecs.longValue()));
        }
        
        // The viewed filter follows requiresAckOnly. A null value keeps "true", true gives "false"
        // so that only unacknowledged events come back, and false gives "true".
        String isViewed = "true"; 
        
        if (null != requiresAckOnly)
        {
        	isViewed = String.valueOf(!requiresAckOnly);
        }
        
        eventsQueryFilterdata.setViewedString(isViewed);
        
        // eventCodeFilter is not applied
        
        // Construct the list of notifications from the events list returned ...
        List<Notification_V2_3> responseList = new ArrayList<>();
        // Events are converted one at a time with the inherited convertEventToNotificationV23, and
        // the list keeps the order the log service returns.
        List<SystemEventLogIF> events = systemLogDisplayService.getRecordsHA(eventsQueryFilterdata);
        
        for (SystemEventLogIF event : events)
        {
        	responseList.add (convertEventToNotificationV23(event) );
        }
            
        return responseList;
    }
    
    // Accepts only yyyy-MM-dd'T'HH:mm, with no seconds, fraction or offset, so 2009-12-31T01:00:00
    // or a trailing Z fails to parse. The local date-time is placed in the JVM's default zone and
    // its epoch seconds are multiplied by 1000, so the result always ends in 000. With a UTC
    // default zone, 2009-12-31T01:00 gives 1262221200000. Any failure, including a null input, is
    // rethrown as DateTimeException naming the input.
    private static Long convertNotificationTimeRFC3339ToMillisecs(String notificationTime) throws DateTimeException
    {
        try
        {
        	//notificationTime needs to be of the format  "yyyy-MM-dd'T'HH:mm"  e.g. 2009-12-31T01:00
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"); 
            LocalDateTime ldt = LocalDateTime.parse(notificationTime, formatter);
            return new Long (ldt.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000L);
        }
        catch (Exception ex)
        {
            throw new DateTimeException ("Could not parse notification time (" + notificationTime + "). Reason: " + ex.getMessage());
        }
    }

    @Override
    public int acknowledgeNotifications(String startTime, String endTime, String lowestPriority, String eventCodeFilter)
    {

        // Priority and time-range handling match listNotifications, except that the bounds are
        // tested with StringUtil.isEmpty instead of isWhite.
        EventPriorityIF eventPriority = EventPriorityIF.valueOf(lowestPriority);
        Set<String> priorities = getEqualOrHigherPriorities (eventPriority);
        
        Long startTimeMillisecs = null;
        if (!StringUtil.isEmpty (startTime))
        {
            try
            {
                startTimeMillisecs = convertNotificationTimeRFC3339ToMillisecs (startTime);
            }
            catch (Exception e)
            {
                throw new ZebiException ("Internal Error. Could not parse start date. Reason: " + e.getMessage(), ZebiErrorCode.EZEBI_GENERAL);
            }
        }
        
        Long endTimeMillisecs = null;
        if (!StringUtil.isEmpty (endTime))
        {
            try
            {
                endTimeMillisecs = convertNotificationTimeRFC3339ToMillisecs (endTime);
            }
            catch (Exception e)
            {
                throw new ZebiException ("Internal Error. Could not parse end date. Reason: " + e.getMessage(), ZebiErrorCode.EZEBI_GENERAL);                
            }
        }
        
    	// Make sure the user doesn't supply a range where the 'From/Start Time' is greater than the 'To/End Time'.
        if (null != endTimeMillisecs && null != startTimeMillisecs)
        {
	    	long diff = endTimeMillisecs - startTimeMillisecs ;
	    	if (diff < 0){
	    		throw new ZebiException ("End date must be greater than start date", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);                
	    	}
    	}
        
        EventsQueryFiltersData eventsQueryFilterdata = new EventsQueryFiltersData();
        eventsQueryFilterdata.setEventPriorities (priorities);
        if (null != startTimeMillisecs)
        {
            eventsQueryFilterdata.setStartDate(new Timestamp(startTimeMillisecs.longValue()));
        }
        if (null != endTimeMillisecs)
        {
            eventsQueryFilterdata.setEndDate(new Timestamp(endTimeMillisecs.longValue()));
        }
        
        // Get the list of un-acknowledged events
        String isViewed = "false";         
        eventsQueryFilterdata.setViewedString(isViewed);
        // eventCodeFilter is not applied

        List<SystemEventLogIF> events = systemLogDisplayService.getRecordsHA(eventsQueryFilterdata);
        
        // Got the count of un-acknowledged events
        int unAcknowledgedRecordCount = events.size();
        // Stays 0 when nothing was pending, so an empty result returns 0 and logs no mismatch.
        int actualAcknowledgedRecordCount = 0;
        
        // The update and the recount run only when at least one event is pending.
        if (unAcknowledgedRecordCount > 0)
        {
        	// Acknowledge the events
            SystemEventLogIF[] systemEventLogIFArray = new SystemEventLogIF[unAcknowledgedRecordCount];
			systemEventLogIFArray = events.toArray(systemEventLogIFArray);
			// All pending events that match the filter are marked viewed in a single call, and the
			// same filter object is passed along with the array.
			systemLogDisplayService.updateSystemEventLogsAsViewedHA(systemEventLogIFArray, eventsQueryFilterdata);

            // validate the count ...
            // Get the list of un-acknowledged events again; the count's diff is the count of acknowledged events.
            events = systemLogDisplayService.getRecordsHA(eventsQueryFilterdata);
            // For example, 5 pending before and 1 still pending after gives 4; that differs from
            // 5, so it is logged below.
            actualAcknowledgedRecordCount = unAcknowledgedRecordCount - events.size();
        }
        
        // A mismatch is only logged. The call still returns the measured count rather than
        // failing.
        if (actualAcknowledgedRecordCount != unAcknowledgedRecordCount)
        {
            logger.error("Got a mismatch between the expected (" + unAcknowledgedRecordCount + ") count with the actual (" + actualAcknowledgedRecordCount + ") number of acknowledged notifications");
        }
        
        return actualAcknowledgedRecordCount;
    }

    // Steps run in a fixed order. The project lookup receives v along with the pool, project, name
    // and protocol. The requested purpose is checked against that project, and then the common
    // size, block size and protocol settings are applied. Template defaults are merged only after
    // that, and they fill only fields still null, so explicit settings win. A ZebiException passes
    // through unchanged, any other exception is rewrapped with just its message, and success is
    // returned only when saveVolume completes without throwing.
    @Override
    public int createVolume(Volume_V2_1 volume, boolean inheritSANViewSettingsFromProject)
    {
    	try
    	{
    		// get the first common info of the volume
     		Volume v = new Volume();
			Project project = fetchVolumeProjectObject(v, volume.poolName, volume.projectName, volume.name, volume.protocol);
			NameFormat.validateVolumeV21Purpose (project, volume);
			setCommonVolumeProperties (v, volume.volSize, volume.blockSize, volume.poolName, volume.projectName, volume.protocol, inheritSANViewSettingsFromProject);
	
			// Thin provisioning is set only when the caller supplied it; otherwise v keeps
			// whatever value it already has.
			if (null != volume.thinProvisioning)
			{
    			v.setThinProvisioning(volume.thinProvisioning);
	        }
			
	        // A missing purpose defaults to Generic, and this default is written back into the
	        // caller's volume object.
	        if (null == volume.purpose){
	        	volume.purpose = "Generic";
	        }
	        
	        Purpose purpose = new Purpose();
	        purpose.setPurposeType(Purpose.PurposeType.VOLUME);
	        // The display name is converted to the internal purpose name, which selects the
	        // template and is also the key used to read the template map below.
	        purpose.setPurposeName(ProjectServiceHelper.convertUIDisplayToSkywalkVolumePurpose(volume.purpose)); 
	        Map<String,HashMap<String, String>> volumePurposeDefaultSettingsMap = projectService.getSummaryPageProperties(purpose);
	        // If the map has no entry for this purpose, the value is null and
	        // setVolumeDefaultProperties fails with EZEBI_GENERAL.
	        HashMap<String, String> volumePropertiesMap = volumePurposeDefaultSettingsMap.get(purpose.getPurposeName());
	        setVolumeDefaultProperties(volumePropertiesMap, Volume.class, v);
	        
	        // Setting the purpose last means it holds the converted name whatever the template
	        // defaults filled in.
	        v.setPurpose(ProjectServiceHelper.convertUIDisplayToSkywalkVolumePurpose(volume.purpose));
	        // save volume
	    	this.volumeService.saveVolume(v);
    	}
    	catch (ZebiException ze)
        {
    		throw ze;
        }
        catch (Exception e)
        {
            throw new ZebiException(e.getMessage());
        }
    	
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }
    
    // Walks every non-system pool and picks those whose name equals poolName ignoring case, then
    // the projects in them whose name equals projectName. It builds one Share_V2_4 for each share
    // subproject that passes the local and protocol filters. Both names must be non-null because
    // they are trimmed, but with no pools at all an empty list is returned before either name is
    // read.
    @Override
    public List<Share_V2_4> listShares(String poolName, String projectName, Boolean local, String[] nasProtocols)
    {
        List<Share_V2_4> responseList = new ArrayList<>();
        boolean includeSystemPool = false;
        // Passing false leaves the system pool out of the search.
        List<Pool> poolList = poolService.getLightPoolListHA(includeSystemPool);
        
        if (null == poolList || poolList.isEmpty()) // nothing to return if there are no pools at all.
        {
            logger.debug("No Pool found. Nothing to do ...");
            return responseList;
        }

        // poolName is a required field
        poolName = poolName.trim(); 

        // projectName field is required
        projectName = projectName.trim(); 

        Map<String, List<SubProject>> map = null;
        // Get the list of shares
        List<Project> projectList = null;
        List<SubProject> sharesSubProjectList = null;

        // iterate through the project of the specified pool.
        String currentPoolName = null;
        String currentProjectName = null;

        for (Pool pool : poolList)
        {
            currentPoolName = pool.getPoolName();
            if (poolName.equalsIgnoreCase(currentPoolName)) // found our pool!
            {
                // Great, found our pool. Get a light weight list of project thru' the pool 
                projectList = poolService.getLightProjectList(pool);
                if (null == projectList || projectList.isEmpty())
                {
                    logger.debug("Got a null or empty projectList. Will skip it...");
                    continue;
                }

                for (Project project : projectList)
                {
                    currentProjectName = project.getProjectName();
                    if (projectName.equalsIgnoreCase(currentProjectName)) // Found our project in the found pool
                    {
                        // Only the map's "shares" entry is used here; the other subprojects in the
                        // map are ignored.
                        map = subProjectService.getShareAndVolumeListMap (project);
                        if (map != null)
                        {
                            sharesSubProjectList = map.get("shares");
                        }
                        
                        if (null == sharesSubProjectList || sharesSubProjectList.isEmpty())
                        {
                            logger.debug("Got a null or empty sharesSubProjectList. Will skip it...");
                            continue;
                        }
                        
                        for (SubProject subProject : sharesSubProjectList)
                        {
                            if (null == subProject)
                            {
                                logger.debug("Got a null subProject. Will skip it...");
                                continue;
                            }
                            
                            // Check if we need to include the local or replicated objects
                            if ((null != local) && ((local && !subProject.isLocalDataset()) || (!local && subProject.isLocalDataset())))
                            {
                                // Reached when local is true and the share is not local, or when
                                // local is false and the share is local; a null local never skips
                                // a share.
                                continue; // skip this object ...
                            }

                            DatasetPath dsPath;
                            String projectDatasetPath;
                            
                            // Check if the project has any of the nasProtocols specified
                            String datasetPath = ((Share)subProject).getZfsDataSetName();
                            // The share's dataset path is parsed to reach its parent project path,
                            // and the project is reloaded from that path into the loop variable
                            // project, which the protocol check below uses.
                            dsPath = new DatasetPath (datasetPath) ;
                            projectDatasetPath = dsPath.getProjectPath();
                        	project = projectService.getProject(projectDatasetPath);
            
                        	// If project is not found move to next one
                        	if(null == project)
                        	{
                        		logger.debug("Could not find project associated with dataset " + projectDatasetPath);
                        		continue;
                        	}
                        	
                        	// If protocol parameter exists in arguments
                        	if(null != nasProtocols){
                            	// Starts false and becomes true on the first protocol the project
                            	// supports, or on any protocol when the purpose is "custom"; the
                            	// |= false branch leaves it unchanged. An empty nasProtocols array
                            	// never sets it, so every share is skipped, while a null array
                            	// turns the protocol filter off.
                            	boolean isAnyNasProtocolSupported = false;
                            	// Check if specified protocol is supported
                            	for(String protocol : nasProtocols)
                            	{
                            	    // A "custom" purpose project is treated as supporting every protocol
                            		if(!("custom".equals(project.getPurpose())) &&  false == ProjectServiceHelper.isProtocolSupported(project, protocol)){
                                		isAnyNasProtocolSupported |= false; 
                                	}
                                	else
                                	{
                                		isAnyNasProtocolSupported |= true; 
                                	}
                            	}

                            	// If the project supports none of the requested protocols
                            	if(false == isAnyNasProtocolSupported)
                            	{
                            		continue;
                            	}

                        	}
                        	                        
                            Share_V2_4 shareV24 = null;
                            try
                        	{
                        		shareV24 = new Share_V2_4();
                        		
                        		Class<?> sourceClass = Share_V2_1.class;
                        		// This calls getShare(String) below, which already builds a full
                        		// Share_V2_4. Only its Share_V2_1 fields are copied here, and the
                        		// 2.4 fields are then filled again from subProject.
                        		Share_V2_1 sourceObject = getShare (datasetPath);
                        		
                        		convertV21ObjectToV24 (sourceClass, sourceObject, shareV24);

                        		shareV24.sharenfs = ((Share)subProject).getSharenfs();
                                shareV24.sharesmb = ((Share)subProject).getSharesmb();
                        		// set the space usage threshold attributes
                        		SpaceUsageThreshold spaceUsageThreshold = ((Share)subProject).getSpaceUsageThreshold();
                        		if (null != spaceUsageThreshold)
                        		{
                                    // With override on, the share's own configured thresholds are
                                    // reported; otherwise the inherited ones are. The status is
                                    // reported in both cases.
                                    shareV24.overrideSpaceUsageThreshold = spaceUsageThreshold.isConfigured();
                                    if (shareV24.overrideSpaceUsageThreshold)
                                    {
                                        shareV24.spaceUsageWarningThreshold =  spaceUsageThreshold.getConfiguredWarningThreshold();
                                        shareV24.spaceUsageCriticalThreshold = spaceUsageThreshold.getConfiguredCriticalThreshold();
                                    }
                                    else
                                    {
                                        shareV24.spaceUsageWarningThreshold = spaceUsageThreshold.getInheritedWarningThreshold();
                                        shareV24.spaceUsageCriticalThreshold = spaceUsageThreshold.getInheritedCriticalThreshold();
                                    }
                                    shareV24.spaceUsageThresholdStatus = spaceUsageThreshold.getSpaceUsageThresholdStatus().spaceUsageThreshold;
                        		}
                        	}
                            catch(Exception e)
                        	{
                                // A failure drops only this share, with the reason logged, and the
                                // listing carries on with the next one.
                                logger.error("Could not populate Share V2_4 object. Reason: " + e.getMessage());
                                shareV24 = null;
                        	}
                            
                            // shareV24 is created before anything that can throw. A share whose
                            // population failed is reset to null and therefore not added.
                            if (null != shareV24)
                            {
                                responseList.add(shareV24);
                            }
                        }
                    }
                }
            }
        }
        
        return responseList;
    }
    
	// Builds the 2.4 share from the share object at datasetPath. The inherited 2.1 view supplies
	// the common fields, and the NFS and SMB share settings and the space usage thresholds come
	// from the share object itself.
	@Override
	public Share_V2_4 getShare(String datasetPath) 
	{
		Share share = getShareFromDatasetPath(datasetPath);
		Class<?> sourceClass = Share_V2_1.class;
		Share_V2_1 sourceObject = getShare(share);
		
		Share_V2_4 shareV24 = new Share_V2_4();
		convertV21ObjectToV24(sourceClass, sourceObject, shareV24);
		
		shareV24.sharenfs = share.getSharenfs();
		shareV24.sharesmb = share.getSharesmb();
		
		// set the space usage threshold attributes
		SpaceUsageThreshold spaceUsageThreshold = share.getSpaceUsageThreshold();
		if (null != spaceUsageThreshold)
		{
		    // Configured values are used when the share overrides; otherwise the inherited values
		    // are used. Without a threshold object, all threshold fields keep their initial
		    // values.
		    shareV24.overrideSpaceUsageThreshold = spaceUsageThreshold.isConfigured();
		    if (shareV24.overrideSpaceUsageThreshold)
		    {
		        shareV24.spaceUsageWarningThreshold =  spaceUsageThreshold.getConfiguredWarningThreshold();
		        shareV24.spaceUsageCriticalThreshold = spaceUsageThreshold.getConfiguredCriticalThreshold();
		    }
		    else
		    {
		        shareV24.spaceUsageWarningThreshold = spaceUsageThreshold.getInheritedWarningThreshold();
		        shareV24.spaceUsageCriticalThreshold = spaceUsageThreshold.getInheritedCriticalThreshold();
		    }
		    shareV24.spaceUsageThresholdStatus = spaceUsageThreshold.getSpaceUsageThresholdStatus().spaceUsageThreshold;
		}
		return shareV24;
	}
	
    @Override
    public Volume_V2_4 getVolume(String datasetPath)
    {
    	// The subproject found at datasetPath is cast to Volume below, so the path must name a
    	// volume; any other subproject fails with ClassCastException.
    	SubProject subProject = subProjectService.getSubProject(datasetPath);
        Volume_V2_4 volumeV24 = new Volume_V2_4();
        Class<?> sourceClass = Volume_V2_1.class;
        Volume_V2_1 sourceObject = getVolume (subProject);
        convertV21ObjectToV24 (sourceClass, sourceObject, volumeV24);
        
        // set the space usage threshold attributes
        Volume vol = (Volume) subProject;
        SpaceUsageThreshold spaceUsageThreshold = vol.getSpaceUsageThreshold();
        if (null != spaceUsageThreshold)
        {
            volumeV24.overrideSpaceUsageThreshold = spaceUsageThreshold.isConfigured();
            if (volumeV24.overrideSpaceUsageThreshold)
            {
                volumeV24.spaceUsageWarningThreshold =  spaceUsageThreshold.getConfiguredWarningThreshold();
                volumeV24.spaceUsageCriticalThreshold = spaceUsageThreshold.getConfiguredCriticalThreshold();
            }
            else
            {
                volumeV24.spaceUsageWarningThreshold = spaceUsageThreshold.getInheritedWarningThreshold();
                volumeV24.spaceUsageCriticalThreshold = spaceUsageThreshold.getInheritedCriticalThreshold();
            }
            volumeV24.spaceUsageThresholdStatus = spaceUsageThreshold.getSpaceUsageThresholdStatus().spaceUsageThreshold;
        }
        
        return volumeV24;
    }

    // Builds the dataset path from the pool, a Local or Replica segment chosen by local, and the
    // project name. For example, pool tank with project p1 gives tank/Local/p1 when local is true
    // and tank/Replica/p1 when it is false. After the 2.1 view is copied, reservation and the
    // threshold attributes come straight from the project object.
    @Override
    public Project_V2_4 getProject(String poolName, String projectName, boolean local)
    {
        String zfsDataPath = null;
        if (local)
        {
            zfsDataPath = poolName + "/" + "Local" + "/" + projectName; 
        }
        else
        {
            zfsDataPath = poolName + "/" + "Replica" + "/" + projectName; 
        }
        
        Project project = getProjectFromDatasetPath(zfsDataPath);
        
        Project_V2_4 projectV24 = new Project_V2_4();
        Class<?> sourceClass = Project_V2_1.class;
        Project_V2_1 sourceObject = getProject (project);
        
        convertV21ObjectToV24 (sourceClass, sourceObject, projectV24);
        
        projectV24.reservation =  project.getReservation();

        // set the space usage threshold attributes
        SpaceUsageThreshold spaceUsageThreshold = project.getSpaceUsageThreshold();
        if (null != spaceUsageThreshold)
        {
            projectV24.overrideSpaceUsageThreshold = spaceUsageThreshold.isConfigured();
            if (projectV24.overrideSpaceUsageThreshold)
            {
                projectV24.spaceUsageWarningThreshold =  spaceUsageThreshold.getConfiguredWarningThreshold();
                projectV24.spaceUsageCriticalThreshold = spaceUsageThreshold.getConfiguredCriticalThreshold();
            }
            else
            {
                projectV24.spaceUsageWarningThreshold = spaceUsageThreshold.getInheritedWarningThreshold();
                projectV24.spaceUsageCriticalThreshold = spaceUsageThreshold.getInheritedCriticalThreshold();
            }
            projectV24.spaceUsageThresholdStatus = spaceUsageThreshold.getSpaceUsageThresholdStatus().spaceUsageThreshold;
        }
        
        return projectV24;
    }

    // Copies every field declared on sourceClass and its superclasses from sourceObject to
    // destinationObject, skipping fields whose source value is null so the destination keeps its
    // own value there. Looking a field up by its declaring class and name returns that same field,
    // so destinationObject must be an instance of sourceClass, as Share_V2_4 is of Share_V2_1. Any
    // reflection error becomes a ZebiException with EZEBI_GENERAL naming the cause.
    public void convertV21ObjectToV24(Class<?> sourceClass, Object sourceObject, Object destinationObject)
    {
    	try
    	{
    	    Field sourceField = null;
    		List<Field> v21Fields = new ArrayList<>();
	        
	        for (Class<?> clazz = sourceClass; clazz != null; clazz = clazz.getSuperclass()) 
	        {
	        	v21Fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
	        }
	        
	        for (Field destinationField : v21Fields) 
	        {
	            sourceField = destinationField.getDeclaringClass().getDeclaredField(destinationField.getName());
	            if ((null != sourceField) && (null != sourceField.get(sourceObject)))
	            {
	            	destinationField.setAccessible(true);
	            	sourceField.setAccessible(true);
	                destinationField.set(destinationObject, sourceField.get(sourceObject));
	        	}
	            else
	            {
	                logger.debug ("Skipping " + destinationField.getName() + " field");
	            }
	        }
    	}
    	catch(Exception e)
    	{
    		throw new ZebiException("Can't get V2_4 Object data: " + e.getMessage(), ZebiErrorCode.EZEBI_GENERAL);
    	}
    }
	
    // synchronized serializes calls to this method on this bean instance, so two project updates
    // cannot interleave between the load and the save here. A null projectProperties saves nothing
    // and returns COMMAND_FAILED because result stays empty. Only a save result of exactly
    // "success" counts as success.
    @Override
    public synchronized int modifyProjectProperties(String zfsDataPath, Project_V2_4 projectProperties) 
    {
        Project project = getProjectFromDatasetPath (zfsDataPath);

        String result = "";
        if (projectProperties != null) 
        {
            setProjectProperties(project, Project_V2_4.class, projectProperties, projectProperties.compressionClass, projectProperties.compression , 
                    projectProperties.poolName, projectProperties.projectName, projectProperties.intendedProtocolList, projectProperties.quotaInByte, projectProperties.quotaEnabled);
                
            // Thresholds are written only as a pair, and writing them marks the settings as
            // configured. An explicit overrideSpaceUsageThreshold is applied afterwards and wins,
            // so thresholds sent with override false are set but left unconfigured.
            if ((null != projectProperties.spaceUsageWarningThreshold) && (null != projectProperties.spaceUsageCriticalThreshold))
            {
                project.getSpaceUsageThreshold().setConfigured(true);
                project.getSpaceUsageThreshold().setConfiguredWarningThreshold(projectProperties.spaceUsageWarningThreshold);
                project.getSpaceUsageThreshold().setConfiguredCriticalThreshold(projectProperties.spaceUsageCriticalThreshold);
            }
            if (null != projectProperties.overrideSpaceUsageThreshold)
            {
                project.getSpaceUsageThreshold().setConfigured(projectProperties.overrideSpaceUsageThreshold);
            }
            
            //now save the properties to DB
            result = projectService.saveGeneralPropertiesOfProject(project);
        }
        return  (result.equals("success")) ? IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value() : IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_FAILED.value();
    }

    @Override
    public int modifyShareProperties(String datasetPath, Share_V2_4 datasetProperties) 
    {
    	Share share = getShareFromDatasetPath(datasetPath);
        if (share == null)
        {
            throw new ZebiException("Cannot find the specified share '" + datasetPath + "'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // nbmand counts as changed only when a non-null value differs, ignoring case, from the
        // current one; equalsIgnoreCase returns false for null, so the null test decides that
        // case. A change is refused with EZEBI_RESOURCE_INUSE while the share is exposed over NFS
        // or SMB.
        if (!share.getNbmand().equalsIgnoreCase(datasetProperties.nbmand) && (null != datasetProperties.nbmand))
        {
       		if (isShareExposedOverNFS(datasetPath) || isShareExposedOverSMB(datasetPath))
       		{
       			throw new ZebiException("Can't modify nbmand while NFS/SMB sharing is enabled. Call setNFSSharingOnShare or setSMBSharingOnShare to disable NFS or SMB sharing first.", ZebiErrorCode.EZEBI_RESOURCE_INUSE);
       		}
        }
        // Only the non-null fields of datasetProperties become keys, so omitted fields are not
        // passed to modifyDatasetProperties.
        return modifyDatasetProperties(datasetPath, getV24KVMap(Share_V2_4.class, datasetProperties));
    }

	@Override
	public int modifyVolumeProperties(String datasetPath, Volume_V2_4 datasetProperties)
	{
        // VOLUME
        Volume volume = getVolumeFromDatasetName (datasetPath);
        if (volume == null){
            throw new ZebiException("Cannot find the specified volume '" + datasetPath + "'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // The volume lookup only checks that the volume exists; the update itself goes by path,
        // with the same kind of non-null field map that shares use.
        return modifyDatasetProperties(datasetPath, getV24KVMap(Volume_V2_4.class, datasetProperties));
	}
	
	// Walks sourceClass and then its superclasses, and maps each field name to its value in
	// sourceObject, leaving out null values. volSize is the only field converted, from Long to
	// double; for example, 1073741824 becomes 1.073741824E9. When a subclass and a superclass
	// declare fields with the same name they share one key, and the superclass value, put last,
	// wins. Access errors become a ZebiException that includes the field name.
	protected Map<String, Object> getV24KVMap(Class<?> sourceClass, Object sourceObject)
	{
        Map<String, Object> kvMap = new HashMap<String, Object>();

        List<Field> fields = new ArrayList<>();

        for (Class<?> clazz = sourceClass; clazz != null; clazz = clazz.getSuperclass()) 
        {
            fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
        }

        for(Field field : fields){
            field.setAccessible(true);
            try 
            {
                if (null == field.get(sourceObject))
                {
                	continue; 
                }
                if(field.getName().equals("volSize"))
                {
                	// The boxed value is unboxed and widened to double, and the double goes into
                	// the map in place of the Long.
                	Long longVolumeSize = new Long((Long)field.get(sourceObject));
        			double volumeSize = longVolumeSize.doubleValue();
        			kvMap.put(field.getName(), volumeSize);
                	continue;
                }
                kvMap.put(field.getName(), field.get(sourceObject));
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new ZebiException("Something went wrong while accessing subproject data. Error: " + field.getName() + e.getMessage());
            }
        }
        return kvMap;
	}
	
	// Fills fields of destinationObject from template entries matched by field name, ignoring
	// entries with a null key or value and keys that match no field. The first matching field in
	// the hierarchy, searched subclass first, is set only if it is still null, so values already
	// on the volume are kept. Values are strings, so a match on a field that is not String-typed
	// fails; that failure, and a null map, are reported as EZEBI_GENERAL.
	private void  setVolumeDefaultProperties(Map<String, String> defaultProperties, Class<?> destinationClass, Object destinationObject) 
	{
		String entryKey = null; 
		String entryValue = null; 
		
		try
		{
	        List<Field> fields = new ArrayList<>();

	        for (Class<?> clazz = destinationClass; clazz != null; clazz = clazz.getSuperclass()) 
	        {
	            fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
	        }

	        for(Map.Entry<String, String> entry : defaultProperties.entrySet())
	        {
            	entryKey = entry.getKey(); 
            	entryValue = entry.getValue(); 
            	if((null == entryKey) || (null == entryValue))
            	{
            		continue;
            	}
        		for(Field field : fields)
        		{
        			if(field.getName().equals(entryKey))
        			{
        				field.setAccessible(true);
        				if (null == field.get(destinationObject))
        	            {
        					field.set(destinationObject,entryValue);
        	            } 
        				break;
        			}
        		}
	        }
		}
		catch(ZebiException e)
    	{
            // A ZebiException is wrapped in a new ZebiException instead of being reported with the
            // general template message below.
            throw new ZebiException(e);
    	}
		catch(Exception e)
    	{
    		throw new ZebiException("Can't set volume default values from template purpose properties: " + e.getMessage(), ZebiErrorCode.EZEBI_GENERAL);
    	}
	
	}
	
}
