/*
 * Checked exception that wraps any failure in building the Drive client.
 */
package com.norrerel.panorama.android.gdrive;

public class GdriveException extends Exception {
    public GdriveException(Exception e) {
        super(e);
    }
}
