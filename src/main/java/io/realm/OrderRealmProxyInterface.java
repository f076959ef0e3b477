/*
 * Declares realmGet$/realmSet$ accessor pairs for an order's fields, linking it to the other
 * accessor-declared models: one Location, two Lockers, one PickupLocation and a RealmList of
 * OrderLog entries. Each getter has a setter of the same type, so callers read and replace whole
 * values. Numeric fields use primitives, so none of them can be null, while object links, Strings
 * and Dates can be.
 */
package io.realm;

import id.allatro.android.models.Location;
import id.allatro.android.models.Locker;
import id.allatro.android.models.OrderLog;
import id.allatro.android.models.PickupLocation;

import java.util.Date;

public interface OrderRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$code();
    public void realmSet$code(String value);
    public Location realmGet$location();
    public void realmSet$location(Location value);
    public Date realmGet$pickupTime();
    public void realmSet$pickupTime(Date value);
    public Date realmGet$dropoffTime();
    public void realmSet$dropoffTime(Date value);
    public Date realmGet$created();
    public void realmSet$created(Date value);
    public int realmGet$status();
    public void realmSet$status(int value);
    public double realmGet$weight();
    public void realmSet$weight(double value);
    /**
     * Logs are a RealmList of OrderLog, so one order holds many log entries, each with its own
     * status and creation time.
     */
    public RealmList<OrderLog> realmGet$logs();
    public void realmSet$logs(RealmList<OrderLog> value);
    public int realmGet$type();
    public void realmSet$type(int value);
    /**
     * Pickup and dropoff each have their own Locker link, which may name different lockers.
     */
    public Locker realmGet$pickupLocker();
    public void realmSet$pickupLocker(Locker value);
    public Locker realmGet$dropoffLocker();
    public void realmSet$dropoffLocker(Locker value);
    public String realmGet$transactionId();
    public void realmSet$transactionId(String value);
    /**
     * Price is an int while cashInserted, change, the balances and totalPayment are doubles, so
     * arithmetic mixing them widens price to double.
     */
    public int realmGet$price();
    public void realmSet$price(int value);
    public Date realmGet$estimatedCompletionTime();
    public void realmSet$estimatedCompletionTime(Date value);
    public PickupLocation realmGet$pickupLocation();
    public void realmSet$pickupLocation(PickupLocation value);
    public double realmGet$cashInserted();
    public void realmSet$cashInserted(double value);
    public double realmGet$change();
    public void realmSet$change(double value);
    public double realmGet$startingBalance();
    public void realmSet$startingBalance(double value);
    public double realmGet$endingBalance();
    public void realmSet$endingBalance(double value);
    public String realmGet$stampsTransactionStatus();
    public void realmSet$stampsTransactionStatus(String value);
    public double realmGet$cashbackValue();
    public void realmSet$cashbackValue(double value);
    public double realmGet$totalPayment();
    public void realmSet$totalPayment(double value);
    public double realmGet$balanceUsed();
    public void realmSet$balanceUsed(double value);
    public double realmGet$balanceAdded();
    public void realmSet$balanceAdded(double value);
}
