package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 CodecInfo: a codec id such as "PCMU/8000/1". */
public class CodecInfo {
	private final String codecId;

	CodecInfo (String codecId) {
		this.codecId = codecId;
	}

	public String getCodecId () {
		return codecId;
	}
}
