/*
 * Writes through FileLoggerFactory into a JUnit temp directory and parses the file back with LINE.
 * The tests check the header and per-thread numbering, the file names chosen under doNotOverride,
 * and that listeners run before each line without running again for a line they log themselves.
 */
package com.talnolio.jdi.util.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLoggerFactoryTest {

	/**
	 * Groups: 1 is the timestamp to milliseconds, 2 the thread number, 3 the category and 4 the
	 * message text.
	 */
	private static final Pattern LINE = Pattern
			.compile("\\[(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3})\\] \\[(\\d+)\\] \\[([^\\]]+)\\] (.*)");

	@TempDir
	File dir;

	@Test
	void linesCarryTimeThreadNumberAndCategory() throws Exception {
		File file = new File(dir, "debug.log");
		// before and after bracket every write, so each parsed timestamp must fall between them.
		long before = System.currentTimeMillis();
		try (FileLoggerFactory factory = new FileLoggerFactory(file, false, "header")) {
			Logger log = factory.getLogger("cat");
			log.log("one");
			// join makes the other thread's line land between "one" and "three", which fixes the
			// expected order below.
			Thread other = new Thread(() -> log.log("two"));
			other.start();
			other.join();
			log.log("three");
		}
		long after = System.currentTimeMillis();

		List<String> lines = Files.readAllLines(file.toPath());
		// The file opens with the header followed by an empty line.
		assertEquals(List.of("header", ""), lines.subList(0, 2));
		// Keeps only the lines of category "cat", so any other lines the factory writes do not
		// shift the count.
		List<String> textLines = lines.stream().skip(2).filter(l -> l.contains("] [cat] ")).collect(Collectors.toList());
		assertEquals(3, textLines.size(), "lines: " + lines);
		String[] threadAndText = new String[3];
		for (int i = 0; i < 3; i++) {
			Matcher m = LINE.matcher(textLines.get(i));
			assertTrue(m.matches(), textLines.get(i));
			long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(m.group(1)).getTime();
			assertTrue(before <= time && time <= after, textLines.get(i));
			threadAndText[i] = m.group(2) + " " + m.group(4);
		}
		// each thread gets the next small number when it first logs, and keeps it
		assertEquals(List.of("0 one", "1 two", "0 three"), List.of(threadAndText));
	}

	@Test
	void fileTakenUnderDoNotOverrideFallsBackToTheNextIndex() throws Exception {
		File file = new File(dir, "debug.log");
		// The same file name is used three times with doNotOverride set; each factory is closed
		// before the next one opens.
		for (String header : new String[] { "A", "B", "C" }) {
			new FileLoggerFactory(file, true, header).close();
		}
		assertEquals("A", firstLine("debug.log"));
		assertEquals("B", firstLine("debug.1.log"));
		// Taken names get an index before the extension: debug.log, then debug.1.log, then
		// debug.2.log.
		assertEquals("C", firstLine("debug.2.log"));

		// without doNotOverride an existing file is replaced
		new FileLoggerFactory(file, false, "D").close();
		// The replaced file holds only the new header and its blank line, so nothing of the old
		// content is left.
		assertEquals(List.of("D", ""), Files.readAllLines(file.toPath()));
	}

	@Test
	void listenersRunBeforeEachLine() throws Exception {
		File file = new File(dir, "debug.log");
		try (FileLoggerFactory factory = new FileLoggerFactory(file, false, "")) {
			Logger listenerLog = factory.getLogger("listener");
			// a listener that logs, as ConnectionWrapper's packet buffer does, is not called again for its own line
			factory.addLoggerFactoryListener(() -> listenerLog.log("before"));
			Logger log = factory.getLogger("text");
			log.log("a");
			log.log("b");
		}
		// Drops lines of category "Logger", and lines LINE does not match such as the header and
		// blank line, so only message texts are compared.
		List<String> texts = Files.readAllLines(file.toPath()).stream().filter(l -> !l.contains("] [Logger] "))
				.map(LINE::matcher).filter(Matcher::matches).map(m -> m.group(4)).collect(Collectors.toList());
		assertEquals(List.of("before", "a", "before", "b"), texts);
	}

	private String firstLine(String name) throws IOException {
		return Files.readAllLines(new File(dir, name).toPath()).get(0);
	}
}
