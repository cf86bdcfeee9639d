package com.evdavo.ezcnet;

public class FileAlias {
    private AliasRecord aliasRecord = null; // Stores alias context in a AliasRecord

    private String alias = "";
    private String sourcePath = "";
    private String targetPath = "";
    private String label = "";
    private String description = "";

    public FileAlias() {
    }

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
        String id = "";

        try {
            // Generate id
            id = "AL-" + ConcernProcessor.generateId();

            // Store the alias record
            storeFileAlias(context, new FileAlias(context.getConcernId(), sourcePath, targetPath, alias, id));

        } catch (final Exception e) {
            Log.logWithWriter(context.getConcernId(), "Error generating file alias", 0, null);
            Log.logException(e);
            id = "";
        }

        return id;
    }

    public static FileAlias findFileAlias(final XmlResponse context, final String nodeId, final String alias) {
        return null;
    }

    private static int storeFileAlias(final XmlResponse context, final FileAlias fileAlias) {
        return -200;
    }

    public String getAlias() {
        return alias;
    }

}
