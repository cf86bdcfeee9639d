package com.evdavo.ezcnet;

/**
 * Context of a file alias: the node holding the file and the alias label.
 */
public class AliasRecord {
	public String nodeId = "";
	public String label = "";

	public AliasRecord(String nodeId, String label) {
		this.nodeId = nodeId == null ? "" : nodeId;
		this.label = label == null ? "" : label;
	}
}
