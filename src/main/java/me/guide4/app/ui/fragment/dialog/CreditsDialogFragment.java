/*
 * Shows a titled list of credit packs in a dialog and reports the pack the user taps. getInstance
 * stores the title and list in the arguments bundle, and DroidParts injects them and the views
 * back into fields. onActivityCreated then binds them to the list view. A row tap hands that pack
 * to the listener set through setListener, if there is one, and closes the dialog; the cancel
 * button only closes it.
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
import me.guide4.app.model.CreditPack;
import me.guide4.app.ui.adapter.CreditsAdapter;
import me.guide4.app.ui.widget.TypefaceTextView;
import me.guide4.app.util.DialogFactory;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.fragment.support.v4.DialogFragment;

public class CreditsDialogFragment extends DialogFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Create the dialog here rather than with the constructor, so the data lives in the arguments,
	 * which the framework keeps when it recreates the fragment; the keys must match the
	 * InjectBundleExtra keys below.
	 */
	public static CreditsDialogFragment getInstance(String title, ArrayList<CreditPack> items) {
		CreditsDialogFragment f = new CreditsDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putParcelableArrayList("list", items);
		f.setArguments(args);

		return f;
	}

	@InjectView(id = R.id.title, click = false)
	private TypefaceTextView titleView;
	@InjectView(id = R.id.list, click = false)
	private ListView listView;
	@InjectView(id = R.id.btn_cancel, click = true)
	private ImageButton btnCancel;

	@InjectBundleExtra(key = "title")
	private String title;
	@InjectBundleExtra(key = "list")
	private ArrayList<CreditPack> items;

	/**
	 * Kept only in this field and not in the arguments, so a recreated dialog has no listener
	 * until setListener is called again.
	 */
	private DialogFactory.PurchasesListener listener;

	public CreditsDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_DroidParts_Dialog);
	}

	@Override
	public View onCreateView(Bundle savedInstanceState,
			LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.dialog_credits, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		titleView.setText(title);
		
		CreditsAdapter adapter = new CreditsAdapter(getActivity(), items);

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

	public void setListener(DialogFactory.PurchasesListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (listener != null) {
			// The row position is used directly as the index into items, so row order must match
			// the list order.
			listener.onPurchaseSelected(items.get(position));
		}
		dismiss();
	}

}
