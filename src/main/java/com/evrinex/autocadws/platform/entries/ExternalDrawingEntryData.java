/*
 * A drawing stored on an external host, identified by host id and path instead of a version id.
 * Its parent is the numeric regular folder when the entry is merged. Otherwise the parent is the
 * external folder, on the same host, whose path NStringUtils.parentFolderFromPath derives from
 * this entry's path.
 */
package com.evrinex.autocadws.platform.entries;

import com.evrinex.autocadws.platform.util.NStringUtils;

public class ExternalDrawingEntryData extends DrawingEntryData
{
    protected ExternalEntryCommonData _basicExternalEntryData;

    public ExternalDrawingEntryData(int nativeObject, int parentFolderId, int hostId, String path, boolean isMerged ,String name, String shareString)
    {
        // Passes -1 as the version id, because this class builds its id from the host id and path
        // instead.
        super(nativeObject, parentFolderId, -1, name, shareString);
        _basicExternalEntryData = new ExternalEntryCommonData(hostId, path, isMerged);
    }

    @Override
    public FileSystemEntryIdData getFileSystemEntryIdData()
    {
        return new FileSystemEntryIdData(FileSystemEntiresConstants.VT_FSP_ENTRY_TYPE_EXTERNAL_DRAWING,
                                         _basicExternalEntryData.getHostId(),
                                         _basicExternalEntryData.getPath());
    }

    @Override
    public FileSystemEntryIdData getParentFolderEntryId()
    {
        FileSystemEntryIdData data = null;
        // A merged entry reports its numeric parent folder; otherwise the parent is located by
        // host id and a parent path.
        if (_basicExternalEntryData.isMerged())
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
}
