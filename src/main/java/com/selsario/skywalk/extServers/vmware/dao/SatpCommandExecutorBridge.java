package com.selsario.skywalk.extServers.vmware.dao;

import com.selsario.skywalk.common.commandExecutor.BaseCommandExecutorBridge;
import com.selsario.skywalk.extServers.vmware.dto.VMWareHost;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;

import org.springframework.stereotype.Component;

/**
 * Runs esxcli commands on an ESX host (SATP rules, VAAI plugin version, queue depth, unmap) through
 * the local command executor script. The script's output is returned as it is; callers look for
 * "error", "error_duplicate", "no_found" or "Failed" in it.
 */
@Component
public class SatpCommandExecutorBridge extends BaseCommandExecutorBridge {

    public SatpCommandExecutorBridge() {
        super("esxcli_executor.pl");
    }

    public Boolean list_satp(String hostname, String username, String password, String satp) {
        String result = run("list_satp", hostname, username, password, satp);
        return !result.contains("error") && result.contains(satp);
    }

    public void remove_satp_rules(String hostname, String username, String password) {
        run("remove_satp_rules", hostname, username, password);
    }

    public String add_satp(String hostname, String username, String password, String satp) {
        return run("add_satp", hostname, username, password, satp);
    }

    public String get_vaai_version(String hostname, String username, String password) {
        return run("get_vaai_version", hostname, username, password);
    }

    public String set_sched_num_req_outstanding(String hostname, String username, String password, String device,
            Long schedNumReqOutstanding) {
        return run("set_sched_num_req_outstanding", hostname, username, password, device,
                String.valueOf(schedNumReqOutstanding));
    }

    public String get_sched_num_req_outstanding(String hostname, String username, String password, String device) {
        return run("get_sched_num_req_outstanding", hostname, username, password, device);
    }

    /**
     * Unmaps the whole device of a datastore; the command depends on the ESX version of its host.
     */
    public String unmap(VMWareZebiDatastore vmzd, String username, String password, String device, String lunNumber) {
        VMWareHost host = vmzd.getVmwareHost();
        return run(host.getUnmapCmd(), host.getEsxServerName(), username, password, device, lunNumber);
    }

    public String unmap(String hostname, String hostVersion, String username, String password, String volumeLabel,
            String unit) {
        VMWareHost host = new VMWareHost();
        host.setVersion(hostVersion);
        return run(host.getUnmapCmd(), hostname, username, password, volumeLabel, unit);
    }

    /**
     * Output of the command; "error" when the executor gave none.
     */
    private String run(String command, String... args) {
        StringBuilder sb = new StringBuilder(command);
        for (String arg : args) {
            sb.append(SPACE).append(getValidString(arg));
        }
        String result = cmdExec.executeCBCommandString(sb.toString(), SCRIPT_FILE);
        int code = cmdExec.getExitStatus();
        if (result == null) {
            result = "error";
        }
        if (code != CMD_EXEC_SUCCESS) {
            logger.error("{} {} returns {}", SCRIPT_FILE, command, code);
        }
        return result.trim();
    }
}
