/*
 * Hosts the app's main screen: a navigation drawer that swaps content fragments, a toolbar, and a
 * sliding-up panel whose bar shows the now-playing surah with a play/pause button. On creation it
 * wires the views and shows the home fragment. If PlayerUtils reports an active player, it also
 * loads a SurahPlayerFragment into the panel and fills the bar from the Realm Surah rows matching
 * the stored reciter and rewaya. After setup it talks to the rest of the app through EventBus: it
 * posts TagModel when the bar's button is tapped and reacts to panel, bar, toolbar, icon and
 * finish events. The EventBus registration and the Realm instance opened during setup are released
 * in onDestroy.
 */
package com.devlomi.quransound.Activities;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.devlomi.quransound.R;
import com.devlomi.quransound.events.EmptyModel;
import com.devlomi.quransound.events.IndexHolder;
import com.devlomi.quransound.events.MarkerModel;
import com.devlomi.quransound.events.ShowPanelEvent;
import com.devlomi.quransound.events.SlidingBarEvent;
import com.devlomi.quransound.events.TagModel;
import com.devlomi.quransound.player.AboutFragment;
import com.devlomi.quransound.player.FavoriteRecitersFragment;
import com.devlomi.quransound.player.MainFragment;
import com.devlomi.quransound.player.PlaylistsFragment;
import com.devlomi.quransound.player.SettingsFragment;
import com.devlomi.quransound.player.SurahPlayerFragment;
import com.devlomi.quransound.Utils.CustomTypefaceSpan;
import com.devlomi.quransound.Utils.PlayerUtils;
import com.devlomi.quransound.model.Surah;
import com.squareup.picasso.Picasso;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{

    /**
     * Public and reused: it is installed as the support action bar in initViews, and again
     * whenever a MarkerModel event arrives.
     */
    public Toolbar toolbar = null;

    DrawerLayout drawerLayout;
    NavigationView navigationView = null;

    LinearLayout dragView;
    ImageView reciterImage;
    TextView surahText;
    TextView reciterNameText;
    ImageButton playPauseButton;


    /**
     * Opened in initViews through getDefaultInstance and closed in onDestroy; the Surah query in
     * onCreate relies on it being open.
     */
    Realm realm;


    private SlidingUpPanelLayout slidingLayout;
    /**
     * Replaced in onCreate by the Realm query result when a player is active; otherwise it stays
     * an empty list.
     */
    List<Surah> reciters = new ArrayList<>();
    /**
     * Position of the current surah among the reciter's Surah rows, taken from PlayerUtils; it is
     * passed to the player fragment as "count" and also used as the list index.
     */
    int currentIndex;


    /**
     * Adds the transaction to the back stack so onBackPressed can pop back to the previous
     * content; the home screen goes through showHome instead, which adds no entry.
     */
    private void replaceFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }


    /**
     * Targets the panel's container without a back stack entry, so Back never removes the player;
     * the arguments are set before commit so the fragment has them when it is created.
     */
    private void replaceFragmentWithArgs(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.surah_player_container, fragment)
                .commit();
    }


    private void updateSlidingBar(String reciterName, String surahName, String imageUrl) {
        reciterNameText.setText(reciterName);
        surahText.setText(surahName);

        Picasso.with(MainActivity.this).load(imageUrl)
                .placeholder(R.drawable.reciter_placeholder)
                .into(reciterImage);
    }


    /**
     * Rebuilds the title as a SpannableString whose whole range, 0 to length, carries a
     * CustomTypefaceSpan using the font asset named by R.string.font_name; INCLUSIVE_INCLUSIVE
     * lets the span also cover text inserted at either end.
     */
    private void applyFont(final MenuItem item) {
        Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_name));
        SpannableString mNewTitle = new SpannableString(item.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(mNewTitle);
    }

    /**
     * Only ACTION_SEARCH intents are handled; any other action leaves the toolbar untouched.
     * Calling equalsIgnoreCase on the constant means a null action simply yields false.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equalsIgnoreCase(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            //set the query on the toolbar
            toolbar.setTitle(query);

            // Stores the query in the recent-suggestions provider with this authority; the
            // authority and mode 1 have to agree with how that provider is set up.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.devlomi.quransound.Utils.MySuggestionProvider", 1);
            suggestions.saveRecentQuery(query, null);
        }
    }


    /**
     * Sends the share text as a plain-text ACTION_SEND; createChooser shows the app picker each
     * time rather than using a remembered default.
     */
    private void shareApp() {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share_choose_an_app)));
    }

    /**
     * The message/rfc822 type narrows the chooser to email apps; if startActivity throws
     * ActivityNotFoundException, a short toast is shown instead of crashing.
     */
    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.choose_email_app)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MainActivity.this,
                    R.string.no_email_apps_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Visits each top-level drawer item and, for items with a non-empty submenu, each of its
     * children, so both section titles and their entries get the font.
     */
    private void applyFontToMenu() {
        Menu m = navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFont(subMenuItem);
                }
            }

            applyFont(mi);
        }
    }




    /**
     * Must run after setContentView, because every findViewById here depends on the inflated
     * activity_main layout; it also opens the Realm instance that onCreate later queries.
     */
    private void initViews()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);


        //using toolbar as ActionBar
        setSupportActionBar(toolbar);
        realm = Realm.getDefaultInstance();

        dragView = (LinearLayout)findViewById(R.id.dragView);
        reciterImage = (ImageView)findViewById(R.id.sliding_image_reciter);
        surahText = (TextView)findViewById(R.id.sliding_text_surah);
        reciterNameText = (TextView)findViewById(R.id.sliding_text_reciter_name);
        playPauseButton = (ImageButton)findViewById(R.id.sliding_play_pause_btn);
        slidingLayout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);



        //check if activity is opened from search intent
        handleSearchIntent(getIntent());


    }

    /**
     * Uses replace without addToBackStack, so home is the root of the content area; choosing it
     * again from the drawer adds no back stack entry.
     */
    private void showHome()
    {
        //put the Fragment with the Main Content into "fragment_container" and show it as a Main program Fragment
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new MainFragment()).commit();

    }


    private void collapsePanel()
    {

        // Only an expanded panel is collapsed; a hidden panel, as when no player is active, stays
        // hidden.
        if (slidingLayout.getPanelState().equals(PanelState.EXPANDED)) {
            slidingLayout.setPanelState(PanelState.COLLAPSED);
        }
    }




    /**
     * Any ShowPanelEvent sets the panel to collapsed whatever its current state, so a hidden panel
     * becomes visible as the bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ButtonClicked(ShowPanelEvent e) {
        slidingLayout.setPanelState(PanelState.COLLAPSED);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ShowSlidingBar(SlidingBarEvent event) {

        updateSlidingBar(event.getReciterName(), event.getSurahName(), event.getImageUrl());

    }



    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Keeps the last chosen drawer item id in the activity's current intent under "key";
        // onNewIntent replaces that intent, which drops the stored value.
        getIntent().putExtra("key", id);

        // Screen items collapse the panel first so the new fragment is visible; share, feedback
        // and exit leave the panel as it is, and exit only moves the task to the background
        // without finishing the activity.
        if (id == R.id.home) {
            collapsePanel();
            showHome();
        } else if (id == R.id.favorite) {
            collapsePanel();
            replaceFragment(new FavoriteRecitersFragment());

        } else if (id == R.id.playlists_item) {
            collapsePanel();
            replaceFragment(new PlaylistsFragment());
        } else if (id == R.id.settings_item) {
            collapsePanel();
            replaceFragment(new SettingsFragment());
        } else if (id == R.id.about) {
            collapsePanel();
            replaceFragment(new AboutFragment());
        } else if (id == R.id.share) {
            shareApp();
        } else if (id == R.id.feedback) {
            sendFeedback();
        }  else if (id == R.id.exit) {
            moveTaskToBack(true);
        }


        // The drawer is closed for every item, and returning true tells NavigationView to show the
        // item as selected.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * With no threadMode given, this runs on the thread that posted the EmptyModel.
     */
    @Subscribe
    public void finishApp(EmptyModel e) {
        finish();
    }


    @Override
    public void onBackPressed() {
        // Back is handled in order: an open drawer is closed, then an expanded panel is collapsed,
        // then on the home fragment the task moves to the background. Otherwise one back stack
        // entry is popped, and only with an empty stack does the default handling finish the
        // activity.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if(slidingLayout.getPanelState().equals(PanelState.EXPANDED)){
            slidingLayout.setPanelState(PanelState.COLLAPSED);
        } else {
            if (MainFragment.isForeground) {
                moveTaskToBack(true);
            } else if (getFragmentManager().getBackStackEntryCount() == 0) {

                if (MainFragment.isForeground) {
                    moveTaskToBack(true);
                } else {
                    super.onBackPressed();
                }
            } else {
                getFragmentManager().popBackStack();
            }
        }

    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);



        initViews();


        // The toggle ties the toolbar's drawer icon to the DrawerLayout; syncState after
        // registering makes the icon match the drawer's current open or closed state.
        android.support.v7.app.ActionBarDrawerToggle actionBarDrawerToggle
                = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        actionBarDrawerToggle.syncState();

        showHome();

        //hide the  title from toolbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //show the icon
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        //make the first Item on NavigationView selected
        navigationView.setNavigationItemSelectedListener(this);
        // Marks the first drawer entry as checked at start.
        navigationView.getMenu().getItem(0).setChecked(true);

        // Custom font spans are applied to the drawer menu only when the API level is exactly 21;
        // on every other version the menu keeps its default typeface.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
            applyFontToMenu();
        }


        // With no active player the panel is hidden entirely; otherwise the player fragment is
        // restored and the bar is filled from Realm.
        if(!PlayerUtils.isPlayerActive())
        {
            slidingLayout.setPanelState(PanelState.HIDDEN);

        }
        else
        {
            String reciterName = PlayerUtils.getReciterName();
            currentIndex = PlayerUtils.getCurrentIndex();
            String rewaya = PlayerUtils.getRewaya();

            Bundle bundle = new Bundle();
            // The fragment gets the index under "count" together with the reciter name and rewaya,
            // and has to read them under these same keys.
            bundle.putInt("count", currentIndex);
            bundle.putString("reciterName", reciterName);
            bundle.putString("rewaya",rewaya);

            replaceFragmentWithArgs(new SurahPlayerFragment(), bundle);

            //set the data of the Sliding layout



            reciters = realm.where(Surah.class)
                    .equalTo("reciterName", reciterName)
                    .equalTo("rewaya",rewaya)
                    .findAll();
            // The index is applied directly to the query result, so it must lie between 0 and size
            // minus 1 of the rows matching both reciterName and rewaya; for example, index 2 picks
            // the third matching Surah in the result's order.
            Surah s = reciters.get(currentIndex);

            updateSlidingBar(reciterName,s.getSurahName(),s.getReciterImg());

        }


        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {

            }
        });


        //make a listener on  fade view Ui to Collapse the Panel when the user clicked anywhere in the view
        slidingLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the dimmed area over the content collapses the panel back to the bar.
                slidingLayout.setPanelState(PanelState.COLLAPSED);
            }
        });


        //handle Sliding Play Button ...
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button only posts a TagModel; its icon changes later, when an IndexHolder
                // event reaches slidingPlayButtonClicked.
                EventBus.getDefault().post(new TagModel());
            }
        });


        // Subscriber methods receive events only from here until unregister in onDestroy; anything
        // posted before this point is not delivered to this activity.
        EventBus.getDefault().register(this);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("status","Main Activity onDestroy");

        EventBus.getDefault().unregister(this);
        // Balances the getDefaultInstance in initViews; the Surah list from the query is no longer
        // usable after this.
        realm.close();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, including the "key" write in
        // onNavigationItemSelected, use the new intent; a new search then updates the toolbar
        // title and the saved suggestions.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Repeats the toolbar setup from onCreate: makes the toolbar visible, reinstalls it as the
     * action bar, adds a fresh drawer toggle, hides the title and shows the icon. Each event adds
     * another DrawerListener to the layout.
     */
    @Subscribe
    public void setToolbar(MarkerModel markerModel)
    {
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBarDrawerToggle actionBarDrawerToggle
                = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        actionBarDrawerToggle.syncState();

        //hide the  title from toolbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //show the icon
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }




    @Subscribe(threadMode = ThreadMode.MAIN)
    public void slidingPlayButtonClicked(IndexHolder e)
    {
        // The event's index is used as a drawable resource id, so the sender has to post a valid
        // drawable id.
        playPauseButton.setImageResource( e.getIndex());
    }



}
