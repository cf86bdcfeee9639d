/*
 * Writes an admin-requested export to a new file named "export-<id>.ezc" in the EXPORT folder
 * under the configured base directory. runExport must run first: it opens the writer field, then
 * sends each requested step to exportElement, which calls exportConfig or exportResources, and
 * both append to that same writer. The file ends up as a run of separate XML documents
 * (userconfig, configcode, resource) rather than one rooted tree. After writing, runExport can
 * move the file, add a download link to the response and write an MD5 file next to it. If anything
 * throws, it closes the streams and deletes the partial file.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.config.ConfigCodeManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import javax.servlet.ServletException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

// ***********************************************************
// Exports configuration data to XML stream
// ***********************************************************
public class EzcExporter {
    /**
     * The caller's response context, used for the concern id, logging, warnings and the status
     * code.
     */
    private XmlResponse context = null; // user context
    private String pathSeparator = ".";
    private String baseDir = ""; // from ezcdir config code
    private String exportPath = ""; // =basedir//EXPORT
    private String importPath = ""; // =basedir//IMPORT

    /**
     * The generated id, used in both the file name and the download link, so the servlet can find
     * the file again.
     */
    private String exportId = ""; // Export id
    private String sessionTag = "";
    private String sessionNote = "";

    private File exportDir = null;
    private File importDir = null;

    /**
     * Points at the moved file after a successful "moveresult", so the MD5 is computed from the
     * file at its final place.
     */
    private File exportFile = null;
    private String exportFilePath = "";

    // Write session
    private Writer writer = null;

    private Element rootElement = null;
    /**
     * Kept as a field so the catch block in runExport can close it even when the writer was never
     * created.
     */
    private OutputStream outputStream;
    /**
     * Set by exportConfig and read by exportElement right afterwards; it is the only way a config
     * failure reaches the return code.
     */
    private boolean configFailed = false;
    private File tempFile = null;

    public EzcExporter(final XmlResponse context) {
        this.context = context;
    }

    // *****************************************************
    // Exports the config and resources described by the
    // given element to a new export file
    // ******************************************************
    public int runExport(final Element exportRoot, final UserCredentials c) {
        // ret starts at -999, so an exception thrown before any step runs reports -999.
        rootElement = exportRoot;
        int ret = -999;
        // Becomes true only once this call has chosen its own file name, so the catch never
        // deletes a file that another export owns.
        Boolean fileBuilt = false;
        long startPos = 0;

        // Non-admins get -500 straight away, and the context status is left unchanged.
        if (!c.isAdmin()) {
            return -500;
        }

        try {

            baseDir = null;

            // The base directory comes from the autodeploy setting of the current concern.
            baseDir = ConfigCode.getAutodeployBase(context.getConcernId());

            if ((baseDir == null) || ("".equals(baseDir))) {
                context.getLog().println("Missing BASEDIR (configcode ezcdir has not been configured)");
                return context.setStatus(-754);
            }

            if ((baseDir == null) || ("".equals(baseDir))) {
                throw new ServletException("File Not Found");
            }

            // The name is joined with no separator, so the base must end with one. For example,
            // "/data/ezc/" gives "/data/ezc/EXPORT".
            exportPath = baseDir + "EXPORT";
            exportDir = new File(exportPath);
            // The folder is created if it is missing. If it still cannot be created, the status
            // becomes -755.
            if ((!exportDir.exists()) && (!exportDir.mkdirs())) {
                return context.setStatus(-755);
            }
            exportPath = EzcUtils.addTrailingSlash(exportPath);

            importPath = baseDir + "IMPORT";
            importPath = EzcUtils.addTrailingSlash(importPath);

            // Generate export id
            exportId = ConcernProcessor.generateId();

            // With id X this gives ".../EXPORT/export-X.ezc".
            exportFilePath = exportPath + "export-" + exportId + ".ezc";
            exportFile = new File(exportFilePath);

            // Set before the stream opens, so a failure while opening still leads to a deletion
            // attempt.
            fileBuilt = true;

            outputStream = new FileOutputStream(exportFile);
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

            // Find out first if this is a real export file or a post export level one
            if ("export".equalsIgnoreCase(exportRoot.getName())) {
                // A root named "export" (in any case) is a container whose children run in order,
                // stopping at the first nonzero result. Any other root is treated as a single
                // step.
                for (final Element child : exportRoot.getChildren()) {
                    ret = exportElement(child);
                    if (ret != 0) {
                        break;
                    }
                }
            } else {
                ret = exportElement(exportRoot);
            }
            // The writer is flushed and closed before the move and the MD5, so both see the
            // complete content.
            writer.flush();
            writer.close();

            // If the export file has to be moved
            final String moveToFullPath = exportRoot.getAttributeValue("moveresult");
            // "moveresult" is a full target path. If the move fails, a warning is logged and the
            // export stays where it was.
            if ((moveToFullPath != null) && !("".equals(moveToFullPath))) {
                final File currentExport = new File(moveToFullPath);
                if (!FileUtils.moveFile(exportFile, currentExport)) {
                    Log.logWithWriter(context.getConcernId(), "EzcExportServices: Unable to move the result file "
                            + exportFile.getAbsolutePath() + " to " + currentExport.getAbsolutePath(), 1,
                            null);
                } else {
                    exportFile = currentExport;
                    exportFilePath = currentExport.getAbsolutePath();
                }
            }

            // The status is set even when ret is nonzero, and the link and MD5 steps below still
            // run.
            context.setStatus(ret);

            // Create download links for the export file
            if (!"1".equals(exportRoot.getAttributeValue("silent"))) {
                // Unless silent="1", the response gets a URL built from the concern id and export
                // id, not from any moved path.
                Element jsgen = new Element("gotourl");
                jsgen.setText("EzcExportDownloadServlet?nodeid=" + context.getConcernId() + "&id=" + exportId);
                context.beginResponse().addContent(jsgen);
            }

            // The ".md5" file always goes in the EXPORT folder under the export id, even after the
            // export has been moved elsewhere.
            if ("1".equals(exportRoot.getAttributeValue("generatemd5"))) {
                final String newMD5FilePath = exportPath + "export-" + exportId + ".md5";
                final File newMD5File = new File(newMD5FilePath);
                FileUtils.writeText(EzcUtils.md5FileHex(exportFile), newMD5File);
            }

            return ret;
        } catch (final Throwable e) {
            // Closes the writer and then the stream, each guarded on its own, so a close failure
            // never stops the partial file from being deleted.
            Log.logExceptionFor(e, context.getConcernId());
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (final Throwable e2) {
                e2.printStackTrace();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (final Throwable e3) {
                e3.printStackTrace();
            }
            // Deletes whatever exportFilePath names at this point, which is the moved path if the
            // exception came after the move.
            if (fileBuilt && (exportFilePath != null) && !("".equals(exportFilePath))) {
                try {
                    new File(exportFilePath).delete();
                } catch (final Throwable e1) {
                    e1.printStackTrace();
                }
            }
            // An exception never reports success: ret 0 becomes -999, while an earlier error such
            // as -730 is kept.
            return context.setStatus(ret == 0 ? -999 : ret);
        } finally {
            // tempFile is removed on every exit path whenever it has been set.
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * Steps are matched by name, ignoring case. "exportconfig" fails with -999 through the
     * configFailed flag. "exportresources" writes the RESOURCES and then the JASPER folder and
     * always returns 0. Any other name gives -730.
     */
    private int exportElement(final Element ele) {
        int ret = 0;
        String name = ele.getName();

        if ("exportconfig".equalsIgnoreCase(name)) {
            // The flag is cleared before each config step because the field outlives earlier
            // steps.
            configFailed = false;
            exportConfig(ele);
            if (configFailed) {
                ret = -999;
            }
        } else if ("exportresources".equalsIgnoreCase(name)) {
            exportResources(ele, "RESOURCES");
            exportResources(ele, "JASPER");
        } else {
            ret = -730;
        }
        return ret;
    }

    /**
     * Writes each readable, non-hidden regular file in base+subpath as a standalone <resource
     * filename="..."> document with Base64 content. A missing base directory only adds a warning,
     * and a missing folder is skipped silently.
     */
    private void exportResources(final Element exportDesc, final String subpath) {
        final XMLOutputter outputter = new XMLOutputter();

        try {
            // The base directory is read again from config rather than taken from runExport's
            // field.
            final String ezcfolders = ConfigCode.getAutodeployBase(context.getConcernId());
            if (ezcfolders == null || "".equals(ezcfolders)) {
                context.addWarning(0, "extractFileResorces: ezcdir has not been defined");
                return;
            }
            final String resourcesPath = ezcfolders + subpath;
            final File resourcesDir = new File(resourcesPath);
            if (!resourcesDir.exists()) {
                return; // No resources to extract
            }

            try {
                final String[] names = resourcesDir.list();
                for (int i = 0; i < names.length; i++) {
                    final String currentName = names[i];
                    final File currentFile = new File(resourcesDir, currentName);
                    // Skips subfolders, unreadable files and names starting with ".".
                    if (currentFile.exists() && currentFile.isFile() && currentFile.canRead()
                            && !currentFile.getName().startsWith(".")) {
                        final byte[] fileBytes = FileUtils.readFileBytes(currentFile);

                        final String decodedName = currentFile.getName();

                        final Element currentResource = new Element("resource");
                        currentResource.setAttribute("filename", decodedName);

                        // The file bytes are carried as Base64 text, so binary resources fit
                        // inside XML.
                        final String encodedText = Base64Codec.encodeWrapped(fileBytes, 10);
                        currentResource.setText(encodedText);

                        // Write element to stream
                        final Document currentDoc = new Document();
                        // Each resource becomes its own Document, so the outputter writes it as a
                        // complete standalone fragment.
                        currentDoc.setRootElement(currentResource);
                        outputter.output(currentDoc, writer);
                    }
                }
            } catch (final Throwable err) {
                // A failure while reading or writing a file ends the loop, leaving the resources
                // already written in the file while the step still returns 0.
                Log.logExceptionFor(err, context.getConcernId());
            }
        } catch (final Throwable e) {
            context.logError(e);
        }

    }

    /**
     * Writes the botconfig element first, inside <userconfig>. If that fails, the status becomes
     * -999, configFailed is set and no codes are written. After that, every key of every config
     * type listed for the context is loaded from "codes" and written as a <configcode> document.
     */
    private void exportConfig(final Element exportDesc) {

        final XMLOutputter outputter = new XMLOutputter();

        try {
            final Element userConfig = new Element("userconfig");
            final Document currentDoc = new Document();
            currentDoc.setRootElement(userConfig);
            // Appending the element to userConfig here gives it a parent, so it must not already
            // be attached elsewhere.
            userConfig.addContent(ConfigCode.getElementOrDefault(context.getConcernId(), "botconfig", "botconfig", "botconfig"));
            outputter.output(currentDoc, writer);
        } catch (final Throwable e) {
            context.logError(e);
            context.setStatus(-999);
            configFailed = true;
            return;
        }

        try {
            final String[] types = ConfigCodeManager.getInstance().listConfigTypes(context);
            if (types != null) {
                for (int i = 0; i < types.length; i++) {
                    final String[] keys = ConfigCodeManager.getInstance().listKeys(context, types[i]);
                    if (keys != null) {
                        for (int j = 0; j < keys.length; j++) {
                            // Codes that load as null are skipped without any log entry.
                            final ConfigCode cfgCode = ConfigCodeManager.getInstance().loadSystemConfig(context, "codes",
                                    types[i], keys[j], Boolean.valueOf(false));
                            if (cfgCode != null) {
                                final Document currentDoc = new Document();
                                final Element configCode = new Element("configcode");
                                currentDoc.setRootElement(configCode);
                                // The key parts second, third and fourth become the type, id and
                                // key attributes, which lets the record be rebuilt on import.
                                configCode.setAttribute("type", cfgCode.getKey().second);
                                configCode.setAttribute("id", cfgCode.getKey().third);
                                configCode.setAttribute("key", cfgCode.getKey().fourth);
                                configCode.setAttribute("name", cfgCode.name);
                                configCode.setAttribute("comment", cfgCode.comment);
                                configCode.setAttribute("owner", cfgCode.owner);
                                configCode.setAttribute("visible", cfgCode.visible);
                                configCode.setAttribute("validityts", cfgCode.validityTs);
                                Document subXmlDoc = null;
                                // The stored text is tried as XML. Text that does not parse is
                                // kept as plain text content further down.
                                final StringReader strReader = new StringReader(cfgCode.xmlText);
                                try {
                                    subXmlDoc = XmlParser.parse(strReader);
                                } catch (final Throwable e) {
                                    // Just keep value as String
                                }
                                if (subXmlDoc != null) {
                                    // We have a valid XML subfragment
                                    final Element xmlElt = subXmlDoc.getRootElement();
                                    // The parsed root is cloned because JDOM lets an element have
                                    // only one parent, and it still belongs to subXmlDoc.
                                    final Element xmlClone = (Element) xmlElt.clone();
                                    configCode.addContent(xmlClone);
                                } else {
                                    configCode.setText(cfgCode.xmlText);
                                }
                                outputter.output(currentDoc, writer);
                            }
                        }
                    }
                }
            }
        } catch (final Throwable e) {
            // Errors while listing or writing codes are only logged. configFailed stays false, so
            // the step still counts as successful.
            context.logError(e);
        }

    }

}
