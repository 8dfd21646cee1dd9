/*
 * Declares the per-node IntelliShell operations; IntellishellService implements them and, for a
 * two-node setup, reaches the peer's copy through this same interface via
 * ServiceManager.getPeerService.
 */
package com.selsario.skywalk.intellishell.service;

import com.selsario.skywalk.intellishell.dto.IntellishellConfig;
import com.selsario.skywalk.intellishell.dto.IntellishellStatus;

public interface IIntellishellService {

    IntellishellConfig getIntellishellConfig();

    IntellishellConfig disableIntellishell();

    IntellishellConfig enableIntellishell();

    IntellishellConfig newIntellishellToken();

    IntellishellConfig clearIntellishellWarning();

    IntellishellStatus getIntellishellStatus();

    IntellishellConfig setIntellishellConfig(IntellishellConfig intellishellConfig);

}
