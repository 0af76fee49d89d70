/*
 * Drives the real services under Robolectric with a main loop run by hand. run reads the entries,
 * send turns each one into a started intent, and settle calls step over and over. step drains the
 * main looper, creates or reuses one controller per started service class, and destroys a service
 * once it has stopped itself with its latest start id. running, lastStartIds and startId are the
 * shared bookkeeping, and broadcasts collects everything the printer heard for the tests to
 * inspect.
 */
package com.E.L.I.lab.dev3939.andapps027;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start. Robolectric stands for Android here, and this class does Android's part:
 * mvn -q test -Dtest=AudioCacheHost -Dintents="START; DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3"
 * It mounts external storage, creates and binds AudioCacheService, prints the service's local
 * broadcasts, sends each entry of -Dintents and after each one starts the services that the code
 * started (one instance per class), destroys those that stopped, and idles the main looper.
 * An entry is an action's last word with extras by their last word; one that begins with a
 * helper's class name starts that service, and "stop X" stops service X.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost
{
	static final String PACKAGE = "com.E.L.I.lab.dev3939.andapps027";

	final Application application = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Live controllers by service class; start enters AudioCacheService and step enters the
	 * helpers.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * The start id last given to each class, compared with stopSelf ids in step.
	 */
	final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/**
	 * One counter serves for both start ids and PendingIntent request codes, so each AUTOPLAY
	 * PendingIntent is distinct.
	 */
	int startId;
	AudioCacheService service;
	AudioCacheApi api;

	private final BroadcastReceiver printer = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
			// Prints the action's last dotted word and each extra by its last word, for example
			// broadcast SAVED FILENAME=save6.
			final StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			for(String key : intent.getExtras().keySet())
			{
				line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
			}
			System.out.println("broadcast " + line);
		}
	};

	@Test
	public void run() throws Exception
	{
		start();
		final Set<String> uris = new LinkedHashSet<>();
		// Without -Dintents, the run only sends START.
		final String[] entries = System.getProperty("intents","START").split(";");
		for(int i = 0; i < entries.length; i++)
		{
			System.out.println("> " + entries[i].trim());
			final Intent intent = send(entries[i]);
			// stop entries return null and add no URI.
			if(intent != null && intent.hasExtra(PACKAGE + ".extra.FROM_URI"))
			{
				uris.add(intent.getStringExtra(PACKAGE + ".extra.FROM_URI"));
			}
			// Only the last entry waits for every helper to stop; earlier ones also return after a
			// quiet second.
			settle(i == entries.length - 1);
		}
		for(String uri : uris)
		{
			final CacheItem item = api.getItem(uri);
			System.out.println("item " + uri + " status=" + item.getStatus() + " downloaded=" + item.isDownloaded() + " path=" + api.getPath(uri));
		}
		// Prints whether a foreground notification was posted and is still up.
		System.out.println("foreground " + (shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped()));
		stop("AudioCacheService");
		settle(true);
	}

	@SuppressWarnings("unchecked")
	void start() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process has a new LocalBroadcastManager; Robolectric keeps the support library's statics.
		final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null,null);
		final IntentFilter filter = new IntentFilter();
		// Only the service's own AudioCache actions are listened for, not the helpers' broadcasts.
		for(String action : new String[]{"STATUS_CHANGE","ALREADY_IN_CACHE","DOWNLOADING","DOWNLOADED","DELETED","SAVED","LOADED","CANCELLED","ERROR"})
		{
			filter.addAction(PACKAGE + ".AudioCache.broadcast." + action);
		}
		// Every sender adds CATEGORY_DEFAULT, and a filter matches only when it lists all of an
		// intent's categories, so without this nothing would be received.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(printer,filter);
		// AUTOPLAY arrives as a PendingIntent broadcast through the Application, not
		// LocalBroadcastManager, hence a second registration.
		application.registerReceiver(printer,new IntentFilter(PACKAGE + ".AUTOPLAY"));
		final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		running.put(AudioCacheService.class,controller);
		service = controller.get();
		// The binder's generic type is not checked at run time, hence the unchecked cast.
		api = ((ServiceBinder<AudioCacheApi>)service.onBind(new Intent(application,AudioCacheService.class))).getService();
	}

	/**
	 * Starts what the entry names, as another part of the app would; "stop X" stops service X.
	 */
	Intent send(String entry) throws Exception
	{
		final String[] words = entry.trim().split("\\s+");
		// Example: stop FileDownloader destroys that helper if it is running.
		if(words[0].equals("stop"))
		{
			stop(words[1]);
			return null;
		}
		final Intent intent;
		// The second character tells a class name such as AudioCacheLoader from an action such as
		// DOWNLOAD, so the first word needs at least two characters.
		if(Character.isLowerCase(words[0].charAt(1)))
		{
			intent = new Intent(application,Class.forName(PACKAGE + "." + words[0]));
		}
		else
		{
			intent = new Intent(PACKAGE + ".AudioCache.action." + words[0]).setClass(application,AudioCacheService.class);
		}
		for(int i = 1; i < words.length; i++)
		{
			// Splits at the first '=', so values such as URLs that contain '=' stay whole; every
			// word after the first needs an '='.
			final String name = words[i].substring(0,words[i].indexOf('='));
			final String value = words[i].substring(name.length() + 1);
			// true and false become boolean extras; every other value stays a String, numbers
			// included.
			if(value.equals("true") || value.equals("false"))
			{
				intent.putExtra(PACKAGE + ".extra." + name,Boolean.parseBoolean(value));
			}
			else
			{
				intent.putExtra(PACKAGE + ".extra." + name,value);
			}
			// AUTOPLAY=true also attaches a PendingIntent that broadcasts .AUTOPLAY with
			// SENT=true; the tests count those.
			if(name.equals("AUTOPLAY") && value.equals("true"))
			{
				final Intent play = new Intent(PACKAGE + ".AUTOPLAY").putExtra(PACKAGE + ".extra.SENT",true);
				intent.putExtra(PACKAGE + ".extra.AUTOPLAY_INTENT",
					PendingIntent.getBroadcast(application,++startId,play,PendingIntent.FLAG_IMMUTABLE));
			}
		}
		// Only records the start request; step later creates and starts the service.
		application.startService(intent);
		return intent;
	}

	void stop(String name) throws Exception
	{
		// Removing it first keeps step from touching the destroyed service; an unknown or already
		// stopped name does nothing.
		final ServiceController<? extends Service> controller = running.remove(Class.forName(PACKAGE + "." + name));
		if(controller != null) controller.destroy();
	}

	/**
	 * Plays Android's part until every helper has stopped itself, or, unless last, until nothing
	 * has happened for a second; 30 s at most.
	 */
	void settle(boolean last) throws Exception
	{
		// Example: with last false and a download held open, the loop returns about one second
		// after the last event.
		final long deadline = System.currentTimeMillis() + 30000;
		long quiet = System.currentTimeMillis();
		while(System.currentTimeMillis() < deadline)
		{
			if(step()) quiet = System.currentTimeMillis();
			final long idle = System.currentTimeMillis() - quiet;
			// AudioCacheService is left out of the count.
			final int helpers = running.size() - (running.containsKey(AudioCacheService.class) ? 1 : 0);
			// With the helpers gone and 200 ms of quiet, any call ends; a call that is not last
			// also ends after 1 s of quiet, even with helpers still running.
			if((helpers == 0 && idle > 200) || (!last && idle > 1000)) return;
			Thread.sleep(10);
		}
	}

	private boolean step() throws Exception
	{
		// Pending main-looper work counts as activity, so broadcasts delivered in this round reset
		// the quiet timer.
		boolean happened = !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Drains every start request made since the last step, including those that services
		// started in this very loop make.
		while((intent = shadowOf(application).getNextStartedService()) != null)
		{
			final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = running.get(type);
			if(controller == null)
			{
				// A class already running gets the new intent in the same instance, as Android
				// delivers repeated starts.
				controller = Robolectric.buildService(type,intent).create();
				running.put(type,controller);
			}
			lastStartIds.put(type,++startId);
			controller.withIntent(intent).startCommand(0,startId);
			happened = true;
		}
		for(Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext();)
		{
			final Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
			final ShadowService shadow = shadowOf(entry.getValue().get());
			// Mirrors stopSelf(startId): IntentService asks to stop after every intent, but only
			// the request made with the latest start id stops it, so a service with queued intents
			// keeps running.
			if(shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(entry.getKey()))
			{
				it.remove();
				entry.getValue().destroy();
				happened = true;
			}
		}
		return happened;
	}
}
