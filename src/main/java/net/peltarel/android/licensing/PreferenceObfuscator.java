/*
 * Keeps string values in SharedPreferences encrypted by an Encryptor. Puts are gathered in one
 * editor until commit; a stored value that fails to decrypt reads as the default.
 */
package net.peltarel.android.licensing;

import android.content.SharedPreferences;

import com.sylerex.michelin.Encryptor;
import com.sylerex.michelin.ValidationException;

public class PreferenceObfuscator {

    private final SharedPreferences mPreferences;

    private final Encryptor mEncryptor;

    private SharedPreferences.Editor mEditor;

    public PreferenceObfuscator(SharedPreferences sp, Encryptor encryptor) {
        mPreferences = sp;
        mEncryptor = encryptor;
    }

    public void putString(String key, String value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        mEditor.putString(key, mEncryptor.encrypt(value));
    }

    public String getString(String key, String defValue) {
        String value = mPreferences.getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            return mEncryptor.decrypt(value);
        } catch (ValidationException e) {
            if (Logger.ERROR)
                Logger.e("Validation error while reading preference: " + key, PreferenceObfuscator.class);
            return defValue;
        }
    }

    public void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }
}
