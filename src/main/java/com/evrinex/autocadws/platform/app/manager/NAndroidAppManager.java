/*
 * Connects the Java side of the app to a native core and coordinates its screens. A static
 * initializer loads the native library and creates the single instance that getInstance returns.
 * The first setCurrentActivity call stores the application context and runs init, which starts
 * native setup, registers a connectivity handler and caches whether the screen is large. Most
 * public methods forward requests to native methods, while methods such as loginSucceeded or
 * drawingThumbnailLoaded pass results to registered listeners, chosen by interface type. Screen
 * changes go through startActivity, which holds back one intent while alerts queued by showMessage
 * are pending, and messageClosed releases them; configuration and localization XML are fetched
 * over HTTP and parsed with XmlPullParser.
 */
package com.evrinex.autocadws.platform.app.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evrinex.autocadws.platform.app.IActivityListener;
import com.evrinex.autocadws.platform.app.drawing.DrawingActivity;
import com.evrinex.autocadws.platform.app.drawings.DrawingsActivity;
import com.evrinex.autocadws.platform.app.drawings.IDrawingsListener;
import com.evrinex.autocadws.platform.app.login.ICreateAccountListener;
import com.evrinex.autocadws.platform.app.login.ILoginListener;
import com.evrinex.autocadws.platform.app.login.LoginActivity;
import com.evrinex.autocadws.platform.app.login.LoginPortraitActivity;
import com.evrinex.autocadws.platform.app.share.IShareListener;
import com.evrinex.autocadws.platform.app.social.SocialActivity;
import com.evrinex.autocadws.platform.app.social.SocialPortraitActivity;
import com.evrinex.autocadws.platform.app.web.TermsOfUseActivity;
import com.evrinex.autocadws.platform.app.web.WebActivity;
import com.evrinex.autocadws.platform.entries.ContactEntryData;
import com.evrinex.autocadws.platform.entries.DrawingEntryData;
import com.evrinex.autocadws.platform.entries.FileSystemEntryData;
import com.evrinex.autocadws.platform.entries.FileSystemEntryIdData;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;
import com.evrinex.autocadws.platform.services.graphics.AndroidImage;
import com.evrinex.autocadws.platform.services.threading.AndroidThread;
import com.evrinex.autocadws.platform.util.NativeWrapper;
import com.evrinex.autocadws.platform.util.NetworkConnectivityListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Native wrapper for the application manager.
 */
public class NAndroidAppManager extends NativeWrapper
{
    /**
     * Created once by initLibrary when the class loads and returned by getInstance; the public
     * constructor does not store itself here.
     */
    private static NAndroidAppManager _instance = null;
    /**
     * Starts UNINITIALIZED and becomes INITIALIZED at the end of init; setState can overwrite it
     * from outside.
     */
    private NAndroidAppManagerState _state = NAndroidAppManagerState.UNINITIALIZED; 
    /**
     * Null until the first setCurrentActivity call. That null check is what makes init run exactly
     * once, and init needs the context already stored because the connectivity listener and the
     * screen-size check both read it.
     */
    private Context _appContext = null;
    /**
     * Replaced by every setCurrentActivity call. startActivity, showMessage and the show methods
     * build and launch intents from it, so it must be set before any of them runs.
     */
    private Activity _currentActivity = null;
    private NetworkConnectivityListener _connectivityListener;
    /**
     * Plain ArrayLists with no locking, like the activity listener list below. A listener must not
     * add or remove itself from inside a callback, or the for-each loop over the list throws
     * ConcurrentModificationException.
     */
    private ArrayList<IDrawingThumbnailDataListener> _drawingThumbnailDataListeners = new ArrayList<IDrawingThumbnailDataListener>();
    /**
     * Callbacks pick listeners out of this list with instanceof, so one object that implements
     * several listener interfaces receives each kind of event.
     */
    private ArrayList<IActivityListener> _activitiesListeners = new ArrayList<IActivityListener>();
    /**
     * Pending alert intents in arrival order. The head is the alert currently on screen, and while
     * the queue is non-empty startActivity holds intents back instead of launching them.
     */
    private Queue<Intent> _messagesQueue = new LinkedList<Intent>();
    /**
     * Holds at most one held-back screen intent. startActivity adds only when it is empty, so a
     * second intent held back while alerts are pending is dropped; messageClosed polls it.
     */
    private Queue<Intent> _intentsQueue = new LinkedList<Intent>();
    /**
     * Set when a login request goes to native code and cleared by each login outcome method. While
     * it is set, further login calls only run the reachability check.
     */
    private boolean _loginStarted = false;
    /**
     * True once DrawingsActivity has been launched. Later showDrawings calls refresh the listing
     * instead of launching again, until showLoginPage clears the flag.
     */
    private boolean _drawingsShown = false;
    /**
     * Mirrors the last state sent to native code, so goActive and goInactive call it only on a
     * real change. init sets it true without calling jniGoActive.
     */
    private boolean _isActive = false;
    /**
     * The activity that was current when the first alert of a batch was shown. messageClosed
     * finishes it when the held-back intent asked to finish its previous activity.
     */
    private Activity _lastActivityBeforeMessage;
    private static String PREF_NAME = "AutoCADWS_Pref";
    private static String PREF_TIMES_RUN = "TimesRun";
    /**
     * Intent extra key under which startActivity stores the finish-previous flag of a held-back
     * intent; messageClosed reads it back with a default of false.
     */
    private static String EXT_FINISH_PREV_ACTIVITY = "FinishPrev";
    private static int CONFIG_RETRIES_THRESHOLD = 3;
    /**
     * In milliseconds, as HttpURLConnection timeouts take them: 30000 ms is 30 s for connecting
     * and again for reading.
     */
    private static int CONFIG_LOAD_TIMEOUT = 30000;
    
    /**
     * Runs when the class is first loaded, so the native library and the singleton exist before
     * any code can call getInstance or a native method.
     */
    static
    {
        initLibrary();
    }
    
