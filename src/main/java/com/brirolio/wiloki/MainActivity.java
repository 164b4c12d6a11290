/*
 * Hosts a WebView app and bridges its pages to native sound, video, storage, login preferences,
 * podcasts and in-app purchases. onCreate schedules a job, creates a notification channel and
 * either loads the bundled HTML from assets or, when a "#dev.txt" marker exists in the external
 * files dir, shows a menu to pick assets or external development files. Pages call
 * WebAppInterface, registered as "Android", and get answers back as return values or as
 * "javascript:" URLs loaded into the WebView. Purchase results are held in Achat while a page is
 * loading and replayed from onPageFinished. customHandler and updateTimerThread poll playback to
 * move the VideoView from off screen to the rectangle the page asked for.
 */
package com.brirolio.wiloki;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * WebView calls the JavascriptInterface methods on a background thread, so the fields below are
 * read and written both there and on the UI thread. That is why the video work in playVideo is
 * posted with runOnUiThread.
 */
public class MainActivity extends Activity {
	private Activity activity;
	private Context activityContext;
	private WebView vWebView;
	private TextView vTextView;
	private ImageView vImageView, vImageView2;
	private Misc misc;
	private HTTPManager httpmanager;

	private RelativeLayout relative;
	private VideoView vVideoView;
	/**
	 * A null or empty name means there is nothing to (re)play. playVideo sets it, stopvideo(true)
	 * clears it, and onResume replays whatever is still set.
	 */
	private String videoName= null;
	/**
	 * videoOn is true while a VideoView built by createvideoviewcontroller is attached to
	 * relative. videoEnd is set by the completion listener and reset by playvideo.
	 */
	private boolean videoOn= false,videoEnd=false;
	/**
	 * Chooses the source of pages and sounds: app assets when true, the external files dir when
	 * false.
	 */
	private boolean assetversion=false;
	/**
	 * Pixel rectangle, start position in ms and action code, all taken from the last playVideo
	 * call; videoAction 0 to 3 selects the branch run there.
	 */
	private int videoX,videoY,videoL,videoH,videoFrom,videoAction;
	/**
	 * True from navigation start until onPageFinished; while it is true, callcallback stores
	 * purchase results instead of calling the page.
	 */
	private boolean pageincomposition=true;	
	/**
	 * Spinner shown while a new video prepares; onPrepared or stopvideo dismisses it.
	 */
	private ProgressDialog ddialog=null;
	
	/**
	 * Set to 2 whenever the system UI leaves fullscreen; nothing here resets it.
	 */
	private int statusui;
	private int screenheigth,screenwidth;
	
	/**
	 * State read by updateTimerThread's switch; it is set by onPrepared (4), by customHandler
	 * messages and by the runnable itself.
	 */
	private Integer downloadstate;
	
	/**
	 * One player per sound channel, indexes 0 to NBSOUND-1; a null slot means the channel is idle.
	 */
	private MediaPlayer[] mPlayer=new MediaPlayer[4];
	/**
	 * Current page path relative to the start folder, lowercased by shouldOverrideUrlLoading;
	 * onBackPressed decides from it.
	 */
	private String pageencours="";
	
	private final int NBSOUND=4;
	
	/**
	 * State of the single purchase in progress. encours blocks new requests until callcallback
	 * clears it, and mustbecalled with cb1 to cb3 holds a result waiting for the page to finish
	 * loading.
	 */
	public class Achat {
		String produit;
		String googlesignature;
		String signature;
		boolean verification;
		String callback;
		String cb1,cb2,cb3;
		boolean encours = false;
		boolean mustbecalled = false;
		long quand; String formatquand;
		BillingClient billingClient = null;
	}
	private Achat achat;
	
