/*
 * Base of folder and drawing entries; it keeps the native handle through NativeReferencer, along
 * with the parent folder id, name and share string. Each subclass supplies its own id and its
 * parent's id as FileSystemEntryIdData values.
 */
package com.evrinex.autocadws.platform.entries;

import com.evrinex.autocadws.platform.util.NativeReferencer;

public abstract class FileSystemEntryData extends NativeReferencer
{
    protected int _parentFolderId;
    protected String _name;
    protected String _shareString;

    /**
     * Leaves the share string unset, so getShareString returns null for entries built this way.
     */
    public FileSystemEntryData(int nativeObject, int parentFolderId, String name)
    {
        super(nativeObject);

        _parentFolderId = parentFolderId;
        _name = name;
    }

    public FileSystemEntryData(int nativeObject, int parentFolderId, String name, String shareString)
    {
        super(nativeObject);

        _parentFolderId = parentFolderId;
        _name = name;
        _shareString = shareString;
    }

    public String getName()
    {
        return _name;
    }

    public int getParentFolderId()
    {
        return _parentFolderId;
    }

    public String getShareString()
    {
        return _shareString;
    }

    public abstract FileSystemEntryIdData getFileSystemEntryIdData();

    public abstract FileSystemEntryIdData getParentFolderEntryId();
}
