package com.braledex.fesync.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;

public class FeSyncExportServiceTest {

	private static final File DIR = new File("target/fesync-test");

	private FeSyncExportService service;

	@Before
	public void setUp() throws Exception {
		if (DIR.exists()) {
			// Only deletes entries in the directory; a subdirectory that is not empty would stay.
			for (File f : DIR.listFiles()) {
				f.delete();
			}
		}
		DIR.mkdirs();
		// Removes target/x.xml so that the escape check in refusals cannot pass or fail on a
		// leftover file.
		new File("target/x.xml").delete();
		service = new FeSyncExportService();
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("WEBRULEPATH", "target/fesync-test/");
		service.setProperties(properties);
		service.initialize();
	}

	private HashMap<String, String> export(String hexContent, String hash, String name) throws Exception {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("message/body/EXPCON_expContent", hexContent);
		fields.put("message/body/EXPHASH_expHash", hash);
		fields.put("message/body/EXPFILE_expFile", name);
		return service.execute(new ServerEPJAVARequest(fields)).getMappedData();
	}

	/**
	 * Hashes the UTF-8 bytes with MD5 and sends content and hash as upper-case hex, so "<x/>" goes
	 * out as "3C782F3E".
	 */
	private HashMap<String, String> export(String content, String name) throws Exception {
		byte[] data = content.getBytes(StandardCharsets.UTF_8);
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		return export(HexFormat.of().withUpperCase().formatHex(data), hash.toUpperCase(), name);
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8);
	}

	private static void assertRefused(String description, HashMap<String, String> answer) {
		assertEquals(".DPC9998", answer.get("message/header/I13MSTA"));
		assertEquals("AB", answer.get("message/header/HDRIND"));
		// The description comes back as hex of UTF-8 text and only its start is compared.
		String desc = new String(HexFormat.of().parseHex(answer.get("message/body/DESC_description")), StandardCharsets.UTF_8);
		assertTrue(desc, desc.startsWith(description));
	}

	@Test
	public void exportsKeepFiveOlderCopies() throws Exception {
		// Seven exports of one name should leave number 7 current, 6 in ".0" and 2 in ".4", with
		// nothing in ".5", so the first is dropped.
		for (int i = 1; i <= 7; i++) {
			HashMap<String, String> answer = export("<rules n=\"" + i + "\"/>", "rules.xml");
			assertEquals("/AA", answer.get("message/header/I13MSTA"));
			assertEquals("AA", answer.get("message/header/HDRIND"));
		}
		assertEquals("<rules n=\"7\"/>", read("rules.xml"));
		assertEquals("<rules n=\"6\"/>", read("rules.xml.0"));
		assertEquals("<rules n=\"2\"/>", read("rules.xml.4"));
		assertFalse(new File(DIR, "rules.xml.5").exists());
	}

	@Test
	public void refusals() throws Exception {
		// The cases are empty content, a hash that does not match, and a name with ".." leading
		// out of the directory.
		assertRefused("Receives Message Error", export("", "00", "a.xml"));
		assertRefused("Validation Fail", export("3c612f3e", "00000000000000000000000000000000", "a.xml"));
		assertRefused("File Write Fail", export("<x/>", "../x.xml"));
		assertFalse(new File("target/x.xml").exists());

		String message = null;
		try {
			StringTools.packHex("zz");
		} catch (Exception ex) {
			message = ex.getMessage();
		}
		// The expected text is the hex parser's own message followed by the line separator.
		assertRefused(message + System.lineSeparator(), export("zz", "00", "a.xml"));
		// No refusal may leave a file behind.
		assertEquals(0, DIR.list().length);
		// Changing the property after initialize should still reach the write, which fails on a
		// missing directory.
		service.getProperties().put("WEBRULEPATH", "target/none/");
		assertRefused("File Write Fail", export("<x/>", "a.xml"));
	}
}
