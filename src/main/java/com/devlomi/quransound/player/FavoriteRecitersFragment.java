/*
 * Shows reciters whose liked flag is true in a RecyclerView made in code, through the same
 * ReciterAdapter as the home list.
 */
package com.devlomi.quransound.player;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.devlomi.quransound.adapter.ReciterAdapter;
import com.devlomi.quransound.model.Reciter;

import io.realm.Realm;

/**
 * The liked reciters; unliking one takes it off the list.
 */
public class FavoriteRecitersFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new ReciterAdapter(
                Realm.getDefaultInstance().where(Reciter.class).equalTo("liked", true).findAll(), getActivity()));
        return recyclerView;
    }
}
