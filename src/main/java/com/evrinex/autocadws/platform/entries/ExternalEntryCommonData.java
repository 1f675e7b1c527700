/*
 * Host id, path and merged flag shared by external drawings and folders; both build their entry id
 * from the host id and path, and use the flag to choose how their parent is identified.
 */
package com.evrinex.autocadws.platform.entries;

public class ExternalEntryCommonData
{
    protected int _hostId;
    protected String _path;
    protected boolean _isMerged;

    public ExternalEntryCommonData(int hostId, String path, boolean isMerged)
    {
        _hostId = hostId;
        _path = path;
        _isMerged = isMerged;
    }

    public int getHostId()
    {
        return _hostId;
    }

    public String getPath()
    {
        return _path;
    }

    public boolean isMerged()
    {
        return _isMerged;
    }
}
