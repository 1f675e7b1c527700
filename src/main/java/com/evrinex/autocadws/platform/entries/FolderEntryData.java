/*
 * A regular folder entry with its own folder id; both its id and its parent's id are folder-type
 * FileSystemEntryIdData values with an empty path.
 */
package com.evrinex.autocadws.platform.entries;

public class FolderEntryData extends FileSystemEntryData
{
    /**
     * Used as this folder's id; ExternalFolderEntryData sets it to -1.
     */
    protected int _folderId;

    public FolderEntryData(int nativeObject, int parentFolderId, int folderId, String name, String shareString)
    {
        super(nativeObject, parentFolderId, name, shareString);

        _folderId = folderId;
    }

    public int getFolderId()
    {
        return _folderId;
    }

    @Override
    public FileSystemEntryIdData getFileSystemEntryIdData()
    {
        return new FileSystemEntryIdData(FileSystemEntiresConstants.VT_FSP_ENTRY_TYPE_FOLDER,
                                         _folderId,
                                         "");
    }

    @Override
    public FileSystemEntryIdData getParentFolderEntryId()
    {
        return new FileSystemEntryIdData(FileSystemEntiresConstants.VT_FSP_ENTRY_TYPE_FOLDER,
                                         _parentFolderId,
                                         "");
    }
}
