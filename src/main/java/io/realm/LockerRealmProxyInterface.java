/*
 * Declares paired realmGet$/realmSet$ accessors for a locker's id, number, rack, active flag and
 * pin, with number, rack and pin held as Strings.
 */
package io.realm;

public interface LockerRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$number();
    public void realmSet$number(String value);
    public String realmGet$rack();
    public void realmSet$rack(String value);
    public boolean realmGet$isActive();
    public void realmSet$isActive(boolean value);
    public String realmGet$pin();
    public void realmSet$pin(String value);
}
