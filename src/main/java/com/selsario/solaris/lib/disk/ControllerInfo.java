/*
 * Pairs a controller name with the controller prefix taken from a disk alias, and compares and
 * hashes by both strings together, so pairs can serve as map keys or set members.
 */
package com.selsario.solaris.lib.disk;

public class ControllerInfo {
    private final String name;
    private final String cname;

    public ControllerInfo(String name, String cname) {
        this.name = name;
        this.cname = cname;
    }

    public String getName() {
        return name;
    }

    public String getCname() {
        return cname;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // A null in either field makes this object equal only to itself.
        if ((name == null) || (cname == null))
            return false;
        if (other instanceof ControllerInfo)
            return name.equals(((ControllerInfo)other).getName()) && cname.equals(((ControllerInfo)other).getCname());
        return false;
    }

    @Override
    public int hashCode() {
        int multi = 17;
        int code = 5;
        // Starts from 5: 17*5 = 85 plus the name hash, then that times 17 plus the cname hash;
        // both fields must be non-null here.
        code = multi * code + name.hashCode();
        code = multi * code + cname.hashCode();
        return code;
    }

    public String forDebug() {
        StringBuffer sb = new StringBuffer();
        sb.append("CONTROLLER# ").append("Name: ").append(getName()).append(", Cname: ").append(getCname()).append("\n");
        return sb.toString();
    }
}
