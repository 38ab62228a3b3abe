/*
 * Tests a screen under Robolectric against a local HTTP server that serves a fixed events JSON,
 * with the events.url system property pointing the screen at that server. The helpers open the
 * screen with a code extra and record each text shown in the appLanguage view through a
 * TextWatcher. They then advance the main looper in 10 ms steps so the countdown messages play one
 * by one. The Billing subclass replaces the screen's bp field to fix the subscription answer and
 * log calls. serve runs before each test, so the URL is set before the screen fetches, and stop
 * shuts the server after.
 */
package com.pellerio.betplus.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.pellerio.betplus.R;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class AnalysisActivityTest {
    /**
     * Events keyed by code: codes 1 to 3 give the three predictions asserted below, code 4 has
     * equal home and away odds and gives an empty text, and code 5 lacks F.X, which the screen
     * treats as bad input.
     */
    static final String EVENTS = "{\"events\":{"
            + "\"1\":{\"homeTeamName\":\"Ev\",\"awayTeamName\":\"Dep\",\"odds\":{\"F.1\":2.0,\"F.X\":2.4,\"F.2\":3.0}},"
            + "\"2\":{\"homeTeamName\":\"Ev\",\"awayTeamName\":\"Dep\",\"odds\":{\"F.1\":1.7,\"F.X\":3.4,\"F.2\":4.0}},"
            + "\"3\":{\"homeTeamName\":\"Ev\",\"awayTeamName\":\"Dep\",\"odds\":{\"F.1\":3.5,\"F.X\":3.6,\"F.2\":1.5}},"
            + "\"4\":{\"homeTeamName\":\"Ev\",\"awayTeamName\":\"Dep\",\"odds\":{\"F.1\":2.0,\"F.X\":2.5,\"F.2\":2.0}},"
            + "\"5\":{\"homeTeamName\":\"Ev\",\"awayTeamName\":\"Dep\",\"odds\":{\"F.1\":2.0,\"F.2\":3.0}}}}";
    HttpServer server;
    /**
     * Read by the handler on every request, so a test changes it before starting the screen to
     * make the fetch fail, as with 500.
     */
    int status = 200;
    ActivityController<AnalysisActivity> controller;
    /**
     * Each text the screen shows, in order; start clears it so every run begins at index 0.
     */
    final List<String> texts = new ArrayList<>();

    /** A billing processor that records the screen's calls and answers for one active subscription. */
    static class Billing extends BillingProcessor {
        /**
         * The only product id isSubscribed answers true for; with null, equals is false for every
         * id, so nobody is subscribed.
         */
        final String active;
        final List<String> calls = new ArrayList<>();

        Billing(Activity activity, String active) {
            super(activity, null, null);
            this.active = active;
        }

        @Override
        public boolean isSubscribed(String productId) {
            return productId.equals(active);
        }

        @Override
        public boolean subscribe(Activity activity, String productId) {
            calls.add("subscribe " + productId);
            // Records the request and starts no purchase flow; tests only check the recorded call.
            return false;
        }

        @Override
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add("result " + requestCode);
            return true;
        }

        @Override
        public void release() {
            calls.add("release");
        }
    }

    /**
     * Starts the screen as Android does, with the code extra, hands each text that it shows to
     * texts, and lets up to waits steps of 10 ms pass for the fetch to end.
     */
    static ActivityController<AnalysisActivity> open(String code, Consumer<String> texts, int waits) throws Exception {
        // Pauses the choreographer so frame callbacks run only as the tests move the main looper's
        // clock.
        ShadowChoreographer.setPaused(true);
        ActivityController<AnalysisActivity> controller = Robolectric.buildActivity(AnalysisActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("code", code)).create();
        TextView text = controller.get().findViewById(R.id.appLanguage);
        // The watcher is attached after create but before start and resume, so every text set from
        // then on reaches the consumer.
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                texts.accept(s.toString());
            }
        });
        controller.start().postCreate(null).resume().visible();
        // Stops as soon as the first text appears, that is once the fetch has answered; each round
        // sleeps 10 ms of real time for the server thread and runs 10 ms of looper time, so 1000
        // waits allow about 10 s and 0 waits skip the loop.
        for (int i = 0; i < waits && text.length() == 0; i++) {
            Thread.sleep(10);
            idle(10);
        }
        return controller;
    }

    /** Lets the clock run in 10 ms steps: one long step would play only one message of the countdown. */
    static void idle(long millis) {
        // For example idle(12000) runs 1200 steps of 10 ms each.
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets this same body, with whatever status the test has set.
            byte[] body = EVENTS.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("events.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/draw/events/type/football");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    AnalysisActivity start(String code, int waits) throws Exception {
        texts.clear();
        controller = open(code, texts::add, waits);
        return controller.get();
    }

    /** Starts the screen and lets the whole countdown run. */
    AnalysisActivity finished(String code) throws Exception {
        // 12000 ms covers the whole countdown; the first test shows all 25 texts are out by then.
        AnalysisActivity activity = start(code, 1000);
        idle(12000);
        return activity;
    }

    /** Runs the countdown to its end, makes the subscription active and taps the button. */
    AnalysisActivity reveal(String code) throws Exception {
        AnalysisActivity activity = finished(code);
        // Puts the fake processor, subscribed to betplus, in place before the billing callback
        // runs, so the tap takes the subscriber path.
        activity.bp = new Billing(activity, "betplus");
        activity.onBillingInitialized();
        activity.findViewById(R.id.analysis_button).performClick();
        return activity;
    }

    static String text(Activity activity) {
        return ((TextView) activity.findViewById(R.id.appLanguage)).getText().toString();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static void assertSpinning(Activity activity, boolean spinning) {
        for (int id : new int[] {R.id.a1, R.id.a2, R.id.a3}) {
            // An image counts as spinning while it has an animation set; all three must agree.
            assertEquals(spinning, activity.findViewById(id).getAnimation() != null);
        }
    }

    @Test
    public void analysisRunPlaysTheMessagesThenShowsTheButton() throws Exception {
        AnalysisActivity activity = start("1", 1000);
        assertEquals("Ev ve Dep aralarindaki analiz başlıyor..", texts.get(0));
        assertEquals("Hakemin yönettiği maçlar kontrol ediliyor...", texts.get(1));
        // At 11000 ms the countdown is still running: the button is hidden and the message view
        // shows.
        idle(11000);
        assertEquals(View.GONE, visibility(activity, R.id.analysis_button));
        assertEquals(View.VISIBLE, visibility(activity, R.id.appLanguage));
        idle(1000);
        // 25 texts counting the opening one; the last message is followed by the button replacing
        // the text view.
        assertEquals(25, texts.size());
        assertEquals("Ev ve Dep takımlarının araftar durumu kontrol ediliyor...", texts.get(4));
        assertEquals("Sonuç kontrol ediliyor...", texts.get(24));
        assertEquals(View.GONE, visibility(activity, R.id.appLanguage));
        assertEquals(View.VISIBLE, visibility(activity, R.id.analysis_button));
        assertSpinning(activity, false);
    }

    @Test
    public void predictionFollowsTheOdds() throws Exception {
        assertEquals("Bu maç için sistem tahmini 2.4 oran ile berabere biter.", text(reveal("1")));
        assertEquals("Bu maç için sistem tahmini 1.7 oran ile ev sahibi kazanır.", text(reveal("2")));
        assertEquals("Bu maç için sistem tahmini 1.5 oran ile deplasman kazanır.", text(reveal("3")));
        assertEquals("", text(reveal("4")));
    }

    @Test
    public void badInputShowsTheProblemAndStartsNoCountdown() throws Exception {
        // Code 9 has no event and code 5 has no draw odds; both give a single problem text, no
        // button and images still spinning.
        for (String code : new String[] {"9", "5"}) {
            AnalysisActivity activity = finished(code);
            assertEquals(1, texts.size());
            assertTrue(texts.get(0).startsWith("Belirttiğiniz kod ile ilgili bir sorun yaşıyoruz."));
            assertEquals(View.GONE, visibility(activity, R.id.analysis_button));
            assertSpinning(activity, true);
        }
    }

    @Test
    public void failedRequestLeavesTheTextAndTheImagesSpinning() throws Exception {
        status = 500;
        // The text never fills after a failed request, so all 200 waits, about 2 s, run out.
        AnalysisActivity activity = start("1", 200);
        idle(12000);
        assertEquals("", text(activity));
        assertSpinning(activity, true);
    }

    @Test
    public void subscriberTapShowsThePrediction() throws Exception {
        AnalysisActivity activity = reveal("2");
        assertEquals(View.GONE, visibility(activity, R.id.analysis_button));
        assertEquals(View.VISIBLE, visibility(activity, R.id.appLanguage));
        assertEquals("Bu maç için sistem tahmini 1.7 oran ile ev sahibi kazanır.", text(activity));
        assertSpinning(activity, false);
    }

    @Test
    public void nonSubscriberTapAsksToSubscribe() throws Exception {
        AnalysisActivity activity = finished("1");
        Billing billing = new Billing(activity, null);
        activity.bp = billing;
        // onBillingInitialized is not called here, unlike in reveal.
        activity.findViewById(R.id.analysis_button).performClick();
        assertEquals(View.GONE, visibility(activity, R.id.analysis_button));
        assertSpinning(activity, true);
        assertEquals(View.VISIBLE, visibility(activity, R.id.appLanguage));
        assertTrue(text(activity).startsWith("Aktif bir aboneliğiniz bulunmamaktadır."));
        // Exactly one subscribe call, for betplus, is made on the tap.
        assertEquals(List.of("subscribe betplus"), billing.calls);
    }

    @Test
    public void billingLivesWithTheScreen() throws Exception {
        // No wait: only the billing wiring made at start is checked.
        AnalysisActivity activity = start("1", 0);
        // Reads BillingProcessor's private eventHandler field to show the screen registered itself
        // as the processor's handler.
        Field handler = BillingProcessor.class.getDeclaredField("eventHandler");
        handler.setAccessible(true);
        assertSame(activity, handler.get(activity.bp));
        // The processor binds once as it is made and once more in initialize.
        assertEquals(2, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        Billing billing = new Billing(activity, null);
        activity.bp = billing;
        // Request code 7 must be passed on to the processor's handleActivityResult.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        // Destroying the screen must call release on the processor, after the result call.
        controller.destroy();
        assertEquals(List.of("result 7", "release"), billing.calls);
    }
}
