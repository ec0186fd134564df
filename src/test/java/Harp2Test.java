/*
 * Tests drive Harp2.main end to end on a bundled HAR capture and check the text and HTML files it
 * leaves in the capture folder. Each test calls run, which restores the fixture, empties the
 * previous output and resets the static options before calling main. The assertions then check
 * file names, summary numbers and chart markup, with extra arguments that split the run into
 * clicks or cap the request count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Each test starts Harp2.main as a user does, from the folder that holds the capture (surefire's
 * working directory), and reads what it wrote into capture/.
 */
public class Harp2Test {

	/** Copies the fixture here, clears the last run's output and the static options, then starts the program. */
	private static void run(String... args) throws IOException {
		try (InputStream in = Harp2Test.class.getResourceAsStream("/capture.har")) {
			Files.copy(in, Path.of("capture.har"), StandardCopyOption.REPLACE_EXISTING);
		}
		if (Files.exists(Path.of("capture"))) {
			try (Stream<Path> files = Files.walk(Path.of("capture"))) {
				// Reverse order puts each file ahead of its parent folder, so folders are already
				// empty when File::delete reaches them.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// Static fields keep their values between tests in one JVM, so every run starts from the
		// same interval and no request limit.
		Harp2.clickInterval = 10 * 60 * 1000;
		Harp2.requestLimit = -1;
		Harp2.main(args);
	}

	private static String read(String name) throws IOException {
		return Files.readString(Path.of("capture", name));
	}

	@Test
	public void wholeCaptureWritesFiveFilesAndTheSummaryThatTheTimingsGive() throws IOException {
		run("capture.har");
		for (String name : new String[] { "reqs-capture.txt", "url-capture.txt", "amf-capture.txt", "gap-capture.txt", "capture.html" }) {
			assertTrue(name, Files.exists(Path.of("capture", name)));
		}
		List<String> reqs = Files.readAllLines(Path.of("capture", "reqs-capture.txt"));
		assertTrue(reqs.get(0), reqs.get(0).contains("onLoad: 900.2"));
		assertTrue(reqs.get(1), reqs.get(1).contains("Referer: index.html,"));

		String chart = read("capture.html");
		assertTrue(chart, chart.contains("e2eTime: 2026ms"));
		assertTrue(chart, chart.contains("serverTime = 220ms"));
		assertTrue(chart, chart.contains("networkLatency = 115ms"));
		assertTrue(chart, chart.contains("# of requests = 3 totalSize = 1250 totalConnections = 3 swfData = 1000 amfData = 200"
				+ " jsData = 0 xmlData = 0 imageData = 50 otherData = 0"));
		// The ratio is the gap time over e2eTime: 1740 / 2026 is 0.8588, shown as 85.88%.
		assertTrue(read("gap-capture.txt").endsWith("numOfGaps = 1 totalGapTime = 1740 gap to e2eTime ratio = 85.88%\n"));
	}

	@Test
	public void clicksGetTheirOwnFilesAndChartsWithTheirOwnSummary() throws IOException {
		// The extra argument of 1000 yields two clicks, numbered from 0, each with its own files
		// and a shorter e2eTime than the whole capture.
		run("capture.har", "1000");
		String[] summaries = { "e2eTime: 260ms", "e2eTime: 26ms" };
		for (int i = 0; i < 2; i++) {
			assertTrue(Files.exists(Path.of("capture", "reqs-capture_click_" + i + ".txt")));
			assertTrue(Files.exists(Path.of("capture", "gap-capture_click_" + i + ".txt")));
			String chart = read("capture_click_" + i + ".html");
			assertTrue(chart, chart.contains(summaries[i]));
			// The id the chart's script looks up must belong to a div in the same page, or the
			// click chart would have nowhere to draw.
			Matcher script = Pattern.compile("getElementById\\('([^']*)'\\)").matcher(chart);
			assertTrue(script.find());
			assertTrue(chart, chart.contains("<div id=\"" + script.group(1) + "\""));
		}
		assertFalse(Files.exists(Path.of("capture", "reqs-capture_click_2.txt")));
	}

	@Test
	public void requestLimitCountsAndChartsOnlyTheFirstRequests() throws IOException {
		// 600000 is the same value run gives clickInterval, 10 * 60 * 1000, so only the third
		// argument's limit of two changes the output.
		run("capture.har", "600000", "2");
		String chart = read("capture.html");
		assertTrue(chart, chart.contains("# of requests = 2 "));
		assertTrue(chart, chart.contains("'req_1_"));
		assertFalse(chart, chart.contains("'req_2_"));
	}

	@Test
	public void amfRemoteCallIsNamedByItsOperation() throws IOException {
		run("capture.har");
		assertTrue(read("reqs-capture.txt").contains("Referer: Main.swf,text: getOrders,"));
		assertTrue(read("capture.html").contains("'Main.swf/getOrders'"));
		String amf = read("amf-capture.txt");
		assertTrue(amf, amf.startsWith("request # 1: ") && amf.contains(" getOrders "));
	}

	@Test
	public void skippedRequestLeavesTheNextItsOwnNumber() throws IOException {
		run("capture.har");
		List<String> urls = Files.readAllLines(Path.of("capture", "url-capture.txt"));
		assertEquals(3, urls.size());
		// The fixture's second entry lists pageref first, which leaves a blank line before it in the request file.
		assertTrue(urls.get(1), urls.get(1).startsWith("req_1_110ms_POST:"));
		// The entry after the skipped one is numbered 2, not 1, so numbers follow the capture's
		// entries rather than a count of written lines.
		assertTrue(urls.get(2), urls.get(2).startsWith("req_2_26ms_GET:") && urls.get(2).endsWith("x.gif"));
		String chart = read("capture.html");
		// The offset of 10 skips the nine characters of "addRows([" and one more, so the slice
		// starts at the first row.
		String rows = chart.substring(chart.indexOf("addRows([") + 10, chart.indexOf("]);"));
		String[] lines = rows.split("\n");
		// Every row after the first begins with its separating comma, so a blank row left by the
		// skipped entry would break this pattern.
		for (int i = 1; i < lines.length; i++) {
			assertTrue(lines[i], lines[i].startsWith(","));
		}
		assertTrue(chart, chart.contains("e2eTime: 2026ms"));
	}
}
