/*
 * Runs one quiz round per question: it plays a short clip, pauses it at the question's pauseTime,
 * bounces in a yes/no overlay, and loops the clip until the player answers. A single Handler
 * drives that loop through three Runnables that repost one another, and removeAllCallbacks cancels
 * the whole chain whenever the question changes or the activity pauses. Questions come from the
 * QuizMaster singleton, which works in two modes chosen by isOnFav: favorites browsing, with
 * previous/next buttons, or scored play that counts streaks. Streak, best score, answer count and
 * the sound choice are kept in the "gameDetails" SharedPreferences. Horizontal swipes, a slide-in
 * toolbar drawer, banner ads and a Facebook video share complete the screen.
 */
package com.zenrevio.pas6.pas6;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class VideoActivity extends AppCompatActivity {

    QuizMaster quizMaster;
    /**
     * Static, so the drawer state outlives this activity instance and a new VideoActivity starts
     * with the drawer in whatever state the last one left.
     */
    static boolean drawer_drawn = false;
    /**
     * Width in pixels read in onCreate; dispatchTouchEvent uses 80% of it as the edge where swipes
     * control the drawer instead of changing videos.
     */
    static int screen_width;

    /**
     * Both the preferences and the single editor kept below are used by the get/set helpers at the
     * end of the class; every setter commits right away.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private int questionViewCount;
    /**
     * True until the first pause of the current question; it makes the overlay animate in only on
     * that first pause, while later replays of the clip leave the overlay as it is.
     */
    private boolean videoFirstDisplay;
    private CallbackManager callbackManager;
    private LoginManager manager;

    private static NetworkManager networkManager;

    private ImageButton imageButtonAd;
    private ImageButton favButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton hiddenFavButton;
    private LinearLayout toolBar;
    private LinearLayout hiddenToolBar;

    private ImageView imageViewCorrect;
    private ImageView drawer;
    private TextSwitcher hiddenTextSwitcherStreak;
    private TextSwitcher hiddenTextSwitcherMaxScore;
    private TextView textStreak;
    private TextView textMaxScore;
    /**
     * Set when a new score must be shown; drawerAnimationListener checks these flags when a drawer
     * slide ends, and the setText helpers clear them.
     */
    private boolean animateStreakText;
    private boolean animateMaxScoreText;
    private TextView questionIdTextView;
    private LinearLayout videoVerificationLinearLayout;
    private Button setFavoriteButton;
    private Button setUnverifiedButton;
    private Button setDeleteCountButton;

    private VideoView videoView;

    private ImageView questionBackground;
    private ImageView imageQuestion;
    private ImageView yesButton;
    private ImageView noButton;

    private ImageButton soundOnOffButton;
    private ImageButton hiddenSoundOnOffButton;


    Question question;

    /**
     * Created on the main thread, so every timer Runnable below runs on the UI thread and may
     * touch views directly.
     */
    Handler timerHandler = new Handler();
    int streak = 0;
    int maxScore = 0;
    /**
     * Reset to true by nextVideo and previousVideo, so at most one SetFavoriteTask is sent per
     * displayed question, however often the heart is toggled.
     */
    private boolean setFavoriteOnce = true;
    /**
     * Milliseconds the drawer stays open before drawerTimer slides it out again.
     */
    long drawerDisplayTime = 3000;
    private boolean soundOn = true;
    /**
     * Makes the drawer pop open after the first clip completion that follows an answer, and not on
     * each later loop of the same clip.
     */
    private boolean displayMenuOnceAfterEachAnswer = true;
    /**
     * Once true, timerVideoPlayUntilPause stops pausing the clip, so the video runs to its end and
     * the completion listener set in answerQuestion takes over.
     */
    private boolean questionAnswered;

    private GoogleApiClient client;
    /**
     * Set by the completion listener after an answer; in scored mode a left swipe only moves on
     * when this is true.
     */
    private boolean canPassToNextQuestion = false;

    private AdView adView;
    AdRequest adRequest;
    /**
     * Guards the one-time MobileAds setup in nextVideo; afterwards the stored adRequest is reused
     * to reload the bottom banner.
     */
    private boolean adLoaded = false;

    /**
     * Runs when a toolBar slide ends: the animated toolBar is then hidden, and the static
     * hiddenToolBar or the drawer handle is shown according to the drawer_drawn value that
     * drawerAnimation has already updated.
     */
    private Animation.AnimationListener drawerAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // The toolBar is hidden in both directions, because after a slide-in the visible copy
            // is hiddenToolBar.
            toolBar.setVisibility(View.INVISIBLE);

            if (drawer_drawn) {
                hiddenToolBar.setVisibility(View.VISIBLE);
            } else  {
                drawer.setVisibility(View.VISIBLE);
            }

            // Score changes made by answerQuestion appear only here, when the drawer finishes
            // sliding, so the TextSwitcher's bounce plays in view.
            if (animateStreakText) {
                setStreakText(streak);
            }

            if (animateMaxScoreText) {
                setMaxScoreText(maxScore);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

    };

    /**
     * First link of the overlay chain: background, then question image, then the yes and no
     * buttons, each starting its bounce when the one before ends.
     */
    private Animation.AnimationListener backgroundAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            questionBackground.setVisibility(View.VISIBLE);

            Animation questionAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            questionAnimation.setAnimationListener(questionAnimationListener);

            // The first letter of question.type picks the picture; for any other letter the image
            // keeps whatever it showed before.
            switch (question.type.charAt(0)) {
                case 'O':
                    imageQuestion.setImageResource(R.drawable.game_offside_image);
                    break;
                case 'G':
                    imageQuestion.setImageResource(R.mipmap.ic_game_goal);
                    break;
                case 'F':
                    imageQuestion.setImageResource(R.drawable.game_foul_image);
                    break;
                case 'C':
                    imageQuestion.setImageResource(R.drawable.game_card_image);
                    break;
                case 'P':
                    imageQuestion.setImageResource(R.drawable.game_penalty_image);
                    break;
            }

            imageQuestion.startAnimation(questionAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    /**
     * Second link of the chain; when it ends, both answer buttons start their bounce together.
     */
    private Animation.AnimationListener questionAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            imageQuestion.setVisibility(View.VISIBLE);

            // Each button gets its own Animation object, so the two listeners fire on their own
            // ends; the no button's listener is the one that completes the overlay.
            Animation yesButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            yesButtonAnimation.setAnimationListener(yesButtonAnimationListener);
            yesButton.startAnimation(yesButtonAnimation);

            Animation noButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            noButtonAnimation.setAnimationListener(noButtonAnimationListener);
            noButton.startAnimation(noButtonAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener yesButtonAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            yesButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener noButtonAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            noButton.setVisibility(View.VISIBLE);
            // The whole overlay is up now, the middle banner included when the ad settings ask for it.
            questionBundleSetVisible(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Pause step of the loop that playVideoUntilPauseTime starts. With pauseTime 5000 the clip
     * pauses at 5 s, the overlay appears at 7 s, the clip restarts from zero at 9 s and pauses
     * again at 14 s.
     */
    private Runnable timerVideoPlayUntilPause = new Runnable() {
        public void run() {
            // After an answer this step does nothing and posts nothing, so the pause loop ends
            // here.
            if (!questionAnswered)
            {
                videoView.pause();
                timerHandler.postDelayed(timerWaitOnQuestionBundleSet, 2000);
            }
        }
    };

    /**
     * Runs 2000 ms after the pause and always schedules the restart 2000 ms later, whether or not
     * it animated the overlay.
     */
    private Runnable timerWaitOnQuestionBundleSet = new Runnable() {
        public void run() {
            // Only the first pause of a question animates the overlay; the flag is cleared so
            // later loops skip it.
            if (videoFirstDisplay) {
                questionBundleSetAnimate();
                videoFirstDisplay = false;
            }

            timerHandler.postDelayed(timerWaitOnPause, 2000);
        }
    };

    /**
     * Restarts the clip from the start and re-arms the pause timer, which closes the loop.
     */
    private Runnable timerWaitOnPause = new Runnable() {
        public void run() {
            videoView.seekTo(0);
            videoView.start();
            timerHandler.postDelayed(timerVideoPlayUntilPause, (long) question.pauseTime);
        }
    };

    /**
     * Posted by onResume and by the completion listener to close the drawer after
     * drawerDisplayTime.
     */
    private Runnable drawerTimer = new Runnable() {
        @Override
        public void run() {
            drawerAnimation(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // Keeps the display awake while clips play and wait on the paused frame.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        networkManager = NetworkManager.getInstance();
        quizMaster = QuizMaster.getInstance();

        hiddenTextSwitcherStreak = (TextSwitcher) findViewById(R.id.hiddenTextStreak);
        hiddenTextSwitcherMaxScore = (TextSwitcher) findViewById(R.id.hiddenTextMaxScore);
        textStreak = (TextView) findViewById(R.id.textStreak);
        textMaxScore = (TextView) findViewById(R.id.textMaxScore);
        drawer =  (ImageView) findViewById(R.id.drawer);
        imageButtonAd = (ImageButton) findViewById(R.id.imageButtonAd);
        setFavoriteButton =  (Button) findViewById(R.id.setFavoriteButton);
        setUnverifiedButton =  (Button) findViewById(R.id.setUnverifiedButton);
        setDeleteCountButton =  (Button) findViewById(R.id.setDeleteCountButton);
        toolBar =  (LinearLayout) findViewById(R.id.toolBar);
        hiddenToolBar =  (LinearLayout) findViewById(R.id.hiddenToolBar);
        imageViewCorrect = (ImageView) findViewById(R.id.imageViewCorrect);
        favButton = (ImageButton) findViewById(R.id.favButton);
        nextButton = (ImageButton) findViewById(R.id.nextButton);
        prevButton = (ImageButton) findViewById(R.id.previousButton);
        questionIdTextView = (TextView) findViewById(R.id.questionIdTextView);
        hiddenFavButton = (ImageButton) findViewById(R.id.hiddenFavButton);

        adView = (AdView) findViewById(R.id.ad_view);

        hiddenFacebookButton = (ImageButton) findViewById(R.id.hiddenFacebookButton);

        questionBackground = (ImageView) findViewById(R.id.questionBackground);
        imageQuestion = (ImageView) findViewById(R.id.imageQuestion);
        yesButton = (ImageView) findViewById(R.id.yesButton);
        noButton = (ImageView) findViewById(R.id.noButton);

        soundOnOffButton = (ImageButton) findViewById(R.id.soundOnOffButton);
        hiddenSoundOnOffButton = (ImageButton) findViewById(R.id.hiddenSoundOnOffButton);

        videoVerificationLinearLayout = (LinearLayout) findViewById(R.id.videoVerificationLinearLayout);

        // The view field is only bound here when it is still empty.
        if (videoView == null) {
            videoView = (VideoView)findViewById(R.id.videoView);
        }

        videoVerificationLinearLayout.setVisibility(View.INVISIBLE);

        // One animation instance serves as the in-animation for both score switchers.
        Animation in = AnimationUtils.loadAnimation(this, R.anim.bounce);

        hiddenTextSwitcherStreak.setInAnimation(in);
        // setFactory builds the switcher's two TextViews at once, before the stored streak is read
        // below, so they start with the field's initial value; setStreakText and setMaxScoreText
        // then put the real numbers in.
        hiddenTextSwitcherStreak.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView switcherTextView = new TextView(getApplicationContext());
                switcherTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                switcherTextView.setTextSize(20);
                switcherTextView.setTextColor(Color.WHITE);
                switcherTextView.setText(String.valueOf(streak));
                switcherTextView.setShadowLayer(6, 6, 6, Color.BLACK);

                return switcherTextView;
            }
        });

        hiddenTextSwitcherMaxScore.setInAnimation(in);
        hiddenTextSwitcherMaxScore.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView switcherTextView = new TextView(getApplicationContext());
                switcherTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                switcherTextView.setTextSize(20);
                switcherTextView.setTextColor(Color.WHITE);
                switcherTextView.setText(String.valueOf(streak));
                switcherTextView.setShadowLayer(6, 6, 6, Color.BLACK);

                return switcherTextView;
            }
        });

        // The same "gameDetails" store holds the keys "streak", "highest", "questionViewCount" and
        // "sound".
        sharedPreferences = getSharedPreferences("gameDetails", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        streak = getStreak();
        maxScore = getMaxScore();

        setStreakText(streak);
        setMaxScoreText(maxScore);

        questionViewCount = getQuestionViewCount();
        soundOn = getSoundPreference();

        // Screen width is taken once here; the static value is then used by swipe handling.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screen_width = dm.widthPixels;

        // The drawer is shown at start and hidden again after drawerDisplayTime (3000 ms), timed
        // from onResume, since nextVideo clears every pending timer.
        drawerAnimation(true);

        // With no Wi-Fi or mobile network the three buttons that start server tasks are hidden.
        if (!checkInternetConnection()) {
            setFavoriteUnverifiedDeleteButtonsVisibility(false);
        }

        updateAd();
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Playback only resumes when the screen is not locked, so nothing plays behind the lock
        // screen.
        if( !myKM.inKeyguardRestrictedInputMode()) {
            if (adView != null) {
                adView.resume();
            }

            setSoundVolume();

            // Each resume loads a fresh question; the drawer timer is posted only after it because
            // nextVideo clears pending callbacks.
            nextVideo();
            timerHandler.postDelayed(drawerTimer, drawerDisplayTime);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        videoView.pause();

        // Cancels the pause/replay loop and the drawer timer so no Runnable touches the views
        // while the activity is in the background.
        removeAllCallbacks();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }

        // Drops the activity's reference to the current question when the activity is destroyed.
        question = null;
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback so the
     * drawable no longer refers to its view.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // Children are visited before removeAllViews, because after removal there would be nothing
        // left to walk.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    public void updateAd() {
        // Runs on every question change; when the middle banner is on, the button and the
        // banner_link are handed to DownloadAdImageTask, otherwise the button is hidden.
        if (QuizMaster.display_middle_banner) {
            DownloadAdImageTask downloadAdImageTask = new DownloadAdImageTask(imageButtonAd);
            downloadAdImageTask.execute(QuizMaster.banner_link);
        } else {
            imageButtonAd.setVisibility(View.INVISIBLE);
        }
    }

    public void followBannerAd(View view) {
        MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Click on Middle Banner")
                .setLabel("AdTapped")
                .build());

        // The tap target is QuizMaster.link, a separate field from the banner_link used for the
        // image; the click is logged to analytics first.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(QuizMaster.link));
        startActivity(browserIntent);
    }

    public void setFavoriteUnverifiedDeleteButtonsVisibility(boolean visible) {
        if (visible) {
            setFavoriteButton.setVisibility(View.VISIBLE);
            setUnverifiedButton.setVisibility(View.VISIBLE);
            setDeleteCountButton.setVisibility(View.VISIBLE);
        } else {
            setFavoriteButton.setVisibility(View.INVISIBLE);
            setUnverifiedButton.setVisibility(View.INVISIBLE);
            setDeleteCountButton.setVisibility(View.INVISIBLE);
        }
    }

    private boolean checkInternetConnection() {
        ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();

        // Only an active Wi-Fi or mobile network counts as online; no active network or any other
        // network type returns false.
        return netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    private float x1, x2;
    /**
     * Negative on purpose: the two tests below read deltaX > 100 for a right swipe and deltaX <
     * -100 for a left swipe.
     */
    static final int MIN_DISTANCE = -100;

    // Swipes starting near the right edge open or close the drawer; other swipes move between videos.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                x2 = ev.getX();

                // Positive means the finger moved right: pressing at 200 and lifting at 350 gives
                // 150, which is past the 100-pixel threshold.
                float deltaX = x2 - x1;

                // Right swipe: near the right edge it closes the drawer; elsewhere it goes back,
                // but only while browsing favorites.
                if (deltaX > - MIN_DISTANCE) {
                    // On a screen 1080 pixels wide the edge zone starts at 864.
                    if (x1 > screen_width*0.8) {
                        drawerAnimation(false);
                    } else {
                        if (quizMaster.isOnFav) {
                            previousVideo();
                        }
                    }
                }

                if (deltaX < MIN_DISTANCE) {
                    if (x1 > screen_width*0.8) {
                        drawerAnimation(true);
                    } else {
                        // Left swipe away from the edge: favorites may always move on; scored play
                        // only after the answered clip has completed once.
                        if (quizMaster.isOnFav || canPassToNextQuestion) {
                            nextVideo();
                        }
                    }
                }

                break;
        }
        // The event is still passed on, so buttons under the finger keep working after a swipe is
        // detected.
        return super.dispatchTouchEvent(ev);
    }

    public void drawerAnimation(boolean draw) {
        // Slide-out is the default, and slide-in replaces it when draw is true.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.drawer_slide_out);

        if (draw) {
            animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.drawer_slide_in);
        }

        // The slide runs only when the requested state differs from drawer_drawn, so asking to
        // open an open drawer does nothing.
        if (drawer_drawn ^ draw) {
            toolBar.startAnimation(animation);
        }

        if (draw && !drawer_drawn) {
            toolBar.setVisibility(View.VISIBLE);
            drawer.setVisibility(View.INVISIBLE);
            drawer_drawn = true;
        }
        else if (!draw && drawer_drawn) {
            hiddenToolBar.setVisibility(View.INVISIBLE);
            drawer_drawn = false;
        }

        // The listener is attached after startAnimation; the slide begins on the next frame, so
        // its end callback still reaches drawerAnimationListener.
        animation.setAnimationListener(drawerAnimationListener);
    }

    public void setFavorite(View view) {
        // QuizMaster flips the favorite state first, and the branch below then depends on the
        // current mode.
        quizMaster.toggleFavorite(question);

        // While browsing favorites, the favorites screen is restarted so the list matches the
        // change.
        if (QuizMaster.getInstance().isOnFav)
        {
            favoritesIntent(getWindow().getDecorView().getRootView());
        } else {
            // The server task is sent only on the first toggle per question; later toggles change
            // only the local state and icon.
            if (setFavoriteOnce) {
                SetFavoriteTask setFavoriteTask = new SetFavoriteTask();
                setFavoriteTask.execute(String.valueOf(question.id));
                setFavoriteOnce = false;
            }

            setFavoriteIcon();
        }
    }

    public void setUnverified(View view) {
        SetUnverifiedTask setUnverifiedTask = new SetUnverifiedTask();
        setUnverifiedTask.execute(String.valueOf(question.id));
    }

    public void setDeleteCount(View view) {
        IncreaseDeleteCountTask increaseDeleteCountTask = new IncreaseDeleteCountTask();
        increaseDeleteCountTask.execute(String.valueOf(question.id));
    }

    public void previousVideo(View view) {
        previousVideo();
    }

    /**
     * Favorites-only navigation: it resets the per-question flags, fetches the previous favorite
     * and starts its loop; removeAllCallbacks must run first or two pause loops would run at once.
     */
    public void previousVideo() {
        removeAllCallbacks();

        questionAnswered = false;
        videoFirstDisplay = true;
        displayMenuOnceAfterEachAnswer = true;
        updateAd();
        setFavoriteOnce = true;

        // The outgoing question is kept so it can be released after the new one is on screen.
        Question questionToClean = question;

        questionBundleSetVisible(false);
        imageViewCorrect.setVisibility(View.INVISIBLE);
        // This placeholder icon is replaced by setFavoriteIcon once the new question is known.
        favButton.setImageResource(R.mipmap.icon_cross);
        favButton.setVisibility(View.VISIBLE);
        question = quizMaster.getPreviousQuestion();

        // With 3 favorites, index 0 hides previous and shows next, index 2 hides next, and index 1
        // shows both.
        if (quizMaster.favoriteIndex != quizMaster.getNumberOfFavorites()-1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }

        if (quizMaster.favoriteIndex != 0) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.INVISIBLE);
        }

        setFavoriteIcon();

        questionIdTextView.setText("Q: " + question.id);

        playVideoUntilPauseTime();

        // A favorite that was unmarked while shown is saved through updateQuestion and then
        // released.
        if (quizMaster.isOnFav && questionToClean != null && !questionToClean.isFav) {
            quizMaster.updateQuestion(questionToClean);
            quizMaster.cleanupQuestion(questionToClean);
        }
    }

    public void setFavoriteIcon() {
        if (question.isFav) {
            favButton.setImageResource(R.mipmap.icon_heart);
            hiddenFavButton.setImageResource(R.mipmap.icon_heart);
        }
        else {
            favButton.setImageResource(R.mipmap.icon_cross);
            hiddenFavButton.setImageResource(R.mipmap.icon_cross);
        }
    }

    public void nextVideo(View view) {
        nextVideo();
    }

    public void nextVideo() {
        // The first call finds adRequest empty and skips this; the block further down builds the
        // request, and later calls reload the bottom banner here.
        if (QuizMaster.display_bottom_banner && adRequest != null) {
            adView.loadAd(adRequest);
        }

        // Cancels any loop of the previous question before a new one starts.
        removeAllCallbacks();

        canPassToNextQuestion = false;
        questionAnswered = false;
        videoFirstDisplay = true;
        displayMenuOnceAfterEachAnswer = true;
        updateAd();
        setFavoriteOnce = true;

        // Held so the previous question can be released only after the new one is shown.
        Question questionToClean = question;

        questionBundleSetVisible(false);
        imageViewCorrect.setVisibility(View.INVISIBLE);

        // The new question is fetched before the buffer check below, and may be null.
        question = quizMaster.getNextQuestion();
        // Sharing is re-allowed for each new question; a successful share disables the button
        // again.
        hiddenFacebookButton.setEnabled(true);

        if (QuizMaster.getInstance().isOnFav) {
            if (quizMaster.favoriteIndex != quizMaster.getNumberOfFavorites()-1) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
            }

            if (quizMaster.favoriteIndex != 0) {
                prevButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // In scored mode, with no buffered video left, the player is sent to the main screen
            // and the rest of the method is skipped.
            if (quizMaster.getNumberOfBufferedVideos() < 1) {
                Toast.makeText(getApplicationContext(),"Video is not available at the moment. Please wait.",
                        Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(VideoActivity.this,MainActivity.class);
                startActivity(intent);
                return;
            }

            nextButton.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
            // Favoriting is blocked in scored mode until an answer is given; answerQuestion
            // enables it again.
            hiddenFavButton.setEnabled(false);

            setStreakText(streak);
            setMaxScoreText(maxScore);
        }

        // A null question sends the player back to the main screen without starting any timer.
        if (question == null) {
            Toast.makeText(getApplicationContext(),"Network is too slow. Please wait a moment.",
                    Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(VideoActivity.this,MainActivity.class);
            startActivity(intent);
        } else {
            setFavoriteIcon();

            questionIdTextView.setText("Q: " + question.id);

            playVideoUntilPauseTime();

            // One-time ad setup on the first question that is shown while bottom banners are on.
            if (QuizMaster.display_bottom_banner && !adLoaded) {
                MobileAds.initialize(this, getString(R.string.banner_ad_unit_id));
                adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adLoaded = true;
            }

            // In scored mode only questions that were answered are released; unanswered ones are
            // left with QuizMaster.
            if (!quizMaster.isOnFav && questionToClean != null && questionToClean.didAnswer) {
                quizMaster.cleanupQuestion(questionToClean);
            }

            // In favorites mode a question unmarked while on screen is written back with
            // updateQuestion before it is released.
            if (quizMaster.isOnFav && questionToClean != null && !questionToClean.isFav) {
                quizMaster.updateQuestion(questionToClean);
                quizMaster.cleanupQuestion(questionToClean);
            }
        }
    }

    public  void updateQuestionViewCount() {
        questionViewCount++;

        // Analytics hears only about each hundredth answer (100, 200, …), but the count is saved
        // every time.
        if (questionViewCount % 100 == 0) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("Answer Count Increased")
                    .setLabel("" + questionViewCount)
                    .build());
        }

        setQuestionViewCount();
    }

    public void playVideoUntilPauseTime() {
        try {
            // fileNameVideo is first looked up as a raw resource name; 0 means it is not bundled,
            // so the file is taken from MainActivity.workingDirectory instead.
            int id = getResources().getIdentifier(question.fileNameVideo, "raw", getPackageName());
            if (id != 0) {
                String path="android.resource://" + getPackageName() + "/" + id;
                videoView.setVideoURI(Uri.parse(path));
            } else {
                videoView.setVideoURI(Uri.parse(MainActivity.workingDirectory + "/" + question.fileNameVideo));
            }
        } catch(Exception e) {
            // If the clip cannot be set, the question is marked answered with true, which stops
            // the pause loop from pausing again.
            questionAnswered = true;
            quizMaster.registerAnswer(question, true);
        }

        // The pause timer is armed before start; pauseTime is cast to a long count of
        // milliseconds.
        timerHandler.postDelayed(timerVideoPlayUntilPause, (long) question.pauseTime);

        // Playback errors get the same handling as a failed setup; returning true marks the error
        // as handled, so MediaPlayer does not go on to call the completion listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                questionAnswered = true;
                quizMaster.registerAnswer(question, true);
                return true;
            }
        });

        videoView.start();
    }

    /**
     * Starts the bounce chain; the views become visible one by one as each listener fires.
     */
    public void questionBundleSetAnimate() {
        Animation backgroundAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        backgroundAnimation.setAnimationListener(backgroundAnimationListener);

        questionBackground.startAnimation(backgroundAnimation);
    }

    /**
     * Instant version of the overlay with no animation, used when the last bounce ends and to hide
     * everything on a question change or an answer.
     */
    public void questionBundleSetVisible(Boolean visible) {
        if (visible) {
            // charAt(0) needs question.type to be non-empty.
            switch (question.type.charAt(0)) {
                case 'O':
                    imageQuestion.setImageResource(R.drawable.game_offside_image);
                    break;
                case 'G':
                    imageQuestion.setImageResource(R.mipmap.ic_game_goal);
                    break;
                case 'F':
                    imageQuestion.setImageResource(R.drawable.game_foul_image);
                    break;
                case 'C':
                    imageQuestion.setImageResource(R.drawable.game_card_image);
                    break;
                case 'P':
                    imageQuestion.setImageResource(R.drawable.game_penalty_image);
                    break;
            }

            imageQuestion.setVisibility(View.VISIBLE);
            if (questionBackground != null) {
                questionBackground.setVisibility(View.VISIBLE);
            }
            yesButton.setVisibility(View.VISIBLE);
            noButton.setVisibility(View.VISIBLE);

            // The middle banner is shown only together with the overlay, and only when that ad is
            // turned on.
            if (QuizMaster.display_middle_banner) {
                imageButtonAd.setVisibility(View.VISIBLE);
            }

        } else {
            imageQuestion.setVisibility(View.INVISIBLE);
            if (questionBackground != null) {
                questionBackground.setVisibility(View.INVISIBLE);
            }
            yesButton.setVisibility(View.INVISIBLE);
            noButton.setVisibility(View.INVISIBLE);
            imageButtonAd.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every Runnable this class posts is cancelled here, so no stale step of an old question's
     * loop can run.
     */
    private void removeAllCallbacks() {
        timerHandler.removeCallbacks(timerVideoPlayUntilPause);
        timerHandler.removeCallbacks(timerWaitOnPause);
        timerHandler.removeCallbacks(timerWaitOnQuestionBundleSet);
        timerHandler.removeCallbacks(drawerTimer);
    }

    public void setSoundVolume() {
        if (soundOnOffButton != null && hiddenSoundOnOffButton != null) {
            if (soundOn) {
                soundOnOffButton.setImageResource(R.drawable.sound_on);
                hiddenSoundOnOffButton.setImageResource(R.drawable.sound_on);

                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                try {
                    // Mutes or unmutes the device's music stream through AudioManager, not just
                    // this player; any exception is ignored and the icons still change.
                    am.setStreamMute(AudioManager.STREAM_MUSIC, false);
                } catch(Exception e) {
                }
            }
            else {
                soundOnOffButton.setImageResource(R.drawable.sound_off);
                hiddenSoundOnOffButton.setImageResource(R.drawable.sound_off);

                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                try {
                    am.setStreamMute(AudioManager.STREAM_MUSIC, true);
                } catch(Exception e) {

                }
            }
        }
    }

    public void toggleSound(View view) {
        soundOn = !soundOn;

        setSoundVolume();
        setSoundPreference();
    }

    private ImageButton hiddenFacebookButton;
    /**
     * Logs out first, then starts a new login asking for publish_actions; the result arrives
     * through onActivityResult, which forwards it to the callbackManager made here.
     */
    public void postOnFacebook(View view) {
        FacebookSdk.sdkInitialize(getApplicationContext());

        LoginManager.getInstance().logOut();
        callbackManager = CallbackManager.Factory.create();
        List<String> permissionNeeds = Arrays.asList("publish_actions");
        manager = LoginManager.getInstance();
        manager.logInWithPublishPermissions(this, permissionNeeds);

        // The callback is registered after the login call; that order still works because the
        // result only comes back later through onActivityResult.
        manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                publishVideo();
                hiddenFacebookButton.setEnabled(false);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
            }
        });
    }

    /**
     * Loads the whole current clip into memory, from the raw resource or from the working
     * directory file like playVideoUntilPauseTime does; an IOException gives null.
     */
    public byte[] readVideo() {
        byte[] videoBuffer;
        int id = getResources().getIdentifier(question.fileNameVideo, "raw", getPackageName());

        if (id != 0) {
            InputStream inputStream = getResources().openRawResource(id);
            try {
                // The buffer size comes from available() on the raw resource stream, and the bytes
                // are taken in one read call.
                videoBuffer = new byte[inputStream.available()];
                inputStream.read(videoBuffer, 0, videoBuffer.length);
                inputStream.close();
            } catch (IOException e) {
                videoBuffer = null;
            }
        } else {
            File file = new File(MainActivity.workingDirectory, question.fileNameVideo);
            // File length is cast to int for the array size.
            int size = (int) file.length();
            videoBuffer = new byte[size];
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(videoBuffer, 0, videoBuffer.length);
                buf.close();
            } catch (IOException e) {
                videoBuffer = null;
            }
        }

        return videoBuffer;
    }

    /**
     * Posts the clip bytes to the Graph API "me/videos" edge with the current access token, sends
     * it asynchronously without waiting for a reply, and logs the share with the question id.
     */
    public void publishVideo() {
        GraphRequest request = GraphRequest.newPostRequest(
                AccessToken.getCurrentAccessToken(), // access token
                "me/videos", // graph path
                null,
                null);

        Bundle postParams = request.getParameters();
        postParams.putString("description", "http://videoquiz.example");
        // The bytes go under the parameter name "video.mp4", and the whole clip is held in memory
        // while the request is built.
        postParams.putByteArray("video.mp4", readVideo() );
        request.setParameters(postParams);
        request.executeAsync();

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("FB Share")
                .setLabel("" + question.id)
                .build());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The callbackManager exists only after postOnFacebook, so other activity results skip
        // this step.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void favoritesIntent(View view) {
        Intent intent = new Intent(VideoActivity.this,FavoritesActivity.class);
        // This screen is closed before FavoritesActivity starts, so going back does not return to
        // it.
        finish();
        startActivity(intent);
    }

    public void menuIntent(View view) {
        // Timers are cancelled before finish so no loop step runs while the activity closes.
        removeAllCallbacks();

        finish();

        Intent intent = new Intent(VideoActivity.this,MainActivity.class);
        startActivity(intent);
    }

    public void answerYes(View view) {
        answerQuestion(true);
    }

    public void answerNo(View view) {
        answerQuestion(false);
    }

    /**
     * Scores only in scored mode; in both modes it hides the overlay and arms a completion
     * listener that ends the round when the clip reaches its end.
     */
    public void answerQuestion(Boolean answer) {
        questionAnswered = true;

        // Browsing favorites never changes counts, streak or best score.
        if (!QuizMaster.getInstance().isOnFav) {
            updateQuestionViewCount();

            quizMaster.registerAnswer(question, answer);

            // Tells local listeners that a buffered video has been used up.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("video-consumed"));

            animateStreakText = true;

            // Right answer: streak 4 becomes 5; wrong answer: it drops to 0, and the result image
            // is chosen now but shown only on completion.
            if (answer.booleanValue() == question.isYES) {
                streak++;
                imageViewCorrect.setImageResource(R.drawable.game_correct_image);
            } else {
                streak =0;
                imageViewCorrect.setImageResource(R.drawable.game_incorrect_image);
            }

            setStreak(streak);

            // Cleared first so the max-score text only bounces when this answer sets a new best.
            animateMaxScoreText = false;

            // With streak 5 and best 4, the best becomes 5, is saved under "highest" and sent to
            // analytics.
            if (streak > maxScore) {
                animateMaxScoreText = true;
                maxScore = streak;
                setMaxScore(maxScore);

                AnalyticsApplication application = (AnalyticsApplication) getApplication();
                Tracker mTracker = application.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Max Score")
                        .setLabel("" + maxScore)
                        .build());
            }
        }

        // Favoriting becomes possible again once the question is answered.
        hiddenFavButton.setEnabled(true);
        questionBundleSetVisible(false);

        // Because questionAnswered is set, the pause loop no longer pauses, so the clip plays to
        // its end and fires this listener.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                imageViewCorrect.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                canPassToNextQuestion = true;

                // The drawer opens, and the new scores appear, only on the first completion after
                // an answer.
                if (displayMenuOnceAfterEachAnswer) {
                    drawerAnimation(true);
                    timerHandler.postDelayed(drawerTimer, drawerDisplayTime);
                    displayMenuOnceAfterEachAnswer = false;
                }

                // Restarting here makes the clip loop until the player moves on.
                videoView.start();
            }
        });
    }

    /**
     * The switcher's in-animation bounces the new number in, and the plain TextView gets the same
     * value.
     */
    public void setStreakText(int streak) {
        hiddenTextSwitcherStreak.setText(String.valueOf(streak));
        textStreak.setText(String.valueOf(streak));
        animateStreakText = false;
    }

    public void setMaxScoreText(int maxScore) {
        // Guarded by textMaxScore being non-null; the flag is cleared either way.
        if (textMaxScore != null) {
            hiddenTextSwitcherMaxScore.setText(String.valueOf(maxScore));
            textMaxScore.setText(String.valueOf(maxScore));
        }
        animateMaxScoreText = false;
    }

    /**
     * Each getter falls back to a default when the key is missing: streak 0, sound on, count 0,
     * best 0.
     */
    private int getStreak() {
        return sharedPreferences.getInt("streak", 0);
    }

    private void setStreak(int streak) {
        editor.putInt("streak", streak);
        // commit writes at once on the calling thread and is used by every setter here.
        editor.commit();
    }

    private boolean getSoundPreference() {
        return sharedPreferences.getBoolean("sound", true);
    }

    private void setSoundPreference() {
        editor.putBoolean("sound", soundOn);
        editor.commit();
    }


    private int getQuestionViewCount() {
        return sharedPreferences.getInt("questionViewCount", 0);
    }

    private void setQuestionViewCount() {
        editor.putInt("questionViewCount", questionViewCount);
        editor.commit();
    }

    private int getMaxScore() {
        return sharedPreferences.getInt("highest", 0);
    }

    private void setMaxScore(int maxScore) {
        editor.putInt("highest", maxScore);
        editor.commit();
    }
}
