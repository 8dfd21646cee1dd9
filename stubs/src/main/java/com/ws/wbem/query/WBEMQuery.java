// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.query;

import com.ws.wbem.query.fql.FQLParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

/**
 * A "SELECT list FROM class [WHERE condition]" query (WQL and CQL). The condition is compiled by
 * {@link FQLParser}.
 */
public class WBEMQuery {
    private static final Pattern SELECT = Pattern.compile(
            "\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private String[] mSelectList;
    private String mFromClassName;
    private FQLParser mWhere;

    /**
     * @return false when the query does not parse
     */
    public boolean initialize(String query) {
        Matcher m = null == query ? null : SELECT.matcher(query);
        if (null == m || !m.matches()) {
            return false;
        }
        try {
            mWhere = null == m.group(3) ? null : new FQLParser(m.group(3));
        } catch (IllegalArgumentException e) {
            return false;
        }
        String select = m.group(1).trim();
        mSelectList = select.equals("*") ? null : select.split("\\s*,\\s*");
        mFromClassName = m.group(2);
        return true;
    }

    public String getFromClassName() {
        return mFromClassName;
    }

    /**
     * True when the query has no WHERE clause or the instance meets it.
     */
    public boolean testWhereClause(CIMInstance instance) throws WBEMException {
        return null == mWhere || mWhere.evaluate(instance);
    }

    /**
     * The instance with only the selected properties ("*" keeps them all).
     */
    public CIMInstance applySelectList(CIMInstance instance) {
        return null == mSelectList ? instance : instance.filterProperties(mSelectList);
    }
}
