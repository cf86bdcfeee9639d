/*
 * Composite key of a stored mail made of node, mail, batch and content ids, each defaulting to an
 * empty string. The setters turn null into "", and equals and hashCode both cover all four fields,
 * so two keys match only when every id matches and instances can serve as hash keys.
 */
package com.evdavo.ezcnet.concern;

import java.io.Serializable;

public class MailKeys implements Serializable{
	
	public String nodeId = "";
	public String mailId = "";
	public String batchId = "";
	public String contentId = "";
	
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId == null ? "" : nodeId;
	}
	public String getMailId() {
		return mailId;
	}
	public void setMailId(String mailId) {
		this.mailId = mailId == null ? "" : mailId;
	}
	
	/**
	 * batchId and contentId have setters but no getters; readers use the public fields.
	 */
	public void setBatchId(String batchId) {
		this.batchId = batchId == null ? "" : batchId;
	}
	
	public void setContentId(String contentId) {
		this.contentId = contentId == null ? "" : contentId;
	}
	
	@Override
	public int hashCode() {
		// Combines mailId, nodeId, batchId and contentId in that order with the multiplier 31; a
		// null field, possible when a public field is assigned directly, counts as 0.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mailId == null) ? 0 : mailId.hashCode());
		result = prime * result
				+ ((nodeId == null) ? 0 : nodeId.hashCode());
		result = prime * result
			+ ((batchId == null) ? 0 : batchId.hashCode());
		result = prime * result
			+ ((contentId == null) ? 0 : contentId.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Any subclass instance passes this check and is compared on the four ids alone.
		if (!(obj instanceof MailKeys))
			return false;
		MailKeys other = (MailKeys) obj;
		if (mailId == null) {
			if (other.mailId != null)
				return false;
		} else if (!mailId.equals(other.mailId))
			return false;
		if (nodeId == null) {
			if (other.nodeId != null)
				return false;
		} else if (!nodeId.equals(other.nodeId))
			return false;
		if (batchId == null) {
			if (other.batchId != null)
				return false;
		} else if (!batchId.equals(other.batchId))
			return false;
		if (contentId == null) {
			if (other.contentId != null)
				return false;
		} else if (!contentId.equals(other.contentId))
			return false;
		return true;
	}
	

}
