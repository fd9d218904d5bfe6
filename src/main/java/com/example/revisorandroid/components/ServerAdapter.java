package com.example.revisorandroid.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evritra.vms.bsp.R;

import java.util.ArrayList;

/** Shows each Server as a row: its icon, its name and its data. */
public class ServerAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<Server> servers;

	public ServerAdapter(Context context, ArrayList<Server> servers) {
		this.context = context;
		this.servers = servers;
	}

	@Override
	public int getCount() {
		return servers.size();
	}

	@Override
	public Object getItem(int position) {
		return servers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.itemmain, parent, false);
		Server server = servers.get(position);
		((ImageView) view.findViewById(R.id.imagconn)).setImageResource(server.icon);
		((TextView) view.findViewById(R.id.tvserName)).setText(server.ServName);
		((TextView) view.findViewById(R.id.tvSerDat)).setText(server.ServDat);
		return view;
	}
}
