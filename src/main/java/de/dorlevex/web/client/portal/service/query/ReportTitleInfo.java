package de.dorlevex.web.client.portal.service.query;

import java.io.Serializable;

/**
 * Implements only java.io.Serializable; GWT RPC accepts this through its serialization policy.
 */
public class ReportTitleInfo implements Serializable {
	public String title;
	public int titleWidth;
	public int titleHeight;
}
