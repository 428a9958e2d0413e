package com.evsario.neurosdkmodule.phone;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class PhoneUtil {

    /**
     * The display name of the contact with this number, or the number itself when no contact
     * matches or the contacts cannot be read.
     */
    public static String getContactNameFromPhoneNum(Context context, String phoneNum) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNum));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return phoneNum;
    }
}
