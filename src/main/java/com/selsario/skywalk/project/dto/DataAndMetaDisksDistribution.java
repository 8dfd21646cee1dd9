/*
 * A data-disk distribution that also lists metadata disk info. Sorting still uses only the
 * inherited data disk count.
 */
package com.selsario.skywalk.project.dto;

import java.util.List;

public class DataAndMetaDisksDistribution extends DataDisksDistribution {
	private List<MetaDisksInfo> metaDisksInfo;

	public List<MetaDisksInfo> getMetaDisksInfo() {
		return metaDisksInfo;
	}

	public void setMetaDisksInfo(List<MetaDisksInfo> metaDisksInfo) {
		this.metaDisksInfo = metaDisksInfo;
	}
}
