/*
 * Holds a list of permission name strings, read through its one getter.
 */
package com.galravio.bysk.bean;

import java.util.List;

public class Permissions {
    private List<String> permissions;

    public List<String> getPermissions() {
        return permissions;
    }
}
