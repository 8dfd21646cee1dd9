/*
 * Declares folder creation under a share, which FolderService implements.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.share.dto.Share;

public interface IFolderService {
	public void createNewFolder(Share s, String folderName);
}
