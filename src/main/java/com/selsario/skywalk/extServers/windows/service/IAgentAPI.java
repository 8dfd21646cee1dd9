package com.selsario.skywalk.extServers.windows.service;

import java.util.List;

/**
 * Version-independent entry point, served from the v0 base URL.
 */
public interface IAgentAPI
{
    /*
     * Returns the API versions supported by the agent, such as "v1" or "v2".
     */
    public List<String> listSupportedAPI();
}
