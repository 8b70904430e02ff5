package com.mivorio.dev603083.app597129;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which only records startService and bindService: creates the
 * app's services, delivers their started intents, connects bound ones, lets the main looper and the
 * background threads run, and serves the bundled episode files from localhost.
 */
public final class AppHost {
    /** The port that the bundled episode URLs name (see README). */
    public static final int PORT = 47321;
    /** The services that the screens bind. */
    private static final List<Class<? extends Service>> BOUND = List.of(AudioService.class, AudioCacheService.class);
    /**
     * Common start of the service action names below.
     */
    private static final String PREFIX = "com.mivorio.dev603083.app597129.";
    /**
     * Entry i lists the bind actions of BOUND.get(i), so the two lists must stay in the same
     * order.
     */
    private static final List<List<String>> BIND_ACTIONS = List.of(
            actions(PREFIX + "audio.action.", "START", "PLAY", "PAUSE", "STOP", "PREVIOUS", "NEXT"),
            actions(PREFIX + "AudioCache.action.", "START", "SAVE_CACHE", "LOAD_CACHE", "SET_ITEM", "DOWNLOAD", "DELETE"));

    public final Application app = RuntimeEnvironment.getApplication();
    public final EpisodeServer server;
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * One counter for all services that only rises, so no start id repeats within a host.
     */
    private int startId;
    /**
     * Each service's latest start id, which a stopSelf(id) must equal to end the service.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * By identity: a connection counts as a new bind only the first time it is seen.
     */
    private final Set<ServiceConnection> connections = Collections.newSetFromMap(new IdentityHashMap<>());

    private AppHost() throws IOException {
        // Must run before any service or screen is built, so they all see fresh statics.
        forgetEarlierReceivers();
        server = EpisodeServer.get();
        // Drops the answers, delay and request log that earlier tests left.
        server.reset();
        // Every data source reports 120 s duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120_000, 0));
        // Robolectric connects a bind by its intent's filter (action and component), so each
        // action that the screens bind with is registered.
        for (int i = 0; i < BOUND.size(); i++) {
            Class<? extends Service> cls = BOUND.get(i);
            Service service = service(cls);
            ComponentName component = new ComponentName(app, cls);
            // One binder per service, shared by every action that binds it.
            IBinder binder = service.onBind(new Intent(app, cls));
            for (String action : BIND_ACTIONS.get(i)) {
                Intent intent = new Intent(action, null, app, cls);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            }
        }
    }

