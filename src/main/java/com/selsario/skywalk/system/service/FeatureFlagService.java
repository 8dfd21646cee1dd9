package com.selsario.skywalk.system.service;

import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.system.FeatureFlag;
import com.selsario.skywalk.system.dao.FeatureFlagDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.stereotype.Service;

/**
 *
 * Service class exposed to UI for feature flags
 */
@Service("featureFlagService")
@RemotingDestination
public class FeatureFlagService {

	@Autowired
	private FeatureFlagDao dao;

	@Autowired
	private CCRService ccrService;

	/**
	 * Get all feature flags from feature_flag table
	 * @return
	 */
	@RemotingInclude
	public List<FeatureFlag> listFeatureFlags() {
		return dao.listFeatureFlags();
	}

	@RemotingInclude
	public Boolean isEnabled(String name) {
		return dao.isEnabled(name);
	}

	/**
	 * Enable the feature flag with the given name
	 * @param name
	 */
	@RemotingInclude
	public void enableFeature(String name) {
		dao.enableFeature(name);
		sync();
	}

	/**
	 * Disable the feature flag with the given name
	 * @param name
	 */
	@RemotingInclude
	public void disableFeature(String name) {
		dao.disableFeature(name);
		sync();
	}

	/**
	 * Delete the feature flag from feature_flag table
	 * @param name
	 */
	@RemotingInclude
	public void deleteFlag(String name) {
		dao.removeFeatureFlag(name);
		sync();
	}

	/**
	 * Sync the CCRs for feature_flag table
	 */
	public void sync() {
		ccrService.sync("feature_flag");
	}
}
