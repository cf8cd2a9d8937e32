/*
 * Payment record that uses only the shared transaction columns, in its own table.
 */
package me.guide4.app.model.entity;

import org.droidparts.annotation.sql.Table;

@Table(name = "payment_transactions")
public class PaymentTransaction extends AbstractTransaction {


}
