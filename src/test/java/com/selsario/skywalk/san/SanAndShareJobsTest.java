/*
 * Integration tests that exercise the running test server's services, its JSON web routes and the
 * public v1 API against one pool and project. The tests check shares with NFS and user ACLs,
 * folders and sub-shares, LUNs and their views, iSCSI and FC groups, and a LUN kept across a peer
 * server restart. The class setup clears leftovers, starts the context, logs in and creates the
 * pool and project that the tests' paths build on, and the teardown destroys the pool. Each test
 * uses its own share, volume and group names, so tests can share the project without clashing.
 * Services are reached either as beans or by POSTs carrying the cookie that authenticatePrincipal
 * returns. expectRefused and call turn a refusal into a check on the error message.
 */
package com.selsario.skywalk.san;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.ConstraintViolationException;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.TestPeer;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_2;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.dto.IscsiTpg;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.project.dao.JdbcACLMigrationEntityDao;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.FolderService;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.share.dto.SubShare;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.solaris.lib.sys.ACL;

/** Shares and folders, LUNs and their views, iSCSI targets/initiators/groups, FC ports and host groups. */
public class SanAndShareJobsTest {

	/**
	 * Pool created by the class setup and destroyed by the teardown; its name is also the top
	 * directory of its mounts, which is why /t3pool1 is deleted before it is created.
	 */
	private static final String POOL = "t3pool1";
	/**
	 * Dataset path of the project under the pool's Local level; PROJECT + "/t3share" gives
	 * t3pool1/Local/t3proj/t3share, while the mount point leaves out Local, as the mount point
	 * check in the first test shows.
	 */
	private static final String PROJECT = POOL + "/Local/t3proj";

	@BeforeClass
	public static void createPoolAndProject() throws Exception {
		FileUtils.deleteDirectory(new File("/" + POOL)); // left behind by a run that did not finish
		TestServer.context(); // before login: the start resets the security context holder
		TestServer.login("admin", "admin");
		// The pool must exist before the project; the tests' shares and volumes are created inside
		// this project.
		TestServer.createPool(POOL);
		TestServer.createProject(POOL, "t3proj");
	}

	@AfterClass
	public static void removePool() throws Exception {
		// Destroying the pool removes the project and everything the tests created under it.
		TestServer.destroyPool(POOL);
	}

	/**
	 * Fetched by bean name on each call and cast to the 1.2 interface, which also carries the 1.0
	 * volume and mapping calls used below.
	 */
	private static IPublicAPI_V1_2 v1() throws Exception {
		return (IPublicAPI_V1_2) TestServer.context().getBean("publicAPI_V1");
	}

