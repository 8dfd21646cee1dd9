package com.selsario.skywalk.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;

/** Job 6: the disk inventory from the stand-in disk list and the SED rules. */
public class DiskTest {

	static DiskService disks;

	@BeforeClass
	public static void login() throws Exception {
		TestServer.context();
		TestServer.login("admin", "admin");
		disks = TestServer.bean(DiskService.class);
	}

	static Disk disk(String alias) {
		for (Disk d : disks.getDiskList()) {
			if (d.getAlias().equals(alias)) {
				return d;
			}
		}
		return null;
	}

	/** The ten stand-in disks with their types, sizes and bays; the SSDs told apart by their size. */
	@Test
	public void listsDisksWithTheirTypes() throws Exception {
		Map<String, Integer> types = new HashMap<>();
		for (Disk d : disks.getDiskList()) {
			types.merge(d.getDiskType(), 1, Integer::sum);
		}
		assertEquals(Integer.valueOf(6), types.get(Disk.TYPE_HDD));
		assertEquals(Integer.valueOf(2), types.get(Disk.TYPE_RW_META_SSD));
		assertEquals(Integer.valueOf(2), types.get(Disk.TYPE_GENERIC_SSD));
		Disk ssd = disk("c0t5000CCA000B00003d0");
		assertEquals(200049647616L, ssd.getSize());
		assertEquals(8, ssd.getBayIndex());
		assertEquals("HGST", ssd.getVendor());
	}

	/** With no self-encrypting disk present, enabling authorization fails on no disk and key changes are refused. */
	@Test
	public void refusesKeyChangeWithoutSed() throws Exception {
		assertTrue(!disks.isSEDPresent());
		assertTrue(disks.enableAuthorization().isEmpty());
		try {
			disks.changeAuthorizationKeys();
			fail("authorization keys changed with no SED");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no SED Drive"));
		}
	}
}
