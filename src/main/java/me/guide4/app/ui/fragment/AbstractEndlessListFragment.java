/*
 * Shows an entity list that grows page by page; subclasses supply the cursor adapter, a database
 * select and a remote task for a page, and the page size. On activity creation the list shows
 * local data for page one right away, then starts the remote task. When that task succeeds, its
 * select replaces the adapter content and the page counter advances. EndlessListView calls
 * loadData to fetch further pages, while swipe-to-refresh restarts remote loading from page one.
 */
package me.guide4.app.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.List;

import me.guide4.app.R;
import me.guide4.app.model.rest.RequestError;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.ui.widget.EndlessListView;
import me.guide4.app.ui.widget.SwipeRefreshLayout;
import me.guide4.app.util.MiscUtils;

import org.droidparts.adapter.cursor.EntityCursorAdapter;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.fragment.support.v4.ListFragment;
import org.droidparts.model.Entity;
import org.droidparts.persist.sql.stmt.AbstractSelect;
import org.droidparts.util.ResourceUtils;

abstract public class AbstractEndlessListFragment<T extends Entity> extends ListFragment implements EndlessListView.EndlessListener, SwipeRefreshLayout.OnRefreshListener {

    public interface Listener {
        void onShowItem(int position);
    }

    @InjectView(id = android.R.id.list)
    protected EndlessListView listView;
    @InjectView(id = R.id.swipe)
    private SwipeRefreshLayout refreshView;

    public EntityCursorAdapter<T> adapter;
    private AbstractAsyncTask<AbstractSelect<T>> task;

    @InjectParentActivity
    protected Activity activity;
    @InjectParentActivity
    protected Listener listener;

    /**
     * Last page whose remote load succeeded; it is 0 until then, so the first loads ask for page
     * 1.
     */
    private int page = 0;
    /**
     * Adapter count when the last page load was triggered, so the same full count never requests a
     * page twice.
     */
    private int previousLoadedItems = 0;

    @Override
    public View onCreateView(Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_endless_list, null);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The padding is used for both the blank header height and the spinner offset, so the
        // first row and the spinner line up below the overlay area.
        final int topPadding = ResourceUtils.dpToPx(activity, getTopPadding());

        refreshView.setColorScheme(R.color.deep_blue, R.color.cian, R.color.deep_green, R.color.yellow);
        refreshView.setOnRefreshListener(this);
        refreshView.setProgressOffset(topPadding);

        adapter = getAdapter();
        listView.setDivider(null);
        listView.setListener(this);
        View headerView = new View(activity);
        headerView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, topPadding));
        // The blank header is not selectable, so taps on it are ignored.
        listView.addHeaderView(headerView, null, false);
        View additionalHeader = getAdditionalHeader();
        if (additionalHeader != null) {
            listView.addHeaderView(additionalHeader, null, false);
        }
        // Headers are added before setAdapter because older Android ListView versions reject
        // addHeaderView after an adapter is set.
        listView.setAdapter(adapter);

        AbstractSelect<T> dbData = getDbData(page + 1);
        adapter.setContent(dbData);
        remoteLoadData(page + 1);
    }

    @Override
    public void loadData() {
        // A finished task reports FINISHED, so only a load that is still in flight blocks a new
        // one.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        // Fetch the next page only when the current one came back full
        int count = adapter.getCount();
        // With 20 items per page: a count of 20 against a previous 0 loads page+1; a count of 35
        // gives 35 % 20 = 15, so nothing loads; a repeat call at 20 is skipped. The adapter is
        // queried directly, so headers are not counted.
        if (count != previousLoadedItems && count % getItemsPerPage() == 0) {
            previousLoadedItems = count;
            AbstractSelect<T> dbData = getDbData(page + 1);
            adapter.setContent(dbData);
            remoteLoadData(page + 1);
        }
    }

    @Override
    public void onRefresh() {
        // Resetting allows the next full page to trigger loadData again. The page stays 1 even if
        // the refresh fails, and the adapter keeps its old content until success.
        previousLoadedItems = 0;
        page = 1;
        remoteLoadData(page);
    }

    protected void remoteLoadData(final int page) {
        // Both callbacks hide this loading view and stop the refresh spinner.
        listView.showLoadingView();

        AsyncTaskResultListener<AbstractSelect<T>> listener
                = new AsyncTaskResultListener<AbstractSelect<T>>() {

            @Override
            public void onAsyncTaskSuccess(AbstractSelect<T> result) {
                // The page advances only on success; after a failure it keeps its earlier value.
                AbstractEndlessListFragment.this.page = page;
                // setContent swaps in the whole select. Because loadData checks the total count
                // against multiples of the page size, the select for page N is expected to cover
                // all rows through N.
                adapter.setContent(result);
                listView.showLoadedItems();
                refreshView.setRefreshing(false);
                onTaskSuccess();
            }

            @Override
            public void onAsyncTaskFailure(Exception e, int statusCode, List<RequestError> errors) {
                listView.showLoadedItems();
                refreshView.setRefreshing(false);
            }

        };
        // The task is kept in the field so loadData can check its status.
        task = getTask(listener, page);
        task.execute();
    }

    @Override
    public void onItemRemove(int index) {

    }

    /**
     * Hook; a non-null view is added as a second non-selectable header, below the padding header.
     */
    public View getAdditionalHeader() {
        return null;
    }

    /**
     * The value is treated as dp and converted to pixels in onActivityCreated.
     */
    public int getTopPadding() {
        return MiscUtils.getActionBarHeight(activity) * 2;
    }

    /**
     * Hook run after each successful remote load, once the adapter already holds the new content.
     */
    public void onTaskSuccess() {

    }

    abstract public EntityCursorAdapter<T> getAdapter();

    /**
     * Its result is shown at once, before the remote task for the same page finishes.
     */
    abstract public AbstractSelect<T> getDbData(int page);

    /**
     * Each call must return a new task, since an AsyncTask instance can only be executed once.
     */
    abstract public AbstractAsyncTask<AbstractSelect<T>> getTask(AsyncTaskResultListener<AbstractSelect<T>> listener, int page);

    /**
     * Used as the divisor in loadData, so it must be non-zero to avoid an ArithmeticException.
     */
    abstract public int getItemsPerPage();

}
