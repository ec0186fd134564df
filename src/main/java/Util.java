/*
 * Helpers used by Harp2 to derive output names from the HAR file name, write the HTML page and
 * timeline script in pieces, parse ISO 8601 timestamps to epoch ms, and find request start times.
 * init must run first, because df and fmt start as null. The page is written in a fixed order:
 * writeHtmlStart, writeScriptStart, then row writes, writeScriptEnd and writeHtmlEnd. The script
 * leaves a JavaScript array open that only writeScriptEnd closes.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;

import org.codehaus.jackson.map.util.ISO8601DateFormat;

public class Util {

	public static ISO8601DateFormat df = null;
	public static DecimalFormat fmt = null;
	
	public static void init(){
		df = new ISO8601DateFormat();
		fmt = new DecimalFormat();
		// Caps printed numbers at two decimals, so 2.3456 prints as 2.35.
		fmt.setMaximumFractionDigits(2);
	}
	
	/**
	 * Creates only the last directory level; if it already exists, nothing is printed.
	 */
	public static void createDir(String dirName){
		File file = new File(dirName);
		if (!file.exists()) {
			if (file.mkdir()){
				System.out.println("Created directory " + dirName);
			} else {
				System.out.println("Directory - " + dirName + " - exists");
			}		    
		}
	}
		
	public static void  writeHtmlStart(PrintWriter writer){	
		writer.println("<!-- HTML 5 based charting with Google chart API -->");
		writer.println("<html> \n <head>");		
	}
	
	public static void writeScriptStart(PrintWriter writer, String chartName) {
		
		//ajax api
		String scriptLine1 = "<script type=\"text/javascript\" src=\"https://www.google.com/jsapi?autoload={'modules':[{'name':'visualization','version':'1','packages':['timeline']}]}\">\n" +
		        "</script>\n" +
		        "<script type=\"text/javascript\"> \n";
		
		//markup
		String scriptLine2 = "google.setOnLoadCallback(drawChart);\n\nfunction drawChart() {\n\nvar container = document.getElementById('" + chartName + "');\n" + 
				"var chart = new google.visualization.Timeline(container);\n" +  " var dataTable = new google.visualization.DataTable();\n";				
		// Four columns, matching the rows written by writeChartData: request id, key, start and
		// end.
		String scriptLine3 = " dataTable.addColumn({ type: 'string', id: 'request' });\n dataTable.addColumn({ type: 'string', id: 'req_start' });\n" +
				" dataTable.addColumn({ type: 'number', id: 'Start' });\n dataTable.addColumn({ type: 'number', id: 'End' });\n"
        		+ " dataTable.addRows([";
		
		writer.println(scriptLine1 + scriptLine2 + scriptLine3);		
	}
	
	public static void writeScriptEnd(PrintWriter writer) {
		String scriptEnd = "]);\n\t chart.draw(dataTable);\n} </script>";
		writer.println(scriptEnd);
	}
	
	public static void writeHtmlEnd(PrintWriter writer, String chartName) {
		
		// The div id must equal the chartName given to writeScriptStart, or the script finds no
		// container.
		String divNode = "<div id=\"" + chartName + "\" style=\"width: 1500px; height: 2000px;\"></div>";
		String endLine1 = "</head>";		
		String endLine2 = "  <body> ";				
		String endLine3 = "     <div id=\"chart_div\"></div>\n"
				+ "</body> \n </html> \n";	
		 writer.println(divNode + endLine1 + endLine2 + endLine3);
		
	}
	
	public static String getReqFileName(String fileName){
		// Drops three characters and adds "txt", so "site.har" becomes "reqs-site.txt"; the other
		// name helpers drop four, giving "site".
		return "reqs-" + fileName.substring(0, fileName.length() - 3) + "txt";
	}
	
	public static String getHtmlFileName(String fileName){
		return fileName.substring(0, fileName.length() - 4);
	}
	
	public static String getUrlFileName(String fileName){
		return "url-" + fileName.substring(0, fileName.length() - 4);
	}
	
	public  static String getAmfFileName(String fileName){
		return "amf-" + fileName.substring(0, fileName.length() - 4);
	}
	
	public static String getGapFileName(String fileName){
		return "gap-" + fileName.substring(0, fileName.length() - 4);
	}
	
	/**
	 * Returns 0 when the text does not parse, after printing the error.
	 */
	public static long convertTime(String iso8601) {
					
		long timestamp = 0;
	   
		try {
			Date d = df.parse(iso8601);
			timestamp = d.getTime();
				
		} catch (ParseException e1) {
			
			e1.printStackTrace();
		}
	    return timestamp;
		
	}

	/**
	 * Returns the trimmed line, null at end of file, or "" if the read fails.
	 */
	public static String getNextLine(BufferedReader reader) {
		String line = "";
		try {
			line = reader.readLine();
			if (line != null) {
				line = line.trim();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return line;
	}

	public static int processTime(String t) {
		int ts = 0;
		if (!t.startsWith("-1")){
			ts = Math.round(Float.parseFloat(t));
		} 
		return ts;

	}
	
	/**
	 * Moves the reader forward until it reaches a line containing startedDateTime. The value is
	 * taken from between the first space and the first comma; 0 when the file ends first.
	 */
	public static long getStartTime(String line, BufferedReader reader) {
		// skip ahead to the line holding startedDateTime; the value sits between the first space and the first comma
		while (line != null && !line.contains("startedDateTime")){
			line = getNextLine(reader);
		} 
		if (line == null) {
			return 0;
		}
		
		int index1 = line.indexOf(" ");
		int index2 = line.indexOf(",");
		return convertTime(line.substring(index1, index2).trim());
	}
	
	/**
	 * The comma is left out only for a blocked row of request 0, the row expected to open the
	 * array; every other row gets a leading comma so the list stays valid. A negative delta is
	 * clamped so that end is never before start.
	 */
	public static void writeChartData(String reqId, String key, int start, int delta, int numRequests, PrintWriter chartDataWriter) {
		
		if (numRequests > 0 || (numRequests == 0 && !key.contains("blocked") )) 
			{
			chartDataWriter.print(",");
		}
		
		if (delta < 0)
			delta = 0;
		chartDataWriter.print("[ '" + escapeJsString(reqId) + "', '" + escapeJsString(key) + "', "  +
				start + ", " + (start + delta) + "]\n");
	}

	private static String escapeJsString(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String getChartName(String fileName) {
		System.out.println("fileName = " + fileName);
		// The name must contain ".har"; everything before the first occurrence is kept.
		return fileName.substring(0, fileName.indexOf(".har"));
	}

}
