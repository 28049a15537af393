/*
 * Screen that reads the favorites from the QuizMaster singleton as parallel arrays, one entry per
 * row. Each row shows the question text, a thumbnail and a correct or incorrect mark. A tap sets
 * QuizMaster's favorites position and replaces this screen with VideoActivity. With no favorites,
 * it hides the list and shows noFavoritesText instead.
 */
package com.zenrevio.pas6.pas6;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Desc: Lists the favorites in the order QuizMaster returns them. Tapping one plays it in
 *       VideoActivity in favorites mode.
 */
public class FavoritesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        final QuizMaster quizMaster = QuizMaster.getInstance();
        ListView favoritesList = (ListView) findViewById(R.id.favoritesList);

        // getFavoritesIDs drops broken favorites first, so the arrays read after it agree.
        int[] ids = quizMaster.getFavoritesIDs();
        // A null array means there are no favorites; returning here means the other arrays are
        // never read and no adapter is built.
        if (ids == null) {
            favoritesList.setVisibility(View.GONE);
            findViewById(R.id.noFavoritesText).setVisibility(View.VISIBLE);
            return;
        }
        final String[] thumbnails = quizMaster.getFavoritesThumbnails();
        final String[] questions = quizMaster.getFavoritesQuestions();
        // These arrays are final so the anonymous adapter and listener can capture them; row
        // position indexes all three.
        final boolean[] answeredCorrectly = quizMaster.getAnsweredCorrectly();

        // ArrayAdapter's own binding puts questions[position] into favoriteType; getView then sets
        // the two images on the same row, which may be a recycled view.
        favoritesList.setAdapter(new ArrayAdapter<String>(this, R.layout.favorite_item, R.id.favoriteType, questions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = super.getView(position, convertView, parent);
                ImageView thumbnail = (ImageView) item.findViewById(R.id.favoriteThumbnail);
                // A bundled thumbnail of that name wins over a downloaded file.
                String name = thumbnails[position].replaceFirst("\\.[^.]*$", "");
                // getIdentifier returns 0 when no drawable has that name, and this picks the
                // downloaded file instead.
                int id = getResources().getIdentifier(name, "drawable", getPackageName());
                if (id != 0) {
                    thumbnail.setImageResource(id);
                } else {
                    // decodeFile returns null for a missing or unreadable file, which leaves the
                    // row without a picture.
                    thumbnail.setImageBitmap(BitmapFactory.decodeFile(MainActivity.workingDirectory + "/" + thumbnails[position]));
                }
                ((ImageView) item.findViewById(R.id.favoriteAnswered)).setImageResource(
                        answeredCorrectly[position] ? R.drawable.game_correct_image : R.drawable.game_incorrect_image);
                return item;
            }
        });

        favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // VideoActivity takes its question from the singleton, so the position must be set
                // before it starts. Calling finish first keeps this screen off the back stack.
                quizMaster.startFavoritesAt(position);
                finish();
                startActivity(new Intent(FavoritesActivity.this, VideoActivity.class));
            }
        });
    }

    /**
     * Wired from the layout. It closes this screen and starts a new MainActivity, whose onCreate
     * runs its setup again.
     */
    public void menuIntent(View view) {
        finish();
        startActivity(new Intent(FavoritesActivity.this, MainActivity.class));
    }
}
