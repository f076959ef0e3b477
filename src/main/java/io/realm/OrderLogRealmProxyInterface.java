/*
 * Declares realmGet$/realmSet$ pairs for an order log entry's id, creation date, creator and
 * status; status is a boxed Integer, so it may be null.
 */
package io.realm;

import java.util.Date;

public interface OrderLogRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public Date realmGet$created();
    public void realmSet$created(Date value);
    public String realmGet$createdBy();
    public void realmSet$createdBy(String value);
    public Integer realmGet$status();
    public void realmSet$status(Integer value);
}
