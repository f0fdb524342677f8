/*
 * Finds a USB modem whose vendor.product id is listed in DIDs and asks the user for USB
 * permission. When permission is granted it opens the first interface with both bulk IN and bulk
 * OUT endpoints, resets the modem with ATZ and turns on caller ID with the first command the modem
 * accepts. It then polls the input endpoint on a background thread and sends caller ID records to
 * the page through modem_event. The setup calls and the polling thread share the bytes buffer and
 * the connection. listen() starts only after setup finishes, and close() ends the polling.
 */
package braledex.kiosko;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

public class Modem implements Runnable {

	final String [] DIDs = { "1394.4937", "1394.4905", "1150.10386" }; // vendorID.productID of supported modems
	WebView view;
	Context context;
	UsbDeviceConnection connection;
	final String ACTION_USB_PERMISSION = "ACTION_USB_PERMISSION";
	/**
	 * Registered only after a device matching DIDs is found.
	 */
	final BroadcastReceiver receiver;

	UsbEndpoint input = null;
	UsbEndpoint output = null;

        public Modem(Context context, WebView _view) {
		view = _view;
		this.context = context;
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if (!ACTION_USB_PERMISSION.equals(action)) return;
		    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		    if (device == null) {
				Main.log("modem - null device");
				return;
			}

	            if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				Main.log("modem - permission not granted");
				return;
			}
			UsbInterface usb_interface = null;
			// input and output are reset for each interface, so both endpoints come from the same
			// one. usb_interface is left at the first interface that has both.
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				usb_interface = device.getInterface(i);
				input = null;
				output = null;
				for (int j = 0; (null == input || null == output) && j < usb_interface.getEndpointCount(); j++) {
				    UsbEndpoint endpoint = usb_interface.getEndpoint(j);
				    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (null == input && endpoint.getDirection() == UsbConstants.USB_DIR_IN) input = endpoint;
					if (null == output && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) output = endpoint;
				    }
				}
				if (null != input && null != output) break;
			}
			if (null == input || null == output) {
				Main.log("modem - null input/output");
				return;
			}
			UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		    connection = manager.openDevice(device);
		    	if (null == connection) {
				Main.log("modem - openDevice failed");
				return;
			}
		    connection.claimInterface(usb_interface, true); // true - will take control away from a/ kernel driver or userspace
		    int rc = connection.controlTransfer(33, 34, 1, 0, null, 0, 1000); // Set Control Line State - DTR
		    if (rc < 0) {
			Main.log("modem - controlTransfer failed");
		    }
		    String resp = null;
		    int i = 0;
		    // call() returns null on any failure, so the loop retries until "OK" or three
		    // attempts.
		    while (!"OK".equals(resp) && i < 3) { // retry up to 3 times
			resp = call("ATZ");
			Log.d("modem", "ATZ : ["+resp+"]");
			i++;
		    }
		    if (!"OK".equals(resp)) {
			Main.log("modem - ATZ failed");
			return;
		    }
		    // caller ID commands of different modems; stop at the first accepted one
		    String [] cmd = { "AT#CID=1", "AT+VCID=1", "AT#CC1", "AT*ID1", "AT%CCID=1", "AT#CLS=8#CID=1" };
		    resp = null;
		    // Stops at the first command answered with "OK". If every command is rejected, resp is
		    // not "OK" and listening never starts.
		    for (i=0; !"OK".equals(resp) && i<cmd.length; i++) {
			resp = call(cmd[i]);
			Log.d("modem", cmd[i] + " : ["+resp+"]");
		    }
		    if (!"OK".equals(resp)) {
			Main.log("modem - call CID failed");
			return;
		    }

		    listen();
		}
	    };

	    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	    // Every attached device matching an entry in DIDs gets a permission request. The break
	    // only leaves the loop over DIDs.
	    for (UsbDevice device : manager.getDeviceList().values()) {
	    	Log.d("modem", device.getVendorId() + "." + device.getProductId());
	        for (String did : DIDs)
	        	if (did.equals(device.getVendorId() + "." + device.getProductId())) {
				Main.log("modem - " + device.getVendorId() + "." + device.getProductId());
				PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
				context.registerReceiver(receiver, new IntentFilter(ACTION_USB_PERMISSION));
				manager.requestPermission(device, permissionIntent);
				break;
	        }
	    }
	}

    	String call(String cmd) { // sends a command and returns the first response line, skipping the echo
		// Reads first to drain pending input, so the next read holds this command's reply. For
		// "ATZ\r\r\nOK", the first trimmed line equals the command and the second, "OK", is
		// returned.
		read();
		int send = send(cmd);
		if (send <= 0) {
			return null;
		}
	
		String data = read();
		if (null == data) {
			return null;
		}
		String [] lines = data.trim().split("\n");
		String line = lines[0].trim();
		if (line.equals(cmd) && 1 < lines.length) line = lines[1].trim(); // skip ECHO

		return line;
	}
	
    int send(String data) {
		if (null == connection) return -1; // closed
		if (null == data || 0 == data.length()) return 0; // nothing to send
		// Commands end with a carriage return. bulkTransfer returns the number of bytes sent, or a
		// negative value on failure, within 100 ms.
		byte[] raw = (data+"\r").getBytes();
		return connection.bulkTransfer(output, raw, raw.length, 100);
    }

	byte [] bytes = new byte[1024];

    public String read() {
		// Returns null on timeout or error. Bytes are decoded with the platform default charset.
		int received = connection.bulkTransfer(input, bytes, bytes.length, 100);
		if (received <= 0) return null;
		return new String(bytes, 0, received);
    }
	
	public void close() {
		// Setting done makes run()'s loop end at its next check.
		done = true;
		try { context.unregisterReceiver(receiver); } catch (Exception e) {} // registered only for a supported modem
		
		Main.log("modem - close connection");
		if (null != connection) {
		    connection.close();
		    connection = null;
		}

	}

	void listen() {
	    new Thread(this).start();
	}

	volatile boolean done = false;
	public void run() {
		Log.d("modem", "listening started...");
		done = false;
		// Each cycle is a 5 ms read plus a 150 ms sleep. Exceptions from a closed connection are
		// ignored until done is set.
		while (!done) {
			try {
				int received = connection.bulkTransfer(input, bytes, bytes.length, 5); // 5msecs read timeout vs. 100 for call
				if (received > 0) {
					String s = new String(bytes, 0, received).trim();
					Log.d("modem", s);
					event(s);
				}
			} catch (Exception e) {
			}
			try {
				Thread.sleep(150);
			} catch (Exception e) {
			}
		}
	}

	String caller = "";
	/**
	 * Turns a record with lines such as "DATE=x" and "NMBR=y" into "DATE=x|NMBR=y", keeping only
	 * DATE, TIME, NMBR and NAME. RING is only logged, and a record with no known field sends
	 * nothing.
	 */
	void event(String receive) {
		if (0 == receive.length()) return;
		if (receive.startsWith("RING")) { Main.log("modem - [RING]"); return; }
		List<String> items = Arrays.asList("DATE","TIME","NMBR","NAME");
		String [] entry = receive.split("\n");
		caller = "";
		for (String item : entry) {
			String [] pair = item.split("=");
			// A line with no '=' or more than one is skipped, so a value that contains '=' is
			// dropped.
			if (2 != pair.length) continue;
			pair[0] = pair[0].trim();
			if (!items.contains(pair[0])) continue;
			if (0 < caller.length()) caller += "|";
			caller += pair[0]+"="+pair[1].trim();
		}
		Main.log("modem - [" + caller + "]");
		if (0 == caller.length()) return;
		final String event = caller; // the next record may reset caller before this event runs
		view.post(new Runnable(){
			public void run(){
				view.loadUrl("javascript:modem_event('"+Main.js(event)+"')");
		}});
	}
}
