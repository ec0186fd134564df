/**
 * Byte totals per content category, added to by HarUtil.processBodySize and zeroed together by
 * reset.
 */
public class ActionData {

	public int swfData = 0;
	public int amfData = 0;
	public int imageData = 0;
	public int xmlData = 0;
	public int jsData = 0;
	public int otherData = 0;

	// reset all fields
	public void reset() {
		swfData = 0;
		amfData = 0;
		imageData = 0;
		xmlData = 0;
		jsData = 0;
		otherData = 0;
	}

}
