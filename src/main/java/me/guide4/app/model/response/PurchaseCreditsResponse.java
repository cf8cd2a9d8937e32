/*
 * Result of posting a Play purchase: the resulting payment transactions and the user account, with
 * both fields read from and written to JSON.
 */
package me.guide4.app.model.response;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import me.guide4.app.model.UserAccount;
import me.guide4.app.model.entity.PaymentTransaction;

public class PurchaseCreditsResponse {

    @Expose
    public ArrayList<PaymentTransaction> transactions;

    @Expose
    public UserAccount user;
}