    /**
     * Constructs an AndroidThread with argument 0, then loads the native library, then creates the
     * instance. Calling it again replaces the instance that getInstance returns.
     */
    public static void initLibrary()
    {
        new AndroidThread(0);
        System.loadLibrary("WSCore");
        _instance = new NAndroidAppManager();
    }
    
    /**
     * Order matters here. jniInit runs first, then the connectivity listener and the screen-size
     * check, and both of those read _appContext, so setCurrentActivity must store the context
     * before calling this. Marking the manager active without calling jniGoActive means the first
     * goActive afterwards does nothing.
     */
    public void init()
    {
        jniInit();
        setupConnectivityListener();
        _isLargeScreen = isLargeScreenInit();
        _state = NAndroidAppManagerState.INITIALIZED;
        _isActive = true;
    }
    
    public void cleanupFilesystem()
    {
        jniCleanupFilesystem();
    }
    
    /**
     * Makes up to CONFIG_RETRIES_THRESHOLD (3) attempts and stops at the first success. Each
     * attempt has a 30 s connect timeout and a 30 s read timeout, so the call can block for
     * several minutes on the calling thread. If every attempt fails, the native reachability
     * status is set with false.
     */
    public boolean loadConfiguration()
    {
        boolean success = false;
        // Example: a first attempt that returns false and a second that returns true give two
        // attempts and a result of true. The third attempt is skipped because the loop tests
        // success before counting.
        for(int retries = 0; !success && retries < CONFIG_RETRIES_THRESHOLD; ++retries)
        {
            success = internalLoadConfiguration();
        }
        if(!success)
        {
            jniChangeRechabilityStatus(false);
        }
        return success;
    }
    
    /**
     * Returns true only when the server answers 200 and the whole document is parsed to its end. A
     * non-200 response, a parse error or an I/O error leaves it false, so loadConfiguration tries
     * again. Settings applied from elements read before a failure stay applied.
     */
    public boolean internalLoadConfiguration()
    {
        boolean result = false;
        HttpURLConnection urlConnection = null;
        
        try 
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            
            URL urlObj = new URL(AndroidAppConstants.XML_CONFIG_FILE);
            
            urlConnection = (HttpURLConnection) urlObj.openConnection();
            urlConnection.setConnectTimeout(CONFIG_LOAD_TIMEOUT);
            urlConnection.setReadTimeout(CONFIG_LOAD_TIMEOUT);
            
            // Any other status code skips parsing and leaves result false without throwing.
            if ((HttpURLConnection.HTTP_OK == urlConnection.getResponseCode())) 
            {               
                // The body is parsed straight from the connection stream as UTF-8, with no
                // buffering.
                parser.setInput(urlConnection.getInputStream(), "UTF8");
                
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) 
                {
                    // Only conf elements count. The first attribute is taken as the setting name
                    // and the second as its value, by position, whatever the attributes are
                    // called.
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("conf")) 
                    {
                        String attName = parser.getAttributeValue(0);
                        String value = parser.getAttributeValue(1);
                        
                        // Names known to the Java side go into AndroidConfiguration fields, and
                        // every other name falls through to native code below. A repeated name
                        // overwrites the earlier value, so the last one in the document wins.
                        if (attName.equals("showFeedback"))
                        {
                            AndroidConfiguration.showFeedback = Integer.parseInt(value);
                        }
                        else if (attName.equals("feedbackEmail"))
                        {
                            AndroidConfiguration.feedbackEmail = value;
                        }
                        else if (attName.equals("eulaLink"))
                        {
                            AndroidConfiguration.eulaLink = value;
                        }
                        else if (attName.equals("facebookLink"))
                        {
                            AndroidConfiguration.facebookLink = value;
                        }
                        else if (attName.equals("twitterLink"))
                        {
                            AndroidConfiguration.twitterLink = value;
                        }
                        else if (attName.equals("youTubeLink"))
                        {
                            AndroidConfiguration.youTubeLink = value;
                        }
                        else if (attName.equals("sinaBlogLink"))
                        {
                            AndroidConfiguration.sinaBlogLink = value;
                        }
                        else if (attName.equals("microBlogLink"))
                        {
                            AndroidConfiguration.microBlogLink = value;
                        }
                        else if (attName.equals("todouLink"))
                        {
                            AndroidConfiguration.todouLink = value;
                        }
                        else
                        {
                            // The only path from this parser into native configuration; each
                            // unmatched setting is passed as a key and value pair.
                            this.jniSetConfiguration(attName, value);
                        }
                    }
                    eventType = parser.next();
                }
                
