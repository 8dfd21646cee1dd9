/*
 * Tests the SMI-S provider through two channels: /smis_v1 JSON endpoints called with an admin
 * session, and raw CIM-XML posts to /cimom at the SMI-S port made by cimxml and enumerate.
 * SMIService.setSMIServerStatusAndDefaults switches the provider on or off and sets default pool,
 * project and volume names. Each test enables it before its CIM-XML or /smis_v1 calls, since a
 * disabled provider refuses them. Each test ends by disabling it again with the SMIPool,
 * SMIProject and SMIVolume defaults.
 */
package com.selsario.skywalk.smi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.smi.servlet.SMIService;

/** The SMI-S provider is enabled from the UI, then serves /smis_v1 and CIM-XML clients at the SMI-S port. */
public class SmiProviderTest {

	@Test
	public void enableThenServeSmisAndCimXml() throws Exception {
		// The cookie serves the /smis_v1 posts; the login that follows serves direct SMIService
		// calls.
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		TestServer.login("admin", "admin");
		SMIService smi = TestServer.bean(SMIService.class);

		// Disables the provider first so the refusal of a disabled provider can be checked.
		smi.setSMIServerStatusAndDefaults(false, "SMIPool", "SMIProject", "SMIVolume");
		String[] off = TestServer.post("/smis_v1/listSmisPools", "[\".*\"]", cookie);
		assertNotEquals(off[1], "200", off[0]);
		assertTrue(off[1], off[1].contains("SMI Service is not currently running"));

		// Enabling stores the t8 defaults and starts the CIM server, as the next three assertions
		// read back.
		smi.setSMIServerStatusAndDefaults(true, "t8pool", "t8project", "t8volume");
		assertTrue(smi.getSMIServerStatusAndDefaults().isServerEnabled());
		assertEquals("t8pool", smi.getSMIServerStatusAndDefaults().getDefaultPoolName());
		assertTrue("enabling starts the CIM server", smi.isJserverRunning());

		// With the provider running, the same request as in the disabled case now answers 200 and
		// lists the primordial pool.
		String[] pools = TestServer.post("/smis_v1/listSmisPools", "[\".*\"]", cookie);
		assertEquals(pools[1], "200", pools[0]);
		assertTrue(pools[1], pools[1].contains("PrimordialPool"));

		// EnumerateInstances in namespace root/selsario; the reply must hold named instances and
		// no ERROR element.
		String array = cimxml("<IMETHODCALL NAME=\"EnumerateInstances\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/>"
				+ "<NAMESPACE NAME=\"selsario\"/></LOCALNAMESPACEPATH><IPARAMVALUE NAME=\"ClassName\">"
				+ "<CLASSNAME NAME=\"SELSARIO_Array\"/></IPARAMVALUE></IMETHODCALL>", "admin:admin");
		assertTrue(array, array.contains("<VALUE.NAMEDINSTANCE>"));
		assertTrue(array, array.contains("SELSARIO_Array"));
		assertFalse(array, array.contains("<ERROR"));
		assertFalse("arrays hold values only", array.contains("<VALUE.NULL/>") || array.contains("<VALUE></VALUE>"));

		// a CIM_ class reaches the providers of its SELSARIO_ subclasses; an unknown class is invalid
		String profiles = cimxml("<IMETHODCALL NAME=\"EnumerateInstanceNames\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/>"
				+ "<NAMESPACE NAME=\"selsario\"/></LOCALNAMESPACEPATH><IPARAMVALUE NAME=\"ClassName\">"
				+ "<CLASSNAME NAME=\"CIM_RegisteredProfile\"/></IPARAMVALUE></IMETHODCALL>", "admin:admin");
		// A request for a CIM_ class answers with instance names whose class starts with
		// SELSARIO_.
		assertTrue(profiles, profiles.contains("<INSTANCENAME CLASSNAME=\"SELSARIO_"));
		String unknown = cimxml("<IMETHODCALL NAME=\"EnumerateInstanceNames\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/>"
				+ "<NAMESPACE NAME=\"selsario\"/></LOCALNAMESPACEPATH><IPARAMVALUE NAME=\"ClassName\">"
				+ "<CLASSNAME NAME=\"CIM_T8NoSuchClass\"/></IPARAMVALUE></IMETHODCALL>", "admin:admin");
		// Code 5 is CIM's invalid-class status, expected for a class the provider does not know.
		assertTrue(unknown, unknown.contains("<ERROR CODE=\"5\""));

		String method = cimxml("<METHODCALL NAME=\"t8NoSuchMethod\"><LOCALCLASSPATH><LOCALNAMESPACEPATH>"
				+ "<NAMESPACE NAME=\"root\"/><NAMESPACE NAME=\"selsario\"/></LOCALNAMESPACEPATH>"
				+ "<CLASSNAME NAME=\"SELSARIO_Array\"/></LOCALCLASSPATH></METHODCALL>", "admin:admin");
		// For an unknown method only the presence of an ERROR element is checked, not its code.
		assertTrue(method, method.contains("<ERROR CODE="));

		// Wrong Basic password; cimxml returns the HTTP status as text, so "401" is compared
		// directly.
		String denied = cimxml("<IMETHODCALL NAME=\"EnumerateInstances\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/>"
				+ "</LOCALNAMESPACEPATH><IPARAMVALUE NAME=\"ClassName\"><CLASSNAME NAME=\"SELSARIO_Array\"/></IPARAMVALUE>"
				+ "</IMETHODCALL>", "admin:t8wrong");
		assertEquals("the security filters refuse the Basic log-in", "401", denied);

		// HealthState of an Ethernet port holds a HealthState code (5 OK, 0 Unknown), not the OperationalStatus one (2 OK)
		String ports = enumerate("SELSARIO_EthernetPort");
		assertTrue(ports, ports.contains("<VALUE.NAMEDINSTANCE>"));
		assertFalse(ports, ports.contains("<PROPERTY NAME=\"HealthState\" TYPE=\"uint16\"><VALUE>2</VALUE>"));
		// Leaves the provider disabled with the same defaults the test started from.
		smi.setSMIServerStatusAndDefaults(false, "SMIPool", "SMIProject", "SMIVolume");
	}

