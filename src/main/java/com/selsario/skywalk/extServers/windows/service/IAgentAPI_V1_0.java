/*
 * Declares version 1 of the agent API: the requests for system properties, LUN lookup and
 * snapshots, plus the public-field classes Jackson turns into and from the JSON bodies. Each
 * result entry carries its own ZebiException status. CreateSnapshotTask_V1 wraps the snapshot call
 * as a Callable for an executor.
 */
package com.selsario.skywalk.extServers.windows.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsario.skywalk.common.exception.ZebiException;

import java.util.List;
import java.util.concurrent.Callable;

public interface IAgentAPI_V1_0
{
    /*
     * System property names that can be requested through listSystemProperties.
     */
    final static String SYSTEM_PROPERTY_NAME_CLUSTERNODES = "CLUSTER_NODES";
    /**
     * Values for ListPropertyRequest_V1.names; initialize matches replies against the same
     * strings.
     */
    final static String SYSTEM_PROPERTY_NAME_AGENTVERSION = "AGENT_VERSION";
    final static String SYSTEM_PROPERTY_NAME_OSVERSION = "OS_VERSION";
    final static String SYSTEM_PROPERTY_NAME_OSNAME = "OS_NAME";
    final static String SYSTEM_PROPERTY_NAME_WEBAPIVERSION = "DPS_WEBAPI_VERSION";

    public class ListPropertyRequest_V1
    {
        public String[] names;
    }

    public class ListPropertyResponse_V1
    {
        public List<SystemProperty_V1> listResults;
    }
    
    public class SystemProperty_V1
    {
        public String name;
        /**
         * initialize reads only values[0] for single-valued properties, so an empty array would
         * fail there.
         */
        public String[] values;

        // Result status reported for this property.
        public ZebiException exception;
    }

    /*
     * FindLunRequest allows user to provide a list of LUN IDs to look for.
     */

    public class FindLunRequest_V1
    {
        /**
         * Field names are the JSON property names, so renaming a field changes the wire format.
         */
        public List<String> lunIds;
        public boolean clusterSearch;
        public String zebiNodeFqdn;
        public String zebiNodeId;
    }

    public class FindLunResponse_V1
    {
        public List<HostLunState_V1> findResults;
    }

    
    public class HostLunState_V1
    {
        public String lunId;
        public String owner;
        public ZebiException exception;
    }

    /*
     * Requests a snapshot of the given LUNs.
     */
    public class CreateSnapshotRequest_V1
    {
        public List<String> lunIds;
        public int backupType;
        public long application;
        public String zebiNodeFqdn;
        public String zebiNodeId;
        /**
         * Boxed, so it may be null and then serializes as JSON null.
         */
        public Boolean backupCluster;
    }

    // mustn't rename snapResults.
    public class CreateSnapshotResponse_V1
    {
        public SnapshotStatus_V1[] snapResults;
    }

    /**
     * Extra properties in the agent's per-LUN reply are dropped instead of failing
     * deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)    
    public class SnapshotStatus_V1
    {
        public String lunId;
        public String snapshotPath;
        public ZebiException exception;
    }


    /**
     * Runs createSnapshot on a worker thread; because that method is synchronized, tasks sharing
     * one agent run in turn.
     */
    public class CreateSnapshotTask_V1 implements Callable<CreateSnapshotResponse_V1>
    {
        private final DataProtectionAgent agent;
        private final CreateSnapshotRequest_V1 request;

        public CreateSnapshotTask_V1(final DataProtectionAgent agent, final CreateSnapshotRequest_V1 request)
        {
            this.agent = agent;
            this.request = request;
        }

        @Override
        public CreateSnapshotResponse_V1 call()
        {
            return agent.createSnapshot(this.request);
        }
    }

    public static final int APPLICATION_TYPE_UNKNOWN = 0;

    /**
     * Powers of two, so application types can be combined bitwise, e.g. EXCHANGE | MSSQL = 0x3.
     */
    public static final int APPLICATION_TYPE_EXCHANGE = 0x1;
    public static final int APPLICATION_TYPE_MSSQL = 0x2;
    public static final int APPLICATION_TYPE_HYPERV = 0x4;

    public static final int BACKUP_TYPE_UNKNOWN = 0;
  
    public static final int BACKUP_TYPE_FULL = 1;
    public static final int BACKUP_TYPE_COPY = 5;   

    /* Agent UAPI V1 */
    ListPropertyResponse_V1 listSystemProperties(ListPropertyRequest_V1 request);

    FindLunResponse_V1 findZebiLun(FindLunRequest_V1 request);

    CreateSnapshotResponse_V1 createSnapshot(CreateSnapshotRequest_V1 request);
    
}
