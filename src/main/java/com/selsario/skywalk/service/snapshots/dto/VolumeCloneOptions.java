/*
 * Collects the choices for cloning a volume from a snapshot: the clone's name, the source
 * snapshot, where mappings are inherited from, the protocol choice and an attached
 * ItViewWizardData object. It only stores values and does no checks.
 */
package com.selsario.skywalk.service.snapshots.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.project.dto.ItViewWizardData;

public class VolumeCloneOptions extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private String cloneName;
    private String snapshotName;
    /**
     * Mapping inheritance defaults to the project, not the volume. The two flags are independent,
     * so nothing here stops both being true or both being false.
     */
    private boolean inheritMappingsFromProject=true;
    private boolean inheritMappingsFromVolume=false;
    /**
     * The wrapper type lets null mean not chosen. Unboxing a null from isIscsiProtocol, as in an
     * if test, throws NullPointerException.
     */
    private Boolean iscsiProtocol;
    
    private ItViewWizardData itvwd;


    
	public Boolean isIscsiProtocol() {
		return iscsiProtocol;
	}

	public void setIscsiProtocol(Boolean iscsiProtocol) {
		this.iscsiProtocol = iscsiProtocol;
	}

	public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    public String getCloneName() {
        return cloneName;
    }

    public void setCloneName(String cloneName) {
        this.cloneName = cloneName;
    }

	public boolean isInheritMappingsFromProject() {
		return inheritMappingsFromProject;
	}

	public void setInheritMappingsFromProject(boolean inheritMappingsFromProject) {
		this.inheritMappingsFromProject = inheritMappingsFromProject;
	}

	public boolean isInheritMappingsFromVolume() {
		return inheritMappingsFromVolume;
	}

	public void setInheritMappingsFromVolume(boolean inheritMappingsFromVolume) {
		this.inheritMappingsFromVolume = inheritMappingsFromVolume;
	}

	public ItViewWizardData getItvwd() {
		return itvwd;
	}

	public void setItvwd(ItViewWizardData itvwd) {
		this.itvwd = itvwd;
	}
}
