/*
 * Extends the NFS collector for SMB shares, so that stats can be aggregated per pool, project and
 * dataset. Each path refresh runs a command whose output names a share-manager XML file, and
 * parses it into a map from each share's resource name to the share name found from its path.
 * Those display names become the path list passed to the SMB stat call, and the same map turns
 * stat entries back into hierarchy keys. Mountpoints under the autohome path are charged to the
 * dataset holding that path, but only if doProtocolSpecificTasks has loaded the path before the
 * map is built.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.service.cifsAutoHome.service.AutoHomeService;
import com.selsario.solaris.lib.nasstat.util.BaseNasStat;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collects user-level SMB (CIFS) analytics, aggregated per pool, project and
 * dataset, with shares identified by their display names.
 */

public class SMBMonitorCollector extends NFSMonitorCollector {

    public static final String ID = "zebi-smb-monitor";
    /**
     * Stays null until refreshAHMountpoint or the setter supplies a value, and while it is null no
     * autohome fallback is attempted.
     */
    private String autohomeMountpoint = null;
    /**
     * Display name to share name. It is replaced only when a fetch returns non-null, so an
     * exception during a fetch keeps the previous map, while a failed command replaces it with an
     * empty one.
     */
    private Map<String, String> cifsDisplayNameMap = null;

    @Autowired
    private AutoHomeService ahService;

    @Autowired
    private ServiceStateMaintainer ssm;

    @Autowired
    private CommandExecutor ce;

    @Override
    public String getId() {
        return ID;
    }

	@Override
	protected AnalyticsKey[] findEntityNames(String entity) {
		// A display name missing from the map gives a null share name, which resolves to null
		// entity keys; a share name such as "tank/proj/ds" yields pool, project and dataset keys.
		String shareName = cifsDisplayNameMap.get(entity);
		return resolveEntityNamesFromDatasetName(shareName);
	}

    @Override
    protected String figureOutshareNameFromMountpoint(String mountpoint) {
        String shareName = super.figureOutshareNameFromMountpoint(mountpoint);
        if (shareName == null) {
            // Paths under the autohome root, such as "<ahpath>/user1" when the root is "<ahpath>",
            // are resolved as the root itself, so every home directory adds to one dataset.
            if (autohomeMountpoint != null && mountpoint.startsWith(autohomeMountpoint)) {
                //we have to aggregate stuff up to dataset 
                return super.figureOutshareNameFromMountpoint(autohomeMountpoint);
            }
        }
        return shareName;
    }

    @Override
    protected void doProtocolSpecificTasks() {
        refreshAHMountpoint();
    }

    @Override
    protected String getProtocol() {
        return "CIFS";
    }

    @Override
    protected void refreshPathInfo() {
    	// Null here means the fetch threw, and in that case the last good map is kept.
    	Map<String, String> displayMap = getCifsDisplayMap();
    	if (displayMap != null) {
    		cifsDisplayNameMap = displayMap;
    	}
        if (cifsDisplayNameMap != null) {
        	if (pathInfo.size() > 0) {
        		// The list is rebuilt from scratch so that shares which have gone from the map
        		// stop being polled.
        		pathInfo.clear();
        	}
        	Set<String> keySet = cifsDisplayNameMap.keySet();
        	for(String displayName : keySet) {
        		String datasetName = cifsDisplayNameMap.get(displayName);
        		// skip any entity, if it is nested deeper than the intended dataset level, now datasource are created dataset level.
        		if(datasetName!=null && datasetName.split("/").length>3) { continue;}
                pathInfo.add(displayName);
            }
            logger.debug("pathInfo size :" + pathInfo.size());
        } else {
            logger.debug("Got shareMountpointMap as null.");
        }
    }

    /**
     * Runs misc.pl, which prints the path of a share manager XML file. The file is parsed into a
     * map from display name to share name. A failed command or missing file gives an empty map,
     * an exception gives null, and the file is deleted afterwards.
     */
    private Map<String,String> getCifsDisplayMap() {
        Map<String,String> cifsMap = new HashMap<String,String>();
        File file = null;
        try {
            // The command's output is expected to be a single file path, and it is trimmed of
            // surrounding whitespace before use.
            String output = ce.executeCBCommandString("getShareMgrOutput", "misc.pl");
            int exitStatus = ce.getExitStatus();
            // An empty output or a non-zero exit both leave the map empty without touching any
            // file.
            if (exitStatus == 0 && output != null && output.length() >= 1) {
            	file = new File(output.trim());
                if (!file.exists()) {
                    logger.error("Cannot access file {}.", output);
                    return cifsMap;
                }

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setXIncludeAware(false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(file);
                // Merges adjacent text nodes so that reading the document does not depend on how
                // the text was split.
                doc.getDocumentElement().normalize();
                logger.debug("Root element {}", doc.getDocumentElement().getNodeName());

                // Get all share nodes.
                NodeList sharegroups = doc.getElementsByTagName("share");
                int length = sharegroups.getLength();
                for (int i = 0; i < length; i++) {
                    Node group = sharegroups.item(i);
                    if (group.getNodeType() == Node.ELEMENT_NODE) {
                        Element groupElement = (Element) group;
                        String path = groupElement.getAttribute("path");

                        // Get <resource> Node
                        Node resource = groupElement.getElementsByTagName("resource").item(0);
                        if (resource != null && resource.getNodeType() == Node.ELEMENT_NODE) {
                            Element resourceElem = (Element) resource;
                            String dispName = resourceElem.getAttribute("name");
                            // The overridden lookup is used so autohome paths also resolve. Shares
                            // whose path matches no share are dropped, and a repeated display name
                            // keeps the last share seen.
                            String shareName = figureOutshareNameFromMountpoint(path);
                            if (shareName != null) {
                                logger.debug(dispName+":"+path+":"+shareName);
                                cifsMap.put(dispName, shareName);
                            }
                        }
                    }
                }
            } else {
                logger.error("Got exit stattus for getting cifs display map as "+exitStatus);
            }
        } catch (Exception e) {
            logger.error("Failed to get cifs display map.", e);
            // Null is returned rather than the partial map, so refreshPathInfo keeps its previous
            // map.
            return null;
        } finally {
        	//delete the file.
        	if (file != null && file.exists())
                file.delete();
        }
        return cifsMap;
    }

    private void refreshAHMountpoint() {
        try {
            // The property is read again on each call. An exception leaves the old value, while a
            // null result clears it.
            autohomeMountpoint = ahService.getAHProp("com.selsario.zebi:ah_path");
            if (autohomeMountpoint != null) {
                autohomeMountpoint = autohomeMountpoint.trim();
            }
        } catch (Exception e) {
            // keep the previous mountpoint
        }
    }

    public void setAutohomeMountpoint(String ahMountpoint) {
        this.autohomeMountpoint = ahMountpoint;
    }

    @Override
	protected BaseNasStat getStat(List<String> pathInfo) {
		// The display names in pathInfo are the identifiers handed to the SMB stat source.
		return ssm.getSMBStat(pathInfo);
	}
}
