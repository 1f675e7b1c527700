/*
 * Holds a drawing's file-system entry together with its download state, sharing list and
 * thumbnail, and can be passed between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must write and read fields in the same order. Each optional value (the
 * downloaded date and the thumbnail) is preceded by a one-element boolean array that says whether
 * it follows. Download progress, offline availability and the downloaded date are linked: reaching
 * 100 or being marked available stamps a date, and copying an unavailable state from another entry
 * clears it. Its id is the primary version id, and its parent is a regular folder.
 */
package com.evrinex.autocadws.platform.entries;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrinex.autocadws.platform.services.graphics.AndroidImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DrawingEntryData extends FileSystemEntryData implements Parcelable
{
    /**
     * Android uses this to rebuild instances from a parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<DrawingEntryData> CREATOR = new Parcelable.Creator<DrawingEntryData>()
    {
       public DrawingEntryData createFromParcel(Parcel in)
       {
           return new DrawingEntryData(in);
       }

       public DrawingEntryData[] newArray(int size)
       {
           return new DrawingEntryData[size];
       }
    };

    /**
     * Serves as the drawing's id in getFileSystemEntryIdData; ExternalDrawingEntryData passes -1
     * because it is identified another way.
     */
    protected int _primaryVersionId;
    /**
     * A percentage; setDownloadProgress stamps the downloaded date when it is set to exactly 100.
     */
    protected int _downloadProgress;
    protected List<String> _sharedTo;
    protected Date _downloadedDate;
    protected AndroidImage _thumbnail;
    protected boolean _downloadCompleted;

    public DrawingEntryData(int nativeObject, int parentFolderId, int primaryVersionId, String name, String shareString)
    {
        super(nativeObject, parentFolderId, name, shareString);

        _primaryVersionId = primaryVersionId;
        _downloadProgress = 0;
        _sharedTo = new ArrayList<String>();
        _downloadedDate = null;
        _thumbnail = null;
        _downloadCompleted = false;
    }

    public DrawingEntryData(Parcel in)
    {
        // The base fields are filled from the parcel right after this, in the order writeToParcel
        // wrote them.
        super(0, 0, "", "");

        _nativeObject = in.readInt();
        _name = in.readString();
        _parentFolderId = in.readInt();
        _shareString = in.readString();

        _primaryVersionId = in.readInt();
        _downloadProgress = in.readInt();
        _sharedTo = in.createStringArrayList();

        _downloadedDate = null;
        // Booleans travel as one-element arrays; this flag says whether a date in epoch
        // milliseconds follows.
        boolean downloadedDateExists = in.createBooleanArray()[0];
        if (downloadedDateExists)
        {
            _downloadedDate = new Date(in.readLong());
        }

        _thumbnail = null;
        boolean thumbnailExists = in.createBooleanArray()[0];
        if (thumbnailExists)
        {
            // Only the thumbnail's native handle and its validity flag cross the parcel.
            _thumbnail = new AndroidImage(in.readInt());
            _thumbnail.setIsValid(in.createBooleanArray()[0]);
        }

        _downloadCompleted = in.createBooleanArray()[0];
    }

    public int primaryVersionId()
    {
        return _primaryVersionId;
    }

    public boolean downloadCompleted()
    {
        return _downloadCompleted;
    }

    /**
     * Copies download state from another entry. A completed download takes the other entry's date
     * if it has one, otherwise keeps this entry's date, otherwise uses now; an incomplete download
     * clears the date. Example: other is completed with a null date and this entry's date is null,
     * so the date becomes the current time.
     */
    public void setOfflineAvailability(DrawingEntryData other)
    {
        _downloadCompleted = other.downloadCompleted();

        if (_downloadCompleted)
        {
            if (other.downloadedDate() != null)
            {
                // Copied into a new Date so that later changes to the other entry's Date object do
                // not reach this one.
                _downloadedDate = new Date(other.downloadedDate().getTime());
            }
            else if (_downloadedDate == null)
            {
                _downloadedDate = new Date();
            }
        }
        else
        {
            _downloadedDate = null;
        }
    }

    /**
     * Month is 1-based here and shifted to Calendar's 0-based month, so month 3 gives March.
     * Passing false leaves any existing date in place.
     */
    public void setOfflineAvailability(boolean offlineAvailability, int hour, int minute, int second, int day, int month, int year)
    {
        _downloadCompleted = offlineAvailability;

        if(offlineAvailability)
        {
            GregorianCalendar calendar = new GregorianCalendar(year, month-1, day, hour, minute, second);
            _downloadedDate = calendar.getTime();
        }
    }

    public int downloadProgress()
    {
        return _downloadProgress;
    }

    public void setDownloadProgress(int value)
    {
        _downloadProgress = value;

        // Only exactly 100 stamps the date, and each such call stamps it again with the current
        // time.
        if (value == 100)
        {
            _downloadedDate = new Date();
        }
    }

    /**
     * Returns the live list, so a caller's changes alter this entry.
     */
    public List<String> sharedTo()
    {
        return _sharedTo;
    }

    public Date downloadedDate()
    {
        return _downloadedDate;
    }

    /**
     * An invalidated thumbnail is dropped when read, so callers get null instead of an invalid
     * image, and the entry stops holding it.
     */
    public AndroidImage thumbnail()
    {
        if (_thumbnail != null && !_thumbnail.isValid())
        {
            _thumbnail = null;
        }

        return _thumbnail;
    }

    public void setThumbnail(AndroidImage thumbnail)
    {
        _thumbnail = thumbnail;
    }

    @Override
    public FileSystemEntryIdData getFileSystemEntryIdData()
    {
        return new FileSystemEntryIdData(FileSystemEntiresConstants.VT_FSP_ENTRY_TYPE_DRAWING,
                                         _primaryVersionId,
                                         "");
    }

    @Override
    public FileSystemEntryIdData getParentFolderEntryId()
    {
        return new FileSystemEntryIdData(FileSystemEntiresConstants.VT_FSP_ENTRY_TYPE_FOLDER,
                                         _parentFolderId,
                                         "");
    }

    /**
     * Lower-cases the name and returns the text after its last dot, so "Plan.DWG" gives "dwg"; a
     * name with no dot returns the whole lower-cased name.
     */
    public String getExtension()
    {
        String[] splittedName = getName().toLowerCase().split("\\.");
        return splittedName[splittedName.length - 1];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Must match the Parcel constructor's read order exactly; if either side is reordered,
        // every later field is read wrongly.
        dest.writeInt(_nativeObject);
        dest.writeString(_name);
        dest.writeInt(_parentFolderId);
        dest.writeString(_shareString);

        dest.writeInt(_primaryVersionId);
        dest.writeInt(_downloadProgress);
        dest.writeStringList(_sharedTo);
        
        if (_downloadedDate != null)
        {
            dest.writeBooleanArray(new boolean[] { true });
            dest.writeLong(_downloadedDate.getTime());
        }
        else
        {
            dest.writeBooleanArray(new boolean[] { false });
        }

        if (_thumbnail != null)
        {
            dest.writeBooleanArray(new boolean[] { true });
            dest.writeInt(_thumbnail.getNativeObject());
            // Written after the handle, matching the constructor, which sets it on the rebuilt
            // image.
            dest.writeBooleanArray(new boolean[] { _thumbnail.isValid() });
        }
        else
        {
            dest.writeBooleanArray(new boolean[] { false });
        }

        dest.writeBooleanArray(new boolean[] { _downloadCompleted });
    }
}
