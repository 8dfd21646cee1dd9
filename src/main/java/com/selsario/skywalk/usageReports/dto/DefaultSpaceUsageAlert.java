/*
 * Holds one default space usage alert: a pool name, a data type and the time an alert email was
 * last sent. The id comes from the base domain class.
 */
package com.selsario.skywalk.usageReports.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.sql.Timestamp;

public class DefaultSpaceUsageAlert extends BaseDomain
{
    private static final long serialVersionUID = 1L;
    private String poolName;
    /**
     * Null in a new object. The DAO fills it from the last_email_time column.
     */
    private Timestamp lastEmailTime;
    private String dataType;

    public String getPoolName()
    {
        return poolName;
    }

    public void setPoolName(String poolName)
    {
        this.poolName = poolName;
    }

    public Timestamp getLastEmailTime()
    {
        return lastEmailTime;
    }

    public void setLastEmailTime(Timestamp lastEmailTime)
    {
        this.lastEmailTime = lastEmailTime;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

}
