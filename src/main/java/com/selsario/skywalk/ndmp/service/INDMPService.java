/*
 * Declares the NDMP operations a controller serves for its own node, which the service calls on
 * the peer controller in HA setups.
 */
package com.selsario.skywalk.ndmp.service;

import com.selsario.skywalk.ndmp.dto.NDMPSessionInfo;
import com.selsario.skywalk.ndmp.dto.NDMPStatistics;

import java.util.List;

public interface INDMPService {
    int getNDMPStatus();
    int updateNDMPConfig();
    NDMPStatistics getLocalNDMPStats();
    List<NDMPSessionInfo> getLocalNdmpSessions();
}
