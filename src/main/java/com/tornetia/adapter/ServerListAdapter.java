/*
 * Binds Server items to rows that each hold a name and a Switch. It reports toggles to a listener
 * as action 1 for on and 2 for off, with the row's current adapter position. setData replaces the
 * whole list and redraws every row.
 */
package com.tornetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tornetia.R;
import com.tornetia.model.Server;

import java.util.ArrayList;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {

    public interface ServerCheckedChangedListener {
        /**
         * action is 1 when the switch was turned on and 2 when it was turned off.
         */
        void onServerChanged(int position, int action);
    }

    private Context context;
    private ArrayList<Server> servers;
    private ServerCheckedChangedListener listener;

    // the flag is not used
    public ServerListAdapter(Context context, ArrayList<Server> servers, boolean flag, ServerCheckedChangedListener listener) {
        this.context = context;
        this.servers = servers;
        this.listener = listener;
    }

    public void setData(ArrayList<Server> servers) {
        this.servers = servers;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.name.setText(servers.get(position).ipName);
        // The old listener is detached first so that setChecked, applied to a recycled row, does
        // not fire a change event with the row's previous binding.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(servers.get(position).isConnected);
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read when the toggle happens, not taken from the bind-time
                // argument, so it still matches after items have moved.
                listener.onServerChanged(holder.getAdapterPosition(), isChecked ? 1 : 2);
            }
        });
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        Switch toggle;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_server_name);
            toggle = itemView.findViewById(R.id.sw_server);
        }
    }
}
