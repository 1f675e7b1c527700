/*
 * Identifies an entry by a type code, a numeric id and a path; plain entries use an empty path,
 * while external ones pair a host id with a path.
 */
package com.evrinex.autocadws.platform.entries;

public class FileSystemEntryIdData
{
    protected int _entryType;
    protected int _id;
    protected String _path;

    public FileSystemEntryIdData(int entryType, int id, String path)
    {
        _entryType = entryType;
        _id = id;
        _path = path;
    }

    public int getEntryType()
    {
        return _entryType;
    }

    public int getId()
    {
        return _id;
    }

    public String getPath()
    {
        return _path;
    }

    public String toString()
    {
        // For example, type 2, id 5 and path "a/b" give "2-5-a/b".
        return String.valueOf(_entryType) + "-" + _id + "-" + _path;
    }

    public boolean equals(FileSystemEntryIdData other)
    {
        // All three parts must match, and the path is compared by content.
        return _entryType == other.getEntryType() &&
               _id == other.getId() &&
               _path.equals(other.getPath());
    }
}
