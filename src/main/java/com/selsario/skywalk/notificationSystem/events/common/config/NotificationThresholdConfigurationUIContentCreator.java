/*
 * Builds the option data a UI uses to configure space-usage thresholds. createSpaceUsageUIOptions
 * fetches the pool list once and, for meta space, returns only the pool names and the metadata
 * store-type warning and error codes, with empty labels and options. Otherwise it adds six
 * data-store labels and, for each pool, lists of "container/project" names and
 * "container/project/name" shares and LUNs. These lists are gathered by walking each pool's
 * projects and then each project's shares and volumes. The warning and error code pairs come from
 * ThresholdHandlingStrategyHelper.
 */
package com.selsario.skywalk.notificationSystem.events.common.config;

import com.selsario.skywalk.common.dto.SpaceUsageThresholdInputDto;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.notificationSystem.filters.ThresholdHandlingStrategyHelper;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.share.dto.Share;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public class NotificationThresholdConfigurationUIContentCreator {

    @Autowired
    private PoolService poolService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private SubProjectService subProjectService;

    @Autowired
    private ThresholdHandlingStrategyHelper thresholdHandlingStrategyHelper;

    public SpaceUsageThresholdInputDto createSpaceUsageUIOptions(boolean isMetaSpace) {
        // The same pool list feeds both the name list and the per-pool options, so both describe
        // the same set of pools.
        List<Pool> lightPoolList = poolService.getLightPoolListHA(false);
        List<String> poolNames = createPoolList(lightPoolList);
        if (isMetaSpace) {
            Map<String, Pair<String, String>> dataStoreTypeToWarningAndErrorCode
                = thresholdHandlingStrategyHelper.getMetaDataStoreTypeToWarningAndErrorCode();
            // The meta-space result carries no data-store labels or per-pool options, only pool
            // names and the meta store-type codes.
            return new SpaceUsageThresholdInputDto(poolNames, Collections.emptyList(), Collections.emptyMap(),
                dataStoreTypeToWarningAndErrorCode);
        }
        List<String> dataStoreLabels = createDataStoreLabels();
        Map<String, Map<String, List<String>>> poolToDSLabelsAndDSOptions = createPoolToDSLabelsAndDSOptions(lightPoolList);
        Map<String, Pair<String, String>> dataStoreTypeToWarningAndErrorCode
            = thresholdHandlingStrategyHelper.getDataStoreTypeToWarningAndErrorCode();
        return new SpaceUsageThresholdInputDto(poolNames, dataStoreLabels,
            poolToDSLabelsAndDSOptions, dataStoreTypeToWarningAndErrorCode);
    }

    private Map<String, Map<String, List<String>>> createPoolToDSLabelsAndDSOptions(List<Pool> pools) {
        // Each pool is seeded with three empty lists first, so the later steps can call get and
        // add without null checks.
        Map<String, Map<String, List<String>>> poolToDSLabelsAndDSOptions = new HashMap<>();
        for (Pool pool : pools) {
            HashMap<String, List<String>> dsLabelToDSOptions = new HashMap<>();
            // These keys must match the ones read in the two prepare methods and the first three
            // labels in createDataStoreLabels.
            dsLabelToDSOptions.put("All Projects", new ArrayList<>());
            dsLabelToDSOptions.put("All Shares", new ArrayList<>());
            dsLabelToDSOptions.put("All LUNs", new ArrayList<>());
            poolToDSLabelsAndDSOptions.put(pool.getPoolName(), dsLabelToDSOptions);
        }
        preparePerPoolProjectLabelToProjectList(pools, poolToDSLabelsAndDSOptions);
        return poolToDSLabelsAndDSOptions;
    }

    private void preparePerPoolProjectLabelToProjectList(List<Pool> pools, Map<String,
        Map<String, List<String>>> poolToDSLabelsAndDSOptions) {
        for (Pool pool : pools) {
            List<Project> lightProjectList = projectService.getLightProjectList(pool);
            for (Project project : lightProjectList) {
                Map<String, List<String>> dsLabelToDSOptions = poolToDSLabelsAndDSOptions.get(pool.getPoolName());
                List<String> projects = dsLabelToDSOptions.get("All Projects");
                String projectName = project.getProjectName();
                String containerName = project.getContainerName();
                // For example, container "c1" and project "p1" give "c1/p1", which is also the
                // prefix used for that project's shares and LUNs.
                String projectNameWithContainer = containerName + "/" + projectName;
                projects.add(projectNameWithContainer);
                preparePerPoolSubProjectLabelToSubProjectList(pool, project, poolToDSLabelsAndDSOptions);
            }
        }
    }

    private void preparePerPoolSubProjectLabelToSubProjectList(Pool pool, Project project,
                                                               Map<String, Map<String, List<String>>> poolToDSLabelsAndDSOptions) {
        List<SubProject> lightShareAndVolumeListHA = subProjectService.getLightShareAndVolumeListHA(project);
        String projectName = project.getProjectName();
        String containerName = project.getContainerName();
        String projectNameWithContainer = containerName + "/" + projectName;
        Map<String, List<String>> dsLabelToDSOptions = poolToDSLabelsAndDSOptions.get(pool.getPoolName());
        for (SubProject subProject : lightShareAndVolumeListHA) {
            String name = subProject.getName();
            // For example, share "s1" under "c1/p1" becomes "c1/p1/s1" in "All Shares"; a Volume
            // goes to "All LUNs", and any other SubProject type is left out.
            String subProjectName = projectNameWithContainer + "/" + name;
            if (subProject instanceof Share) {
                dsLabelToDSOptions.get("All Shares").add(subProjectName);
            } else if (subProject instanceof Volume) {
                dsLabelToDSOptions.get("All LUNs").add(subProjectName);
            }
        }
    }

    private List<String> createDataStoreLabels() {
        // Three "All" labels come first, then three "Specific" ones; only the "All" labels have
        // lists in the per-pool options map.
        List<String> dataStoreLabels = new ArrayList<>();
        dataStoreLabels.add("All Projects");
        dataStoreLabels.add("All Shares");
        dataStoreLabels.add("All LUNs");
        dataStoreLabels.add("Specific Project");
        dataStoreLabels.add("Specific Share");
        dataStoreLabels.add("Specific LUN");
        return dataStoreLabels;
    }

    private List<String> createPoolList(List<Pool> lightPoolList) {
        // Keeps the order of the pool list returned by PoolService.
        List<String> poolNames = new ArrayList<>();
        for (Pool pool : lightPoolList) {
            String poolName = pool.getPoolName();
            poolNames.add(poolName);
        }
        return poolNames;
    }
}
