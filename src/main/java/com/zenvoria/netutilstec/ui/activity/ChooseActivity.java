/*
 * Shows the server list as expandable groups of nodes, lets the user measure each node's delay
 * with the system ping command, switches between received order and delay order, and saves the
 * chosen node's connection fields to MMKV before closing. The list comes from
 * AppConfig.fetchedServerList if it is already filled, else from the saved peers text in
 * ConfigStore, else from a Volley GET whose reply is also saved. A speed test queues one ping per
 * group and per child on pingExecutor, and each ping writes its delay into fetchedServerList by
 * index. The test then waits for every ping, copies that list into AppConfig.unsortedServerList
 * and AppConfig.serverList, and sorts the latter. The static flags speedTesting, pingStopped and
 * listMode are shared across threads and across later instances of the screen. While the
 * connection state is CONNECTED no test runs, and closing posts a MessageEvent that tells whether
 * a server was chosen.
 */
package com.zenvoria.netutilstec.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvoria.netutilstec.App;
import com.zenvoria.netutilstec.R;
import com.zenvoria.netutilstec.adapter.PeerListAdapter;
import com.zenvoria.netutilstec.adcache.ServiceLocator;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.config.ApiConfig;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.config.ProductConfig;
import com.zenvoria.netutilstec.dao.MessageEvent;
import com.zenvoria.netutilstec.dao.ServerInfo;
import com.zenvoria.netutilstec.ads.AdManager;
import com.zenvoria.netutilstec.utils.CustomStringRequest;
import com.zenvoria.netutilstec.utils.LocaleHelper;
import com.zenvoria.netutilstec.utils.TaskRunner;
import com.zenvoria.netutilstec.utils.TokenUtils;
import com.zenvoria.netutilstec.utils.VolleyRequestManager;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import per.goweii.anylayer.Layer;
import per.goweii.anylayer.AnyLayer;
import per.goweii.anylayer.DialogLayer;

/**
 * servers is the list on screen; each swap of it here is followed by assigning the same reference
 * to adapter.serverList and calling notifyDataSetChanged, because the adapter keeps the list it
 * got at construction.
 */
public class ChooseActivity extends BaseActivity {
    /**
     * Set by onServerSelected to whether the MMKV write succeeded; being static, it keeps the last
     * result across instances.
     */
    static boolean connectionSaved;
    /**
     * Processor count, read once at class load; it only sizes threadPool.
     */
    static int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Set by the stop button and read by the ping loops between groups; refreshServers clears it
     * before each run. Volatile because the loops run on other threads.
     */
    private static volatile boolean pingStopped = false;
    /**
     * Fixed pool of cpuCount + 1 threads, created once per process when the class loads.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(ChooseActivity.cpuCount + 1);
    /**
     * True from pingAllNodes until the results reach the UI; while set, refreshServers and
     * sortServersByDelay return at once. Static, so a test started by one instance also blocks a
     * new instance.
     */
    static volatile boolean speedTesting = false;
    /**
     * Current ListMode code; static, so a reopened screen starts in the mode last chosen.
     */
    static int listMode = ListMode.ORIGINAL;
    private PopupWindow popupWindow;
    /**
     * Handle to the API 24+ test run; onStopTestClick cancels and clears it.
     */
    private CompletableFuture<Void> speedTestFuture;
    private ImageView backButton;
    private ImageView stopTestButton;
    FrameLayout loadingLayout;
    PeerListAdapter adapter;
    /**
     * Copied from the run_speed_test intent extra in onCreate, onNewIntent and onResume; when
     * true, onCreate starts a test once the list is ready.
     */
    boolean runSpeedTest;
    private ExpandableListView peersList;
    private AdManager adManager;
    ConstraintLayout speedTestLayout;
    private ImageView chooseSpeedButton;
    private ImageView chooseSortButton;
    /**
     * Starts as an empty list, so the adapter has something to show before any server data
     * arrives.
     */
    List<ServerInfo> servers = new ArrayList<>();
    /**
     * Set when the shown list switches by sort toggle, or when a finished test shows serverList in
     * mode 2.
     */
    boolean listChanged = false;
    /**
     * Guards finish so the result event goes out once per instance.
     */
    private boolean finishing = false;
    /**
     * Becomes true only after a successful selection and travels in the closing MessageEvent.
     */
    boolean hasResult = false;
    /**
     * Futures of every submitted ping. A copy-on-write list, so the waiting loops can iterate it
     * while the submitting thread is still adding entries.
     */
    List<Future> pingFutures = new CopyOnWriteArrayList<>();
    private ExecutorService pingExecutor;
    /**
     * Set when sortServersByDelay has to start a test; cleared when a finished test shows the
     * sorted list.
     */
    boolean speedTestRunning;
    /**
     * Created in the constructor on the thread that builds the activity. Message 275 runs
     * refreshServers(true), and 274 only clears pending 274 messages.
     */
    Handler handler;

