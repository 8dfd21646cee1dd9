/*
 * Describes one quorum device: its name, alias, status text, possible and present vote counts, and
 * the disk behind it, all stored without checks.
 */
package com.selsario.skywalk.ha.dto;

import com.selsario.skywalk.maintenance.dto.Disk;

public class QuorumStatus
{
	private String deviceName;
    /**
     * Both vote counts are 0 until set.
     */
    private int possibleVotes;
    private int presentVotes;
    private String status;
    private String alias;
    private Disk disk;
    
    public void setDeviceName(String deviceName)
    {
		this.deviceName = deviceName;
	}
	public String getDeviceName()
	{
		return deviceName;
	}
	public void setPossibleVotes(int possibleVotes)
	{
		this.possibleVotes = possibleVotes;
	}
	public int getPossibleVotes()
	{
		return possibleVotes;
	}
	public void setPresentVotes(int presentVotes)
	{
		this.presentVotes = presentVotes;
	}
	public int getPresentVotes()
	{
		return presentVotes;
	}
	public void setStatus(String status)
	{
		this.status = status;
	}
	public String getStatus()
	{
		return status;
	}
	public void setDisk(Disk disk)
	{
		this.disk = disk;
	}
	public Disk getDisk()
	{
		return disk;
	}
	public void setAlias(String alias)
	{
		this.alias = alias;
	}
	public String getAlias()
	{
		return alias;
	}    
}
