// Stand-in for the Umeng update SDK (com.umeng.update): the update description the check answers
// with; only the fields the app reads.
package com.umeng.update;

public class UpdateResponse {
	/** Download URL of the new apk. */
	public String path;
	/** MD5 of the new apk, lower-case hex. */
	public String new_md5;
	public String updateLog;
}
