/*
 * Runs an XML command element through a plugin handler that is resolved from the element or from a
 * command name. The static processCommand builds a PluginLoader for each call. The instance path
 * needs initProcessor or initProcessorFrom first, because runCommand uses the loader and context
 * they store. Failures come back as negative codes: -720 by default, -999 when an exception is
 * caught.
 */
package com.evdavo.ezcnet;

import org.jdom2.Element;

/**
 * Processor Class
 */
public class CommandProcessor 
{
	private String commandName = "";
	private PluginLoader processor = null;
	private XmlResponse context = null;

/**
 * from a command tag, detect and execute a command
 * create a PluginLoader class and use that class to execute the command 
 */
	public static int processCommand(XmlResponse inpContext, Element aCall)
	{
		int returnCode = -720;
		try {
			PluginLoader processor = null;

			String aCommandName = aCall.getName();
			String processorName = "";

			// For generic commands, the id attribute names the command
			if ("plugincommand".equals(aCommandName)) {
				aCommandName = "id";
				String commandResolvedName = aCall.getAttributeValue("id");
				String cond = (commandResolvedName == null ? "" : commandResolvedName);
				if ("".equals(cond)) {
					return inpContext.reportError(-730, "plugincommandprocessor", "no command specified, missing id attribute when using <plugincommand/> tag");
				}
			}
			else {
				aCommandName = "tagname";
			}
			
			String cond = aCall.getAttributeValue("class");
			processorName = (cond == null ? "" : cond);
			
			// Scan command class to process
			processor = new PluginLoader(inpContext, aCall, "class", aCommandName, "EzcUtilityCommands");

			// When the loader reports an error, its code is not passed on: the method returns the
			// initial -720.
			if (processor.getErrorCode() == 0) {
				returnCode = processor.getProcessor().importRecord(inpContext, processor.resolveName(), aCall);
			}
		} catch (Throwable E) {
			inpContext.logError(E);
			returnCode = inpContext.reportError(-999, "plugincommandprocessor", "error processing command " + aCall.toString());
		}
		return returnCode;
}

	public int initProcessor(XmlResponse inpContext, String commandClassName) 
	{
		return initProcessorFrom(inpContext, commandClassName, "EzcUtilityCommands");
	}
	
	public int initProcessorFrom(XmlResponse inpContext, String commandClassName, String defaultClass) 
	{
		int returnCode = -720;
		this.context = inpContext;
		try {
			// With no element, the name resolves to commandClassName itself, and defaultClass is
			// used when no pluginfile code exists for that name.
			processor = new PluginLoader(inpContext, defaultClass, commandClassName);
			returnCode = processor.getErrorCode();
		} catch (Throwable E) {
			inpContext.logError(E);
			returnCode = -999;
		}
		return returnCode;
	}



	public int runCommand(Element aCall)
	{
		// This throws if neither init method ran, because processor is still null.
		if (processor.getErrorCode() != 0) return processor.getErrorCode();
		return processor.getProcessor().importRecord(this.context, processor.resolveName(), aCall);
	}

}
