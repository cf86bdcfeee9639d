/*
 * Contract for pluggable import handlers, covering report output, item and element processing,
 * record import, applying changes, access checks, configuration and lifecycle. ImportEngine
 * obtains one handler per desk through a PluginLoader, keeps it across passes while its class
 * stays the same, and calls init on it on every pass.
 */
package com.evdavo.ezcnet;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Element;

public interface ImportHandler {
	/**
	 * Takes the full listing state (filter chain, date selection, total record count, full-text
	 * search, sort field and order) and writes to the given PrintWriter instead of returning text.
	 */
	public abstract void writeReport(String title, PrintWriter out, String destServerUrl, UserCredentials userC, String path, XmlResponse xmlResponse, Boolean includeData, FilterChain2 filterChain2, String dateSelect, int totalRecords, String fullTextSearch, String sortField, String sortOrder, Boolean ascendingOrder, boolean modulePublic);
	/**
	 * Paged form of writeReport, with a captured filter chain, a per-page event limit and a flag
	 * for older events.
	 */
	public abstract void writeReportPage(String title, PrintWriter out, String destServerUrl, UserCredentials userC, String path, XmlResponse xmlResponse, FilterChain2 capturedChain, String dateSelect , int maxEventsPerPaget, boolean includeOlderEvents);
	public abstract int processItem(XmlResponse xmlResponse, Concern concern, String concernOptions, String lockIndex );
	public abstract void processElement(XmlResponse xmlResponse, Element fillConcernEl, UserCredentials userC, String path);
	public abstract void configure(XmlResponse xmlResponse, Map configProps);
	public abstract void shutdown();
	/**
	 * Returns a boxed Boolean rather than a primitive, so callers must allow for null.
	 */
	public abstract Boolean isAllowed(XmlResponse xmlResponse, Concern concern, RoleVisibility roleFilters);
	public abstract Element buildElement(XmlResponse xmlResponse, UserCredentials userC, String path, boolean showHistory, boolean showComment );
	public abstract void init(XmlResponse xmlResponse);
	/**
	 * Receives both the parsed XML request and the raw servlet request and response.
	 */
	public abstract int handleRequest(XmlResponse xmlResponse, Element request, String userId, HttpServletRequest req, HttpServletResponse rsp);
	public abstract void applyChanges(DocumentAccess toDoc, Element parsedUpdate, Element processLabel, Boolean writeReport, Boolean partialUpdate, String opRef);
	public abstract int importRecord(XmlResponse xmlResponse, String lockIndex, Element importedData);
	public abstract int checkPermission(DocumentAccess docAccess, String lockIndex, String userId);
	public abstract String describeAccess(DocumentAccess docAccess, String lockIndex, String userId);


}
