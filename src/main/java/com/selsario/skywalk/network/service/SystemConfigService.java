/*
 * Reads and writes a node's time zone, clock, NTP time servers and DNS settings through
 * command-executor bridges, and probes NTP servers directly over UDP. saveNTP applies settings
 * locally through setNTP, which turns the bridge's command output into a map from server to error
 * text. When haSupported() is true, saveNTP also syncs the time zone and NTP resources and repeats
 * setNTP on the peer, falling back to copying the local clock there. getNTPServerTimes runs each
 * server through getOneNtpServertime and sorts the resulting Triplets into caller-supplied success
 * and failure lists, which convertToNtpList and buildNtpServerError turn into names or messages.
 * saveDNS rewrites the host list around the local and system hosts and then syncs the DNS
 * resource.
 */
package com.selsario.skywalk.network.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.TimeZoneData;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.ha.dto.Cluster;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.monitoring.service.DailyScheduledService;
import com.selsario.skywalk.network.dao.NetworkCommandExecutorBridge;
import com.selsario.skywalk.network.dao.SystemConfigCommandExecutorBridge;
import com.selsario.skywalk.network.dto.DNS;
import com.selsario.skywalk.network.dto.Host;
import com.selsario.skywalk.network.dto.HostConfiguration;
import com.selsario.skywalk.network.dto.NTP;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("systemConfigService")
@RemotingDestination
public class SystemConfigService extends BaseService implements ISystemConfigService {

    @Autowired
    private SystemConfigCommandExecutorBridge systemConfig;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private NetworkCommandExecutorBridge networkConfig;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private ServiceManager serviceManager;

    @Autowired
    public CCRService ccrService;

    @Autowired
    private EventCreatorIF eventCreatorIF;
    
    @Autowired
    public DailyScheduledService dailyScheduledService;

    /**
     * Timeout in milliseconds for the NTP UDP request, overridable by the ntp.connect.timeout
     * property; half of it bounds the reachability fallback in getOneNtpServertime.
     */
    @Value("${ntp.connect.timeout:10000}")
    private int NTP_TIMEOUT = 10000;
    @Value("${ntp.connect.port:123}")
    private int NTP_PORT = 123;

    @Secured("method#network/ntp#read")
    public NTP getNTP() {
        // The time zone is read first because getTimeDate takes it as an argument to report the
        // clock in that zone.
        NTP ntp = new NTP();
        ntp.setTimeZone(systemConfig.getTimeZone());
        ntp.setTimeServers(Arrays.asList(systemConfig.getTimeServers()));
        ntp.setTimeDate(systemConfig.getTimeDate(ntp.getTimeZone()));
        return ntp;
    }

    @Secured("method#network/ntp#read")
    public HashMap<String, List<TimeZoneData>> getTimeZoneMap() {
        final String TIMEZONE_ID_PREFIXES = "^(Africa|America|Antarctica|Arctic|Asia|Atlantic|Australia|Brazil|Canada|Chile|Europe|Indian|Mexico|Mideast|Pacific|US)$";
        HashMap<String, List<TimeZoneData>> map = new HashMap<>();

        String[] ids = TimeZone.getAvailableIDs();
        for (String id : ids) {
            int i = id.indexOf("/");
            if (i > -1) {
                String continent = id.substring(0, i);
                String region = id.substring(i + 1);
                TimeZone timeZone = TimeZone.getTimeZone(id);
                // Raw offset in milliseconds from UTC, without daylight saving; whether DST
                // applies is carried separately in the next value.
                Integer offset = timeZone.getRawOffset();
                boolean dstRulePresent = timeZone.observesDaylightTime();
                if (continent.matches(TIMEZONE_ID_PREFIXES)) {
                    List<TimeZoneData> tmzPairs = map.get(continent);
                    if (tmzPairs == null) {
                        tmzPairs = new ArrayList<>();
                        map.put(continent, tmzPairs);
                    }
                    tmzPairs.add(new TimeZoneData(region, offset, dstRulePresent));
                }
            }
        }

        // Each group is sorted by getTimeZoneName so the regions within a continent come out in
        // alphabetical order; the map itself has no defined order.
        for (List<TimeZoneData> items : map.values()) {
            Collections.sort(items, new Comparator<TimeZoneData>() {

                @Override
                public int compare(TimeZoneData tzD1, TimeZoneData tzD2) {
                    return tzD1.getTimeZoneName().compareTo(tzD2.getTimeZoneName());
                }
            });
        }

        return map;
    }