	/**
	 * Instances reach CIM-XML clients in the shape of their schema. FC target ports are listed although no iSCSI
	 * target interface is set up; an extent of the local chassis is no JBOD disk.
	 */
	@Test
	public void enumeratedInstancesOfTheArray() throws Exception {
		TestServer.login("admin", "admin");
		SMIService smi = TestServer.bean(SMIService.class);
		smi.setSMIServerStatusAndDefaults(true, "t8pool", "t8project", "t8volume");
		try {
			String ports = enumerate("SELSARIO_FCTargetPort");
			// Both FC target port identifiers must appear in the enumeration.
			assertTrue(ports, ports.contains("21000024FF000A01") && ports.contains("21000024FF000A02"));
			String extents = enumerate("SELSARIO_DiskExtent");
			assertTrue(extents, extents.contains("c0t5000C50000A00001d0"));
			assertFalse(extents, extents.contains("JbodDisk"));
			// a disk's SerialNumber is its own serial with its enclosure's, not its model's
			String disks = enumerate("SELSARIO_PhysicalDisk");
			assertTrue(disks, disks.contains("<VALUE>ZC1A0002_"));
			assertFalse(disks, disks.contains("<VALUE>ST4000NM0023_"));

			String array = enumerate("SELSARIO_Array");
			assertTrue("IdentifyingDescriptions is an array beside OtherIdentifyingInfo: " + array,
					array.contains("<PROPERTY.ARRAY NAME=\"IdentifyingDescriptions\""));
			String caps = enumerate("SELSARIO_StorageConfigurationCapabilities");
			// split with limit -1 keeps trailing empty pieces, so n occurrences give n+1 pieces.
			// For example, "a<X>b<X>" splits into "a", "b", "" (3 pieces, 2 occurrences).
			int instances = caps.split("<VALUE.NAMEDINSTANCE>", -1).length - 1;
			assertTrue(caps, instances > 0);
			// Equal totals of instances and InitialReplicationState names are taken as one per
			// instance.
			assertEquals("each instance names InitialReplicationState once: " + caps, instances,
					caps.split("NAME=\"InitialReplicationState\"", -1).length - 1);
		} finally {
			// The finally block disables the provider even when an assertion fails.
			smi.setSMIServerStatusAndDefaults(false, "SMIPool", "SMIProject", "SMIVolume");
		}
	}

