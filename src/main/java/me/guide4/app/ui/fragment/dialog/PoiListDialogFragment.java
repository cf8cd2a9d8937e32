/*
 * Lists geofenced points of a guide in a dialog and reports the one the user picks. getInstance
 * packs the guide id and geofence list into the arguments, and DroidParts injects them and the
 * views. onActivityCreated builds a PoiAdapter from both. A row tap passes that geofence to the
 * listener set through setListener, if there is one, and closes the dialog; the cancel button or a
 * touch outside only closes it.
 */
package me.guide4.app.ui.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

import me.guide4.app.R;
import me.guide4.app.model.Geofence;
import me.guide4.app.ui.adapter.PoiAdapter;
import me.guide4.app.util.DialogFactory;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.fragment.support.v4.DialogFragment;

public class PoiListDialogFragment extends DialogFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	public static PoiListDialogFragment getInstance(int gid,
			ArrayList<Geofence> items) {
		PoiListDialogFragment f = new PoiListDialogFragment();
		Bundle args = new Bundle();
		args.putInt("gid", gid);
		args.putParcelableArrayList("list", items);
		f.setArguments(args);

		return f;
	}

	@InjectView(id = R.id.list, click = false)
	private ListView listView;
	@InjectView(id = R.id.btn_cancel, click = true)
	private ImageButton btnCancel;

	@InjectBundleExtra(key = "gid")
	private int gid;
	@InjectBundleExtra(key = "list")
	private ArrayList<Geofence> items;

	private DialogFactory.PoiListener listener;
	
	public PoiListDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_DroidParts_Dialog);
	}

	@Override
	public View onCreateView(Bundle savedInstanceState,
			LayoutInflater inflater, ViewGroup container) {
		// Lets a touch outside the dialog's window cancel it.
		getDialog().setCanceledOnTouchOutside(true);
		return inflater.inflate(R.layout.dialog_guide_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		PoiAdapter adapter = new PoiAdapter(getActivity(), gid, items);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			dismiss();
			break;

		default: {
		}
		}
	}

	/**
	 * The listener is kept only in this field, so a recreated dialog has none until this is called
	 * again.
	 */
	public void setListener(DialogFactory.PoiListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (listener != null) {
			// The position indexes items directly, so the adapter rows must follow the order of
			// items.
			listener.onSelectPoi(items.get(position));
		}
		dismiss();
	}

}
