// A stand-in for the Play licensing library's AESObfuscator, which is not served here. It
// obfuscates nothing: the stand-in policy stores no licence answer.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
