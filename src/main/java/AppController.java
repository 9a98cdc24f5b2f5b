import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppController implements Runnable {
    public MIDlet midlet = null;
    public SessionManager settings = null;
    public RequestCache store = null;
    public Display display = null;
    public Thread thread = null;
    public boolean running = false;
    public MenuCanvas current = null;
    public RegistrationScreen registerScreen = null;
    public MainMenuScreen homeScreen = null;
    public ShoppingListScreen shoppingListScreen = null;
    public MenuCanvas searchScreen = null;
    public ProductResultsScreen resultsScreen = null;
    public StoreListScreen storeListScreen = null;
    public ProductDetailScreen detailScreen = null;
    public SyncScreen syncScreen = null;
    public MessageScreen errorScreen = null;
    public MenuCanvas friendScreen = null;
    public MenuCanvas callStoreScreen = null;
    public RecentlyViewedScreen recentScreen = null;
    public PersonalizeScreen profileScreen = null;
    public MenuCanvas emailScreen = null;

    public static final int MSL_FIND = 1;
    public static final int MSL_KEYWORD = 2;
    public static final int QUIT = 3;
    public static final int BACK = 4;
    public static final int MSL_SEARCH = 8;
    public static final int PRODUCT_SELECT = 7;
    public static final int RESULTS_PREV = 8;
    public static final int RESULTS_HOME = 9;
    public static final int FRIEND_SEND = 10;
    public static final int EMAIL_SEND = 6;
    public static final int CALL_STARTED = 12;
    public static final int CALL_STORE = 13;
    public static final int REGISTER = 14;
    public static final int RECENT_VIEW = 15;
    public static final int RECENT_SELECT = 16;
    public static final int MSL_SAVE = 17;
    public static final int MSL_BACK = 18;
    public static final int PERSONALIZE = 19;
    public static final int INVALID_SEARCH = 20;
    public static final int REGISTER_CONFIRMED = 21;
    public static final int REGISTER_CANCELED = 22;
    public static final int REGISTER_BACK = 23;
    public static final int LOCATION_SEARCH = 24; 
    public static final int MAP_REQUEST = 26; 

    public AppController(int mode,
                         SessionManager settings,
                         RequestCache store,
                         MIDlet midlet) {
        this.midlet = midlet;
        this.settings = settings;
        this.store = store;
        display = Display.getDisplay(midlet);

        if (this.settings.registered == false) {
            registerScreen = new RegistrationScreen(this, this.settings, null,
                                                    "To enable all the features you must register.  Enter your mobile number below."
            );
            current = registerScreen;
        } else {
            showHome();
        }

        current.show(display);
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    public void showHome() {
        if (homeScreen == null) {
            homeScreen = new MainMenuScreen(this, this.settings);
        }
        current = homeScreen;
    }

    public void run() {
        while (running) {
            synchronized (this) {
                if (current != null) {
                    current.onEnter();
                }
            }
            try {
                Thread.sleep(750);
            } catch (InterruptedException ex) {
            }
        }
    }

    public void syncSession(Object request, boolean killSession) {
        if (killSession) {
            HttpClient.sessionCookie = null;
        }
        syncScreen = new SyncScreen(this);
        current = syncScreen;
        current.show(display);

        settings.startSync(this, request);
    }

    public void renewSession(Object request) {
        syncSession(request, true);
    }

    public void showPersonalize() {
        if (settings.registered) {
            profileScreen = new PersonalizeScreen(this, settings);
            current = profileScreen;
        } else {
            registerScreen = new RegistrationScreen(
                this, settings, null,
                "To enable this feature you must complete the free registration. " +
                "Please enter your mobile phone number");
            current = registerScreen;
        }
    }

    public void showShoppingList() {
        if (settings.registered) {
            if (settings.syncList) {
                settings.syncList = false;
                renewSession("msl");
            } else {
                shoppingListScreen = new ShoppingListScreen(this, settings);
                current = shoppingListScreen;
            }
        } else {
            registerScreen = new RegistrationScreen(
                this, settings, null,
                "To enable this feature you must complete the free registration. " +
                "Please enter your mobile phone number");
            current = registerScreen;
        }
    }

    public void showResults(MessageRecord record) {
        MultiPartPacket results = new MultiPartPacket(record);
        results.path = record.path;
        if (settings.registered && !settings.isSessionValid()) {
            renewSession(record);
            return;
        }
        store.enqueue(results);
        resultsScreen = new ProductResultsScreen(this, results);
        current = resultsScreen;
    }

    public void showDetail(ResponseDecoder dl) {
        // the event the detail screen sends to go back
        if (dl.backEvent == -1) {
            dl.backEvent = BACK;
            if (current != null) {
                if (current == shoppingListScreen) {
                    dl.backEvent = MSL_BACK;
                } else if (current == recentScreen) {
                    dl.backEvent = RECENT_SELECT;
                }
            }
        }
        if (settings.registered && !settings.isSessionValid()) {
            renewSession(dl);
            return;
        }
        store.enqueue(dl);
        detailScreen = new ProductDetailScreen(
            this, dl, dl.entry.distance == 0, dl.backEvent);
        current = detailScreen;
    }

    public void showSendToFriend(SyncPacket p) {
        if (settings.isSessionValid()) {
            store.enqueue(p);
            friendScreen = new SendToFriendScreen(this, settings, p);
            current = friendScreen;
        } else {
            renewSession(p);
        }
    }

    public void showEmailResult(SyncResultPacket p) {
        if (settings.isSessionValid()) {
            store.enqueue(p);
            emailScreen = new EmailResultScreen(this, settings, p);
            current = emailScreen;
        } else {
            renewSession(p);
        }
    }

    public void showSessionError(String msg) {
        synchronized (this) {
            errorScreen = new MessageScreen(this, "Session Setup Failed", msg, homeScreen);
            current = errorScreen;
            current.show(display);
            syncScreen = null;
        }

    }

    public void showError(String title, String msg) {
        synchronized (this) {
            errorScreen = new MessageScreen(this, title, msg, homeScreen);
            current = errorScreen;
        }
        current.show(display);
    }

    public void showAlert(String title, String msg, int duration) {
            Alert a = new Alert(title);
            a.setString(msg);
            a.setTimeout(duration);
            display.setCurrent(a);
    }

    public void handleResult(Object result) {
        synchronized (this) {
            if (result == null) {
                showHome();
            } else if (result instanceof MessageRecord) {
                showResults((MessageRecord) result);
            } else if (result instanceof ResponseDecoder) {
                showDetail((ResponseDecoder) result);
            } else if (result instanceof SyncPacket) {
                showSendToFriend((SyncPacket) result);
            } else if (result instanceof SyncResultPacket) {
                showEmailResult((SyncResultPacket) result);
            } else if (result instanceof String) {
                String s = (String) result;
                if (s.equals("msl")) {
                    showShoppingList();
                } else if (s.equals("reauth")) {
                }
            }
            current.show(display);
            syncScreen = null;
        }
    }

    public void shutdown() {
        running = false;
        store.shutdown();
        settings.persist();
    }

    public void handleEvent(int event, Object arg1, Object arg2, 
                            Object arg3, Object arg4) {
        if (current == null) {
            return;
        }

        synchronized (this) {
            if (current == registerScreen) {
                if (event == REGISTER) {
                    if (arg1 == null) {
                        registerScreen = new RegistrationScreen(this, settings, null,
                            "To enable all the features you must register.  Enter your mobile number below.");
                    } else {
                        ServerExchange r = (ServerExchange) arg1;
                        store.enqueue(r);
                        registerScreen = new RegistrationScreen(this, settings, r, "");
                    }
                    current = registerScreen;
                } else if (event == REGISTER_CONFIRMED) {
                    settings.saveSettings();
                    syncSession(null, false);
                    registerScreen = null;
                } else if (event == REGISTER_CANCELED) {
                    showHome();
                    registerScreen = null;
                }
            } else if (current == homeScreen) {
                if (event == MSL_FIND) {
                    showShoppingList();
                } else if (event == MSL_KEYWORD) {
                    searchScreen = new SearchScreen(this, settings, null, false);
                    current = searchScreen;
                }else if (event == RECENT_VIEW) {
                    recentScreen = new RecentlyViewedScreen(this, store, settings);
                    current = recentScreen;
                } else if (event == PERSONALIZE) {
                    showPersonalize();
                } else if (event == QUIT) {
                    shutdown();
                    midlet.notifyDestroyed();
                }
            } else if (current == shoppingListScreen) {
                if (event == BACK) {
                    current = homeScreen;
                    shoppingListScreen = null;
                } else if (event == PRODUCT_SELECT) {
                    byte[] data = (byte[]) arg1;
                    CacheEntry entry = (CacheEntry) arg2;
                    Long p = (Long) arg3;
                    Settings pref = new Settings();
                    pref.session = settings.sessionId;
                    pref.data = data;
                    ResponseDecoder dl = new ResponseDecoder(pref, entry);
                    dl.path = pref.viewPath;
                    dl.savedDate = p;
                    pref.requestType = 7;
                    showDetail(dl);
                } else if (event == PERSONALIZE) {
                    profileScreen = new PersonalizeScreen(this, settings);
                    current = profileScreen;
                    shoppingListScreen = null;
                }
            } else if (current == profileScreen) {
                current = homeScreen;
                profileScreen = null;
            } else if (current == recentScreen) {
                if (event == BACK) {
                    current = homeScreen;
                    recentScreen = null;
                } else if (event == PRODUCT_SELECT) {
                    ResponseDecoder dl = (ResponseDecoder) arg1;
                    boolean isOnline = dl.header.storeType.equals("online");
                    detailScreen = new ProductDetailScreen(
                        this, dl, isOnline,
                        RECENT_SELECT);
                    current = detailScreen;
                }
            } else if (current == searchScreen) {
                if (event == BACK) {
                    if (((SearchScreen) searchScreen).initialLoad) {
                        ((SearchScreen) searchScreen).initialLoad = false;
                        current = detailScreen;
                    } else {
                        searchScreen = null;
                        showHome();
                    }
                } else if (event == MSL_SEARCH) {
                    MessageRecord r = new MessageRecord();
                    r.session = settings.sessionId;
                    r.keyword = (String) arg1;
                    r.zip = (String) arg2;
                    r.distance = (String) arg3;

                    settings.setLastZip(r.zip);
                    settings.setLastDistance(r.distance);

                    showResults(r);
                } else if (event == INVALID_SEARCH) {
                    errorScreen = new MessageScreen(this, "Bad Search", "Please fill in the keyword AND zip code fields", searchScreen);
                    current = errorScreen;

                }
            } else if (current == resultsScreen) {
                if (event == RESULTS_PREV) {
                    current = searchScreen;
                    resultsScreen = null;
                } else if (event == RESULTS_HOME) {
                    showHome();
                    resultsScreen = null;
                } else if (event == PRODUCT_SELECT) {
                    ProductBundle bundle = (ProductBundle) arg1;
                    storeListScreen = new StoreListScreen(this, bundle);
                    current = storeListScreen;
                }
            } else if (current == storeListScreen) {
                if (event == BACK) {
                    current = resultsScreen;
                    storeListScreen = null;
                } else if (event == PRODUCT_SELECT) {
                    CacheEntry entry = (CacheEntry) arg1;
                    Settings p = new Settings();
                    p.session = settings.sessionId;
                    p.data = entry.data;
                    ResponseDecoder dl = new ResponseDecoder(p, entry);
                    dl.path = p.pagePath;
                    p.requestType = 3;
                    showDetail(dl);
                }
            } else if (current == detailScreen) {
                if (event == BACK) {
                    current = storeListScreen;
                    detailScreen = null;
                } else if (event == RECENT_SELECT) {
                    current = recentScreen;
                    detailScreen = null;
                } else if (event == MSL_BACK) {
                    current = shoppingListScreen;
                    detailScreen = null;
                } else if (event == FRIEND_SEND) {
                    friendScreen = new FriendSendScreen(this, settings, (FriendInvite) arg1);
                    current = friendScreen;
                } else if (event == CALL_STORE) {
                    callStoreScreen = new CallStoreScreen(this, (FriendInvite) arg1);
                    current = callStoreScreen;
                } else if (event == MSL_SAVE) {
                    ResponseDecoder dl = (ResponseDecoder) arg1;
                    ItemRecord[] items = settings.loadShoppingList();
                    boolean itemExists = false;
                    for (int i = 0; i < items.length; i++) {
                        if (ByteUtils.sameBytes(items[i].digest, dl.entry.data)) {
                            itemExists = true;
                            break;
                        }
                    }
                    if (!itemExists) {
                        ItemRecord rec = new ItemRecord();
                        rec.name = dl.header.title;
                        rec.digest = dl.header.digest;
                        rec.payload = new byte[8];
                        rec.sender = "Myself";
                        rec.kind = 1;
                        rec.price = dl.header.price;

                        rec.online = dl.entry.distance == 0;
                        rec.message = "";
                        rec.savedDate = System.currentTimeMillis();

                        ItemRecord[] newList = new ItemRecord[items.length + 1];
                        for (int i = 0; i < items.length; i++) {
                            newList[i] = items[i];
                        }
                        newList[items.length] = rec;
                        settings.saveShoppingList(newList);
                        settings.syncList = true;
                    }
                } else if (event == MSL_FIND) {
                    showShoppingList();
                } else if (event == RESULTS_HOME) {
                    showHome();
                    detailScreen = null;
                } else if (event == EMAIL_SEND) {
                    emailScreen = new EmailComposer(this, settings, (FriendInvite) arg1);
                    current = emailScreen;
                } else if (event == REGISTER_BACK) {
                    registerScreen = new RegistrationScreen(this, settings, null,
                        "In order to enable all the features you must register.  Enter your mobile number below.");
                    current = registerScreen;
                } else if (event == LOCATION_SEARCH) {
                    searchScreen = new SearchScreen(this, settings, (String) arg1, true);
                    current = searchScreen;
                }else if (event == MAP_REQUEST) {
                    store.enqueue((SyncRequest) arg2);
                }
            } else if (current == callStoreScreen) {
                if (event == BACK) {
                    current = detailScreen;
                    callStoreScreen = null;
                } else if (event == QUIT || event == CALL_STARTED) {
                    shutdown();
                    midlet.notifyDestroyed();
                }
            } else if (current == friendScreen) {
                if (event == BACK) {
                    current = detailScreen;
                    friendScreen = null;
                } else if (event == FRIEND_SEND) {
                    SmsStore p = new SmsStore();

                    p.friendNumber = new byte[16];
                    p.senderNumber = new byte[16];

                    byte[] b = ((String) arg1).getBytes();
                    byte[] d = ((String) arg2).getBytes();

                    System.arraycopy(b, 0, p.friendNumber, 0, b.length);
                    System.arraycopy(d, 0, p.senderNumber, 0, d.length);

                    p.message = (String) arg3;
                    p.session = settings.sessionId;
                    p.digest = (byte[]) arg4;

                    SyncPacket sp = new SyncPacket(p);
                    sp.path = p.smsPath;
                    showSendToFriend(sp);
                }
            } else if (current == emailScreen) {
                if (event == BACK) {
                    current = detailScreen;
                    emailScreen = null;
                } else if (event == EMAIL_SEND) {
                    ServiceConfig p = new ServiceConfig();
                    p.session = settings.sessionId;
                    p.toAddress = (String) arg1;
                    p.message = (String) arg3;
                    p.digest = (byte[]) arg4;

                    SyncResultPacket sp = new SyncResultPacket(p);
                    sp.path = p.endpoint;
                    showEmailResult(sp);
                }
            } else if (current == errorScreen) {
                if (event == BACK) {
                    if (arg1 == null) showHome();
                    else current = (MenuCanvas) arg1;
                    errorScreen = null;
                }
            }

            current.show(display);
        }
    }

    public void handleEvent(int event, Object arg1, Object arg2, Object arg3) {
        handleEvent(event, arg1, arg2, arg3, null);
    }

    public void handleEvent(int event, Object arg1, Object arg2) {
        handleEvent(event, arg1, arg2, null, null);
    }

    public void handleEvent(int event, Object arg1) {
        handleEvent(event, arg1, null, null, null);
    }

    public void handleEvent(int event) {
        handleEvent(event, null, null, null, null);
    }
}
