/*
 * Binds Server items to clickable rows and highlights the item whose isConnected is true. Clicking
 * that item reports clickType 2. Clicking any other item saves its position as the selected server
 * in UserDefaults, then reports clickType 1. isClickable lets the owner ignore clicks, for example
 * while a connection is in progress.
 */
package com.tornetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tornetia.R;
import com.tornetia.model.Server;
import com.utils.UserDefaults;

import java.util.ArrayList;

public class ServerListConnectAdapter extends RecyclerView.Adapter<ServerListConnectAdapter.ViewHolder> {

    public interface ServerCheckedChangedListener {
        void onServerClickChanged(int position, int clickType);
    }

    public boolean isClickable = true;
    private Context context;
    private ArrayList<Server> servers;
    private ServerCheckedChangedListener listener;

    // the selected server is the one whose isConnected flag is set; selectedPosition is already marked there
    public ServerListConnectAdapter(Context context, ArrayList<Server> servers, int selectedPosition, ServerCheckedChangedListener listener) {
        this.context = context;
        this.servers = servers;
        this.listener = listener;
    }

    public void setData(ArrayList<Server> servers) {
        this.servers = servers;
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own live list, so changes the caller makes to it show up here after
     * the next notify.
     */
    public ArrayList<Server> getAllData() {
        return servers;
    }

    public void addData(ArrayList<Server> newServers) {
        // If the argument is the list already held, clearing it first would empty both, so the
        // contents are copied only when the two lists are distinct objects.
        if (newServers != servers) {
            servers.clear();
            servers.addAll(newServers);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_server_connect, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Server server = servers.get(position);
        holder.name.setText(server.ipName);
        holder.itemView.setSelected(server.isConnected);
        // Background resource 0 clears the highlight, so a recycled row does not keep a previous
        // item's colour.
        holder.itemView.setBackgroundResource(server.isConnected ? R.color.server_selected : 0);
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_server_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION means the row has been removed from the adapter but is still on
                    // screen.
                    if (!isClickable || position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (servers.get(position).isConnected) {
                        listener.onServerClickChanged(position, 2);
                        return;
                    }
                    UserDefaults userDefaults = new UserDefaults(context.getApplicationContext());
                    // The position is committed before the listener runs, so the listener can read
                    // it back from preferences.
                    userDefaults.setSelectedServerPosition(position);
                    userDefaults.save();
                    listener.onServerClickChanged(position, 1);
                }
            });
        }
    }
}
