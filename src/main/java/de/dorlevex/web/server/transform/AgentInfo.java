/*
 * Derives browser flags from case-sensitive substring tests on a user-agent string against
 * lowercase patterns, so "MSIE 6" would not match. A null agent leaves every flag false.
 */
package de.dorlevex.web.server.transform;

public class AgentInfo {

	private boolean isIE6;
	private boolean isIE7;
	private boolean isIE9;
	private boolean isFF;
	private boolean compabilityMode;
	private boolean isTouchPad;

	public AgentInfo(String agent) {
		if (agent != null) {
			isIE6 = agent.contains("msie 6");		
			isIE7 = agent.contains("msie 7");
			isIE9 = agent.contains("msie 9");
			compabilityMode = agent.contains("trident");
			isFF = agent.contains("firefox");
			isTouchPad = agent.contains("ipad");
		}
	}
	
	public boolean isIE6() {
		return isIE6;
	}
	
	public boolean isIE7() {
		return isIE7;
	}

	public boolean isIE9() {
		return isIE9;
	}

	public boolean isIE() {
		// Only versions 6, 7 and 9 count, so "msie 8" gives false, and the trident flag is not
		// included.
		return isIE6 || isIE7 || isIE9;
	}
	
	public boolean isCompabilityMode() {
		return compabilityMode;
	}

	public boolean isFF() {
		return isFF;
	}
	
	public boolean isTouchPad() {
		return isTouchPad;
	}
	
}
