/*
 * Scans the classpath under the events package for enums implementing IEventTypeIF and turns each
 * constant into a composite event code with its priority, audit and UI-display flags.
 * collectCodeWithData builds an insertion-ordered map from code to a string-keyed attribute map,
 * adds one derived entry per constant of the event's error-code enum, and finally drops the test
 * email event. collectEventCodes converts that map into SystemEventLogIF objects.
 * createAndPrintDescription scans again on its own and writes one spreadsheet row per event
 * constant. getCode is the single code builder that every path relies on.
 */
package com.selsario.skywalk.notificationSystem;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.msExcel.ExcelGenerator;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

public class EventsDescriptionGenerator {
    /**
     * Keys of the per-code attribute maps; EVENT_VIEWED, DESCRIPTION and DETAILED_DESCRIPTION are
     * only present when includeExtraData is true.
     */
    public static final String EVENT_VIEWED = "Event_Viewed";
    public static final String AUDIT = "Audit";
    public static final String UI_DISPLAY = "UI Display";
    public static final String PRIORITY = "Priority";
    public static final String DESCRIPTION = "Description";
    public static final String DETAILED_DESCRIPTION = "Detailed Description";

    /**
     * Keeps the scan's order; the flag strings are turned back into typed fields.
     */
    public static LinkedHashMap<String, SystemEventLogIF> collectEventCodes() {
        Map<String, Map<String, String>> eventsData = collectCodeWithData(true);
        LinkedHashMap<String, SystemEventLogIF> codesMap = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> entry:
        eventsData.entrySet()) {
            String eventCode = entry.getKey();

            Map<String, String> data = entry.getValue();

            SystemEventLogIF eventLogIF = new SystemEventLogIF();
            eventLogIF.setPriority(data.get(PRIORITY));
            // The stored string is the negation of needAck, so an event that needs acknowledgement
            // starts out as not viewed.
            eventLogIF.setEventViewed(Boolean.valueOf(data.get(EVENT_VIEWED)));
            eventLogIF.setDescription(data.get(DESCRIPTION));
            eventLogIF.setLogMessage(data.get(DETAILED_DESCRIPTION));

            codesMap.put(eventCode, eventLogIF);
        }

