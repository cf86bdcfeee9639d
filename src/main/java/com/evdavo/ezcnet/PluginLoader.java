/*
 * Resolves a plugin name to an ImportHandler instance. init picks the class name in this order:
 * the pluginfile code for the resolved name (ignored if it ends in .swf), the element's class
 * attribute or the literal classAttribute when there is no element, then the global default. An
 * empty result gives EzcDefaultProcessingClass. When loading fails, processor stays null and
 * getErrorCode returns the reportError code, which callers check before calling getProcessor.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.plugin.RemotePluginStore;

import org.jdom2.Element;

public class PluginLoader {
	private ImportHandler processor = null;
	private Element element = null;
	private XmlResponse context;
	private String className;
	private String name;
	private int errorCode = 0;

	public PluginLoader(XmlResponse context, String defaultClassName, String nameAttribute) {
		init(context, null, defaultClassName, nameAttribute, null);
	}
	
	public PluginLoader(XmlResponse context, Element aCall, String classAttribute, String nameAttribute, String globalDefaultClassName) {
		init(context, aCall, classAttribute, nameAttribute, globalDefaultClassName);
	}
	
	public void init(XmlResponse context, Element aCall, String classAttribute, String nameAttribute, String globalDefaultClassName) {
		this.element = aCall;
		this.name = nameAttribute;
		this.context = context;
		String resolvedName = resolveName();
		if ("".equals(resolvedName)) {
			className = null;
		}
		else {
			className = CodeCache.getCode(context, "pluginfile", resolvedName, true);
		}
		if ((className != null) && (className.endsWith(".swf"))) className = null;
		if ((className == null) || "".equals(className)) {
			if (aCall != null) {
				className = aCall.getAttributeValue(classAttribute);
			} else {
				className = classAttribute;
			}
		}
		if ((className == null) || "".equals(className)) {
			className = globalDefaultClassName;
			className = (className == null ? "" : className);
		}
		if ("".equals(className)) {
			processor = new EzcDefaultProcessingClass();
		} else {
			try {
				// The package prefix is removed, so "com.evdavo.plugins.Foo" becomes "Foo".
				className =className.replace("com.evdavo.plugins.", "");
				// A plugin uploaded as a .class file is kept in the plugin store with its serial
				String pluginSerialNumber = RemotePluginStore.getStoredVersion(className);
				if (pluginSerialNumber != null) {
		            ResourceClassLoader loader = new ResourceClassLoader();
		            String storedClassName = className + "_sn_" + pluginSerialNumber;
		            Class stored = loader.loadStoredClass(className, storedClassName);
		            Object plugin = stored.newInstance();
		            processor = (ImportHandler) plugin;
				}
				else {
					// A cached file version of 1 or more is appended, so version 2 gives
					// "Foo_sn_2"; names that already contain _sn_ are used as they are.
					if (className.indexOf("_sn_")<0) {
						// Load the new version is a stored plugin
						int existingVersion = PluginVersionCache.getFileVersion(context, className);
						if (existingVersion >= 1) {
							className += "_sn_" +existingVersion;
						}
					}
		            ClassLoader loader = ResourceClassLoader.getInstance(context);
		            Class PI = loader.loadClass(className);
		            Object plugin = PI.newInstance();
		            processor = (ImportHandler) plugin;
				}
			} catch (Throwable E) {
				// Any failure, including a class that is not an ImportHandler, is reported with
				// code -720.
				processor = null;
				errorCode = context.reportError(-720, "EzcPlugInManager:loadClass", "Class [" + className + "] not found");
			}
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * With an element, the name "tagname" returns the element's name and any other name reads the
	 * attribute of that name; without an element, the name itself is returned. For name "id" and
	 * <plugincommand id="x"/> the result is "x", and a missing value gives "".
	 */
	public String resolveName() {
		String resolvedName = null;
		if (element != null) {
			if("tagname".equals(name)) {
				resolvedName = element.getName();
			}
			else {
				resolvedName = element.getAttributeValue(name);
			}
		}
		else {
			resolvedName = name;
		}
		resolvedName = (resolvedName == null ? "" : resolvedName);
		return resolvedName;
	}

	public ImportHandler getProcessor() {
		return processor;
	}
	
	public Element getElement() {
		return element;
	}


}
