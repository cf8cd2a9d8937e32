/*
 * Lists the user's transactions under three tabs: spent, active and expired. The tab indicator
 * reports changes to onTabChanged, which swaps in a payment-history fragment for tab 0 or a
 * purchase fragment for tabs 1 and 2, with a flag choosing active or expired purchases. Item taps
 * from the lists do nothing here.
 */
package me.guide4.app.ui.activity.user;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.ui.fragment.AbstractEndlessListFragment;
import me.guide4.app.ui.fragment.transaction.PaymentTransactionsFragment;
import me.guide4.app.ui.fragment.transaction.PurchaseTransactionsFragment;
import me.guide4.app.ui.widget.TabIndicator;

import org.droidparts.annotation.inject.InjectView;

public class TransactionsActivity extends AbstractBlurActivity implements
        TabIndicator.OnTabChangedListener, AbstractEndlessListFragment.Listener {

    @InjectView(id = R.id.transactions_tabindicator_tabindicator)
    private TabIndicator tabIndicator;

    /**
     * The base class inflates this layout, which holds the tab indicator and the fragment
     * container.
     */
    protected int getLayoutResourceId() {
        return R.layout.activity_transactions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(R.drawable.ic_logo);
        getSupportActionBar().setTitle(R.string.transactions_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The listener is set before the tabs are added and tab 0 is selected, so any change those
        // calls report reaches onTabChanged.
        tabIndicator.setOnTabChangedListener(this);
        tabIndicator.addTab(0, getString(R.string.transactions_tabs_spent));
        tabIndicator.addTab(1, getString(R.string.transactions_tabs_active));
        tabIndicator.addTab(2, getString(R.string.transactions_tabs_expired));

        tabIndicator.setCurrentItem(0);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                handled = true;
                break;
            }

            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    /**
     * Required by the list fragment interface; tapping a transaction has no effect.
     */
    public void onShowItem(int position) {
    }

    public boolean onTabPressed(int index) {
        return false;
    }

    public void onTabChanged(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Tab index maps to content: 0 shows payments, 1 shows purchases with true (active), 2
        // shows purchases with false (expired); any other index replaces nothing.
        switch (index){ 
	        case 0:
				ft.replace(R.id.transactions_fragment_container, PaymentTransactionsFragment.getInstance());
				break;
				
	        case 1:
	        	ft.replace(R.id.transactions_fragment_container, PurchaseTransactionsFragment.getInstance(true));
				break;			

	        case 2:
	        	ft.replace(R.id.transactions_fragment_container, PurchaseTransactionsFragment.getInstance(false));
				break;
		} 
	        
        // Committed even when no case matched, in which case the container keeps its current
        // fragment.
        ft.commit();
    }

}
