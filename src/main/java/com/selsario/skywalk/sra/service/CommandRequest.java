/*
 * Parses an XML command text into a dom4j document and turns its header and its command-specific
 * parameter block into small holder objects. parseRawCommand must run first: it stores the raw
 * text and the document, and every getter then reads that shared document through XPath
 * expressions rooted at the Command element. The header getters return element text, while each
 * parameter getter walks one parameter block with child-element lookups and fills a holder class.
 * Several commands share one parser, picked by which block path is passed. parseRawCommand signals
 * failure by returning false; the parameter getters log the raw command and throw
 * MalformRequestException.
 */
package com.selsario.skywalk.sra.service;

import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class CommandRequest {

    private final Logger logger = LoggerFactory.getLogger(CommandRequest.class);

    private static final String SYNC_ID = "syncId";

    private static final String CONSISTENCY_GROUP = "ConsistencyGroup";
    /**
     * Each container name is its child's element name plus "s", e.g. "ConsistencyGroups" holds
     * "ConsistencyGroup" elements.
     */
    private static final String CONSISTENCY_GROUPS = CONSISTENCY_GROUP + "s";

    private static final String TARGET_GROUP = "TargetGroup";
    private static final String TARGET_GROUPS = TARGET_GROUP + "s";

    private static final String SOURCE_DEVICE = "SourceDevice";
    private static final String SOURCE_DEVICES = SOURCE_DEVICE + "s";

    private static final String TARGET_DEVICE = "TargetDevice";
    private static final String TARGET_DEVICES = TARGET_DEVICE + "s";

    private static final String DEVICE = "Device";
    private static final String DEVICES = DEVICE + "s";

    private static final String KEY = "key";
    private static final String RECOVERY_POINT = "RecoveryPoint";
    private static final String CHAP_NAME = "chapName";
    private static final String TYPE = "type";
    private static final String INITIATOR = "Initiator";
    private static final String ID = "id";
    private static final String ACCESS_GROUPS = "AccessGroups";
    private static final String ACCESS_GROUP = "AccessGroup";
    private static final String PEER_ARRAY_ID = "PeerArrayId";
    private static final String ARRAY_ID = "ArrayId";

    public static final String ENCODING = "UTF-8";

    /**
     * The prefix is local to the XPath strings: getNode binds it to whatever namespace the parsed
     * root element uses, so the prefix in the command text itself does not matter.
     */
    private static String NS = "srm";
    /**
     * Header paths; parseRawCommand requires every one of them to resolve to non-empty text.
     */
    private static String NAME_XPATH = "/" + NS + ":Command/" + NS + ":Name";
    private static String OUTPUT_FILE_XPATH = "/" + NS + ":Command/" + NS + ":OutputFile";
    private static String STATUS_FILE_XPATH = "/" + NS + ":Command/" + NS + ":StatusFile";
    private static String LOG_LEVEL_XPATH = "/" + NS + ":Command/" + NS + ":LogLevel";
    private static String LOG_DIRECTORY_PATH = "/" + NS + ":Command/" + NS + ":LogDirectory";

    private static String CONNECTIONS_PATH = "/" + NS + ":Command/" + NS + ":Connections";

    /**
     * Command raw bits presented as string.
     */
    private String rawCommand = "UNINITIALIZED";

    /**
     * Command DOM.
     */
    private Document cmdDoc;

    /**
     * Reads the whole stream as UTF-8 text; a read failure returns false, just like a parse or
     * header failure in the String overload.
     */
    public boolean parseRawCommand(InputStream is) {
        try {
            return parseRawCommand(IOUtils.toString(is, ENCODING));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * rawCommand is assigned before parsing, so the error logs in the parameter getters show the
     * text that was actually received.
     */
    public boolean parseRawCommand(String command) {
        try {
            rawCommand = command;
            SAXReader reader = new SAXReader();
            // Never resolve external entities or DTDs referenced by the command text.
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // An empty InputSource is returned for every entity or DTD reference, so the
                    // reader gets empty content instead of opening the referenced location.
                    return new InputSource(new StringReader(""));
                }
            });
            cmdDoc = reader.read(new StringReader(rawCommand));
        } catch (Exception e) {
            return false;
        }

        try {
            // The five header checks short-circuit in this order. A missing header element makes
            // getNode return null and getValue throw a NullPointerException, which the catch below
            // turns into false. For example, a command with a Name but no LogDirectory element
            // fails, and so does one whose LogDirectory element is empty.
            if (getCmdName().isEmpty() || getStatusFile().isEmpty() || getOutputFile().isEmpty() ||
                    getLogLevel().isEmpty() || getLogDirectory().isEmpty())
                return false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Builds a fresh XPath on each call and maps the "srm" prefix to the root element's namespace
     * URI. For example, a Command root in namespace N makes "/srm:Command/srm:Name" match Name
     * elements in N. selectSingleNode yields the first match, or null when nothing matches.
     * Calling this before a successful parse fails because cmdDoc is still null.
     */
    private Node getNode(String xpath) {
        XPath xp = cmdDoc.createXPath(xpath);
        Map<String, String> nm = new HashMap<String, String>();
        nm.put(NS, cmdDoc.getRootElement().getNamespaceURI());
        xp.setNamespaceURIs(nm);
        return xp.selectSingleNode(cmdDoc);
    }

    /**
     * Returns the node's text; a null node from getNode makes this throw, which is how missing
     * header elements are detected.
     */
    private String getValue(String xpath) {
        Node node = getNode(xpath);
        return node.getText();
    }

    /**
     * These header getters read straight from the document without caching, so each call evaluates
     * its XPath again.
     */
    public String getCmdName() {
        return getValue(NAME_XPATH);
    }

    public String getOutputFile() {
        return getValue(OUTPUT_FILE_XPATH);
    }

    public String getStatusFile() {
        return getValue(STATUS_FILE_XPATH);
    }

    public String getLogLevel() {
        return getValue(LOG_LEVEL_XPATH);
    }

    public String getLogDirectory() {
        return getValue(LOG_DIRECTORY_PATH);
    }

    /**
     * Holds "UNINITIALIZED" until the first parseRawCommand call, even if that call later fails.
     */
    public String getRawCommand() {
        return rawCommand;
    }

    final private String DD_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":DiscoverDevicesParameters";

    public static class DiscoverDevicesParameters {
        String arrayId;
        String peerArrayId;
    }

    /**
     * Both ArrayId and PeerArrayId are required. A missing child, or a missing parameter block,
     * leads to a null dereference that the catch logs and reports as a MalformRequestException.
     */
    public DiscoverDevicesParameters getDiscoverDevicesParameters() {
        try {
            Element paramsNode = (Element)getNode(DD_PARAMETERS_PATH);
            DiscoverDevicesParameters params = new DiscoverDevicesParameters();
            params.arrayId = paramsNode.element(ARRAY_ID).getText();
            params.peerArrayId = paramsNode.element(PEER_ARRAY_ID).getText();
            return params;
        } catch (Exception e) {
            logger.error("Unable to parse SRA command parameters, cmd=\n{}", rawCommand, e);
            throw new MalformRequestException("Unable to parse SRA command.");
        }
    }

    final private String QRP_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":QueryRecoveryPointsParameters";
    final private String CTFS_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":CheckTestFailoverStartParameters";
    final private String CF_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":CheckFailoverParameters";
    final private String TFS_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":TestFailoverStopParameters";

    /**
     * Each key list is null when its container element is absent and empty when the container has
     * no matching children, so callers can tell "not given" from "given but empty".
     */
    public static class QueryTargetsParameters {
        String arrayId;
        List<String> targetGroupsKeys;
        List<String> targetDevicesKeys;
    }

    /**
     * Shared by four commands, which differ only in the parameter block path. TargetGroup entries
     * must be empty elements; any child node counts, text included. TargetDevice entries have no
     * such check. A missing key attribute adds null to the list.
     */
    protected QueryTargetsParameters getQueryTargetsParameters(String xpath) {
        try {
            Element paramsNode = (Element)getNode(xpath);
            QueryTargetsParameters params = new QueryTargetsParameters();
            params.arrayId = paramsNode.element(ARRAY_ID).getText();
            Element tgs = paramsNode.element(TARGET_GROUPS);
            if (tgs != null) {
                params.targetGroupsKeys = new ArrayList<String>();
                for (Object o : tgs.elements(TARGET_GROUP)) {
                    Element tg = (Element)o;
                    if (tg.nodeCount() > 0)
                        throw new MalformRequestException("Malform SRA command: " + TARGET_GROUP + " element with " + KEY +
                                "='" + tg.attributeValue(KEY) + "' does not allow to have content.");
                    params.targetGroupsKeys.add(tg.attributeValue(KEY));
                }
            }
            Element tds = paramsNode.element(TARGET_DEVICES);
            if (tds != null) {
                params.targetDevicesKeys = new ArrayList<String>();
                for (Object o : tds.elements(TARGET_DEVICE)) {
                    Element td = (Element)o;
                    params.targetDevicesKeys.add(td.attributeValue(KEY));
                }
            }
            return params;
        } catch (MalformRequestException mre) {
            logger.error("Invalid SRA command parameters, cmd=\n{}", rawCommand, mre);
            throw mre;
        } catch (Exception e) {
            logger.error("Unable to parse SRA command parameters, cmd=\n{}", rawCommand, e);
            throw new MalformRequestException("Unable to parse SRA command.");
        }
    }

    /**
     * These four public getters all return the same holder type and differ only in the block they
     * read.
     */
    public QueryTargetsParameters getQueryRecoveryPointsParameters() {
        return getQueryTargetsParameters(QRP_PARAMETERS_PATH);
    }

    public QueryTargetsParameters getCheckFailoverParameters() {
        return getQueryTargetsParameters(CF_PARAMETERS_PATH);
    }

    public QueryTargetsParameters getCheckTestFailoverStartParameters() {
        return getQueryTargetsParameters(CTFS_PARAMETERS_PATH);
    }

    public QueryTargetsParameters getTestFailoverStopParameters() {
        return getQueryTargetsParameters(TFS_PARAMETERS_PATH);
    }

    final private String TFSP_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":TestFailoverStartParameters";
    final private String FP_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":FailoverParameters";

    /**
     * The parser compares type against these constants case-sensitively, so "fc" or "ISCSI" lands
     * only in the general initiators list.
     */
    public static class FailoverInitiator {
        final public static String FC = "FC";
        final public static String ISCSI = "iSCSI";
        final public static String NFS = "NFS";

        final public static String HOST = "Host";

        public String type;
        public String id;
        public String chapName;

        /**
         * The parser in this class leaves these three fields null.
         */
        public String existingHostGroup;
        public String hostGroup;
        public String targetGroup;
        /**
         * Equality uses only type, id and chapName, compared null-safely, so two nulls match; the
         * three group fields are ignored.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;
            if (other instanceof FailoverInitiator) {
                FailoverInitiator i = (FailoverInitiator) other;
                return StringUtils.equals(type, i.type) && StringUtils.equals(id, i.id) &&
                        StringUtils.equals(chapName, i.chapName);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Combines the same three fields as equals, keeping the two consistent. The shifts
            // spread id and chapName into higher bits, and int overflow wraps silently. Example:
            // type "FC" (hash 70*31+67 = 2237) with null id and chapName gives 2237.
            int code = type != null ? type.hashCode() : 0;
            code += id != null ? id.hashCode() << 12 : 0;
            code += chapName != null ? chapName.hashCode() << 24 : 0;
            return code;
        }

        @Override
        public String toString() {
            // Example: type "FC", id "X" gives "(FC) X"; adding chapName "c" gives "(FC) X:c".
            return "(" + type + ") " + id + (chapName == null ? "" : ":" + chapName);
        }
    }

    /**
     * A description paired with a suggested fix; FailoverAccessGroup keeps separate lists of these
     * for warnings and errors.
     */
    public static class Report {
        public String description;
        public String fixHint;
        public Report(String description, String fixHint) {
            this.description = description;
            this.fixHint = fixHint;
        }
    }

    /**
     * initiators holds every Initiator child in document order. Each typed list holds the subset
     * whose type matches FC, iSCSI or NFS, so an initiator with another or missing type appears
     * only in initiators. The constructor creates every collection empty, so callers can add
     * without null checks.
     */
    public static class FailoverAccessGroup {
        public String id;
        public List<FailoverInitiator> initiators;
        public List<FailoverInitiator> fcInitiators;
        public List<FailoverInitiator> iScsiInitiators;
        public List<FailoverInitiator> nfsInitiators;

        public Map<String, HostGroup> fcHostGroups;
        public Map<String, Map<String, TargetGroup>> fcTargetGroupMap;

        // iSCSI counterparts of the FC maps.
        public Map<String, HostGroup> iScsiHostGroups;
        public Map<String, Map<String, TargetGroup>> iScsiTargetGroupMap;

        public List<Report> warnings;
        public List<Report> errors;

        public FailoverAccessGroup() {
            initiators = new ArrayList<FailoverInitiator>();
            fcInitiators = new ArrayList<FailoverInitiator>();
            iScsiInitiators = new ArrayList<FailoverInitiator>();
            nfsInitiators = new ArrayList<FailoverInitiator>();

            fcHostGroups = new HashMap<String, HostGroup>();
            fcTargetGroupMap = new HashMap<String, Map<String, TargetGroup>>();
            iScsiHostGroups = new HashMap<String, HostGroup>();
            iScsiTargetGroupMap = new HashMap<String, Map<String, TargetGroup>>();

            warnings = new ArrayList<Report>();
            errors = new ArrayList<Report>();
        }
    }

    /**
     * accessGroups is filled only for devices inside a TargetGroup; top-level devices keep it
     * null.
     */
    public static class FailoverTargetDevice {
        public String key;
        public String recoveryPointId;
        public List<FailoverAccessGroup> accessGroups;
    }

    public static class FailoverTargetGroup {
        public String key;
        public String recoveryPointId;
        public List<FailoverTargetDevice> targetDevices;
    }

    /**
     * accessGroupMap is keyed by the AccessGroup id attribute and stays null when the block has no
     * AccessGroups element; the two lists stay null when their containers are absent.
     */
    public static class FailoverParameters {
        String arrayId;
        Map<String, FailoverAccessGroup> accessGroupMap;
        List<FailoverTargetGroup> targetGroups;
        List<FailoverTargetDevice> targetDevices;
    }

    /**
     * Works in a fixed order. Top-level AccessGroups are read into accessGroupMap first, because
     * devices inside TargetGroups refer to them by id and reuse the same objects, so one group can
     * be shared by many devices. A repeated id replaces the earlier group in the map. Any failure,
     * including the content checks below, is logged and surfaces to the caller as the generic
     * "Unable to parse SRA command." message.
     */
    protected FailoverParameters _getFailoverParameters(String xpath) {
        try {
            Element paramsNode = (Element)getNode(xpath);
            FailoverParameters params = new FailoverParameters();
            params.arrayId = paramsNode.element(ARRAY_ID).getText();
            Element ags = paramsNode.element(ACCESS_GROUPS);
            if (ags != null) {
                params.accessGroupMap = new HashMap<String, FailoverAccessGroup>();
                for (Object o : ags.elements(ACCESS_GROUP)) {
                    Element ag = (Element)o;
                    FailoverAccessGroup accessGroup = new FailoverAccessGroup();
                    accessGroup.id = ag.attributeValue(ID);
                    // Logged before the put so the debug trace shows the group even if a later
                    // step fails.
                    logger.debug("Put AccessGroup {} with id '{}' into map.", accessGroup, accessGroup.id);
                    params.accessGroupMap.put(accessGroup.id, accessGroup);
                    for (Object p : ag.elements(INITIATOR)) {
                        Element fi = (Element)p;
                        FailoverInitiator initiator = new FailoverInitiator();
                        initiator.id = fi.attributeValue(ID);
                        initiator.type = fi.attributeValue(TYPE);
                        initiator.chapName = fi.attributeValue(CHAP_NAME);
                        accessGroup.initiators.add(initiator);
                        // Example: type="iSCSI" adds the initiator to initiators and
                        // iScsiInitiators.
                        if (FailoverInitiator.FC.equals(initiator.type)) {
                            accessGroup.fcInitiators.add(initiator);
                        } else if (FailoverInitiator.ISCSI.equals(initiator.type)) {
                            accessGroup.iScsiInitiators.add(initiator);
                        } else if (FailoverInitiator.NFS.equals(initiator.type)) {
                            accessGroup.nfsInitiators.add(initiator);
                        }
                    }
                }
            }
            Element tgs = paramsNode.element(TARGET_GROUPS);
            if (tgs != null) {
                params.targetGroups = new ArrayList<FailoverTargetGroup>();
                for (Object o : tgs.elements(TARGET_GROUP)) {
                    Element tg = (Element)o;
                    FailoverTargetGroup targetGroup = new FailoverTargetGroup();
                    params.targetGroups.add(targetGroup);
                    // recoveryPointId comes from the id attribute of an optional RecoveryPoint
                    // child and is null without one.
                    Element rp = tg.element(RECOVERY_POINT);
                    if (rp != null) {
                        targetGroup.recoveryPointId = rp.attributeValue(ID);
                    } else {
                        targetGroup.recoveryPointId = null;
                    }
                    targetGroup.key = tg.attributeValue(KEY);
                    targetGroup.targetDevices = new ArrayList<FailoverTargetDevice>();
                    Element tds = tg.element(TARGET_DEVICES);
                    if (null != tds) {
                        for (Object p : tds.elements(TARGET_DEVICE)) {
                            Element td = (Element)p;
                            FailoverTargetDevice device = new FailoverTargetDevice();
                            device.key = td.attributeValue(KEY);
                            device.accessGroups = new ArrayList<FailoverAccessGroup>();
                            targetGroup.targetDevices.add(device);
                            // Reuses ags; the top-level AccessGroups element has already been
                            // fully read.
                            ags = td.element(ACCESS_GROUPS);
                            if (ags != null) {
                                logger.debug("Found AccessGroups {}", ags);
                                for (Object q : ags.elements(ACCESS_GROUP)) {
                                    Element ag = (Element)q;
                                    String id = ag.attributeValue(ID);
                                    logger.debug("Found AccessGroup {} with id '{}'", ag, id);
                                    // If the block had no top-level AccessGroups, accessGroupMap
                                    // is null and this throws, ending in the generic failure. An
                                    // id that is not in the map adds null, which still counts
                                    // toward the size check below.
                                    FailoverAccessGroup group = params.accessGroupMap.get(id);
                                    logger.debug("Lookup FailoverAccessGroup {} with id '{}'", group, id);
                                    device.accessGroups.add(group);
                                }
                            }
                            // Each grouped device must reference at least one access group. The
                            // detailed message reaches the log only as the cause caught below.
                            if (device.accessGroups.size() == 0) {
                                throw new MalformRequestException("Malform SRA command: " + TARGET_DEVICE +
                                        " with key='" + device.key + "' does not have any AcccessGroup.");
                            }
                        }
                    }
                    // A TargetGroup without a TargetDevices container also fails here, because the
                    // device list is created empty before the lookup.
                    if (targetGroup.targetDevices.size() == 0) {
                        throw new MalformRequestException("Malform SRA command: " + TARGET_GROUP + " with key='" +
                                targetGroup.key + "' doesn't have required " + TARGET_DEVICE + ".");
                    }
                }
            }
            // Top-level devices carry only their key; no access group or content checks apply to
            // them.
            Element tds = paramsNode.element(TARGET_DEVICES);
            if (tds != null) {
                params.targetDevices = new ArrayList<FailoverTargetDevice>();
                for (Object p : tds.elements(TARGET_DEVICE)) {
                    Element td = (Element)p;
                    FailoverTargetDevice device = new FailoverTargetDevice();
                    device.key = td.attributeValue(KEY);
                    params.targetDevices.add(device);
                }
            }
            return params;
        } catch (Exception e) {
            logger.error("Unable to parse SRA command parameters, cmd=\n{}", rawCommand, e);
            throw new MalformRequestException("Unable to parse SRA command.");
        }
    }

    /**
     * Both failover commands share one parser and differ only in the parameter block path.
     */
    public FailoverParameters getTestFailoverStartParameters() {
        return _getFailoverParameters(TFSP_PARAMETERS_PATH);
    }

    public FailoverParameters getFailoverParameters() {
        return _getFailoverParameters(FP_PARAMETERS_PATH);
    }

    final private String PF_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":PrepareFailoverParameters";
    final private String SO_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":SyncOnceParameters";
    final private String QSS_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":QuerySyncStatusParameters";
    final private String RVR_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":ReverseReplicationParameters";
    final private String PRVR_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":PrepareReverseReplicationParameters";
    final private String RTR_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":RestoreReplicationParameters";
    final private String PRTR_PARAMETERS_PATH = "/" + NS + ":Command/" + NS + ":PrepareRestoreReplicationParameters";

    /**
     * id and syncId come straight from attributes and are null when absent.
     */
    public static class QuerySource {
        String id;
        String syncId;
    }

    public static class QuerySourcesParameters {
        String arrayId;
        String peerArrayId;
        List<QuerySource> consistencyGroupsIds;
        List<QuerySource> sourceDevicesIds;
    }

    /**
     * Shared by seven commands. Unlike the discover command, PeerArrayId is optional here and
     * stays null when missing. ConsistencyGroup entries must be empty elements; a violation ends
     * in the generic failure message, like every other error here.
     */
    protected QuerySourcesParameters getQuerySourcesParameters(String xpath) {
        try {
            Element paramsNode = (Element)getNode(xpath);
            QuerySourcesParameters params = new QuerySourcesParameters();
            params.arrayId = paramsNode.element(ARRAY_ID).getText();
            Element pa = paramsNode.element(PEER_ARRAY_ID);
            if (null != pa) {
                params.peerArrayId = pa.getText();
            }
            Element cgs = paramsNode.element(CONSISTENCY_GROUPS);
            if (cgs != null) {
                params.consistencyGroupsIds = new ArrayList<QuerySource> ();
                for (Object o : cgs.elements(CONSISTENCY_GROUP)) {
                    Element cg = (Element)o;
                    QuerySource qs = new QuerySource();
                    qs.id = cg.attributeValue(ID);
                    qs.syncId = cg.attributeValue(SYNC_ID);
                    params.consistencyGroupsIds.add(qs);
                    if (cg.nodeCount() > 0)
                        throw new MalformRequestException("Malform SRA command: " + CONSISTENCY_GROUP + " with " + ID +
                                "='" + qs.id + "' does not allow to have content.");
                }
            }
            // SourceDevices takes precedence: when both containers exist, only SourceDevices is
            // read. Device entries from Devices never carry a syncId.
            Element sds = paramsNode.element(SOURCE_DEVICES);
            Element ds = paramsNode.element(DEVICES);
            if (sds != null) {
                params.sourceDevicesIds = new ArrayList<QuerySource>();
                for (Object o : sds.elements(SOURCE_DEVICE)) {
                    Element sd = (Element)o;
                    QuerySource qs = new QuerySource();
                    qs.id = sd.attributeValue(ID);
                    qs.syncId = sd.attributeValue(SYNC_ID);
                    params.sourceDevicesIds.add(qs);
                }
            } else if (ds != null) {
                params.sourceDevicesIds = new ArrayList<QuerySource>();
                for (Object o : ds.elements(DEVICE)) {
                    Element sd = (Element)o;
                    QuerySource qs = new QuerySource();
                    qs.id = sd.attributeValue(ID);
                    qs.syncId = null;
                    params.sourceDevicesIds.add(qs);
                }
            }
            return params;
        } catch (Exception e) {
            logger.error("Unable to parse SRA command parameters, cmd=\n{}", rawCommand, e);
            throw new MalformRequestException("Unable to parse SRA command.");
        }
    }

    /**
     * Each getter below returns the same holder type, read from its own parameter block.
     */
    public QuerySourcesParameters getPrepareFailoverParameters() {
        return getQuerySourcesParameters(PF_PARAMETERS_PATH);
    }

    public QuerySourcesParameters getQuerySyncStatusParameters() {
        return getQuerySourcesParameters(QSS_PARAMETERS_PATH);
    }

    public QuerySourcesParameters getSyncOnceParameters() {
        return getQuerySourcesParameters(SO_PARAMETERS_PATH);
    }

    public QuerySourcesParameters getReverseReplicationParameters() {
        return getQuerySourcesParameters(RVR_PARAMETERS_PATH);
    }

    public QuerySourcesParameters getPrepareReverseReplicationParameters() {
        return getQuerySourcesParameters(PRVR_PARAMETERS_PATH);
    }

    public QuerySourcesParameters getRestoreReplicationParameters() {
        return getQuerySourcesParameters(RTR_PARAMETERS_PATH);
    }

    public QuerySourcesParameters getPrepareRestoreReplicationParameters() {
        return getQuerySourcesParameters(PRTR_PARAMETERS_PATH);
    }
}