                result = true;
            } 
        }
        catch (XmlPullParserException e) 
        { 
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the response stream and the connection, whatever the attempt gave.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        
        return result;
    }
    
    /**
     * With fromStorage false it downloads the localization XML, saves a copy to the file at
     * getLocalizationAbsoluteDataPath and parses it; with true it parses that saved copy instead.
     * Returns true only when a document is parsed to its end. It returns false on a non-200
     * response, a missing saved file, or any parse or I/O error.
     */
    public boolean loadLocalization(boolean fromStorage)
    {
        boolean result = false;
        InputStream localizationData = null;
        try
        {
            if (!fromStorage)
            {
                 URL urlObj = new URL(AndroidAppConstants.XML_LOCALIZATION_FILE);
                 
                 HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
                 urlConnection.setConnectTimeout(CONFIG_LOAD_TIMEOUT);
                 urlConnection.setReadTimeout(CONFIG_LOAD_TIMEOUT);
                 
                 // On this early return localizationData is still null, so the finally block has
                 // nothing to close.
                 if (HttpURLConnection.HTTP_OK != urlConnection.getResponseCode())
                 {
                     return false;
                 }
                     
                 localizationData = urlConnection.getInputStream();
                 // Buffered into memory so the same bytes can be saved to disk and then parsed; a
                 // byte array stream supports mark and reset.
                 localizationData = readInputStream(localizationData);
                 // A download that broke off partway gives nothing to save or parse.
                 if (localizationData == null)
                 {
                     return false;
                 }
                 // A ByteArrayInputStream ignores the read limit and marks its current position,
                 // here the start. reset after the file write therefore rewinds to the first byte
                 // for the parser.
                 localizationData.mark(localizationData.available());
                 // Its boolean result is not checked, so parsing goes ahead even when the copy
                 // could not be saved.
                 writeLocalizationFile(localizationData);
                 localizationData.reset();
            }
            else
            {
                 // Null when no copy has been saved yet, which the check below turns into a false
                 // result.
                 localizationData = readLocalizationFile();
            }
                
            if (localizationData != null)
            {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
   
                parser.setInput(localizationData, "UTF8");
                
                // Holds the language of the latest language element; each val that follows is
                // filed under it until the next language element.
                String currentLang = "";
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if (eventType == XmlPullParser.START_TAG)
                    {
                        if (parser.getName().equals("language"))
                        {
                            currentLang = parser.getAttributeValue(0);
                        }
                        else if (parser.getName().equals("val"))
                        {
                            // The first attribute is the key and the second the value, by
                            // position.
                            String key = parser.getAttributeValue(0);
                            String value = parser.getAttributeValue(1);

                            // Each value is stored through the platform localization service,
                            // keyed by language and key.
                            AndroidPlatformServices.instance().localization.setLocalizedValue(currentLang, key, value);
                        }
                    }
                    eventType = parser.next();
                }
                
                result = true;
            }
                
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closed whether the parse succeeded or failed.
            if (localizationData != null)
            {
                try
                {
                    localizationData.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
            
        return result;
    }
    
    /**
     * Copies the whole stream into memory in reads of up to 2048 bytes, closes it and returns a
     * ByteArrayInputStream over the bytes. Example: a 5000-byte body ends up as one 5000-byte
     * array, however the reads split it. On an IOException it returns null, so a download that
     * breaks off gives nothing rather than truncated data.
     */
    private InputStream readInputStream(InputStream input)
    {
        ByteArrayInputStream newInput = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        try
        {
            int len;
            while ((len = input.read(buf)) != -1)
            {
                output.write(buf, 0, len);
            }
            // Created only after the loop has reached the end of the stream.
            newInput = new ByteArrayInputStream(output.toByteArray());
            input.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return newInput;
    }
    
    /**
     * Writes the rest of the input to the localization file, replacing any earlier copy, and
     * returns whether the write finished. If the file cannot be opened, out stays null and the
     * first write throws, which the outer catch turns into false.
     */
    private boolean writeLocalizationFile(InputStream input)
    {
        FileOutputStream out = null;
        try
        {
            String path = this.getLocalizationAbsoluteDataPath();
            File localizationFile = new File(path);
            
            try
            {
                out = new FileOutputStream(localizationFile);
            }
            catch (FileNotFoundException e1)
            {
                e1.printStackTrace();
            }
            
            byte[] buf = new byte[1024];
            
            int len;
            while ((len = input.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            out.close();
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A write that failed partway still releases the file.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e2)
                {
                }
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Opens the saved localization file for reading; the caller owns the stream and must close it.
     * Returns null when the file does not exist or cannot be opened.
     */
    private InputStream readLocalizationFile()
    {
        InputStream stream = null;
                
        try
        {
            File localizationFile = new File(getLocalizationAbsoluteDataPath());
            if (localizationFile.exists())
            {
                stream = new FileInputStream(localizationFile);
            }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
            
        return stream;    
    }
    
    /**
     * Must run after _appContext is set, because listening starts with it. new Handler() binds to
     * the Looper of the thread running init, so the checks it triggers run on that thread. Only a
     * message whose what is 0 triggers a check, and other codes are ignored.
     */
    private void setupConnectivityListener()
    {
        _connectivityListener = new NetworkConnectivityListener();
			_connectivityListener.registerHandler(new Handler() 
			{
				@Override
				public void handleMessage(Message msg) 
				{
					switch (msg.what) 
					{
                        case 0:
                            performReachabilityCheck();
                        break;
					}
				}
			}, 0);
			
			// Start listening for connectivity changes.
			_connectivityListener.startListening(_appContext);
    }
	
    /**
     * Null until the first setCurrentActivity call.
     */
    public Context getApplicationContext()
    {
    	return _appContext;
    }

    public Activity getCurrentActivity()
    {
    	return _currentActivity;
    }
    
    /**
     * The first call made while _appContext is still null takes the application context from the
     * given activity and runs init once; every call then makes the activity current. A null
     * activity on that first call throws before anything is stored.
     */
    public void setCurrentActivity(Activity activity)
    {
    	if (_appContext == null)
    	{
    	   _appContext = activity.getApplicationContext();    
    	   init();
    	}
    	_currentActivity = activity;
    }
    
    /**
     * Only the native side is torn down here; the Java fields, queues and listener lists keep
     * their values.
     */
    @Override
    public void destroy()
    {
        jniDestroy();
    }
    
    /**
     * Refreshes the native network status before the request. Only one login may be in flight: a
     * call made while _loginStarted is set sends nothing. The flag stays set until loginSucceeded,
     * loginFailed, autoLoginSucceeded or autoLoginFailed is called.
     */
    public void login(String email, String password, boolean autoLogin)
    {
        getInstance().performReachabilityCheck();
        if (!_loginStarted)
        {
            _loginStarted = true;
            jniLogin(email, password, autoLogin);
        }
    }
    
    public boolean logout()
    {
        return jniLogout();
    }
    
    /**
     * Unlike login, nothing stops repeated requests here; each call checks reachability and sends
     * again.
     */
    public void createAccount(String email, String firstName, String lastName, String password)
    {
        getInstance().performReachabilityCheck();
        jniCreateAccount(email, firstName, lastName, password);
    }
    
    /**
     * Only the first registered ICreateAccountListener is told, in registration order. The email
     * and password arguments are not passed on.
     */
    public void handleRegisterSuccess(String email, String password)
    {
        for(IActivityListener listener : _activitiesListeners)
        {
            if(listener instanceof ICreateAccountListener)
            {
                ICreateAccountListener cal = (ICreateAccountListener)listener;
                cal.createAccountSucceeded();
                break;
            }
        }
    }
    
    /**
     * Follows the same first-listener rule as handleRegisterSuccess and passes the status code
     * through unchanged.
     */
    public void handleRegisterFailed(int connectionStatus)
    {
        for(IActivityListener listener : _activitiesListeners)
        {
            if(listener instanceof ICreateAccountListener)
            {
                ICreateAccountListener cal = (ICreateAccountListener)listener;
                cal.createAccountFailed(connectionStatus);
                break;
            }
        }
    }
    
    public void handleOpenUrl(String url)
    {
        jniInvokeOpenFromUrl(url);
    }
    
    public boolean getIsLocalStorageEnabled()
    {
        return jniGetIsLocalStorageEnabled();
    }
    
    public void setIsLocalStorageEnabled(boolean value)
    {
        jniSetIsLocalStorageEnabled(value);
    }
    
    public double calculateCurrentUserDrawingsDiskUsage()
    {
        return jniCalculateCurrentUserDrawingsDiskUsage();
    }
    
    public double getOfflineDiskUsageLimit()
    {
        return jniGetOfflineDiskUsageLimit();
    }
    
    public void setOfflineDiskUsageLimit(double bytes)
    {
        jniSetOfflineDiskUsageLimit(bytes);
    }
    
    /**
     * Unpacks the entry type, id and path, the same three values that every entry method here
     * passes to native code.
     */
    public void removeEntryFromLocalStorage(FileSystemEntryIdData fileSystemEntryIdData)
    {
        jniRemoveEntryFromLocalStorage(fileSystemEntryIdData.getEntryType(), fileSystemEntryIdData.getId(), fileSystemEntryIdData.getPath());
    }
    
    public boolean isOfflineDrawingAvailable(FileSystemEntryIdData fileSystemEntryIdData)
    {
        return jniIsOfflineDrawingAvailable(fileSystemEntryIdData.getEntryType(), fileSystemEntryIdData.getId(), fileSystemEntryIdData.getPath());
    }
    
    /**
     * Calls native code only on a change from inactive to active, so repeated calls do nothing.
     */
    public void goActive()
    {
        if(!_isActive)
        {
            jniGoActive();
            _isActive = true;
        }
    }
    
    /**
     * Calls native code only on a change from active to inactive, the mirror of goActive.
     */
    public void goInactive()
    {
        if(_isActive)
        {
            jniGoInactive();
            _isActive = false;
        }
    }
    
    public boolean isActive()
    {
        return _isActive;
    }
    
    public void forgotPassword(String email)
    {
        jniForgotPassword(email);
    }
    
    public String getConfigurationValue(String name)
    {
        return jniGetConfigurationValue(name);
    }
    
    public void registerSuccess(String email, String password)
    {
        jniRegisterSuccess(email, password);
    }
    
    /**
     * Example: the first call after login launches DrawingsActivity and finishes the current
     * screen. A second call finds _drawingsShown set and asks the listing to reload instead.
     */
    public void showDrawings()
    {
        if(_drawingsShown)
        {
           // Only the first drawings listener is notified
           for(IActivityListener listener : _activitiesListeners)
           {
               if(listener instanceof IDrawingsListener)
               {
                   IDrawingsListener dl = (IDrawingsListener)listener;
                   dl.invokeEntriesChanged();
                   break;
               }
           }
           
           return;
        }
        Intent drawingsIntent = new Intent(getCurrentActivity(), DrawingsActivity.class);
        // Passing true finishes the screen that asked for the listing.
        startActivity(drawingsIntent, true);
        _drawingsShown = true;
    }
    
    public void showDrawingsFinished()
    {
        jniShowDrawingsFinished();
    }
    
    /**
     * Launches at once when no alert is queued; otherwise the intent waits for messageClosed.
     * Example: while an alert shows, showEditor holds its intent back, and a showHelp before the
     * alert closes finds the slot taken and is dropped. It synchronizes on this instance, as
     * showMessage and messageClosed do, so queue checks and launches do not interleave.
     */
    public void startActivity(Intent intent, boolean finishPrevActivity)
    {
        synchronized(NAndroidAppManager.this)
        {
            if(_messagesQueue.size() == 0)
            {
                // Captured before launching, so finish targets the activity that started the new
                // screen.
                Activity prevActivity = getCurrentActivity();
                getCurrentActivity().startActivity(intent);
                if(finishPrevActivity)
                    prevActivity.finish();
            }
            else if(_intentsQueue.size() == 0)
            {
               // The finish flag travels inside the intent because the activity to finish is
               // chosen later, in messageClosed.
               intent.putExtra(EXT_FINISH_PREV_ACTIVITY, finishPrevActivity);
               _intentsQueue.add(intent); 
            }
        }
    }
    
    /**
     * Packs the drawing entry and its open options as extras, with EXT_INITIALIZED false. If the
     * current screen is already a DrawingActivity it is finished, so opening one drawing from
     * another does not stack editors; from any other screen the caller stays underneath.
     */
    public void showEditor(DrawingEntryData entry, boolean isOffline, boolean cleanOldDrawings, boolean animate, boolean sync, boolean canShare)
    {
        Intent drawingIntent = new Intent(getCurrentActivity(), DrawingActivity.class);
        drawingIntent.putExtra(DrawingActivity.EXT_INITIALIZED, false);
        drawingIntent.putExtra(DrawingActivity.EXT_DRAWING_DATA, entry);
        drawingIntent.putExtra(DrawingActivity.EXT_FORCE_OFFLINE, isOffline);
        drawingIntent.putExtra(DrawingActivity.EXT_CLEAN_OLD, cleanOldDrawings);
        drawingIntent.putExtra(DrawingActivity.EXT_ANIMATE, animate);
        drawingIntent.putExtra(DrawingActivity.EXT_CAN_SHARE, canShare);
        drawingIntent.putExtra(DrawingActivity.EXT_SYNC_CLEAN, sync);
        boolean closePrevActivity = false;
        if(getCurrentActivity() instanceof DrawingActivity)
        {
            closePrevActivity = true;
        }
        startActivity(drawingIntent, closePrevActivity);
    }
    
    /**
     * Large screens open the help site with page id 10; small screens open its default page with
     * no page_id.
     */
    public void showHelp()
    {
        if (isLargeScreen())
        {
            showHelpPage("10");
        }
        else
        {
            showHelpPage("");
        }
    }
    
    /**
     * Builds a help URL and opens it in WebActivity without finishing the current screen, and an
     * empty pageId leaves page_id out. Example: pageId 10, language pt-BR and random value 42 give
     * base?nocacheseed=42&page_id=10&lang=pt-pt.
     */
    public void showHelpPage(String pageId)
    {
        final Intent helpIntent = new Intent(getCurrentActivity(), WebActivity.class);
        // Seeded from the current time, so nocacheseed changes between calls and each request URL
        // differs; nextInt can also return a negative number.
        Random r = new Random(new Date().getTime());
        String currLang = AndroidPlatformServices.getCurrentLanguage();
        // These are substring matches, so any language code containing zh becomes zh-hans and any
        // containing pt becomes pt-pt, regional variants included; other codes pass through
        // unchanged.
        if (currLang.contains("zh"))
        {
            currLang = "zh-hans";
        }
        else if (currLang.contains("pt"))
        {
            currLang = "pt-pt";
        }
            
        String url;
        if (pageId.length() == 0)
        {
            url = String.format("%s?nocacheseed=%d&lang=%s", AndroidConfiguration.getBaseHelpUrl(), r.nextInt(), currLang);
        }
        else
        {
            url = String.format("%s?nocacheseed=%d&page_id=%s&lang=%s", AndroidConfiguration.getBaseHelpUrl(), r.nextInt(), pageId, currLang);
        }
        helpIntent.putExtra(WebActivity.URL_EXTRA, url);
        startActivity(helpIntent, false);
    }
    
    /**
     * Opens TermsOfUseActivity at mobiletos.html under the base host URL, passing the URL under
     * WebActivity's URL key.
     */
    public void showTermsOfService()
    {
        final Intent tosIntent = new Intent(getCurrentActivity(), TermsOfUseActivity.class);
        String url = String.format("%s/mobiletos.html", AndroidConfiguration.getBaseHostUrl());
        tosIntent.putExtra(WebActivity.URL_EXTRA, url);
        startActivity(tosIntent, false);
    }
    
    /**
     * Picks the activity by the screen size cached at init and leaves the current screen open.
     */
    public void showSocial()
    {
        Intent socialIntent;
        if(isLargeScreen())
            socialIntent = new Intent(getCurrentActivity(), SocialActivity.class);
        else
            socialIntent = new Intent(getCurrentActivity(), SocialPortraitActivity.class);
        startActivity(socialIntent, false);
    }
    
    /**
     * Pages through native entries by index ranges GETFILESYSTEMENTRIES_BATCH_SIZE wide: 0 to 9,
     * 10 to 19 and so on. The loop ends only when native code returns null; a short or empty chunk
     * does not stop it. Example: 23 entries that arrive as chunks of 10, 10 and 3, followed by
     * null for 30 to 39, give a 23-element array. The result is also cached in _entries for
     * drawingThumbnailLoaded.
     */
    public FileSystemEntryData[] getFileSystemEntries()
    {
        ArrayList<FileSystemEntryData> entries = new ArrayList<FileSystemEntryData>();
        int from = 0;
        int to = GETFILESYSTEMENTRIES_BATCH_SIZE - 1;
        do
        {
            // The cast needs the native array itself to be a FileSystemEntryData array; an array
            // of any other component type throws ClassCastException.
            FileSystemEntryData[] entriesChunk = (FileSystemEntryData[])jniGetFileSystemEntries(from, to);
            if(entriesChunk == null)
            {   
                FileSystemEntryData[] newEntries = new FileSystemEntryData[entries.size()];
                _entries = entries.toArray(newEntries);
                return _entries;
            }
            else
            {
                for(int i = 0; i < entriesChunk.length; i++)
                {
                    entries.add(entriesChunk[i]);
                }
            } 
            from = from + GETFILESYSTEMENTRIES_BATCH_SIZE;
            to = to + GETFILESYSTEMENTRIES_BATCH_SIZE;
        }
        while(true);
    }
    
    public void requestDrawingThumbnail(DrawingEntryData entry)
    {
        FileSystemEntryIdData fileSystemEntryIdData = entry.getFileSystemEntryIdData();
        jniRequestDrawingThumbnail(fileSystemEntryIdData.getEntryType(), fileSystemEntryIdData.getId(), fileSystemEntryIdData.getPath());
    }
    
    public void cancelDrawingThumbnailRequest(DrawingEntryData entry)
    {
        FileSystemEntryIdData fileSystemEntryIdData = entry.getFileSystemEntryIdData();
        jniCancelDrawingThumbnailRequest(fileSystemEntryIdData.getEntryType(), fileSystemEntryIdData.getId(), fileSystemEntryIdData.getPath());
    }
    
    public int getVersionId(DrawingEntryData entry)
    {
        FileSystemEntryIdData fileSystemEntryIdData = entry.getFileSystemEntryIdData();
        return jniGetVersionId(fileSystemEntryIdData.getEntryType(), fileSystemEntryIdData.getId(), fileSystemEntryIdData.getPath());
    }
    
    public int openDrawing(DrawingEntryData entry)
    {
        FileSystemEntryIdData fileSystemEntryIdData = entry.getFileSystemEntryIdData();
        return jniOpenDrawing(fileSystemEntryIdData.getEntryType(), fileSystemEntryIdData.getId(), fileSystemEntryIdData.getPath());
    }
    
    public void directOpenDrawing(DrawingEntryData entry, boolean isOffline)
    {
        FileSystemEntryIdData fileSystemEntryIdData = entry.getFileSystemEntryIdData();
        jniDirectOpenDrawing(fileSystemEntryIdData.getEntryType(), fileSystemEntryIdData.getId(), fileSystemEntryIdData.getPath(), isOffline);
    }
    
    public void storeOfflineVersionOnTimeline(DrawingEntryData entry)
    {
        FileSystemEntryIdData fileSystemEntryIdData = entry.getFileSystemEntryIdData();
        jniStoreOfflineVersionOnTimeline(fileSystemEntryIdData.getEntryType(), fileSystemEntryIdData.getId(), fileSystemEntryIdData.getPath());
    }
    
    /**
     * Called when an alert closes: it drops the head of the queue and shows the next alert, if
     * any. Then, whether or not another alert has just opened, it starts the one held-back intent.
     * If that intent was marked to finish its previous activity, it finishes the activity that was
     * current when the alert batch began, not the alert.
     */
    public void messageClosed()
    {
         synchronized(NAndroidAppManager.this)
         {
            if(_messagesQueue.size() > 0)
            {
                _messagesQueue.remove();
                if(_messagesQueue.size() > 0)
                {
                    Intent message = _messagesQueue.peek();
                    getCurrentActivity().startActivity(message);
                }
            }
            if(_intentsQueue.size() > 0)
            {
                // poll removes the held-back intent, so it is launched only once.
                Intent nextIntent = _intentsQueue.poll();
                boolean finishPrev = nextIntent.getBooleanExtra(EXT_FINISH_PREV_ACTIVITY, false);
                getCurrentActivity().startActivity(nextIntent);
                // Skipped when no alert has ever been shown through showMessage, since the field
                // is then still null.
                if(finishPrev && _lastActivityBeforeMessage != null)
                {
                   _lastActivityBeforeMessage.finish();
                }
            }
         }
    }
    
    public void shareDrawing(String recipients, String message, boolean allowEdit, boolean allowDownload)
    {
        jniShareDrawing(recipients, message, allowEdit, allowDownload);
    }
    
    public void displayUpdateVersionMessage()
    {
        Intent updateIntent = new Intent(getCurrentActivity(), UpdateDialogActivity.class);
        startActivity(updateIntent, false);
    }
    
    /**
     * Show warning notification for 3G.
     *
     * @param drawingsCount the drawings count
     */
    public void display3GWarning(int drawingsCount)
    {
        // Unlike showDrawings, this tells every registered IDrawingsListener, not only the first.
        for (IActivityListener listener : _activitiesListeners)
        {
            if (listener instanceof IDrawingsListener)
            {
                IDrawingsListener dl = (IDrawingsListener)listener;
                dl.display3GWarning(drawingsCount);
            }
        }
    }
    
    /**
     * Send back the users 3G warning response.
     *
     * @param yesContinue whether to sync anyway
     */
    public void display3GWarningResponse(boolean yesContinue)
    {
        jni3GWarningResponse(yesContinue);
    }
    
    /**
     * Goes through the same queue as any showMessage call, using the localized noConnectionMsg
     * text.
     */
    public void displayNoConnectionMessage()
    {
       showMessage(AndroidPlatformServices.localize("noConnectionMsg"));
    }
    
    /**
     * Empties the alert queue and closes the alert if it is the current screen. The held-back
     * intent in _intentsQueue is kept, and with the alert queue now empty, startActivity launches
     * directly again.
     */
    public void clearMessages()
    {
        _messagesQueue.clear();
        if(getCurrentActivity() instanceof AlertDialogActivity)
        {
            getCurrentActivity().finish();
        }
    }
    
    /**
     * Queues an alert and shows it only when it is the sole entry; later alerts wait until
     * messageClosed removes the one ahead. The first alert of a batch also records the activity
     * beneath it for messageClosed.
     */
    public void showMessage(final String text)
    {
        synchronized(NAndroidAppManager.this)
        {
            final Intent alertIntent = new Intent(getCurrentActivity(), AlertDialogActivity.class);
            alertIntent.putExtra(AlertDialogActivity.EXT_MESSAGE_TEXT, text);
            _messagesQueue.add(alertIntent);
            if(_messagesQueue.size() == 1)
            {
                _lastActivityBeforeMessage = getCurrentActivity();
                getCurrentActivity().startActivity(alertIntent);
            }
        }
    }
    
    /**
     * Stores the image on every cached drawing entry whose id equals the given entry's id, then
     * passes it to all thumbnail listeners. _entries must already be filled by
     * getFileSystemEntries, since the for-each loop throws NullPointerException on a null array.
     * Entries of other types are skipped before ids are compared.
     */
    public void drawingThumbnailLoaded(DrawingEntryData entry, AndroidImage image)
    {
        FileSystemEntryIdData fEntryIdData = entry.getFileSystemEntryIdData();
        
        for(FileSystemEntryData fEntry : _entries)
        {
            if (!(fEntry instanceof DrawingEntryData))
            {
                continue;
            }
            
            FileSystemEntryIdData fEntryId = fEntry.getFileSystemEntryIdData();
            if (fEntryId.equals(fEntryIdData))
            {
                DrawingEntryData drawingEntry = (DrawingEntryData) fEntry;
                drawingEntry.setThumbnail(image);
            }
        }

        
        for(IDrawingThumbnailDataListener listener : _drawingThumbnailDataListeners)
        {
            listener.thumbnailDataLoaded(entry, image);
        }
    }
    
    /**
     * Every ILoginListener is told, and then the guard is cleared so a new login can start.
     */
    public void loginSucceeded()
    {
        for(IActivityListener listener : _activitiesListeners)
        {
            if(listener instanceof ILoginListener)
            {
                ILoginListener ll = (ILoginListener)listener;
                ll.loginSucceeded();
            }
        }
        
        _loginStarted = false;
    }
    
    public void loginFailed(int connectionStatus)
    {
        for(IActivityListener listener : _activitiesListeners)
        {
            if(listener instanceof ILoginListener)
            {
                ILoginListener ll = (ILoginListener)listener;
                ll.loginFailed(connectionStatus);
            }
        }
        
        _loginStarted = false;
    }
    
    /**
     * Only clears the guard; no listener is told.
     */
    public void autoLoginSucceeded()
    {
        _loginStarted = false;
    }
    
    /**
     * Every ILoginListener is told before the guard is cleared, the same as for an interactive
     * login failure.
     */
    public void autoLoginFailed()
    {
        for(IActivityListener listener : _activitiesListeners)
        {
            if(listener instanceof ILoginListener)
            {
                ILoginListener ll = (ILoginListener)listener;
                ll.autoLoginFailed();
            }
        }
        
        _loginStarted = false;
    }
    
    /**
     * Leaves _loginStarted alone, since forgotPassword never sets it.
     */
    public void forgotPasswordReturned(boolean succeeded)
    {
        for(IActivityListener listener : _activitiesListeners)
        {
            if(listener instanceof ILoginListener)
            {
                ILoginListener ll = (ILoginListener)listener;
                ll.forgotPasswordReturned(succeeded);
            }
        }
    }
    
    public void shareDrawingReturned(int statusCode)
    {
        for(IActivityListener listener : _activitiesListeners)
        {
            if(listener instanceof IShareListener)
            {
                IShareListener sl = (IShareListener)listener;
                sl.shareDrawingReturned(statusCode);
            }
        }
    }
    
    /**
     * Clearing _drawingsShown makes the next showDrawings launch DrawingsActivity again. The
     * current screen is not finished.
     */
    public void showLoginPage()
    {
        _drawingsShown = false;
        if(isLargeScreen())
            startActivity(new Intent(getCurrentActivity(), LoginActivity.class), false);
        else
            startActivity(new Intent(getCurrentActivity(), LoginPortraitActivity.class), false);
    }
    
    public void addDrawingThumbnailDataListener(IDrawingThumbnailDataListener listener)
    {
        _drawingThumbnailDataListeners.add(listener);
    }
    
    public void removeDrawingThumbnailDataListener(IDrawingThumbnailDataListener listener)
    {
        _drawingThumbnailDataListeners.remove(listener);
    }
    
    public void addActivityListener(IActivityListener listener)
    {
        _activitiesListeners.add(listener);
    }
    
    public void removeActivityListener(IActivityListener listener)
    {
        _activitiesListeners.remove(listener);
    }
    
    public int getApplicationTimesRun()
    {
        return jniGetApplicationTimesRun();
    }
    
    public boolean didApproveTOS()
    {
        return jniDidApproveTOS();
    }
    
    public void approveTOS()
    {
        jniApproveTOS();
    }
    
    public String getSavedUsername()
    {
        return jniGetSavedUsername();
    }
    
    public String getSavedPassword()
    {
        return jniGetSavedPassword();
    }
    
    public void saveUsername(String username)
    {
        jniSaveUsername(username);
    }
    
    public void clearSavedLoginInfo()
    {
        jniClearSavedLoginInfo();
    }
    
    public void savePassword(String password)
    {
        jniSavePassword(password);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     *             NATIVE FUNCTIONS
     */
    private native void jniInit();
    /**
     * Each native method is bound at run time to the library loaded in initLibrary, and a call
     * whose symbol the library lacks throws UnsatisfiedLinkError.
     */
    private native void jniCleanupFilesystem();
    private native void jniChangeRechabilityStatus(boolean reachable);
    private native int jniGetApplicationTimesRun();
    private native void jniDestroy();
    private native void jniLogin(String username, String password, boolean isPersistent);
    private native boolean jniLogout();
    private native void jniCreateAccount(String email, String firstName, String lastName, String password);
    private native void jniInvokeOpenFromUrl(String url);
    private native boolean jniGetIsLocalStorageEnabled();
    private native void jniSetIsLocalStorageEnabled(boolean value);
    private native double jniCalculateCurrentUserDrawingsDiskUsage();
    private native double jniGetOfflineDiskUsageLimit();
    private native void jniSetOfflineDiskUsageLimit(double offlineDiskUsageLimit);
    private native void jniRemoveEntryFromLocalStorage(int entryType, int id, String path);
    private native boolean jniIsOfflineDrawingAvailable(int entryType, int id, String path);
    private native void jniGoActive();
    private native void jniGoInactive();
    private native void jniForgotPassword(String emailAddress);
    private native String jniGetConfigurationValue(String option);
    private native void jniRegisterSuccess(String username, String password);
    private native void jniShowDrawingsFinished();
    private native boolean jniDidApproveTOS();
    private native void jniApproveTOS();
    private native String jniGetSavedUsername();
    private native void jniSaveUsername(String username);
    private native void jniClearSavedLoginInfo();
    private native String jniGetSavedPassword();
    private native void jniSavePassword(String password);
    private native boolean jniOfflineMode();
    private native ContactEntryData jniMe();
    private native Object[] jniGetFileSystemEntries(int startIndex, int endIndex);
    private native int jniOpenDrawing(int entryType, int id, String path);
    private native void jniDirectOpenDrawing(int entryType, int id, String path, boolean isOffline);
    private native void jniStoreOfflineVersionOnTimeline(int entryType, int id, String path);
    private native void jniRequestDrawingThumbnail(int entryType, int id, String path);
    private native void jniCancelDrawingThumbnailRequest(int entryType, int id, String path);
    private native int jniGetVersionId(int entryType, int id, String path);
    private native void jniShareDrawing(String emails, String message, boolean allowEdit, boolean allowDownload);
    private native void jni3GWarningResponse(boolean yesContinue);
    /**
     * Receives the codes 1, 2 and 3 from performReachabilityCheck.
     */
    private native void jniNetworkConnectivityChanged(int type);
    private native void jniSetConfiguration(String key, String value);
    private native String jniGetLocalizationAbsoluteDataPath();
    private native void jniCloseHowToUpload();
    private native boolean jniDidCloseHowToUpload();
    private native String jniGetTicket();

 
    /**
     *             GETTERS AND SETTERS FOR STATE
     */
    public NAndroidAppManagerState getState() {
        return _state;
    }
    public void setState(NAndroidAppManagerState _state) {
        this._state = _state;
    }
    
    public boolean offlineMode()
    {
        return jniOfflineMode();
    }
    
    public ContactEntryData me()
    {
        return jniMe();
    }
    
    /**
     *             DEVICE AND FILESYSTEM INFO
     */    
    
    public String deviceOSVersion() {
        // Both device getters read android.os.Build constants and need no context, so they also
        // work before init.
        return android.os.Build.VERSION.RELEASE;
    }
    
    public String deviceName() {
        return android.os.Build.MODEL;
    }
    
    /**
     * Every IDrawingsListener is told, not only the first.
     */
    public void offlineAvailabilityChanged(DrawingEntryData entry)
    {
        for(IActivityListener listener : _activitiesListeners)
        {
            if(listener instanceof IDrawingsListener)
            {
                IDrawingsListener dl = (IDrawingsListener)listener;
                dl.displayOfflineAvailabilityForDrawingEntry(entry);
        
            }
        }
    }
      
    /**
     *             SINGLETON METHODS
     */    
    private FileSystemEntryData[] _entries;
    /**
     * Width of each index range that getFileSystemEntries requests; the end index is the start
     * plus 9.
     */
    private static final int GETFILESYSTEMENTRIES_BATCH_SIZE = 10;
    /**
     * Builds an instance with field defaults only. Nothing native is set up until init runs, and
     * getInstance keeps returning the instance from initLibrary.
     */
    public NAndroidAppManager(){
        
    }
    
    /**
     * Non-null once the class has loaded, since the static initializer creates the instance before
     * any static method can run.
     */
    public static NAndroidAppManager getInstance() {
            return _instance;
    }
    
    //
    // Large screen
    //
    private boolean _isLargeScreen;
    
    /**
     * Uses the application context, so it must run after _appContext is set, as it does in init.
     */
    private boolean isLargeScreenInit() 
    {
        return isLargeScreenInit(null);
    }
    
    /**
     * True for the large and xlarge size categories, whose values are at or above
     * SCREENLAYOUT_SIZE_LARGE; small, normal and undefined give false. A null context falls back
     * to the application context.
     */
    public boolean isLargeScreenInit(Context context) 
    {
        int screenSize = getScreenSizeCategory(context);
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    private int getScreenSizeCategory()
    {
        return getScreenSizeCategory(null);
    }
    
    /**
     * Masks screenLayout down to its size bits, dropping the other fields packed into the same
     * int.
     */
    private int getScreenSizeCategory(Context context) 
    {
        Context ctx = context == null ? this.getApplicationContext() : context;
        Configuration conf = ctx.getResources().getConfiguration();
        return (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    }
    
    /**
     * Returns the value cached at init instead of reading the configuration again.
     */
    public boolean isLargeScreen() 
    {
        return _isLargeScreen;
    }
    
    public void closeHowToUpload()
    {
        jniCloseHowToUpload();
    }
    
    public boolean didCloseHowToUpload()
    {
        return jniDidCloseHowToUpload();
    }
    
    public String getLocalizationAbsoluteDataPath()
    {
        return jniGetLocalizationAbsoluteDataPath();
    }
    
    public String getTicket()
    {
        return jniGetTicket();
    }
    
    /**
     * Probes with a GET for the configuration file, allowing 2 s to connect and 2 s to read, and
     * counts only a 200 response as online. Any IOException, including a timeout, gives false, and
     * the result is autoboxed into a Boolean.
     */
    private Boolean isOnline() 
    {
        Boolean isReachable;
        try
        {
            URL url = new URL(AndroidAppConstants.XML_CONFIG_FILE);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("GET");
            urlc.setDoInput(true);
            urlc.setConnectTimeout(2000);
            urlc.setReadTimeout(2000);
            urlc.connect();
            isReachable = HttpURLConnection.HTTP_OK == urlc.getResponseCode();
        }
        catch (IOException e)
        {
            isReachable = false;
        }    
        
        return isReachable;
    }
    
    /**
     * Does nothing before init() creates the listener. Native code receives 3 for a connected
     * Wi-Fi network, 2 for any other connected network or when the probe succeeds, and 1
     * otherwise. The probe makes a network request on the calling thread.
     */
    private void performReachabilityCheck()
    {
        if(_connectivityListener != null)
        {
            NetworkInfo mainNetworkInfo = _connectivityListener.getNetworkInfo();
            NetworkInfo otherNetworkInfo = _connectivityListener.getOtherNetworkInfo();
            if(mainNetworkInfo != null && mainNetworkInfo.isConnected())
            {
                if(mainNetworkInfo != null && mainNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    jniNetworkConnectivityChanged(3);
                else
                	jniNetworkConnectivityChanged(2);
                Log.d("AutoCAD WS", "NetStatus: (main) "+mainNetworkInfo.getTypeName() + " " + mainNetworkInfo.isConnected());
            }
            else
            {
                // The system reports no connected main network, so a direct HTTP probe decides
                // between online and offline.
                if (isOnline())
                {
                    jniNetworkConnectivityChanged(2);
                    Log.w("AutoCAD WS", "NetStatus: networkInfo.isConnected()=false, but device has an internet connection");
                }
                else
                    jniNetworkConnectivityChanged(1);
            }
            // Only logged; the other network never changes the status sent to native code.
            if(otherNetworkInfo != null)
            {
                Log.d("AutoCAD WS", "NetStatus: (other) "+otherNetworkInfo.getTypeName() + " " + otherNetworkInfo.isConnected());
            }
        }
    }
}
