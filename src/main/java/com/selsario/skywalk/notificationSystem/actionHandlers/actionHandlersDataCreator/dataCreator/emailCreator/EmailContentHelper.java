/*
 * Builds the content of outgoing emails: subject lines tagged with host and customer, a footer
 * table of array details, and complete emails rendered three ways. A body is assembled as a list
 * of titled label/value tables. HTMLParserHelper renders that list to HTML, and
 * MultiPartEmailHelper renders it to plain text and JSON; the three results are bundled in an
 * EmailContent. The injected cluster, HA, disk, system-info and customer services supply the
 * footer values, and addDefaultInformation decides whether the array information table appears.
 * The subject and footer builders both end by calling removeSystemRole on the authentication
 * service, whether they succeed or throw.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.network.smtp.service.SMTPConfigService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.zebiInfo.CustomerInfo;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EmailContentHelper {

    /**
     * Gives appliance details for the local and peer node and reports whether HA is supported.
     */
    @Autowired
    private HAService haService;

    /**
     * Consulted alongside haService; either one reporting HA makes the footer use per-controller
     * labels.
     */
    @Autowired
    private DiskService diskService;

    /**
     * Source of customer name, street, email and phone for subjects and footers. A null record is
     * treated as missing data.
     */
    @Autowired
    private CustomerInfoService customerInfoService;
   
    @Autowired
    private SMTPConfigService smtpConfigService;

    /**
     * Its removeSystemRole is called in the finally blocks of the subject and footer builders.
     */
    @Autowired
    private AuthenticationService authService;

    /**
     * Supplies the management host name and address and the controller addresses for the footer.
     * addDefaultInfoToSubject reads from its own ClusterService parameter instead.
     */
    @Autowired
    private ClusterService clusterService;
    
    /**
     * Provides the array OS name used in table titles and labels, plus the local and peer suffixes
     * and controller names.
     */
    @Autowired
    private SystemInfoService systemInfoService;

    /**
     * If true, this means we want to add default information to emails. This
     * includes array info (host, controller et al) and customer information.
     *
     */
    @Value("${add.default.information}")
    public boolean addDefaultInformation;

    @Logging
    protected Logger logger;

    /**
     * Pattern gives day without leading zero, abbreviated month, four-digit year, 24-hour time and
     * zone name. SimpleDateFormat is not thread-safe, so its one use sits inside synchronized
     * (DF).
     */
    private static final SimpleDateFormat DF = new SimpleDateFormat("d MMM yyyy HH:mm:ss z");
    
    /**
     * Adding hostName,IP and customer name
     * <b>Host: &lt;hostName&gt;[&lt;IP address&gt;] - Customer: &lt;Customer Name&gt;<b>
     */
    public String addDefaultInfoToSubject(ClusterService clusterService,
            String subject) {
        
        // Nothing here catches, so service failures reach the caller. The finally still drops the
        // system role in that case.
        try {
        	String hostName = clusterService.getArrayManagementHostName();
            String ip = clusterService.getArrayManagementAddress();
            // Stays empty when neither the host name nor the IP is usable, and then the subject
            // gets no host part at all.
            String netPropString = "";

            // The literal N/A is treated like null, so a placeholder value never reaches the
            // subject.
            if (hostName != null && !"N/A".equals(hostName)) {
            	netPropString = netPropString.concat(hostName);
            }
            if (ip != null && !"N/A".equals(ip)) {
            	netPropString = netPropString.concat("[" + ip + "]");
            }
            if (!netPropString.isEmpty()) {
            	// Example: subject Alert, host h1 and address A gives Alert;  Host:h1[A]. With
            	// only the address it gives Alert;  Host:[A].
            	subject = subject + ";  Host:" + netPropString;
            }
            CustomerInfo customerInfo = customerInfoService.readCustomerInfo();
            // The customer part follows any host part with no separator before the dash. For
            // example, customer C gives Alert;  Host:h1[A]- Customer: C.
            if (customerInfo != null && !StringUtil.isEmpty(customerInfo.getCustomerName())) {
                String customerName = customerInfo.getCustomerName();
                subject = subject + "- Customer: " + customerName;
            }
            return subject;
        } finally {
            authService.removeSystemRole();
        }
    }    

    /**
     * Creates the footer details for the HTML stream and JSON stream.
     *
     * @return a list of label/value pairs describing the array and customer
     */
    public ArrayList<Pair<String, String>> createFooterData() {
        // The finally clears the system role whether the footer is built or an exception escapes.
        try {
            ArrayList<Pair<String, String>> footerData = new ArrayList<Pair<String, String>>();

            //
            // Get relevant information that is common for an HA appliance and a
            // non-HA appliance.
            //
            String zebiVersion = ZebiVersion.getZebiVersion();

            // Failures reading the local appliance are not caught here and abort the whole footer,
            // unlike the peer lookup below.
            Appliance applianceInfo = haService.getApplianceInfo(HAService.LOCAL_NODE);
            String zebiModel = applianceInfo.getChassisModel();
            String zebiRevision = applianceInfo.getChassisRevision();
            String zebiChassisId = applianceInfo.getChassisId();
            String zebiSystemId = applianceInfo.getHostId();

            // This one flag chooses between per-controller labels and single-node labels for the
            // controller and ID rows further down.
            boolean haAppliance = (diskService.isHAAppliance() || haService.haSupported());
            String peerChassisId = null;
            String peerSystemId = null;
            // Starts true and turns false only when the peer lookup fails. Non-HA appliances keep
            // it true but never read it.
            boolean haPeerInfoFound = true;
            if (haAppliance) {
                // A peer failure is downgraded rather than failing the footer. A warning is logged
                // without the stack trace, the trace goes to debug, and the peer ID rows are left
                // out.
                try {
                    Appliance peerApplianceInfo = haService.getApplianceInfo(HAService.PEER_NODE);
                    peerChassisId = peerApplianceInfo.getChassisId();
                    peerSystemId = peerApplianceInfo.getHostId();
                } catch (Exception e) {
                    String errorMessage = "Unable to fetch node '"
                            + clusterService.getPeerHostName()
                            + "' details as it may be down.";
                    logger.warn(errorMessage);
                    logger.debug(errorMessage, e);
                    haPeerInfoFound = false;
                }
            }
            //
            // Get customer information.
            //
            CustomerInfo customerInfo = customerInfoService.readCustomerInfo();
            // With no customer record, every customer field becomes N/A. Blank values in a present
            // record are replaced by N/A just below.
            String customerName = customerInfo != null ? customerInfo.getCustomerName() : "N/A";
            String contactEmail = customerInfo != null ? customerInfo.getContactEmail() : "N/A";
            String customerStreet = customerInfo != null ? customerInfo.getCustomerStreet() : "N/A";
            String contactPhone = customerInfo != null ? customerInfo.getContactPhone() : "N/A";

            String dateString;

            if (StringUtil.isWhite(customerName)) {
                customerName = "N/A";
            }
            if (StringUtil.isWhite(contactEmail)) {
                contactEmail = "N/A";
            }
            if (StringUtil.isWhite(contactPhone)) {
                contactPhone = "N/A";
            }
            if (StringUtil.isWhite(customerStreet)) {
                customerStreet = "N/A";
            }

            // Serializes use of the shared static formatter across threads.
            synchronized (DF) {
                dateString = DF.format(new Date());
            }
            
            // The suffix tags local rows; for example, a suffix X gives the labels Controller X:
            // and Controller X IP:.
            String localSuffix = systemInfoService.getLocalSuffix();
            //
            // host information. In an HA pair, this becomes the virtual IP.
            //
            footerData.add(new Pair<String, String>("Host Name:", clusterService.getArrayManagementHostName()));
            // Host name and IP rows are added even when their values are null or N/A, unlike the
            // subject builder, which skips them.
            footerData.add(new Pair<String, String>("IP: ", clusterService.getArrayManagementAddress()));
            
            //
            // Controller names and IP addresses
            //
            try {
                // An exception partway through leaves the rows added so far in the list and drops
                // the rest, and the footer carries on.
                if (haAppliance) {

                    footerData.add(new Pair<String, String>("Controller " + localSuffix + ":", systemInfoService.getLocalControllerName()));
                    footerData.add(new Pair<String, String>("Controller " + localSuffix + " IP:", clusterService.getLocalHostAddress()));
                    
                    String peerSuffix = systemInfoService.getPeerSuffix();
                    footerData.add(new Pair<String, String>("Controller " + peerSuffix + ":", systemInfoService.getPeerControllerName()));
                    footerData.add(new Pair<String, String>("Controller " + peerSuffix + " IP:", clusterService.getPeerHostAddress()));
                } 
            } catch (Exception e) {
                // Do not print anything in case of failure in cluster
            }
            
            //
            // Software identifiers and customer information.
            //

            String arrayOSName = systemInfoService.getArrayOSName();
            // Labels are prefixed with the array OS name; for example, OS name N gives N Version:,
            // N Model: and N Revision:.
            footerData.add(new Pair<String, String>(arrayOSName + " Version:", zebiVersion));
            footerData.add(new Pair<String, String>(arrayOSName +" Model:", zebiModel));
            footerData.add(new Pair<String, String>(arrayOSName +" Revision:", zebiRevision));

            //node identifiers
            if (haAppliance) {
                
                // In HA mode the IDs are labelled per controller, and the peer's rows follow only
                // if the peer lookup succeeded.
                footerData.add(new Pair<String, String>(arrayOSName +" Chassis ID " + localSuffix + ":", zebiChassisId));
				footerData.add(new Pair<String, String>(arrayOSName +" System ID " + localSuffix + ":", zebiSystemId));
                
                if (haPeerInfoFound) {
                    String peerSuffix = systemInfoService.getPeerSuffix();
                    footerData.add(new Pair<String, String>(arrayOSName +" Chassis ID " + peerSuffix + ":", peerChassisId));
                    footerData.add(new Pair<String, String>(arrayOSName +" System ID " + peerSuffix + ":", peerSystemId));
                }
            } else {
                // A single node gets its ID labels without any suffix.
                footerData.add(new Pair<String, String>(arrayOSName +" Chassis ID:", zebiChassisId));
                footerData.add(new Pair<String, String>(arrayOSName +" System ID:", zebiSystemId));
            }

            //customer information
            footerData.add(new Pair<String, String>("Customer Name:", customerName));
            footerData.add(new Pair<String, String>("Customer Street:", customerStreet));
            footerData.add(new Pair<String, String>("Contact Email:", contactEmail));
            footerData.add(new Pair<String, String>("Contact Phone:", contactPhone));

            // Server time is always the last row. The callers pass the finished list through
            // stripColonFromTableFields before rendering.
            footerData.add(new Pair<String, String>("Server Time:", dateString));

            return footerData;
        } finally {
            authService.removeSystemRole();
        }
    }

    /**
     * Creates an {@link EmailContent} object containing a test email message.
     *
     * @return {@link EmailContent} object holding the HTML, plain text and
     * JSON content of the test email.
     */
    public EmailContent createTestEmailContent() {
        // A single Message row forms the Email Details table; the rest comes from the generic
        // builder.
        Pair<String, String> pair = new Pair<String, String>("Message", "This is a test email from " + systemInfoService.getArrayOSName() +" storage array.");
        return createGenericEmailContent(Collections.singletonList(pair));
    }

    /**
     * Renders an Email Details table from the given pairs, plus the array information table when
     * addDefaultInformation is set, into HTML, plain text and JSON.
     */
    public EmailContent createGenericEmailContent(List<Pair<String, String>> messagePair) {
    	// Title of the footer table; for example, OS name N gives N Information.
    	String ARRAY_INFORMATION = systemInfoService.getArrayOSName() +" Information";
    	
    	// The capacity of 1 is only a sizing hint; addAll grows the list to fit any number of
    	// pairs.
    	ArrayList<Pair<String, String>> emailDetails = new ArrayList<Pair<String, String>>(1);
        emailDetails.addAll(messagePair);

        //array of pairs of (string, array of pairs (string, string)) 
        //the string is used to signify the table header, for reference
        //compile the tables into the same container for ease of passing
        //from here to the html parser helper.
        ArrayList<Pair<String, ArrayList<Pair<String, String>>>> tablesData =
                new ArrayList<Pair<String, ArrayList<Pair<String, String>>>>(2);
        // The HTML table uses the result of stripExcessHtmlTagsFromTableFields. The JSON and plain
        // text below are built from emailDetails as passed to that call.
        tablesData.add(new Pair<String, ArrayList<Pair<String, String>>>("Email Details",
                MultiPartEmailHelper.stripExcessHtmlTagsFromTableFields(emailDetails)));
        
        //The array information table is only added when default information is enabled.
        ArrayList<Pair<String, String>> footerData = null;
        // When this is false, footerData stays null and createFooterData is never called, so no
        // footer lookups or role removal take place.
        if (addDefaultInformation) {
            footerData = MultiPartEmailHelper.stripColonFromTableFields(createFooterData());
            tablesData.add(new Pair<String, ArrayList<Pair<String, String>>>(ARRAY_INFORMATION, footerData));
        }
        String htmlStream = HTMLParserHelper.createHTMLContent(tablesData);

        //Generate the classes designed to help
        //simplify the transfer of data from this to the final stage, and
        //generate a plaintext stream and jsonstream from which these classes
        //can be used.
        List<RawJsonData> jsonEmailDetails =
                MultiPartEmailHelper.makeJSONComponent(emailDetails);
        // Receives null when default information is off, and its result is still added as the
        // second table below.
        List<RawJsonData> jsonFooterData =
                MultiPartEmailHelper.makeJSONComponent(footerData);

        JsonTableEntry jsonEventDataTable = new JsonTableEntry("Email Details", jsonEmailDetails);
        JsonTableEntry jsonFooterTable = new JsonTableEntry(ARRAY_INFORMATION, jsonFooterData);

        // Holds two entries in fixed order: email details, then array information. Both the plain
        // text and the JSON are rendered from this one component.
        JsonComponent emailComponents = new JsonComponent();
        emailComponents.addEntry(jsonEventDataTable);
        emailComponents.addEntry(jsonFooterTable);

        String plainTextStream =
                MultiPartEmailHelper.makePlainTextStream(emailComponents);

        String jsonStream =
                MultiPartEmailHelper.makeJSONStream(emailComponents);

        EmailContent contentStreams = new EmailContent();
        contentStreams.setHtmlContent(htmlStream);
        contentStreams.setJsonContent(jsonStream);
        contentStreams.setPlainTextContent(plainTextStream);

        return contentStreams;
    }

    /**
     * Builds a usage report from four named rows. Unlike the generic builder, it always calls
     * createFooterData, so the footer lookups and role removal run even when addDefaultInformation
     * is false.
     */
    public EmailContent createUsageReportContent(String poolName,
            String projectName, String containerName, String subProjectName) {
        ArrayList<Pair<String, String>> emailDetails =
                new ArrayList<Pair<String, String>>();
        
        String ARRAY_INFORMATION = systemInfoService.getArrayOSName() +" Information";
        
        // Pool Name
        Pair<String, String> pair = new Pair<String, String>("Pool Name", poolName);
        emailDetails.add(pair);

        // Project Name
        pair = new Pair<String, String>("Project Name", projectName);
        emailDetails.add(pair);

        // Container Name
        pair = new Pair<String, String>("Container Name", containerName);
        emailDetails.add(pair);

        // Sub Project Name
        pair = new Pair<String, String>("Sub Project Name", subProjectName);
        emailDetails.add(pair);

        //array of pairs of (string, array of pairs (string, string))
        //the string is used to signify the table header, for reference
        //compile the tables into the same container for ease of passing
        //from here to the html parser helper.
        ArrayList<Pair<String, ArrayList<Pair<String, String>>>> tablesData
                = new ArrayList<Pair<String, ArrayList<Pair<String, String>>>>(2);
        tablesData.add(new Pair<String, ArrayList<Pair<String, String>>>("Email Details",
                MultiPartEmailHelper.stripExcessHtmlTagsFromTableFields(emailDetails)));

        ArrayList<Pair<String, String>> footerData
                = MultiPartEmailHelper.stripColonFromTableFields(createFooterData());
        // Only the HTML table depends on addDefaultInformation here. The footer always reaches the
        // plain text and JSON through jsonFooterData below.
        if (addDefaultInformation) {
            tablesData.add(new Pair<String, ArrayList<Pair<String, String>>>(ARRAY_INFORMATION, footerData));
        }

        String htmlStream = HTMLParserHelper.createHTMLContent(tablesData);

        //Generate the classes designed to help
        //simplify the transfer of data from this to the final stage, and
        //generate a plaintext stream and jsonstream from which these classes
        //can be used.
        List<RawJsonData> jsonEmailDetails
                = MultiPartEmailHelper.makeJSONComponent(emailDetails);

        List<RawJsonData> jsonFooterData
                = MultiPartEmailHelper.makeJSONComponent(footerData);

        JsonTableEntry jsonEventDataTable
                = new JsonTableEntry("Email Details", jsonEmailDetails);
        JsonTableEntry jsonFooterTable
                = new JsonTableEntry(ARRAY_INFORMATION, jsonFooterData);

        JsonComponent emailComponents = new JsonComponent();
        emailComponents.addEntry(jsonEventDataTable);
        emailComponents.addEntry(jsonFooterTable);

        String plainTextStream
                = MultiPartEmailHelper.makePlainTextStream(emailComponents);

        String jsonStream
                = MultiPartEmailHelper.makeJSONStream(emailComponents);

        EmailContent contentStreams = new EmailContent();
        contentStreams.setHtmlContent(htmlStream);
        contentStreams.setJsonContent(jsonStream);
        contentStreams.setPlainTextContent(plainTextStream);

        return contentStreams;
    }

    /**
     * Uses the generic builder with a message row followed by a fixed Code row of CHHEARTBEAT.
     */
    public EmailContent createCallHomeHeartBeatEmailContent() {
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("Message", "This is a callHome heart beat email from " + systemInfoService.getArrayOSName() +" storage array."));
        pairs.add(new Pair<String, String>("Code", "CHHEARTBEAT"));

        return createGenericEmailContent(pairs);
    }


}