	/** The FC target-initiator map names the FC host group a LUN is mapped to through the FC target group. */
	@Test
	public void fcTargetInitiatorMap() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		// The pool is created before the try, so the finally block can always destroy it.
		TestServer.createPool("t8fcpool");
		SMIService smi = TestServer.bean(SMIService.class);
		try {
			TestServer.createProject("t8fcpool", "t8fcproj");
			FcService fc = TestServer.bean(FcService.class);
			// The default target group must exist before the mapping below names
			// default-fc-target-group.
			fc.createDefaultFCTargetGroup();
			fc.createHostGroup("t8fchg");
			fc.addHostGroupMember("t8fchg", "wwn.210000E08B0000F8");
			// A body of "0" is the createVolume success result; 67108864 bytes is 64 MiB.
			assertEquals("0", TestServer.post("/v1/createVolume", "[{\"poolName\":\"t8fcpool\",\"projectName\":\"t8fcproj\",\"name\":\"t8lun\","
					+ "\"protocol\":\"FC\",\"thinProvision\":true,\"volSize\":67108864},false]", cookie)[1]);
			assertEquals("0", TestServer.post("/v1/createMappingForVolume",
					"[\"t8fcpool/Local/t8fcproj/t8lun\",\"t8fchg\",\"default-fc-target-group\",3]", cookie)[1]);
			// The provider is enabled only after the mapping exists, then asked for the FC map.
			smi.setSMIServerStatusAndDefaults(true, "t8pool", "t8project", "t8volume");
			String[] map = TestServer.post("/smis_v1/listSmisTargetInitiatorMap", "[\"FC\"]", cookie);
			assertEquals(map[1], "200", map[0]);
			assertTrue(map[1], map[1].contains("t8fchg"));
		} finally {
			smi.setSMIServerStatusAndDefaults(false, "SMIPool", "SMIProject", "SMIVolume");
			TestServer.destroyPool("t8fcpool");
		}
	}

	/**
	 * Enumerates all instances of one class in root/selsario as admin:admin.
	 */
	private static String enumerate(String className) throws Exception {
		return cimxml("<IMETHODCALL NAME=\"EnumerateInstances\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/>"
				+ "<NAMESPACE NAME=\"selsario\"/></LOCALNAMESPACEPATH><IPARAMVALUE NAME=\"ClassName\">"
				+ "<CLASSNAME NAME=\"" + className + "\"/></IPARAMVALUE></IMETHODCALL>", "admin:admin");
	}

	/** POSTs a CIM-XML request to /cimom at the SMI-S port, as SMI-S clients do; returns the body, or the HTTP status when it is not 200. */
	private static String cimxml(String call, String credentials) throws Exception {
		// The port comes from the smis.provider.port system property, defaulting to 5989.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Integer.getInteger("smis.provider.port", 5989) + "/cimom").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
		c.setRequestProperty("CIMOperation", "MethodCall");
		// Basic authentication sends the "user:password" text as Base64 of its UTF-8 bytes.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = c.getOutputStream()) {
			// Wraps the call in the CIM, MESSAGE and SIMPLEREQ envelope that a single CIM-XML
			// request needs.
			out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\">"
					+ "<MESSAGE ID=\"8\" PROTOCOLVERSION=\"1.0\"><SIMPLEREQ>" + call + "</SIMPLEREQ></MESSAGE></CIM>")
					.getBytes(StandardCharsets.UTF_8));
		}
		// For any status other than 200 the body is not read, and the status number is returned as
		// text.
		if (c.getResponseCode() != 200) {
			return String.valueOf(c.getResponseCode());
		}
		try (InputStream in = c.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
