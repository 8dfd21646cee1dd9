package com.selsario.skywalk.nas.audit.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Possible states for update user audits logs operation from the gui.
 *
 */
public enum NasAuditState {
    UPDATE_AUDITLOGS_NOTSTARTED("Update audit logs has not started yet."),
    UPDATE_AUDITLOGS_STARTED("Update audit logs started."),
    UPDATE_AUDITLOGS_DONE("Update user audit logs completed."),
    UPDATE_AUDITLOGS_FAILED("Update user audit logs failed."),
    UPDATE_AUDITLOGS_TIMEDOUT("Update user audit logs timedout.");

    /**
     * String.split takes a regex, and an unescaped "|" matches the empty string, which would split
     * between every character.
     */
    private static final String SEPARATOR_REGEX = "\\|";
    private static final String SEPARATOR = "|";
    private final String message;

    private NasAuditState(final String message) {
        this.message = message;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Matches the enum name exactly and case-sensitively. Returns null for unknown or null input
     * instead of throwing as valueOf does.
     */
    public static NasAuditState getState(final String state) {
        for (final NasAuditState updateState : NasAuditState.values()) {
            if (updateState.name().equals(state)) {
                return updateState;
            }
        }
        return null;
    }

    //Returns states represented in a message format that can be presented in user interface.
    public static List<String> stateToMessageList(final String extraInfo) {
        final List<String> stateMessageList = new ArrayList<String>();
        // extraInfo must not be null. Known names become messages and unknown tokens are kept as
        // they are: "UPDATE_AUDITLOGS_DONE|foo" gives ["Update user audit logs completed.",
        // "foo"]. An empty string gives [""].
        final String[] split = extraInfo.split(SEPARATOR_REGEX);
        for (final String stateName : split) {
            final NasAuditState state = getState(stateName);
            if (state != null) {
                final String message = state.getMessage();
                stateMessageList.add(message);
            } else {
                stateMessageList.add(stateName);
            }
        }
        return stateMessageList;
    }

    //Converts message List produced by stateToMessageList back into state string.
    public static String messageListToState(final List<String> messageList) {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (final String message : messageList) {
            if (first) {
                sb.append(message);
                first = false;
            } else {
                sb.append(SEPARATOR).append(message);
            }
        }
        return sb.toString();
    }

    //Appends the given state to the a delimited string of other states (in a message format).
    public static String appendState(final String newState, final String extraInfo) {
        // newState is checked against the converted message list, so it counts as a duplicate only
        // when it equals an entry in that form. An empty extraInfo leaves a leading empty entry:
        // appendState("X", "") returns "|X".
        final List<String> messageList = stateToMessageList(extraInfo);
        if (messageList.contains(newState)) {
            //message already exists so don't add it.
            return extraInfo;
        } else {
            messageList.add(newState);
            return messageListToState(messageList);
        }
    }

    /**
     * Joins the entries with newlines. An empty list gives "".
     */
    public static String convertMessageListToUiString(final List<String> messageList) {
        String finalMessage = "";
        boolean first = true;
        for (final String message : messageList) {
            if (first) {
                finalMessage = finalMessage.concat(message);
                first = false;
            } else {
                finalMessage = finalMessage.concat("\n").concat(message);
            }
        }
        return finalMessage;
    }
}
