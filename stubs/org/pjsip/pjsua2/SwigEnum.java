package org.pjsip.pjsua2;

/**
 * Stand-in for the pjsua2 library (native, not served by any registry): the common part of its
 * SWIG-style enum classes, a name and the pjsip numeric value.
 */
class SwigEnum {
	private final String name;
	private final int value;

	SwigEnum (String name, int value) {
		this.name = name;
		this.value = value;
	}

	public final int swigValue () {
		return value;
	}

	@Override
	public String toString () {
		return name;
	}
}
