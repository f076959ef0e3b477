/*
 * Declares paired realmGet$/realmSet$ accessors for a location's id, name, address, status,
 * latitude and active flag; lat is a boxed Double, so it can be null.
 */
package io.realm;

public interface LocationRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$address();
    public void realmSet$address(String value);
    public int realmGet$status();
    public void realmSet$status(int value);
    public Double realmGet$lat();
    public void realmSet$lat(Double value);
    public boolean realmGet$isActive();
    public void realmSet$isActive(boolean value);
}
