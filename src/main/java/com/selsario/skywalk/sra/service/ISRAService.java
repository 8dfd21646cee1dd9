package com.selsario.skywalk.sra.service;

import com.selsario.skywalk.sra.dto.SRARequest;
import com.selsario.skywalk.sra.dto.SRAResponse;

import org.springframework.security.access.annotation.Secured;

/**
 * Service layer class definitions for SRA module.
 */
public interface ISRAService {

    /** Version of SRA talker interface which is expected by this server. */
    static public final int VERSION = 1;

    /** To indicate this is instant command without task id. */
    static public final int INSTANT_TASK_ID = -1;

    /** Status code to indicate completeness of a task. */
    static public final int CODE_COMPLETE = 0;

    /** Status code to indicate task is still in progress. */
    static public final int CODE_IN_PROGRESS = -1;

    /**
     * Execute the SRA command and return expected output.
     *
     * @param request SRA command parameters.
     * @return The expected output per command.
     */
    @Secured("auth#")
    SRAResponse execute(final SRARequest request);

}
