/*
 * Turns a notification event into an EmailActionHandlerDto. The subject comes from the event code
 * and description, and the body is built as three tables (common event fields, event-specific
 * fields, optional appliance footer), each rendered as HTML, JSON and plain text. createHandlerDto
 * drives the flow: it calls createSubject and createContent, then copies addressing, attachment
 * and target data straight from the event. Content is built while the system role granted through
 * authService is held, and that role is removed in a finally block. Subclasses can override
 * createContent, createEventSpecificContent and createEventProperties to change the body or add
 * properties.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

import com.selsario.skywalk.common.email.EmailSender;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreator;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.EmailActionHandlerDto;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * classes who implements DataCreator interface should create objects needed for
 * actionHandlers. <br>
 * Here we create emailDataDto for emailActionHandler.
 *
 */
@Component()
public class EmailDataCreator implements DataCreator {

    /**
     * Used only by createContent, which grants the system role before building content and removes
     * it afterwards.
     */
    @Autowired
    private AuthenticationService authService;

    /**
     * Passed to emailContentHelper when default information is appended to the subject.
     */
    @Autowired
    private ClusterService clusterService;

    /**
     * Supplies the subject suffix and the footer table; both are used only when
     * addDefaultInformation is true.
     */
    @Autowired
    private EmailContentHelper emailContentHelper;

    /**
     * Source of the OS name used in the footer table title, and of the appliance model and
     * revision placed in KB links.
     */
    @Autowired
    private SystemInfoService systemInfoService;

    @Logging
    protected Logger logger;

    private static final SimpleDateFormat DF = new SimpleDateFormat("d MMM yyyy HH:mm:ss z");

    /**
     * When true, default info is appended to the subject and the footer table is built; when false
     * the footer stays null and the HTML leaves that table out.
     */
    @Value("${add.default.information}")
    public boolean addDefaultInformation;

    /**
     * Copied into every DTO for the handler to act on; nothing here deletes a file.
     */
    @Value("${delete.email.after.sending}")
    public boolean deleteFileAfterSending;

    /**
     * Host placed after the scheme in each KB article link; the property default applies when it
     * is not configured.
     */
    @Value("${kb.server.name:support-articles.example}")
    public String kbServerName;

    /**
     * Subject and content are built first, then the remaining fields are read from the event. Any
     * exception from these steps, including one from content building, is logged with the event
     * code and null is returned, so callers must handle a null DTO.
     */
    @Override
    public EmailActionHandlerDto createHandlerDto(IEventIF notificationEvent) {
        try {
            String subject = createSubject(notificationEvent);
            EmailContent contentStreams = createContent(notificationEvent);
            boolean sendCallHomeMail = notificationEvent.isSendCallHomeMail();
            String toEmail = notificationEvent.toEmail();
            String fromEmail = notificationEvent.fromEmail();
            boolean sendAttachment = notificationEvent.isSendAttachment();
            File attachment = notificationEvent.getAttachment();
            String attachedFileName = notificationEvent.getAttachedFileName();
            String eventTarget = notificationEvent.getEventTarget();
            String eventCode = notificationEvent.getCode();
            Map<String, String> eventProperties = createEventProperties(notificationEvent);
            return new EmailActionHandlerDto(sendCallHomeMail,
                                             toEmail,
                                             fromEmail,
                                             subject,
                                             contentStreams,
                                             sendAttachment,
                                             attachment,
                                             attachedFileName,
                                             deleteFileAfterSending,
                                             eventTarget,
                                             eventCode,
                                             eventProperties);
        } catch (Exception e) {
            logger.error("Error in creating email event Data. : {}", notificationEvent.getCode(), e);
        }
        return null;
    }

    /**
     * Hook for extra properties. The base version returns the immutable empty map from
     * Collections, so callers must not add to it.
     */
    protected Map<String, String> createEventProperties(IEventIF notificationEvent) {
        return Collections.emptyMap();
    }

    /**
     * subject created for all events.
     */
    private String createSubject(IEventIF notificationEvent) {
        // Example: code DISK01 with description Disk failed gives "[IF]-DISK01 - Disk failed"
        // before any default info is appended. A null code makes concat throw, which
        // createHandlerDto catches and turns into a null result.
        String code = "[IF]-".concat(notificationEvent.getCode());
        String eventDescription = notificationEvent.getEventDescription();
        String subject = code + " - " + eventDescription;
        if (addDefaultInformation) {
            subject = emailContentHelper.addDefaultInfoToSubject(clusterService, subject);
        }
        return subject;
    }

