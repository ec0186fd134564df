/*
 * Turns HAR-style JSON, read as text line by line rather than parsed, into comma-separated request
 * rows on a PrintWriter, and accumulates per-action timing and byte totals. The extract methods
 * share one BufferedReader through Util.getNextLine, each expecting it at a given key and leaving
 * it past the block it read; extractRequest passes on to extractReferer, which may pass on to
 * extractResponse. The timing methods update one ActionMetrics and depend on call order:
 * processReceive reads requestTime before writeChartData adds a phase, processWait reads it after.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringEscapeUtils;

public class HarUtil {

	/**
	 * Splits the text between the first backslash and the last double quote at backslashes, drops
	 * the escape letter of n, t or r pieces and the five characters of u escapes, and joins the
	 * rest with spaces, so a piece u0004Ping gives Ping. A backslash must come before the last
	 * quote, or substring throws.
	 */
	private static String removeUnicodeMarkers(String inString) {
		int beginIndex = inString.indexOf("\\");
		int endIndex = inString.lastIndexOf("\"");
		inString = inString.substring(beginIndex, endIndex);
		StringTokenizer st = new StringTokenizer(inString, "\\");
		String outString = "";
		while (true) {
			String token = st.nextToken().trim();
			if (token.startsWith("n") || token.startsWith("t")
					|| token.startsWith("r")) {
				if (token.length() > 3) {
					outString = outString + " " + checkToken(token.substring(1));
				}
			} else if (token.startsWith("u")) {
				if (token.length() > 5) {
					outString = outString + " " + token.substring(5);
				}
			}
			if (!st.hasMoreTokens()) {
				break;
			}
		}
		return outString + "\n\n";
	}

	public static String checkToken(String token) {
		if ((Character.isLetterOrDigit(token.charAt(0)))) {
			return token;
		}
		return "";
	}

	/**
	 * Rejoins quote-delimited pieces with escaped quotes; StringTokenizer skips empty pieces, so
	 * a"b"c becomes a\"b\"c while "abc" is a single piece and comes back unchanged.
	 */
	public static String checkEscape(String str) {
		StringTokenizer st = new StringTokenizer(str, "\"");
		int count = st.countTokens();
		System.out.println("checking " + str + ": " + count);
		if (count < 2) {
			return str;
		}
		String s = st.nextToken();
		while (true) {
			// Rejoins the pieces with escaped quotes.
			s += "\\\"" + st.nextToken();
			if (!st.hasMoreTokens()) {
				break;
			}
		}
		System.out.println("new string: " + s);
		return s;
	}

	/**
	 * After URL-decoding and HTML unescaping, any %20, %27 and %2F still left are replaced, so a
	 * double-encoded %252F ends as a slash; the result is empty only if UTF-8 is reported
	 * unsupported.
	 */
	public static String getDecodedUrl(String value) {
		System.out.println("url = " + value);
		String decodedUrl = "";
		try {
			String urlString = URLDecoder.decode(validateUrl(value), "UTF-8");
			decodedUrl = StringEscapeUtils.unescapeHtml3(urlString)
					.replaceAll("%20", " ").replaceAll("%27", "'")
					.replaceAll("%2F", "/");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decodedUrl;
	}

	public static String validateUrl(String value) {
		// %n? is not a valid percent escape for URLDecoder; replace changes every occurrence once
		// the value ends with it.
		if (value.endsWith("%n?")) {
			return value.replace("%n?", "%2F");
		} else {
			return value;
		}
	}

	// extract the filename
	public static String getUrl(String value) {
		int qIndex = value.indexOf("?");
		if (qIndex > 0) {
			value = value.substring(0, value.indexOf("?"));
		}

		int index = value.lastIndexOf('/');
		String type = value.substring(index + 1);

		// look for the comma here
		int commaIndex = type.indexOf(",");
		if (commaIndex > 0) {
			type = type.substring(0, commaIndex);
		}
		return type;
	}

	public static String getContentType(String value) {
		// With no comma lastIndexOf gives -1, so the whole value is returned.
		int index = value.lastIndexOf(',');
		String type = value.substring(index + 1);
		return type;
	}

	/**
	 * Scans to the Referer header or the response key, whichever comes first. A Referer value, on
	 * the next line, loses its last character, anything from the last [, its query and a trailing
	 * slash, and only its last segment is written; if the response key comes first, that block is
	 * parsed by extractResponse instead.
	 */
	public static void extractReferer(String line, BufferedReader reader,
			PrintWriter reqWriter) {
		String referer = "";
		line = line.substring(0, line.length() - 1);
		do {
			line = Util.getNextLine(reader);
			if (line == null) {
				break;
			}
		} while (!line.contains("\"Referer\"")
				&& !line.contains("\"response\""));

		if (line != null && line.contains("\"Referer\"")) {
			line = Util.getNextLine(reader);
			line = line.substring(0, line.length() - 1);
			int index = line.lastIndexOf("[");
			if (index > 0) {
				line = line.substring(0, index - 1);
			}
			int endIndex = line.lastIndexOf("?");
			if (endIndex > 0) { // strip off request parameters
				// Cuts the query off at the '?'.
				line = line.substring(0, endIndex);
			}
			if (line.endsWith("/")) {
				line = line.substring(0, line.length() - 1);
			}
			int lastIndex = line.lastIndexOf("/");
			referer = line.substring(lastIndex + 1, line.length());

			reqWriter.print("Referer: " + referer + ",");
		} else if (line != null && line.contains("\"response\"")) {
			extractResponse(line, reader, reqWriter);
		}
	}

	public static int getConnections(String connections) {
		StringTokenizer st = new StringTokenizer(connections.trim(), " ");
		return st.countTokens();
	}

	/**
	 * Prints the line without any character of Param.separator, then ends the output row if the
	 * line mentions connection, otherwise makes sure the field ends in a comma.
	 */
	public static void extractCommon(String line, PrintWriter reqWriter) {
		StringTokenizer st = new StringTokenizer(line, Param.separator);
		while (st.hasMoreTokens()) {
			reqWriter.print(st.nextToken());
		}
		if (line.trim().contains("connection")) {
			reqWriter.println();
		} else {
			if (!line.trim().endsWith(",")) {
				reqWriter.print(",");
			}
		}
	}

	public static void extractStartedDateTime(String line, PrintWriter reqWriter) {
		StringTokenizer st = new StringTokenizer(line, Param.separator);
		st.nextToken();
		while (st.hasMoreTokens()) {
			reqWriter.print(st.nextToken());
		}
	}

	/**
	 * Returns the text before the first period, unquoted, plus ms, so "onContentLoad": 1234.5,
	 * gives onContentLoad: 1234ms; without a period the last character is dropped instead. The
	 * quote-delimited tokens after the first are also printed.
	 */
	public static String extractOnContentLoad(String line, PrintWriter reqWriter) {
		int endIndex = line.indexOf(".");
		if (endIndex < 0) {
			endIndex = line.length() - 1;
		}
		String onContentLoad = line.substring(0, endIndex).replaceAll("\"", "")
				+ "ms";
		StringTokenizer st = new StringTokenizer(line, "\"");
		st.nextToken();
		while (st.hasMoreTokens()) {
			reqWriter.print(st.nextToken());
		}
		return onContentLoad.trim();
	}

	public static String extractOnLoad(String line, PrintWriter reqWriter) {
		int endIndex = line.indexOf(".");
		if (endIndex < 0) {
			endIndex = line.length() - 1;
		}
		String onLoad = line.substring(0, endIndex).replaceAll("\"", "") + "ms";
		StringTokenizer st = new StringTokenizer(line, "\"");
		st.nextToken();
		while (st.hasMoreTokens()) {
			reqWriter.print(st.nextToken());
		}
		reqWriter.println();
		return onLoad.trim();
	}

	public static void extractComment(String line, PrintWriter reqWriter) {
	}

	/**
	 * Consumes lines up to and including the first whose trimmed text ends with ], writing
	 * nothing.
	 */
	public static void extract_timeStamps(BufferedReader reader) {
		try {
			String line = reader.readLine().trim();
			while (true) {
				if (line.endsWith("]")) {
					break;
				}
				line = reader.readLine().trim();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void extractTime(String line, PrintWriter reqWriter) {
		StringTokenizer st = new StringTokenizer(line, "\"");
		st.nextToken();
		while (st.hasMoreTokens()) {
			reqWriter.print(st.nextToken());
		}
	}

	/**
	 * Given the header's value line, skipping two quote-delimited tokens drops the key and its
	 * colon, so "value": "text/html" prints ContentType: text/html,.
	 */
	public static void extractContentType(String line, PrintWriter reqWriter) {
		StringTokenizer st = new StringTokenizer(line, "\"");
		reqWriter.print("ContentType: ");
		st.nextToken();
		st.nextToken();
		while (st.hasMoreTokens()) {
			reqWriter.print(st.nextToken());
		}
		reqWriter.print(",");
	}

	public static void extractContentLength(String line, PrintWriter reqWriter) {
		StringTokenizer st = new StringTokenizer(line, "\"");
		reqWriter.print("ContentLength: ");
		st.nextToken();
		st.nextToken();
		while (st.hasMoreTokens()) {
			reqWriter.print(st.nextToken());
		}
		reqWriter.print(",");
	}

	/**
	 * Writes the seven lines after the timings key; a line starting with }, means the block closed
	 * early and is written as "ssl": -1 so the row keeps seven fields.
	 */
	public static void extractTimings(String line, BufferedReader reader,
			PrintWriter reqWriter) {
		line = Util.getNextLine(reader);
		int count = 7;
		for (int i = 0; i < count; i++) {
			if (line.startsWith("},")) {
				line = "\"ssl\": -1";
			}
			extractCommon(line, reqWriter);
			line = Util.getNextLine(reader);
		}
	}

	public static void extractRequest(String line, BufferedReader reader,
			PrintWriter reqWriter) {
		line = Util.getNextLine(reader);
		int count = 2;
		for (int i = 0; i < count; i++) {
			extractCommon(line, reqWriter);
			line = Util.getNextLine(reader);
		}
		extractReferer(line, reader, reqWriter);
	}

	public static void extractResponse(String line, BufferedReader reader,
			PrintWriter reqWriter) {
		// Reads until a line containing "cache", which is consumed but not written and is tested
		// only on lines read at the end of the loop. Status and size lines are written as they
		// are, Content-Type and Content-Length values come from the line after their header, and a
		// content block is skipped up to its first line containing },.
		line = Util.getNextLine(reader);
		while (true) {
			if (line.contains("\"status") || line.contains("Size")) {
				extractCommon(line, reqWriter);
			} else {
				if (line.contains("\"Content-Type\": ")) {
					line = Util.getNextLine(reader);
					extractContentType(line, reqWriter);
				} else {
					if (line.contains("\"Content-Length\"")) {
						line = Util.getNextLine(reader);
						extractContentLength(line, reqWriter);
					} else {
						if (line.trim().startsWith("\"content\":")) {
							// skip the content block
							while (true) {
								line = Util.getNextLine(reader);
								if (line == null) {
									break;
								}
								if (line.trim().contains("},")) {
									break;
								}
							}
						}
					}
				}
			}
			line = Util.getNextLine(reader);
			if (line.contains("\"cache\"")) {
				break;
			}
		}
	}

	public static void extractConnection(String line, PrintWriter reqWriter) {
		StringTokenizer st = new StringTokenizer(line, "\"");
		st.nextToken();
		while (st.hasMoreTokens()) {
			reqWriter.print(st.nextToken().trim());
		}
	}

	/**
	 * Writes nothing for the value; when Harp2.prevLine mentions connection, extractCommon has
	 * already ended the row, so no second newline is printed.
	 */
	public static void extractPageref(String line, PrintWriter reqWriter) {
		StringTokenizer st = new StringTokenizer(line, "\"");
		st.nextToken();
		while (st.hasMoreTokens()) {
			st.nextToken();
		}
		if (!Harp2.prevLine.contains("connection")) {
			reqWriter.println();
		}
	}

	/**
	 * Returns the removeUnicodeMarkers text when the line has a "text": key, else an empty string.
	 * CommandMessage and AlarmIssue lines get fixed labels; otherwise the line is cut at the last
	 * known message key, and the first u00 piece not mentioning timestamp is written.
	 */
	public static String extractRemoteMethod(BufferedReader reader,
			PrintWriter reqWriter) {
		StringTokenizer st;
		String line, utf8Token;

		line = Util.getNextLine(reader).trim();
		String amfText = "";
		if (line.contains("\"text\": ")) {
			amfText = removeUnicodeMarkers(line);
		}
		if (line.contains("CommandMessage")) {
			reqWriter.print("text: cmdMsg,");
			return amfText;
		}
		if (line.contains("AlarmIssue")) {
			reqWriter.print("text: Ignore,");
			return amfText;
		}

		int indexHeaders = -1;
		int indexDestination = -1;
		int indexMessageId = -1;
		int indexTimeToLive = -1;
		if (line.contains("headers")) {
			indexHeaders = line.indexOf("headers");
		}
		if (line.contains("destination")) {
			indexDestination = line.indexOf("destination");
		}
		if (line.contains("messageId")) {
			indexMessageId = line.indexOf("messageId");
		}
		if (line.contains("timeToLive")) {
			indexTimeToLive = line.indexOf("timeToLive");
		}

		if (indexHeaders > 0 || indexDestination > 0 || indexMessageId > 0) {
			// cut the line after the last known message field
			int index = getMaxIndex(indexHeaders, indexDestination,
					indexMessageId, indexTimeToLive);
			line = line.substring(index);
		}
		st = new StringTokenizer(line, "\\");
		utf8Token = st.nextToken();
		while (true) {
			// After the five-character escape a letter starts the name directly; any other
			// character is skipped as well, so u00051getUser writes text: getUser,.
			if (!utf8Token.contains("timestamp") && utf8Token.startsWith("u00")) {
				if (utf8Token.length() > 5) {
					if (Character.isLetter(utf8Token.charAt(5))
							&& !Character.isDigit(utf8Token.charAt(5))) {
						reqWriter.print("text: " + utf8Token.substring(5) + ",");
						break;
					} else {
						reqWriter
								.print("text: " + utf8Token.substring(6) + ",");
						break;
					}
				}
			}
			utf8Token = st.nextToken();
			if (!st.hasMoreTokens()) {
				break;
			}
		}
		return amfText;
	}

	public static int getMaxIndex(int indexHeaders, int indexDestination,
			int indexMessageId, int indexTimeToLive) {
		int maxIndex = Math.max(indexHeaders, indexDestination);
		maxIndex = Math.max(maxIndex, indexMessageId);
		maxIndex = Math.max(maxIndex, indexTimeToLive);
		return maxIndex;
	}

	/**
	 * The receive runs from requestStartTime + requestTime for time0, and only its part past
	 * latencyEndTime is added, so overlapping receives count once: with latencyEndTime 100, a
	 * receive from 80 to 130 adds 30 and moves the end to 130.
	 */
	public static void processReceive(ActionMetrics actionMetrics, int time0) {
		// update latency time
		int requestLatencyTime = time0;
		int requestLatencyStartTime = actionMetrics.requestStartTime
				+ actionMetrics.requestTime;
		int requestLatencyEndTime = requestLatencyStartTime
				+ requestLatencyTime;

		if (requestLatencyEndTime > actionMetrics.latencyEndTime) {
			if (requestLatencyStartTime < actionMetrics.latencyEndTime) {
				actionMetrics.latency += (requestLatencyEndTime - actionMetrics.latencyEndTime);
			} else if (requestLatencyStartTime >= actionMetrics.latencyEndTime) {
				actionMetrics.latency += requestLatencyTime;
			}
			if (actionMetrics.latencyStartTime < requestLatencyStartTime) {
				actionMetrics.latencyStartTime = requestLatencyStartTime;
			}
			if (actionMetrics.latencyEndTime < requestLatencyEndTime) {
				actionMetrics.latencyEndTime = requestLatencyEndTime;
			}
		}
	}

	/**
	 * Plots the phase from requestStartTime + requestTime for time0, then grows requestTime so
	 * that phases sit end to end; ssl keys are labelled with the signature and raise
	 * prevRequestEndTime for processBlocked.
	 */
	public static void writeChartData(String key, String requestId,
			String signature, PrintWriter chartDataWriter,
			ActionMetrics actionMetrics, int time0) {
		if (key.startsWith("ssl")) {
			Util.writeChartData(requestId, signature,
					actionMetrics.requestStartTime + actionMetrics.requestTime,
					time0, actionMetrics.numRequests, chartDataWriter);
			int currRequestEndTime = actionMetrics.requestStartTime
					+ actionMetrics.requestTime + time0;
			if (currRequestEndTime > actionMetrics.prevRequestEndTime) {
				actionMetrics.prevRequestEndTime = currRequestEndTime;
			}
		} else {
			Util.writeChartData(requestId, key,
					actionMetrics.requestStartTime + actionMetrics.requestTime,
					time0, actionMetrics.numRequests, chartDataWriter);
		}
		actionMetrics.requestTime += time0;
	}

	/**
	 * The wait is taken to end at requestStartTime + requestTime, so writeChartData must already
	 * have added it; with serverEndTime 200, a wait from 180 to 260 adds 60.
	 */
	public static void processWait(ActionMetrics actionMetrics, int time0) {
		// update server time
		actionMetrics.requestWaitTime = time0;

		int requestWaitStartTime = actionMetrics.requestStartTime
				+ actionMetrics.requestTime - actionMetrics.requestWaitTime;
		int requestWaitEndTime = requestWaitStartTime
				+ actionMetrics.requestWaitTime;

		// Only the part past serverEndTime is added, so overlapping waits are not counted twice.
		if (requestWaitEndTime > actionMetrics.serverEndTime) {
			if (requestWaitStartTime < actionMetrics.serverEndTime) {
				actionMetrics.serverTime += (requestWaitEndTime - actionMetrics.serverEndTime);
			} else if (requestWaitStartTime >= actionMetrics.serverEndTime) {
				actionMetrics.serverTime += actionMetrics.requestWaitTime;
			}
			if (actionMetrics.serverStartTime < requestWaitStartTime) {
				actionMetrics.serverStartTime = requestWaitStartTime;
			}
			if (actionMetrics.serverEndTime < requestWaitEndTime) {
				actionMetrics.serverEndTime = requestWaitEndTime;
			}
		}
	
	}

	/**
	 * Measures the request's current end from clickStartTime and keeps the largest: clickStartTime
	 * 1000, requestStartTime 1200 and requestTime 300 give 500.
	 */
	public static int processSSL(ActionMetrics actionMetrics, int time0,
			String requestId) {
		int currClickE2ETime = actionMetrics.requestStartTime
				- actionMetrics.clickStartTime + actionMetrics.requestTime;
		if (currClickE2ETime > actionMetrics.clickE2ETime) {
			actionMetrics.clickE2ETime = currClickE2ETime;
		}
		actionMetrics.requestWaitTime = time0;
		System.out.println("req # " + requestId + " currClickE2ETime = "
				+ currClickE2ETime + " clickE2ETime = "
				+ actionMetrics.clickE2ETime);
		return currClickE2ETime;
	}

	/**
	 * Each positive gap between the latest request end and this start is logged and written as a
	 * row, but only gaps of 500 or more are counted: end 1000 and start 1700 adds 700, while start
	 * 1300 is only written.
	 */
	public static void processBlocked(ActionMetrics actionMetrics,
			PrintWriter gapWriter) {
		int gapTime = 0;
		if (actionMetrics.prevRequestEndTime < actionMetrics.requestStartTime) {
			gapTime = actionMetrics.requestStartTime
					- actionMetrics.prevRequestEndTime;
			if (gapTime >= 500) {
				actionMetrics.numOfGaps += 1;
				actionMetrics.totalGapTime += gapTime;
			}
			System.out.println("gap time at request # "
					+ actionMetrics.numRequests + " = " + gapTime);
			gapWriter.println(actionMetrics.numRequests + ","
					+ actionMetrics.prevRequestEndTime + ","
					+ actionMetrics.requestStartTime + "," + gapTime + ","
					+ actionMetrics.totalGapTime);
		}
	}

	/**
	 * The first match wins in the order swf, amf, image, js, xml; image extensions match anywhere,
	 * the others need a following underscore, and everything else counts as other.
	 */
	public static void processBodySize(ActionData actionData, String requestId,
			int bodySize) {
		if (requestId.contains(".swf_")) {
			actionData.swfData += bodySize;
		} else if (requestId.contains("_amf_")) {
			actionData.amfData += bodySize;
		} else if (requestId.contains(".jpg") || requestId.contains(".gif")
				|| requestId.contains(".png")) {
			actionData.imageData += bodySize;
		} else if (requestId.contains(".js_")) {
			actionData.jsData += bodySize;
		} else if (requestId.contains(".xml_")) {
			actionData.xmlData += bodySize;
		} else {
			actionData.otherData += bodySize;
		}
	}

}
