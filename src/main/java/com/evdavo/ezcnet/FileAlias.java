/*
 * Stores and reads file alias records (alias name, source path, target path) as small XML strings
 * in the SYSTEM container of the key-value store. Each record's key is built from "ALIAS", a node
 * id and a generated id of the form "AL-...". createFileAlias passes that id as the label, and the
 * AliasRecord keeps it as the last part of the key. findFileAlias rebuilds an object from a stored
 * record using the same key parts.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;

import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class FileAlias {
    /**
     * Holds the node id and label, which become the storage key. Only the five-argument
     * constructor sets it.
     */
    private AliasRecord aliasRecord = null; // Stores alias context in a AliasRecord

    private String alias = "";
    private String sourcePath = "";
    private String targetPath = "";
    private String label = "";
    private String description = "";

    public FileAlias() {
    }

    /**
     * The label is kept only inside aliasRecord, where it serves as the record's id in the key.
     */
    public FileAlias(final String nodeId, final String sourcePath, final String targetPath, final String alias,
            final String label) {
        aliasRecord = new AliasRecord(nodeId, label);
        this.targetPath = targetPath;
        this.sourcePath = sourcePath;
        this.alias = alias;
    }

    // *********************************************************
    // Create a new alias record under a generated id and
    // return that id ("" on error)
    // *********************************************************
    public static String createFileAlias(final XmlResponse context, final String alias, final String sourcePath,
            final String targetPath) {
        // Returns "" when anything fails, so callers can tell a failure from a real id.
        String id = "";

        try {
            // Generate id
            id = "AL-" + ConcernProcessor.generateId();

            // Store the alias record
            storeFileAlias(context, new FileAlias(context.getConcernId(), sourcePath, targetPath, alias, id));

        } catch (final Exception e) {
            // Logs a message and the exception, and does not rethrow.
            Log.logWithWriter(context.getConcernId(), "Error generating file alias", 0, null);
            Log.logException(e);
            id = "";
        }

        return id;
    }

    // Reads the alias record stored under the node and the alias id (null when absent)
    public static FileAlias findFileAlias(final XmlResponse context, final String nodeId, final String alias) {
        // Returns null both when no record exists and when reading or parsing fails.
        try {
            final StoreEntry entry = new StoreEntry();
            // Uses the same three key parts as storeFileAlias, so a record written under an id can
            // be read back with that id.
            entry.setKey(KVStorage.buildKey("ALIAS", nodeId, alias));
            // readEncrypted returns false when there is no entry, and the method then returns
            // null.
            if (!StorageLocator.getStorage().readEncrypted(Container.SYSTEM, entry, context.getSafeManager())) {
                return null;
            }
            final Element record = XmlParser.parse(new StringReader(entry.getData())).getRootElement();
            // The looked-up id is passed back as the label, so the rebuilt object points at the
            // same storage entry.
            return new FileAlias(nodeId, record.getAttributeValue("source"), record.getAttributeValue("target"),
                    record.getAttributeValue("alias"), alias);
        } catch (final Exception e) {
            Log.logExceptionFor(e, nodeId);
            return null;
        }
    }

    // Stores the alias record under its node and alias id (the record's label)
    private static int storeFileAlias(final XmlResponse context, final FileAlias fileAlias) throws Exception {
        // Only alias, source and target go into the XML; the node id and id exist only in the key.
        final Element record = new Element("filealias");
        record.setAttribute("alias", fileAlias.alias);
        record.setAttribute("source", fileAlias.sourcePath);
        record.setAttribute("target", fileAlias.targetPath);
        final StoreEntry entry = new StoreEntry();
        entry.setKey(KVStorage.buildKey("ALIAS", fileAlias.aliasRecord.nodeId, fileAlias.aliasRecord.label));
        entry.setData(new XMLOutputter().outputString(record));
        StorageLocator.getStorage().write(Container.SYSTEM, entry, StoreOptions.createFor(context));
        // Always returns 0; a write failure reaches the caller as an exception.
        return 0;
    }

    public String getAlias() {
        return alias;
    }

}
