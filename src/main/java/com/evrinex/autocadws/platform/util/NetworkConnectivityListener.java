package com.evrinex.autocadws.platform.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Listens for the system's connectivity broadcasts, keeps the network information they carry and
 * sends each registered handler its message when the connectivity changes.
 */
public class NetworkConnectivityListener
{
	private HashMap<Handler, Integer> _handlers = new HashMap<Handler, Integer>();
	private Context _context;
	private NetworkInfo _networkInfo;
	private NetworkInfo _otherNetworkInfo;
	
	private BroadcastReceiver _receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
				return;
			
			_networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			_otherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			
			for (Handler target : _handlers.keySet())
			{
				Message message = Message.obtain(target, _handlers.get(target));
				target.sendMessage(message);
			}
		}
	};
	
	/**
	 * The handler receives a message with the given what on every connectivity change.
	 */
	public void registerHandler(Handler target, int what)
	{
		_handlers.put(target, what);
	}
	
	public void startListening(Context context)
	{
		if (_context == null)
		{
			_context = context;
			context.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
	
	/** The network of the last connectivity change, or null before the first one. */
	public NetworkInfo getNetworkInfo()
	{
		return _networkInfo;
	}
	
	/** The network that a failover switched to, if the last change gave one. */
	public NetworkInfo getOtherNetworkInfo()
	{
		return _otherNetworkInfo;
	}
}
