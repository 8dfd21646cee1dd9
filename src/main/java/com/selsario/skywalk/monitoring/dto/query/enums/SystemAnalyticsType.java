/*
 * Lists the system metric kinds a SystemAnalyticsQuery can request. Each constant stores a string
 * identical to its name in the public systemAnalyticsType field.
 */
package com.selsario.skywalk.monitoring.dto.query.enums;

public enum SystemAnalyticsType
{
    CPU( "CPU" ),
    CACHE_HITS( "CACHE_HITS" ),
    NETWORK( "NETWORK" ),
    IO_PATTERN( "IO_PATTERN" ),
    POOL_PERFORMANCE( "POOL_PERFORMANCE" ),
    MISALIGNED_BLOCK( "MISALIGNED_BLOCK" ),
    DISK_IOSTAT( "DISK_IOSTAT" );

    public final String systemAnalyticsType;

    private SystemAnalyticsType( String systemAnalyticsType )
    {
        this.systemAnalyticsType = systemAnalyticsType;
    }

}