	/**
	 * Passes only when r throws a ZebiException whose message contains expected. If r returns
	 * normally, the test fails; any other exception escapes and fails the test as well.
	 */
	private static void expectRefused(String expected, Runnable r) {
		try {
			r.run();
			// fail throws an AssertionError, which the ZebiException catch below does not take, so
			// it reaches the runner.
			fail("refused expected: " + expected);
		} catch (ZebiException e) {
			// The actual message is the assertion text, so a mismatch shows what the server said.
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	/**
	 * Builds an NFS network entry with read-write access plus root access; it is stored and read
	 * back as the mode "Read-Write,root".
	 */
	private static NetworkACL nfsAcl(String ip) {
		NetworkACL acl = new NetworkACL();
		acl.setIP(ip);
		acl.setAccessMode(NetworkACL.ACESS_MODE_RW);
		acl.setShareType("NFS");
		acl.setRootAccessForNFS(true);
		return acl;
	}

	/** A share is created, shared over NFS to a network with root access, gets a user ACL, a folder and a sub-share. */
	@Test
	public void shareNfsNetworkAclAndFolder() throws Exception {
		TestServer.login("admin", "admin");
		SubProjectService subProjects = TestServer.bean(SubProjectService.class);
		// 0 is the success code of the public API, as with createVolume and createMappingForVolume
		// below.
		assertEquals(0, v1().createShare(POOL, "t3proj", "t3share", new IPublicAPI_V1_2.SharePermissions[0]));
		// getSubProject returns the subtype that matches the dataset, here a Share.
		final Share share = (Share) subProjects.getSubProject(PROJECT + "/t3share");
		// The mount point is /pool/project/share, without the Local level of the dataset path.
		assertEquals("/" + POOL + "/t3proj/t3share", share.getMountPoint());

		// Switches on the share's own NFS settings before its network list is edited and saved.
		share.setOverrideSharenfs(true);
		// Edits the list held by share; the duplicate case below adds to this same list again.
		share.getNfsNetworkACLList().add(nfsAcl("@10.1.2.0/24"));
		assertTrue(subProjects.saveNFSPropertiesOfShare(share));
		// Reloaded from the server so the checks see what was stored, not the edited object.
		Share saved = (Share) subProjects.getSubProject(PROJECT + "/t3share");
		assertEquals("on", saved.getSharenfs());
		assertEquals(1, saved.getNfsNetworkACLList().size());
		NetworkACL acl = saved.getNfsNetworkACLList().get(0);
		assertEquals("@10.1.2.0/24", acl.getIP());
		// The root flag is folded into the stored mode text: ACESS_MODE_RW plus root access reads
		// back as "Read-Write,root".
		assertEquals("Read-Write,root", acl.getAccessMode());
		assertTrue(acl.isRootAccessForNFS());

		// the same network twice is refused before anything is set
		share.getNfsNetworkACLList().add(nfsAcl("@10.1.2.0/24"));
		// share now holds the first entry plus an equal second one, so the save meets a duplicate
		// network.
		expectRefused("Duplicate", () -> subProjects.saveNFSPropertiesOfShare(share));
		// The stored count stays 1, showing nothing was written by the refused save.
		assertEquals(1, ((Share) subProjects.getSubProject(PROJECT + "/t3share")).getNfsNetworkACLList().size());

		// user ACLs: the user is looked up by name; the same entry twice is refused
		UserACL root = new UserACL();
		root.setAclType("User");
		root.setAclUser("root");
		root.setAclMode("Allow");
		root.setAclVal(ACL.ACE_MODIFY_PERMS);
		root.setAclInheritanceFlag("Both");
		saved.setEdit(true);
		// The same object twice gives two equal entries.
		saved.setAclList(new ArrayList<>(Arrays.asList(root, root)));
		expectRefused("duplicate ACL", () -> subProjects.saveUserAclsOfShare(saved));
		saved.setAclList(new ArrayList<>(Arrays.asList(root)));
		// getSecond is the ACL list the save returns; the first element of the pair is not checked
		// here.
		List<UserACL> acls = subProjects.saveUserAclsOfShare(saved).getSecond();
		assertEquals(1, acls.size());
		assertEquals("root", acls.get(0).getAclUser());
		assertEquals("Allow", acls.get(0).getAclMode());
		assertEquals("Both", acls.get(0).getAclInheritanceFlag());
		assertEquals(ACL.ACE_MODIFY_PERMS, acls.get(0).getAclVal());

		FolderService folders = TestServer.bean(FolderService.class);
		// The folder is made under the share's mount point, which the next line checks on disk.
		folders.createNewFolder(saved, "t3dir");
		assertTrue(new File(saved.getMountPoint(), "t3dir").isDirectory());
		expectRefused("already exists", () -> folders.createNewFolder(saved, "t3dir"));
		// A name with ".." would place the folder beside the share in the project directory; it is
		// refused, and the next line checks that nothing appeared there.
		expectRefused("not a valid folder name", () -> folders.createNewFolder(saved, "../t3escape"));
		assertFalse(new File("/" + POOL + "/t3proj/t3escape").exists());

		// a sub-share below the share, mounted below it, listed with the share's folders
		SubShare sub = new SubShare();
		sub.setPoolName(POOL);
		sub.setProjectName("t3proj");
		// The parent hierarchy is the share's name relative to the project, so the sub-share is
		// mounted at the share's mount point plus /t3sub.
		sub.setParentHierarchy("t3share");
		sub.setName("t3sub");
		sub.setLocalDataset(true);
		// Saved as a new dataset, not as an edit, unlike the share above.
		sub.setEdit(false);
		sub.setPurpose("Virtualization");
		sub.setRecordSize("32KB");
		sub.setAclInherit("on");
		sub.setAtime("on");
		sub.setNbmand("off");
		sub.setSharenfs("off");
		sub.setSharesmb("off");
		assertEquals("success", subProjects.saveGeneralPropertiesOfShare(sub));
		List<String> children = new ArrayList<>();
		// The result mixes sub-shares and folders, so each is keyed by simple class name and mount
		// point, for example "SubShare:/t3pool1/t3proj/t3share/t3sub".
		for (SubProject c : subProjects.getSubSharesAndFolders(saved)) {
			children.add(c.getClass().getSimpleName() + ":" + c.getMountPoint());
		}
		assertTrue(children.toString(), children.contains("SubShare:" + saved.getMountPoint() + "/t3sub"));
		assertTrue(children.toString(), children.contains("Folder:" + saved.getMountPoint() + "/t3dir"));

		// a changed ACL is carried to the share's folders, but not through a link to a folder outside the share
		File outside = new File("/t3outside");
		// Clears a directory left by an earlier run before it is made again.
		FileUtils.deleteDirectory(outside);
		try {
			// With &&, the file is only created once the directory was made.
			assertTrue(outside.mkdir() && new File(outside, "t3file").createNewFile());
			// The link sits inside the share but points at the directory outside it.
			Files.createSymbolicLink(new File(saved.getMountPoint(), "t3link").toPath(), outside.toPath());
			// root is the single entry of the new list; changing it from ACE_MODIFY_PERMS to
			// ACE_READ_DATA makes the carried ACL distinguishable from the old one.
			root.setAclVal(ACL.ACE_READ_DATA);
			saved.setAclList(new ArrayList<>(Arrays.asList(root)));
			// Waits out migrations still pending from earlier saves, so the wait after the save
			// covers only this change.
			awaitAclMigration();
			subProjects.saveUserAclsOfShare(saved);
			awaitAclMigration();
			// The folder inside the share now carries an entry equal to root.
			assertTrue(aclsOf(saved.getMountPoint() + "/t3dir").contains(root));
			for (UserACL a : aclsOf(saved.getMountPoint() + "/t3link/t3file")) {
				// No entry on the file reached through the link may match root under the
				// two-argument equals.
				assertFalse(a.toString(), root.equals(a, true));
			}
		} finally {
			// Runs even when an assertion fails; the link inside the share goes away with the
			// pool.
			FileUtils.deleteDirectory(outside);
		}
	}

	/** Waits until the pool's pending ACL migrations are done. */
	private static void awaitAclMigration() throws Exception {
		// The migration records are kept per pool, so the DAO is taken from this pool's resource.
		JdbcACLMigrationEntityDao dao = TestServer.bean(PoolResourceService.class).getPoolResource(POOL).getDao(JdbcACLMigrationEntityDao.class);
		// Polls up to 100 times with 200 ms pauses, about 20 seconds, and stops as soon as no
		// record is left.
		for (int i = 0; i < 100 && !dao.loadAll().isEmpty(); i++) {
			Thread.sleep(200);
		}
		// Fails if records remain after the last poll.
		assertTrue(dao.loadAll().isEmpty());
	}

	/**
	 * Reads the ACLs of any path by setting it as the mount point of a throwaway Share and letting
	 * the helper fill that share's ACL list.
	 */
	private static List<UserACL> aclsOf(String path) {
		Share s = new Share();
		s.setMountPoint(path);
		ProjectServiceHelper.populateUserAclsOnShare(s);
		return s.getAclList();
	}

	/**
	 * A nested folder name whose parent folder does not exist is refused, and the parent is not
	 * created on the way.
	 */
	@Test
	public void folderBelowAMissingFolderIsRefused() throws Exception {
		TestServer.login("admin", "admin");
		// A share name of its own keeps this test apart from the first test's share in the same
		// project.
		assertEquals(0, v1().createShare(POOL, "t3proj", "t3share10", new IPublicAPI_V1_2.SharePermissions[0]));
		Share share = (Share) TestServer.bean(SubProjectService.class).getSubProject(PROJECT + "/t3share10");
		FolderService folders = TestServer.bean(FolderService.class);
		expectRefused("could not be created", () -> folders.createNewFolder(share, "t3missing/t3dir"));
		assertFalse(new File(share.getMountPoint(), "t3missing").exists());
	}

	/** A LUN is created, mapped to an initiator and a target group, set read-only, unmapped; bad mappings are refused. */
	@Test
	public void lunAndViews() throws Exception {
		TestServer.login("admin", "admin");
		IscsiService iscsi = TestServer.bean(IscsiService.class);
		// Host and target group calls come from the shared base type, so the iSCSI service is used
		// through it.
		BaseStmfService stmf = iscsi;
		stmf.createHostGroup("t3hg11");
		IscsiInitiator ini = new IscsiInitiator();
		ini.setInitiatorName("iqn.2026-12.com.t3:host11");
		ini.setHostGroup(stmf.getHostGroup("t3hg11"));
		// The host group gets a member before it is used in a mapping.
		iscsi.saveIscsiInitiator(ini, true);
		TargetGroup tg = new TargetGroup();
		tg.setTargetGroupName("t3tg11");
		tg.setIntendedProtocol("iSCSI");
		stmf.createTargetGroup(tg);
		IscsiTarget target = new IscsiTarget();
		target.setTargetName("iqn.2026-12.com.t3:tgt11");
		target.setTargetGroup(tg);
		// Putting a target in the group gives the group something to map through.
		iscsi.saveIscsiTarget(target);

		IPublicAPI_V1_0.Volume_V1_0 v = new IPublicAPI_V1_0.Volume_V1_0();
		v.poolName = POOL;
		v.projectName = "t3proj";
		v.name = "t3vol";
		v.protocol = "iSCSI";
		v.thinProvision = true;
		// 512 << 10 is 524288 bytes, 512 KiB, below the 1 MiB the failure message names.
		v.volSize = 512 << 10;
		try {
			// The size rule is enforced by bean validation, so a ConstraintViolationException is
			// expected here, not a ZebiException.
			v1().createVolume(v, false);
			fail("below 1 MiB refused");
		} catch (ConstraintViolationException e) {
			// the @Min rule on the size
		}
		// 64L << 20 is 67108864 bytes, 64 MiB, the same size the JSON requests below use.
		v.volSize = 64L << 20;
		assertEquals(0, v1().createVolume(v, false));
		VolumeService volumes = TestServer.bean(VolumeService.class);
		String path = PROJECT + "/t3vol";
		Volume vol = (Volume) TestServer.bean(SubProjectService.class).getSubProject(path);
		// Creating the volume gives it an LU name, and a new volume has no views yet.
		assertNotNull(vol.getLuName());
		assertTrue(volumes.listViews(vol).isEmpty());

		// The last argument is the LUN number, read back below as 7.
		assertEquals(0, v1().createMappingForVolume(path, "t3hg11", "t3tg11", 7));
		List<ITView> views = volumes.listViews(vol);
		assertEquals(1, views.size());
		assertEquals(7, views.get(0).getLunNbr());
		assertEquals("t3hg11", views.get(0).getHostGroup().getHostGroupName());
		assertFalse(views.get(0).getReadOnly());

		// a target group mapped to one initiator group can't also go to All; groups must exist
		expectRefused("already being used", () -> call(() -> v1().createMappingForVolume(path, "All", "t3tg11", 8)));
		expectRefused("does not exist", () -> call(() -> v1().createMappingForVolume(path, "t3nohg", "t3tg11", 8)));

		// The view object from before the change is passed in; the check then lists the views
		// again.
		volumes.setViewReadOnlyStatus(vol, views.get(0), true);
		assertTrue(volumes.listViews(vol).get(0).getReadOnly());
		// The view comes first and the volume second here, the opposite order of
		// setViewReadOnlyStatus.
		volumes.deleteViewFromVolume(volumes.listViews(vol).get(0), vol);
		assertTrue(volumes.listViews(vol).isEmpty());
	}

	/**
	 * Two host groups whose names end alike ("t3hg14" and "xt3hg14") are mapped to one volume;
	 * deleting the first one's view must keep the stored record of the second.
	 */
	@Test
	public void deletingAViewKeepsTheRecordOfAViewWhoseGroupNameEndsAlike() throws Exception {
		TestServer.login("admin", "admin");
		IscsiService iscsi = TestServer.bean(IscsiService.class);
		// Each group gets one initiator named after the group.
		for (String group : Arrays.asList("t3hg14", "xt3hg14")) {
			iscsi.createHostGroup(group);
			IscsiInitiator ini = new IscsiInitiator();
			ini.setInitiatorName("iqn.2026-12.com.t3:" + group);
			ini.setHostGroup(iscsi.getHostGroup(group));
			iscsi.saveIscsiInitiator(ini, true);
		}
		TargetGroup tg = new TargetGroup();
		tg.setTargetGroupName("t3tg14");
		tg.setIntendedProtocol("iSCSI");
		iscsi.createTargetGroup(tg);
		IscsiTarget target = new IscsiTarget();
		target.setTargetName("iqn.2026-12.com.t3:tgt14");
		target.setTargetGroup(tg);
		iscsi.saveIscsiTarget(target);
		IPublicAPI_V1_0.Volume_V1_0 v = new IPublicAPI_V1_0.Volume_V1_0();
		v.poolName = POOL;
		v.projectName = "t3proj";
		v.name = "t3vol14";
		v.protocol = "iSCSI";
		v.thinProvision = true;
		v.volSize = 64L << 20;
		assertEquals(0, v1().createVolume(v, false));
		String path = PROJECT + "/t3vol14";
		// xt3hg14 is mapped first with LUN 3, then t3hg14 with LUN 4.
		assertEquals(0, v1().createMappingForVolume(path, "xt3hg14", "t3tg14", 3));
		assertEquals(0, v1().createMappingForVolume(path, "t3hg14", "t3tg14", 4));

		VolumeService volumes = TestServer.bean(VolumeService.class);
		Volume vol = (Volume) TestServer.bean(SubProjectService.class).getSubProject(path);
		for (ITView view : volumes.listViews(vol)) {
			// Only the view whose group name is exactly t3hg14 is deleted.
			if ("t3hg14".equals(view.getHostGroup().getHostGroupName())) {
				volumes.deleteViewFromVolume(view, vol);
			}
		}
		// listViewsFromDB reads the stored view records, not the live views.
		List<ITView> recorded = volumes.listViewsFromDB(vol);
		assertEquals(1, recorded.size());
		assertEquals("xt3hg14", recorded.get(0).getHostGroup().getHostGroupName());
	}

	/** A LUN from the add-volume wizard whose new target group's name is taken is refused, not created without views. */
	@Test
	public void wizardLunWithATakenTargetGroupIsRefused() throws Exception {
		TestServer.login("admin", "admin");
		TargetGroup tg = new TargetGroup();
		tg.setTargetGroupName("t3tgw");
		tg.setIntendedProtocol("iSCSI");
		// The target group is made first, so the wizard's request to create a group of that name
		// clashes with it.
		TestServer.bean(IscsiService.class).createTargetGroup(tg);
		// post answers an array: [0] is the status, [1] the body and [2] the session cookie.
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		// The body is the JSON argument list of createSubProjectWithCount: a 64 MiB thin iSCSI
		// volume, then 1 and 1, then view settings asking for a new target group t3tgw holding one
		// new target.
		String[] r = TestServer.post("/subProjectService/createSubProjectWithCount", "[{\"type\":\"Volume\",\"poolName\":\"" + POOL
				+ "\",\"projectName\":\"t3proj\",\"name\":\"t3wvol\",\"purpose\":\"custom\",\"localDataset\":true,\"protocol\":\"iSCSI\","
				+ "\"volSize\":67108864,\"volSizeUnit\":\"B\",\"thinProvisioning\":true,\"overrideViews\":true,\"edit\":false},1,1,"
				+ "{\"iscsiProtocol\":true,\"createTargetGroup\":true,\"target\":{\"subclassType\":\"iscsiTarget\","
				+ "\"targetName\":\"iqn.2026-12.com.t3:tgtw\",\"targetGroup\":{\"targetGroupName\":\"t3tgw\"}}}]", cookie);
		// The request must fail with a non-200 status and a body naming the clash.
		assertTrue(r[0] + " " + r[1], !"200".equals(r[0]) && r[1].contains("already exists"));
		// No volume may be left behind by the refused request.
		assertFalse(TestServer.bean(VolumeService.class).checkIfVolumeExists(PROJECT + "/t3wvol"));
	}

	/**
	 * Across a server restart: the array's OS keeps the LUs, their views and the groups, so the peer's server,
	 * restarted, lists its LUN with the LUN's mapping.
	 */
	@Test
	public void lunOutlivesARestart() throws Exception {
		// The peer is a separate server with its own pool, so its restart does not touch
		// TestServer.
		TestPeer.start();
		try {
			String cookie = TestPeer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			// Takes the first line of disks.conf that does not start with "#" and keeps its first
			// whitespace-separated field as the disk name; get() throws if there is no such line.
			String disk = java.nio.file.Files.readAllLines(new File("stubs/native/disks.conf").toPath()).stream()
					.filter(l -> !l.startsWith("#")).findFirst().get().split("\\s+")[0];
			peerOk("/poolService/createPool", "[{\"poolName\":\"t3rst\"},\"" + disk + "\",true,false]", cookie);
			// Fixed pause between creating the pool and saving the project on it.
			Thread.sleep(3000);
			peerOk("/projectService/saveGeneralPropertiesOfProject", "[{\"poolName\":\"t3rst\",\"projectName\":\"t3rproj\","
					+ "\"mountPoint\":\"/t3rst/t3rproj\",\"dedup\":\"off\",\"copies\":\"1\",\"primaryCache\":\"all\",\"secondaryCache\":\"all\","
					+ "\"readonly\":\"off\",\"logbias\":\"latency\"}]", cookie);
			peerOk("/v1/createVolume", "[{\"poolName\":\"t3rst\",\"projectName\":\"t3rproj\",\"name\":\"t3rvol\",\"protocol\":\"iSCSI\","
					+ "\"thinProvision\":true,\"volSize\":67108864},false]", cookie);
			// the pool's default iSCSI target group (which the Veeam export maps to), once the peer has taken the new pool
			JsonNode group = null;
			// Polls up to 60 times. The 500 ms sleep sits in the update part of the loop, so it
			// also runs once after the group is found.
			for (int i = 0; i < 60 && group == null; i++, Thread.sleep(500)) {
				// get("targetGroupName") stays null until the answer carries that field.
				group = new ObjectMapper().readTree(peerOk("/iscsiService/getDefaultTargetGroupByPool", "[\"t3rst\"]", cookie)).get("targetGroupName");
			}
			assertNotNull("no default target group", group);
			// Maps the volume to all hosts through the pool's default group with LUN 5, the number
			// checked after the restart.
			peerOk("/v1/createMappingForVolume", "[\"t3rst/Local/t3rproj/t3rvol\",\"All\",\"" + group.asText() + "\",5]", cookie);

			TestPeer.restart();
			// After the restart, a fresh login supplies the cookie for the later calls.
			cookie = TestPeer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			assertTrue(peerOk("/v1/listVolumes", "[\"t3rst\",\"t3rproj\",true]", cookie).contains("t3rvol"));
			// The volume's JSON is passed back unchanged as the argument of listViews.
			String vol = peerOk("/subProjectService/getSubProject", "[\"t3rst/Local/t3rproj/t3rvol\"]", cookie);
			String views = peerOk("/volumeService/listViews", "[" + vol + "]", cookie);
			assertTrue(views, views.contains("\"lunNbr\":5") && views.contains("\"targetGroupName\":\"" + group.asText() + "\""));
			assertTrue(peerOk("/iscsiService/getDefaultTargetGroupByPool", "[\"t3rst\"]", cookie).contains(group.asText()));
		} finally {
			// Runs even when a check fails, so the peer is stopped and its pool directory removed.
			TestPeer.stop();
			FileUtils.deleteDirectory(new File("/t3rst"));
		}
	}

	/** The body of the peer's answer to a POST that must answer 200. */
	private static String peerOk(String path, String json, String cookie) throws Exception {
		// The body is used as the assertion message, so a failing status shows the server's
		// answer.
		String[] r = TestPeer.post(path, json, cookie);
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/** Portal group, target in a target group, initiator in a host group; duplicates refused, target deleted. */
	@Test
	public void iscsiTargetsInitiatorsAndGroups() throws Exception {
		TestServer.login("admin", "admin");
		IscsiService iscsi = TestServer.bean(IscsiService.class);
		IscsiTpg tpg = new IscsiTpg();
		tpg.setName("t3tpg");
		tpg.setPortalList(new String[] { "127.0.0.1:3260" });
		// This portal group is given to the target below.
		iscsi.createTargetPortalGroup(tpg);
		IscsiTpg unused = new IscsiTpg();
		unused.setName("t3tpgx");
		unused.setPortalList(new String[] { "127.0.0.2:3260" });
		// This portal group is never given to a target, so it is the one expected to be cleared.
		iscsi.createTargetPortalGroup(unused);

		final TargetGroup tg = new TargetGroup();
		tg.setTargetGroupName("t3tg12");
		tg.setIntendedProtocol("iSCSI");
		iscsi.createTargetGroup(tg);
		// The duplicate is caught by hand to compare the error code rather than the message text.
		ZebiException dup = null;
		try {
			iscsi.createTargetGroup(tg);
		} catch (ZebiException e) {
			dup = e;
		}
		assertEquals(ZebiErrorCode.EZEBI_RESOURCE_EXIST, dup.getZebiErrorCode());

		IscsiTarget target = new IscsiTarget();
		// The name has upper-case letters; it is looked up below in lower case.
		target.setTargetName("iqn.2026-12.com.t3:TGT12");
		target.setTargetGroup(tg);
		// Portal groups are given to a target by name.
		target.setTpgTagList(new ArrayList<>(Arrays.asList("t3tpg")));
		iscsi.saveIscsiTarget(target);
		IscsiTarget saved = iscsi.getIscsiTarget("iqn.2026-12.com.t3:tgt12");
		assertNotNull("target names are kept in lower case", saved);
		assertEquals(Arrays.asList("t3tpg"), saved.getTpgTagList());
		// saving a target clears the portal groups no target uses, and keeps the one in use
		List<String> tpgs = new ArrayList<>();
		for (IscsiTpg t : iscsi.getTargetPortalGroupList()) {
			tpgs.add(t.getName());
		}
		assertTrue(tpgs.toString(), tpgs.contains("t3tpg") && !tpgs.contains("t3tpgx"));
		// The target, in lower case, is the group's only member.
		assertEquals(Arrays.asList("iqn.2026-12.com.t3:tgt12"), iscsi.listTargetGroupMember("t3tg12"));
		assertEquals("iSCSI", iscsi.getTargetGroupIntentProtocol("t3tg12"));

		// the host group over the web route, as the UI creates it; a second one of that name is refused
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		// Created over the web route with the cookie, as the UI does.
		String[] created = TestServer.post("/baseSTMFService/createHostGroup", "[\"t3hg12\"]", cookie);
		assertEquals(created[1], "200", created[0]);
		String[] again = TestServer.post("/baseSTMFService/createHostGroup", "[\"t3hg12\"]", cookie);
		assertTrue(again[1], !"200".equals(again[0]) && again[1].contains("already exists"));
		final IscsiInitiator ini = new IscsiInitiator();
		ini.setInitiatorName("iqn.2026-12.com.t3:host12");
		ini.setChapUserName("t3chap");
		// The initiator carries CHAP credentials, which makes it appear in the CHAP list at the
		// end.
		ini.setChapSecret("t3secret12345");
		ini.setHostGroup(iscsi.getHostGroup("t3hg12"));
		iscsi.saveIscsiInitiator(ini, true);
		assertEquals(Arrays.asList("iqn.2026-12.com.t3:host12"), iscsi.listHostGroupMember("t3hg12"));
		assertEquals("t3chap", iscsi.getIscsiInitiator("iqn.2026-12.com.t3:host12").getChapUserName());
		// Saving the same initiator again is refused.
		expectRefused("already exists", () -> iscsi.saveIscsiInitiator(ini, true));
		// a target the library refuses (here one without a name) is reported to the caller, not only logged
		expectRefused("Invalid target name", () -> iscsi.saveIscsiTarget(new IscsiTarget()));

		// Deleting the target also empties its target group.
		iscsi.deleteIscsiTarget(saved);
		assertNull(iscsi.getIscsiTarget("iqn.2026-12.com.t3:tgt12"));
		assertTrue(iscsi.listTargetGroupMember("t3tg12").isEmpty());
		// a project whose default view is on all hosts: its initiators with CHAP are every initiator
		TestServer.createProject(POOL, "t3allproj");
		// The JSON sets the project's default iSCSI view to host group All with target group
		// t3tg12 and no FC views.
		String[] r = TestServer.post("/projectService/saveViewPropertiesOfProject", "[{\"poolName\":\"" + POOL + "\",\"projectName\":\"t3allproj\","
				+ "\"localDataset\":true,\"defaultIscsiViews\":[{\"hostGroup\":{\"hostGroupName\":\"All\"},\"targetGroup\":{\"targetGroupName\":\"t3tg12\"}}],"
				+ "\"defaultFcViews\":[]}]", cookie);
		assertEquals(r[1], "200", r[0]);
		// The project's JSON body is fed back as the argument of the CHAP initiator query.
		String project = TestServer.post("/projectService/getProject", "[\"" + POOL + "/Local/t3allproj\"]", cookie)[1];
		r = TestServer.post("/iscsiService/getIscsiInitiatorListWithChapForProject", "[" + project + "]", cookie);
		assertTrue(r[1], r[1].contains("\"initiatorName\":\"iqn.2026-12.com.t3:host12\""));
	}

	/**
	 * The FC target ports of the stand-in list (fcports.conf) listed through the JSON API in link order
	 * with their NPIV state, one reset; FC initiators go into host groups, a duplicate WWN is not added.
	 */
	@Test
	public void fcPortsAndHostGroups() throws Exception {
		// Web routes use the cookie alone; the bean calls further down need the login on the test
		// thread.
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String[] r = TestServer.post("/fcService/getFcHbaPortList", "[]", cookie);
		assertEquals(r[1], "200", r[0]);
		JsonNode ports = new ObjectMapper().readTree(r[1]);
		// Exactly two ports are listed.
		assertEquals(r[1], 2, ports.size());
		JsonNode port = ports.get(0);
		// Compared in lower case, so the case the server answers in does not matter.
		assertEquals("21000024ff000a01", port.path("portWWN").asText().toLowerCase());
		assertEquals("0", port.path("linkId").asText());
		assertEquals("online", port.path("state").asText());
		assertTrue(port.path("npivSupported").asBoolean());
		assertEquals(1, port.path("fabricPortNPIVSupport").asInt());
		assertFalse(port.path("npiv").asBoolean());
		// The port node's JSON text is sent back as the single argument.
		r = TestServer.post("/fcService/resetHbaPort", "[" + port + "]", cookie);
		assertEquals(r[1], "200", r[0]);

		TestServer.login("admin", "admin");
		FcService fc = TestServer.bean(FcService.class);
		// NPIV stays off while the setting npiv.enabled is false
		assertFalse(fc.isNpivSupported());

		fc.createHostGroup("t3fchg");
		// Members are added with the "wwn." prefix, while the remote port list below shows the
		// bare WWN.
		fc.addHostGroupMember("t3fchg", "wwn.210000E08B0000F3");
		assertEquals(Arrays.asList("wwn.210000E08B0000F3"), fc.listHostGroupMember("t3fchg"));
		assertEquals("FC", fc.getHostGroupIntentProtocol("t3fchg"));
		boolean listed = false;
		for (com.selsario.skywalk.fc.dto.FcRemoteHbaPort p : fc.getAllFcRemotePortList()) {
			// |= keeps listed true once any port matches both the WWN and the group.
			listed |= "210000E08B0000F3".equals(p.getPortWWN()) && "t3fchg".equals(p.getHostGroup().getHostGroupName());
		}
		assertTrue(listed);

		// the same WWN in other case, into another group: refused (reported as an event, not thrown)
		fc.createHostGroup("t3fchg2");
		// Here the refusal is not thrown, so expectRefused cannot be used; the empty member list
		// is the check.
		fc.addHostGroupMember("t3fchg2", "wwn.210000e08b0000f3");
		assertTrue(fc.listHostGroupMember("t3fchg2").isEmpty());
	}

	/**
	 * Like Runnable, but it may return a value and throw checked exceptions, so API calls that
	 * return a code can be passed as lambdas.
	 */
	private interface Call {
		Object run() throws Exception;
	}

	/**
	 * Runs c inside a Runnable, so checked exceptions must be rethrown unchecked.
	 */
	private static void call(Call c) {
		try {
			c.run();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
