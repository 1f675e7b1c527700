/*
 * A folder on an external host, identified by host id and path, with -1 passed to the base as its
 * folder id. Its parent is the numeric regular folder when this is the host's root (an empty path)
 * or a merged entry. Otherwise the parent is the external folder on the same host whose path
 * NStringUtils.parentFolderFromPath derives from this folder's path.
 */
package com.evrinex.autocadws.platform.entries;

import com.evrinex.autocadws.platform.util.NStringUtils;

public class ExternalFolderEntryData extends FolderEntryData
{
    protected ExternalEntryCommonData _basicExternalEntryData;

    public ExternalFolderEntryData(int nativeObject, int parentFolderId, int hostId, String path, boolean isMerged ,String name, String shareString)
    {
        // Because -1 is passed as the folder id, getFolderId returns -1 for external folders.
        super(nativeObject, parentFolderId, -1, name, shareString);
        _basicExternalEntryData = new ExternalEntryCommonData(hostId, path, isMerged);
    }

    @Override
    public FileSystemEntryIdData getFileSystemEntryIdData()
    {
        return new FileSystemEntryIdData(FileSystemEntiresConstants.VT_FSP_ENTRY_TYPE_EXTERNAL_FOLDER,
                                         _basicExternalEntryData.getHostId(),
                                         _basicExternalEntryData.getPath());
    }

    @Override
    public FileSystemEntryIdData getParentFolderEntryId()
    {
        FileSystemEntryIdData data = null;
        // The root has no parent path to derive from, so it falls back to the numeric parent
        // folder, as a merged entry does.
        if (isRoot() || _basicExternalEntryData.isMerged())
        {
            data = new FileSystemEntryIdData(FileSystemEntiresConstants.VT_FSP_ENTRY_TYPE_FOLDER,
                                             _parentFolderId,
                                             "");
        }
        else
        {
        	String parentFolderPath = NStringUtils.parentFolderFromPath(_basicExternalEntryData.getPath());
        	
            data = new FileSystemEntryIdData(FileSystemEntiresConstants.VT_FSP_ENTRY_TYPE_EXTERNAL_FOLDER,
                                             _basicExternalEntryData.getHostId(),
                                             parentFolderPath);
        }
        return data;
    }

    private boolean isRoot()
    {
        // Requires a non-null path, because equals is called on it.
        return _basicExternalEntryData.getPath().equals("");
    }
}
