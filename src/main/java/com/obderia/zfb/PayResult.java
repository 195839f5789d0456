/*
 * Walks the reply part by part and keeps only the resultStatus and result values; other keys are
 * read past, and a getter returns null when its key never appears or the reply is null.
 */
package com.obderia.zfb;

/**
 * Reads the result string of an Alipay payment, e.g.
 * resultStatus={9000};memo={...};result={...}: each part is key={value}, parts are split by ";".
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		int pos = 0;
		while (pos < rawResult.length()) {
			int open = rawResult.indexOf("={", pos);
			if (open < 0) {
				break;
			}
			String key = rawResult.substring(pos, open);
			int end = rawResult.indexOf("};", open + 2);
			if (end < 0) {
				// The last part has no trailing semicolon, so its value ends at the final closing
				// brace.
				end = rawResult.lastIndexOf("}");
				if (end < open + 2) {
					break;
				}
			}
			String value = rawResult.substring(open + 2, end);
			if (key.equals("resultStatus")) {
				resultStatus = value;
			} else if (key.equals("result")) {
				result = value;
			}
			pos = end + 2;
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