    /**
     * creates the content that would be sent, default action is to create
     * common, event specific & footer data.
     */
    protected EmailContent createContent(IEventIF notificationEvent) {
        // The role is granted before any lookup and removed in the finally block, so it is dropped
        // even when building the content throws.
        authService.grantSystemRole();
        try {
            // Title of the footer table in both the HTML and the JSON output; for an OS name X it
            // reads "X Information".
            final String ARRAY_INFORMATION = systemInfoService.getArrayOSName() + " Information";
            ArrayList<Pair<String, String>> commonContent = createCommonContent(notificationEvent);
            // The cleaned lists replace the originals, so the HTML, JSON and plain-text outputs
            // are all built from the same values.
            commonContent = MultiPartEmailHelper.stripExcessHtmlTagsFromTableFields(commonContent);
            ArrayList<Pair<String, String>> eventSpecificContent = createEventSpecificContent(notificationEvent);
            eventSpecificContent = MultiPartEmailHelper.stripExcessHtmlTagsFromTableFields(eventSpecificContent);
            ArrayList<Pair<String, String>> footerData = null;
            // The footer is built only when addDefaultInformation is set; otherwise it stays null,
            // and HTMLParserHelper skips a null table.
            if (addDefaultInformation) {
                footerData = emailContentHelper.createFooterData();
                footerData = MultiPartEmailHelper.stripColonFromTableFields(footerData);
            }

            // The order of adds fixes the order of tables in the HTML: Event Data, Event Details,
            // then the footer.
            ArrayList<Pair<String, ArrayList<Pair<String, String>>>> tablesData = new ArrayList<Pair<String, ArrayList<Pair<String, String>>>>(3);
            tablesData.add(new Pair<String, ArrayList<Pair<String, String>>>("Event Data", commonContent));
            tablesData.add(new Pair<String, ArrayList<Pair<String, String>>>("Event Details", eventSpecificContent));
            tablesData.add(new Pair<String, ArrayList<Pair<String, String>>>(ARRAY_INFORMATION, footerData));

            String htmlStream = HTMLParserHelper.createHTMLContent(tablesData);

            // The JSON tables come from the same three lists as the HTML and in the same order.
            // The plain-text stream is derived from this JSON component, not from the HTML.
            List<RawJsonData> jsonCommonContent = MultiPartEmailHelper.makeJSONComponent(commonContent);
            List<RawJsonData> jsonEventSpecificContent = MultiPartEmailHelper.makeJSONComponent(eventSpecificContent);
            List<RawJsonData> jsonFooterData = MultiPartEmailHelper.makeJSONComponent(footerData);

            JsonTableEntry jsonEventDataTable = new JsonTableEntry("Event Data", jsonCommonContent);
            JsonTableEntry jsonEventDetailsTable = new JsonTableEntry("Event Details", jsonEventSpecificContent);
            JsonTableEntry jsonFooterTable = new JsonTableEntry(ARRAY_INFORMATION, jsonFooterData);
            JsonComponent emailComponents = new JsonComponent();
            emailComponents.addEntry(jsonEventDataTable);
            emailComponents.addEntry(jsonEventDetailsTable);
            emailComponents.addEntry(jsonFooterTable);
            String jsonStream = MultiPartEmailHelper.makeJSONStream(emailComponents);
            String plainTextStream = MultiPartEmailHelper.makePlainTextStream(emailComponents);

            EmailContent contentStreams = new EmailContent();
            contentStreams.setHtmlContent(htmlStream);
            contentStreams.setJsonContent(jsonStream);
            contentStreams.setPlainTextContent(plainTextStream);
            return contentStreams;
        } finally {
            authService.removeSystemRole();
        }
    }

    /**
     * Builds six fixed rows (Time, Code, Result, State, Severity, Description) plus an optional
     * Knowledge Base row; each key keeps its trailing colon and space. The timestamp is unboxed
     * from a Long, and result, state and priority are dereferenced, so a null in any of them
     * throws and ends createHandlerDto with null.
     */
    private ArrayList<Pair<String, String>> createCommonContent(IEventIF notificationEvent) {
        Long eventTimeInMillis = notificationEvent.getEventTimestampInMillis();
        String eventCode = notificationEvent.getCode();
        EventResultTypeIF eventResultType = notificationEvent.getEventResultType();
        EventStateIF eventStateIF = notificationEvent.getEventStateIF();
        String description = notificationEvent.getEventDescription();
        EventPriorityIF eventPriority = notificationEvent.getEventPriority();

        Timestamp timestamp = new Timestamp(eventTimeInMillis);
        // Timestamp.toString formats in the JVM default time zone as year-month-day
        // hours:minutes:seconds with fractional seconds.
        String timestampString = timestamp.toString();

        ArrayList<Pair<String, String>> keyValuePairList = new ArrayList<>();
        keyValuePairList.add(new Pair<>("Time: ", timestampString));
        keyValuePairList.add(new Pair<>("Code: ", eventCode));
        keyValuePairList.add(new Pair<>("Result: ", eventResultType.getName()));
        keyValuePairList.add(new Pair<>("State: ", eventStateIF.getStateName()));
        keyValuePairList.add(new Pair<>("Severity: ", eventPriority.getPriorityName()));
        keyValuePairList.add(new Pair<>("Description: ", description));
        addKBLinksToEmail(eventCode, keyValuePairList);
        return keyValuePairList;
    }

