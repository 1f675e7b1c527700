/*
 * Holds a user id and an address, both set in the constructor; there are no setters.
 */
package com.evrinex.autocadws.platform.entries;

public class ContactEntryData {
    private int _userId;
    private String _address;

    public ContactEntryData(int userId, String address) {
        _userId = userId;
        _address = address;
    }

    public int getUserId() {
        return _userId;
    }

    public String getAddress() {
        return _address;
    }
}
