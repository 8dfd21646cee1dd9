/*
 * Builds data source descriptors through a static factory that gives one per name. Each is a gauge
 * with NaN minimum and maximum, and only the name varies.
 */
package com.selsario.skywalk.common.rrd;

import org.rrd4j.DsType;

public class RRDDataSource {

    private String name;
    private final DsType type = DsType.GAUGE;
    private final double minVal = Double.NaN;
    private final double maxVal = Double.NaN;

    private RRDDataSource() {
    }

    private RRDDataSource( String name ) {
        this.name = name;
    }

    /**
     * Returns a new array with the same length and order as names. A null array throws
     * NullPointerException.
     */
    public static RRDDataSource[] createDefaultsByName( String[] names ) {
        int length = names.length;
        RRDDataSource[] dsArray = new RRDDataSource[length];
        for( int i = 0; i < length; i++ ) {
            dsArray[i] = new RRDDataSource( names[i] );
        }
        return dsArray;
    }

    public String getName() {
        return name;
    }

    public DsType getType() {
        return type;
    }

    public double getMinVal() {
        return minVal;
    }

    public double getMaxVal() {
        return maxVal;
    }
}
