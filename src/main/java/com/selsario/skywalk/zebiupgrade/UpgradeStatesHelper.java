/*
 * Translates a "|"-separated list of state names into their display messages and keeps unknown
 * tokens as they are. The result comes either as a list or rejoined with "|".
 */
package com.selsario.skywalk.zebiupgrade;

import java.util.ArrayList;
import java.util.List;

public class UpgradeStatesHelper {
    private static final String SEPARATOR_REGEX = "\\|";
    private static final String SEPARATOR = "|";

    public static List<String> stateToMessageList(String extraInfo) {
        List<String> stateMessageList = new ArrayList<String>(); 
        
        // String.split drops trailing empty tokens but keeps leading ones, so "REBOOT|" yields one
        // entry, while "|REBOOT" yields "" followed by the REBOOT message; a null argument throws.
        String[] split = extraInfo.split(SEPARATOR_REGEX);
        for(String stateName : split) {
            UpgradeStates state = UpgradeStates.getState(stateName);
            if(state != null) {
                String message = state.getMessage();
                stateMessageList.add(message);
            } else {
                stateMessageList.add(stateName);
            }
        }
        return stateMessageList;
    }
    
    public static String stateToMessage(String extraInfo) {
        List<String> messageList = stateToMessageList(extraInfo);
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(String message : messageList) {
            if(first) {
                sb.append(message);
                first = false;
            } else {
                sb.append(SEPARATOR).append(message);
            }
        }
        return sb.toString();
    }
}
