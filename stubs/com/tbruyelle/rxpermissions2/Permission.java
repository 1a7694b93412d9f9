/*
 * Stand-in for RxPermissions' com.tbruyelle.rxpermissions2.Permission (RxPermissions is not served
 * here): a permission's name and whether it was granted.
 */
package com.tbruyelle.rxpermissions2;

/**
 * Unlike RxPermissions' class, this one has no shouldShowRequestPermissionRationale field.
 */
public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
