/*
 * Lets the user pick a media server to connect to, from a saved list, a manual entry dialog or
 * replies to a UDP broadcast. Each server is a string "address:port:pin". The list is kept in two
 * index-aligned lists and saved to preferences as a "~"-joined string. addServer is the single
 * entry point that validates entries, may start a connection, and rebuilds the list adapter.
 * Connections run on a background AsyncTask, and a successful one records the server as the last
 * one used and opens the main tabbed screen. A store licence check is also started on creation; if
 * it is refused, the store page is opened and the process exits.
 */
package com.allarel.nextpvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.allarel.nextpvr.Utility.DeviceType;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.UUID;

public class SelectServerActivity extends AppCompatActivity implements SwipeListView.SwipeListViewCallback {

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * The licence checker is built in onCreate and queried once through doCheck; the result
     * arrives later on the callback below.
     */
    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;

    /**
     * servers holds full "address:port:pin" strings and serverDisplayNames holds only the address,
     * at the same index. Each add and remove must touch both lists so that a list position maps
     * back to the right server.
     */
    private ArrayList<String> servers = new ArrayList<String>();
    private ArrayList<String> serverDisplayNames = new ArrayList<String>();
    /**
     * Recreated on each addServer call that does not return early. It is backed directly by
     * serverDisplayNames, so removing from that list and calling notifyDataSetChanged updates the
     * view.
     */
    private ArrayAdapter<String> adapter;
    private Button addServerButton;
    private ListView serverListView;
    private Handler mHandler;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_server);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mHandler = new Handler();

        String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        mChecker = new LicenseChecker(
                this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY);
        doCheck();

        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Read before any addServer call, so that only this saved server, if one exists, is
        // connected to automatically.
        lastServer = prefs.getString("last_server", null);

        // Gives the backend a device identifier that stays the same across launches: a random UUID
        // is generated once, saved, and reused from preferences afterwards.
        if (BackendHelper.getInstance().getDeviceIdentifier() == null) {
            String devId = prefs.getString("device_identifier", null);
            if (devId == null) {
                devId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("device_identifier", devId);
                editor.commit();
            }
            BackendHelper.getInstance().setDeviceIdentifier(devId);
        }

        // The profile is only set when the backend has none yet. It is stored as a ready-made
        // query fragment, for example the default "720p - 1.5Mbps" URL-encodes to
        // "&profile=720p+-+1.5Mbps". If encoding throws, the profile stays empty.
        if (BackendHelper.getInstance().getProfile().length() == 0) {
            try {
                String profile = prefs.getString("profile", "720p - 1.5Mbps");
                profile = URLEncoder.encode(profile, "UTF-8");
                BackendHelper.getInstance().setProfile("&profile=" + profile);
            } catch (Exception ex) {

            }
        }

        progressBar = findViewById(R.id.progressBarServerSelect);

        addServerButton = findViewById(R.id.buttonAddServer);

        // Manual entry dialog with an address field and a PIN field; the result goes through
        // addServer like any other server.
        addServerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SelectServerActivity.this);
                builder.setTitle("Add Server");

                LinearLayout layout = new LinearLayout(SelectServerActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);

                final EditText inputAddress = new EditText(SelectServerActivity.this);
                inputAddress.setHint("192.168.1.25");
                inputAddress.setInputType(InputType.TYPE_CLASS_TEXT);
                layout.addView(inputAddress);

                final EditText inputPIN = new EditText(SelectServerActivity.this);
                inputPIN.setHint("0000");
                inputPIN.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                layout.addView(inputPIN);

                builder.setView(layout);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String address = inputAddress.getText().toString();
                        String pin = inputPIN.getText().toString();
                        if (!address.contains(":")) {
                            address = address + ":8866";
                        }
                        String server = address + ":" + pin;
                        addServer(server);

                        // The list is saved from servers rather than from the typed text, so only
                        // entries that addServer accepted are stored, and only when both fields
                        // were non-empty.
                        if (address.length() > 0 && pin.length() > 0) {
                            String data = "";
                            for (String s : servers) {
                                data += s + "~";
                            }
                            SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                            editor.putString("servers", data);
                            editor.commit();
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });


        serverListView = findViewById(R.id.serverListView);
        serverListView.setClickable(true);
        // Box-type devices use plain item clicks. Other devices wrap the list in SwipeListView
        // with this activity as its callback, which supplies getListView, onSwipeItem and
        // onItemClickListener.
        if (DeviceType.isAndroidBox(this)) {
            serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String server = servers.get(position);
                    if (server.length() > 0) {
                        String[] tokens = server.split(":");
                        if (tokens.length == 3) {
                            Toast.makeText(SelectServerActivity.this, "Connecting", Toast.LENGTH_LONG).show();
                            String address = tokens[0];
                            // Entries in servers come only from addServer, whose regex allows one
                            // to five digits, so parseInt cannot fail here. Values up to 99999 can
                            // still pass.
                            int port = Integer.parseInt(tokens[1]);
                            String PIN = tokens[2];
                            ConnectJob job = new ConnectJob(SelectServerActivity.this, address, port, PIN);
                            // doInBackground never reads its arguments, so this string has no
                            // effect on the connection.
                            job.execute("192.168.1.25");
                        }
                    }
                }
            });
        } else {
            SwipeListView list = new SwipeListView(this, this);
            list.exec();
        }

        // Saved entries are split on "~". Trailing or empty pieces are skipped, and each remaining
        // entry goes through addServer, which may auto-connect to the last used server.
        String data = prefs.getString("servers", "");
        if (data.length() > 0) {
            String[] servers = data.split("~");
            for (final String server : servers) {
                if (server.length() > 0) {
                    String[] tokens = server.split(":");
                    if (tokens.length == 3) {
                        addServer(server);
                    }
                }
            }
        }

        // Discovery runs after the saved servers are loaded, so servers it finds are de-duplicated
        // against them by address.
        DiscoveryJob discoverJob = new DiscoveryJob(this);
        discoverJob.execute("192.168.1.25");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing lastServer lets the next activity instance pick its auto-connect target again
        // from preferences.
        BackendHelper.getInstance().disconnect();
        lastServer = null;
    }

    @Override
    public ListView getListView() {
        return serverListView;
    }

    @Override
    public void onSwipeItem(boolean dismissLeft, int position) {
        // Both lists are trimmed at the same index to keep them aligned. The saved string is then
        // rewritten from what remains.
        servers.remove(position);
        serverDisplayNames.remove(position);

        String data = "";
        for (String s : servers) {
            data += s + "~";
        }
        SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
        editor.putString("servers", data);
        editor.commit();

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClickListener(ListAdapter adapter, int position) {
        // Same path as the box-device click handler: only three-token entries are connected to.
        String server = servers.get(position);
        if (server.length() > 0) {
            String[] tokens = server.split(":");
            if (tokens.length == 3) {
                Toast.makeText(SelectServerActivity.this, "Connecting", Toast.LENGTH_LONG).show();
                String address = tokens[0];
                int port = Integer.parseInt(tokens[1]);
                String PIN = tokens[2];
                ConnectJob job = new ConnectJob(this, address, port, PIN);
                job.execute("192.168.1.25");
            }
        }
    }

    /**
     * Holds the saved or chosen server string. Once a connection is started, later servers are
     * only auto-connected to if they equal it.
     */
    private String lastServer = null;

    /**
     * Add a server ("address:port:pin") to the list of servers, connecting to it
     * if no connection is open yet and it is the last used server.
     */
    public void addServer(String server) {
        // An empty or malformed string skips the list update but still falls through to rebuild
        // the adapter.
        if (server.length() > 0) {
            String[] tokens = server.split(":");
            if (tokens.length == 3 && tokens[1].matches("\\d{1,5}")) {
                // Auto-connect needs three conditions: no open connection, a server not already
                // listed, and either no preferred server or an exact string match with it. After
                // the first match, lastServer is set, so other discovered servers are only listed.
                if (!BackendHelper.getInstance().isConnected() && !servers.contains(server)) {
                    if (lastServer == null || server.equals(lastServer)) {
                        Toast.makeText(SelectServerActivity.this, "Connecting", Toast.LENGTH_LONG).show();
                        String address = tokens[0];
                        int port = Integer.parseInt(tokens[1]);
                        String PIN = tokens[2];
                        ConnectJob job = new ConnectJob(this, address, port, PIN);
                        job.execute("192.168.1.25");
                        lastServer = server;
                    }
                }
                // De-duplication is by address alone. A second entry with the same address but a
                // different port or PIN is dropped, and the method returns before the adapter is
                // rebuilt.
                String serverName = tokens[0];
                if (serverDisplayNames.contains(serverName)) {
                    return;
                }
                serverDisplayNames.add(serverName);
                servers.add(server);
            }
        }

        // The rows are drawn in white and centred. The adapter is recreated and reattached on each
        // call that reaches this point.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, serverDisplayNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

                return view;
            }
        };
         serverListView.setAdapter(adapter);
    }

    /**
     * Finds servers by sending a UDP request and collecting replies. The result is always true,
     * and completion is handed to discoveryComplete.
     */
    private class DiscoveryJob extends AsyncTask<String, Void, Boolean> {
        private SelectServerActivity activity;

        public DiscoveryJob(SelectServerActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            //Open a random port to send the packet to multiple network interfaces.
            try (DatagramSocket c = new DatagramSocket()) {
                c.setBroadcast(true);
                // The 500 ms timeout applies to each receive below. With no replies at all, the
                // wait loop ends after about six timeouts, roughly three seconds.
                c.setSoTimeout(500);

                byte[] sendData = "DISCOVER_REQUEST".getBytes();
                // The first request goes to a configurable address, defaulting to the limited
                // broadcast address. A send failure there is ignored so that the per-interface
                // broadcasts still happen.
                String discoveryAddress = activity.getSharedPreferences("settings", MODE_PRIVATE).getString("discovery_address", "255.255.255.255");
                try {
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(discoveryAddress), 16891);
                    c.send(sendPacket);
                    System.out.println(getClass().getName() + ">>> Request packet sent to: " + discoveryAddress + " (DEFAULT)");
                } catch (Exception e) { }

                // Broadcast the message over all the network interfaces
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                // A further copy of the request goes to the broadcast address of every interface
                // that is up and not loopback. Addresses with no broadcast address, such as IPv6
                // ones, are skipped.
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();

                    if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                        continue; // Skip the loopback interface and interfaces that are down
                    }

                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress broadcast = interfaceAddress.getBroadcast();
                        if (broadcast == null) {
                            continue;
                        }

                        // Use this address
                        try {
                            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, 16891);
                            c.send(sendPacket);
                        } catch (Exception e) { }

                        System.out.println(getClass().getName() + ">>> Request packet sent to: " + broadcast.getHostAddress() + "; Interface: " + networkInterface.getDisplayName());
                    }
                }

                System.out.println(getClass().getName() + ">>> Done looping over all network interfaces. Now waiting for a reply!");

                // Wait for up to six replies
                for (int i = 0; i < 6; i++) {
                    try {
                        byte[] recvBuf = new byte[15000];
                        DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                        c.receive(receivePacket);

                        int len = 0;
                        while (len < receivePacket.getLength() && recvBuf[len] != 0) {
                            len = len + 1;
                        }
                        String reply = new String(recvBuf, 0, len);
                        System.out.println(getClass().getName() + ">>> Broadcast response from server: " + receivePacket.getAddress().getHostAddress());
                        // Only replies with exactly three colon-separated tokens are passed on.
                        // addServer runs on the UI thread because it touches the lists and the
                        // adapter.
                        String[] tokens = reply.split(":");
                        if (tokens.length == 3) {
                            final String server = reply;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    DiscoveryJob.this.activity.addServer(server);
                                }
                            });
                        }
                    } catch (SocketTimeoutException e) {
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // Any exception other than a receive timeout ends the whole attempt through the outer
            // catch, yet the result is still true, so discoveryComplete always runs.
            return true;
        }

        byte[] trim(byte[] bytes) {
            int i = bytes.length - 1;
            while (i >= 0 && bytes[i] == 0) {
                --i;
            }

            return Arrays.copyOf(bytes, i + 1);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            activity.discoveryComplete();
        }
    }

    public void discoveryComplete() {
        // The progress bar is hidden only once at least one server is known. Otherwise discovery
        // is started again, repeating until a server appears or the activity is destroyed.
        if (servers.size() > 0) {
            progressBar.setVisibility(View.INVISIBLE);
        } else if (!isDestroyed()) {
            DiscoveryJob job = new DiscoveryJob(this);
            job.execute("192.168.1.25");
        }
    }

    private class ConnectJob extends AsyncTask<String, Void, Boolean> {
        private Activity activity;
        private String address;
        private int port;
        private String pin;

        public ConnectJob(Activity activity, String address, int port, String pin) {
            this.activity = activity;
            this.address = address;
            this.port = port;
            this.pin = pin;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // Runs off the UI thread, since connecting involves network access.
            return BackendHelper.getInstance().connect(address, port, pin);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                Toast.makeText(this.activity, "Connected to NextPVR", Toast.LENGTH_LONG).show();

                EventBus.getInstance().notify("CONNECTED", null);

                // The saved string is rebuilt from the parsed port number, so it matches the list
                // entry whenever the port was written without leading zeros.
                String server = address + ":" + port + ":" + pin;
                SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                editor.putString("last_server", server);
                editor.commit();

                // The main screen is opened only on success. A failed attempt leaves the user on
                // this list with a message.
                Intent intent = new Intent(activity, MainTabsActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(this.activity, "Failed to connect to NextPVR. Check NextPVR is running, and restart the application.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void doCheck() {
        // The check is asynchronous; its result arrives on one of the callback's three methods.
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int i) {
            // Allowed and error results do nothing beyond the finishing check, so the activity
            // carries on normally.
            if (isFinishing()) {
                return;
            }
        }

        @Override
        public void dontAllow(int i) {
            if (isFinishing()) {
                return;
            }

            Toast.makeText(SelectServerActivity.this, "Hmmm, can't find Play Store license...", Toast.LENGTH_LONG).show();
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.allarel.nextpvr"));
            startActivity(marketIntent);
            // Closes every activity in this task and then ends the process, so nothing else in the
            // app keeps running after a refused licence.
            finishAffinity();
            System.exit(0);
        }

        @Override
        public void applicationError(int i) {
            if (isFinishing()) {
                return;
            }
        }
    }
}
