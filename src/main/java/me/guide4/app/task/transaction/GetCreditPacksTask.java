/*
 * Fetches the credit products from the server without a loading dialog. It returns only the map's
 * keys, in ascending order, and discards the values.
 */
package me.guide4.app.task.transaction;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

public class GetCreditPacksTask extends AbstractAsyncTask<ArrayList<String>> {

    public GetCreditPacksTask(Context ctx, AsyncTaskResultListener<ArrayList<String>> resultListener) {
        super(ctx, false, resultListener);
    }

    @Override
    protected ArrayList<String> onExecute() throws Exception {
        ApiService service = ApiServiceHelper.getService(getContext());
        Response<HashMap<String, String>> response = service.getProducts();

        // sorting the keys, which are returned by an unordered HashMap
        ArrayList<String> products = new ArrayList<>(response.data.keySet());
        // The sort is lexicographic, so a key such as "pack10" sorts before "pack5".
        Collections.sort(products);
        return products;
    }
}
