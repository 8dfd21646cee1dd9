package com.selsario.skywalk.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;

/** The disk inventory from the stand-in disk list and the self-encrypting disks. */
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

	/** The ten stand-in disks with their types, sizes and bays; the SSDs told apart by their model (the appliance profile). */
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

	static String[] call(String path, String json, String cookie) throws Exception {
		String[] r = TestServer.post(path, json, cookie);
		assertEquals(r[1], "200", r[0]);
		return r;
	}

	/**
	 * Through the JSON API, on the stand-in's self-encrypting disks (bays 4 and 5): authorization enabled on
	 * one, the authorization keys changed, a passcode set, the pools unlocked with it, the unused encrypted
	 * disks erased (which revokes their authorization), each read back.
	 */
	@Test
	public void managesSelfEncryptingDisks() throws Exception {
		String sed = "\"c0t5000C50000A00005d0\"";
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		assertEquals("true", call("/diskService/isSEDPresent", "[]", cookie)[1]);
		assertEquals("[]", call("/diskService/enableAuthorization", "[[" + sed + "]]", cookie)[1]);
		JsonNode status = json(call("/diskService/getDiskEncryptionStatus", "[" + sed + "]", cookie)[1]);
		assertTrue(status.toString(), status.path("authorizationEnabled").asBoolean());
		String key = call("/diskService/getMasterKey", "[null]", cookie)[1];
		assertEquals("true", call("/diskService/changeAuthorizationKeys", "[]", cookie)[1]);
		assertTrue(!key.equals(call("/diskService/getMasterKey", "[null]", cookie)[1]));

		call("/diskService/enablePasscode", "[\"t6pass\"]", cookie);
		assertEquals("true", call("/diskService/getPasscodeStatus", "[]", cookie)[1]);
		call("/diskService/unlockPools", "[\"t6pass\"]", cookie);

		call("/diskService/secureErase", "[]", cookie);
		status = json(call("/diskService/getDiskEncryptionStatus", "[" + sed + "]", cookie)[1]);
		assertTrue(status.toString(), !status.path("authorizationEnabled").asBoolean());
		call("/diskService/disablePasscode", "[\"t6pass\"]", cookie);
	}

	/** The bulk secure erase leaves the self-encrypting disk of an active pool alone, reporting it, and erases the unused one. */
	@Test
	public void secureEraseSparesAPoolsDisk() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String used = "\"c0t5000C50000A00006d0\"", unused = "\"c0t5000C50000A00005d0\"";
		assertEquals("[]", call("/diskService/enableAuthorization", "[[" + used + "," + unused + "]]", cookie)[1]);
		call("/poolService/createPool", "[{\"poolName\":\"wt28sed\"}," + used + ",true,false]", cookie);
		try {
			String[] erased = TestServer.post("/diskService/secureErase", "[[" + used + "," + unused + "]]", cookie);
			assertTrue(erased[1], erased[1].contains("Disks already associated with Pools: [c0t5000C50000A00006d0]"));
			assertTrue(json(call("/diskService/getDiskEncryptionStatus", "[" + used + "]", cookie)[1]).path("authorizationEnabled").asBoolean());
			assertTrue(!json(call("/diskService/getDiskEncryptionStatus", "[" + unused + "]", cookie)[1]).path("authorizationEnabled").asBoolean());
		} finally {
			TestServer.destroyPool("wt28sed");
			call("/diskService/secureErase", "[[" + used + "]]", cookie);
		}
	}

	/**
	 * Through the JSON API: a disk's identify LED switched on reads back on, in the disk list and in its slot of the
	 * enclosures (getDiskSES: the stand-in list's enclosure that /dev/es/ses0 opens, with its ten disks), then off.
	 */
	@Test
	public void switchesADisksLedInItsEnclosure() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String disk = "[{\"alias\":\"c0t5000C50000A00004d0\"},";
		try {
			call("/diskService/updateDiskLEDStatus", disk + "true]", cookie);
			JsonNode listed = listed("c0t5000C50000A00004d0", cookie);
			assertTrue(listed.toString(), listed.path("ledStatus").asBoolean());
			assertEquals("STANDIN0001", listed.path("chassisSerial").asText());
			JsonNode slots = json(call("/diskService/getDiskSES", "[]", cookie)[1]);
			assertEquals(slots.toString(), 10, slots.size());
			JsonNode slot = slots.path("c0t5000C50000A00004");
			assertEquals(slot.toString(), 3, slot.path("sesBayNumber").asInt());
			assertEquals(0, slot.path("ledState").asInt());
			assertEquals("/dev/es/ses0", slot.at("/chassis/path").asText());
			assertEquals("STANDIN0001", slot.at("/chassis/chassisSerial").asText());
		} finally {
			call("/diskService/updateDiskLEDStatus", disk + "false]", cookie);
		}
		assertFalse(listed("c0t5000C50000A00004d0", cookie).path("ledStatus").asBoolean());
	}

	static JsonNode listed(String alias, String cookie) throws Exception {
		for (JsonNode d : json(call("/diskService/getApplianceDisks", "[1023,false]", cookie)[1]).path("diskList")) {
			if (d.path("alias").asText().equals(alias)) {
				return d;
			}
		}
		return null;
	}

	static JsonNode json(String body) throws Exception {
		return new ObjectMapper().readTree(body);
	}
}