    @Secured("method#network/ntp#update")
    public HashMap<String, String> saveNTP(NTP ntp, boolean backgrounSync) {
        HashMap<String, String> failedMap = new HashMap<>();

        try {
            failedMap = setNTP(ntp, backgrounSync);
        } catch (Exception e) {
            // Any exception from the local apply raises an NTP_SETTINGS_FAILED event and marks
            // every requested server with this general message, so the caller still gets one entry
            // per server.
            String desc = "Unable to save NTP settings.";
            String details = e.getMessage();
            EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), "intelli-flash",
                    "ICW", desc, details, "");
            IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF();
            IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.NTP_SETTINGS_FAILED;
            eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
            logger.error(desc, e);
            // add big general error to failed map
            for (String ntpTimeServer : ntp.getTimeServers()) {
                failedMap.put(ntpTimeServer, desc);
            }
        }

        // Runs whatever the local outcome was; the resource syncs happen before the peer's setNTP
        // call.
        if (haSupported()) {
            ccrService.syncSystemResource(CCRService.SYSTEM_RESOURCE.TIMEZONE);
            ccrService.syncSystemResource(CCRService.SYSTEM_RESOURCE.NTP);

            try {
                // The peer's returned map is discarded, so failures on the peer do not appear in
                // the result.
                serviceManager.getPeerService(ISystemConfigService.class).setNTP(ntp, backgrounSync);
            } catch (Exception e) {
                logger.error("Unable to set date and time in the peer node.", e);

                // fall back to copying the local date and time to the peer
                try {
                    // The fallback reads this node's clock in the requested zone and pushes it
                    // with that zone, so the peer's clock follows this node even without NTP.
                    String localDate = systemConfig.getTimeDate(ntp.getTimeZone());
                    serviceManager.getPeerService(ISystemConfigService.class).setTimeDate(localDate, ntp.getTimeZone());
                } catch (Exception syncError) {
                    logger.error("Unable to sync date and time in the peer node with local time", syncError);
                }
            }
        }

        return failedMap;
    }

    /**
     * Scans the command output line by line and, for a line containing a requested server name,
     * records the text after the first "]: " (or the whole line) as that server's error. Only the
     * first matching server per line is taken, a later line for the same server overwrites an
     * earlier one, and matching is by substring. For example, "sync[12]: time1 unreachable" yields
     * time1 -> "time1 unreachable". Any parsing exception, including a null result, is logged and
     * the entries collected so far are returned.
     */
    private HashMap<String, String> parseFailedErrors(String result, List<String> ntpTimeServers) {
        HashMap<String, String> failedMap = new HashMap<>();
        try {
            String[] lines = result.split(System.lineSeparator());
            if (null != lines && lines.length > 0) {
                for (String line : lines) {
                    for (String ntpTimeServer : ntpTimeServers) {
                        if (line.contains(ntpTimeServer)) {
                            int skipPfxIdx = 0;
                            if (line.indexOf("]: ") >= 0) // skip prefix *]: *
                            {
                                // Adding 3 skips the "]: " characters themselves.
                                skipPfxIdx = line.indexOf("]: ") + 3;
                            }
                            logger.trace("Failed ntp: srv:{} error:{}", ntpTimeServer, line.substring(skipPfxIdx));
                            failedMap.put(ntpTimeServer, line.substring(skipPfxIdx));
                            break;
                        }
                    }
                }
            }
        } catch (Exception exParse) {
            logger.trace("Unexpected error parsing result output", exParse);
        }

        return failedMap;
    }

    @Override
    public HashMap<String, String> setNTP(NTP ntp, boolean backgroundSync) {
        systemConfig.setTimeZone(ntp.getTimeZone());
        if (!StringUtil.isEmpty(ntp.getTimeDate())) {
            systemConfig.setTimeDate(ntp.getTimeDate(), ntp.getTimeZone());
        }

        // NO_SYNC unless getSyncNow is set, in which case backgroundSync picks BACKGROUND_SYNC or
        // FOREGROUND_SYNC.
        SystemConfigCommandExecutorBridge.SyncMode syncMode = SystemConfigCommandExecutorBridge.SyncMode.NO_SYNC;
        if (ntp.getSyncNow()) {
            syncMode = backgroundSync ? SystemConfigCommandExecutorBridge.SyncMode.BACKGROUND_SYNC : SystemConfigCommandExecutorBridge.SyncMode.FOREGROUND_SYNC;
        }
        
        // The bridge's textual output is the only failure signal here; it is logged with the mode
        // and then reduced to per-server errors.
        String result = systemConfig.setTimeServers(ntp.getTimeServers().toArray(new String[0]), syncMode);        
        logger.trace("systemConfig setTimeServers, servers:{} result:{} sync:{}", ntp.getTimeServers(), result, syncMode.toString());

        return parseFailedErrors(result, ntp.getTimeServers());
    }

    // success if return Triplet with second non-null Date value
    // failure if return Triplet with third non-null exception
    public synchronized Triplet<String, Date, ZebiException> getOneNtpServertime(String ntpServer, boolean validatOnly) {
        // The method is synchronized, so concurrent probes run one at a time. A direct NTP query
        // counts as success. On a socket timeout with validatOnly set, a reachability check within
        // half the timeout also counts as success and records this host's current clock. Every
        // other failure, including a timeout the fallback does not rescue, leaves the second
        // element null and sets the third.
        String msg = "";
        Triplet<String, Date, ZebiException> result = new Triplet<>(ntpServer, null, null);

        NTPUDPClient client = new NTPUDPClient();

        try {
            // We want to timeout if a response takes longer than specified
            client.setDefaultTimeout(NTP_TIMEOUT);

            // Get the address of the NTP server
            InetAddress hostAddress = InetAddress.getByName(ntpServer);
            // getReturnTime is when this host received the reply, measured by the local clock, so
            // the recorded Date is local time at receipt rather than the server's transmit
            // timestamp.
            TimeInfo info = client.getTime(hostAddress);
            Date date = new Date(info.getReturnTime());
            result.setSecond(date);
            logger.trace("NTP server:{} resolved to: {} with address: {} successfully returned time:{}", ntpServer, hostAddress.getHostName(), hostAddress.getHostAddress(), date);
        } catch (SocketTimeoutException exTimeOut) {
            Date date = null;
            if (validatOnly) {
                try {
                    logger.trace("Try retry by ip-dns to NTP server:{}", ntpServer);
                    InetAddress hostAddress = InetAddress.getByName(ntpServer);
                    // Half the NTP timeout, for example 5000 ms with the default 10000.
                    if (!hostAddress.isReachable(NTP_TIMEOUT / 2)) {
                        throw new ZebiException("Timed out reaching time server by ping.");
                    }
                    date = new Date();
                    result.setSecond(date);
                    logger.trace("Connected by ip-dns to NTP server:{} resolved to:{} with address:{} returned time:{}", ntpServer, hostAddress.getHostName(), hostAddress.getHostAddress(), date);
                } catch (Exception exRetry) {
                    logger.trace("Retry get ntp time failed with error", exRetry);
                }
            }
            // date remains null when validatOnly is false or the fallback threw, so only then is
            // the timeout reported as a failure.
            if (null == date) {
                msg = "Socket Timeout getting ntp server time";
                logger.trace(msg + " on server: " + ntpServer, exTimeOut);
                result.setThird(new ZebiException(msg, exTimeOut));
            }
        } catch (IOException ioEx) {
            msg = "IO error getting ntp server time";
            logger.trace(msg + " on server: " + ntpServer, ioEx);
            result.setThird(new ZebiException(msg, ioEx));
        } catch (Exception ex) {
            msg = "Error getting ntp server time";
            logger.trace(msg + " on server: " + ntpServer, ex);
            result.setThird(new ZebiException(msg, ex));
        } finally {
            // Closing in finally releases the UDP socket on success and on every failure path.
            client.close();
        }
        return result;
    }

    // if all servers fail return null
    // success if return Triplet with second non-null Date value
    public Triplet<String, Date, ZebiException> getNTPServerTimes(List<String> ntpServers,
            List<Triplet<String, Date, ZebiException>> ntpServerTimes,
            List<Triplet<String, Date, ZebiException>> failedNtpServerTimes,
            boolean firstValidTime,
            boolean validateOnly
    ) {
        // Probes servers in list order, appending successes to ntpServerTimes and failures to
        // failedNtpServerTimes; both lists belong to the caller and are only appended to. The
        // return value is the most recent success, which is the first one when firstValidTime
        // stops the loop; any later servers are then neither probed nor listed.
        Triplet<String, Date, ZebiException> firstValidNtpServerTime = null;

        for (String ntpServer : ntpServers) {
            String msg = "Unknown failure getting NTP server time";
            // A preset failure Triplet gives the catch block an object to mark if
            // getOneNtpServertime throws.
            Triplet<String, Date, ZebiException> ntpServerTime = new Triplet<>(ntpServer, null, new ZebiException(msg));
            try {
                ntpServerTime = getOneNtpServertime(ntpServer, validateOnly);
                if (null != ntpServerTime && null == ntpServerTime.getThird()) {
                    ntpServerTimes.add(ntpServerTime);
                    firstValidNtpServerTime = ntpServerTime;
                    if (firstValidTime) {
                        break; // short-circuit loop
                    }
                }
            } catch (Exception ex) {
                msg = String.format("Unexpected error getting NTP server time [%s].", ntpServer);
                logger.error(msg, ex);
                ntpServerTime.setThird(new ZebiException(msg, ex));
            }
            // Failure is judged only by the third element, the same test used above for success.
            if (null != ntpServerTime && null != ntpServerTime.getThird()) {
                failedNtpServerTimes.add(ntpServerTime);
            }
        }
        return firstValidNtpServerTime;
    }

    public List<String> convertToNtpList(List<Triplet<String, Date, ZebiException>> ntpServerTimes, String type) {
        // type selects the output: "failedServer" gives the names of failed entries, "Error" gives
        // buildNtpServerError messages for entries that have an error, and any other value gives
        // every entry's name, all in input order.
        List<String> list = new ArrayList<String>();
        for (Triplet<String, Date, ZebiException> ntpServerTime : ntpServerTimes) {
            if ("failedServer".equals(type)) {
                if (null != ntpServerTime && null != ntpServerTime.getThird()) {
                    list.add(ntpServerTime.getFirst());
                }
            } else if ("Error".equals(type)) {
                if (null != buildNtpServerError(ntpServerTime)) {
                    list.add(buildNtpServerError(ntpServerTime));
                }
            } else {
                list.add(ntpServerTime.getFirst());
            }
        }
        return list;
    }

    public String buildNtpServerError(Triplet<String, Date, ZebiException> ntpServerTime) {
        // Returns null for a null entry or one without an error. Otherwise it composes a message
        // from the error, its cause and a fresh DNS lookup of the server; the "name[ip]" form
        // appears only when the resolved name differs from the resolved IP. If building the
        // message throws, whatever text it has reached is returned, starting from "Connection
        // error.".
        if (null != ntpServerTime && null != ntpServerTime.getThird()) {
            String emsg = "Connection error.";
            try {
                Throwable causeEx = ntpServerTime.getThird().getCause();
                emsg = ntpServerTime.getThird().getMessage();
                if (null != causeEx) {
                    emsg = emsg + " " + causeEx.getMessage();
                }
                String ntpServer = ntpServerTime.getFirst();
                String resolvedName = ntpServer;
                String resolvedIp = ntpServer;
                try {
                    InetAddress hostAddress = InetAddress.getByName(ntpServerTime.getFirst());
                    resolvedName = hostAddress.getHostName();
                    resolvedIp = hostAddress.getHostAddress();
                } catch (Exception exLookup) {
                    logger.trace("Failed to lookup host address for error processing", exLookup);
                }
                String addressMsg = " at " + ntpServer + ". ";
                if (!resolvedName.equals(resolvedIp)) {
                    addressMsg = String.format(" at %s[%s]. ", resolvedName, resolvedIp);
                }                
                // Example: server "time1" that cannot be resolved, with message "Socket Timeout
                // getting ntp server time" and cause "Read timed out", becomes "Connection error
                // at time1. Socket Timeout getting ntp server time Read timed out", and a period
                // is then appended.
                emsg = "Connection error"+ addressMsg + emsg;
                if (!emsg.endsWith(".")) {
                    emsg += ".";
                }
                logger.trace("Built ntp error {}", emsg);
            } catch (Exception e) {
            }
            return emsg;
        }
        return null;        
    }
    
    @Override
    public void setTimeDate(String date, String tz) {
        // saveNTP calls this on the peer as its fallback when the peer's setNTP fails.
        systemConfig.setTimeDate(date, tz);
    }

    @Secured("method#network/dns#read")
    public DNS getDNS() {
        // Combines the bridge's DNS servers, the host entries from NetworkService and, when a
        // cluster exists, its private network address and mask; a ConnectException from the
        // cluster lookup is logged at debug level and the private fields stay unset.
        DNS dns = new DNS();
        dns.setDnsServers(Arrays.asList(systemConfig.getDnsServers()));

        HostConfiguration hosts = networkService.getHostConfiguration();

        try {
            Cluster cluster = clusterService.getCluster();
            if (cluster != null) {
                dns.setPrivateNetaddr(cluster.getPrivateNetaddr());
                dns.setPrivateNetmask(cluster.getPrivateNetmask());
            }
        } catch (ConnectException cr) {
            logger.debug(cr.getMessage());
        }

        dns.setHostList(hosts.getHostList());
        dns.setSystemHost(hosts.getSystemHost());
        dns.setPeerSystemHost(hosts.getPeerSystemHost());
        return dns;
    }

    @Secured("method#network/dns#update")
    public void saveDNS(DNS dns) {
        // Unlike saveNTP, the DNS resource sync at the end of this method is not gated on
        // haSupported().
        systemConfig.setDnsServers(dns.getDnsServers().toArray(new String[0]));

        Host systemHost = dns.getSystemHost().toHost();
        List<Host> newHostList = new ArrayList<>();
        for (Host host : dns.getHostList()) {
            if (host != null) {
                // Entries sharing the system host's IP are dropped because the system host is
                // inserted again below; null entries are skipped.
                if (!host.getIpAddress().equals(systemHost.getIpAddress())) {
                    newHostList.add(host);
                }
            }
        }

        // the local host entry goes first, followed by the system host
        newHostList.add(0, systemHost);
        Host localHost = Host.createLocalHost();
        newHostList.add(0, localHost);

        networkConfig.setHostList(newHostList);

        ccrService.syncSystemResource(CCRService.SYSTEM_RESOURCE.DNS);
    }

    @Secured("auth#")
    public void updateBootArchive() {
        systemConfig.updateBootArchive();
    }
}
