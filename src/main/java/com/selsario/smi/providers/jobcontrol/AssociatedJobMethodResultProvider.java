/*
 * Uses the job service's associated-job method result provider unchanged.
 */
package com.selsario.smi.providers.jobcontrol;

import com.ws.wbem.provider.jobservice.JobServiceAsssociatedJobMethodResultProvider;

public class AssociatedJobMethodResultProvider extends JobServiceAsssociatedJobMethodResultProvider {

}
