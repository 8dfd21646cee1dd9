/*
 * Holds four strings (module, class, name and stat), set either through the four-argument
 * constructor or through the setters.
 */
package com.selsario.solaris.lib.kstat;

public class NamedKstatFilter {
    private String module;
    private String statClass;
    private String name;
    private String stat;

    /**
     * Leaves all four fields null until they are set.
     */
    public NamedKstatFilter() {
    }

    /**
     * Stores each argument as given, including nulls.
     */
    public NamedKstatFilter(String module, String statClass, String name, String stat) {
        this.module = module;
        this.statClass = statClass;
        this.name = name;
        this.stat = stat;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getStatClass() {
        return statClass;
    }

    public void setStatClass(String statClass) {
        this.statClass = statClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }
}
