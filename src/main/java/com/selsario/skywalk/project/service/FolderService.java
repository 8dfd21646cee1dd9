/*
 * Creates folders inside a share's mount point and lists a share's immediate subdirectories as
 * Folder objects. createNewFolder resolves the name against the mount point, refuses any canonical
 * path outside it, then makes one directory. getChildren lists non-hidden subdirectories in sorted
 * order, skips excluded paths and asks the delete service whether each one is marked for deletion.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.share.dto.Folder;
import com.selsario.skywalk.share.dto.Share;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("folderService")
@RemotingDestination
public class FolderService extends BaseZFSService implements IFolderService {
	@Autowired
	private DeleteService deleteService;

	/**
	 * Keeps only directories whose names do not start with a dot, so hidden directories never
	 * appear as children.
	 */
	private final FileFilter dirFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory() && !file.getName().startsWith(".");
		}
	};

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("method#data#create")
	public void createNewFolder(Share s, String folderName) {
		String parentPath = s.getMountPoint();
		File f = new File(parentPath + "/" + folderName);
		// This check runs before exists and mkdir, so a name such as ../x cannot create or probe
		// anything outside the share. An empty name resolves to the mount point itself and is
		// rejected as well.
		if (!isWithin(new File(parentPath), f)) {
			throw new ZebiException("\"" + folderName + "\" is not a valid folder name.");
		}
		if (!f.exists()) {
			// mkdir creates only the last path element, so a/b fails here unless a already exists.
			if (!f.mkdir()) {
				throw new ZebiException("\"" + folderName + "\" could not be created.");
			}
		} else
			throw new ZebiException("\"" + folderName + "\" already exists.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
	}

	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator stops /p/share2 from passing as inside /p/share, and it also
			// means the base path itself never counts as within.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Secured("method#data#read")
	public List<Folder> getChildren(Share parentFolder, Set<String> excludeSet) {
		String parentPath = parentFolder.getMountPoint();
        logger.debug("****************** get children for {} ", parentPath);
		List<Folder> children = new LinkedList<Folder>();
		// A null mount point, a missing path or a non-directory gives an empty list, not an error.
		if (parentPath != null) {
			File parentDir = new File(parentPath);
			if (parentDir.exists() && parentDir.isDirectory()) {
				File[] dirArray = parentDir.listFiles(dirFilter);
				NameComparator nc = new NameComparator();
				if (dirArray != null) {
					Arrays.sort(dirArray, nc);
					for (File dir : dirArray) {
                                                logger.debug("****************** sub dir {} ", dir.getAbsolutePath());
						// Exclusions must be absolute paths, since each is compared with the
						// directory's absolute path.
						if (excludeSet.contains(dir.getAbsolutePath())) { //doing this check here (front of the line) 
							continue;
						} else {							
							Folder f = new Folder();
							f.setName(dir.getName());
							f.setMountPoint(dir.getAbsolutePath());
							f.setMarkedForDelete(deleteService.isMarkedForDelete(f.getMountPoint()));
							f.setPurpose(parentFolder.getPurpose());
							f.setPoolName(parentFolder.getPoolName());
							f.setAutohomeFlag(parentFolder.isAutohomeFlag());
							List<Folder> fc = new LinkedList<Folder>();
							// Each folder gets one child with an empty name instead of its real
							// subdirectories, which are not read here.
							Folder placeholder = new Folder();
							placeholder.setName("");
							fc.add(placeholder);
							f.setChildren(fc);
							children.add(f);
						}
					}
				}
			}
		}
                logger.debug("****************** get children for {} returns {} folders ", parentPath, children.size());
		return children;
	}
}
