/*
 * Shows a list of Reciter objects in a RecyclerView, one row each, with name, rewaya, count, an
 * image loaded with Picasso, and a like button. Like state is written through the Realm instance
 * the constructor opens. Tapping a row posts an ImageUrlEvent with the reciter's image URL and
 * hides the keyboard. After 300 ms it replaces fragment_container with a SurahListFragment that
 * gets the reciter's fields as string arguments, and adds it to the back stack. The context is
 * cast to Activity for that transaction, so the adapter must be built with an Activity.
 */
package com.devlomi.quransound.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devlomi.quransound.R;
import com.devlomi.quransound.events.ImageUrlEvent;
import com.devlomi.quransound.model.Reciter;
import com.devlomi.quransound.player.SurahListFragment;
import com.squareup.picasso.Picasso;
import com.like.LikeButton;
import com.like.OnLikeListener;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.Realm;

import java.util.List;

public class ReciterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference and read directly by getItemCount and onBindViewHolder, so a change to the
     * list shows only after a notify call.
     */
    List<Reciter> reciters;
    /**
     * Used for the keyboard service, for Picasso and, cast to Activity, for the fragment
     * transaction.
     */
    Context context;
    //get instance of the realm
    Realm realm;


    public ReciterAdapter(List<Reciter> reciters, Context context) {
        this.reciters = reciters;
        this.context = context;
        // One Realm instance serves every like and unlike on this adapter. Realm instances are
        // bound to the thread that opened them, so the callbacks must run on the thread that built
        // the adapter.
        realm = Realm.getDefaultInstance();

    }

    //hide the soft keyboard
    private void hideKeyboard(View view) {

        // The keyboard is hidden through the window token of the tapped row view.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }


    @Override
    public int getItemCount() {
        return reciters.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds because onCreateViewHolder only ever creates ReciterViewHolder.
        ReciterViewHolder reciterViewHolder = (ReciterViewHolder) holder;
        final Reciter reciter = reciters.get(position);

        //setting up views
        reciterViewHolder.reciterName.setText(reciter.getName());
        reciterViewHolder.rewaya.setText(reciter.getRewaya());
        // The count goes through String.valueOf because TextView.setText(int) would read a plain
        // int as a resource id.
        reciterViewHolder.count.setText(String.valueOf(reciter.getCount()));
        //this is very important because the recycler view reuse views
        // and thus, if user clicked on 20 of the reciters , the first 20 reciters will have this view states
        reciterViewHolder.likeButton.setLiked(false);
        reciterViewHolder.likeButton.setLiked(reciter.isLiked());
        // These are copied into final locals so the click callback and the delayed Runnable can
        // use them.
        final String server = reciter.getServer();
        final String reciterName = reciter.getName();
        final String rewaya = reciter.getRewaya();
        final String reciterImage = reciter.getReciterImg();
        //load reciter image
        Picasso.with(context)
                .load(reciterImage)
                .placeholder(R.drawable.reciter_temp)
                .into(reciterViewHolder.reciterImage);

        reciterViewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted before the keyboard hides and before the delayed fragment change, so
                // subscribers get the image URL first.
                org.greenrobot.eventbus.EventBus.getDefault().post(new ImageUrlEvent(reciterImage));
                hideKeyboard(v);
                //using Handler so the keyboard hides first before opening the new fragment
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        // Every value goes in as a string, the count too. These keys are what
                        // SurahListFragment gets as its arguments.
                        bundle.putString("id", reciter.getId());
                        bundle.putString("count", String.valueOf(reciter.getCount()));
                        bundle.putString("server", server);
                        bundle.putString("reciterName", reciterName);
                        bundle.putString("reciterImg", reciterImage);
                        bundle.putString("rewaya", rewaya);
                        bundle.putString("suras", reciter.getSuras());
                        SurahListFragment surahListFragment = new SurahListFragment();
                        surahListFragment.setArguments(bundle);
                        // This cast requires the adapter's context to be an Activity.
                        FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
                        FragmentTransaction FT = fragmentManager.beginTransaction();
                        // With a null back stack name, Back pops this replace and the reciter list
                        // shows again. The fragment is tagged "AS".
                        FT.addToBackStack(null);
                        FT.replace(R.id.fragment_container, surahListFragment, "AS");
                        FT.commit();

                    }
                }, 300);

            }
        });
        // Both callbacks wrap the setter in one transaction on the same realm
        // instance. Only unliking refreshes the whole list.
        reciterViewHolder.likeButton.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                realm.beginTransaction();
                reciter.setLiked(true);
                // Inserts or updates the stored reciter that matches this object's primary key, so
                // the like survives a reload of the list.
                realm.copyToRealmOrUpdate(reciter);
                realm.commitTransaction();

            }

            @Override
            public void unLiked(LikeButton likeButton) {
                realm.beginTransaction();
                reciter.setLiked(false);
                realm.copyToRealmOrUpdate(reciter);
                realm.commitTransaction();
                //refresh the list on unlike
                notifyDataSetChanged();


            }
        });


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached to it, so the row layout's parameters apply
        // and the RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reciter_row, parent, false);
        return new ReciterViewHolder(view);
    }

    /**
     * Caches the row's child views once per holder, so binding a reused holder looks nothing up
     * again.
     */
    class ReciterViewHolder extends RecyclerView.ViewHolder {

        TextView reciterName;
        TextView rewaya;
        TextView count;

        CircleImageView reciterImage;
        LinearLayout rowLayout;
        LikeButton likeButton;


        ReciterViewHolder(View rowView) {
            super(rowView);

            reciterName = (TextView) itemView.findViewById(R.id.reciter_name);
            rewaya = (TextView) itemView.findViewById(R.id.rewaya);
            count = (TextView) itemView.findViewById(R.id.count);
            reciterImage = (CircleImageView) itemView.findViewById(R.id.reciter_ic);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.reciter_row_linear_layout);
            likeButton = (LikeButton) itemView.findViewById(R.id.star_button);


        }
    }
}
