/*
 * Bundles the inputs for choosing space usage thresholds: the pool names, the dataset option
 * names, a nested map from dataset option to further keyed lists of datasets, and a map from
 * dataset type to a Pair of threshold codes. The constructor and the setters store the references
 * they are given. Later changes the caller makes to those lists or maps therefore show through the
 * getters.
 */
package com.selsario.skywalk.common.dto;

import com.selsario.skywalk.common.util.Pair;

import java.util.List;
import java.util.Map;

public class SpaceUsageThresholdInputDto extends BaseDomain {
	private List<String> poolList;
	private List<String> datasetOptions;
	private Map<String, Pair<String, String>> datasetTypeToThresholdCodes;
	private Map<String, Map<String, List<String>>> datasetOptionsToDatasetList;

	/**
	 * There is no no-argument constructor, so every instance starts with all four values supplied,
	 * though any of them may still be null.
	 */
	public SpaceUsageThresholdInputDto(List<String> poolList, List<String> datasetOptions,
			Map<String, Map<String, List<String>>> datasetOptionsToDatasetList,
			Map<String, Pair<String, String>> datasetTypeToThresholdCodes) {
		this.poolList = poolList;
		this.datasetOptions = datasetOptions;
		this.datasetOptionsToDatasetList = datasetOptionsToDatasetList;
		this.datasetTypeToThresholdCodes = datasetTypeToThresholdCodes;
	}

	public List<String> getPoolList() {
		return poolList;
	}

	public void setPoolList(List<String> poolList) {
		this.poolList = poolList;
	}

	public List<String> getDatasetOptions() {
		return datasetOptions;
	}

	public void setDatasetOptions(List<String> datasetOptions) {
		this.datasetOptions = datasetOptions;
	}

	public Map<String, Map<String, List<String>>> getDatasetOptionsToDatasetList() {
		return datasetOptionsToDatasetList;
	}

	public void setDatasetOptionsToDatasetList(Map<String, Map<String, List<String>>> datasetOptionsToDatasetList) {
		this.datasetOptionsToDatasetList = datasetOptionsToDatasetList;
	}

	public Map<String, Pair<String, String>> getDatasetTypeToThresholdCodes() {
		return datasetTypeToThresholdCodes;
	}

	public void setDatasetTypeToThresholdCodes(Map<String, Pair<String, String>> datasetTypeToThresholdCodes) {
		this.datasetTypeToThresholdCodes = datasetTypeToThresholdCodes;
	}

}
