/*
 * Builds one tab's list each time its view is created. It reads the mods from the hosting
 * activity's intent, keeps either all of them or only those whose id is in the favourites table,
 * and shows them as title rows in a RecyclerView that is itself the fragment's view. A tap wraps
 * the chosen mod in a bundle and starts the detail screen with it.
 */
package com.solritix.lucky.block.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solritix.lucky.block.activity.ModOrMapDetailActivity;
import com.solritix.lucky.block.dataBase.DBReader;
import com.solritix.lucky.block.items.MapItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The mods of the tab named by the "name" argument: "mapDetails2" lists every mod that the
 * launcher handed MainActivity in "args", "favorite" those of them that DBReader holds. The list
 * is built with the view, so a refresh of the pager shows favourite changes.
 */
public class ModsMapsFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<MapItem> items = new ArrayList<>();
        // The catalogue comes from the activity's intent, not the fragment's arguments, so every
        // tab filters the same list; without "args" the tab stays empty.
        Bundle args = getActivity().getIntent().getBundleExtra("args");
        if (args != null) {
            ArrayList<MapItem> mods = args.getParcelableArrayList("mapDetails2");
            // The fragment's arguments must carry "name"; only "favorite" filters, and any other
            // value lists every mod.
            boolean favoriteTab = "favorite".equals(getArguments().getString("name"));
            // The favourites are read once per view creation. For example, favourites {"101"} with
            // mods 101 and 102 keep only 101.
            List<String> favorites = favoriteTab ? Arrays.asList(new DBReader(getContext()).viewFavoriteModsAndMaps()) : null;
            for (MapItem mod : mods) {
                // The catalogue order is kept, and stored ids with no matching mod are simply not
                // shown.
                if (!favoriteTab || favorites.contains(mod.getId())) {
                    items.add(mod);
                }
            }
        }
        // No layout is inflated; the bare RecyclerView is returned as the view.
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final MapItem item = items.get(position);
                ((TextView) holder.itemView).setText(item.getTitleName());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The mod sits inside a Bundle that is then put under the same key, so a
                        // reader of the intent gets the Bundle first and the MapItem inside it.
                        Bundle b = new Bundle();
                        b.putParcelable(ModOrMapDetailActivity.EXTRA_MAP_DETAIL, item);
                        Intent intent = new Intent(getActivity(), ModOrMapDetailActivity.class);
                        intent.putExtra(ModOrMapDetailActivity.EXTRA_MAP_DETAIL, b);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        return list;
    }
}
