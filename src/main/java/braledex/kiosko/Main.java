/*
 * Runs a full-screen WebView kiosk and exposes device functions to its JavaScript under the name
 * "kiosko": receipt printing over raw TCP or through the bound IWoyouService, a customer LCD, SMS
 * through an HTTP API, a device id and a click sound. onCreate wires the WebView and registers the
 * bridges. It binds the print service, starts the Modem and Notifi helpers and finally calls
 * load(). load() takes the page URL from a "fixed_url" string resource or from the IP saved in the
 * "KIOSKO" preferences, and opens the setup() dialog when neither gives one. Results of bridge
 * calls reach the page as javascript: URLs posted to the UI thread.
 */
package braledex.kiosko;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class Main extends AppCompatActivity {
	final Context context = this;

    /**
     * Hides both the status and navigation bars and lays the content out under them.
     * IMMERSIVE_STICKY lets a swipe show them only briefly.
     */
    final static int HIDDEN = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	/**
	 * Collects every log() line for the life of the process. setup() shows this text in its
	 * dialog.
	 */
	static public String log = "";
	/**
	 * Cache filled by the first successful muid() call.
	 */
	static String muid;

    public static void log(String txt) {
        Log.i("log", txt);
        log = log + txt + "\n";
    }

    // escapes text for use inside a single-quoted JavaScript string
    static String js(String s) {
        if (null == s) return null;
        // Backslashes are doubled first, so the backslashes added afterwards for quotes and line
        // breaks are not doubled again; a'b becomes a\'b.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		getString("fixed_url");

        setContentView(R.layout.main);

		final View setup = findViewById(R.id.setup);

        // The setup button is visible only during the 3 s after a long press. Tapping it hides the
        // button and opens the dialog.
        setup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setup.setVisibility(View.GONE);
                setup();
            }
        });

        WebView view = findViewById(R.id.webview);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {    
                super.onPageStarted(view, url, favicon);
				// progress is created later in onCreate but before load() starts any page, so the
				// first page start closes the loading dialog.
				if (progress != null)
					progress.dismiss();
            }
        });

        view.setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setup.setVisibility(View.VISIBLE);
                // This Handler is bound to the UI thread's looper. The button is hidden after 3000
                // ms whether or not it was tapped.
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        setup.setVisibility(View.GONE);
                    }
                }, 3000 );
                return true;
            }
        });

        view.setOnTouchListener( new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Re-applies the hidden bars on every touch. Returning false lets the WebView
		        // still handle the touch.
		        hideSystemUi();
		        return false;
		    }
		});

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) actionBar.hide();

        setup.setVisibility(View.GONE);
        hideSystemUi();

        WebSettings ws = view.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);

        // Only methods marked @JavascriptInterface on these objects can be called from the page,
        // under the names gw_pax, gw_exadigm and kiosko.
        view.addJavascriptInterface(new PAX(context, view), "gw_pax");
		view.addJavascriptInterface(new Exadigm(view), "gw_exadigm");
		view.addJavascriptInterface(this, "kiosko");

        // Explicit intent to the woyou package. woyouService stays null until onServiceConnected
        // runs, and woyou() ignores requests until then.
        Intent it = new Intent();
        it.setPackage("woyou.aidlservice.jiuiv5");
        it.setAction("woyou.aidlservice.jiuiv5.IWoyouService");        
        startService(it); // SUNMI

		conn = new ServiceConnection() { // SUNMI
			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				woyouService = null;
			}
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				woyouService = IWoyouService.Stub.asInterface(iBinder);
				// Runs on every connection, including reconnects, so the font size is set again
				// each time.
				woyou("font.size", 27.5f); // set font size at start
			}
		};
		bindService(it, conn, Context.BIND_AUTO_CREATE); // SUNMI

		progress = new ProgressDialog(context);
		progress.setMessage("Loading application. Please wait...");
		progress.show();

		// initialize here
		modem = new Modem(this, view);
		// Notifi.start() opens the WebSocket server on its own thread.
		notifi = new Notifi(view);
		notifi.start();
		audio = (AudioManager)getSystemService(AUDIO_SERVICE);

		load();
    }

	ProgressDialog progress = null;
	
	IWoyouService woyouService = null; // SUNMI
	ServiceConnection conn = null; // SUNMI

	@Override
	protected void onDestroy() {
		// Stops the modem polling and the WebSocket server and unbinds the print service. Each
		// later step sits in its own try so a failure does not skip the rest.
		modem.close();
		try { notifi.stop(); } catch (Exception e) {}
		if (null != conn) // SUNMI
			try { unbindService(conn); } catch (Exception e) {}
		super.onDestroy();
	}
    
    private void hideSystemUi() {
    	// Full screen stays on unless a "fullscreen" string resource equals "false". A missing
    	// resource gives null and keeps it on.
    	String s = getString("fullscreen");
    	if ("false".equals(s)) return;
    	WebView view = findViewById(R.id.webview);
        view.setSystemUiVisibility(HIDDEN);
    }

    private void load() {
		WebView view = findViewById(R.id.webview);

		String url = getString("fixed_url");
		String ip = null;

		if (null == url || 0 == url.length()) {
			SharedPreferences settings = getSharedPreferences("KIOSKO", MODE_PRIVATE);
			ip = settings.getString("ip", null);
			url = url(ip);
		}

		if (null != url && 0 < url.length()) { // non-empty url
			// Passing true also drops the disk cache, so the page is fetched again from the
			// server.
			view.clearCache(true); // clear cache before loading
			view.loadUrl(url);
			return;
		}

		setup();
    }

	private String getString(String id) {
		// Resolves the resource by name at runtime, so a build without it gets null here instead
		// of an exception. A result of 0 means no such resource.
		int resid = context.getResources().getIdentifier(id, "string", context.getPackageName());
		if (0 == resid) return null;
		return getString(resid);
	}

	private String url(String _ip) {
		if (null == _ip || 0 == _ip.length()) return null;
		return "http://"+_ip+":8081/"+getString("app_url"); // URL build from IP
	}

	private void setup() {
        final WebView view = findViewById(R.id.webview);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View _view = inflater.inflate(R.layout.setup, null);

		alert.setView(_view);
		alert.setTitle(getString(R.string.app_name)+" "+BuildConfig.VERSION_NAME);

		final String fixed_url = getString("fixed_url");

		final EditText edit = _view.findViewById(R.id.ip);
		// With a fixed URL the IP field is hidden and ignored, and RELOAD just reloads that URL.
		if (null != fixed_url && 0 < fixed_url.length()) { // use compile time URL
			edit.setVisibility(View.INVISIBLE);
		} else {
			edit.setVisibility(View.VISIBLE);
			SharedPreferences settings = getSharedPreferences("KIOSKO", MODE_PRIVATE);
			String ip = settings.getString("ip", null);
			edit.setText(null == ip ? "" : ip);
		}

		TextView lview = _view.findViewById(R.id.log);
		lview.setText(log);

        alert.setPositiveButton( "RELOAD", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	hideSystemUi();

                String ip;

				if (null != fixed_url && 0 < fixed_url.length()) { // use compile time URL
					ip = fixed_url;
				} else { // get IP from UI & save
					// An empty entry closes the dialog without saving or reloading. The bare
					// trimmed text is saved rather than the built URL, so load() can rebuild it
					// through url().
					ip = edit.getText().toString().trim(); // IP address
					if (0 == ip.length()) return;
					ip = url(ip);

					SharedPreferences settings = getSharedPreferences("KIOSKO", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
								
					editor.putString("ip", edit.getText().toString().trim());
					editor.apply();
				}

				view.loadUrl("about:blank"); // clear the view before reloading
                view.clearCache(true); // clear cache before loading
				// At this point ip holds a full URL, either fixed_url or the one built by url().
				view.loadUrl(ip);
            }
        });
        
        alert.setNegativeButton( "CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                hideSystemUi();

                if ((null == fixed_url || 0 == fixed_url.length()) &&
                		0 == edit.getText().toString().trim().length()) { }
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

	@JavascriptInterface
	public void reload() {
		final WebView view = findViewById(R.id.webview);
		// Bridge methods are called off the UI thread, and WebView methods must run on it, so
		// load() is posted.
		view.post(new Runnable(){
            public void run(){
                load();
        }});
	}

    @JavascriptInterface
    public void print(String addr, String text) { // kiosko [sunmi]
    	// This address goes to the bound print service. Any other value is treated as a network
    	// host.
    	if (addr.equals("sunmi")) { // SUNMI
    		woyou("print.text", text);
    		return;
    	}

    	Socket s = new Socket();
        try {
            // Writes the text plus a line separator to TCP port 9100, with a 2000 ms connect
            // timeout. Closing the PrintWriter flushes it. Errors are only logged and nothing is
            // reported to the page.
            s.connect(new InetSocketAddress(addr, 9100), 2000);
	        PrintWriter out = new PrintWriter(s.getOutputStream());
	        out.println(text);
	        out.close();
        } catch (Exception e) {
            Log.d("_", String.valueOf(e.getMessage()));
        } finally {
            try {
            	s.close();
            } catch (Exception e) {
            }
        }
    }

    @JavascriptInterface
    public void lcd_op(String addr, String action) { // kiosko [on/off/init/clear] [sunmi]
    	if (addr.equals("sunmi")) { // SUNMI
    		// The action is appended to "lcd.", so on, off, init and clear match woyou's branches.
    		// Any other action matches nothing and is ignored, and so are addresses other than
    		// this one.
    		woyou("lcd."+action);
    	}
    }

    @JavascriptInterface
    public void lcd_text(String addr, String text) { // kiosko [sunmi]
    	if (addr.equals("sunmi")) { // SUNMI
    		woyou("lcd.text", text);
    	}
    }

	void woyou(String op, float val, String text) { // SUNMI
		// Single dispatcher for the print service: val is read only by font.size and text only by
		// print.text and lcd.text. print.text sends the text's bytes in the platform default
		// charset. Service exceptions are logged and dropped.
		if (null == woyouService) return;
		try {
			if (op.equals("font.size"))
				woyouService.setFontSize(val, null);
			else if (op.equals("print.text"))
				woyouService.sendRAWData(text.getBytes(), null);
			else if (op.equals("lcd.init"))	
				woyouService.sendLCDCommand(1);
			else if (op.equals("lcd.on"))	
				woyouService.sendLCDCommand(2);
			else if (op.equals("lcd.off"))	
				woyouService.sendLCDCommand(3);
			else if (op.equals("lcd.clear"))	
				woyouService.sendLCDCommand(4);
			else if (op.equals("lcd.text"))
				woyouService.sendLCDString(text, null);
		} catch (Exception e) {
            Log.d("_", String.valueOf(e.getMessage()));
		}
	}
	
	void woyou(String op) { // SUNMI
		// The overloads fill the arguments their operation does not read with 0 or null.
		woyou(op, 0, null);
	}

	void woyou(String op, float val) { // SUNMI
		woyou(op, val, null);
	}

	void woyou(String op, String text) { // SUNMI
		woyou(op, 0, text);
	}


	Modem modem = null;
	Notifi notifi = null; // WebSockets Server
	

	/**
	 * Holds the outcome of the latest sms() call and then becomes its event payload.
	 */
	String sms_error; // callback arg
	AudioManager audio = null;

    static String nexmo = "https://rest.nexmo.com/sms/json?api_key=YOUR_API_KEY&api_secret=YOUR_API_SECRET&from=15550100000";

		@JavascriptInterface
		public void sms(String to, String text) {
			Log.d("-", "sms "+to+" "+text);
			sms_error = null;
			// Keeps only digits and prefixes 1 to a 10-digit number. Anything that is not then 11
			// digits starting with 1 is rejected, so a formatted 10-digit entry passes as 1 plus
			// its digits.
			to = to.replaceAll("[^0-9]+","");
			if (to.length() == 10) to = "1"+to; // make sure 11 digit
			if (to.length() != 11 || !to.startsWith("1")) sms_error = "InvalidPhoneNumber";
			if (null == sms_error) {
				// Checks the prefixes 1000, 1111 up to 1999 at position 0, rejecting any number
				// whose area code repeats one digit.
				for (int i=0; i<=9; i++) {
					String prefix = "1"+i+i+i; // bogus area codes 000, 111, 222 etc
					if (to.indexOf(prefix) == 0) {
						sms_error = "InvalidPhoneNumber";
						break;
					}
				}	
			}
			if (null == sms_error) {
				try {
					text = URLEncoder.encode(text, "UTF-8");
					// The text is URL-encoded as UTF-8 and appended with the destination to the
					// fixed query string. http() with a null param does a GET. Any exception,
					// including a failed parse, becomes its simple class name as the error.
					JsonObject v = JsonObject.readFrom(http(false, nexmo+"&to="+to+"&text="+text, null, null));
					if (null == v.get("messages")) {
						sms_error = "InvalidSMSServerResponse";
					} else {
						// Only the first message's status is used. When it has no status,
						// sms_error stays null and is reported as null.
						JsonObject message = v.get("messages").asArray().get(0).asObject();
						if (null != message.get("status"))
							sms_error = message.get("status").asString();
					}
				} catch (Exception e) {
					sms_error = e.getClass().getSimpleName();
				}
			}
			log("sms - " + sms_error);
			// The page receives "<digits>:<status or error>".
			sms_error = to + ":" + sms_error;
			final String event = sms_error; // a later call may set sms_error before this event runs
			final WebView view = findViewById(R.id.webview);
			view.post(new Runnable(){
				public void run(){
					view.loadUrl("javascript:sms_event('"+event+"')");
			}});
		}
		
		String http(boolean post, String where, String[][] prop, String param) throws Exception {
			// An empty param forces a GET. A non-empty param is added as a query string for a GET
			// or written as the body for a POST. Any status other than 200 returns null.
			if (empty(param)) post = false;
			if (!post && !empty(param)) {
				where += "?" + param;
			}
			URL url = new URL(where);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			if (null != prop)
				for (int i=0; i<prop.length; i++)
					urlConnection.setRequestProperty(prop[i][0], prop[i][1]);
			if (post) {
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.writeBytes(param);
				wr.flush();
				wr.close();
			}
			int responseCode = urlConnection.getResponseCode();
			log("http - " + responseCode);
			if (responseCode != 200) return null;

			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String inputLine;
			// readLine drops line breaks, so a multi-line body comes back joined into one line.
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null)
				response.append(inputLine);
			in.close();

			return response.toString();
		}

		boolean empty(String s) {
			return null == s || 0 == s.length();
		}

	@JavascriptInterface
	public String muid() { // "<MAC as 12 hex digits>|<IPv4 address>"
		// The value is cached only after success. A failed lookup returns null and is retried on
		// the next call.
		if (null != muid)
			return muid;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface intf = interfaces.nextElement();
				// Takes the first interface that is neither loopback nor virtual and has both an
				// IPv4 address and a 6-byte MAC.
				if (intf.isLoopback() || intf.isVirtual()) continue;
				Enumeration<InetAddress> addrs = intf.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
		    		if (!(addr instanceof Inet4Address)) continue;
	    			byte[] mac = intf.getHardwareAddress();
	    			if (null == mac) continue;
	    			if (6 != mac.length) continue;
				    // BigInteger(1, mac) reads the bytes as unsigned, and %012X pads to 12 digits,
				    // so a MAC whose first byte is 0x0A still starts with "0A".
				    muid = String.format("%012X", new BigInteger(1, mac));
					muid = muid + "|" + addr.getHostAddress();
					log(muid);
					return muid;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	@JavascriptInterface
	public void beep() { // kiosko
		// audio is null only until onCreate sets it.
		if (null == audio) return;
		audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}
}
