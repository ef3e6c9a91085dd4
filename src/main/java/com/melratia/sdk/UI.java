package com.melratia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UI
 * 
 * This Class display the signup screen where the user can enter their e-mail address.
 * It also shows an notification at the bottom of the screen when the action is received.
 */
public class UI {
	
	// Regex pattern to test against.
	private static final Pattern EMAIL_ADDRESS_PATTERN = 

		Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +

				"\\@" +

				"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +

				"(" +

				"\\." +

				"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +

				")+"

				);
	
	/**
	 * checkEmail
	 * 
	 * Determine if given string is a valid e-mail.
	 * 
	 * @param emailAddress
	 * @return Boolean
	 */
	static boolean checkEmail(String emailAddress) {

	    return EMAIL_ADDRESS_PATTERN.matcher(emailAddress).matches();

	}
	
	/**
	 * showSignupScreen
	 * 
	 * This Method show the signup screen to the user. It also gotta check for valid email,
	 * logo download, construct the alert and set the appearance.
	 * 
	 * @param mint
	 * @param context
	 * @param email
	 * @param userInfo
	 * @param isReminder
	 * @param extra
	 */
	public static void showSignupScreen(final MelraTia mint, final Context context, final String email, final Map<String, String> userInfo, final boolean isReminder, final Map<String, String> extra) {
		
		// Only an Activity context shows the dialog, because a dialog needs an Activity window.
		// Any other Context returns without showing anything.
		if(context instanceof Activity){
			
			final AutoCompleteTextView input = new AutoCompleteTextView(context);
			
			// The known address is the only autocomplete suggestion offered under the input.
			String[] emails = {email};
			
			// This one LayoutParams instance is shared by every view below, so changing its
			// margins changes them all.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
			layoutParams.setMargins(5, 10, 5, 5);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, emails);
			input.setAdapter(adapter);
			input.setHint("user@domain.com");
			input.setLayoutParams(layoutParams);
			input.setBackgroundColor(Color.WHITE);
			input.setBackgroundResource(android.R.drawable.editbox_background);
			input.setTextColor(Color.BLACK);
			input.setHintTextColor(Color.LTGRAY);
	
			// Title Header
			final TextView header = new TextView(context);
			String title = null;
			
			if(isReminder){
				
				title = "You could've earned rewards!";
				
				
			} else{
				
				title = "Apply to Join RewardNet";
				
				
			}
			
			header.setText(title);
			header.setTypeface(null, Typeface.BOLD);
			int headerFontSize = 20;
			header.setTextSize(headerFontSize);
			header.setLayoutParams(layoutParams);
			header.setGravity(Gravity.CENTER);
			header.setTextColor(Color.WHITE);
			
			final TextView about = new TextView(context);
			String aboutText = "RewardNet is an exclusive, invite-only reward network where you earn real-life rewards and cash for doing and logging healthy activities on mobile health apps like this one.";
			
			about.setText(aboutText);
			int aboutFontSize = 16;
			about.setTextSize(aboutFontSize);
			about.setLayoutParams(layoutParams);
			about.setGravity(Gravity.CENTER);
			about.setTextColor(Color.WHITE);
			
			final TextView learnText = new TextView(context);
			String learnTextStr = "Learn more here:\n m.rewardnet.example";
			learnText.setText(learnTextStr);
			int learnFontSize = 16;
			learnText.setTextSize(learnFontSize);
			learnText.setLayoutParams(layoutParams);
			learnText.setGravity(Gravity.CENTER);
			
			String acheiveMintUrl = "http://m.rewardnet.example";
			
			// The second argument is compiled as a regex, so its dots match any character. Every
			// match links to the fixed URL.
			addLink(learnText, "m.rewardnet.example", acheiveMintUrl);
			
			// Without a LinkMovementMethod the link spans still render, but taps on them do
			// nothing.
			learnText.setMovementMethod(LinkMovementMethod.getInstance());
			learnText.setClickable(true);
			learnText.setTextColor(Color.WHITE);
	
			final TextView prompt = new TextView(context);
			prompt.setText("Sign up with your email address:");
			int promptFontSize = 16;
			prompt.setTextSize(promptFontSize);
			prompt.setTypeface(null, Typeface.BOLD);
			prompt.setLayoutParams(layoutParams);
			prompt.setGravity(Gravity.CENTER);
			prompt.setTextColor(Color.WHITE);
	
			final TextView terms = new TextView(context);
			String termsText = "* By submitting your email, your accept terms and conditions";
			terms.setText(termsText);
			int termsFontSize = 10;
			terms.setTextSize(termsFontSize);
			terms.setLayoutParams(layoutParams);
			terms.setGravity(Gravity.CENTER);
			addLink(terms, "terms and conditions", "http://m.rewardnet.example/TOS");
			terms.setMovementMethod(LinkMovementMethod.getInstance());
			terms.setClickable(true);
			terms.setTextColor(Color.WHITE);
	
			// Logo
			final ImageView logo = new ImageView(context);
			
			final String logoUrl = "http://imgs.rewardnet.example/sdk/android/logo/"+mint.getImgSuffix();
			int connection_timeout = mint.getConnection_timeout(context);
			int socket_timeout = mint.getSocket_timeout(context);
			Image.download(logoUrl, logo, connection_timeout, socket_timeout, context.getCacheDir().getAbsolutePath());
			
			// Content Layout
			final LinearLayout contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			// The order of the addView calls sets the top-to-bottom order, with the input field
			// last.
			contentLayout.addView(logo);
			contentLayout.addView(header);
			contentLayout.addView(about);
			contentLayout.addView(learnText);
			contentLayout.addView(prompt);
			contentLayout.addView(terms);
			contentLayout.addView(input);
			contentLayout.setBackgroundColor(Color.DKGRAY);
			
			final int left = 10;
	        final int top = 5;
	        final int right = 10;
	        final int bottom = 5;
			
	        contentLayout.setPadding(left, top, right, bottom);
	        
	        // A ScrollView takes a single child, so contentLayout wraps everything. Scrolling
	        // keeps the input reachable on short screens.
	        ScrollView scrollView = new ScrollView(context);
	        scrollView.setBackgroundColor(Color.DKGRAY);
	        scrollView.addView(contentLayout); 
	        
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
	
			alertBuilder.setView(scrollView)
			.setNegativeButton("Not Now", null)
			.setPositiveButton("Join RewardNet", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					String inputValue = input.getText().toString();
					
					// Check the email is valid
					boolean isEmail = checkEmail(inputValue);
					
					// An invalid address sends nothing. The positive button still closes the
					// dialog.
					if(isEmail){
						
						String useEmail = inputValue;
						
						if(email != null && email.equals(inputValue) == false){
							
							useEmail += ","+email;
							
						}
						
						mint.processSignUp(context, useEmail, userInfo, isReminder, extra);
						
					}
					
				}
			});
	
			// getButton returns null until the dialog has been shown, so the styling has to come
			// after show().
			AlertDialog dialog = alertBuilder.create();
			dialog.show();
	
			// Color the positive button
			Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	
			if (theButton != null) {
				
				int A = 255;
				int R = 0;
				int G = 100;
				int B = 0;
				// Opaque dark green: alpha 255, red 0, green 100, blue 0.
				theButton.setBackgroundColor(Color.argb(A, R, G, B));
				theButton.setTextColor(Color.WHITE);
				
				theButton.setPressed(false);
				
			} 
			
    
		}
		
	}
	
	 /**
	  * methods addLink
	  * 
	  * Add link to the text view
	  * 
	  * @param TextView text
	  * @param String pattern
	  * @param final Sting url
	  */
	 public static void addLink(TextView text, String pattern, final String url) {
	            
	            // Linkify uses the TransformFilter's return value as the link target. Ignoring the
	            // matched text sends every match to the same url.
	            Linkify.addLinks(text, Pattern.compile(pattern), null, null, new TransformFilter() {

	           			@Override
	           			public String transformUrl(Matcher matcher, String mUrl) {
	           				
	           				return url;
	           				
	           			}
	                    	
	                    });
	            
	    }

	 
	/**
	 * showActionNotificationScreen
	 * 
	 * This Method show the notification at the bottom of the screen. It also check condition : if a user tap outside
	 * the close button, open a browser otherwise don't open anything. It also downloads the logo and badge images,
	 * and invokes the timer method that dismisses the notification and reports that it has been shown.
	 * 
	 * @param mint
	 * @param context
	 * @param amount
	 * @param points
	 * @param message
	 * @param imgPath
	 */
	@SuppressLint("ClickableViewAccessibility")
	public static void showActionNotificationScreen(final MelraTia mint, final Context context, int amount, final int points, String message, final String imgPath){
		
		// Same Activity-only rule as the signup screen. Any other Context shows nothing.
		if(context instanceof Activity){
			
			final PopupWindow popUp = new PopupWindow(context);
			RelativeLayout contentLayout = new RelativeLayout(context);
			
			contentLayout.setBackgroundColor(Color.DKGRAY);
			
			// Logo
			ImageView logo = new ImageView(context);
			final String logoUrl = "http://imgs.rewardnet.example/sdk/android/A/"+mint.getImgSuffix();
			int connection_timeout = mint.getConnection_timeout(context);
			int socket_timeout = mint.getSocket_timeout(context);
			Image.download(logoUrl, logo, connection_timeout, socket_timeout, context.getCacheDir().getAbsolutePath());
			// The ids 1, 2, 3 and 5 are what the RelativeLayout rules refer to, so they must stay
			// distinct within contentLayout.
			logo.setId(3);
			logo.setPadding(5, 0, 5, 0);
			
			RelativeLayout.LayoutParams logoLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			logoLayout.addRule(RelativeLayout.CENTER_VERTICAL);
			contentLayout.addView(logo, logoLayout);
			
			// Close Icon
			final ImageView closeButton = new ImageView(context);
			// The close icon is looked up by name in the host app's R class. A failed lookup gives
			// 0, which sets no image.
			closeButton.setImageResource(getResourseIdByName(context.getPackageName(), "drawable", "x_button_close"));
			closeButton.setId(5);
			
			RelativeLayout.LayoutParams closeButtonLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			contentLayout.addView(closeButton, closeButtonLayout);
			
			closeButton.setPadding(0, 0, 0, 0);
			
			// Header
			final TextView header = new TextView(context);
			header.setGravity(Gravity.LEFT);
			header.setText(message);
			header.setId(1);
			header.setTextColor(Color.WHITE);
			
			RelativeLayout.LayoutParams headerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The header is placed between the logo and the close button, so long action names
			// wrap instead of covering either one.
			headerLayout.addRule(RelativeLayout.RIGHT_OF, logo.getId());
			headerLayout.addRule(RelativeLayout.LEFT_OF, closeButton.getId());
			contentLayout.addView(header, headerLayout);
			
			// Badge Image 
			ImageView badgeImage = new ImageView(context);
			final String badgeUrl = imgPath+"/android"+"/"+mint.getImgSuffix();
			int connectionTimeout = mint.getConnection_timeout(context);
			int socketTimeout = mint.getSocket_timeout(context);
			String cacheDir = context.getCacheDir().getAbsolutePath();
			Image.download(badgeUrl, badgeImage, connectionTimeout, socketTimeout, cacheDir);
			badgeImage.setId(2);
			badgeImage.setPadding(0, 5, 0, 5);
	
			RelativeLayout.LayoutParams badgeImageLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			badgeImageLayout.addRule(RelativeLayout.BELOW,header.getId());
			badgeImageLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			contentLayout.addView(badgeImage, badgeImageLayout);
	
			// Content Layout
			popUp.setContentView(contentLayout);
			popUp.showAtLocation(contentLayout, Gravity.BOTTOM, 0, 0);
			popUp.setWindowLayoutMode(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// PopupWindow.update has no effect on a popup that is not showing, so it must follow
			// showAtLocation.
			popUp.update(0,0,1,1);
	
			// Dismiss the window after the time limit
			long timerTimeLimit = 5000;
			// The timer runs whether or not the popup is tapped. onNotificationDidShow is reported
			// after 5000 ms even when a touch has already dismissed it.
			timerDelayRemoveDialog(mint, timerTimeLimit, context, popUp);
			
			// set click events for the dialog
			popUp.setTouchInterceptor(new OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
	
			        Rect closeBtnRec = new Rect();
			        closeButton.getHitRect(closeBtnRec);
	
			        // getHitRect is in contentLayout's coordinates, which fill the popup, so it
			        // can be compared with the event's local x and y.
			        if (closeBtnRec.contains((int) event.getX(), (int) event.getY())) {
			            
			        	// No Op
			        	
			        } else{
	
			            // Any touch outside the close button, of any action type, opens the user's
			            // page and reports the full-screen event.
			            startBrowser(context, mint.getUser_key(context));
			            
			            mint.onNotificationDidFullscreen(context);
			            
			        }
	
			        // Every intercepted touch dismisses the popup, including one on the close
			        // button.
			        popUp.dismiss();
			        
			        // Returning false lets the touch continue to the popup's normal handling.
			        return false;
			        
			    }
			});
			
		}
		
	}
		
	/**
	 * methods getResourseIdByName
	 * 
	 * Since resources change based on how the host app is built, we have to
	 * infer the resources name at the runtime.
	 * 
	 * @param String packageName
	 * @param String className
	 * @param String resName
	 */
	public static int getResourseIdByName(String packageName, String className, String resName) {
		
		int resourseId = 0;
		
		try {
			
			// Each nested R class is named like "pkg.R$drawable", so the part after '$' is
			// compared with className.
			Class<?>[] nestedClasses = Class.forName(packageName+".R").getClasses();
			for (int i = 0; i < nestedClasses.length; i++) {
				Class<?> nestedClass = nestedClasses[i];
				
				Log.i("MINT", className+" == "+nestedClass.getName());
				
				if(nestedClass.getName().split("\\$")[1].equals(className)){
					
					Field fid = nestedClass.getField(resName);
					
					// The resource field is static, so the object passed to getInt is ignored.
					return fid.getInt(nestedClass);
					
				}
				
			}
			
			// Fall back to loading the nested resource class directly
			Class<?> resClass = Class.forName(packageName+".R$"+className);
			
			// This is reached only when no nested class matched by name.
			return resClass.getField(resName).getInt(resClass);
			
		} catch (ClassNotFoundException e) {
			
			e.printStackTrace();
			
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
			
		} catch (SecurityException e) {
			
			e.printStackTrace();
			
		} catch (IllegalAccessException e) {
			
			e.printStackTrace();
			
		} catch (NoSuchFieldException e) {
			
			e.printStackTrace();
			
		}
		
		// 0 is never a valid resource id. Callers get it on any lookup failure.
		return resourseId;
		
	}
	
	/**
	 * startBrowser
	 * 
	 * This Method opens the browser to the user's page on the website.
	 * 
	 * @param context
	 * @param user_key
	 */
	public static void startBrowser(final Context context, String user_key){
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.rewardnet.example/user/"+user_key));
        context.startActivity(browserIntent);
		
	}
	
	/**
	 * timerDelayRemoveDialog
	 *
	 * Timer that dismisses the popup after the given delay and then reports
	 * that the notification has been shown.
	 * 
	 * @param mint
	 * @param timerTimeLimit
	 * @param context
	 * @param dialog
	 */
	public static void timerDelayRemoveDialog(final MelraTia mint, long timerTimeLimit, final Context context, final PopupWindow dialog){
		
		 // new Handler() binds to the calling thread's Looper. This must therefore be called on a
		 // thread that has one, and the Runnable runs on that same thread.
		 Handler handler = new Handler();
		 
	     handler.postDelayed(new Runnable() {
	         public void run() {
	             
	             if(dialog != null){
	            	 
	            	 
	            	 // The popup may already have been dismissed by a touch, so errors from
	            	 // dismissing it again are only logged.
	            	 try {
	 					
		            	 dialog.dismiss();
		    			
	    			} catch (Exception e) {
	 					
	 					e.printStackTrace();
	 					
	    			}
	 
	            	
	             }
	             
	             if(context != null){
	            	 
	            	 mint.onNotificationDidShow(context);
	            	 
	             }
	             
	         }
	         
	     }, timerTimeLimit);
	}
	  
}
