package com.welrovex.chaos.helper.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Authorities of the system providers whose URI permissions the system itself must answer. */
public class SensitiveProvider {
    public static final Set<String> AUTHORITIES = new HashSet<>(Arrays.asList(
            "media", "com.android.contacts", "contacts", "call_log", "sms", "mms", "telephony",
            "com.android.calendar", "downloads", "com.android.externalstorage.documents"));
}
