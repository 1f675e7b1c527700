/*
 * Entry type codes stored in FileSystemEntryIdData: plain folder and drawing, plus their
 * external-host counterparts.
 */
package com.evrinex.autocadws.platform.entries;

public class FileSystemEntiresConstants
{
    public static final int VT_FSP_ENTRY_TYPE_FOLDER = 0;
    public static final int VT_FSP_ENTRY_TYPE_DRAWING = 1;
    public static final int VT_FSP_ENTRY_TYPE_EXTERNAL_FOLDER = 2;
    public static final int VT_FSP_ENTRY_TYPE_EXTERNAL_DRAWING = 3;
}
