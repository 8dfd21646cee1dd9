// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.query.fql;

import com.ws.wbem.GenericOperationErrors;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * A filter query (DMTF:FQL, also the WHERE clause of WQL/CQL) compiled into a test on an
 * instance. It knows property names (dotted into embedded instances), string, number, boolean and
 * NULL literals, = <> != < <= > >=, LIKE (% and _), ISA, IS [NOT] NULL, NOT, AND, OR and
 * parentheses. An array property matches when one of its elements does.
 */
public class FQLParser {
    public static final String FQL = "DMTF:FQL";
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*'|\"(?:[^\"\\\\]|\\\\.)*\")|(<>|!=|<=|>=|=|<|>|\\(|\\)|,)|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_](?:[\\w.]|::)*(?:\\[\\d+\\])?))");

    private final Node mRoot;
    private final List<String> mTokens = new ArrayList<String>();
    private int mPos;

    /**
     * Compiles a condition; throws IllegalArgumentException when it is not well formed.
     */
    public FQLParser(String condition) {
        Matcher m = TOKEN.matcher(condition);
        int end = 0;
        while (m.lookingAt()) {
            mTokens.add(m.group().trim());
            end = m.end();
            m.region(end, condition.length());
        }
        if (condition.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException("unexpected text: " + condition.substring(end));
        }
        mRoot = or();
        if (mPos < mTokens.size()) {
            throw new IllegalArgumentException("unexpected token: " + mTokens.get(mPos));
        }
    }

    /**
     * Null when there is no query (nothing is filtered); a WBEMException for another language or a
     * query that does not parse.
     */
    public static FQLParser getFQLParser(String queryLanguage, String query, CIMObjectPath op, String operation)
            throws WBEMException {
        if (null == query || query.trim().length() == 0) {
            return null;
        }
        if (!FQL.equalsIgnoreCase(queryLanguage)) {
            throw GenericOperationErrors.getUnknownQueryLanguageException(op, queryLanguage, query, operation);
        }
        try {
            return new FQLParser(query);
        } catch (IllegalArgumentException e) {
            throw GenericOperationErrors.getInvalidQueryException(op, queryLanguage, query, operation, e.getMessage());
        }
    }

    public boolean evaluate(CIMInstance instance) {
        return Boolean.TRUE.equals(mRoot.eval(instance));
    }

    private interface Node {
        Object eval(CIMInstance instance);
    }

    private String peek() {
        return mPos < mTokens.size() ? mTokens.get(mPos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            mPos++;
            return true;
        }
        return false;
    }

    private String take() {
        if (mPos >= mTokens.size()) {
            throw new IllegalArgumentException("unexpected end of query");
        }
        return mTokens.get(mPos++);
    }

    private Node or() {
        final Node left = and();
        if (!accept("OR")) {
            return left;
        }
        final Node right = or();
        return new Node() {
            public Object eval(CIMInstance i) {
                return Boolean.TRUE.equals(left.eval(i)) || Boolean.TRUE.equals(right.eval(i));
            }
        };
    }

    private Node and() {
        final Node left = not();
        if (!accept("AND")) {
            return left;
        }
        final Node right = and();
        return new Node() {
            public Object eval(CIMInstance i) {
                return Boolean.TRUE.equals(left.eval(i)) && Boolean.TRUE.equals(right.eval(i));
            }
        };
    }

    private Node not() {
        if (accept("NOT")) {
            final Node inner = not();
            return new Node() {
                public Object eval(CIMInstance i) {
                    return !Boolean.TRUE.equals(inner.eval(i));
                }
            };
        }
        return comparison();
    }

