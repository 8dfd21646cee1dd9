/*
 * Names the outcome of a task, each with a display name and a one-letter code, and classifies a
 * display name as erred or not.
 */
package com.selsario.skywalk.notificationSystem.events.common;

/**
 * This enum identifies the result status of a task.
 * It can be used to identify the success, failure, and warning type.
 * 
 */
public enum EventResultTypeIF {
    TEMPORARY("", ""),
    INFORMATION("Information", "I"),
    SUCCESS("Success", "S"),
    WARNING("Warning", "W"),
    ERROR("Error", "E"),
    ABEND("Abnormal End","A"),    
    ;

    private String name;
    private final String mnemonicCode;

    private EventResultTypeIF(String name, String mnemonicCode) {
        this.name = name;
        this.mnemonicCode = mnemonicCode;
    }

    public String getName() {
        return name;
    }
    public String getMnemonicCode() {
        return mnemonicCode;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Compares against display names exactly, returning null when none match, including for a null
     * argument.
     */
    public static EventResultTypeIF fromResultName(String resultName) {
        for(EventResultTypeIF resultType : values()) {
            if(resultType.getName().equals(resultName)) {
                return resultType;
            }
        }

        return null;
    }
    
    /**
     * Treats a name that matches no constant as erred, along with Error and Abnormal End, so
     * "Warning" gives false but "error" gives true.
     */
    public static boolean isProcessErred(String resultName) {
    	EventResultTypeIF eventResultTypeIF = fromResultName(resultName);
    	if(eventResultTypeIF == null || eventResultTypeIF.equals(ERROR) || eventResultTypeIF.equals(ABEND)) {
    		return true;
    	} else {
    		return false;
    	}
    }
}
