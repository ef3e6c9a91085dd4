/*
 * Background service that submits actions stored as pending in a local database. Each start
 * command marks new work, and if no RunBackground task is running it starts one. The task
 * initialises an AMHandler, fetches the user id, then reads pending actions in a loop until no
 * further start arrives during a pass. Each action is submitted on the main-thread handler, and
 * its id stays in outstandingResponses until a callback removes it. When the set empties,
 * finished() may schedule a retry alarm with a doubling backoff, then stops the service. These
 * fields are shared across threads under the service's lock.
 */
package com.melratia.sdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MelraTiaService extends Service {

	
	private static final String PREF_FILE_NAME = "MelraTia";
	/**
	 * Set by any failed submission and read in finished() to decide whether to schedule a retry.
	 */
	boolean reschedule = false;
	
	/**
	 * Initial retry delay in milliseconds, used when no backoff has been stored yet.
	 */
	public static int BACKOFF = 5*60*1000;   //5 minutes
	
	/**
	 * inProgress means a RunBackground loop is running; newItems means a start command arrived
	 * since the loop last began a read.
	 */
	boolean inProgress = false;
	boolean newItems = false;
	/**
	 * Request ids submitted and not yet reported back; done() finishes the service only when this
	 * set is empty.
	 */
	Set<Integer> outstandingResponses = new HashSet<Integer>();
	Handler handler;
	AMHandler mint;
	int loop = 0;
	boolean failedGet = false;
	String environment;
	private RunBackground task;
	
	@Override
	public void onStart(Intent intent, int startId) {
		 handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY lets the system restart the service after it is killed, with a null intent
		// that handleCommand ignores.
		return START_STICKY;
	}
	
	/**
	 * Runs on the main thread, so the Handler created here posts submissions back to the main
	 * thread.
	 */
	private final void handleCommand(Intent intent)
	{
		if (intent != null)
		{
			environment = intent.getStringExtra("env");
			if (handler == null)
			{
				handler = new Handler();
			}
			Log.d("MINT", "Service started");
		   synchronized(this) {
				// Setting this even while a task runs makes that task's loop do one more read,
				// since the loop copies newItems into inProgress at the end of each pass.
				newItems = true;
				if (!inProgress)
				{
					Log.d("MINT", "Starting new thread. Inprogress = true");
					inProgress = true;
					task = new RunBackground(this);
					task.execute(true);
				} else
				{
					Log.d("MINT", "Utilising running thread");
				}
		   }
		
		}
	}
	
	@Override
	public final void onDestroy() {
		Log.d("MINT", "Service closing");
		super.onDestroy();	
	}
	
	@Override
	public IBinder onBind (Intent intent) {
		return null;
	}

	
	/**
	 * Called after each response and at the end of the task; whichever call finds the set empty
	 * stops the service.
	 */
	final synchronized void done()
	{
		Log.i("MINT", "Responses outstanding: " + outstandingResponses.size());
		if (outstandingResponses.size() == 0)
		{
			finished();
		}
	}
	
	/**
	 * Reads pending actions off the main thread and is the receiver that the database helper hands
	 * each action to.
	 */
	class RunBackground extends AsyncTask<Boolean, Boolean, Boolean>implements IActionReceiver
	{
		MelraTiaService context;
		int loopIndex;
		final MelraTiaService service;
		
		
		
		RunBackground(MelraTiaService service)
		{
			this.service = service;
		}

		
		@Override
		protected Boolean doInBackground(Boolean... arg) {
						
			Log.d("MINT", "In service thread");
			service.mint = new AMHandler(service);
			context = service;
			
			MelraTiaDbHelper db = new MelraTiaDbHelper(context);
			// getAppKey reads from mint, so mint must be assigned, as above, before this call.
			service.mint.init(context, service.getAppKey(), service.environment);
			service.mint.getUserID(context);
			
			if (service.failedGet)
			{
				service.done();
			} else
			{
				
				// -1 keeps the service alive while pending actions are still being read. The set is
				// shared with the callbacks on the handler's thread, so it is used under the lock.
				synchronized(service)
				{
					service.outstandingResponses.add(-1);
				}
				do
				{
					loopIndex = service.loop++;
					Log.d("MINT", "Getting pending actions loop: " + loopIndex);
					// Cleared before reading, so a start command that arrives during the read sets
					// it again and forces another pass.
					service.newItems = false;
					db.getPendingActions(this);
					// Under the lock, so a start command either sees the loop still running and
					// is read by it, or sees it ended and launches a new task.
					synchronized(service)
					{
						service.inProgress = service.newItems;
					}
					Log.i("MINT", "Set inprogress: " + service.inProgress);					
				} while (service.inProgress);
				
				synchronized(service)
				{
					service.outstandingResponses.remove(-1);
				}
				service.done();
			
			}
			return null;
		}
		
		/**
		 * Skips an id that is already awaiting a response, so an action read again by a later pass
		 * isn't submitted twice. The submission is posted to the handler so it runs on the main
		 * thread.
		 */
		public void gotAction(final int id, final Action action)
		{
			synchronized(service)
			{
				if (service.outstandingResponses.contains(id))
				{
					return;
				}
				Log.d("MINT", "Loop " + loopIndex +" Got action, posting runnable: " + action.getTag() + " : id " + id);
				service.outstandingResponses.add(id);
			}
			
			service.handler.post(new Runnable()
			{
				public void run() {
					Log.d("MINT", "Submitting action: " + action.getTag() + " : id " + id);
					service.mint.submitAction(context, action, id);
				}
			}
					);					
				
		}
		
		
	}
	
	/**
	 * MelraTia subclass whose callbacks update the service's bookkeeping and supply user details
	 * for sign-up.
	 */
	class AMHandler extends MelraTia
	{
		final MelraTiaService service;
		
		AMHandler(MelraTiaService service)
		{
			this.service = service;
		}
		
		
		/** Creates a notification icon. Override this to show your own custom notification */
		@Override
		public void onActionDidSubmit(final Context context, int action_points, int user_points, String message, String sponsor_icon, boolean show_notification, String tag, final int request_id) {

				Log.d("MINT", "onActionDidSubmit tag:  " + tag + " : id " + request_id);
				MelraTiaDbHelper db = new MelraTiaDbHelper(context);
				// The pending action is deleted only on success; a failed one stays in the
				// database for the retry run.
				db.deletePendingAction(request_id);

				synchronized(service)
				{
					service.outstandingResponses.remove(request_id);
				}
						
				service.onActionDidScheduledSubmit(context, action_points, user_points, message, sponsor_icon, show_notification, tag);
				service.done();
			}

		
		@Override
		public void onActionSubmitDidFail(Context context, int status_code, String error_message, Action action, Map<String,String> captured_details, int request_id)
		{
			Log.d("MINT", "onActionSubmitDidFail");
			synchronized(service)
			{
				service.outstandingResponses.remove(request_id);
			}
			// Only sets the flag; the retry alarm is scheduled once every outstanding response has
			// come back.
			service.reschedule = true;
			service.done();
		}
		
		
		/**
		 * Builds sign-up details from default preferences with fallbacks. Any gender other than
		 * "FEMALE" becomes "male". The birth year is the current year minus age, so age 30 in year
		 * Y gives Y-30. Height and weight are floats with units appended, giving "172.0cm" and
		 * "80.0kg" by default.
		 */
		private Map<String, String> getUserInfo()
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service);
			Map<String, String> user = new HashMap<String, String>();			
			
			String gender = pref.getString("gender", "FEMALE");
			if (gender.equals("FEMALE"))
			{
				gender = "female";
			} else
			{
				gender = "male";
			}
			user.put("gender", gender);
			
			long age = pref.getLong("age", 30);
			Calendar c = Calendar.getInstance();
			c.add(Calendar.YEAR, 0 - ((int)age));
			
			user.put("birth_year", "" + c.get(Calendar.YEAR));						
			
			user.put("height", pref.getFloat("height", 172.0f) + "cm");
			user.put("weight", pref.getFloat("weight", 80.0f) + "kg");
			
			return user;
		}
		
		
		@Override
		public void onGetUserID(Context context, String email, Map<String, String> user_details, boolean is_reminder, Map<String,String> captured_details)
		{
			String sign_up_email;
			// A null or empty email falls back to the stored one. If neither exists, failedGet
			// makes the task stop without reading pending actions.
			if (email != null && email.length() >= 1)
			{
				sign_up_email = email;				
			} else
			{
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service);
				sign_up_email = pref.getString("amEmail", null);
			}
			
			if (sign_up_email != null)
			{
				processSignUp(context, sign_up_email, getUserInfo(), is_reminder, captured_details);
			} else
			{
				service.failedGet = true;
			}
		}
		
		@Override
		public void onGetUserID(Context context, String email, Map<String, String> user_details, boolean is_reminder)
		{
			// This variant passes the email through without falling back to the stored one.
			processSignUp(context, email, getUserInfo(), is_reminder);
		}
	
		
		
	}
	/**
	 * Posts the notification at once with only the message text; the two image downloads each
	 * repost it under the same id when they finish, so the images appear later. Resource ids are
	 * looked up by name in the app's package.
	 */
	public void onActionDidScheduledSubmit(Context context, int action_points, int user_points, String message, String sponsor_icon, boolean show_notification, String tag)
	
	{
		Log.d("MINT", "onActionDidOfflineSubmit: " + tag);

		Log.d("MINT", "creating notification: " + tag);

		
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification();
		notification.contentView = new RemoteViews(getPackageName(), UI.getResourseIdByName(getPackageName(), "layout", "notification"));
		notification.contentView.setTextViewText(UI.getResourseIdByName(getPackageName(), "id", "message"), message);

		int uniqueId = getUniqueID();
		Image.download("http://imgs.rewardly.example/sdk/A/normal", notification, context, UI.getResourseIdByName(getPackageName(), "id", "amImage"), uniqueId, mint.getConnection_timeout(context), mint.getSocket_timeout(context), context.getCacheDir().getAbsolutePath());

		Image.download(sponsor_icon, notification, context,  UI.getResourseIdByName(getPackageName(), "id", "sponsorImage"), uniqueId, mint.getConnection_timeout(context), mint.getSocket_timeout(context), context.getCacheDir().getAbsolutePath());
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.rewardly.example/user/" + mint.getUser_key(context)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.contentIntent = contentIntent;
		Log.i("MINT", "Getting notification from package: " + getPackageName());
		notification.icon = UI.getResourseIdByName(getPackageName(), "drawable", "notification");
		// Hide the notification after it's selected
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		Log.d("MINT", "showing notification: " + tag);
		notificationManager.notify(uniqueId , notification);
	}	
	
	private int getUniqueID()
	{	
	    // Seeded with the current time in milliseconds; nextInt(5000) + 5000 gives ids from 5000
	    // to 9999.
	    return new Random(System.currentTimeMillis()).nextInt(5000) + 5000;
	}
	
	private void finished()
	{
		if (reschedule)
		{
			Log.d("MINT", "Something failed, rescheduling");
			Intent i = new Intent("com.melratia.sdk.STARTSERVICE");
			// The env extra is copied so the restarted service uses the same environment.
			i.putExtra("env", environment);
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i,
			        PendingIntent.FLAG_ONE_SHOT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			long backoff = getBackoff(this);
			am.set(AlarmManager.RTC, System.currentTimeMillis() + backoff, pi); 
			// Doubles the stored delay for the next retry, so from the default it runs 5, 10, 20
			// minutes and so on.
			setBackoff(backoff * 2, this);
			reschedule = false;
		}
		
		Log.d("MINT", "Stopping self");
		this.stopSelf();
	}
	
	
	
	/**
	 * commit writes the value synchronously before returning.
	 */
	public static final void setBackoff(long duration, Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE).edit();    
        editor.putLong("redeliver_backoff", duration);
        editor.commit();
	}
	
	public final long getBackoff(Context context)
	{
		final SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        // BACKOFF is the default when nothing has been stored.
        return settings.getLong("redeliver_backoff", BACKOFF);
	}
	
	public String getAppKey()
	{
		return mint.getApp_key(this);		
	}

}