    /**
     * Statics outlive a test in the same JVM: screens that earlier tests left running would hear
     * this test's local broadcasts, and the app's own statics would hold their lists and caches.
     * A new process starts without them.
     */
    private static void forgetEarlierReceivers() {
        // Each pair is a class and one of its static fields; each field is set to null.
        Object[][] statics = {
                {LocalBroadcastManager.class, "mInstance"},
                {Podcast34772_PlaylistManager.class, "currentPlaylist"},
                {AudioCacheService.class, "caches"},
                {AudioService.class, "instance"}};
        try {
            for (Object[] each : statics) {
                // getDeclaredField needs the field declared on that very class. A renamed field
                // makes every host fail at start.
                Field field = ((Class<?>) each[0]).getDeclaredField((String) each[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A host for this test: episode server reset, media info for every data source, bound services ready. */
    public static AppHost start() {
        try {
            return new AppHost();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service of the app, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate, as the system does before the first start or bind.
            service = Robolectric.buildService(cls, new Intent(app, cls)).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Launches an activity as the system would and lets the app settle. */
    public <A extends Activity> ActivityController<A> launch(Class<A> cls, Intent intent) {
        // setup() takes the activity through create, start and resume; pump() then lets the
        // services and work it starts finish.
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        pump();
        return controller;
    }

    public <A extends Activity> ActivityController<A> launch(Class<A> cls) {
        return launch(cls, new Intent(app, cls));
    }

    /** Launches the activity that the manifest names as launcher. */
    @SuppressWarnings("unchecked")
    public ActivityController<Activity> launchLauncher() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest must name a launcher activity, or the intent here is null.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<Activity>) launch(cls, intent);
    }

    /** Starts the activity that the app last asked for, if any. */
    public Activity launchStarted() throws ClassNotFoundException {
        // Takes the intent off Robolectric's queue, so each request is launched at most once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(cls, intent).get();
    }

    /** Runs the host until nothing new happens for 300 ms (at most 10 s). */
    public void pump() {
        pumpUntil(null, 10_000);
    }

    /**
     * Runs the main looper, delivers started and stopped services and waits for background work,
     * until the condition holds or the time is up; with no condition, until all is quiet for 300 ms.
     */
    public boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // Read before idle(): queued messages count as activity even though idle() runs them
            // now.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowApplication shadowApp = shadowOf(app);
            Intent intent;
            // The whole batch is drained first, because startedOnly pairs starts with binds across
            // it.
            List<Intent> started = new ArrayList<>();
            while ((intent = shadowApp.getNextStartedService()) != null) {
                started.add(intent);
            }
            for (Intent each : startedOnly(started, shadowApp)) {
                deliver(each);
                busy = true;
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                stop(intent);
                busy = true;
            }
            // Catches services that stopped themselves while messages ran.
            busy |= endSelfStopped();
            // Checked after each round, so the condition sees what this round delivered.
            if (condition != null && condition.getAsBoolean()) {
                return true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (condition == null && System.currentTimeMillis() - quietSince > 300) {
                return false;
            }
            // The pause lets background tasks and the episode server's threads run between rounds.
            sleep(10);
        }
        // One last check once the time is up.
        return condition != null && condition.getAsBoolean();
    }

    /** Lets time pass on the main looper (playback positions, timers), then pumps. */
    public void advance(long ms) {
        // idleFor moves the looper clock forward and runs the messages due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    /** Destroys the services that the host created. */
    public void stopAll() {
        // Bound services are destroyed here too, unlike in stop().
        for (Service service : new ArrayList<>(services.values())) {
            service.onDestroy();
        }
        services.clear();
        // Runs the messages that the services posted while being destroyed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric records each bindService among the started services too. A start and a bind of
     * the same intent object is one start; each other new bind takes out one of the remaining
     * intents to a bound service, the latest first.
     */
    private List<Intent> startedOnly(List<Intent> started, ShadowApplication shadowApp) {
        // Example: started holds A twice and one new bind came; the second A is that bind, so A is
        // delivered once. Example: started holds one AudioService intent and one new bind; it is
        // the bind, so nothing is delivered.
        int binds = 0;
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
            if (connections.add(connection)) {
                binds++;
            }
        }
        List<Intent> result = new ArrayList<>();
        List<Intent> single = new ArrayList<>();
        for (Intent intent : started) {
            // By identity: two equal but separate intents are two starts.
            if (result.stream().anyMatch(seen -> seen == intent)) {
                single.remove(intent);
                binds--;
            } else {
                result.add(intent);
                single.add(intent);
            }
        }
        // From the latest back, only while unmatched binds remain.
        for (int i = single.size() - 1; i >= 0 && binds > 0; i--) {
            Intent intent = single.get(i);
            // Only an intent naming a bound service can be a bind; one without a component never
            // is.
            if (intent.getComponent() != null
                    && BOUND.stream().anyMatch(cls -> cls.getName().equals(intent.getComponent().getClassName()))) {
                result.remove(intent);
                binds--;
            }
        }
        return result;
    }

    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        // Implicit intents are not delivered.
        if (component == null) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
            Service service = service(cls);
            // Recorded before onStartCommand, so a stopSelf(id) made inside it matches this start.
            lastStartIds.put(cls, ++startId);
            // Flags 0: a fresh start, not a redelivery.
            service.onStartCommand(intent, 0, startId);
            // A service that stops itself inside onStartCommand ends at once.
            endSelfStopped();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void stop(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return;
        }
        for (Map.Entry<Class<?>, Service> entry : services.entrySet()) {
            // Bound services stay while screens hold them; stopService does not end them here.
            if (entry.getKey().getName().equals(component.getClassName()) && !BOUND.contains(entry.getKey())) {
                // Returns right after the removal, so the iteration never goes on over the changed
                // map.
                services.remove(entry.getKey()).onDestroy();
                return;
            }
        }
    }

    /** Ends each unbound service that called stopSelf(), or stopSelf(id) with its latest start id. */
    private boolean endSelfStopped() {
        boolean ended = false;
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(cls));
            // The larger id is the one passed to stopSelf(id) or stopSelfResult(id); 0 means plain
            // stopSelf().
            int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            if (BOUND.contains(cls) || !shadow.isStoppedBySelf()) {
                continue;
            } else if (id == 0 || id == lastStartIds.get(cls)) {
                services.remove(cls).onDestroy();
                ended = true;
            } else {
                // An older start id leaves the service running. The shadow's private flags are
                // cleared, so a later stopSelf is seen afresh.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
            }
        }
        return ended;
    }

    private static List<String> actions(String prefix, String... names) {
        List<String> actions = new ArrayList<>();
        // The leading null stands for a bind intent with no action.
        actions.add(null);
        for (String name : names) {
            actions.add(prefix + name);
        }
        return actions;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Serves /episodeN.mp3 on localhost:PORT as generated bytes (audio/mpeg); a test may give a
     * path another answer, or slow every answer down. One server for the whole JVM: its state is
     * kept in JDK types under a system property, as each Robolectric sandbox loads this class anew.
     */
    public static final class EpisodeServer {
        /**
         * Must be the same string in every sandbox, since it is how they find the one server.
         */
        private static final String KEY = "com.mivorio.dev603083.app597129.EpisodeServer";
        /**
         * Keys start with "#", so they cannot clash with a request path, which starts with "/".
         */
        private static final String DELAY = "#delay";
        private static final String REQUESTS = "#requests";

        private final Map<String, Object> state;

        @SuppressWarnings("unchecked")
        private EpisodeServer(Map<String, Object> state) {
            this.state = state;
        }

        static synchronized EpisodeServer get() throws IOException {
            // static synchronized locks only this sandbox's copy of the class. Locking the shared
            // Properties object keeps two sandboxes from both starting a server on PORT.
            synchronized (System.getProperties()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> state = (Map<String, Object>) System.getProperties().get(KEY);
                if (state == null) {
                    // Only JDK types go in, because an object of this class from another sandbox
                    // could not be cast here.
                    state = Collections.synchronizedMap(new HashMap<>());
                    state.put(REQUESTS, Collections.synchronizedList(new ArrayList<String>()));
                    serve(state);
                    System.getProperties().put(KEY, state);
                }
                return new EpisodeServer(state);
            }
        }

        @SuppressWarnings("unchecked")
        private static void serve(Map<String, Object> state) throws IOException {
            // Backlog 0 means the system default. A port already in use throws a BindException,
            // which is an IOException.
            HttpServer http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                ((List<String>) state.get(REQUESTS)).add(path);
                // An answer set by respond() overrides the default for that path.
                Object[] answer = (Object[]) state.get(path);
                // By default, 200 for /episodeN.mp3 and 404 for any other path.
                int status = answer != null ? (Integer) answer[0] : (path.matches("/episode\\d+\\.mp3") ? 200 : 404);
                String type = answer != null ? (String) answer[1] : "audio/mpeg";
                byte[] body = answer != null ? (byte[]) answer[2] : (status == 200 ? bytes(path, 64 * 1024) : new byte[0]);
                // Read per request, so a new delay applies from the next request on.
                Integer delay = (Integer) state.get(DELAY);
                exchange.getResponseHeaders().set("Content-Type", type);
                // -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
                // length.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // 64 KB goes out as 16 chunks of 4 KB, each flushed, so a 50 ms delay
                    // stretches one download to about 0.8 s.
                    for (int i = 0; i < body.length; i += 4096) {
                        out.write(body, i, Math.min(4096, body.length - i));
                        out.flush();
                        if (delay != null && delay > 0) {
                            sleep(delay);
                        }
                    }
                } catch (IOException e) {
                    // the client went away, as a cancelled download does
                }
            });
            // Daemon threads never keep the JVM alive after the tests. A cached pool serves
            // parallel downloads.
            http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "episode-server");
                thread.setDaemon(true);
                return thread;
            }));
            http.start();
        }

        /** The bytes served for a path: the same every time, different for each path. */
        public static byte[] bytes(String path, int size) {
            byte[] data = new byte[size];
            int seed = path.hashCode();
            for (int i = 0; i < size; i++) {
                // Each step depends only on the previous seed, and int overflow wraps. The
                // sequence is therefore fixed by the path's hashCode.
                seed = seed * 1103515245 + 12345;
                // Keeps the higher bits of the seed; the cast takes the low 8 of those.
                data[i] = (byte) (seed >>> 16);
            }
            return data;
        }

        /** Gives a path another answer until the next reset. */
        public void respond(String path, int status, String contentType, byte[] body) {
            // The handler reads this array as status, content type, body.
            state.put(path, new Object[] {status, contentType, body});
        }

        /** Pauses after each 4 KB written, so that a download can be caught running. */
        public void setChunkDelay(int ms) {
            state.put(DELAY, ms);
        }

        @SuppressWarnings("unchecked")
        public List<String> requests() {
            // A copy, so later requests do not change the list a test holds.
            return new ArrayList<>((List<String>) state.get(REQUESTS));
        }

        @SuppressWarnings("unchecked")
        void reset() {
            // The request list is emptied and put back under the map's lock, so the handler never
            // finds REQUESTS missing.
            synchronized (state) {
                Object requests = state.get(REQUESTS);
                state.clear();
                ((List<String>) requests).clear();
                state.put(REQUESTS, requests);
            }
        }
    }
}
