/*
 * Talks to a Windows-side data protection agent over HTTPS with JSON bodies and Basic
 * authentication, and keeps the agent's host details and protected datasets. updateConfig copies
 * the server settings, builds the RestTemplate and the v0/v1/v2 base URLs, and must run before any
 * API method; the timeouts must already be set. initialize then asks the v0 endpoint for the
 * supported API versions and, when "v1" is present, reads OS and agent properties into fields. The
 * protected-dataset map and the LUN and share lists are kept in step by
 * initializeProtectedDatasetLists and removeProtectedDataset. IsAgentHbaScanable combines the
 * version checks with initiator and volume matching.
 */
package com.selsario.skywalk.extServers.windows.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.extServers.windows.dto.WindowsServer;
import com.selsario.skywalk.project.dto.Volume;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.web.client.RestTemplate;

/**
 * Serves as both the stored server record, through its WindowsServer fields, and the client for
 * every agent API version it implements.
 */
public class DataProtectionAgent extends WindowsServer implements IAgentAPI, IAgentAPI_V1_0, IAgentAPI_V2_0
{
    protected final Logger logger = LoggerFactory.getLogger(DataProtectionAgent.class);
    private static final long serialVersionUID = -2707730701996819246L;
    
    /**
     * Transient, so a deserialized instance has a null template until updateConfig runs again.
     */
    private transient RestTemplate restTemplate;
    private String URLv0;
    private String URLv1;
    private String URLv2;
    /**
     * Filled by initialize from listSupportedAPI, for example ["v1","v2"]; isVersionSupported only
     * checks membership in this list.
     */
    private List<String> supportedAPIVersions = new ArrayList<String>();
    private String agentVersion;
    private String osVersion;
    private String osName;
    private String[] clusterNodes;
    /**
     * Last error recorded for the agent; initialize clears it first.
     */
    private ZebiException exception;
    /**
     * Starts empty, so detectedInitiators returns false until setInitiatorList supplies host
     * initiators.
     */
    private String[] initiators = new String[]{};
    /**
     * Stays "1.0" until initialize reads DPS_WEBAPI_VERSION; with that default,
     * isWebVersionSupported("2.5") is false.
     */
    private String dpsWebApiVersion = "1.0";
    /**
     * Display paths of ProtectedVolume datasets, exposed through getZfsList and setZfsList, and
     * matched against volume LU names in detectedVolumes.
     */
    private List<String> lunIdList = new ArrayList<String>();
    private List<String> shareNameList = new ArrayList<String>();
    /**
     * Keyed by each dataset's generateDatasetMapKey; the two lists above hold display paths taken
     * from the same datasets.
     */
    private Map<String, ProtectedDataset> pathToDatasetMap = ProtectedDataset.allocatePathToDatasetMap();
    
    // Configurable settings
    private int dpaConnectTimeoutMilliSeconds;
    /**
     * Both timeouts are stored in milliseconds and read by updateConfig; with the no-argument
     * constructor they stay 0, which HttpURLConnection treats as no limit.
     */
    private int dpaReadTimeoutMilliSeconds;

    
    public DataProtectionAgent()
    {
        
    }
    
    /**
     * The timeouts are set before updateConfig because updateConfig passes them to the request
     * factory.
     */
    public DataProtectionAgent(WindowsServer windows, int dpaConnectTimeoutSeconds, int dpaReadTimeoutSeconds)
    {
        // Seconds become milliseconds, e.g. 30 gives 30000; int arithmetic wraps for inputs above
        // 2147483 seconds.
        this.dpaConnectTimeoutMilliSeconds = dpaConnectTimeoutSeconds * 1000;
        this.dpaReadTimeoutMilliSeconds = dpaReadTimeoutSeconds * 1000;
        this.updateConfig(windows);
    }

