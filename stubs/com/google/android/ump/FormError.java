// Stand-in for the User Messaging Platform consent service (not served): only the members the app calls.
package com.google.android.ump;

public class FormError {
}
