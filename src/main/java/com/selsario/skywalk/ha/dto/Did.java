package com.selsario.skywalk.ha.dto;

/**
 * A cluster device id: the device name, its path and the disk alias taken from the path.
 */
public class Did
{
	private String deviceName;
	private String path;
	private String alias;

	public String getDeviceName()
	{
		return deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}
}