    /**
     * Builds the per-instance ping pool and the message handler; no views are touched here, since
     * they exist only after onCreate.
     */
    public ChooseActivity() {
        // Gives ping threads numbered names, DownloadTask#1, DownloadTask#2 and so on, with the
        // count kept per activity instance.
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public final Thread newThread(Runnable runnable) {
                return new Thread(runnable, "DownloadTask#" + count.getAndIncrement());
            }
        };
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // Fixed pool of 40 threads; further pings wait in an unbounded queue, so every node of a
        // long list is measured, as on the home screen.
        // Threads idle for a second end, so none outlives the activity for long.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(40, 40, 1L, TimeUnit.SECONDS, queue, threadFactory);
        // Without this, only threads above the core size could time out, and here the core size
        // equals the maximum.
        pool.allowCoreThreadTimeOut(true);
        this.pingExecutor = pool;
        this.speedTestRunning = false;
        this.handler = new Handler() {
            @Override
            public final void handleMessage(Message message) {
                super.handleMessage(message);
                int what = message.what;
                // Any code other than 274 and 275 is ignored.
                if (what != 274) {
                    // 275 starts a delayed speed test
                    if (what == 275) {
                        // Drops other queued 275 messages, so several triggers in a row lead to
                        // one test; refreshServers would return anyway while speedTesting is set.
                        ChooseActivity.this.handler.removeMessages(275);
                        ChooseActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                ChooseActivity.this.refreshServers(true);
                            }
                        });
                    }
                    return;
                }
                // 274 is sent ten seconds after a test starts; handling it only removes any other
                // pending 274.
                ChooseActivity.this.handler.removeMessages(274);
            }
        };
    }

    /**
     * Binds views and listeners, then fills the list either at once from the cached AppConfig
     * lists or through a background load, and starts a test when the intent asks for one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.tagIdSet = false;
        this.finishing = false;
        setContentView(R.layout.activity_choose);
        this.runSpeedTest = getIntent().getBooleanExtra("run_speed_test", false);
        this.backButton = findViewById(R.id.iv_back);
        this.peersList = findViewById(R.id.el_peers);
        this.chooseSpeedButton = findViewById(R.id.iv_choose_speed);
        this.chooseSortButton = findViewById(R.id.iv_choose_sort);
        this.speedTestLayout = findViewById(R.id.cl_speed_test);
        this.stopTestButton = findViewById(R.id.iv_test_stop);
        this.loadingLayout = findViewById(R.id.fl_loading);
        this.popupWindow = new PopupWindow(this);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ChooseActivity.this.onBackClick(view);
            }
        });
        this.loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ChooseActivity.onLoadingClick(view);
            }
        });
        this.chooseSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ChooseActivity.this.onSortClick(view);
            }
        });
        // Returning true marks the child click as handled, so the list does nothing more with it.
        this.peersList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                ChooseActivity.this.onServerSelected(groupPosition, childPosition);
                return true;
            }
        });
        this.peersList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public final boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A group with a null child list or more than one child returns false, so the list
                // expands or collapses it. A group with zero or one child is chosen directly.
                // Example: a group with 3 children expands, while a group with 1 child is
                // selected.
                if (ChooseActivity.this.servers == null || ChooseActivity.this.servers.isEmpty() || ChooseActivity.this.servers.get(groupPosition).getChildrenNode() == null || ChooseActivity.this.servers.get(groupPosition).getChildrenNode().size() > 1) {
                    return false;
                }
                // With no children, onServerSelected uses the group's own link; with one child it
                // uses that child's.
                ChooseActivity.this.onServerSelected(groupPosition, 0);
                return true;
            }
        });
        this.chooseSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ChooseActivity.this.onSpeedTestClick(view);
            }
        });
        this.stopTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ChooseActivity.this.onStopTestClick(view);
            }
        });
        this.adManager = ServiceLocator.getAdManager(this);
        // The adapter is built around the empty starting list and is later pointed at other lists
        // through its serverList field.
        this.adapter = new PeerListAdapter(this, this.servers);
        this.peersList.setAdapter(this.adapter);
        // A cached server list skips the network. Mode 1 shows unsortedServerList, mode 2 shows
        // serverList, and if the list for the current mode is missing, a silent ping run rebuilds
        // both.
        if (AppConfig.fetchedServerList != null && !AppConfig.fetchedServerList.isEmpty()) {
            // This copy stays on screen only when the list for the current mode is missing.
            this.servers = new ArrayList(AppConfig.fetchedServerList);
            // Mode 1 needs unsortedServerList and mode 2 needs serverList; whichever is shown is
            // the shared AppConfig list itself, not a copy.
            if (AppConfig.unsortedServerList != null && !AppConfig.unsortedServerList.isEmpty() && listMode == ListMode.ORIGINAL) {
                this.servers = AppConfig.unsortedServerList;
            } else if (AppConfig.serverList != null && !AppConfig.serverList.isEmpty() && listMode == ListMode.SORTED) {
                this.servers = AppConfig.serverList;
            } else {
                // With isShow false there is no overlay; while connected there is also no dialog
                // and no test, so the copy stays shown.
                refreshServers(false);
            }
            this.adapter.serverList = this.servers;
            this.adapter.notifyDataSetChanged();
            this.loadingLayout.setVisibility(View.GONE);
            if (this.runSpeedTest) {
                // One second later the handler runs refreshServers(true), which shows the overlay
                // and applies the connected check.
                this.handler.sendEmptyMessageDelayed(275, 1000L);
            }
        } else {
            // Runs on TaskRunner. It uses the saved peers text unless that text equals "NULL"
            // ignoring case, and only in that case does it go to the network.
            final Runnable loadServers = new Runnable() {
                @Override
                public final void run() {
                    String peersInfo = ConfigStore.getSavedPeersInfo();
                    if (!"NULL".equalsIgnoreCase(peersInfo)) {
                        JSONObject json = JSON.parseObject(peersInfo);
                        // Only status 200 replaces the list. Any other status leaves servers as it
                        // was, empty on a first open, and the UI update below still hides the
                        // loading view.
                        if (json.getInteger("status").intValue() == 200) {
                            try {
                                List<ServerInfo> servers = JSON.parseArray(json.getString("data"), ServerInfo.class);
                                ChooseActivity.this.servers = servers;
                                // A shallow copy: it shares the ServerInfo objects, so delays that
                                // pingServer writes into fetchedServerList entries also show in
                                // servers.
                                AppConfig.fetchedServerList = new ArrayList(servers);
                                if (ChooseActivity.this.runSpeedTest) {
                                    // The test starts on the UI thread because refreshServers
                                    // changes views.
                                    ChooseActivity.this.runOnUiThread(() -> {
                                    ChooseActivity.this.speedTestLayout.setVisibility(View.VISIBLE);
                                    ChooseActivity.this.refreshServers(true);
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        ChooseActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                ChooseActivity.this.adapter.serverList = ChooseActivity.this.servers;
                                ChooseActivity.this.adapter.notifyDataSetChanged();
                                ChooseActivity.this.loadingLayout.setVisibility(View.GONE);
                            }
                        });
                        // Saved data was found, so no network request is made.
                        return;
                    }
                    ChooseActivity.this.runOnUiThread(() -> ChooseActivity.this.loadingLayout.setVisibility(View.VISIBLE));
                    // The device id is appended to the fixed query; the reply is parsed like the
                    // saved text, with status and data fields.
                    String url = ApiConfig.baseUrl + "app/v2/vpsNode/list?appId=10021&deviceId=" + TokenUtils.getDeviceId(ChooseActivity.this);
                    CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public final void onResponse(String response) {
                            try {
                                JSONObject json = JSON.parseObject(response);
                                if (json.getInteger("status").intValue() == 200) {
                                    try {
                                        // The raw reply is saved first, so a later load with an
                                        // empty fetchedServerList takes the saved path above.
                                        ConfigStore.setSavedPeersInfo(response);
                                        List<ServerInfo> servers = JSON.parseArray(json.getString("data"), ServerInfo.class);
                                        ChooseActivity.this.servers = servers;
                                        // Same shallow copy as in the saved path.
                                        AppConfig.fetchedServerList = new ArrayList(servers);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        // Failures are not reported here. The finished listener below still hides
                        // the loading view and leaves servers as it was.
                        @Override
                        public final void onErrorResponse(VolleyError error) {
                        }
                    }) {
                        @Override
                        public final Map<String, String> getHeaders() throws AuthFailureError {
                            return TokenUtils.getHeaders();
                        }
                    };
                    VolleyRequestManager.getInstance(ChooseActivity.this).addToRequestQueue(stringRequest);
                    // The queue is shared through VolleyRequestManager, so the listener below sees
                    // every request that finishes on it.
                    RequestQueue requestQueue = VolleyRequestManager.getInstance(ChooseActivity.this).getRequestQueue();
                    RequestQueue.RequestFinishedListener<String> requestFinishedListener = new RequestQueue.RequestFinishedListener<String>() {
                        @Override
                        public final void onRequestFinished(Request<String> request) {
                            // The identity check picks out this screen's request from the others.
                            if (request == stringRequest) {
                                ChooseActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        ChooseActivity.this.adapter.serverList = ChooseActivity.this.servers;
                                        ChooseActivity.this.adapter.notifyDataSetChanged();
                                        ChooseActivity.this.loadingLayout.setVisibility(View.GONE);
                                    }
                                });
                                // Removed once Volley has walked its listeners (a removal during
                                // that walk would break it), so the queue drops this activity.
                                ChooseActivity.this.handler.post(() -> requestQueue.removeRequestFinishedListener(this));
                            }
                        }
                    };
                    // Volley calls it when the request finishes, whether with a response or an
                    // error.
                    requestQueue.addRequestFinishedListener(requestFinishedListener);
                }
            };
            TaskRunner.initialize(this);
            TaskRunner.execute(loadServers);
        }
    }

    /**
     * The activity is reused here: the stored intent is replaced and the test flag is read again,
     * but the list is not reloaded.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        App.tagIdSet = false;
        this.runSpeedTest = getIntent().getBooleanExtra("run_speed_test", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again so the flag follows an intent replaced by onNewIntent.
        this.runSpeedTest = getIntent().getBooleanExtra("run_speed_test", false);
    }

    /**
     * Queues one ping on pingExecutor and records its future. Type 0 stores the result on group
     * position of fetchedServerList, and any other type stores it on child childPosition of that
     * group. The indexes refer to fetchedServerList, not to the list on screen.
     */
    private void pingServer(final String ip, final int position, final int childPosition, final int type) {
        Runnable r = new Runnable() {
            @Override
            public final void run() {
                try {
                    // Four echo requests 0.2 s apart, waiting at most 1 s for each reply; "--"
                    // ends the options so the address cannot be read as one.
                    String[] pingCommand = {"ping", "-c", "4", "-i", "0.2", "-W", "1", "--", ip};
                    Process process = Runtime.getRuntime().exec(pingCommand);
                    BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // Stays 10000 when no summary line appears, for example when every packet is
                    // lost.
                    int average = 10000;
                    while (true) {
                        String line = buf.readLine();
                        if (line == null) {
                            break;
                        }
                        // summary line "min/avg/max/mdev = a/b/c/d ms": take the integer part of the average
                        if (line.contains("avg")) {
                            // Searching from index 20 skips the slashes in the label. For "rtt
                            // min/avg/max/mdev = 12.345/23.456/34.567/5.678 ms" the slash after
                            // 12.345 is at 29, the next dot is at 32, and the substring "23" gives
                            // 23.
                            int slashIndex = line.indexOf("/", 20);
                            int dotIndex = line.indexOf(".", slashIndex);
                            average = Integer.parseInt(line.substring(slashIndex + 1, dotIndex));
                        }
                    }
                    // Output was read until the stream ended, so ping has closed its output;
                    // destroy then releases the process.
                    process.destroy();
                    // A measured value always replaces the stored delay. A missing one (10000)
                    // overwrites only a stored 10000 or 10001, so an earlier measurement survives
                    // a failed ping: a stored 85 stays 85, and a stored 10001 becomes 10000.
                    if (type == 0) {
                        if (average != 10000) {
                            AppConfig.fetchedServerList.get(position).setDelay(average);
                        } else if (AppConfig.fetchedServerList.get(position).getDelay() == 10001 || AppConfig.fetchedServerList.get(position).getDelay() == 10000) {
                            AppConfig.fetchedServerList.get(position).setDelay(average);
                        }
                    } else if (average != 10000) {
                        // The child index is checked against the current child count before it is
                        // used.
                        if (AppConfig.fetchedServerList.get(position).getChildrenNode().size() > childPosition) {
                            AppConfig.fetchedServerList.get(position).getChildrenNode().get(childPosition).setDelay(average);
                        }
                    } else if (AppConfig.fetchedServerList.get(position).getChildrenNode().size() > childPosition) {
                        int childDelay = AppConfig.fetchedServerList.get(position).getChildrenNode().get(childPosition).getDelay();
                        if (childDelay == 10000 || childDelay == 10001) {
                            AppConfig.fetchedServerList.get(position).getChildrenNode().get(childPosition).setDelay(average);
                        }
                    }
                    // Prints the address, the result and the group's Chinese name to standard
                    // output.
                    System.out.println("延迟:" + ip + "------" + average + "--" + AppConfig.fetchedServerList.get(position).getCnNodeName());
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("延迟:" + ip + "------超时" + e.toString());
                    if (ChooseActivity.this.servers.size() >= position) {
                        if (type == 0) {
                            AppConfig.fetchedServerList.get(position).setDelay(10000);
                        } else if (AppConfig.fetchedServerList.get(position).getChildrenNode().size() > childPosition) {
                            AppConfig.fetchedServerList.get(position).getChildrenNode().get(childPosition).setDelay(10000);
                        }
                    }
                }
            }
        };
        // The future is kept so the test can wait for all pings before it builds the result lists.
        this.pingFutures.add(this.pingExecutor.submit(r));
    }

    /**
     * Returns the group name for the app locale's language from getNodeNames, falling back to
     * English and then to "". Example: locale fr with a null fr name and en "Paris" gives "Paris".
     * The English locale has no further fallback, and any language not listed uses English.
     */
    final String getServerName(List<ServerInfo> servers, int position) {
        String language = LocaleHelper.getLocale(this).getLanguage();
        // An empty list, or a group whose child list is null, gives "" even when names exist.
        if (!servers.isEmpty() && servers.get(position) != null && servers.get(position).getChildrenNode() != null) {
            if (Locale.ENGLISH.getLanguage().equals(language)) {
                if (servers.get(position).getNodeNames().getEn() != null) {
                    return servers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (Locale.CHINESE.getLanguage().equals(language)) {
                if (servers.get(position).getNodeNames().getCn() != null) {
                    return servers.get(position).getNodeNames().getCn();
                }
                if (servers.get(position).getNodeNames().getEn() != null) {
                    return servers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (Locale.FRENCH.getLanguage().equals(language)) {
                if (servers.get(position).getNodeNames().getFr() != null) {
                    return servers.get(position).getNodeNames().getFr();
                }
                if (servers.get(position).getNodeNames().getEn() != null) {
                    return servers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (LocaleHelper.spanish.getLanguage().equals(language)) {
                if (servers.get(position).getNodeNames().getEs() != null) {
                    return servers.get(position).getNodeNames().getEs();
                }
                if (servers.get(position).getNodeNames().getEn() != null) {
                    return servers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (LocaleHelper.portuguese.getLanguage().equals(language)) {
                if (servers.get(position).getNodeNames().getPt() != null) {
                    return servers.get(position).getNodeNames().getPt();
                }
                if (servers.get(position).getNodeNames().getEn() != null) {
                    return servers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (LocaleHelper.arabic.getLanguage().equals(language)) {
                if (servers.get(position).getNodeNames().getSa() != null) {
                    return servers.get(position).getNodeNames().getSa();
                }
                if (servers.get(position).getNodeNames().getEn() != null) {
                    return servers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (LocaleHelper.persian.getLanguage().equals(language)) {
                if (servers.get(position).getNodeNames().getIr() != null) {
                    return servers.get(position).getNodeNames().getIr();
                }
                if (servers.get(position).getNodeNames().getEn() != null) {
                    return servers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (LocaleHelper.indonesian.getLanguage().equals(language)) {
                if (servers.get(position).getNodeNames().getId() != null) {
                    return servers.get(position).getNodeNames().getId();
                }
                if (servers.get(position).getNodeNames().getEn() != null) {
                    return servers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (LocaleHelper.hindi.getLanguage().equals(language)) {
                if (servers.get(position).getNodeNames().getIn() != null) {
                    return servers.get(position).getNodeNames().getIn();
                }
                if (servers.get(position).getNodeNames().getEn() != null) {
                    return servers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (servers.get(position).getNodeNames().getEn() != null) {
                return servers.get(position).getNodeNames().getEn();
            } else {
                return "";
            }
        }
        return "";
    }

    /**
     * Same lookup as getServerName, for a child node and without the child-list check.
     */
    final String getChildServerName(List<ServerInfo.ChildrenNodeBean> childServers, int position) {
        String language = LocaleHelper.getLocale(this).getLanguage();
        if (!childServers.isEmpty() && childServers.get(position) != null) {
            if (Locale.ENGLISH.getLanguage().equals(language)) {
                if (childServers.get(position).getNodeNames().getEn() != null) {
                    return childServers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (Locale.CHINESE.getLanguage().equals(language)) {
                if (childServers.get(position).getNodeNames().getCn() != null) {
                    return childServers.get(position).getNodeNames().getCn();
                }
                if (childServers.get(position).getNodeNames().getEn() != null) {
                    return childServers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (Locale.FRENCH.getLanguage().equals(language)) {
                if (childServers.get(position).getNodeNames().getFr() != null) {
                    return childServers.get(position).getNodeNames().getFr();
                }
                if (childServers.get(position).getNodeNames().getEn() != null) {
                    return childServers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (LocaleHelper.spanish.getLanguage().equals(language)) {
                if (childServers.get(position).getNodeNames().getEs() != null) {
                    return childServers.get(position).getNodeNames().getEs();
                }
                if (childServers.get(position).getNodeNames().getEn() != null) {
                    return childServers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (LocaleHelper.portuguese.getLanguage().equals(language)) {
                if (childServers.get(position).getNodeNames().getPt() != null) {
                    return childServers.get(position).getNodeNames().getPt();
                }
                if (childServers.get(position).getNodeNames().getEn() != null) {
                    return childServers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (LocaleHelper.arabic.getLanguage().equals(language)) {
                if (childServers.get(position).getNodeNames().getSa() != null) {
                    return childServers.get(position).getNodeNames().getSa();
                }
                if (childServers.get(position).getNodeNames().getEn() != null) {
                    return childServers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (LocaleHelper.persian.getLanguage().equals(language)) {
                if (childServers.get(position).getNodeNames().getIr() != null) {
                    return childServers.get(position).getNodeNames().getIr();
                }
                if (childServers.get(position).getNodeNames().getEn() != null) {
                    return childServers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (LocaleHelper.indonesian.getLanguage().equals(language)) {
                if (childServers.get(position).getNodeNames().getId() != null) {
                    return childServers.get(position).getNodeNames().getId();
                }
                if (childServers.get(position).getNodeNames().getEn() != null) {
                    return childServers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (LocaleHelper.hindi.getLanguage().equals(language)) {
                if (childServers.get(position).getNodeNames().getIn() != null) {
                    return childServers.get(position).getNodeNames().getIn();
                }
                if (childServers.get(position).getNodeNames().getEn() != null) {
                    return childServers.get(position).getNodeNames().getEn();
                }
                return "";
            } else if (childServers.get(position).getNodeNames().getEn() != null) {
                return childServers.get(position).getNodeNames().getEn();
            } else {
                return "";
            }
        }
        return "";
    }

    /**
     * Closing goes through the overridden finish, which posts the result event.
     */
    private void onBackClick(View v) {
        finish();
    }

    /**
     * Switches the shown list between the two modes when the list for the target mode exists. If
     * it does not, sortServersByDelay sorts or starts a test. Ignored while a test runs. Example:
     * in mode 1 with serverList filled, the screen switches to serverList and mode 2.
     */
    private void onSortClick(View v) {
        if (speedTesting) {
            return;
        }
        if (AppConfig.serverList != null && !AppConfig.serverList.isEmpty() && listMode == ListMode.ORIGINAL) {
            if (this.adapter != null) {
                this.servers = AppConfig.serverList;
                listMode = ListMode.SORTED;
                this.adapter.serverList = this.servers;
                this.adapter.notifyDataSetChanged();
            }
            this.listChanged = true;
        } else if (AppConfig.unsortedServerList != null && !AppConfig.unsortedServerList.isEmpty() && listMode == ListMode.SORTED) {
            if (this.adapter != null) {
                listMode = ListMode.ORIGINAL;
                this.servers = AppConfig.unsortedServerList;
                this.adapter.serverList = this.servers;
                this.adapter.notifyDataSetChanged();
            }
            this.listChanged = true;
        } else {
            // Reached when the list for the other mode is missing; with serverList empty this
            // starts a test with the overlay.
            sortServersByDelay();
        }
    }

    /**
     * Same entry as the delayed 275 message: overlay, connected check, then a test.
     */
    private void onSpeedTestClick(View v) {
        refreshServers(true);
    }

    /**
     * Hides the overlay and stops the loops from queuing more groups. Pings already queued still
     * run, and their results are still applied when they end.
     */
    private void onStopTestClick(View v) {
        this.speedTestLayout.setVisibility(View.GONE);
        pingStopped = true;
        // Below API 24 there is no future, and the flag alone ends the loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (this.speedTestFuture != null) {
                // Cancelling completes the future exceptionally, so the whenComplete stage starts
                // right away on a pool thread and still waits for the submitted pings before
                // updating the lists.
                // CompletableFuture.cancel never interrupts, so the flag value does not matter.
                this.speedTestFuture.cancel(false);
                this.speedTestFuture = null;
            }
        }
    }

    /**
     * Sorts each group's children by ascending delay, sets the group's delay to that of its
     * fastest child, then sorts the groups by delay. Example: children at 120, 45 and 10000 become
     * 45, 120, 10000, and the group's delay becomes 45. With serverList empty it starts a test
     * instead.
     */
    final void sortServersByDelay() {
        // Returns while a test runs; the completion code clears speedTesting before calling this
        // method, or the sort would be skipped.
        if (speedTesting) {
            return;
        }
        if (AppConfig.serverList != null && !AppConfig.serverList.isEmpty()) {
            for (int serverIndex = 0; serverIndex < AppConfig.serverList.size(); serverIndex++) {
                // serverList is a shallow copy, so these child lists and the setDelay calls below
                // belong to the same ServerInfo objects held by fetchedServerList and unsortedServerList.
                // The child order in those lists changes too.
                List<ServerInfo.ChildrenNodeBean> nodes = AppConfig.serverList.get(serverIndex).getChildrenNode();
                Collections.sort(nodes, new Comparator<ServerInfo.ChildrenNodeBean>() {
                    @Override
                    public final int compare(ServerInfo.ChildrenNodeBean bean1, ServerInfo.ChildrenNodeBean bean2) {
                        // Ascending delay. Equal delays compare as 0, and Collections.sort, being
                        // stable, keeps their order.
                        int rslt = bean1.getDelay() - bean2.getDelay();
                        if (rslt == 0) {
                            return bean1.getDelay() - bean2.getDelay();
                        }
                        return rslt;
                    }
                });
                if (!AppConfig.serverList.get(serverIndex).getChildrenNode().isEmpty()) {
                    // A group's delay becomes its smallest child delay; groups without children
                    // keep their measured value.
                    AppConfig.serverList.get(serverIndex).setDelay(nodes.get(0).getDelay());
                } else {
                    AppConfig.serverList.get(serverIndex).setDelay(AppConfig.serverList.get(serverIndex).getDelay());
                }
                AppConfig.serverList.get(serverIndex).setChildrenNode(nodes);
            }
            // Only serverList's own order changes here. fetchedServerList and unsortedServerList keep the
            // original group order.
            Collections.sort(AppConfig.serverList, new Comparator<ServerInfo>() {
                @Override
                public final int compare(ServerInfo bean1, ServerInfo bean2) {
                    int rslt = bean1.getDelay() - bean2.getDelay();
                    if (rslt == 0) {
                        return bean1.getDelay() - bean2.getDelay();
                    }
                    return rslt;
                }
            });
        } else {
            // With no sorted list yet, the overlay appears and a test runs, and its completion
            // calls this method again with the lists filled.
            this.speedTestLayout.setVisibility(View.VISIBLE);
            refreshServers(true);
            this.speedTestRunning = true;
        }
        // Hidden on every call that gets past the speedTesting check.
        this.loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Entry point for a test. isShow decides whether the overlay appears and, while connected,
     * whether the stop dialog appears.
     */
    private void refreshServers(boolean isShow) {
        // Cleared before the busy check, so a stop from an earlier test does not end the next one
        // after its first group.
        pingStopped = false;
        if (speedTesting) {
            return;
        }
        // No test runs while connected; with isShow, the dialog offers to stop the connection
        // first.
        if (App.connectionState == ProductConfig.ConnectionState.CONNECTED) {
            if (isShow) {
                showStopVpnDialog();
            }
            return;
        }
        if (isShow) {
            this.speedTestLayout.setVisibility(View.VISIBLE);
        }
        pingAllNodes();
    }

    /**
     * Starts a test. On API 24+ a task on the default async pool queues the pings and a completion
     * stage reacts when it ends; below that, TaskRunner runs the same steps. Both paths wait for
     * every ping future and then apply the results on the UI thread.
     */
    private void pingAllNodes() {
        // With no list loaded there is nothing to ping, so no test starts and the overlay goes.
        if (AppConfig.fetchedServerList == null || AppConfig.fetchedServerList.isEmpty()) {
            this.speedTestLayout.setVisibility(View.GONE);
            return;
        }
        // Set before any thread starts, so a second tap cannot begin another run.
        speedTesting = true;
        // When this message arrives, the handler only clears it.
        this.handler.sendEmptyMessageDelayed(274, 10000L);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.speedTestFuture = CompletableFuture.runAsync(new Runnable() {
                @Override
                public final void run() {
                    ChooseActivity.this.pingAllNodesInBackground();
                }
            });
            // whenCompleteAsync runs on the default async pool once the queuing task ends, whether
            // it finished, failed or was cancelled.
            this.speedTestFuture.whenCompleteAsync(new BiConsumer<Void, Throwable>() {
                @Override
                public final void accept(Void result, Throwable throwable) {
                    // busy-wait until every submitted ping task has finished
                    boolean pending = true;
                    while (pending) {
                        pending = false;
                        for (Future future : ChooseActivity.this.pingFutures) {
                            if (!future.isDone()) {
                                pending = true;
                                break;
                            }
                        }
                    }
                    Log.d("SPEED", "执行完成");
                    ChooseActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // Both lists are rebuilt from fetchedServerList after pinging.
                            // unsortedServerList keeps the received order and serverList is sorted
                            // next.
                            AppConfig.unsortedServerList = new ArrayList(AppConfig.fetchedServerList);
                            // Both copies are shallow and hold the same ServerInfo objects as
                            // fetchedServerList.
                            AppConfig.serverList = new ArrayList(AppConfig.fetchedServerList);
                            // Cleared before sorting because sortServersByDelay returns at once
                            // while it is set.
                            ChooseActivity.speedTesting = false;
                            ChooseActivity.this.sortServersByDelay();
                            // Mode 2 shows the sorted list; mode 1 keeps the received order, with
                            // delays already filled in.
                            if (listMode == ListMode.SORTED) {
                                ChooseActivity.this.speedTestRunning = false;
                                ChooseActivity.this.servers = AppConfig.serverList;
                                if (ChooseActivity.this.adapter != null) {
                                    ChooseActivity.this.adapter.serverList = AppConfig.serverList;
                                    ChooseActivity.this.adapter.notifyDataSetChanged();
                                }
                                ChooseActivity.this.listChanged = true;
                            } else {
                                ChooseActivity.this.servers = AppConfig.unsortedServerList;
                                if (ChooseActivity.this.adapter != null) {
                                    ChooseActivity.this.adapter.serverList = AppConfig.unsortedServerList;
                                    ChooseActivity.this.adapter.notifyDataSetChanged();
                                }
                            }
                            // The overlay closes only after the lists are in place.
                            ChooseActivity.this.speedTestLayout.setVisibility(View.GONE);
                        }
                    });
                }
            });
            return;
        }
        // Path for API levels below 24, run on TaskRunner instead of a future.
        Runnable r = new Runnable() {
            @Override
            public final void run() {
                if (AppConfig.fetchedServerList == null || AppConfig.fetchedServerList.isEmpty()) {
                    return;
                }
                for (int serverIndex = 0; serverIndex < AppConfig.fetchedServerList.size(); serverIndex++) {
                    ServerInfo server = AppConfig.fetchedServerList.get(serverIndex);
                    String ip = server.getNodeIp();
                    ChooseActivity.this.pingServer(ip, serverIndex, 0, 0);
                    for (int childIndex = 0; childIndex < server.getChildrenNode().size(); childIndex++) {
                        String childIp = server.getChildrenNode().get(childIndex).getNodeIp();
                        ChooseActivity.this.pingServer(childIp, serverIndex, childIndex, 1);
                    }
                    // Checked only after a group and all its children are queued, so a stop takes
                    // effect at a group boundary.
                    if (ChooseActivity.pingStopped) {
                        break;
                    }
                }
                // Cleared on this worker thread and again on the UI thread below, where the sort
                // needs it false.
                ChooseActivity.speedTesting = false;
                // busy-wait until every submitted ping task has finished
                boolean pending = true;
                while (pending) {
                    pending = false;
                    for (Future future : ChooseActivity.this.pingFutures) {
                        if (!future.isDone()) {
                            pending = true;
                            break;
                        }
                    }
                }
                // Same result handling as the API 24+ path.
                ChooseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        AppConfig.unsortedServerList = new ArrayList(AppConfig.fetchedServerList);
                        AppConfig.serverList = new ArrayList(AppConfig.fetchedServerList);
                        ChooseActivity.speedTesting = false;
                        ChooseActivity.this.sortServersByDelay();
                        if (listMode == ListMode.SORTED) {
                            ChooseActivity.this.speedTestRunning = false;
                            ChooseActivity.this.servers = AppConfig.serverList;
                            if (ChooseActivity.this.adapter != null) {
                                ChooseActivity.this.adapter.serverList = AppConfig.serverList;
                                ChooseActivity.this.adapter.notifyDataSetChanged();
                            }
                            ChooseActivity.this.listChanged = true;
                        } else {
                            ChooseActivity.this.servers = AppConfig.unsortedServerList;
                            if (ChooseActivity.this.adapter != null) {
                                ChooseActivity.this.adapter.serverList = AppConfig.unsortedServerList;
                                ChooseActivity.this.adapter.notifyDataSetChanged();
                            }
                        }
                        ChooseActivity.this.speedTestLayout.setVisibility(View.GONE);
                    }
                });
            }
        };
        TaskRunner.initialize(this);
        TaskRunner.execute(r);
    }

    /**
     * Runs on the async pool and queues one ping for each group and one for each of its children,
     * group by group. Example: 3 groups with 2 children each queue 9 pings. A stop returns after
     * the current group, and pings already queued keep running.
     */
    private void pingAllNodesInBackground() {
        if (AppConfig.fetchedServerList != null && !AppConfig.fetchedServerList.isEmpty()) {
            for (int serverIndex = 0; serverIndex < AppConfig.fetchedServerList.size(); serverIndex++) {
                ServerInfo server = AppConfig.fetchedServerList.get(serverIndex);
                String ip = server.getNodeIp();
                pingServer(ip, serverIndex, 0, 0);
                for (int childIndex = 0; childIndex < server.getChildrenNode().size(); childIndex++) {
                    String childIp = server.getChildrenNode().get(childIndex).getNodeIp();
                    pingServer(childIp, serverIndex, childIndex, 1);
                }
                if (pingStopped) {
                    return;
                }
            }
        }
    }

    /**
     * Asks the user to stop the connection before a test. OK and cancel both dismiss it; tapping
     * outside or pressing back only closes it.
     */
    private void showStopVpnDialog() {
        final DialogLayer dialog = AnyLayer.dialog(this).contentView(R.layout.layout_dialog_stop_vpn);
        dialog.cancelableOnTouchOutside(true);
        dialog.backgroundDimDefault();
        dialog.gravity(Gravity.CENTER);
        // Back dismisses the dialog.
        dialog.cancelableOnClickKeyBack(true);
        dialog.onClick(new Layer.OnClickListener() {
            @Override
            public final void onClick(Layer layer, View view) {
                dialog.dismiss(true);
                // The stop is requested by broadcast, and nothing here waits for an answer.
                ChooseActivity.this.sendBroadcast(new Intent("home_fragment_broadcast_stop"));
                ChooseActivity.this.speedTestLayout.setVisibility(View.VISIBLE);
                // After 1.5 s, message 275 runs refreshServers(true), which pings if the state is
                // no longer CONNECTED and otherwise shows this dialog again.
                ChooseActivity.this.handler.sendEmptyMessageDelayed(275, 1500L);
            }
        }, R.id.tv_ok);
        dialog.onClick(new Layer.OnClickListener() {
            @Override
            public final void onClick(Layer layer, View view) {
                dialog.dismiss(true);
                ChooseActivity.this.speedTestLayout.setVisibility(View.GONE);
            }
        }, R.id.tv_cancel);
        dialog.show();
    }

    /**
     * super.finish runs on every call, but the MessageEvent carrying hasResult and this class is
     * posted only on the first.
     */
    @Override
    public void finish() {
        super.finish();
        if (this.finishing) {
            return;
        }
        this.finishing = true;
        EventBus.getDefault().post(new MessageEvent(this.hasResult, ChooseActivity.class));
    }

    /**
     * 1 shows unsortedServerList in received order; 2 shows serverList sorted by delay.
     */
    public static final class ListMode {
        /**
         * Both mode codes, in order.
         */
        private static final int[] VALUES = {1, 2};
        public static final int ORIGINAL = 1;
        public static final int SORTED = 2;

        protected ListMode() {
        }
    }

    /**
     * Takes link and wgLink from the group when it has no children, else from the chosen child. A
     * node with isVip 1 opens SubActivity when AppConfig.premium is false, and nothing is saved.
     * Otherwise the connection fields go to MMKV and the screen closes with a result.
     */
    void onServerSelected(int groupPosition, int childPosition) {
        String link;
        String linkWg;
        if (this.servers != null && !this.servers.isEmpty()) {
            // An empty child list means the group itself is the node, and childPosition is then
            // ignored.
            if (this.servers.get(groupPosition).getChildrenNode().size() == 0) {
                link = this.servers.get(groupPosition).getLink();
                linkWg = this.servers.get(groupPosition).getWgLink();
                if (this.servers.get(groupPosition).getIsVip() == 1 && !AppConfig.premium) {
                    startActivity(new Intent(this, SubActivity.class));
                    return;
                }
            } else {
                link = this.servers.get(groupPosition).getChildrenNode().get(childPosition).getLink();
                linkWg = this.servers.get(groupPosition).getChildrenNode().get(childPosition).getWgLink();
                if (this.servers.get(groupPosition).getChildrenNode().get(childPosition).getIsVip() == 1 && !AppConfig.premium) {
                    startActivity(new Intent(this, SubActivity.class));
                    return;
                }
            }
            if (this.servers.get(groupPosition).getChildrenNode().size() == 0) {
                try {
                    // While connected, the choice goes to connection_data_cache, so
                    // connection_data stays unchanged during a live connection.
                    MMKV mmkv = MMKV.mmkvWithID("connection_data");
                    if (App.connectionState == ProductConfig.ConnectionState.CONNECTED) {
                        mmkv = MMKV.mmkvWithID("connection_data_cache");
                    }
                    mmkv.encode("id", this.servers.get(groupPosition).getId());
                    mmkv.encode("server_id", this.servers.get(groupPosition).getServerId());
                    mmkv.encode("link_wg", linkWg);
                    mmkv.encode("link_op", link);
                    // city and country both get the localized group name.
                    mmkv.encode("city", getServerName(this.servers, groupPosition));
                    mmkv.encode("country", getServerName(this.servers, groupPosition));
                    // image comes from the group's English short name.
                    mmkv.encode("image", this.servers.get(groupPosition).getEnSimpleName());
                    mmkv.encode("service_id", this.servers.get(groupPosition).getServerId());
                    mmkv.encode("ip", this.servers.get(groupPosition).getNodeIp());
                    // The group's delay from the latest test, or whatever value the server data
                    // held.
                    mmkv.encode("ping", this.servers.get(groupPosition).getDelay());
                    mmkv.encode("active", "true");
                    Log.d("POSITON", this.servers.get(groupPosition).getNodeIp());
                    connectionSaved = true;
                } catch (Exception e) {
                    connectionSaved = false;
                }
            } else {
                List<ServerInfo.ChildrenNodeBean> nodes = this.servers.get(groupPosition).getChildrenNode();
                try {
                    MMKV kv = MMKV.mmkvWithID("connection_data");
                    if (App.connectionState == ProductConfig.ConnectionState.CONNECTED) {
                        kv = MMKV.mmkvWithID("connection_data_cache");
                    }
                    kv.encode("id", nodes.get(childPosition).getId());
                    kv.encode("server_id", nodes.get(childPosition).getServerId());
                    // Only the child path stores group and child indexes; they refer to the list
                    // on screen, whose order depends on listMode.
                    kv.encode("index_group", groupPosition);
                    kv.encode("index_child", childPosition);
                    kv.encode("link_op", link);
                    kv.encode("link_wg", linkWg);
                    kv.encode("city", getChildServerName(nodes, childPosition));
                    kv.encode("country", getChildServerName(nodes, childPosition));
                    // The image still comes from the parent group.
                    kv.encode("image", this.servers.get(groupPosition).getEnSimpleName());
                    kv.encode("service_id", nodes.get(childPosition).getServerId());
                    kv.encode("ip", nodes.get(childPosition).getNodeIp());
                    // The chosen child's own delay.
                    kv.encode("ping", nodes.get(childPosition).getDelay());
                    kv.encode("active", "true");
                    connectionSaved = true;
                } catch (Exception e) {
                    connectionSaved = false;
                }
            }
            // A successful write marks a result and closes the screen. A failed write keeps the
            // screen open and shows an error toast.
            if (connectionSaved) {
                this.adapter.serverList = this.servers;
                this.adapter.notifyDataSetChanged();
                this.adapter.serverList = this.servers;
                this.adapter.notifyDataSetChanged();
                this.hasResult = true;
                finish();
                return;
            }
            Toast.makeText(App.appContext, getString(R.string.string_choose_error), Toast.LENGTH_LONG).show();
            return;
        }
        // Empty list: there is nothing to select, so only the loading view is hidden.
        this.loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Empty handler; setting it makes the loading overlay clickable, so the overlay takes taps
     * while visible instead of passing them to the list beneath.
     */
    private static void onLoadingClick(View v) {
    }
}
