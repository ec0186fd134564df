/**
 * Mutable timing, size and gap accumulators for one action, updated in place by the HarUtil
 * process methods and writeChartData; requestStartTime plus the running requestTime marks where
 * the current request's next phase begins.
 */
public class ActionMetrics {	
	public int numRequests = 0;
	public int totalSize = 0;
	public String connections = "";
	public int requestWaitTime = 0;
	public int requestStartTime = 0;
	public int requestTotalTime = 0;
	public int requestTime = 0;
	public int clickE2ETime = 0;
	public int clickStartTime = 0;
	public int serverStartTime = 0;
	public int serverEndTime = 0;	
	public int serverTime = 0;
	/**
	 * Latest phase end seen for an ssl key; processBlocked measures idle gaps from it.
	 */
	public int prevRequestEndTime = 0;
	public int numOfGaps = 0;
	public int totalGapTime = 0;
	public int latencyStartTime = 0;
	public int latencyEndTime = 0;
	public int latency = 0;
	
	// reset all fields
	public void reset () {
		numRequests = 0;
		totalSize = 0;
		connections = "";
		requestWaitTime = 0;
		requestStartTime = 0;
		requestTotalTime = 0;
		requestTime = 0;
		clickE2ETime = 0;
		clickStartTime = 0;
		serverStartTime = 0;
		serverEndTime = 0;	
		serverTime = 0;
		prevRequestEndTime = 0;
		numOfGaps = 0;
		totalGapTime = 0;
		latencyStartTime = 0;
		latencyEndTime = 0;
		latency = 0;
	}

}
