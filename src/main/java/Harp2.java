/*
 * Reads a HAR capture line by line and copies selected fields into a request text file. It then
 * reads that file back to build a timeline chart HTML page, a gap log, a URL log and an AMF log,
 * and prints an end-to-end summary. main runs extractFromHar, processHarData and summary in that
 * order. sliceRequestFile then splits the request file wherever two request start times are at
 * least clickInterval ms apart, and processClicks repeats processing and summary for each slice.
 * Every stage shares the static writers, the reader, actionMetrics and actionData, and the
 * requestId and signature built up for each request.
 */
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class Harp2 {
	
	public static BufferedReader reader = null;
	public static PrintWriter reqWriter = null;
	public static PrintWriter amfWriter = null;
	public static PrintWriter gapWriter = null;
	public static PrintWriter urlWriter = null;
	public static PrintWriter chartDataWriter = null;
	
	/**
	 * -1 means no limit, because processHarData stops early only when requestLimit is positive and
	 * the request count reaches it.
	 */
	public static int requestLimit = -1;
	/**
	 * Default 600000 ms; a second command-line argument replaces it.
	 */
	public static int clickInterval = 10*60*1000; //10 minutes in ms
	
	/**
	 * Rebuilt for each request line as "req_<n>", then extended with the method, URL type, body
	 * size and total time in the order those keys appear on the line.
	 */
	public static String requestId = ""; //request id in timeline chart
	/**
	 * Set from a Referer value, then extended with "/<text>", and passed with each chart row.
	 */
	public static String  signature = ""; // signature for data correlation
			
	public static ActionMetrics actionMetrics = null;
	public static ActionData actionData = null;
	
	/**
	 * onContentLoad and onLoad are captured from the page timings during extraction and echoed in
	 * the summary heading.
	 */
	public static String onContentLoad = "";
	public static String onLoad = "";
	public static String prevLine = "";
	
	public static void main(String[] args ) { 

		
		// args[0] is the HAR file name and must be given.
		String harFileName = args[0];
		System.out.println("harFileName = " + harFileName);
		
		if (args.length >= 2){
			//Click interval, generate a break if time lapse between 2 requests exceeds this value in ms
			clickInterval = Integer.parseInt(args[1]);
		}
		// The request limit is read only when exactly three arguments are given.
		if (args.length == 3){
			requestLimit = Integer.parseInt(args[2]);
		}
		
		// Both init calls must come first: processHarData and summary dereference actionMetrics
		// and actionData, and Util.convertTime and Util.fmt need Util.init.
		init();
		
		Util.init();
		
		// For "site.har" this creates directory "site" and returns "site".
		String dirName = createWriters(harFileName);
	
		// Passes the static reader, which is still null; extractFromHar opens its own reader.
		extractFromHar(harFileName, reader, amfWriter, reqWriter );
		
		// Replays the whole request file, e.g. "site/reqs-site.txt", into the chart and metrics.
		processHarData(dirName + "/" + Util.getReqFileName(harFileName));
		
		// summary closes the AMF, chart and gap writers; processClicks opens fresh ones for each
		// click.
		summary(harFileName);
		
		System.out.println("slicing request file: " +  Util.getReqFileName(harFileName));
		int totalClicks = sliceRequestFile(dirName + "/" + Util.getReqFileName(harFileName));
		System.out.println("total # of clicks: " + totalClicks);
		// A single click would just repeat the whole-file pass, so the per-click pass runs only
		// for two or more.
		if (totalClicks > 1) {
			processClicks(dirName, harFileName, totalClicks);
		}
	}
	
	/**
	 * The reader parameter is reassigned locally, so the static reader field is left unchanged.
	 * Each line is matched against quoted key names; the first matching branch wins, so a line
	 * holding several keys is handled only by the earliest test.
	 */
	public static void extractFromHar(String fileName, BufferedReader reader, PrintWriter amfWriter,
			PrintWriter reqWriter) {
		
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		}
		reader = new BufferedReader(fileReader);	
		// Starting with an empty line makes the first pass match nothing and just read the first
		// line.
		String line = "";
		// Counts startedDateTime lines; AMF entries are labelled with count minus 2.
		int count = 0; // request number
		
		do {
			try {
				
				if (line.contains("\"startedDateTime\"")) {
					
					HarUtil.extractStartedDateTime(line, reqWriter);
					count++;
				} else if (line.contains("\"onContentLoad\"")){
					onContentLoad = HarUtil.extractOnContentLoad(line, reqWriter);
				} else if (line.contains("\"onLoad\"")){
					onLoad = HarUtil.extractOnLoad(line, reqWriter);
				} else if (line.contains("\"comment\"")){
					// comments are skipped
				} else if (line.contains("\"_timeStamps\"")) {
					HarUtil.extract_timeStamps(reader);
				} else if (line.contains("\"time\"")) {
					HarUtil.extractTime(line, reqWriter);
				} else if (line.contains("\"request\"")){
					HarUtil.extractRequest(line, reader, reqWriter);
				} else if (line.contains("\"response\"")){
					HarUtil.extractResponse(line, reader, reqWriter);
				} else if (line.contains("\"timings\"")){
					HarUtil.extractTimings(line, reader, reqWriter);
				} else if (line.contains("\"connection\"")) {
					HarUtil.extractCommon(line, reqWriter);
				} else if (line.contains("\"pageref\"")) {
					HarUtil.extractPageref(line, reqWriter);
				} else if (line.contains("\"postData\"")) {
					// Reads ahead one trimmed line for the mimeType check; that line is not then
					// run through the branch tests.
					line = Util.getNextLine(reader);
					if (line.contains("mimeType") && line.contains("application/x-amf")) {
						//Convert AMF message to JSON - and get the remoteMethod
						String amfText = HarUtil.extractRemoteMethod(reader, reqWriter);
						amfWriter.println("request # " + (count - 2) + ": " + amfText);
					}
				}
				prevLine = line;
				line = reader.readLine();
				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		} while (line != null);
		
	   try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	   // Ends the request file with a blank line, which processHarData skips.
	   reqWriter.println();
	   reqWriter.close();
	}

	/**
	 * For each click i, resets the metrics, opens "_click_i" output files, replays
	 * "reqs-<name>_click_i.txt" and writes that click's summary.
	 */
	public static void processClicks(String dirName, String fileName, int totalClicks){
		
		for (int i =0; i < totalClicks; i++){
		
			System.out.println("process click # " + i);
			init();
			actionData.reset();
			
			//create new Writers every click
			try {
				amfWriter = new PrintWriter(dirName + "/" +Util.getAmfFileName(fileName) + "_click_" + i + ".txt");
				gapWriter = new PrintWriter(dirName + "/"+ Util.getGapFileName(fileName) + "_click_" + i  +".txt");
				chartDataWriter = new PrintWriter(dirName + "/"+ Util.getHtmlFileName(fileName) + "_click_"  + i +".html");
				
				Util.writeHtmlStart(chartDataWriter);
				Util.writeScriptStart(chartDataWriter, Util.getChartName(dirName + "/" + fileName));
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			// Strips ".txt" from "reqs-site.txt" and appends "_click_0.txt", giving the same name
			// that sliceRequestFile wrote.
			String requestFileName = Util.getReqFileName(fileName).substring(0, Util.getReqFileName(fileName).length() - 4)  + "_click_"  + i + ".txt";
			System.out.println("Processing request file: " + requestFileName);
			processHarData(dirName + "/" + requestFileName);
			
			// The label "site/site.har" gives chart name "site/site", the same id passed to
			// writeScriptStart above, so the div and script match.
			summary(dirName + "/" +fileName);
			
		}
	}

	public static void summary(String harFileName){
		//write summary to the chart and gap files and print it on screen
		int clientTime = actionMetrics.clickE2ETime - actionMetrics.serverTime;
		// The ratio is the larger time over the smaller, so it is at least 1 and printed as "1:2"
		// for 2000 and 1000. Float division by zero yields Infinity or NaN instead of throwing.
		float ratio = (float)actionMetrics.serverTime/clientTime;
		if (actionMetrics.serverTime < clientTime){
			ratio = (float)clientTime/actionMetrics.serverTime;
		}
		
		// Closes the rows array that writeScriptStart opened, before any summary markup.
		Util.writeScriptEnd(chartDataWriter);
		
		// The displayed client time also subtracts network latency: 2000 ms client with 300 ms
		// latency shows 1700 ms.
		chartDataWriter.println("<h3>" + harFileName + " e2eTime: " + actionMetrics.clickE2ETime + "ms" + " (" + escapeHtml(onContentLoad) + " " + escapeHtml(onLoad) + ") " + "clientTime = " + 
				(clientTime - actionMetrics.latency) + "ms serverTime = " + actionMetrics.serverTime + "ms ratio = 1:" + 
				Util.fmt.format(ratio) + " networkLatency = " + actionMetrics.latency + "ms" + 
				" <p>( # of requests = " + actionMetrics.numRequests + 
				" totalSize = " + actionMetrics.totalSize + 
				" totalConnections = " + HarUtil.getConnections(actionMetrics.connections) + 
				" swfData = " + actionData.swfData + " amfData = " + actionData.amfData + " jsData = " + actionData.jsData + 
				" xmlData = " + actionData.xmlData + " imageData = " + actionData.imageData + " otherData = " + actionData.otherData + ")" + "</h3>");

		// The chart page takes the gap percentage over clientTime before latency is removed, while
		// the gap file below takes it over the e2e time: 400 ms of gaps gives 20% of 2000 but
		// about 13.33% of 3000.
		chartDataWriter.println("<p>counting gaps of > 500 ms: numOfGaps = " + actionMetrics.numOfGaps + ". totalGapTime = " +actionMetrics.totalGapTime + " ms. " + "gap-to-totalClientTime(%) = " +
				Util.fmt.format(100 * ((double)actionMetrics.totalGapTime)/clientTime) + "%");
		
		Util.writeHtmlEnd(chartDataWriter, Util.getChartName(harFileName));
		
		amfWriter.flush();
		amfWriter.close();
		chartDataWriter.flush();
		chartDataWriter.close();
				
		gapWriter.println("numOfGaps = " + actionMetrics.numOfGaps + " totalGapTime = " + actionMetrics.totalGapTime +
				" gap to e2eTime ratio = " + Util.fmt.format(100 * ((double)actionMetrics.totalGapTime)/actionMetrics.clickE2ETime) + "%");
		gapWriter.close();

		
		System.out.println("\n"+ harFileName + " e2eTime: " + actionMetrics.clickE2ETime + "ms" + " (" + onContentLoad + " " + onLoad + ")\n" +
				"clientTime = " + (clientTime - actionMetrics.latency) + "ms serverTime = " + actionMetrics.serverTime + "ms ratio = 1:" + 
				Util.fmt.format(ratio) + " networkLatency = " + actionMetrics.latency + "ms " + "\n(# of requests = " + actionMetrics.numRequests + 
				" totalSize = " + actionMetrics.totalSize + 
				" totalConnections = " + HarUtil.getConnections(actionMetrics.connections) + 
				" swfData = " + actionData.swfData + " amfData = " + actionData.amfData + " jsData = " + actionData.jsData + 
				" xmlData = " + actionData.xmlData + " imageData = " + actionData.imageData + " otherData = " + actionData.otherData + ")");
		
		System.out.println("numOfGaps = " + actionMetrics.numOfGaps + " totalGapTime = " +actionMetrics.totalGapTime + "ms. " + "gap-to-totalClientTime (%) = " +
				Util.fmt.format(100 * ((double)actionMetrics.totalGapTime)/clientTime) + "%");
	}
	
	/**
	 * Replaces the five HTML-special characters with entities before the onLoad values go into the
	 * heading; null becomes the text "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Creates fresh metric and data holders, dropping all totals from the previous pass.
	 */
	public static void init() {
		actionMetrics = new ActionMetrics();
		actionMetrics.reset();
		actionData = new ActionData();
		actionData.reset();
		
	}
	//process the request file
		public static void processHarData(String fileName) {
			// The first request's start time, so every requestStartTime is an ms offset from it.
			long startTime = 0;
			FileReader fileReader = null;
			try {
				fileReader = new FileReader(fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			reader = new BufferedReader(fileReader);	
			String line = "";
			try {
				line = reader.readLine();
				System.out.println("read line: " + line);
				// A leading line containing onLoad is the page-timing header and is stepped over.
				// getStartTime may read ahead to find a startedDateTime line, and any lines it
				// reads are consumed.
				if (!line.contains("onLoad")){
					startTime = Util.getStartTime(line, reader);
				} else {
					line = reader.readLine();
					startTime = Util.getStartTime(line, reader);
				}
				
				do {
					// Blank lines, lines marked Ignore and lines holding a WebSocket URL are skipped
					// without changing the count.
					if ( line.trim().isEmpty() ||  line.contains("Ignore") || line.contains("wss://")){
						if (!line.trim().isEmpty()) {
							System.out.println("AlarmIssue line ignored at request: " + actionMetrics.numRequests);
							line = reader.readLine();
							continue;
						} else {
							line = reader.readLine();
							continue;
						}
						
					}
					
					// requestId restarts for each line; processKeyValuePair appends to it token by
					// token.
					requestId = "req_" + actionMetrics.numRequests;
					// Splits the line into comma-separated "key: value" tokens; tokens without a
					// space carry no value and are skipped.
					StringTokenizer st = new StringTokenizer(line, ",");
		
					System.out.println(actionMetrics.numRequests + ": " + line);
					

					
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						if ( token.contains(" ")){
							processKeyValuePair(token, startTime);
						}

					}
					line = reader.readLine();	//read next line
					// The count goes up for each request processed, so it is the number of the next one.
					actionMetrics.numRequests++;
					// Stops once the limit is reached.
					if ( requestLimit > 0 && actionMetrics.numRequests == requestLimit){
						break;
					}
					
				} while (line != null);
				
				//reset these variables so they can be reused for the next click
				actionMetrics.requestStartTime = 0;
				// Clears the per-request timing fields so a later pass does not start from stale
				// values.
				actionMetrics.requestTime = 0;
				actionMetrics.requestWaitTime = 0;
				actionMetrics.requestTotalTime = 0;
				actionMetrics.prevRequestEndTime = 0;
				reader.close();
			
			} catch (IOException e1) {
				
				e1.printStackTrace();
			}
		
			// urlWriter is closed after this pass.
			urlWriter.flush();
			urlWriter.close();
		}

	public static void processKeyValuePair(String token, long startTime) {

		int bodySize = 0;
		StringTokenizer st = new StringTokenizer(token, " ");
		String key = st.nextToken().replace(':', ' ').trim();
		String value = "NoSuchElements";
		if (st.hasMoreTokens()) {
			value = st.nextToken().trim();
			if (key.startsWith("method")) {
				requestId = requestId + "_" + value;
			} else if (key.startsWith("status")) {
				// status is not part of the request id
			} else if (key.startsWith("url")) {
					String decodedUrl = HarUtil.getDecodedUrl(value);
					//the url includes a lot of encoded text, not that useful
					urlWriter.println(requestId + ":" + decodedUrl);
					String type = HarUtil.getUrl(value);
					requestId = requestId + "_" + type;
			} else if (key.startsWith("startedDateTime")) {
			
				// Offset in ms from the first request; a request starting 1500 ms later gets 1500.
				// The first request also fixes clickStartTime.
				actionMetrics.requestStartTime = (int) (Util.convertTime(value) - startTime);
				if ( actionMetrics.numRequests == 0){
					actionMetrics.clickStartTime = actionMetrics.requestStartTime;
				}
			} else if (key.startsWith("Referer")){
				signature = value;
			} else if (key.startsWith("text")) {
				// A text value seen without a Referer is appended to the previous signature.
				signature = signature + "/" + value; // a pair of Referer/text
			} else if (key.contains("bodySize")	) {
				// The absolute value makes a body size of -1 count as 1 byte.
				bodySize = Math.abs(Integer.parseInt(value));
				requestId = requestId + "_" + bodySize + "bytes";

				actionMetrics.totalSize += bodySize;
				HarUtil.processBodySize(actionData, requestId, bodySize);
			} else if (key.startsWith("blocked") || key.startsWith("dns") || key.equals("connect") || key.startsWith("send") ||
					key.startsWith("wait") || key.startsWith("receive") || key.startsWith("ssl") || key.startsWith("time")){		
				processTimings(key, value);
				if (key.startsWith("receive") && !token.contains(",")) { //token indicates this is the last key-value pair
					reqWriter.print("ssl: -1");
				}
				
			} else if (key.startsWith("connection")) {
				
				// The connection ids are kept as a space-separated list; a whole-id match
				// prevents duplicates.
				if (!(" " + actionMetrics.connections).contains(" " + value + " ")) {
					// Example: with "12 34 " stored, value "3" is not found as " 3 ", so it is
					// appended.
					actionMetrics.connections += value + " ";
				}
			}
		}
		else {
			
			System.out.println("no value for key " +key);
		}
	}
	
	//process Timings section
	public static void processTimings(String key, String value){
		
		int time0 = Util.processTime(value.trim());
							
		if (key.startsWith("receive")){
			HarUtil.processReceive(actionMetrics, time0);
		}
		
		if (key.startsWith("time")) {
			actionMetrics.requestTotalTime = time0;
			actionMetrics.requestTime = 0;  // reset
			requestId = requestId + "_" + time0 + "ms";
		} else {
			HarUtil.writeChartData(key, requestId, signature, chartDataWriter
					, actionMetrics, time0);
		}
		if (key.startsWith("wait")){
			HarUtil.processWait(actionMetrics, time0);		
		}
		
		if (key.startsWith("ssl")) {	
			HarUtil.processSSL(actionMetrics, time0, requestId);
		}
		
		// Blocked time is not counted for request 0.
		if (key.startsWith("blocked") && actionMetrics.numRequests > 0) {
			HarUtil.processBlocked(actionMetrics, gapWriter);			
		}
	}	
	
	/**
	 * Copies the request file into numbered click files, starting a new file when a request starts
	 * at least clickInterval ms after the one before. The onLoad header line, or an empty line if
	 * there is none, opens each file. Returns the number of files written.
	 */
	public static int sliceRequestFile(String reqFileName){
		long currentStartTime = 0;
		long prevStartTime = 0;
		int totalClicks = 0;
		FileReader fileReader = null;
		String startLine = "";
		try {
			fileReader = new FileReader(reqFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		reader = new BufferedReader(fileReader);
		String line = "";
		
		try {
			line = reader.readLine();
			System.out.println("start line: " + line);
			if (!line.contains("onLoad")){
				currentStartTime = Util.getStartTime(line, reader);
			} else {
				startLine = line;
				line = reader.readLine();
				currentStartTime = Util.getStartTime(line, reader);
			}

			prevStartTime = currentStartTime;
			String outFilePrefix = reqFileName.substring(0, reqFileName.length() - 4);
			createWriter(outFilePrefix + "_click_" + totalClicks + ".txt");
			reqWriter.println(startLine);
			
			do {
				// Skipped lines are not copied, and they leave prevStartTime unchanged.
				if ( line.isEmpty() ||  line.contains("Ignore") || line.contains("wss://")){		
					System.out.println("AlarmIssue line ignored");
										
				} else {
					currentStartTime = Util.getStartTime(line, reader);
					// On the first request this compares the line with itself, giving 0. Example:
					// with a 600000 ms interval, a request 700000 ms after the previous one starts
					// file "_click_1".
					int diff = (int)(currentStartTime - prevStartTime);
					
					if (diff >= clickInterval) {
						reqWriter.close();
						totalClicks++;
						createWriter(outFilePrefix + "_click_" + totalClicks + ".txt");
						reqWriter.println(startLine);
						reqWriter.println(line);
					} else {
						reqWriter.println(line);
					}
				}
				
				prevStartTime = currentStartTime;
				line = reader.readLine();

			} while(line != null);
			reader.close();
			
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		
		
		// totalClicks counted breaks; adding one gives the file count, so two breaks give files
		// click_0 to click_2.
		totalClicks ++;
		System.out.println("total clicks: " + totalClicks);
		if (reqWriter != null)
		   reqWriter.close();
		return totalClicks;
	}
	
	/**
	 * Replaces the shared reqWriter; if the file cannot be opened, reqWriter keeps its previous
	 * writer.
	 */
	public static void createWriter(String fileName) {
			try {
				reqWriter = new PrintWriter(fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}	
	
	}
	/**
	 * For "site.har" this opens site/reqs-site.txt, site/amf-site.txt, site/gap-site.txt,
	 * site/url-site.txt and site/site.html. A failure to open any of them exits.
	 */
	public static String createWriters(String fileName){
		String dirName = Util.getChartName(fileName);
		Util.createDir(dirName);
			
		String reqFileName = dirName + "/" + Util.getReqFileName(fileName);
		String htmlFileName = dirName + "/" + Util.getHtmlFileName(fileName);
		String amfFileName = dirName + "/" + Util.getAmfFileName(fileName);
		String gapFileName = dirName + "/" + Util.getGapFileName(fileName);
		String urlFileName = dirName + "/" + Util.getUrlFileName(fileName);
		try {
			
			reqWriter = new PrintWriter( reqFileName);
			amfWriter = new PrintWriter( amfFileName + ".txt");
			
			gapWriter = new PrintWriter( gapFileName + ".txt");
			urlWriter = new PrintWriter( urlFileName + ".txt");
			
			chartDataWriter = new PrintWriter( htmlFileName + ".html");
			
			Util.writeHtmlStart(chartDataWriter);
			// The chart name "site" must match the div id that writeHtmlEnd later writes.
			Util.writeScriptStart(chartDataWriter, dirName);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		}
		return dirName;
		
	}
}