    /**
     * Defers to the JVM's default HttpsURLConnection verifier, so host name checking follows
     * whatever default is installed.
     */
    class SimpleHostnameVerifier implements HostnameVerifier
    {
        @Override
        public boolean verify(String urlHostName, SSLSession session)
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
        }
    }
    
    /**
     * Must be called again whenever hostname, port, username, password or the timeouts change,
     * because all of them are fixed into the template and URLs built here.
     */
    public void updateConfig(WindowsServer windows)
    {
        this.copy(windows);      // Copy the WindowsServer properties.
        // Read after copy so the credentials come from the given WindowsServer; the anonymous
        // factory captures this string for every later connection.
        final String authorization = username + ":" + password;
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory() 
        {
            @Override
            protected void prepareConnection(HttpURLConnection connection,
                    String httpMethod) throws IOException {
                super.prepareConnection(connection, httpMethod);
                
                // Sent as a standard Basic header on every request the factory opens, e.g.
                // "user:pw" becomes "Basic dXNlcjpwdw==".
                final byte[] encodedAuthorisation = Base64.encode(authorization.getBytes());
                connection.setRequestProperty("Authorization", "Basic " + new String(encodedAuthorisation));
                // Only HTTPS connections get the verifier; the URLs built below always use https.
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(new SimpleHostnameVerifier());
                }
            }
        };
        factory.setConnectTimeout(this.dpaConnectTimeoutMilliSeconds);
        factory.setReadTimeout(this.dpaReadTimeoutMilliSeconds);
        
        // A new template replaces any earlier one, so later calls use the new factory, credentials
        // and timeouts.
        restTemplate = new RestTemplate(factory);
        URLv0 = "https://" + hostname + ":" + port + "/TegileDataProtectionAgent/v0/";
        URLv1 = "https://" + hostname + ":" + port + "/TegileDataProtectionAgent/v1/";
        URLv2 = "https://" + hostname + ":" + port + "/TegileDataProtectionAgent/v2/";

        // Replaces the template's default converters with a single Jackson converter, so request
        // and response bodies are handled only as application/json in UTF-8.
        List<HttpMessageConverter<?>> mc = new ArrayList<HttpMessageConverter<?>>();
        MappingJackson2HttpMessageConverter json = new MappingJackson2HttpMessageConverter();
        
        List<MediaType> supportedMediaTypes = MediaType.parseMediaTypes("application/json;charset=utf-8");
        json.setSupportedMediaTypes(supportedMediaTypes);
        mc.add(json);
        restTemplate.setMessageConverters(mc);
        logger.debug("DataProtectAgent, timeouts [connect:{} read:{}]", this.dpaConnectTimeoutMilliSeconds, this.dpaReadTimeoutMilliSeconds);
    }

    /**
     * Initializes the Data Protection Agent when first retrieving system properties.
     * <ul>
     * <li>Reset last error</li>
     * <li>List the supported API versions</li>
     * <li>List the system properties</li>
     * </ul>
     * 
     * @throws ZebiException
     */
    public void initialize()
    {
        // Clears any stale error before contacting the agent; errors thrown below are not stored
        // here.
        setException(null);
        // Makes the network call to the v0 endpoint; a failure there propagates out before any
        // property is read.
        this.supportedAPIVersions = listSupportedAPI();
        if (this.supportedAPIVersions.contains("v1"))
        {
            IAgentAPI_V1_0.ListPropertyRequest_V1 request = new IAgentAPI_V1_0.ListPropertyRequest_V1();
            // CLUSTER_NODES is not requested, but the loop still applies it when the agent returns
            // it.
            request.names = new String[] { "OS_VERSION", "AGENT_VERSION", "OS_NAME", "DPS_WEBAPI_VERSION" };
            IAgentAPI_V1_0.ListPropertyResponse_V1 response = listSystemProperties(request);
            List<IAgentAPI_V1_0.SystemProperty_V1> listResults = response.listResults;
            for (IAgentAPI_V1_0.SystemProperty_V1 property : listResults)
            {
                // Only properties that carry a status equal to COMMAND_SUCCEED are applied; a
                // missing status or any other code skips the entry and leaves the field unchanged.
                if (property.exception == null || ZebiErrorCode.COMMAND_SUCCEED != property.exception.getZebiErrorCode())
                {
                    continue;
                }
                // CLUSTER_NODES keeps every value, while each other property takes only values[0].
                if ("CLUSTER_NODES".equals(property.name))
                {
                    this.clusterNodes = property.values;
                }

                else if ("OS_VERSION".equals(property.name))
                {
                    this.osVersion = property.values[0];
                }
                else if ("AGENT_VERSION".equals(property.name))
                {
                    this.agentVersion = property.values[0];
                }
                else if ("OS_NAME".equals(property.name))
                {
                    setOsName(property.values[0]);
                }
                else if ("DPS_WEBAPI_VERSION".equals(property.name))
                {
                    setDpsWebApiVersion(property.values[0]);
                }
                
            }

        }
        else
        {
            // No property was read on this path, so the message uses whatever agentVersion was
            // already stored.
            ZebiException ze = new ZebiException("TDPS version " + agentVersion + " is not compatible with this IntelliFlash.", 
                    ZebiErrorCode.COMMAND_NOT_SUPPORTED);
            throw ze;
        }
    }

    /**
     * Depends on initialize having filled supportedAPIVersions; before that the list is empty and
     * every check returns false.
     */
    public boolean isVersionSupported(String version)
    {
        return this.supportedAPIVersions.contains(version);
    }
    @Override
    public List<String> listSupportedAPI()
    {
        // POSTs with no body and maps the JSON array reply to String[]; the same v0 path serves as
        // the version probe for every agent.
        String[] versions = restTemplate.postForObject(URLv0 + "ListSupportedAPI", null, String[].class, new Object[] {});
        return Arrays.asList(versions);
    }

    @Override
    public ListPropertyResponse_V1 listSystemProperties(ListPropertyRequest_V1 request)
    {
        return restTemplate.postForObject(URLv1 + "ListSystemProperties", request, ListPropertyResponse_V1.class,
                new Object[] {});
    }

    /**
     * Synchronized, so concurrent snapshot requests on one agent, such as several
     * CreateSnapshotTask_V1 runs, are sent one after another.
     */
    @Override
    public synchronized CreateSnapshotResponse_V1 createSnapshot(CreateSnapshotRequest_V1 request)
    {
        logger.debug("send V1 createSnapshotResult to {} for {}", URLv1, request.lunIds);
        return restTemplate.postForObject(URLv1 + "CreateSnapshot", request, CreateSnapshotResponse_V1.class,
                new Object[] {});
    }

    @Override
    public FindLunResponse_V1 findZebiLun(FindLunRequest_V1 request)
    {
        return restTemplate.postForObject(URLv1 + "FindZebiLun", request, FindLunResponse_V1.class, new Object[] {});
    }

    @Override
    public CreateDatasetSnapshotResponse_V2 createSnapshotV2(CreateDatasetSnapshotRequest_V2 request)
    {
        logger.debug("send V2 createSnapshotResult to {} for {}", URLv2, request.requestIds);
        return restTemplate.postForObject(URLv2 + "CreateZebiSnapshot", request,
                CreateDatasetSnapshotResponse_V2.class, new Object[] {});
    }

    @Override
    public FindDatasetResponse_V2 findZebiDataset(FindDatasetRequest_V2 request)
    {
        return restTemplate.postForObject(URLv2 + "findZebiDataset", request, FindDatasetResponse_V2.class,
                new Object[] {});
    }
    
    /**
     * The agent's reply body is read as a ZebiException that carries the scan status.
     */
    @Override
    public ZebiException rescanHba()
    {
        return restTemplate.postForObject(URLv2 + "ScanHba", null, ZebiException.class, new Object[]{});
    }



    /**
     * Runs the request first so the response exists, then logs request, body and response at info
     * level; the body is passed to the logger as a byte array object.
     */
    public class LoggingRequestInterceptor implements ClientHttpRequestInterceptor
    {
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
                throws IOException
        {
            ClientHttpResponse response = execution.execute(request, body);
            log(request, body, response);
            return response;
        }

        private void log(HttpRequest request, byte[] body, ClientHttpResponse response) throws IOException
        {
            logger.info("request : {}", request);
            logger.info("body : {}", body);
            logger.info("response : {}", response);
        }
    }

    public String getAgentVersion() 
    {
        return this.agentVersion;
    }
    protected void setAgentVersion(String version) 
    {
        this.agentVersion = version;
    }

    public String getOsVersion() 
    {
        return this.osVersion;
    }
    protected void setOsVersion(String version) 
    {
        this.osVersion = version;
    }

    /**
     * Stores the last error recorded for this agent.
     * @param exception
     */
    public void setException(ZebiException exception) 
    {
        this.exception = exception;
    }
    public ZebiException getException() 
    {
        return this.exception;
    }

    public void setZfsList(List<String> zfsList)
    {
        this.lunIdList = zfsList;
    }

    public List<String> getZfsList()
    {
        return this.lunIdList;
    }

    public void setOsName(String osName)
    {
        this.osName = osName;
    }

    public String getOsName()
    {
        return this.osName;
    }


    public String[] getClusterNodes()
    {
        return this.clusterNodes;
    }
    
    public void setClusterNodes(String[] clusterNodes)
    {
        this.clusterNodes = clusterNodes;
    }


    public List<String> getShareList()
    {
        return this.shareNameList;
    }
    
    public void setShareList(List<String> shareList)
    {
        this.shareNameList = shareList;
    }


    public Map<String, ProtectedDataset> getProtectedDatasets()
    {
        return this.pathToDatasetMap;
    }
    
    public void setProtectedDatasets(Map<String, ProtectedDataset> pathToDatasetMapIn)
    {
        this.pathToDatasetMap = pathToDatasetMapIn;
    }

    protected String getURLv0()
    {
        return URLv0;
    }

    protected void setURLv0(String uRLv0)
    {
        URLv0 = uRLv0;
    }

    protected String getURLv1()
    {
        return URLv1;
    }

    protected void setURLv1(String uRLv1)
    {
        URLv1 = uRLv1;
    }

    protected String getURLv2()
    {
        return URLv2;
    }

    protected void setURLv2(String uRLv2)
    {
        URLv2 = uRLv2;
    }

    protected List<String> getSupportedAPIVersions()
    {
        return supportedAPIVersions;
    }

    protected void setSupportedAPIVersions(List<String> supportedAPIVersions)
    {
        this.supportedAPIVersions = supportedAPIVersions;
    }

    protected int getDpaConnectTimeoutMilliSeconds()
    {
        return dpaConnectTimeoutMilliSeconds;
    }

    protected void setDpaConnectTimeoutMilliSeconds(int dpaConnectTimeoutMilliSeconds)
    {
        this.dpaConnectTimeoutMilliSeconds = dpaConnectTimeoutMilliSeconds;
    }

    protected int getDpaReadTimeoutMilliSeconds()
    {
        return dpaReadTimeoutMilliSeconds;
    }

    protected void setDpaReadTimeoutMilliSeconds(int dpaReadTimeoutMilliSeconds)
    {
        this.dpaReadTimeoutMilliSeconds = dpaReadTimeoutMilliSeconds;
    }

    /**
     * Create or replace the LUN and Share names as well as the protected dataset
     * lists based on an existing protected dataset map passed in.
     * 
     * @param pathToDatasetMapIn
     */
    public void initializeProtectedDatasetLists(Map<String, ProtectedDataset> pathToDatasetMapIn)
    {
        
        // Create the shareName list and dataset map
        List<String> zfsLunIds = new ArrayList<String>();
        List<String> shareNames = new ArrayList<String>();
        // Keys are regenerated from each dataset rather than taken from the incoming map, so the
        // result follows generateDatasetMapKey even if the caller keyed differently.
        Map<String, ProtectedDataset> pathToDatasetMap = ProtectedDataset.allocatePathToDatasetMap();
        for (ProtectedDataset dataset : pathToDatasetMapIn.values())
        {
            // The two checks are independent, so a dataset that is both a share and a volume lands
            // in both lists.
            if (dataset instanceof ProtectedShare)
            {
                shareNames.add(dataset.getDisplayPath());
            }
            if (dataset instanceof ProtectedVolume)
            {
                zfsLunIds.add(dataset.getDisplayPath());
            }
            pathToDatasetMap.put(dataset.generateDatasetMapKey(), dataset);
        }
        // All three fields are replaced with new objects, so lists or maps callers got earlier are
        // left unchanged.
        this.setZfsList(zfsLunIds);
        this.setShareList(shareNames);
        this.setProtectedDatasets(pathToDatasetMap);
    }
    
    /**
     * Removes the dataset from the protected datasets and the LUN list
     * or share name list, depending on whether the dataset being removed
     * is a volume or share.
     * 
     * @param keyDatasetName
     * @return the removed dataset, or null if none was found
     */
    public ProtectedDataset removeProtectedDataset(String keyDatasetName)
    {
        // The key must match generateDatasetMapKey; an unknown key returns null and leaves both
        // lists untouched.
        ProtectedDataset removedDataset = getProtectedDatasets().remove(keyDatasetName);
        if (null != removedDataset)
        {
            if (removedDataset instanceof ProtectedVolume)
            {
                // List.remove(Object) drops only the first matching display path.
                getZfsList().remove(removedDataset.getDisplayPath());
            }
            if (removedDataset instanceof ProtectedShare)
            {
                getShareList().remove(removedDataset.getDisplayPath());
            }
        }
        return removedDataset;
    }
    
    /**
     * Returns a copy of this data protection agent whose lists and maps
     * are not shared with this instance.
     * 
     * @return cloned version of the data protection agent 
     */
    public DataProtectionAgent clone(Boolean includePassword)
    {
        // The clone gets no RestTemplate, exception, initiator list or DPS web API version from
        // this instance, so updateConfig must run before its API methods are called.
        DataProtectionAgent agent = new DataProtectionAgent();
        agent.setHostname(this.getHostname());
        agent.setPort(this.getPort());
        // With includePassword false, fixed mask strings replace both username and password.
        if(includePassword)
        {
            agent.setUsername(this.getUsername());
            agent.setPassword(this.getPassword());
        }
        else
        {
            agent.setUsername("****************");
            agent.setPassword("****************");
        }
        agent.setApplicationType(this.getApplicationType());
        agent.setBackupType(this.getBackupType());
        agent.setServerType(this.getServerType());
        agent.setEnable(this.isEnable());
        agent.setDescription(this.getDescription());
        agent.setId(this.getId());
        agent.setURLv0(this.getURLv0());
        agent.setURLv1(this.getURLv1());
        agent.setURLv2(this.getURLv2());
        agent.setSupportedAPIVersions(this.getSupportedAPIVersions());
        agent.setAgentVersion(this.getAgentVersion());
        agent.setOsVersion(this.getOsVersion());
        agent.setOsName(this.getOsName());
        // A null cluster node array becomes an empty array on the clone.
        if (null != this.getClusterNodes())
        {
                agent.setClusterNodes(this.getClusterNodes().clone());
        }
        else
        {
            agent.setClusterNodes(new String[0]);
        }
        agent.setDpaConnectTimeoutMilliSeconds(this.getDpaConnectTimeoutMilliSeconds());
        agent.setDpaReadTimeoutMilliSeconds(this.getDpaReadTimeoutMilliSeconds());
        
        // Overwrites the value set above with a separate copy of the version list.
        agent.setSupportedAPIVersions(this.getSupportedAPIVersions().stream().collect(Collectors.toList()));
        if (null != this.getZfsList())
        {
            agent.setZfsList(this.getZfsList().stream().collect(Collectors.toList()));
        }
        if (null != this.getShareList())
        {
            agent.setShareList(this.getShareList().stream().collect(Collectors.toList()));
        }
        // A new HashMap holds the same ProtectedDataset objects, so adding or removing keys is
        // independent but changes to a dataset are seen by both agents.
        agent.setProtectedDatasets(new HashMap<String, ProtectedDataset>(this.getProtectedDatasets()));
        
        return agent;
    }

    protected void setInitiatorList(String[] initiators)
    {
        this.initiators = initiators;
    }
    
    protected String[] getIntiatorList()
    {
        return initiators;
    }

    protected void setDpsWebApiVersion(String dpsWebApiVersion)
    {
        this.dpsWebApiVersion = dpsWebApiVersion;
    }

    protected String getDpsWebApiVersion()
    {
        return dpsWebApiVersion;
    }
    
    /**
     * False when the Windows list changed, when the agent is null or disabled, or when the agent
     * lacks "v2" or a DPS web API version of at least 2.5; otherwise true when a matching
     * initiator or a matching volume is found.
     */
    public static boolean IsAgentHbaScanable(DataProtectionAgent agent, List<Volume> volumes, Set<String> iscsiInitiators, Set<String> fcInitiators, boolean windowsListChanged)
    {
        if (windowsListChanged)
        {
            return false;
        }
        if (null == agent || !agent.isEnable())
        {
            return false;
        }
        
        // Requires version 2 and web api version 2.5
        if (agent.isVersionSupported("v2") && agent.isWebVersionSupported("2.5"))
        {
            // One match is enough: initiators are checked first and volumes only when no initiator
            // matches.
            if (!agent.detectedInitiators(iscsiInitiators, fcInitiators) && !agent.detectedVolumes(volumes))
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Compares dotted numeric versions part by part, treating missing parts as 0: "2.5.1" against
     * "2.5" gives 2=2, 5=5, 1>0, so true; "1.0" against "2.5" gives 1<2, so false; equal versions
     * return true.
     */
    private boolean isWebVersionSupported(String requestedVersion)
    {
        try
        {
            if (null == requestedVersion || null == this.getDpsWebApiVersion())
            {
                return false;
            }
            String[] lhsVersion = this.getDpsWebApiVersion().split("\\.");
            String[] rhsVersion = requestedVersion.split("\\.");
            int max = Math.max(lhsVersion.length, rhsVersion.length);
            for( int i = 0; i < max; ++i )
            {
                // A non-numeric part such as "2.x" makes parseInt throw, and the catch below
                // returns false.
                int lhsNum = (i < lhsVersion.length) ? Integer.parseInt(lhsVersion[i]) : 0;
                int rhsNum = (i < rhsVersion.length) ? Integer.parseInt(rhsVersion[i]) : 0;
                if (lhsNum < rhsNum)
                {
                    return false;
                }
                if (lhsNum > rhsNum)
                {
                    return true;
                }
            }
            return true;
        }
        catch (Exception ex)
        {
            logger.debug("Unexpected error getting web version comparison", ex);
            return false;
        }
    }
    
    /**
     * True when any host initiator appears in either set, or when either set contains an empty
     * entry; an empty host list returns false before the sets are consulted.
     */
    private boolean detectedInitiators(Set<String> iscsiInitiators, Set<String> fcInitiators)
    {
        if (null == this.getIntiatorList() || 0 == this.getIntiatorList().length)
        {
            return false;
        }
        for (String hostInitiator: this.getIntiatorList())
        {
            if (null != iscsiInitiators && iscsiInitiators.contains(hostInitiator))
            {
                return true;
            }
            if (null != fcInitiators && fcInitiators.contains(hostInitiator))
            {
                return true;
            }
        }

        // An empty entry in either initiator set also counts as detected.
        if (null != iscsiInitiators && iscsiInitiators.contains(""))
        {
            return true;
        }
        if (null != fcInitiators && fcInitiators.contains(""))
        {
            return true;
        }
        return false;
    }

    /**
     * Matches the volumes' LU names against the stored volume display paths; a null list or null
     * stored list returns false.
     */
    public boolean detectedVolumes(List<Volume> volumeList)
    {
        if (null == volumeList)
        {
            logger.debug("Unexpected empty volume list passed to match detected host volumes");
            return false;
        }
        List<String> lunIdsToFind = volumeList.stream().map(v -> v.getLuName()).collect(Collectors.toList());
        if (null == this.getZfsList())
        {
            return false;
        }
        // Linear search over both lists, so the cost grows with the product of their sizes.
        for (String detectedLunId : this.getZfsList())
        {
            if (lunIdsToFind.contains(detectedLunId))
            {
                return true;
            }
        }
        return false;
    }

}
