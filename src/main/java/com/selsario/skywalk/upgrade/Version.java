/*
 * Parses a dotted version string into a list of integers and orders versions part by part. When
 * all shared parts are equal, the shorter version sorts first. It also renders the version in
 * dotted form and in an underscore-prefixed form for file names.
 */
package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.common.exception.ZebiException;

import java.util.ArrayList;

public class Version {
    private ArrayList<Integer> version;

    /**
     * Parts are read left to right, so "1.2b.3" keeps only [1] because "2b" fails to parse.
     */
    public Version(String text) {
        try {
            version = new ArrayList<>(text.length());
            String[] textArray = text.split("\\.");
            for(String aTextArray : textArray) {
                version.add(Integer.parseInt(aTextArray));
            }
        }
        catch (Exception e) {
            // parsing stops at the first part that is not a number
        }
    }

    private int getLength() {
        return version.size();
    }

    private int getNumber(int index) {
        return version.get(index);
    }

    /**
     * Compares only the shared prefix, then uses length as the tie-break. For example, 1.2 against
     * 1.2.0 returns -1, and 1.3 against 1.2.5 returns 1 from the second part.
     */
    public int compareTo(Version value) {
        int versionLength1 = this.getLength();
        int versionLength2 = value.getLength();

        if (versionLength2 == versionLength1) {
            return compare(value, versionLength2);
        } else {
            int minLen = (versionLength1 <= versionLength2) ? versionLength1 : versionLength2;
            int compare = compare(value, minLen);
            return (compare == 0) ? ((versionLength1 < versionLength2) ? -1 : 1) : compare;
        }
    }

    /**
     * Throws when asked for more parts than either version has. compareTo always passes the
     * shorter length, so calls from there never throw.
     */
    private int compare(Version otherVersion, int compareVersionLength) {
        int length = this.getLength();
        int otherVersionLength = otherVersion.getLength();

        if ((compareVersionLength <= length) && (compareVersionLength <= otherVersionLength)) {
            for (int i = 0; i < compareVersionLength; i++) {
                Integer versionPart = this.getNumber(i);
                if (versionPart < otherVersion.getNumber(i)) {
                    return -1;
                } else if (versionPart > otherVersion.getNumber(i)) {
                    return 1;
                }
            }

            return 0;
        } else {
            throw new ZebiException("Illegal comparison of versions");
        }
    }

    /**
     * This takes a Version rather than Object, so it overloads Object.equals instead of overriding
     * it. Because of the length tie-break in compareTo, 1.2 and 1.2.0 are not equal.
     */
    public boolean equals(Version value) {
        return compareTo(value) == 0;
    }

    /**
     * Each part is prefixed with an underscore, so [1,2,3] gives "_1_2_3".
     */
    public String toFileString() {
        StringBuilder text = new StringBuilder();

        for (Integer aVersion : version) {
            text.append("_").append(aVersion);
        }
        return text.toString();
    }

    /**
     * Joins the parts with dots, so [1,2,3] gives "1.2.3" and an empty list gives "".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = version.size(); i < len; ++i) {
            if(0 != i) {
                sb.append('.');
            }
            sb.append(version.get(i));
        }
        return sb.toString();
    }
}
