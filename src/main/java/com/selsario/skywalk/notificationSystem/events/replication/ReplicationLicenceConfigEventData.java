/*
 * Carries a host name, an address, a machine id, a customer, a replication user and an optional
 * licence end time as event data, and converts them into labelled identification entries. The
 * constructor sets the fields once, and after that they are only read.
 */
package com.selsario.skywalk.notificationSystem.events.replication;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ReplicationLicenceConfigEventData implements IEventSpecificDataIF {

    private String hostName;
    private String intelliFlashIP;
    private String machineId;
    private String customer;
    private String replicationUser;
    /**
     * May be null, in which case getEventIdentificationData leaves out the licence-date entry.
     */
    private Timestamp licensedTill;

    public ReplicationLicenceConfigEventData(String hostName, String intelliFlashIP, String machineId, String customer,
            String replicationUser, Timestamp licensedTill) {
        this.hostName = hostName;
        this.intelliFlashIP = intelliFlashIP;
        this.machineId = machineId;
        this.customer = customer;
        this.replicationUser = replicationUser;
        this.licensedTill = licensedTill;
    }

    /**
     * @return the intelliFlashIP
     */
    public String getIntelliFlashIP() {
        return intelliFlashIP;
    }

    /**
     * @return the machineId
     */
    public String getMachineId() {
        return machineId;
    }

    /**
     * @return the replicationUser
     */
    public String getReplicationUser() {
        return replicationUser;
    }

    /**
     * @return the licensedTill
     */
    public Timestamp getLicensedTill() {
        return licensedTill;
    }

    public String getHostName() {
        return hostName;
    }

    public String getCustomer() {
        return customer;
    }

    /**
     * Returns five or six entries in a fixed order. Only Customer and License Last Date carry true
     * as the third element; the others carry false. Other null fields still get entries, with null
     * values.
     */
    @Override public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
        List<Triplet<String, String, Boolean>> list = new ArrayList<Triplet<String, String, Boolean>>();
        list.add(new Triplet("Host Name", this.hostName, false));
        list.add(new Triplet("IP", this.intelliFlashIP, false));
        list.add(new Triplet("Machine Id", this.machineId, false));
        list.add(new Triplet("Customer", this.customer, true));
        list.add(new Triplet("Replication User", this.replicationUser, false));

        // Timestamp.toString renders the JDBC escape format yyyy-mm-dd hh:mm:ss.fffffffff, so the
        // entry's value is that text and does not depend on locale.
        if (this.licensedTill != null) {
            list.add(new Triplet("License Last Date", licensedTill.toString(), true));
        }
        return list;
    }
}