    private Node comparison() {
        if (accept("(")) {
            Node inner = or();
            if (!accept(")")) {
                throw new IllegalArgumentException("missing )");
            }
            return inner;
        }
        final Node left = operand();
        final String op = peek().toUpperCase(Locale.ROOT);
        if (op.equals("ISA")) {
            mPos++;
            final String className = take();
            return new Node() {
                public Object eval(CIMInstance i) {
                    Object v = left.eval(i);
                    return v instanceof CIMInstance && isA(((CIMInstance) v).getClassName(), className);
                }
            };
        }
        if (op.equals("IS")) {
            mPos++;
            final boolean negate = accept("NOT");
            if (!accept("NULL")) {
                throw new IllegalArgumentException("IS without NULL");
            }
            return new Node() {
                public Object eval(CIMInstance i) {
                    return (null == left.eval(i)) != negate;
                }
            };
        }
        final boolean negate = op.equals("NOT");
        if (negate) {
            mPos++;
        }
        if (accept("LIKE")) {
            final Pattern p = likePattern(String.valueOf(operand().eval(null)));
            return new Node() {
                public Object eval(CIMInstance i) {
                    return matchAny(left.eval(i), "LIKE", p) != negate;
                }
            };
        }
        if (negate || !op.matches("<>|!=|<=|>=|=|<|>")) {
            // a lone operand is a boolean test
            return left;
        }
        mPos++;
        final Node right = operand();
        return new Node() {
            public Object eval(CIMInstance i) {
                return matchAny(left.eval(i), op, right.eval(i));
            }
        };
    }

    private Node operand() {
        final String t = take();
        final Object literal;
        if (t.startsWith("'")) {
            literal = t.substring(1, t.length() - 1).replace("''", "'");
        } else if (t.startsWith("\"")) {
            literal = t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
        } else if (Character.isDigit(t.charAt(0)) || t.startsWith("-")) {
            literal = new BigDecimal(t);
        } else if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE")) {
            literal = Boolean.valueOf(t);
        } else if (t.equalsIgnoreCase("NULL")) {
            literal = null;
        } else if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
            return new Node() {
                public Object eval(CIMInstance i) {
                    return propertyValue(i, t);
                }
            };
        } else {
            throw new IllegalArgumentException("unexpected token: " + t);
        }
        return new Node() {
            public Object eval(CIMInstance i) {
                return literal;
            }
        };
    }

    /**
     * "A.B" reads B of the instance embedded in A; "A[2]" reads an element of array A. A class
     * qualifier ("A.CIM_X::B") is ignored.
     */
    static Object propertyValue(CIMInstance instance, String name) {
        Object value = instance;
        for (String part : name.replaceAll("\\w+::", "").split("\\.")) {
            if (!(value instanceof CIMInstance)) {
                return null;
            }
            int bracket = part.indexOf('[');
            CIMProperty<?> p = ((CIMInstance) value).getProperty(bracket < 0 ? part : part.substring(0, bracket));
            value = null == p ? null : p.getValue();
            if (bracket >= 0 && value instanceof Object[]) {
                int index = Integer.parseInt(part.substring(bracket + 1, part.length() - 1));
                Object[] array = (Object[]) value;
                value = index < array.length ? array[index] : null;
            }
        }
        return value;
    }

    /**
     * Class names match when equal, or when they differ only in their schema prefix (the part
     * before the first underscore), since the stand-in repository holds no class hierarchy.
     */
    public static boolean isA(String className, String wanted) {
        return null != className && (className.equalsIgnoreCase(wanted)
                || className.substring(className.indexOf('_') + 1).equalsIgnoreCase(wanted.substring(wanted.indexOf('_') + 1)));
    }

    private static Pattern likePattern(String like) {
        StringBuilder sb = new StringBuilder();
        for (char c : like.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    private static boolean matchAny(Object left, String op, Object right) {
        if (left instanceof Object[]) {
            for (Object element : (Object[]) left) {
                if (matchAny(element, op, right)) {
                    return true;
                }
            }
            return false;
        }
        if (right instanceof Pattern) {
            return null != left && ((Pattern) right).matcher(left.toString()).matches();
        }
        if (null == left || null == right) {
            return op.equals("=") ? left == right : (op.equals("<>") || op.equals("!=")) && left != right;
        }
        int c = compare(left, right);
        if (op.equals("=")) {
            return c == 0;
        } else if (op.equals("<>") || op.equals("!=")) {
            return c != 0;
        } else if (op.equals("<")) {
            return c < 0;
        } else if (op.equals("<=")) {
            return c <= 0;
        } else if (op.equals(">")) {
            return c > 0;
        }
        return c >= 0;
    }

    private static int compare(Object left, Object right) {
        if (left instanceof Number || right instanceof Number) {
            try {
                return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
            } catch (NumberFormatException e) {
                // not both numbers: compare their text below
            }
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return left.toString().equalsIgnoreCase(right.toString()) ? 0 : 1;
        }
        return left.toString().compareTo(right.toString());
    }
}
