/*
 * Compares the resource ids of two R.java files, the committed one and the one aapt writes under
 * target/aapt-r, by parsing each into a map and checking that the two maps are equal.
 */
package com.evtevo;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The resource table that aapt builds from res/ must give every resource the number R.java gives it. */
public class ResourceTableTest {

	/**
	 * Reads the file line by line: the last "class X {" seen names the type, and each "int name =
	 * 0x...;" is stored as type.name with its hex text. Only lowercase hex digits match, and
	 * styleable fields are left out. Relative paths resolve against the working directory.
	 */
	private static Map<String, String> entries(String file) throws Exception {
		Map<String, String> map = new TreeMap<String, String>();
		String type = "";
		Pattern cls = Pattern.compile("class (\\w+) \\{");
		Pattern field = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-f]+);");
		for (String line : Files.readAllLines(Paths.get(file))) {
			Matcher c = cls.matcher(line);
			if (c.find())
				type = c.group(1);
			Matcher f = field.matcher(line);
			if (f.find() && !type.equals("styleable"))
				map.put(type + "." + f.group(1), f.group(2));
		}
		return map;
	}

	@Test
	public void aaptTableMatchesCommittedR() throws Exception {
		assertEquals(entries("src/main/java/com/evtevo/R.java"), entries("target/aapt-r/R.java"));
	}
}
