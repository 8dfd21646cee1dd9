/*
 * Finds clones of a dataset or of given snapshots, and deletes a dataset, with overloads that add
 * force and import flags to the snapshot and promote choices.
 */
package com.selsario.skywalk.delete.service;

import com.selsario.skywalk.service.snapshots.dto.Snapshot;

import java.util.List;

public interface IDeleteService {

	public List<String> getCloneList(String zfsDatasetPath) ;
	public List<Snapshot> getCloneListForSnapshots(String zfsDatasetPath, List<Snapshot> snapshots);
	public void deleteDataset(String zfsDatasetPath, boolean deleteSnapShots, boolean promote) ;
	public void deleteDataset(String zfsDatasetPath, boolean deleteSnapShots, boolean promote,	boolean force) ;
	public void deleteDataset(String zfsDatasetPath, boolean deleteSnapShots, boolean promote,	boolean force, boolean isImported) ;
}
