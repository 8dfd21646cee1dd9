/*
 * Models an iSCSI target on top of BaseTarget, adding an alias, authentication settings, an
 * autobind mode, a list of tag strings, internal and remote flags, and a map from string keys to
 * integer values. Defaults make a new target usable without setup: the auth mechanism starts as
 * "none", autobind starts disabled, and the collections start empty. The getters hand out the
 * stored list and map themselves, so callers change the target's state in place.
 */
package com.selsario.skywalk.iscsi.dto;

import com.selsario.skywalk.project.dto.BaseTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IscsiTarget extends BaseTarget {

    private static final long serialVersionUID = 5421559278733547940L;

    /**
     * Each option has a fixed integer code, so a value can be stored as a number and turned back
     * into the option with fromCode.
     */
    public enum AutobindOption {
        DISABLE(0), ENABLE(1), DEFAULT(127);

        private final int code;

        private AutobindOption(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans the constants in declaration order. For example, fromCode(127) returns DEFAULT,
         * while a code with no match, such as 2, returns null, so callers must handle null.
         */
        public static AutobindOption fromCode(int c) {
            for (AutobindOption t : AutobindOption.class.getEnumConstants())
                if (t.code == c)
                    return t;
            return null;
        }
    }

    private String targetAlias;
    /**
     * Holds the string "none" until a setter replaces it.
     */
    private String authMechanism = "none";
    private String chapUserName;
    private String secret;

    /**
     * A new target starts as DISABLE, not DEFAULT. setAutobindOption does not check for null, so
     * it can overwrite this value with null.
     */
    private AutobindOption autobindOption = AutobindOption.DISABLE;

    /**
     * Created up front so a fresh target returns an empty list rather than null. setTpgTagList can
     * still replace it with null.
     */
    private List<String> tpgTagList = new ArrayList<String>();

    private boolean internalTarget;
    private boolean remoteTarget;

    /**
     * Created up front like the tag list, so getRtpidMap returns an empty map on a new target.
     */
    private Map<String, Integer> rtpidMap = new HashMap<String, Integer>();

    public IscsiTarget() {
        // Tags the object for any code that branches on BaseTarget's subclass type.
        setSubclassType("iscsiTarget");
    }

    public String getTargetAlias() {
        return targetAlias;
    }

    public void setTargetAlias(String targetAlias) {
        this.targetAlias = targetAlias;
    }


    public String getAuthMechanism() {
        return authMechanism;
    }

    public void setAuthMechanism(String authMechanism) {
        this.authMechanism = authMechanism;
    }

    public String getChapUserName() {
        return chapUserName;
    }

    public void setChapUserName(String chapUserName) {
        this.chapUserName = chapUserName;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public AutobindOption getAutobindOption() {
        return autobindOption;
    }

    public void setAutobindOption(AutobindOption autobindOption) {
        this.autobindOption = autobindOption;
    }

    public List<String> getTpgTagList() {
        return tpgTagList;
    }

    public void setTpgTagList(List<String> tpgTagList) {
        this.tpgTagList = tpgTagList;
    }

    public boolean isInternalTarget() {
        return internalTarget;
    }

    public void setInternalTarget(boolean internalTarget) {
        this.internalTarget = internalTarget;
    }

    public boolean isRemoteTarget() {
        return remoteTarget;
    }

    public void setRemoteTarget(boolean remoteTarget) {
        this.remoteTarget = remoteTarget;
    }

    public Map<String, Integer> getRtpidMap() {
        return rtpidMap;
    }

    public void setRtpidMap(Map<String, Integer> rtpidMap) {
        this.rtpidMap = rtpidMap;
    }
}
