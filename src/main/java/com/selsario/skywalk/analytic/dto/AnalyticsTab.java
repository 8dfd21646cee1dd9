/*
 * Bean describing one analytics tab: its name and owner, live and display flags, a duration, a
 * start and end timestamp, several filter and selection strings, a string array of data sources,
 * and a map of per-graph states. When Jackson fills it from JSON, properties with no matching
 * field are skipped instead of causing a failure. Each accessor reads or writes one field
 * directly, with no checks and no defaults beyond Java's own: null for strings, the map and the
 * array, 0 for numbers, and false for flags.
 */
package com.selsario.skywalk.analytic.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsTab extends BaseDomain {
    private static final long serialVersionUID = 1L;

    private String name;
    private String userName;
    private boolean live;
    private boolean hideLegends;
    private boolean hideControls;
    /**
     * Seconds as a plain int; zero by default, and no range or sign check is made here.
     */
    private int durationSeconds;
    private String dataRwFilter;
    private String poolRwFilter;
    private String networkIoFilter;
    /**
     * Nothing here ties these to durationSeconds or to live, or checks that start comes before
     * end.
     */
    private long startTimestamp;
    private long endTimestamp;
    /**
     * Keys are plain strings chosen by whoever fills the map; nothing here ties a key to the
     * graphId inside its AnalyticsGraphState.
     */
    private Map<String, AnalyticsGraphState> graphStates;
    private String poolPerfPool;
    private String cacheController;
    private String cpuController;
    private String networkController;
    private String networkView;
    
    private String[] dataDatasources;

    public AnalyticsTab() {
        super();
    }

    public String getName() {
       return name;
   }

   public void setName(String name) {
       this.name = name;
   }

   public boolean isLive() {
       return live;
   }

   public void setLive(boolean live) {
       this.live = live;
   }

   public boolean isHideLegends() {
       return hideLegends;
   }

   public void setHideLegends(boolean hideLegends) {
       this.hideLegends = hideLegends;
   }

   public boolean isHideControls() {
       return hideControls;
   }

   public void setHideControls(boolean hideControls) {
       this.hideControls = hideControls;
   }

   public int getDurationSeconds() {
       return durationSeconds;
   }

   public void setDurationSeconds(int durationSeconds) {
       this.durationSeconds = durationSeconds;
   }

   public String getDataRwFilter() {
       return dataRwFilter;
   }

   public void setDataRwFilter(String dataRwFilter) {
       this.dataRwFilter = dataRwFilter;
   }

   public String getNetworkIoFilter() {
	return networkIoFilter;
    }

    public void setNetworkIoFilter(String networkIoFilter) {
	this.networkIoFilter = networkIoFilter;
    }
    
    public long getStartTimestamp() {
	return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
	this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp() {
	return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
	this.endTimestamp = endTimestamp;
    }

   /**
    * Returns the stored map itself, so entries the caller adds or removes change this tab's state.
    */
   public Map<String, AnalyticsGraphState> getGraphStates() {
       return graphStates;
   }

   public void setGraphStates(Map<String, AnalyticsGraphState> graphStates) {
       this.graphStates = graphStates;
   }
   
   
    public String getCacheController() {
		return cacheController;
	}

	public void setCacheController(String cacheController) {
		this.cacheController = cacheController;
	}

	public String getCpuController() {
		return cpuController;
	}

	public void setCpuController(String cpuController) {
		this.cpuController = cpuController;
	}

	public String getNetworkController() {
		return networkController;
	}

	public void setNetworkController(String networkController) {
		this.networkController = networkController;
	}

	/**
	 * Returns the stored array itself, not a copy; element writes by the caller show up in this
	 * tab.
	 */
	public String[] getDataDatasources() {
		return dataDatasources;
	}

	/**
	 * Keeps the passed array reference, so later changes the caller makes to it are seen here too.
	 */
	public void setDataDatasources(String[] dataDatasources) {
		this.dataDatasources = dataDatasources;
	}

    public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getUserName() {
	return userName;
    }

    public void setUserName(String userName) {
	this.userName = userName;
    }

    public String getPoolRwFilter() {
	return poolRwFilter;
    }

    public void setPoolRwFilter(String poolRwFilter) {
	this.poolRwFilter = poolRwFilter;
    }

    public String getPoolPerfPool() {
	return poolPerfPool;
    }

    public void setPoolPerfPool(String poolPerfPool) {
	this.poolPerfPool = poolPerfPool;
    }

	public String getNetworkView() {
		return networkView;
	}

	public void setNetworkView(String networkView) {
		this.networkView = networkView;
	}
    

}