    /**
     * The cast sits outside the try block, so an event that is not a NotificationEventIF throws up
     * to createHandlerDto. Each identification triplet with a non-null second value becomes a row
     * of its first and second values, and the Boolean third element is not read. A null
     * specific-data object or any error while reading is logged, and the rows gathered so far are
     * returned.
     */
    protected ArrayList<Pair<String, String>> createEventSpecificContent(IEventIF notificationEvent) {
        NotificationEventIF event = (NotificationEventIF) notificationEvent;
        IEventSpecificDataIF eventSpecificDataIF = event.getEventSpecificDataIF();

        ArrayList<Pair<String, String>> emailData = new ArrayList<>();
        try {
            List<Triplet<String, String, Boolean>> eventIdentificationData = eventSpecificDataIF.getEventIdentificationData();
            if (null != eventIdentificationData) {
                for (Triplet<String, String, Boolean> eventSpecificData : eventIdentificationData) {
                    String second = eventSpecificData.getSecond();
                    if (null == second) {
                        continue;
                    }
                    StringBuilder sb = new StringBuilder();

                    // Example: "a\nb" becomes "a<br/>b", so multi-line values keep their breaks
                    // inside the HTML cell.
                    second = second.replaceAll("\n", "<br/>");

                    sb.append(second);
                    emailData.add(new Pair<>(eventSpecificData.getFirst(), sb.toString()));
                }
            }
        } catch (Exception e) {
            logger.error("Error in collecting event specific. " + e.getMessage());
        }

        return emailData;
    }

    /**
     * A Knowledge Base row is added only when at least one link was built, so events without
     * articles get no empty row.
     */
    private void addKBLinksToEmail(String eventCode, ArrayList<Pair<String, String>> keyValuePairList) {
        String kbLinks = createKBLinkUrls(eventCode);
        if (kbLinks.length() > 0) {
            keyValuePairList.add(new Pair<>("Knowledge Base: ", kbLinks));
        }
    }

    /**
     * Returns an empty string for a blank code or when EmailSender reports zero articles.
     * Otherwise it builds one anchor for each instance from 1 up to the count, separated by <br/>.
     * Example: two articles for code C give links labelled KB Article 1 and KB Article 2, whose
     * queries differ only in instance=1 versus instance=2.
     */
    private String createKBLinkUrls(String eventCode) {
        if (StringUtil.isWhite(eventCode)) {
            return "";
        }

        //we start from 1, we should not have an article instance = 0
        int numberOfKBArticles = EmailSender.getNumberOfKBArticles(eventCode);
        if (numberOfKBArticles == 0) {
            return "";
        }

        String zebiVersion = ZebiVersion.getZebiMajorVersion();
        // Model and revision are joined with a dash, so model M and revision 3 give "M-3".
        String hwModel = String.format("%s-%s", systemInfoService.getApplianceModel(), systemInfoService.getApplianceRevision());
        StringBuilder kbLinkStream = new StringBuilder();

        for (int instance = 1; instance <= numberOfKBArticles; instance++) {
            if (kbLinkStream.length() > 0) {
                kbLinkStream.append("<br/>");
            }
            kbLinkStream.append("<a href='");
            kbLinkStream.append("http://");
            kbLinkStream.append(kbServerName);
            kbLinkStream.append("/?");
            kbLinkStream.append("eventCode=");
            kbLinkStream.append(eventCode);
            kbLinkStream.append("&zebiVersion=");
            kbLinkStream.append(zebiVersion);
            kbLinkStream.append("&hwModel=");
            kbLinkStream.append(hwModel);
            kbLinkStream.append("&instance=");
            kbLinkStream.append(instance);
            kbLinkStream.append("' target='_blank' style='cursor:pointer;text-decoration: none;' >");
            kbLinkStream.append("KB Article ");
            kbLinkStream.append(instance);
            kbLinkStream.append("</a>");
        }

        return kbLinkStream.toString();
    }

}