    /**
     * Writes to "#debug.txt" in the external files dir and passes ajout as FileOutputStream's
     * append flag. It does nothing when external storage is not mounted, and every IO error is
     * ignored.
     */
    private void ecriredebug(String ligne,Boolean ajout) { // Attention fichier vidé à chaque fois. si ajoute false
		final String NEWLINE = "\n";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	 		ligne+=NEWLINE;
			FileOutputStream monflux;
			File fichier = new File(getBaseContext().getExternalFilesDir(""),"#debug.txt");
			try { fichier.createNewFile();} catch(IOException e) { }
	        try {
	        	monflux = new FileOutputStream(fichier,  ajout);
	        	monflux.write(ligne.getBytes());
	            monflux.close();
	        } catch (IOException e) { }
		}
	}	
	/**
	 * Current date and time in the default locale's medium format, used in the launch log and in
	 * the dev menu text.
	 */
	private String donnedate () {
		DateFormat dfmt=DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
		Date d=new Date();
		return dfmt.format(d);
	}			
		
	/**
	 * raz is FileOutputStream's append flag: true adds to the file and false replaces its content.
	 * Each failure shows a short toast instead of throwing.
	 */
	public void ecrirefichierexterne(Context c, String f, String s,boolean raz) {
  	  if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
  			FileOutputStream monflux; File fichier=new File(c.getExternalFilesDir(""),f);
  			try { fichier.createNewFile();} catch(IOException e) { Toast.makeText( c, "Erreur sur fichier2", Toast.LENGTH_SHORT ).show();}
  	        try {
  	        	monflux = new FileOutputStream(fichier, raz);
  	        	monflux.write(s.getBytes());
  	            monflux.close();
  	        } catch (FileNotFoundException e) { Toast.makeText( c, "Fichier inexistant", Toast.LENGTH_SHORT ).show();
  	        } catch (IOException e) { Toast.makeText( c, "Erreur sur fichier", Toast.LENGTH_SHORT ).show();}
  	  } else { Toast.makeText( c, "Pas de mÈmoire externe.", Toast.LENGTH_SHORT ).show();}
  	}

    /**
     * Prefix for the per-app preference keys. For example "WilokiCM1" gives "cm1_", so setLogin
     * with sl 2 writes "Wiloki_name_cm1_2". Any unlisted app name gives "" and uses unprefixed
     * keys.
     */
    private String giverootapp() {
    	String appname=getResources().getString(R.string.app_name);
        if (appname.equals("WilokiCE1")) return("ce1_");
        if (appname.equals("WilokiCE2")) return("ce2_");
        if (appname.equals("WilokiCM1")) return("cm1_");
        if (appname.equals("WilokiCM2")) return("cm2_");
        if (appname.equals("Wiloki6e")) return("6e_");
        if (appname.equals("Wiloki5e")) return("5e_");
    	return("");
    }
    
    /**
     * If stop throws IllegalStateException, because the player was never started or is in a bad
     * state, the player is still released. The slot is then nulled so lanceson and infoSound treat
     * the channel as idle.
     */
    private void stopson(int canal) {
    	if(mPlayer[canal]==null) return;
    	try {
    		mPlayer[canal].stop();
    		mPlayer[canal].release();
        }
    	catch(IllegalStateException e) {mPlayer[canal].release();}
    	mPlayer[canal] = null;
    }
    
    /**
     * Plays son on channel canal at volume percent of the current music-stream level. For example,
     * volume 50 with the stream at 6 of 15 gives 0.5 × 0.4 = 0.2. An empty son only changes the
     * volume of what the channel is already playing. cycle 0 loops; any other value plays once.
     */
    private void lanceson(final String son,final int canal,final int volume,final int cycle) {
    	AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	float curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	
       	// volume is cast to float before dividing, so 50 becomes 0.5 rather than the integer
       	// result 0.
       	float finalvolume = (float) volume / 100	* (curVolume/maxVolume);
    	
    	if(son.contentEquals("")) {
    		if (mPlayer[canal]==null) return;
    		mPlayer[canal].setVolume(finalvolume, finalvolume);
    		return;
    	}
		// Stops the channel before any new source is opened, so a channel never holds two players.
		stopson(canal);
		// Development version: the file is read from "sounds" in the external files dir. A missing
		// file returns with the channel left stopped.
		if(!assetversion) { 
    		File infile = new File(activity.getExternalFilesDir("") + "/sounds" ,son);
    		if (!infile.isFile()) return;
			Uri uri =  Uri.fromFile(infile);
	    	mPlayer[canal]= MediaPlayer.create(getBaseContext(), uri);			
		} else {
			// URL sounds are cached under "newsounds/" by their last path segment; a URL ending in
			// "/music/bell.mp3" becomes "newsounds/bell.mp3". On the first call the download
			// starts and the method returns. Its callback re-enters lanceson on the UI thread,
			// which then takes the cached-file branch.
			if (son.startsWith("http")) {
				int ipos=son.lastIndexOf("/"); if (ipos<0) return;
				final String localpath="newsounds/"+son.substring(ipos+1);
				if(!Misc.existfile(localpath)) {
					HTTPManager.newcommand(false,son,localpath,"GET",null,false,0, new ParamRunnable(null) {
						@Override
						public void run() {
						if (param!=null) ((HTTPCommand) param).set_free();
						// If the download left no file, nothing plays and no retry is made.
						if(Misc.existfile(localpath)) activity.runOnUiThread(new Runnable() {
							public void run() { lanceson(son,canal,volume,cycle);} 
						});
						}
					});
					return;
				}
				File infile = Misc.givefile(localpath);
	    		if (!infile.isFile()) return;
				Uri uri =  Uri.fromFile(infile);
				stopson(canal);
		    	mPlayer[canal]= MediaPlayer.create(activity, uri);
			} else {
    		// Bundled sounds come from "sounds/" in the assets. setDataSource uses the
    		// descriptor's offset and length because the asset lies inside the package file. Any
    		// failure releases the half-built player and leaves the channel empty.
    		try (AssetFileDescriptor descriptor = getBaseContext().getAssets().openFd("sounds/" + son)) {
				mPlayer[canal] = new MediaPlayer();
				mPlayer[canal].setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),descriptor.getLength());
	            mPlayer[canal].prepare();
			} catch (Exception e) {stopson(canal); return;}
		}}
    	if (mPlayer[canal]==null) return; // MediaPlayer.create gives null for a sound it can't play
    	mPlayer[canal].setVolume(finalvolume, finalvolume);
		if (cycle==0) mPlayer[canal].setLooping(true); else mPlayer[canal].setLooping(false);
		mPlayer[canal].start();
    }	
			
	/**
	 * Does nothing without a name. The first call builds the VideoView and a non-cancelable
	 * spinner; later calls reuse the existing view. Because onResume calls this method, a name
	 * kept by stopvideo(false) in onPause plays again on return.
	 */
	private void playvideo() {
		String n=videoName;
		if (n==null) return;
		if (n.isEmpty()) return;
		
		if (!videoOn) {			
			createvideoviewcontroller();
			ddialog = new ProgressDialog(this ,R.style.MyTheme);
			ddialog.setCancelable(false);
			ddialog.setMessage("");
			ddialog.setTitle("");
			ddialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
			ddialog.setIndeterminate(true);
			ddialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_animation));
			ddialog.show();				
			videoOn = true;
		} else ddialog=null;
		// Cleared before launch so infoVideo reports a running position rather than the end of a
		// previous clip.
		videoEnd=false;
		vVideoView.setVisibility(View.VISIBLE);
		vVideoView.requestFocus();
		vVideoView.bringToFront();		
		launchvideo();
    }
	
	/**
	 * sup true also forgets the name, so onResume will not restart it; onPause passes false to
	 * keep it. The VideoView is removed and nulled, so the next playvideo builds a fresh one.
	 */
	private void stopvideo(boolean sup) {
		if (sup) videoName=null; 
		// Only the dismiss is guarded by the if; ddialog is reset to null in every case.
		if (ddialog!=null) ddialog.dismiss(); ddialog=null;
		if (!videoOn) return;
		vVideoView.pause();
		vVideoView.stopPlayback();
		if (vVideoView!=null) {relative.removeView(vVideoView); vVideoView = null;}
		videoOn = false;
	}		
	
	/**
	 * Opens the store listing for this package. If no app handles the market URI, it falls back to
	 * the store's web page. NO_HISTORY keeps the store out of this task's back stack.
	 */
	private void rateapp() { 
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT );
		try { startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
		  startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}

	/**
	 * Runs a JSON array of {name, action, meta} commands, then returns a listing. "load" saves
	 * meta to a ".meta" sidecar and starts a download into "podcasts/". "remove" with an empty
	 * name clears the folder; otherwise it deletes the file and its sidecar. Other actions do
	 * nothing. The listing is "[{"size":freeMiB},{name,state,size,date,meta},...]".
	 */
	public String managepodcasts(String cmde) {
	String ret="[";
	// Empty input or "[]" skips the commands and only builds the listing.
	if(!cmde.isEmpty()&&!cmde.equalsIgnoreCase("[]")) {
	try {
		JSONArray array;
		Object json=new JSONTokener(cmde).nextValue();
		// A top-level value that is not an array returns "" instead of a listing.
		if (json==null) return("");
		if (!(json instanceof JSONArray)) return("");
		array = (JSONArray) json;
		for(int i=0;i<array.length();i++) {
        JSONObject object = array.getJSONObject(i);
		// An entry that lacks name, action or meta is skipped by this inner catch without stopping
		// the others.
		try {
        String filename= object.getString("name");
        String action= object.getString("action");
        String metadata= object.getString("meta");
        boolean del=action.equalsIgnoreCase("remove");
        if(!del) {
        if(action.equalsIgnoreCase("load")) {
           	// Only the last segment is kept, so ".../ep12.mp3" is stored as "podcasts/ep12.mp3".
           	String localname=filename.substring(filename.lastIndexOf("/")+1);
           	String localpath="podcasts/"+localname;
        	// Skips unusable names, and skips files already present, so a repeated load starts no
        	// second download.
        	if(isplainname(localname) && !Misc.existfile(localpath)) {
        		File outfile=new File(Misc.givedir("/podcasts"),localname+".meta");
    			try { outfile.createNewFile();} catch(IOException e) { }
    	        try {
    	        	FileOutputStream monflux = new FileOutputStream(outfile, true);
    	        	monflux.write(metadata.getBytes());
    	            monflux.close();
    	        } catch (FileNotFoundException e) {
    	        } catch (IOException e) { }        		
    	        // The download runs asynchronously and makes no call back to the page; the page
    	        // sees progress in later listings.
    	        HTTPManager.newcommand(false,filename,localpath,"GET",null,false,0, new ParamRunnable(null) {
    				@Override
    				public void run() { if (param!=null) ((HTTPCommand) param).set_free();}
    			});
        }
        } else { if(action.equalsIgnoreCase("play")) { }
        } 
	    } else if (filename.isEmpty()) Misc.deletefiledir(Misc.givedir("/podcasts"));
	    else {
	    	// Strips the directory, so the absolute path returned in a listing can be passed back
	    	// to remove that file.
	    	int pos=filename.lastIndexOf("/"); if(pos>=0) filename=filename.substring(pos+1);
	    	if (isplainname(filename)) {
	    	Misc.deletefile("podcasts/"+filename);
	    	Misc.deletefile("podcasts/"+filename+".meta");
	    	}
	    }
		} catch (JSONException e) { 
		}
		}
		} catch (JSONException e) { }
	}
	// Free space of the internal files dir in MiB, rounded; for example 1,572,864 bytes is 1.5 and
	// becomes 2.
	long size=Math.round(new File(getApplicationContext().getFilesDir()
	      .getAbsoluteFile().toString()).getFreeSpace() / 1048576.0);
	ret+="{\"size\":"+size+"}";
	
	// Only regular files ending in ".mp3" are listed, each with the text of its ".meta" sidecar if
	// one exists.
	File [] listoffiles =(Misc.givedir("/podcasts")).listFiles();
	for (int i=0;i<listoffiles.length;i++) { 
			if (listoffiles[i].isFile() && listoffiles[i].getName().endsWith(".mp3")) {
				ret+=",";
				String meta="";
				File infile = Misc.givefile("podcasts/"+listoffiles[i].getName()+".meta");
				if(infile.exists()) {
			        int size2 = (int) infile.length();
			        byte[] bytes = new byte[size2];
			         try {
			            FileInputStream fis = new FileInputStream(infile);
			            fis.read(bytes, 0, bytes.length);
			            meta=new String(bytes);
			            fis.close();
			        } catch (IOException e) { }
				}
				ret+="{\"name\":\""+listoffiles[i].getAbsolutePath();
				// A name containing '#' is reported as "loading" and any other as "ready".
				if(listoffiles[i].getName().contains("#")) 
                ret+="\",\"state\":\"loading\",\"size\":";
				else ret+="\",\"state\":\"ready\",\"size\":";
                ret+=listoffiles[i].length()+",\"date\":\""+Misc.timestampdate(listoffiles[i].lastModified())+"\",";
                // Meta text that starts with "{" is inserted raw as a JSON object; anything else
                // becomes a quoted string.
                if (meta.startsWith("{")) ret+="\"meta\":"+meta;
                else ret+="\"meta\":\""+meta+"\"";
                ret+="}";
			}
	}
	ret+="]";
	return(ret);
	}

	/**
	 * Rejects empty names, "." and "..", and names with a backslash or NUL. Callers have already
	 * cut everything up to the last '/'.
	 */
	private static boolean isplainname(String name) {
		return !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('\\')<0 && name.indexOf('\0')<0;
	}

    /**
     * Parses videoName as a URI, seeks to videoFrom ms and starts playback. Any exception is
     * reported to the page through errorvideo.
     */
    private void launchvideo() {
      try {
       Uri UrlV=Uri.parse(videoName); 
	   vVideoView.requestFocus();
	   vVideoView.setVideoURI(UrlV);
	   vVideoView.seekTo(videoFrom);
	   vVideoView.start();
      }
      catch(Exception e) {vWebView.loadUrl("javascript:errorvideo('0,0')");}
    }	
	/**
	 * Builds a VideoView of videoL × videoH at videoY and adds it to relative. The completion
	 * listener sets videoEnd. The prepared listener sets downloadstate 4 and starts
	 * updateTimerThread, which moves the view to videoX once playback is under way.
	 */
	private void createvideoviewcontroller() {		
		vVideoView = new VideoView(activity); vVideoView.setBackgroundColor(Color.TRANSPARENT);
		new MediaController(activity);
	    MediaController mc = new MediaController(vVideoView.getContext());
	    mc.setAnchorView(vVideoView); mc.setMediaPlayer(vVideoView); vVideoView.setMediaController(mc);
		relative.addView(vVideoView);		
		// Placed off screen until playback has actually started
		RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(videoL,videoH);
		prm.topMargin = videoY; prm.leftMargin = videoX+10000; vVideoView.setLayoutParams(prm);			
		vVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        	@Override public void onCompletion(MediaPlayer mp) { 
      	    	videoEnd=true;                              
        	}
        }); 
		vVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override public boolean onError(MediaPlayer mp, int what, int extra) {
				String function = "javascript:errorvideo('" + what + "','" + extra + "')";
				// Returning true marks the error as handled, so VideoView shows no dialog of its
				// own and does not call the completion listener.
				vWebView.loadUrl(function); return true;
			}
		});
		vVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override	public void onPrepared(MediaPlayer player) {
				if (ddialog!=null) ddialog.dismiss(); ddialog=null; downloadstate=4;
	            customHandler.postDelayed(updateTimerThread, 10);
			}
		});	
	}
	
	/**
	 * Swaps in the browser layout and removes the layout's own VideoView, since each video builds
	 * a new one. It then registers the "Android" bridge and the client, sets up the WebView and
	 * loads index.html from assets or from the external files dir.
	 */
	private void startwiloki(boolean assetversion) {
		MainActivity.this.assetversion=assetversion;
		setContentView(R.layout.browser2);
		relative = findViewById(R.id.back);
		vWebView = findViewById(R.id.webView) ; 
		vWebView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) { 
				Log.e("ONTOUCH","Coords "+event.getX()+"/"+event.getY()+"->"+event.getAction());
				if (event.getAction() == MotionEvent.ACTION_UP) {
					activity.getWindow().getDecorView();
				}
				return(false); 
			}
		});	
		vVideoView = findViewById(R.id.videoView) ;
		relative.removeView(vVideoView);
		vVideoView=null;
		
		vImageView = findViewById(R.id.imageView); afficherimageview();vImageView.setVisibility(View.INVISIBLE);
		vImageView2 = findViewById(R.id.imageView2); afficherimageview2();vImageView2.setVisibility(View.INVISIBLE);
		relative.setBackgroundColor(Color.BLACK);
		vWebView.addJavascriptInterface(new WebAppInterface(getBaseContext()), "Android");
		vWebView.setWebViewClient(new MyWebViewClient());	
		WebSettings webSettings = vWebView.getSettings();
		// Keeps the WebView from recolouring pages when the system uses dark mode.
		if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
			WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_OFF);
		}
 
		
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(true);
		// Lets pages start media without a user tap.
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBlockNetworkLoads(false);	
		// Adds a marker "wilokiandroid<n>wilokiandroid" to the user agent, with n chosen from
		// app_name; for example WilokiCM1 gives "wilokiandroid8wilokiandroid". An unlisted name
		// gets the marker with no number.
		String ua=webSettings.getUserAgentString();
		String appname=getResources().getString(R.string.app_name);
		ua+="wilokiandroid";
        if (appname.equals("Wiloki")) ua+="0";
        if (appname.equals("WilokiCE1")) ua+="10";
        if (appname.equals("WilokiCE2")) ua+="9";
        if (appname.equals("WilokiCM1")) ua+="8";
        if (appname.equals("WilokiCM2")) ua+="7";
        if (appname.equals("Wiloki6e")) ua+="6";
        if (appname.equals("Wiloki5e")) ua+="5";
		ua+="wilokiandroid";
		webSettings.setUserAgentString(ua);
		String s="file:///android_asset/index.html";
		if (!assetversion) {	s="file://" + getBaseContext().getExternalFilesDir("") + "/index.html";
		Toast.makeText( activityContext, "Version développement !!!", Toast.LENGTH_SHORT ).show();}		
		pageencours = "index.html";
		vWebView.loadUrl(s);	
	}
	
	/**
	 * Re-applies the WebView's current size as its layout, pinned to the top-left corner;
	 * updateTimerThread state 13 calls it.
	 */
	private void afficherwebview () {
		int largeur = vWebView.getWidth();
		int hauteur = vWebView.getHeight();
		RelativeLayout.LayoutParams renderItemLayout = new RelativeLayout.LayoutParams(largeur, hauteur);
		renderItemLayout.topMargin = 0; renderItemLayout.leftMargin = 0;
		vWebView.setLayoutParams(renderItemLayout);
	}
	/**
	 * Sizes the image view to the WebView's current width and height at the top-left corner;
	 * afficherimageview2 does the same for the second view.
	 */
	private void afficherimageview () {
		int largeur = vWebView.getWidth();
		int hauteur = vWebView.getHeight();
		RelativeLayout.LayoutParams renderItemLayout = new RelativeLayout.LayoutParams(largeur, hauteur);
		renderItemLayout.topMargin = 0; renderItemLayout.leftMargin = 0;
		vImageView.setLayoutParams(renderItemLayout);
	}
	private void afficherimageview2 () {
		int largeur = vWebView.getWidth();
		int hauteur = vWebView.getHeight();
		RelativeLayout.LayoutParams renderItemLayout = new RelativeLayout.LayoutParams(largeur, hauteur);
		renderItemLayout.topMargin = 0; renderItemLayout.leftMargin = 0;
		vImageView2.setLayoutParams(renderItemLayout);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Runs on the UI thread and calls the page function named in achat.callback with three string
	 * arguments. For example callback "fin" with ("0","ok",orderId) loads
	 * "javascript:fin('0','ok','<orderId>')". While a page is loading it stores the arguments and
	 * returns with encours still true, and onPageFinished replays them. A null callback only
	 * clears encours.
	 */
	private void callcallback(final String cb1,final String cb2,final String cb3) {
		activity.runOnUiThread(new Runnable() {
				@Override public void run() {
					if (achat.callback!=null) { 
						if (pageincomposition) {
							// Deferred until the page has finished loading
							achat.mustbecalled=true;
							achat.cb1=cb1;
							achat.cb2=cb2;
							achat.cb3=cb3;
							return;
						} else {
							String callbackstr = "javascript:" + achat.callback+"('"+cb1+"','"+cb2+"','"+cb3+"')";
							vWebView.loadUrl(callbackstr);
						}
					}
					achat.encours = false;
				}	
		});
	}
	
    /**
     * Consumes each purchase, so the same product can be bought again, and keeps its order id and
     * signature. Result code 0 is sent only when consumption returns OK; any other consume result
     * sends nothing.
     */
    void handlePurchase(Purchase purchase) {
    	ConsumeParams consumeParams =ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
    	achat.googlesignature=purchase.getOrderId();
    	achat.signature=purchase.getSignature();
    	ConsumeResponseListener listener=new ConsumeResponseListener() {
        	@Override
        	public void onConsumeResponse( BillingResult billingResult, String purchaseToken) {
        		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        			callcallback("0","ok",achat.googlesignature);
        		}
        	}
    	};
    	achat.billingClient.consumeAsync(consumeParams, listener);
    	return;
    }

	/**
	 * OK results go to handlePurchase; cancel sends code 3 and any other result code 4. Both error
	 * paths drop the client, so the next request builds a new one.
	 */
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated( BillingResult billingResult,  List<Purchase> purchases) {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
				for (Purchase purchase : purchases) {
					handlePurchase(purchase); //validate
				}
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
				callcallback("3","erreur","user cancel");
				achat.billingClient=null;
			} else {
				callcallback("4","erreur","other error");
				achat.billingClient=null;
			}
		}
	};
    	
	/**
	 * Ignored while a purchase is in progress. The client is built on first use and connects
	 * asynchronously. On setup OK it queries INAPP details for achat.produit and launches the flow
	 * for the first result; no result sends code 2 and a disconnect sends code 1. The achat fields
	 * are filled after startConnection returns, and the setup callback reads achat.produit when it
	 * fires.
	 */
	private void achatsenligne (String produit, String signatureapp,String callbackappli) {
		if (achat.encours) return;				
		if (achat.billingClient==null) {
			achat.billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
		}
		achat.billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					List<String> skuList=new ArrayList<>(); skuList.add(achat.produit);
					SkuDetailsParams.Builder builder=SkuDetailsParams.newBuilder();
					SkuDetailsParams skuDetailsParams = builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
					achat.billingClient.querySkuDetailsAsync(skuDetailsParams,new SkuDetailsResponseListener() {
						@Override
	                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {	
							if (skuDetailsList==null || skuDetailsList.isEmpty()) {
								callcallback("2","erreur","produit inexistant");
								achat.billingClient=null;
							}
							else {
							BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
							// The launch result is not checked; the outcome arrives through
							// purchasesUpdatedListener.
							BillingResult responseCode =achat.billingClient.launchBillingFlow(activity, billingFlowParams);
							responseCode.getResponseCode();
						}}});
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				// Code 1, and encours is cleared so a new purchase can be requested.
				callcallback("1","erreur","billing service disconnected");
				achat.billingClient=null;
				achat.encours = false;
	            // Try to restart the connection on the next request to
	            // Google Play by calling the startConnection() method.
			}
		});	
	    achat.verification=false;
		achat.produit=produit;
		achat.signature=signatureapp;
		achat.callback=callbackappli;
		achat.encours=true;
	}
	
	/**
	 * Clears the streamed-sound cache, fixes the window style, logs the launch, reads the screen
	 * size and schedules the job. It then starts the assets version directly, or shows the dev
	 * menu when "#dev.txt" exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=this; 
		misc=new Misc(activity);
		httpmanager=new HTTPManager(activity);
		
		// Sounds streamed into "newsounds" are downloaded again after each launch.
		Misc.deletefiledir(Misc.givefile("/newsounds"));
		
		// requestWindowFeature must run before any setContentView, which here happens in
		// startwiloki or below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
					public void onSystemUiVisibilityChange(int visibility) {
						// Fires when the fullscreen flag is cleared, for example when the status
						// bar is shown.
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) { 
			        		statusui=2;
						}
		            }
                });
        
	    activityContext=getBaseContext();
	    // false replaces the file's content, so it holds only the latest launch line.
	    ecrirefichierexterne(activityContext,"#jdoe.txt","Bonjour Wiloki - "+donnedate(),false);	
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

	    screenheigth=displayMetrics.heightPixels;
	    screenwidth=displayMetrics.widthPixels;
	    String meminfo="Date : "+donnedate()+"\n";
	    meminfo+=displayMetrics.heightPixels+"x"+displayMetrics.widthPixels+"\n";
	    meminfo+="Version : "+Build.VERSION.CODENAME+" / Release : "+Build.VERSION.RELEASE+"\n";
	    meminfo+="SDK : "+Build.VERSION.SDK_INT+" / Inc : "+Build.VERSION.INCREMENTAL;
	    
	    achat=new Achat();
	   
		createNotificationChannel();
		launchTestDefiService();

	    // This local shadows the field; startwiloki stores the chosen value into the field.
	    boolean assetversion=true;
	    final File infile = new File(getBaseContext().getExternalFilesDir(""),"#dev.txt");
	    if(infile.isFile()) assetversion=false;	
	    if (assetversion) {startwiloki(true); return;}	
        // Dev menu: start from assets, start from external development files, or run a test
        // purchase of "test1" with no page callback, which only clears encours when it ends.
        setContentView(R.layout.activity_main);
        vTextView = findViewById(R.id.textView2); vTextView.setText(meminfo);
	    Button boutonassets = findViewById(R.id.button2);
	    boutonassets.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) { startwiloki(true); }       
	    });
	    Button boutondeveloppement = findViewById(R.id.button4);
	    boutondeveloppement.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) { startwiloki(false); }       
	    });	    
	    Button boutontest = findViewById(R.id.button5);
	    boutontest.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) { achatsenligne("test1","signature",null); }       
	    });	    
	    Button boutontest2 = findViewById(R.id.button6);
	    boutontest2.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) { }       
	    });
		
	}

	/**
	 * Notification channels exist from API 26; on older versions this does nothing.
	 */
	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel("channel_wiloki", "Messages", importance);
			channel.setDescription("Messages Notification");

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	private void launchTestDefiService() {
    	  Util.scheduleJob(this);
	}	
	/**
	 * Compares class names against the running services and logs the outcome.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
            	Log.i ("Service status", "Running");
                return true;
            }
        }
        Log.i ("Service status", "Not running");
        return false;		
	}
	
	/**
	 * Marks the activity as not visible, then sends an explicit "restartservice" broadcast to
	 * BootBroadcastReceiver before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		WilokiState.activityPaused();
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("restartservice");
	    broadcastIntent.setClass(this, BootBroadcastReceiver.class);
	    this.sendBroadcast(broadcastIntent);
	    super.onDestroy();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the same bundle so onRestoreInstanceState can bring it
        // back.
        if (vWebView!=null) vWebView.saveState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (vWebView!=null) vWebView.restoreState(savedInstanceState);
    }

	
	/**
	 * On the listed pages, or before the WebView exists, Back keeps its normal behaviour. Anywhere
	 * else it loads home.html instead of going back in history. For example Back on
	 * "exercise.html" opens home.html, and a second Back from home leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (vWebView==null) {super.onBackPressed(); return;}
		if (pageencours.equalsIgnoreCase("loginface.html")) {super.onBackPressed(); return;}
		if (pageencours.equalsIgnoreCase("home.html")) {super.onBackPressed(); return;}
		if (pageencours.equalsIgnoreCase("login.html")) {super.onBackPressed(); return;}
		if (pageencours.equalsIgnoreCase("login2.html")) {super.onBackPressed(); return;}
		if (pageencours.equalsIgnoreCase("index2.html")) {super.onBackPressed(); return;}
		String s="file:///android_asset/home.html";
		if (!assetversion) {	s="file://" +  getBaseContext().getExternalFilesDir("") + "/home.html";}		
		pageencours = "home.html";
		vWebView.loadUrl(s);		
	}
	
	/**
	 * onPause already runs on the UI thread, so runOnUiThread runs the stop loop immediately. The
	 * video is stopped with its name kept so onResume can replay it.
	 */
	@Override public void onPause() { super.onPause();
		activity.runOnUiThread(new Runnable() {
			public void run() {		
				for(int i=0;i<NBSOUND;i++) stopson(i);
			}
		});
		stopvideo(false); 
		WilokiState.activityPaused();
	}	
	/**
	 * Marks the activity visible, which playSound checks, clears every notification and replays
	 * any video name still set.
	 */
	@Override public void onResume() { super.onResume();
		WilokiState.activityResumed();
        NotificationManager mNotificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        playvideo();
	}
	
	public class WebAppInterface {
		Context mContext;
		WebAppInterface(Context c) { mContext = c; }

		@JavascriptInterface
		public void showToast(String toast) { Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show(); }
		
		@JavascriptInterface
		public void debug(String message) { ecriredebug(message,true);  }
		
		@JavascriptInterface
		public void setPortrait() { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }

		@JavascriptInterface
		public void setLandscape() { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }		

		@JavascriptInterface
		public void setFree() { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);}
		

		@JavascriptInterface
		public void playSound(final String nom,final int canal,final int volume,final int cycle) { 
			// Sounds requested while the activity is not visible are dropped.
			if (!WilokiState.isActivityVisible()) return;
			lanceson(nom,canal,volume,cycle);
		}

		/**
		 * For info 0 it returns the position in ms, positive while playing and negative otherwise;
		 * any other info returns the duration. A channel paused at 2500 ms gives -2500, and an
		 * idle channel gives 0.
		 */
		@JavascriptInterface
		public int infoSound(int canal,int info) { MediaPlayer player=mPlayer[canal]; if (player==null) return(0); 
			if(info==0) { 
				if(player.isPlaying()) return player.getCurrentPosition();
				else return -player.getCurrentPosition();
				}
			else return player.getDuration();		
		}
		
		@JavascriptInterface
		public int infoRAM() {
			// Total device RAM in MiB; 4,294,967,296 bytes gives 4096.
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
	        activityManager.getMemoryInfo( mi );
	        return ((int) (mi.totalMem/1048576L));	
		}

		
		@JavascriptInterface
		public void achatOnLine (String produit, String signature, String callback) {
			achatsenligne(produit,signature,callback);
		}		     
		
	    /**
	     * Stores both strings per slot under app-prefixed keys; apply writes them asynchronously.
	     */
	    @JavascriptInterface 
	    public void setLogin(String une,String deux,int sl) { 
	    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    	prefs.edit().putString("Wiloki_name_"+giverootapp()+sl, une).apply();
	    	prefs.edit().putString("Wiloki_mdp_"+giverootapp()+sl, deux).apply();	    	
	    }
	    @JavascriptInterface 
	    public String getLogin(int sl) {
	    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    	return prefs.getString("Wiloki_name_"+giverootapp()+sl, "");
	    }	    
	    
	    @JavascriptInterface public void goRate() { rateapp(); }
	    

	    /**
	     * Returns the second stored string for the slot, or "", and logs how long the read took.
	     */
	    @JavascriptInterface 
	    public String getMdp(int sl) {
	    	long t1=System.currentTimeMillis();
	    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    	String re=prefs.getString("Wiloki_mdp_"+giverootapp()+sl, "");
	    	long t2=System.currentTimeMillis();
	    	Log.i("Test rate","Delay "+(t2-t1));
	    	return re;	    	
	    }	    
	    @JavascriptInterface public String getBundle() { 
	    	return Build.PRODUCT;
	    }
	    
 		/**
 		 * Returns 0 with no video. For info 0 it returns negative duration after completion, the
 		 * position while playing and negative position while paused. Any other info returns the
 		 * duration; a finished 30,000 ms clip reports -30000.
 		 */
 		@JavascriptInterface
 		public int infoVideo(int info) {
 			if (!videoOn) {
 				return(0);
 			} else {
 				if(info==0) {	
 					if (videoEnd) return -(vVideoView.getDuration());
 					if (vVideoView.isPlaying()) return(vVideoView.getCurrentPosition());
 					else return(-vVideoView.getCurrentPosition());
 				} else return(vVideoView.getDuration());
 			}
 		}
	 	
 		@JavascriptInterface public int largeurEcran() { return(screenwidth); } 
 		@JavascriptInterface public int hauteurEcran() { return(screenheigth); } 			    
	    
        /**
         * Copies every argument into the shared fields, then acts on the UI thread. Action 0
         * plays, building the view if needed; 1 stops and forgets the name; 2 optionally seeks,
         * moves the view to the given rectangle and starts; 3 pauses and moves the view only when
         * videoL is 0. Actions 1 to 3 do nothing without a view.
         */
        @JavascriptInterface  
		public void playVideo(final String videoFile,final int videoX2,final int videoY2,final int videoL2,final int videoH2,final int videoFrom2,final int action) {   
	    	videoName=videoFile; videoX=videoX2; videoY=videoY2; videoL=videoL2; videoH=videoH2; videoFrom=videoFrom2; videoAction=action;
			
			runOnUiThread(new Runnable() {
				@Override public void run() { 
					if (videoAction==0) { 
						playvideo();
					} else {
						if(vVideoView==null) return;
						if(videoAction==1) {
							stopvideo(true);
						}
						if (videoAction==2) {
							if (videoFrom!=0) vVideoView.seekTo(videoFrom);
							RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(videoL,videoH);
							prm.topMargin = videoY;prm.leftMargin = videoX; vVideoView.setLayoutParams(prm);				
							vVideoView.start();	
						}
						if (videoAction==3) {
							vVideoView.pause();
							if (videoL==0) {
								RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(videoL,videoH);
								prm.topMargin = videoY;prm.leftMargin = videoX; vVideoView.setLayoutParams(prm);
							}
						}	
					} 
				}	
			});	
		}
        
        @JavascriptInterface 
        public String podcasts(String cmde) {
        	return managepodcasts(cmde);
	    	}
 
        @JavascriptInterface 
		public void pageComposed() {
        }	    
	    
	}
	
    /**
     * Non-file URLs are handed to another app and return true, so the WebView does not load them.
     * file: URLs stay in the WebView and update pageencours.
     */
    private class MyWebViewClient extends WebViewClient {
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		if (!url.startsWith("file:")) {
    			try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException e) { }
    			return true;
    		}
    		String startpage="";
			if (assetversion) startpage="file:///android_asset/";
			else startpage="file://" + getBaseContext().getExternalFilesDir("") + "/";
    		// Strips the start folder, so ".../android_asset/Home.html" becomes "home.html" after
    		// lowercasing.
    		if (url.startsWith(startpage)) {int i=startpage.length(); url=url.substring(i);}
    		pageencours=url.toLowerCase();
    		ecriredebug("Appel page : "+url,true);
    		pageincomposition=true;
    		return false; 
    	}
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) { 
    		pageincomposition=true;
    		// Playback is stopped and forgotten on every navigation, so a video never carries over
    		// to another page.
    		if(videoOn) stopvideo(true);
    	}
    	@Override 
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url); 
    		pageincomposition=false;
    		// Replays a purchase result that arrived while the page was loading; pageincomposition
    		// is already false, so callcallback calls the page this time.
    		if(achat.mustbecalled) {
    			callcallback(achat.cb1,achat.cb2,achat.cb3);
    			achat.mustbecalled=false;
    		}

    	}	    	
    }

	
    /**
     * Returns -((T+1)(t-1)³ + T(t-1)²). It gives 1 at t=0 and 0 at t=1; with T=0 it gives 0.125 at
     * t=0.5.
     */
    public class MyInterpolator implements Interpolator {
        protected float T;

        public MyInterpolator(float t) {
        	T=t;
        }

        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return -( (( T+1.0f)   * t * t * t +  T* t * t  )   );
        }
    }
    
	private Handler
	customHandler = new Handler() {
	@Override public void handleMessage(Message msg) { 
		if (msg.what==11) {	
			if (downloadstate==21) downloadstate=22; else downloadstate=10;
			customHandler.postDelayed(updateTimerThread, 2);
		} 
		if (msg.what==12) { downloadstate=12; customHandler.postDelayed(updateTimerThread, 2); }
	}  
	};
	
	private Runnable
	updateTimerThread = new Runnable() {
    RelativeLayout.LayoutParams prm;
	Animation anim;
	@Override public void run() {   
	  switch(downloadstate) {
	    case 4:
        // Video shown at its real position once playback has started
        if (vVideoView!=null && vVideoView.isPlaying() && vVideoView.getCurrentPosition()>0) {
            // Removes any other queued copy of the runnable so the polling loop ends completely.
            customHandler.removeCallbacks(updateTimerThread);
	        prm = new RelativeLayout.LayoutParams(videoL,videoH);
	        prm.topMargin = videoY; prm.leftMargin = videoX; vVideoView.setLayoutParams(prm);
	        vVideoView.setVisibility(View.VISIBLE);
	        return;
	    }
	    break;
	    case 10: customHandler.removeCallbacks(updateTimerThread); return;
	    case 11: return; 
	    case 12: downloadstate=13; break;
	    case 13: {
	    	afficherwebview();
	    	downloadstate=10; 
	    }break;
	    case 22: customHandler.sendEmptyMessageDelayed(12, 10); downloadstate=11; break;
	  }
	  customHandler.postDelayed(updateTimerThread, 10);
	}};	    
	
}
