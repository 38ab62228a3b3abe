/*
 * Runs a timed match-analysis screen for the event whose key arrives in the launching intent's
 * "code" extra. onCreate starts billing and three looping view animations, then Leagues fetches
 * the football events feed with Volley. fillableLeague picks the event, builds a prediction string
 * from its three odds and starts addAnalysiz, which cycles progress messages on a Handler for
 * about twelve seconds before revealing the analysis button. The button shows the stored
 * prediction only when pro, set from the billing subscription check, is true; otherwise it shows a
 * subscription notice and starts the subscribe flow. onDestroy releases billing, drops the pending
 * runnable and stops the request queue.
 */
package com.pellerio.betplus.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.pellerio.betplus.R;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

/**
 * Receives billing callbacks from bp because it passes itself as the handler; only
 * onBillingInitialized changes state.
 */
public class AnalysisActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    private CircleImageView a1, a2, a3;
    private TextView appLanguage;
    private Animation animation_button, animation1, animation2, animation3;
    private Button analysis_button;
    BillingProcessor bp;
    /**
     * Stays false until onBillingInitialized runs; the click handler reads it at click time, not
     * when the activity starts.
     */
    boolean pro;
    private String homeTeam, awayTeam;
    /**
     * Prediction text built by fillableLeague and shown only on the pro branch of the button
     * click.
     */
    private String win;
    private String LeagueUrl;
    /**
     * Countdown shared between addAnalysiz and its runnable; each tick reads it to pick a message,
     * then decrements it.
     */
    int zaman;
    /**
     * Kept as fields so onDestroy can cancel a tick that is still queued.
     */
    Runnable runnable;
    Handler handle;
    RequestQueue requestQueue;
    int leagueID;
    int homeTeamRank;
    int awayTeamRank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);
        // Passing this as the handler routes billing events to this activity; initialize leads to
        // onBillingInitialized, which sets pro.
        bp = new BillingProcessor(AnalysisActivity.this, "YOUR_LICENSE_KEY", this);
        bp.initialize();

        a1 = findViewById(R.id.a1);
        a2 = findViewById(R.id.a2);
        a3 = findViewById(R.id.a3);
        appLanguage = findViewById(R.id.appLanguage);
        analysis_button = findViewById(R.id.analysis_button);

        animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation1);
        // Infinite repeat keeps the three views moving until clearAnimation is called at countdown
        // end or on a pro click.
        animation1.setRepeatCount(Animation.INFINITE);
        animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation2);
        animation2.setRepeatCount(Animation.INFINITE);
        animation3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation3);
        animation3.setRepeatCount(Animation.INFINITE);

        a1.startAnimation(animation1);
        a2.startAnimation(animation2);
        a3.startAnimation(animation3);
        // Analysis starts only after the network response arrives, so the countdown is driven by
        // Leagues, not by onCreate.
        Leagues();
        analysis_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the button here means it can be pressed once per countdown, since only
                // the zaman == 0 tick makes it visible.
                analysis_button.setVisibility(View.GONE);
                if (pro == true) {
                    a1.clearAnimation();
                    a2.clearAnimation();
                    a3.clearAnimation();
                    appLanguage.setText(win);
                    appLanguage.setVisibility(View.VISIBLE);
                    animation_button = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation_button);
                    appLanguage.setAnimation(animation_button);
                } else {
                    // The countdown end cleared these animations, so the non-pro path reloads and
                    // restarts them while the notice is shown.
                    animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation1);
                    animation1.setRepeatCount(Animation.INFINITE);
                    animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation2);
                    animation2.setRepeatCount(Animation.INFINITE);
                    animation3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation3);
                    animation3.setRepeatCount(Animation.INFINITE);
                    a1.startAnimation(animation1);
                    a2.startAnimation(animation2);
                    a3.startAnimation(animation3);
                    appLanguage.setText("Aktif bir aboneliğiniz bulunmamaktadır. Sonuçları görmek için aboneliğinizin olması gerekmektedir. Şimdi açılan alandan abonelik işlemi satın alıp, aboneliğinizi başlatabilirsiniz. Abonelik süresi boyunca sınırsız maç sorgulatması yapabildiğinizi hatırlatmak isteriz.");
                    appLanguage.setVisibility(View.VISIBLE);
                    animation_button = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation_button);
                    appLanguage.setAnimation(animation_button);
                    // Starts the purchase flow; its result comes back through onActivityResult to
                    // bp, but pro is not updated along this path.
                    bp.subscribe(AnalysisActivity.this, "betplus");
                }
            }
        });
    }

    private void addAnalysiz() {
        zaman = 24;
        // Created from a Volley response callback, which runs on the main thread, so ticks can
        // update views directly.
        handle = new Handler();
        // Shows one progress message per tick, counting down from 24 every 500 ms.
        runnable = new Runnable() {
            @Override
            public void run() {
                // Each value of zaman maps to one message; ticks 21, 20, 19 and 10 use the team
                // names that fillableLeague set before starting the countdown.
                if (zaman == 24) {
                    appLanguage.setText("Hakemin yönettiği maçlar kontrol ediliyor...");
                }
                if (zaman == 23) {
                    appLanguage.setText("Stadyum durumu kontrol ediliyor...");
                }
                if (zaman == 22) {
                    appLanguage.setText("Saha zemini kontrol ediliyor...");
                }
                if (zaman == 21) {
                    appLanguage.setText(homeTeam + " ve " + awayTeam + " takımlarının araftar durumu kontrol ediliyor...");
                }
                if (zaman == 20) {
                    appLanguage.setText(homeTeam + " ve " + awayTeam + " takımlarının geçmiş maçlar kontrol ediliyor...");
                }
                if (zaman == 19) {
                    appLanguage.setText(homeTeam + " ve " + awayTeam + " takımlarının aralarındaki oynadığı maçlar kontrol ediliyor...");
                }
                if (zaman == 18) {
                    appLanguage.setText("İki takımın oynadığı son 10 maç kontrol ediliyor...");
                }
                if (zaman == 17) {
                    appLanguage.setText("Hava durumu kontrol ediliyor...");
                }
                if (zaman == 16) {
                    appLanguage.setText("Cezalar kontrol ediliyor...");
                }
                if (zaman == 15) {
                    appLanguage.setText("Oyuncuların kondisyonları kontrol ediliyor...");
                }
                if (zaman == 14) {
                    appLanguage.setText("Oyuncuların karneleri kontrol ediliyor...");
                }
                if (zaman == 13) {
                    appLanguage.setText("İki takımında son oynadığı maçlardaki gelişmeler kontrol ediliyor...");
                }
                if (zaman == 12) {
                    appLanguage.setText("Gazete manşetleri kontrol ediliyor...");
                }
                if (zaman == 11) {
                    appLanguage.setText("Yorumcu analizleri kontrol ediliyor...");
                }
                if (zaman == 10) {
                    appLanguage.setText(homeTeam + " ve " + awayTeam + " takımlarının iç durumları kontrol ediliyor...");
                }
                if (zaman == 9) {
                    appLanguage.setText("Son yönergeler kontrol ediliyor...");
                }
                if (zaman == 8) {
                    appLanguage.setText("Dedikodular kontrol ediliyor...");
                }
                if (zaman == 7) {
                    appLanguage.setText("Takımların son hafta oynadığı maç sayısı kontrol ediliyor...");
                }
                if (zaman == 6) {
                    appLanguage.setText("Olası gelişmeler kontrol ediliyor...");
                }
                if (zaman == 5) {
                    appLanguage.setText("İnce detaylar kontrol ediliyor...");
                }
                if (zaman == 4) {
                    appLanguage.setText("Son veriler kontrol ediliyor...");
                }
                if (zaman == 3) {
                    appLanguage.setText("Makine kontrol ediliyor...");
                }
                if (zaman == 2) {
                    appLanguage.setText("Güven kontrol ediliyor...");
                }
                if (zaman == 1) {
                    appLanguage.setText("Sonuç kontrol ediliyor...");
                }
                // Final tick hides the text, stops the animations and reveals the button;
                // returning skips the decrement and re-post, ending the loop.
                if (zaman == 0) {
                    appLanguage.setVisibility(View.GONE);
                    a1.clearAnimation();
                    a2.clearAnimation();
                    a3.clearAnimation();
                    analysis_button.setVisibility(View.VISIBLE);
                    animation_button = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation_button);
                    analysis_button.setAnimation(animation_button);
                    handle.removeCallbacks(runnable);
                    return;
                }
                // Decrement then re-post: 24 delays of 500 ms pass between the tick at 24 and the
                // tick at 0, about 12 seconds in total.
                zaman--;
                handle.postDelayed(runnable, 500);
            }
        };
        // zaman was just set to 24, so this takes the else branch and the first tick runs
        // synchronously, showing its message at once.
        if (zaman < 0) {
            handle.removeCallbacks(runnable);
        } else {
            runnable.run();
        }
    }

    private void Leagues() {
        // The events URL can be overridden through the events.url system property; otherwise the
        // built-in default is used.
        StringRequest stringRequest = new StringRequest(
                System.getProperty("events.url", "https://www.tuttur.com/draw/events/type/football"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fillableLeague(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Kept in a field so onDestroy can stop the queue and no response reaches a destroyed
        // activity.
        requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    private void fillableLeague(String response) {
        Intent intent = getIntent();
        try {
            // The feed's events object is keyed by event code; a missing key, missing extra or bad
            // JSON throws and lands in the catch below.
            JSONObject obj = new JSONObject(response).getJSONObject("events").getJSONObject(intent.getStringExtra("code"));
            JSONObject oran = obj.getJSONObject("odds");
            Double s1 = oran.getDouble("F.1");
            Double sX = oran.getDouble("F.X");
            Double s2 = oran.getDouble("F.2");

            // Draw is chosen when the draw odds are below the mean of the win odds: s1=2.5,
            // sX=2.8, s2=3.5 gives mean 3.0, and 2.8 < 3.0, so draw.
            if (sX < (s1 + s2) / 2) {
                win = "Bu maç için sistem tahmini " + sX + " oran ile berabere biter.";
            } else {
                // Otherwise the side with lower odds is predicted: s1=2.0, sX=3.0, s2=4.0 fails
                // the draw test, s1 < s2, so home wins at 2.0. When s1 equals s2, neither branch
                // assigns win.
                if (s1 > s2) {
                    win = "Bu maç için sistem tahmini " + s2 + " oran ile deplasman kazanır.";
                } else if (s1 < s2) {
                    win = "Bu maç için sistem tahmini " + s1 + " oran ile ev sahibi kazanır.";
                }
            }

            // Names are stored before addAnalysiz because several countdown messages read them.
            homeTeam = obj.getString("homeTeamName");
            awayTeam = obj.getString("awayTeamName");
            appLanguage.setText(homeTeam + " ve " + awayTeam + " aralarindaki analiz başlıyor..");
            addAnalysiz();
        } catch (Exception ex) {
            ex.printStackTrace();
            appLanguage.setText("Belirttiğiniz kod ile ilgili bir sorun yaşıyoruz. Girdiğin kupon geçersiz olabilir veya analiz yapmak için gerekli bilgiler sağlanamıyor olabilir. Lütfen farklı bir şekilde tekrar deneyin.");
        }
    }

    @Override
    public void onBillingInitialized() {
        // Only place pro is set; it reflects the subscription state when billing finished
        // initializing.
        pro = bp.isSubscribed("betplus");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // bp consumes results of its own purchase flow; any other result goes to the default
        // handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Each teardown is null-guarded because handle exists only after addAnalysiz ran and
        // requestQueue only after Leagues ran.
        if (bp != null) bp.release();
        // Removing the queued tick prevents it from touching views after the activity is
        // destroyed.
        if (handle != null) handle.removeCallbacks(runnable);
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Purchase, restore and error callbacks do nothing here, so pro is not changed by them.
     */
    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
    }
}