        return codesMap;
    }

    /**
     * Collects codes and data. Doesn't collect Event_Viewed, Description and Detailed Description
     */
    public static Map<String, Map<String, String>> collectCodeWithData() {
        return collectCodeWithData(false);
    }

    /**
     * All three keys are filled identically for event codes and for their derived error codes,
     * except where noted below.
     */
    private static Map<String, Map<String, String>> collectCodeWithData(boolean includeExtraData) {
        // Passing true keeps Spring's default component filters, and the include filter added next
        // also admits any type assignable to IEventTypeIF.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(true);
        provider.addIncludeFilter(new AssignableTypeFilter(IEventTypeIF.class));
        Set<BeanDefinition> components = provider.findCandidateComponents("com/selsario/skywalk/notificationSystem/events");
        LinkedHashMap<String, Map<String, String>> codesMap = new LinkedHashMap<String, Map<String, String>>();
        for (BeanDefinition component : components) {
            try {
                @SuppressWarnings("unchecked")
                Class<IEventTypeIF> cls = (Class<IEventTypeIF>) Class.forName(component.getBeanClassName());
                // Implementations that are not enums return null here and are skipped.
                IEventTypeIF[] enumConstants = cls.getEnumConstants();
                if (null == enumConstants) {
                    continue;
                }
                for (IEventTypeIF enumConstant : enumConstants) {
                    String code = getCode(enumConstant);

                    LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
                    // The map is registered before it is filled and is populated through the
                    // reference; a duplicate code replaces the earlier data but keeps its original
                    // position.
                    codesMap.put(code, data);

                    EventTypeData eventTypeData = enumConstant.getEventTypeData();

                    data.put(PRIORITY, eventTypeData.getEventPriority().getPriorityName());
                    data.put(AUDIT, String.valueOf(enumConstant.getEventTypeListenerData().isLogAudit()));
                    data.put(UI_DISPLAY, String.valueOf(enumConstant.getEventTypeListenerData().isLogInDB()));

                   if (includeExtraData) {
                       data.put(EVENT_VIEWED, String.valueOf(!enumConstant.getEventTypeListenerData().isNeedAck()));
                       // The constant's toString with underscores turned into spaces, e.g.
                       // "TEST_EMAIL_EVENT" becomes "TEST EMAIL EVENT".
                       data.put(DESCRIPTION, enumConstant.toString().replaceAll("_", " "));
                       data.put(DETAILED_DESCRIPTION, enumConstant.getEventTypeData().getEventDescription());
                   }
                    Class<? extends IErrorCodeIF> errorCodeIF = eventTypeData.getErrorCodeIF();
                    if (errorCodeIF != null) {
                        IErrorCodeIF[] errorCodeConstants = errorCodeIF.getEnumConstants();
                        for (IErrorCodeIF iErrorCodeIF : errorCodeConstants) {
                            int length = code.length();
                            // Replace the 5-digit event type suffix with the error code
                            String errorCode = code.substring(0, length - 5).concat(String.valueOf(iErrorCodeIF.getErrorDetails().getErrorCode()));
                            // A fresh map is needed so the parent event's own entry is not
                            // overwritten when the variable is reused.
                            data = new LinkedHashMap<String, String>();
                            codesMap.put(errorCode, data);
                            eventTypeData = enumConstant.getEventTypeData();

                            // An error code without its own priority inherits the parent event's
                            // priority.
                            if(iErrorCodeIF.getErrorDetails().getEventPriorityIF()==null){
                                data.put(PRIORITY, eventTypeData.getEventPriority().getPriorityName());

                            } else {
                                data.put(PRIORITY, iErrorCodeIF.getErrorDetails().getEventPriorityIF().getPriorityName());
                            }

                            // Audit and UI flags always come from the parent event's listener
                            // data, not from the error code.
                            data.put(AUDIT, String.valueOf(enumConstant.getEventTypeListenerData().isLogAudit()));
                            data.put(UI_DISPLAY, String.valueOf(enumConstant.getEventTypeListenerData().isLogInDB()));
                            if (includeExtraData) {
                                data.put(EVENT_VIEWED, String.valueOf(!enumConstant.getEventTypeListenerData().isNeedAck()));
                                data.put(DESCRIPTION, iErrorCodeIF.toString().replaceAll("_", " "));
                                data.put(DETAILED_DESCRIPTION, iErrorCodeIF.getErrorDetails().getErrorMessage());
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // A failure stops only the current class; entries already put for it remain, and
                // scanning continues with the next class.
                e.printStackTrace();
            }
        }
        // Removal happens after the whole scan, so the excluded code is dropped even if it was
        // inserted or replaced several times.
        removeUnwantedEvents(codesMap);
        return codesMap;
    }

    /**
     * Remove unwanted events
     */
    private static void removeUnwantedEvents(LinkedHashMap<String, ?> eventCodes) {
        // The key is computed with getCode so that it matches the scanned entry exactly.
        String code = getCode(IntelliFlashEventTypeIF.TEST_EMAIL_EVENT);
        eventCodes.remove(code);
    }

    /**
     * Rows cover event constants only; derived error codes are not exported.
     */
    public static void createAndPrintDescription() {
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(true);
        provider.addIncludeFilter(new AssignableTypeFilter(IEventTypeIF.class));
        Set<BeanDefinition> components = provider.findCandidateComponents("com/selsario/skywalk/notificationSystem/events");
        List<String> columns = new ArrayList<>();
        columns.add("Event Code");
        columns.add("Event Description");
        columns.add("Event Detail");
        columns.add("Priority");
        columns.add("DB");
        columns.add("Acknowledgement");
        columns.add("Audit");
        // Each row holds seven values in the same order as the header columns above.
        List<List<Object>> rows = new ArrayList<>();
        for (BeanDefinition component : components) {
            try {
                @SuppressWarnings("unchecked")
                Class<IEventTypeIF> cls = (Class<IEventTypeIF>) Class.forName(component.getBeanClassName());
                IEventTypeIF[] enumConstants = cls.getEnumConstants();
                for (IEventTypeIF enumConstant : enumConstants) {
                    List<Object> row = new ArrayList<>();

                    String code = getCode(enumConstant);

                    row.add(code);
                    // Unlike the map path, the raw toString is used without replacing underscores.
                    row.add(enumConstant.toString());
                    row.add(enumConstant.getEventTypeData().getEventDescription());
                    row.add(enumConstant.getEventTypeData().getEventPriority().getPriorityName());
                    EventListenerData eventTypeListenerData = enumConstant.getEventTypeListenerData();
                    // The DB, Acknowledgement and Audit cells are added as Boolean objects in
                    // header order.
                    row.add(eventTypeListenerData.isLogInDB());
                    row.add(eventTypeListenerData.isNeedAck());
                    row.add(eventTypeListenerData.isLogAudit());

                    rows.add(row);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String name = "events.xls";
        File file = new File("C:\\TestData");
        if (!file.exists()) {
            // mkdir creates only the last directory level.
            file.mkdir();
        }

        try {
            HSSFWorkbook events = ExcelGenerator.createTabularData("Events", columns, rows);
            // The stream is closed in the finally block even when writing fails; any error is only
            // printed.
            FileOutputStream fileOut = null;
            try {
                fileOut = new FileOutputStream(new File(file, name));
                events.write(fileOut);
            } finally {
                if (fileOut != null) {
                    fileOut.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The code is the originator mnemonic, the category code zero-padded to four digits, the
     * result mnemonic, and the type mnemonic zero-padded to five digits, e.g. category 7 gives
     * "0007" and mnemonic "42" gives "00042".
     */
    public static String getCode(IEventTypeIF eventType) {
        String originatorCodeS = eventType.getEventTypeData().getEventOriginator().getMnemonicName();
        Integer eventCategoryCode = eventType.getEventTypeData().getEventCategory().getEventCode();
        String eventCategoryCodeS = String.format("%04d", eventCategoryCode);
        String eventResultS = eventType.getEventTypeData().getEventResultType().getMnemonicCode();
        // A non-numeric mnemonic throws NumberFormatException here.
        String eventTypeS = String.format("%05d", Integer.valueOf(eventType.getEventTypeMnemonic()));
        return originatorCodeS.concat(eventCategoryCodeS).concat(eventResultS).concat(eventTypeS);
    }



    /**
     * Runs the spreadsheet export, then the code collection, whose result is discarded.
     */
    public static void main(String[] args) {
        createAndPrintDescription();
        collectEventCodes();
    }
}
