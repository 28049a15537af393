/*
 * Exercises the Facebook share button and the ad banner in the VideoActivity returned by
 * openQuiz(). Robolectric's shadowOf reads the next started intent, so neither login nor browser
 * really opens.
 */
package com.zenrevio.pas6.pas6;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SdkTest extends QuizTestBase {

    @Test
    public void shareStartsTheFacebookLoginAndPostsTheClipsBytes() throws Exception {
        VideoActivity video = openQuiz();
        video.findViewById(R.id.hiddenFacebookButton).performClick();
        Intent login = shadowOf(video).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        // For bundled question 306, readVideo returns the bytes of the raw resource.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/video306.mp4")), video.readVideo());

        byte[] downloaded = {1, 2, 3, 4, 5};
        FileOutputStream out = new FileOutputStream(working("video2001.mp4"));
        out.write(downloaded);
        out.close();
        // Pointing fileNameVideo at a file written to the working directory makes readVideo return
        // those five bytes instead, so the source follows fileNameVideo.
        video.question.fileNameVideo = "video2001.mp4";
        assertArrayEquals(downloaded, video.readVideo());
    }

    @Test
    public void theBannerTapOpensTheLinkAndTheBottomBannerLoadsOnTheNextQuestion() {
        VideoActivity video = openQuiz();
        // The settings are fed directly; display_bottom_banner 1 is what the later adRequest check
        // depends on.
        NetworkManager.instance.adDownloadCompletion("{\"banner_link\": \"media/banner.png\", \"link\": \"https://ads.example/referee\", "
                + "\"display_middle_banner\": 1, \"display_bottom_banner\": 1}");
        video.findViewById(R.id.imageButtonAd).performClick();
        Intent browser = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://ads.example/referee"), browser.getData());

        // No ad request exists until nextVideo moves on with the bottom banner enabled.
        assertNull(video.adRequest);
        video.nextVideo();
        assertNotNull(video.adRequest);
        // Without AdActivity in the manifest, the ads SDK shows its setup error in the banner.
        assertEquals("", ShadowView.innerText(video.findViewById(R.id.ad_view)));
    }
}
