/*
 * Describes a VMware datastore by its name, mount point and ESXi server name. It can be built in
 * one step or field by field with setters, and it reports the three values as identification
 * entries.
 */
package com.selsario.skywalk.notificationSystem.events.vm;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class VMWareDatastoreData implements IEventSpecificDataIF {

    private String name;
    private String mountpoint;
    private String esxServerName;

    public VMWareDatastoreData(String name, String mountpoint, String esxServerName) {
        this.name = name;
        this.mountpoint = mountpoint;
        this.esxServerName = esxServerName;
    }

    /**
     * Leaves all fields null until the setters are called; any field still unset is reported as a
     * null value.
     */
    public VMWareDatastoreData() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEsxServerName(String esxServerName) {
        this.esxServerName = esxServerName;
    }

    public void setMountpoint(String mountpoint) {
        this.mountpoint = mountpoint;
    }

    /**
     * Give all Identification data of the Event. Those elements want to set "Identification" must set UseAsIdentification flag "true" in the Event Identification Data
     * @return List of Event Identification Data.
     */
    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
        List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<>();
        eventIdentificationData.add(new Triplet<>("Datastore Name", name, true));
        eventIdentificationData.add(new Triplet<>("Mount point", mountpoint, true));
        eventIdentificationData.add(new Triplet<>("ESXi Server Name", esxServerName, true));
        return  eventIdentificationData;
    }
}
